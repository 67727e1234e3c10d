package palio.modules.usersecurity;

/**
 * A password rule or constraint that cannot be applied.
 */
public class UserSecurityException extends Exception {

  /**
   * Constant, because the class adds no fields that could change its serialized form.
   */
  private static final long serialVersionUID = 1L;

  public UserSecurityException(String message) {
    super(message);
  }

  /**
   * Keeps the cause, so the underlying failure appears in the stack trace.
   */
  public UserSecurityException(String message, Throwable cause) {
    super(message, cause);
  }
}
