package palio.pelements;

/**
 * A role of the instance's schema.
 */
public class PRole {

  /**
   * Boxed, so a role may hold a null id.
   */
  private final Long id;

  public PRole(Long id) {
    this.id = id;
  }

  public Long getID() {
    return id;
  }
}
