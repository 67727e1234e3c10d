package palio.modules;

import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

/**
 * The news module's images and media (tables n_images and n_media) for the media servlet.
 */
public class Newser extends Module {

  static {
    // Runs once, when the class is initialized; only then is the module reachable as "newser".
    ModuleManager.registerModule("newser", Newser.class, 2);
  }

  public Newser(Instance instance, Properties parameters) {
    super(instance, parameters);
  }

  @Override
  public String getVersion() {
    return "1.0.0";
  }

  /** Returns the connector parameter, <code>data</code> by default. */
  public String getDefaultConnector() {
    String connector = getConfigParam("connector");
    // Only an unset parameter falls back to "data"; a value set to empty text is returned as it
    // is.
    return connector != null ? connector : "data";
  }
}
