/*
 * Wraps the Apache Commons Net FTPClient so that each public operation runs inside session, which
 * connects, checks the server's greeting, logs in, switches to passive mode, runs one command and
 * disconnects. No client or connection is kept between calls, so two calls never share a login or
 * a working directory. Any false result from the client goes through check and becomes a
 * PalioException carrying the server's last reply, and IOExceptions are wrapped the same way. The
 * transfer type is set on each transfer, either from the argument or from the configuration.
 * execute lets a Groovy closure call these methods by their bare names.
 */
package palio.connectors;

import groovy.lang.Closure;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import palio.PalioException;

/**
 * An FTP server at the configuration's <code>host</code> and <code>port</code> (21 when unset),
 * logged in as <code>user</code> with <code>password</code>. Files move in the configured
 * <code>filetype</code>, BINARY when unset. Each call opens its own session; a refused reply ends in
 * PalioException.
 */
public class FTPConnector extends Connector {

  /**
   * The configured filetype must spell one of these names exactly, since valueOf is case-sensitive
   * and throws IllegalArgumentException for anything else.
   */
  public enum FileType {
    ASCII, BINARY
  }

  /**
   * One unit of work on a logged-in client: session wraps an IOException from it, while a
   * PalioException passes through unchanged.
   */
  private interface Command<T> {
    T run(FTPClient ftp) throws IOException, PalioException;
  }

  public FTPConnector(Properties params) {
    super(params);
  }

  private <T> T session(Command<T> command) throws PalioException {
    FTPClient ftp = new FTPClient();
    try {
      // When port is unset it defaults to "21", but a non-numeric value throws
      // NumberFormatException instead of PalioException.
      ftp.connect(params.getProperty("host"), Integer.parseInt(params.getProperty("port", "21")));
      // connect does not fail when the server answers with a negative greeting, so the reply code
      // has to be checked before logging in.
      check(ftp, FTPReply.isPositiveCompletion(ftp.getReplyCode()));
      check(ftp, ftp.login(params.getProperty("user"), params.getProperty("password")));
      ftp.enterLocalPassiveMode();
      return command.run(ftp);
    } catch (IOException ex) {
      throw new PalioException(ex);
    } finally {
      // This runs on success and on every failure, including a refused login, so the socket is
      // always closed once it has been opened.
      if (ftp.isConnected()) {
        try {
          ftp.disconnect();
        } catch (IOException ex) {
          // the answer is already known
        }
      }
    }
  }

  private static void check(FTPClient ftp, boolean done) throws PalioException {
    if (!done) {
      throw new PalioException("FTP server refused: " + ftp.getReplyString());
    }
  }

  private void setFileType(FTPClient ftp, FileType fileType) throws IOException, PalioException {
    // A null argument means the configuration decides. For example, with filetype unset, "BINARY"
    // gives BINARY_FILE_TYPE.
    FileType type = fileType != null ? fileType : FileType.valueOf(params.getProperty("filetype", "BINARY"));
    check(ftp, ftp.setFileType(type == FileType.ASCII ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE));
  }

  public void retriveFile(String remotePath, String localPath) throws PalioException {
    session(ftp -> {
      // Downloads always pass null here, so they use the configured type.
      setFileType(ftp, null);
      // The local file is created or emptied before the server answers, even if the server then
      // refuses the transfer.
      try (OutputStream out = new FileOutputStream(localPath)) {
        check(ftp, ftp.retrieveFile(remotePath, out));
      }
      return null;
    });
  }

  public void storeFile(String remotePath, String localPath, FileType fileType) throws PalioException {
    session(ftp -> {
      setFileType(ftp, fileType);
      try (InputStream in = new FileInputStream(localPath)) {
        check(ftp, ftp.storeFile(remotePath, in));
      }
      return null;
    });
  }

  /** Returns the names of the files under the path, or with fullPath their paths. */
  public String[] listFiles(String remotePath, Boolean fullPath) throws PalioException {
    return session(ftp -> {
      String[] names = ftp.listNames(remotePath);
      check(ftp, names != null);
      // Example: for "/in" the prefix is "/in/", so "/in/a.txt" becomes "a.txt", or "/in/a.txt"
      // with fullPath. A bare name such as "a.txt" has lastIndexOf equal to -1, so the whole name
      // is kept.
      String prefix = remotePath.endsWith("/") ? remotePath : remotePath + "/";
      for (int i = 0; i < names.length; i++) {
        names[i] = (fullPath ? prefix : "") + names[i].substring(names[i].lastIndexOf('/') + 1);
      }
      return names;
    });
  }

  public void deleteFile(String remotePath) throws PalioException {
    session(ftp -> {
      check(ftp, ftp.deleteFile(remotePath));
      return null;
    });
  }

  public void renameFile(String remotePathFrom, String remotePathTo) throws PalioException {
    session(ftp -> {
      check(ftp, ftp.rename(remotePathFrom, remotePathTo));
      return null;
    });
  }

  public void makeDirectory(String remotePath) throws PalioException {
    session(ftp -> {
      check(ftp, ftp.makeDirectory(remotePath));
      return null;
    });
  }

  public void removeDirectory(String remotePath) throws PalioException {
    session(ftp -> {
      check(ftp, ftp.removeDirectory(remotePath));
      return null;
    });
  }

  public long getFileSize(String remotePath) throws PalioException {
    return session(ftp -> {
      // The SIZE reply is null when the server refuses it, and it is trimmed before parsing.
      String size = ftp.getSize(remotePath);
      check(ftp, size != null);
      return Long.parseLong(size.trim());
    });
  }

  /** Runs the closure with this connector as its delegate and argument; returns its value. */
  public Object execute(Closure commands) {
    // The clone keeps the caller's closure unchanged. DELEGATE_FIRST makes bare calls such as
    // storeFile(...) inside the closure resolve to this connector before the closure's owner.
    Closure closure = (Closure) commands.clone();
    closure.setDelegate(this);
    closure.setResolveStrategy(Closure.DELEGATE_FIRST);
    return closure.call(this);
  }
}
