package stubs;

import java.net.InetAddress;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * Starts the stand-in servers that the shipped configuration (base/palio.properties) points at,
 * on loopback ports, and keeps them running: SMTP on 2525; FTP on 2121, user palio with password
 * palio, over an in-memory file system holding /readme.txt; LDAP on 10389, an in-memory directory
 * without schema checks under dc=palio, bound as cn=admin with secret, holding the user
 * uid=user,dc=palio with password user.
 */
public final class Launcher {

  private Launcher() {
  }

  public static void main(String[] args) throws Exception {
    GreenMail smtp = new GreenMail(new ServerSetup(2525, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
    System.out.println("SMTP stand-in on 127.0.0.1:2525");
    UnixFakeFileSystem files = new UnixFakeFileSystem();
    files.add(new FileEntry("/readme.txt", "A file of the FTP stand-in."));
    FakeFtpServer ftp = new FakeFtpServer();
    ftp.setFileSystem(files);
    ftp.addUserAccount(new UserAccount("palio", "palio", "/"));
    ftp.setServerControlPort(2121);
    ftp.start();
    System.out.println("FTP stand-in on 127.0.0.1:2121");
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=palio");
    config.addAdditionalBindCredentials("cn=admin", "secret");
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 10389, null));
    config.setSchema(null);
    InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
    ldap.add("dn: dc=palio", "objectClass: domain", "dc: palio");
    ldap.add("dn: uid=user,dc=palio", "objectClass: account", "uid: user", "userPassword: user");
    ldap.startListening();
    System.out.println("LDAP stand-in on 127.0.0.1:10389");
    Thread.currentThread().join();
  }
}
