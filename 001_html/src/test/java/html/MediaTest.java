/*
 * Exercises the file, media and html.media servlets over HTTP against the running web application.
 * It covers caching with If-Modified-Since and the refusal of a missing path and of a symbolic
 * link out of the static folder. It also checks media rows served by code with and without a
 * checksum, and each html.media option, including a thumbnail scaled from a PNG stored through the
 * data connector.
 */
package html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import palio.PalioServer;
import palio.Utils;
import palio.connectors.SQLConnectable;

class MediaTest extends WebTest {

  /**
   * Appends the checksum that the test instance computes for exactly this query, so the address
   * passes the servlet's check.
   */
  static String signed(String query) throws Exception {
    return "/palio/html.media?" + query + "&_CheckSum=" + Utils.HTTPcheckSum(PalioServer.getInstance("test"), query);
  }

  @Test
  void fileServletServesAndAnswersNotModified() throws Exception {
    HttpURLConnection answer = get("/palio/static/hello.txt");
    assertEquals("hello static\n", body(answer));
    assertEquals("text/plain", answer.getContentType());
    // Sending back the Last-Modified value as If-Modified-Since must give 304.
    assertEquals(304, get("/palio/static/hello.txt", "If-Modified-Since", answer.getHeaderField("Last-Modified")).getResponseCode());
  }

  @Test
  void fileServletRefusesMissingAndOutsidePaths() throws Exception {
    // The link in the static folder points one level up, to palio.properties, so it resolves
    // outside the folder; it must get the same 404 as a missing file.
    Path link = Paths.get(System.getProperty("palio.basedir"), "static", "outside");
    Files.deleteIfExists(link);
    Files.createSymbolicLink(link, Paths.get("..", "palio.properties"));
    try {
      assertEquals(404, get("/palio/static/outside").getResponseCode());
      assertEquals(404, get("/palio/static/missing.txt").getResponseCode());
    } finally {
      Files.delete(link);
    }
  }

  @BeforeEach
  void media() throws Exception {
    // Runs before each test; merge keeps reruns from failing on existing IDs. Row 1 is flagged
    // NO_CHECKSUM and row 2 is not.
    sql("merge into P_MEDIA (ID, CODE, FILE_NAME, MIME_TYPE, LAST_UPDATED, CONTENT, NO_CHECKSUM) "
        + "values (1, 'logo.txt', 'logo.txt', 'text/plain', current_timestamp, X'68656c6c6f', true)");
    sql("merge into P_MEDIA (ID, CODE, FILE_NAME, MIME_TYPE, LAST_UPDATED, CONTENT) "
        + "values (2, 'doc.txt', 'doc.txt', 'text/plain', current_timestamp, X'646f63')");
  }

  @Test
  void mediaServletServesByCode() throws Exception {
    // Row 1 is served by code with no checksum; row 2 only with the right checksum of its path,
    // and a wrong one gives 500.
    assertEquals("hello", body(get("/palio/media/test/logo/txt")));
    String path = "/test/doc/txt";
    assertEquals("doc", body(get("/palio/media" + path + "?_CheckSum=" + Utils.HTTPcheckSum(PalioServer.getInstance("test"), path))));
    assertEquals(500, get("/palio/media" + path + "?_CheckSum=0").getResponseCode());
  }

  @Test
  void htmlMediaServesEachOption() throws Exception {
    HttpURLConnection palio = get("/palio/html.media?_Instance=test&_Option=Palio&_ID=1&_FileName=a.txt&_AsAttachment=true");
    assertEquals("hello", body(palio));
    assertEquals("attachment; filename=\"a.txt\"", palio.getHeaderField("Content-Disposition"));

    BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    ((SQLConnectable) PalioServer.getInstance("test").getConnector("data")).write(
        "merge into N_IMAGES (ID, SOURCE, MIME_TYPE, CONTENT) values (1, 'i.png', 'image/png', ?)", new Object[] {png.toByteArray()});
    // The stored PNG must come back whole, with the MIME type from its row.
    HttpURLConnection newser = get(signed("_Instance=test&_Option=NewserImage&_ID=1"));
    assertEquals("image/png", newser.getContentType());
    assertEquals(png.size(), bytes(newser).length);
    // Width 2 with height 0 on the 4 by 2 source gives the 2 by 1 image asserted below, keeping
    // the 2:1 ratio.
    HttpURLConnection thumbnail = get(signed("_Instance=test&_Option=Thumbnail&_Connector=data&_tableName=N_IMAGES"
        + "&_colID=ID&_colFileName=SOURCE&_colMimeType=MIME_TYPE&_colContent=CONTENT&_ID=1&_width=2&_height=0"
        + "&_quality=90&_interpolationType=3"));
    BufferedImage scaled = ImageIO.read(new ByteArrayInputStream(bytes(thumbnail)));
    assertEquals(2, scaled.getWidth());
    assertEquals(1, scaled.getHeight());

    // A wrong checksum gives 500, and the error page for an unknown instance names it.
    assertEquals(500, get("/palio/html.media?_Instance=test&_Option=NewserImage&_ID=1&_CheckSum=0").getResponseCode());
    assertTrue(body(get("/palio/html.media?_Instance=nope&_Option=Palio&_ID=1")).contains("nope"));
  }
}
