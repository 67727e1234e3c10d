package palio.connectors.schema;

/**
 * Gives the SQL script that creates a module's tables and sequences.
 */
public interface ScriptFactory {

  /** Returns the class path resource of the creating script. */
  String getCreateScript();
}
