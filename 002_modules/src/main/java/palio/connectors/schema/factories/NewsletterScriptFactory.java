/*
 * Points the newsletter module's schema creation at a SQL script on the class path.
 */
package palio.connectors.schema.factories;

import palio.connectors.schema.ScriptFactory;

/**
 * The newsletter module's schema.
 */
public class NewsletterScriptFactory implements ScriptFactory {

  @Override
  public String getCreateScript() {
    return "/palio/schema/newsletter.sql";
  }
}
