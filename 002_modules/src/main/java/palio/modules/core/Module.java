package palio.modules.core;

import java.util.Properties;

import palio.Instance;

/**
 * A module of an instance, reached by page code under the name it registers with
 * {@link palio.ModuleManager}.
 */
public abstract class Module {

  /**
   * Protected, so subclasses such as Palio can reach their own instance directly.
   */
  protected final Instance instance;

  private final Properties parameters;

  public Module(Instance instance, Properties parameters) {
    this.instance = instance;
    // The given Properties object itself is kept, so later changes to it show in getConfigParam.
    this.parameters = parameters;
  }

  /** Returns the module's configuration parameter, null when unset. */
  public String getConfigParam(String name) {
    return parameters.getProperty(name);
  }

  public abstract String getVersion();
}
