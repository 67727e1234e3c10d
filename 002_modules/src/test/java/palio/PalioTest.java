/*
 * Runs against the "test" instance of a server started once for the class: evaluating a stored
 * object with arguments, and an insert rolled back through the schema connector.
 */
package palio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.connectors.SQLPalioConnector;
import palio.modules.Palio;

class PalioTest {

  static Instance instance;

  @BeforeAll
  static void start() throws PalioException {
    PalioServer.start("/palio");
    instance = PalioServer.getInstance("test");
  }

  @Test
  void objectReturnsItsValueForArgs() throws PalioException {
    // The body concatenates args[0] and palio.toLong('1'), so with args {"World"} it yields "Hello
    // World" followed by 1, that is "Hello World1".
    instance.getPalioConnector().write("merge into P_OBJECTS (ID, CODE, BODY) values (?, ?, ?)",
        new Object[] {100L, "greet", "'Hello ' + args[0] + palio.toLong('1')"});
    Palio palio = (Palio) instance.getModule("palio");
    assertEquals("Hello World1", palio.object("greet", new Object[] {"World"}));
  }

  @Test
  void rolledBackTransactionLeavesNoRow() throws PalioException {
    SQLPalioConnector connector = instance.getPalioConnector();
    connector.transactionStart();
    try {
      connector.write("insert into P_ROLES (ID, NAME) values (?, ?)", new Object[] {1L, "tmp"});
      // Inside the open transaction the insert is already visible.
      assertEquals(1, connector.read("select ID from P_ROLES where NAME='tmp'").size());
      connector.rollback();
    } finally {
      connector.transactionStop();
    }
    // Checked after transactionStop, so the row stays gone once the transaction has ended.
    assertTrue(connector.read("select ID from P_ROLES where NAME='tmp'").isEmpty());
  }
}
