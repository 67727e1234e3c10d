/*
 * Gives the HTTP tests a shared Jetty server running the web application from src/main/webapp
 * under /palio. It also provides helpers to seed the test instance's schema and to fetch responses
 * and read their bodies.
 */
package html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.BeforeAll;

import palio.PalioException;
import palio.PalioServer;

/**
 * Starts the web application, as web.xml joins it, once for all tests on a free port.
 */
abstract class WebTest {

  static Server server;

  @BeforeAll
  static void start() throws Exception {
    // The static server outlives each test class, so only the first class's BeforeAll starts it;
    // the connector sets no port, so Jetty picks a free one that getURI reports.
    if (server == null) {
      server = new Server();
      ServerConnector connector = new ServerConnector(server);
      connector.setHost("127.0.0.1");
      server.addConnector(connector);
      WebAppContext context = new WebAppContext("src/main/webapp", "/palio");
      // Parent-first loading lets the web application share the test's copies of the platform
      // classes, so PalioServer.getInstance in the tests sees the instances the application
      // started.
      context.setParentLoaderPriority(true);
      server.setHandler(context);
      server.start();
    }
  }

  static void sql(String sql, Object... params) throws PalioException {
    PalioServer.getInstance("test").getPalioConnector().write(sql, params);
  }

  /** GETs the path with the headers given as name and value pairs. */
  static HttpURLConnection get(String path, String... headers) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) server.getURI().resolve(path).toURL().openConnection();
    // Headers come as name and value pairs, so an odd count fails at headers[i + 1].
    for (int i = 0; i < headers.length; i += 2) {
      connection.setRequestProperty(headers[i], headers[i + 1]);
    }
    // Reading the code sends the request now, so callers get a finished exchange.
    connection.getResponseCode();
    return connection;
  }

  static byte[] bytes(HttpURLConnection connection) throws IOException {
    // getInputStream throws on 4xx and 5xx statuses, so those bodies are read from the error
    // stream.
    try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
      return in.readAllBytes();
    }
  }

  static String body(HttpURLConnection connection) throws IOException {
    return new String(bytes(connection), StandardCharsets.UTF_8);
  }
}
