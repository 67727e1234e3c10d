/*
 * Loads the bundle once, when the class initializes; get throws MissingResourceException for an
 * unknown key.
 */
package palio.resources;

import java.util.ResourceBundle;

/**
 * The modules' texts, from palio/resources/resources.properties.
 */
public final class PResources {

  private static final ResourceBundle texts = ResourceBundle.getBundle("palio.resources.resources");

  private PResources() {
  }

  public static String get(String key) {
    return texts.getString(key);
  }
}
