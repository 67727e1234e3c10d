package html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.PalioServer;

class RunTest {

  static Server server;

  @BeforeAll
  static void start() throws Exception {
    server = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/palio");
    context.addEventListener(new PalioServer());
    context.addServlet(run.class, "/html.run");
    server.setHandler(context);
    server.start();
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  /** Returns the status and the body of a GET of that path. */
  static String[] get(String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) server.getURI().resolve(path).toURL().openConnection();
    int status = connection.getResponseCode();
    try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      return new String[] {String.valueOf(status), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
    }
  }

  @Test
  void pageRunsAndCallsModule() throws Exception {
    PalioServer.getInstance("test").getPalioConnector().write(
        "merge into P_OBJECTS (ID, CODE, BODY) values (1, 'sum', 'args[0] + args[1]')", null);
    PalioServer.getInstance("test").getPalioConnector().write(
        "merge into P_PAGES (ID, CODE, BODY) values (1, 'home', 'print \"sum=\" + palio.object(\"sum\", [2, 3] as Object[])')", null);
    String[] answer = get("/palio/html.run?_Instance=test&_PageID=1");
    assertEquals("200", answer[0]);
    assertEquals("sum=5", answer[1]);
  }

  @Test
  void unknownInstanceGetsNotFound() throws Exception {
    String[] answer = get("/palio/html.run?_Instance=nope&_PageID=1");
    assertEquals("404", answer[0]);
    assertTrue(answer[1].contains("nope"));
  }
}
