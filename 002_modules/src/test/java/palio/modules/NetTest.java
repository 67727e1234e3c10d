/*
 * Starts the platform, a fake FTP server holding /hello.txt and a local HTTP server, then checks
 * the Net and FTP modules over raw TCP, HTTP and FTP. The raw TCP checks use an echo peer that
 * each test sets up itself. The HTTP handler answers with the method, URI and body, so each test
 * can read back what was sent.
 */
package palio.modules;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.sun.net.httpserver.HttpServer;

import groovy.lang.Closure;
import palio.Instance;
import palio.PalioException;
import palio.PalioServer;
import palio.connectors.FTPConnector;

class NetTest {

  static FakeFtpServer ftpServer = new FakeFtpServer();
  static HttpServer http;
  static Instance instance;

  @BeforeAll
  static void start() throws Exception {
    PalioServer.start("/palio");
    instance = PalioServer.getInstance("test");
    UnixFakeFileSystem files = new UnixFakeFileSystem();
    files.add(new DirectoryEntry("/"));
    files.add(new FileEntry("/hello.txt", "hello ftp"));
    ftpServer.setFileSystem(files);
    ftpServer.addUserAccount(new UserAccount("palio", "secret", "/"));
    ftpServer.setServerControlPort(3021);
    ftpServer.start();
    // Port 0 lets the system pick a free port; tests read it back from getAddress.
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", exchange -> {
      byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
      // Only /missing answers 404; every other path answers 200.
      exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    http.start();
  }

  @AfterAll
  static void stop() {
    ftpServer.stop();
    http.stop(0);
  }

  @Test
  void tcpWritesAndReads() throws Exception {
    Net net = (Net) instance.getModule("net");
    try (ServerSocket peer = new ServerSocket(3026)) {
      List<String> heard = new ArrayList<>();
      // Accepts one connection per call below, four in all, reads one line from each and answers
      // it reversed.
      Thread echo = new Thread(() -> {
        for (int i = 0; i < 4; i++) {
          try (Socket socket = peer.accept()) {
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            heard.add(line);
            socket.getOutputStream().write(new StringBuilder(line).reverse().toString().getBytes(StandardCharsets.UTF_8));
          } catch (Exception ex) {
            throw new IllegalStateException(ex);
          }
        }
      });
      echo.start();
      // The module calls go through the "tcp" connector and reach the same peer as the static
      // calls that name a host and port.
      net.write("tcp", "one");
      assertEquals("cba", net.read("tcp", "abc"));
      Net.write("127.0.0.1", 3026L, "two\n".getBytes(StandardCharsets.UTF_8));
      assertEquals("zyx", new String(Net.read("127.0.0.1", 3026L, "xyz\n".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
      // Joining first ensures the peer thread has added all four lines before the list is
      // compared.
      echo.join();
      assertEquals(List.of("one", "abc", "two", "xyz"), heard);
    }
  }

  @Test
  void httpGetAndPost() throws Exception {
    String url = "http://127.0.0.1:" + http.getAddress().getPort();
    // A GET has no body, hence the trailing space after the URI.
    assertEquals("GET /get?a=1 ", new String(Net.httpGet(url + "/get", Map.of("a", 1)), StandardCharsets.UTF_8));
    // The first map goes into the query string and the second into the body.
    assertEquals("POST /post?q=2 b=3", new String(Net.httpPost(url + "/post", Map.of("q", 2), Map.of("b", 3), "u", "p"), StandardCharsets.UTF_8));
    assertEquals("POST /raw raw", new String(Net.httpPost(url + "/raw",
        new StringRequestEntity("raw", "text/plain", "UTF-8"), Map.of("X-A", "b")), StandardCharsets.UTF_8));
    // A 404 answer surfaces as PalioException.
    assertThrows(PalioException.class, () -> Net.httpGet(url + "/missing", null));
  }

  @Test
  void resourceHeaderLeavesNoConnectionOpen() throws Exception {
    try (ServerSocket peer = new ServerSocket(0)) {
      // Runs on another thread because the call blocks until this test writes a response on the
      // accepted socket.
      FutureTask<String> type = new FutureTask<>(() -> Net.getResourceContentType("http://127.0.0.1:" + peer.getLocalPort() + "/"));
      new Thread(type).start();
      try (Socket socket = peer.accept()) {
        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: 2\r\n\r\nok"
            .getBytes(StandardCharsets.US_ASCII));
        // The charset parameter is dropped from the returned content type.
        assertEquals("text/plain", type.get());
        // the request is read up to the end of the stream, which comes only once the client closes
        socket.setSoTimeout(5000);
        // If the client keeps the connection open, this read times out after five seconds and the
        // test fails.
        socket.getInputStream().readAllBytes();
      }
    }
  }

  @Test
  void ftpGetAndFileCycle(@TempDir File dir) throws Exception {
    assertEquals("hello ftp", new String(Net.ftpGet("127.0.0.1", 3021L, "palio", "secret", "/hello.txt"), StandardCharsets.UTF_8));
    FTP ftp = (FTP) instance.getModule("ftp");
    File local = new File(dir, "local.txt");
    Files.writeString(local.toPath(), "stored");
    ftp.makeDirectory("ftp", "/dir");
    ftp.storeFile("ftp", "/dir/a.txt", local.getPath(), "ASCII");
    assertArrayEquals(new String[] {"a.txt"}, ftp.listFiles("ftp", "/dir"));
    // With true the listing gives full paths rather than bare names.
    assertArrayEquals(new String[] {"/dir/a.txt"}, ftp.listFiles("ftp", "/dir", true));
    // "stored" is six bytes, so the uploaded size is 6.
    assertEquals(6, ftp.getFileSize("ftp", "/dir/a.txt"));
    ftp.renameFile("ftp", "/dir/a.txt", "/dir/b.txt");
    File back = new File(dir, "back.txt");
    ftp.retriveFile("ftp", "/dir/b.txt", back.getPath());
    assertEquals("stored", Files.readString(back.toPath()));
    // execute hands the closure the FTP connector and returns its result, here a Long size.
    Object size = ftp.execute("ftp", new Closure<Object>(this) {
      public Object doCall(Object connector) throws PalioException {
        return ((FTPConnector) connector).getFileSize("/dir/b.txt");
      }
    });
    assertEquals(6L, size);
    ftp.deleteFile("ftp", "/dir/b.txt");
    ftp.removeDirectory("ftp", "/dir");
    // Deleting a file already removed fails, as does a login with a wrong password.
    assertThrows(PalioException.class, () -> ftp.deleteFile("ftp", "/dir/b.txt"));
    assertThrows(PalioException.class, () -> Net.ftpGet("127.0.0.1", 3021L, "palio", "wrong", "/hello.txt"));
  }
}
