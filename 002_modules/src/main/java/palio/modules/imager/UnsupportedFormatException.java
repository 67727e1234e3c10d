package palio.modules.imager;

/**
 * The image format is not one that the imager reads or writes.
 */
public class UnsupportedFormatException extends Exception {

  /**
   * Constant, because the class adds no fields that could change its serialized form.
   */
  private static final long serialVersionUID = 1L;
}
