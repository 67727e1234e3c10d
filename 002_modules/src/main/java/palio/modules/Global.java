package palio.modules;

import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

/**
 * The instance's global parameters, configured as this module's parameters.
 */
public class Global extends Module {

  static {
    // Runs once, when the class is initialized; only then can page code reach this module as
    // "global".
    ModuleManager.registerModule("global", Global.class, 2);
  }

  public Global(Instance instance, Properties parameters) {
    super(instance, parameters);
  }

  @Override
  public String getVersion() {
    return "1.0.0";
  }

  /** Returns the global parameter of that name, null when unset. */
  public String get(String name) {
    // A parameter that is not set gives null, never a default.
    return getConfigParam(name);
  }
}
