package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Starts the stand-in servers that the shipped configuration (base/palio.properties) points at,
 * on loopback ports, and keeps them running: SMTP on 2525.
 */
public final class Launcher {

  private Launcher() {
  }

  public static void main(String[] args) throws Exception {
    GreenMail smtp = new GreenMail(new ServerSetup(2525, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
    System.out.println("SMTP stand-in on 127.0.0.1:2525");
    Thread.currentThread().join();
  }
}
