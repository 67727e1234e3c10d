package palio.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The platform's configuration: <code>palio.properties</code> in the base directory, which is the
 * system property <code>palio.basedir</code> or else the working directory. A value may name the
 * base directory as <code>${basedir}</code>.
 */
public final class PalioConfig {

  /**
   * Loaded once per class lifetime, so later edits to palio.properties are not seen.
   */
  private static Properties properties;

  private PalioConfig() {
  }

  public static File getBaseDir() {
    return new File(System.getProperty("palio.basedir", System.getProperty("user.dir")));
  }

  public static synchronized Properties getProperties() {
    if (properties == null) {
      Properties loaded = new Properties();
      try (InputStream in = new FileInputStream(new File(getBaseDir(), "palio.properties"))) {
        loaded.load(in);
      } catch (IOException ex) {
        // A failed read leaves properties null, so the next call tries again.
        throw new IllegalStateException("Cannot read palio.properties in " + getBaseDir(), ex);
      }
      // With the base directory /opt/p, "${basedir}/logs" becomes "/opt/p/logs".
      for (String key : loaded.stringPropertyNames()) {
        loaded.setProperty(key, loaded.getProperty(key).replace("${basedir}", getBaseDir().getPath()));
      }
      // Assigned only after every value is substituted.
      properties = loaded;
    }
    return properties;
  }

  /**
   * Returns the configuration's properties whose keys start with the prefix, with the prefix cut
   * off.
   */
  public static Properties getProperties(String prefix) {
    return subset(getProperties(), prefix);
  }

  /**
   * Returns the given properties whose keys start with the prefix, with the prefix cut off.
   */
  public static Properties subset(Properties properties, String prefix) {
    Properties result = new Properties();
    for (String key : properties.stringPropertyNames()) {
      if (key.startsWith(prefix)) {
        // With prefix "db.", "db.url" becomes "url". An empty prefix copies every key.
        result.setProperty(key.substring(prefix.length()), properties.getProperty(key));
      }
    }
    return result;
  }

  public static String getCharset() {
    return getProperties().getProperty("charset", "UTF-8");
  }
}
