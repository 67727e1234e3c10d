package palio;

import java.util.ResourceBundle;

/**
 * Labels of the pages that the servlets write, from palio/messages.properties.
 */
public final class Messages {

  private static final ResourceBundle labels = ResourceBundle.getBundle("palio.messages");

  private Messages() {
  }

  public static String getLabel(String key) {
    // An unknown key throws MissingResourceException.
    return labels.getString(key);
  }
}
