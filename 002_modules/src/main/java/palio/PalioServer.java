package palio;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import palio.config.PalioConfig;

/**
 * Starts the platform when the web application is deployed: loads the configured module classes,
 * creates the configured instances and, when <code>remote.port</code> is set, serves remote
 * connectors on that loopback port.
 */
public class PalioServer implements ServletContextListener {

  private static final Map<String, Instance> instances = new ConcurrentHashMap<>();

  private static String contextPath;

  private static boolean started;

  /**
   * Starts the server once; later calls return at once.
   */
  public static synchronized void start(String contextPath) throws PalioException {
    if (started) {
      return;
    }
    // "" becomes "/" and "/palio" becomes "/palio/".
    PalioServer.contextPath = contextPath.endsWith("/") ? contextPath : contextPath + "/";
    // Modules register before any instance or page can look them up.
    ModuleManager.loadModules(PalioConfig.getProperties().getProperty("modules", ""));
    for (String name : PalioConfig.getProperties().getProperty("instances", "").split(",")) {
      if (!name.isBlank()) {
        instances.put(name.trim(), new Instance(name.trim(), PalioConfig.getProperties(name.trim() + ".")));
      }
    }
    if (PalioConfig.getProperties().getProperty("remote.port") != null) {
      try {
        RemoteServer.start(Integer.parseInt(PalioConfig.getProperties().getProperty("remote.port")));
      } catch (RemoteException ex) {
        throw new PalioException(ex);
      }
    }
    started = true;
  }

  public static Instance getInstance(String name) {
    return name == null ? null : instances.get(name);
  }

  /** Returns the web application's context path, ending in "/". */
  public static String getContextPath() {
    return contextPath;
  }

  @Override
  public void contextInitialized(ServletContextEvent event) {
    try {
      start(event.getServletContext().getContextPath());
    } catch (PalioException ex) {
      // A listener cannot throw checked exceptions, so startup fails with an unchecked one.
      throw new IllegalStateException(ex);
    }
  }
}
