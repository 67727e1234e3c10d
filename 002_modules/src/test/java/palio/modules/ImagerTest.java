/*
 * Exercises the Imager functions on a 40 by 20 black image with one white pixel, checking sizes
 * after scaling, pixels after filters, and that bad input raises PalioException.
 */
package palio.modules;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import palio.PalioException;

class ImagerTest {

  static byte[] image(String format) throws Exception {
    BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
    image.setRGB(20, 10, 0xffffff);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, format, out);
    return out.toByteArray();
  }

  /**
   * Imager.imageSize gives {width, height} as Longs.
   */
  static Object[] size(Object image) throws PalioException {
    return Imager.imageSize(image);
  }

  @Test
  void imageFunctions() throws Exception {
    Object png = Imager.createImage(image("png"), "PNG");
    assertArrayEquals(new Object[] {40L, 20L}, size(png));
    assertArrayEquals(new Object[] {40L, 20L}, size(Imager.createImage(image("jpg"), "jpg")));
    // A null height follows the aspect ratio: 10 / 40 of 20 is 5.
    assertArrayEquals(new Object[] {10L, 5L}, size(Imager.resize(png, 10L, null)));
    assertArrayEquals(new Object[] {10L, 5L}, size(Imager.thumbnail(png, 10L, 10L, false)));
    // Without crop the 10 by 10 box is fitted at scale 0.25, giving 10 by 5; with crop the result
    // fills the whole box.
    assertArrayEquals(new Object[] {10L, 10L}, size(Imager.thumbnail(png, 10L, 10L, true)));
    BufferedImage sharp = ImageIO.read(new ByteArrayInputStream(Imager.getBytes(Imager.sharpen(png))));
    BufferedImage blurred = ImageIO.read(new ByteArrayInputStream(Imager.getBytes(Imager.blur(png))));
    // Sharpening keeps the lone white pixel white and leaves its neighbour black, while blurring
    // spreads part of it onto the neighbour.
    assertEquals(0xffffff, sharp.getRGB(20, 10) & 0xffffff);
    assertEquals(0, sharp.getRGB(21, 10) & 0xffffff);
    assertNotEquals(0, blurred.getRGB(21, 10) & 0xffffff);
  }

  @Test
  void unsupportedFormatAndNonImageAreRefused() throws Exception {
    // Refused: a format name the imager does not take, bytes that are no image, and an argument
    // that is not an image.
    assertThrows(PalioException.class, () -> Imager.createImage(image("png"), "gif"));
    assertThrows(PalioException.class, () -> Imager.createImage(new byte[] {1, 2, 3}, "png"));
    assertThrows(PalioException.class, () -> Imager.blur("not an image"));
  }
}
