package palio.pelements;

/**
 * An object of the instance's schema.
 */
public class PObject {

  private final String tag;

  /**
   * Palio.object evaluates this text as code.
   */
  public PObject(String tag) {
    this.tag = tag;
  }

  /** Returns the object's content. */
  public String getTag() {
    return tag;
  }
}
