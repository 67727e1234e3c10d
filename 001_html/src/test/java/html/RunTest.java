/*
 * Runs pages through html.run: a page calling an object through the palio module, a 404 for an
 * unknown instance, a page that buffers an image and prints its address, and a page printing
 * request details read through net. The image address is then fetched to check that it serves the
 * image.
 */
package html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class RunTest extends WebTest {

  @Test
  void pageRunsAndCallsModule() throws Exception {
    sql("merge into P_OBJECTS (ID, CODE, BODY) values (1, 'sum', 'args[0] + args[1]')");
    // The page passes 2 and 3 to object sum and prints sum=5.
    sql("merge into P_PAGES (ID, CODE, BODY) values (1, 'home', 'print \"sum=\" + palio.object(\"sum\", [2, 3] as Object[])')");
    HttpURLConnection answer = get("/palio/html.run?_Instance=test&_PageID=1");
    assertEquals(200, answer.getResponseCode());
    assertEquals("sum=5", body(answer));
  }

  @Test
  void unknownInstanceGetsNotFound() throws Exception {
    HttpURLConnection answer = get("/palio/html.run?_Instance=nope&_PageID=1");
    assertEquals(404, answer.getResponseCode());
    assertTrue(body(answer).contains("nope"));
  }

  @Test
  void imageURLServesTheImage() throws Exception {
    sql("merge into P_PAGES (ID, CODE, BODY) values (2, 'image', ?)", "def out = new ByteArrayOutputStream();"
        + "javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3, 2, 1), 'png', out);"
        + "print imager.imageURL(imager.createImage(out.toByteArray(), 'png'), 'a.png')");
    // The printed address is absolute, built from the request's protocol and Host header, so it
    // can be fetched as it stands.
    String url = body(get("/palio/html.run?_Instance=test&_PageID=2"));
    assertTrue(url.startsWith("http://"), url);
    HttpURLConnection image = get(url);
    assertEquals("image/png", image.getContentType());
    assertEquals(3, ImageIO.read(new ByteArrayInputStream(bytes(image))).getWidth());
  }

  @Test
  void pageReadsRequestDetails() throws Exception {
    sql("merge into P_PAGES (ID, CODE, BODY) values (3, 'request', ?)", "print([net.getClientIP(), "
        + "net.getQueryProtocol(), net.getQueryHost(), net.getQueryURI(), net.getQueryParams(), "
        + "net.getRequestParameterNames().sort()].join('|'))");
    // The fields are joined with | in order: client address, scheme, host with port, path, raw
    // query string and the sorted parameter names.
    assertEquals("127.0.0.1|http|" + server.getURI().getAuthority() + "|/palio/html.run|_Instance=test&_PageID=3&x=1|"
        + "[_Instance, _PageID, x]", body(get("/palio/html.run?_Instance=test&_PageID=3&x=1")));
  }
}
