package palio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import palio.modules.core.Module;

/**
 * The registry of module classes by name. Each module class registers itself when it is loaded.
 */
public final class ModuleManager {

  private static final Map<String, Class<? extends Module>> modules = new ConcurrentHashMap<>();

  private ModuleManager() {
  }

  public static void registerModule(String name, Class<? extends Module> moduleClass, int level) {
    // A later registration under the same name replaces the earlier one.
    modules.put(name, moduleClass);
  }

  public static Class<? extends Module> getModuleClass(String name) {
    return modules.get(name);
  }

  /** Loads the comma-separated module classes, so that each registers itself. */
  static void loadModules(String classNames) throws PalioException {
    for (String className : classNames.split(",")) {
      if (!className.isBlank()) {
        try {
          // Initializing the class runs its static code, which is where it registers itself.
          Class.forName(className.trim(), true, ModuleManager.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
          throw new PalioException(ex);
        }
      }
    }
  }
}
