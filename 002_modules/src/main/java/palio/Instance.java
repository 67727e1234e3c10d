/*
 * Holds one site's connectors, opened from the connectors list in its configuration, and its
 * modules, each built on first request. It reads page and object bodies and media rows through the
 * palio connector and evaluates page code with Groovy. The thread-local Current ties a thread to
 * the instance and request it serves; callers set it before running code and clear it afterwards.
 * eval resolves any unbound name that is a registered module through getModule, so page code
 * reaches modules by name.
 */
package palio;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import palio.config.PalioConfig;
import palio.connectors.Connector;
import palio.connectors.SQLPalioConnector;
import palio.modules.core.Module;
import palio.pelements.PMedia;
import palio.pelements.PObject;

/**
 * One site of the platform: its connectors, its modules and its own schema of pages, objects and
 * media, reached through the connector named <code>palio</code>.
 */
public class Instance {

  /**
   * Static, so each thread has one Current across all instances; run and RemoteServer clear it in
   * finally blocks.
   */
  private static final ThreadLocal<Current> current = new ThreadLocal<>();

  private final String name;

  private final Properties config;

  private final Map<String, Connector> connectors = new HashMap<>();

  private final Map<String, Module> modules = new HashMap<>();

  private final ElementByCodeCache elementByCodeCache = new ElementByCodeCache(this);

  private final PBuffer buffer = new PBuffer();

  public Instance(String name, Properties config) throws PalioException {
    this.name = name;
    this.config = config;
    // Each listed name is trimmed and gets the properties under connector.NAME.; for
    // connectors=palio, data the second entry, " data", becomes data and reads connector.data.*.
    for (String connector : config.getProperty("connectors", "").split(",")) {
      if (!connector.isBlank()) {
        connectors.put(connector.trim(),
            Connector.create(PalioConfig.subset(config, "connector." + connector.trim() + ".")));
      }
    }
    // The list has to include palio, since the schema script runs through that connector as soon
    // as all connectors are created.
    getPalioConnector().runScript("/palio/schema/palio.sql");
  }

  public static Current getCurrent() {
    return current.get();
  }

  public static void setCurrent(Current context) {
    current.set(context);
  }

  public String getName() {
    return name;
  }

  /** Returns the secret that address checksums are made with. */
  public String getSecret() {
    return config.getProperty("secret");
  }

  public Connector getConnector(String name) {
    return connectors.get(name);
  }

  public SQLPalioConnector getPalioConnector() {
    return (SQLPalioConnector) connectors.get("palio");
  }

  /**
   * Returns this instance's module of that name, made on first use with its parameters.
   */
  public synchronized Module getModule(String name) throws PalioException {
    Module module = modules.get(name);
    if (module == null) {
      Class<? extends Module> moduleClass = ModuleManager.getModuleClass(name);
      if (moduleClass == null) {
        throw new PalioException("No module registered as " + name);
      }
      try {
        // A module class needs a public constructor taking the instance and the properties under
        // module.NAME.; a failed construction is not stored, so the next call tries again.
        module = moduleClass.getConstructor(Instance.class, Properties.class)
            .newInstance(this, PalioConfig.subset(config, "module." + name + "."));
      } catch (InvocationTargetException ex) {
        // A PalioException thrown by the constructor is passed on as it is; any other cause is
        // wrapped.
        throw ex.getCause() instanceof PalioException ? (PalioException) ex.getCause()
            : new PalioException(ex.getCause());
      } catch (ReflectiveOperationException ex) {
        throw new PalioException(ex);
      }
      modules.put(name, module);
    }
    return module;
  }

  public PBuffer getPBuffer() {
    return buffer;
  }

  public ElementByCodeCache getElementByCodeCache() {
    return elementByCodeCache;
  }

  public PObject getObject(Long id) throws PalioException {
    return new PObject(readBody("P_OBJECTS", id));
  }

  public PMedia getMedia(Long id) throws PalioException {
    return new PMedia(getPalioConnector().readExisting("select FILE_NAME, AS_ATTACHMENT, MIME_TYPE, "
        + "LAST_UPDATED, DOC_SIZE, CONTENT, NO_CHECKSUM from P_MEDIA where ID=?", id, "media"));
  }

  public String getPage(Long id) throws PalioException {
    return readBody("P_PAGES", id);
  }

  private String readBody(String table, Long id) throws PalioException {
    // Only the first column is taken, cast to String.
    return (String) getPalioConnector().readExisting("select BODY from " + table + " where ID=?", id, "element of " + table)[0];
  }

  /**
   * Runs Groovy code with the given variables bound and every registered module reachable by its
   * name; returns the code's value.
   */
  public Object eval(String code, Map<String, Object> variables) {
    // The variables are copied, so assignments made by the code leave the caller's map unchanged.
    Binding binding = new Binding(new HashMap<>(variables)) {
      @Override
      public Object getVariable(String variable) {
        // Bound variables come first, so a variable named like a module hides it; getVariable
        // cannot throw a checked exception, hence the IllegalStateException wrapper.
        if (!hasVariable(variable) && ModuleManager.getModuleClass(variable) != null) {
          try {
            return getModule(variable);
          } catch (PalioException ex) {
            throw new IllegalStateException(ex);
          }
        }
        return super.getVariable(variable);
      }
    };
    return new GroovyShell(Instance.class.getClassLoader(), binding).evaluate(code);
  }
}
