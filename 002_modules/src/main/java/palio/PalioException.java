package palio;

/**
 * The platform's error, shown to the visitor on the error page with its code.
 */
public class PalioException extends Exception {

  private static final long serialVersionUID = 1L;

  public PalioException(String message) {
    super(message);
  }

  public PalioException(Throwable cause) {
    super(cause);
  }

  /** Returns the HTTP status that the error page answers with. */
  public int getCode() {
    return 500;
  }
}
