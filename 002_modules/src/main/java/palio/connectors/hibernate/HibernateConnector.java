package palio.connectors.hibernate;

import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import palio.connectors.Connector;

/**
 * A Hibernate SessionFactory, built on first use from the connector's configuration (its
 * <code>hibernate.*</code> keys), with sessions bound to the calling thread.
 */
public class HibernateConnector extends Connector {

  /**
   * Built once on first use and then shared by every caller.
   */
  private SessionFactory sessionFactory;

  public HibernateConnector(Properties params) {
    super(params);
  }

  private synchronized SessionFactory getSessionFactory() {
    if (sessionFactory == null) {
      Configuration configuration = new Configuration();
      // Set before the configuration's keys so a configured
      // hibernate.current_session_context_class overrides it.
      configuration.setProperty("hibernate.current_session_context_class", "thread");
      configuration.addProperties(params);
      sessionFactory = configuration.buildSessionFactory();
    }
    return sessionFactory;
  }

  /** Returns the session bound to the calling thread. */
  public Session getCurrentSession() {
    // With the thread context, Hibernate closes the bound session when its transaction commits or
    // rolls back.
    return getSessionFactory().getCurrentSession();
  }

  public Session getNewSession() {
    // The caller must close sessions opened here.
    return getSessionFactory().openSession();
  }
}
