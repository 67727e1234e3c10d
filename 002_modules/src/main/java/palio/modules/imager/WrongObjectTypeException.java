package palio.modules.imager;

/**
 * An image argument is not an ImageData.
 */
public class WrongObjectTypeException extends Exception {

  /**
   * Constant, because the class adds no fields that could change its serialized form.
   */
  private static final long serialVersionUID = 1L;
}
