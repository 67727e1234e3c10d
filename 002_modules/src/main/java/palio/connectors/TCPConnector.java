package palio.connectors;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Properties;

import palio.PalioException;
import palio.config.PalioConfig;

/**
 * A TCP peer at the configuration's <code>host</code> and <code>port</code>; texts are sent in its
 * <code>charset</code>, the platform's when unset. Each call opens its own connection.
 */
public class TCPConnector extends Connector {

  public TCPConnector(Properties params) {
    super(params);
  }

  private String charset() {
    return params.getProperty("charset", PalioConfig.getCharset());
  }

  /** Sends the data and, when an answer is wanted, returns what the peer sends until it closes. */
  private byte[] exchange(byte[] data, boolean answer) throws PalioException {
    // There is no default port, so a missing one fails in parseInt.
    try (Socket socket = new Socket(params.getProperty("host"), Integer.parseInt(params.getProperty("port")))) {
      socket.getOutputStream().write(data);
      socket.getOutputStream().flush();
      // Without an answer the socket closes right after the flush.
      if (!answer) {
        return null;
      }
      // Shutting the output tells the peer the request is complete. The answer is read until the
      // peer closes.
      socket.shutdownOutput();
      return socket.getInputStream().readAllBytes();
    } catch (IOException ex) {
      throw new PalioException(ex);
    }
  }

  public void write(byte[] data) throws PalioException {
    exchange(data, false);
  }

  public void write(String data) throws PalioException, UnsupportedEncodingException {
    exchange(data.getBytes(charset()), false);
  }

  public byte[] read(byte[] data) throws PalioException {
    return exchange(data, true);
  }

  public String read(String data) throws PalioException, UnsupportedEncodingException {
    // The answer is decoded in the same charset the request used.
    return new String(exchange(data.getBytes(charset()), true), charset());
  }
}
