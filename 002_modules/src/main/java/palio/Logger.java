package palio;

/**
 * Gives each instance's parts their own log4j loggers, named palio.INSTANCE.NAME.
 */
public final class Logger {

  private Logger() {
  }

  public static org.apache.log4j.Logger getLogger(Instance instance, String name) {
    // Instance "test" and name "mail" give palio.test.mail.
    return org.apache.log4j.Logger.getLogger("palio." + instance.getName() + "." + name);
  }
}
