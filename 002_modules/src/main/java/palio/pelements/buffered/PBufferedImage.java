package palio.pelements.buffered;

/**
 * An image kept in an instance's buffer: its bytes with their file name and mime type.
 */
public class PBufferedImage {

  private final byte[] bytes;

  private final String fileName;

  private final String mimeType;

  /**
   * The array is kept as given, so later changes by the caller show through getBytes.
   */
  public PBufferedImage(byte[] bytes, String fileName, String mimeType) {
    this.bytes = bytes;
    this.fileName = fileName;
    this.mimeType = mimeType;
  }

  public byte[] getBytes() {
    return bytes;
  }

  public String getFileName() {
    return fileName;
  }

  public String getMimeType() {
    return mimeType;
  }
}
