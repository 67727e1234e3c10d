/*
 * Exercises the remote and hibernate modules on a Palio server started once for all tests. Remote
 * calls go through the connector named "remote" and can run either a module method or a stored
 * object. The tests include failures for an unknown object, a wrong argument type and a connector
 * of the wrong kind. Hibernate sessions are fetched by connector name, both the current session
 * and a new one.
 */
package palio.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.hibernate.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.PalioException;
import palio.PalioServer;
import palio.resources.PResources;

class RemoteHibernateTest {

  static Instance instance;

  @BeforeAll
  static void start() throws PalioException {
    PalioServer.start("/palio");
    instance = PalioServer.getInstance("test");
  }

  @Test
  void remoteInvokesModuleAndObject() throws PalioException {
    instance.getPalioConnector().write("merge into P_OBJECTS (ID, CODE, BODY) values (60, 'twice', 'args[0] * 2')", null);
    Remote remote = (Remote) instance.getModule("remote");
    // The "palio" module's toLong turns "42" into 42L, and its "object" method runs the stored
    // object "twice" with the given argument array.
    assertEquals(42L, remote.invoke("remote", "palio", "toLong", new Object[] {"42"}));
    assertEquals(8L, remote.invoke("remote", "palio", "object", new Object[] {"twice", new Object[] {4L}}));
    assertEquals(10L, remote.invokeObject("remote", "twice", new Object[] {5L}));
    assertThrows(PalioException.class, () -> remote.invoke("remote", "palio", "object", new Object[] {"missing", null}));
    // toLong called with a Long rather than a String fails.
    assertThrows(PalioException.class, () -> remote.invoke("remote", "palio", "toLong", new Object[] {1L}));
    PalioException wrongType = assertThrows(PalioException.class, () -> remote.invokeObject("data", "twice", null));
    // "data" is not a remote connector, and the error carries the InvalidConnectorType resource
    // text.
    assertEquals(PResources.get("Module.Remote.Error.InvalidConnectorType"), wrongType.getMessage());
  }

  @Test
  void hibernateRunsQueriesInCurrentAndNewSessions() throws PalioException {
    Hibernate hibernate = (Hibernate) instance.getModule("hibernate");
    Session current = hibernate.getCurrentSession("hibernate");
    // The current session is used inside an explicit transaction that the test begins and commits.
    current.beginTransaction();
    assertEquals(1, ((Number) current.createNativeQuery("select 1").getSingleResult()).intValue());
    current.getTransaction().commit();
    // A new session belongs to the caller, who closes it here with try-with-resources.
    try (Session session = hibernate.getNewSession("hibernate")) {
      assertEquals(2, ((Number) session.createNativeQuery("select 2").getSingleResult()).intValue());
    }
    assertThrows(PalioException.class, () -> hibernate.getNewSession("missing"));
    // An unknown connector name and a connector that is not a Hibernate one both fail.
    assertThrows(PalioException.class, () -> hibernate.getNewSession("data"));
  }
}
