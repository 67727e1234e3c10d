package palio.modules.imager;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import palio.pelements.buffered.PBufferedImage;

/**
 * An image and the format it is written in: type 0 for jpg, 1 for png. Every operation gives a
 * new ImageData.
 */
public class ImageData {

  /** Rendering hints by interpolation type: 1 nearest neighbour, 2 bilinear, 3 bicubic. */
  private static final Object[] INTERPOLATIONS = {null, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR,
      RenderingHints.VALUE_INTERPOLATION_BILINEAR, RenderingHints.VALUE_INTERPOLATION_BICUBIC};

  /**
   * Always TYPE_INT_RGB or TYPE_INT_ARGB, because every constructor path builds it through blank.
   */
  private final BufferedImage image;

  private final int type;

  public ImageData(byte[] data, int type) throws IOException, UnsupportedFormatException {
    // ImageIO.read returns null when no registered reader recognises the bytes.
    BufferedImage read = ImageIO.read(new ByteArrayInputStream(data));
    if (read == null) {
      throw new UnsupportedFormatException();
    }
    this.type = type;
    // The image is redrawn onto a fresh RGB or ARGB image, so later operations see one of these
    // two pixel types whatever was read.
    this.image = blank(read.getWidth(), read.getHeight());
    Graphics2D graphics = image.createGraphics();
    graphics.drawImage(read, 0, 0, null);
    graphics.dispose();
  }

  private ImageData(BufferedImage image, int type) {
    this.image = image;
    this.type = type;
  }

  private BufferedImage blank(int width, int height) {
    // jpg has no alpha, so type 0 gets RGB; any other type keeps transparency in ARGB.
    return new BufferedImage(width, height, type == 0 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
  }

  public int getWidth() {
    return image.getWidth();
  }

  public int getHeight() {
    return image.getHeight();
  }

  public byte[] getBytes() throws IOException {
    // A negative quality keeps the writer's default compression.
    return getBytes(-1);
  }

  /** Returns the image written in its format; a jpg with that quality (0 to 1) when not negative. */
  public byte[] getBytes(float quality) throws IOException {
    // next() throws NoSuchElementException if no writer exists for the format.
    ImageWriter writer = ImageIO.getImageWritersByFormatName(type == 0 ? "jpg" : "png").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    // Quality is ignored for png; for jpg, 0 gives the smallest file and 1 the best image.
    if (type == 0 && quality >= 0) {
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(quality);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the stream flushes it into bytes, so toByteArray runs only after the try.
    try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
      writer.setOutput(out);
      writer.write(null, new IIOImage(image, null, null), param);
    } finally {
      // The writer is released even when writing fails.
      writer.dispose();
    }
    return bytes.toByteArray();
  }

  /** Draws this image at x, y in w by h on a new width by height image. */
  private ImageData draw(int width, int height, int x, int y, int w, int h, int interpolationType) {
    // Pixels outside x, y, w, h stay zero: black for jpg, transparent for png.
    BufferedImage result = blank(width, height);
    Graphics2D graphics = result.createGraphics();
    // Interpolation types outside 0 to 3 throw ArrayIndexOutOfBoundsException here.
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, INTERPOLATIONS[interpolationType]);
    graphics.drawImage(image, x, y, w, h, null);
    graphics.dispose();
    return new ImageData(result, type);
  }

  public ImageData resize(int x, int y) {
    return resize(x, y, 2);
  }

  /** Scales to x by y; a size of 0 follows the other side's aspect ratio. */
  public ImageData resize(int x, int y, int interpolationType) {
    // Example: 40 by 20 with x 10 and y 0 gives height round(20 * 10 / 40) = 5. Both sides 0 give
    // a 0 by 0 image, which BufferedImage refuses.
    int width = x != 0 ? x : Math.round((float) getWidth() * y / getHeight());
    int height = y != 0 ? y : Math.round((float) getHeight() * x / getWidth());
    return draw(width, height, 0, 0, width, height, interpolationType);
  }

  /** Fits within x by y; with crop, fills x by y and cuts what overflows. */
  public ImageData thumbnail(int x, int y, boolean crop) {
    // Example: 40 by 20 into 10 by 10 scales by 0.25 to 10 by 5. With crop it scales by 0.5 to 20
    // by 10.
    float scaleX = (float) x / getWidth();
    float scaleY = (float) y / getHeight();
    float scale = crop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
    int width = Math.round(getWidth() * scale);
    int height = Math.round(getHeight() * scale);
    // Negative offsets centre the oversized image, e.g. (10 - 20) / 2 = -5, so equal parts are cut
    // from each side.
    return crop ? draw(x, y, (x - width) / 2, (y - height) / 2, width, height, 2)
        : draw(width, height, 0, 0, width, height, 2);
  }

  private ImageData convolve(float[] kernel) {
    // Filtering into a new image leaves the source unchanged; EDGE_NO_OP copies the one-pixel
    // border unfiltered.
    return new ImageData(new ConvolveOp(new Kernel(3, 3, kernel), ConvolveOp.EDGE_NO_OP, null)
        .filter(image, blank(getWidth(), getHeight())), type);
  }

  public ImageData sharpen() {
    // The weights sum to 1, so flat areas keep their brightness.
    return convolve(new float[] {0, -1, 0, -1, 5, -1, 0, -1, 0});
  }

  public ImageData blur() {
    // Nine equal weights average each pixel with its eight neighbours.
    float ninth = 1f / 9;
    return convolve(new float[] {ninth, ninth, ninth, ninth, ninth, ninth, ninth, ninth, ninth});
  }

  public PBufferedImage getPBufferedImage(String fileName) throws IOException {
    // The mime type follows the format getBytes writes.
    return new PBufferedImage(getBytes(), fileName, type == 0 ? "image/jpeg" : "image/png");
  }
}
