package palio.connectors;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import palio.PalioException;

/**
 * A connection to something outside the platform, made from its configuration: the key
 * <code>class</code> names the connector's class, which takes the configuration in its
 * constructor.
 */
public abstract class Connector {

  protected final Properties params;

  protected Connector(Properties params) {
    this.params = params;
  }

  public String getUrl() {
    return params.getProperty("url");
  }

  public static Connector create(Properties params) throws PalioException {
    try {
      // The named class needs a public constructor taking Properties.
      return (Connector) Class.forName(params.getProperty("class"))
          .getConstructor(Properties.class).newInstance(params);
    } catch (InvocationTargetException ex) {
      // The constructor's own failure is passed on rather than the reflection wrapper around it.
      throw new PalioException(ex.getCause());
    } catch (ReflectiveOperationException ex) {
      throw new PalioException(ex);
    }
  }
}
