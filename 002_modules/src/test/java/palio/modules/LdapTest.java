/*
 * Starts an in-memory directory under dc=test with schema checking off, then drives the ldap
 * module, whose "ldap" connector points at it, through a full entry lifecycle, a count-limited
 * search and password binds. The directory lives for the whole class, so entryCycle removes the
 * entry it creates.
 */
package palio.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.LinkedList;

import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import palio.PalioException;
import palio.PalioServer;

class LdapTest {

  static InMemoryDirectoryServer server;
  static Ldap ldap;

  @BeforeAll
  static void start() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=test");
    config.addAdditionalBindCredentials("cn=admin", "secret");
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 3389, null));
    // A null schema turns off schema checking, so entries need not satisfy the standard object
    // classes.
    config.setSchema(null);
    server = new InMemoryDirectoryServer(config);
    server.add("dn: dc=test", "objectClass: domain", "dc: test");
    server.add("dn: uid=user,dc=test", "objectClass: account", "uid: user", "userPassword: pw");
    server.startListening();
    PalioServer.start("/palio");
    ldap = (Ldap) PalioServer.getInstance("test").getModule("ldap");
  }

  @AfterAll
  static void stop() {
    server.shutDown(true);
  }

  /**
   * Attributes arrive as {name, value} pairs; this joins the values of one name, each followed by
   * ';', for example "a;b;".
   */
  static String values(LinkedList attributes, String name) {
    StringBuilder values = new StringBuilder();
    for (Object attribute : attributes) {
      if (((Object[]) attribute)[0].equals(name)) {
        values.append(((Object[]) attribute)[1]).append(';');
      }
    }
    return values.toString();
  }

  @Test
  void entryCycle() throws PalioException {
    assertEquals("ldap://127.0.0.1:3389/dc=test", ldap.getUrl("ldap"));
    ldap.createSubcontext("ldap", "ou=people");
    // The flat array is read as name, value pairs: two description values and one l.
    ldap.modifyAttributes("ldap", "ou=people", (long) DirContext.ADD_ATTRIBUTE, new Object[] {"description", "a", "description", "b", "l", "x"});
    assertEquals("a;b;", values(ldap.getAttributes("ldap", "ou=people"), "description"));
    ldap.modifyAttribute("ldap", "ou=people", (long) DirContext.REPLACE_ATTRIBUTE, "description", "c");
    ldap.modifyAttribute("ldap", "ou=people", (long) DirContext.REMOVE_ATTRIBUTE, "l", "x");
    // Asking for description and l gives a single attribute, since l was removed along with its
    // only value.
    LinkedList chosen = ldap.getAttributes("ldap", "ou=people", new Object[] {"description", "l"});
    assertEquals(1, chosen.size());
    assertEquals("c;", values(chosen, "description"));
    assertTrue(ldap.list("ldap", "").contains("ou=people"));
    // Searching by name, value pairs and by parallel name and value arrays both find the entry.
    assertEquals("ou=people", ((Object[]) ldap.search("ldap", "", new Object[] {"description", "c"}).getFirst())[0]);
    assertEquals("ou=people", ((Object[]) ldap.search("ldap", "", new Object[] {"description"}, new Object[] {"c"}).getFirst())[0]);
    // The filter search takes a scope, then a count limit, then one more limit; each hit is {name,
    // attributes}.
    LinkedList found = ldap.search("ldap", "", "(description=c)", (long) SearchControls.SUBTREE_SCOPE, 10L, 1000L);
    assertEquals("c;", values((LinkedList) ((Object[]) found.getFirst())[1], "description"));
    ldap.rename("ldap", "ou=people", "ou=staff");
    // After the rename the old name no longer resolves.
    assertThrows(PalioException.class, () -> ldap.getAttributes("ldap", "ou=people"));
    ldap.destroySubcontext("ldap", "ou=staff");
    assertFalse(ldap.list("ldap", "").contains("ou=staff"));
  }

  @Test
  void countLimitGivesTheEntriesUpToIt() throws PalioException {
    // At least dc=test and uid=user match, yet a limit of 1 yields exactly one entry instead of
    // failing.
    assertEquals(1, ldap.search("ldap", "", "(objectClass=*)", (long) SearchControls.SUBTREE_SCOPE, 1L, 1000L).size());
  }

  @Test
  void checkAuthorization() {
    String url = "ldap://127.0.0.1:3389";
    assertTrue(Ldap.checkAuthorization(url, "uid=user,dc=test", "pw"));
    assertFalse(Ldap.checkAuthorization(url, "uid=user,dc=test", "wrong"));
    // An empty password is refused as well.
    assertFalse(Ldap.checkAuthorization(url, "uid=user,dc=test", ""));
  }
}
