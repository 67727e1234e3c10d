package palio.modules;

import java.util.Properties;

import jpalio.modules.PalioParam;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.Connector;
import palio.connectors.hibernate.HibernateConnector;
import palio.modules.core.Module;

import pl.com.obtalor.jpalio.lang.modules.annotations.PalioParamMeaning;

/**
 * Script-facing access to Hibernate sessions held by named connectors.
 */
public class Hibernate extends Module{

	static{
		// Registers this class under the name "hibernate" at class load.
		ModuleManager.registerModule("hibernate", Hibernate.class, 2);
	}

	public Hibernate(Instance instance, Properties parameters) {
		super(instance, parameters);
	}
	
	@Override
	public String getVersion(){
		return "1.0.0";
	}

	/**
	 * Obtain the current session associated with this connector.
	 * 
	 * @param connectorName name of connector
	 * @return session associated with this connector
	 * @throws PalioException if there is no connector with this name or it is not a Hibernate connector
	 */
	public org.hibernate.Session getCurrentSession(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connectorName) throws PalioException {
		// Validation happens in getConnector, so a missing or wrong connector gives a
		// PalioException with a readable message instead of a NullPointerException or
		// ClassCastException.
		return getConnector(connectorName).getCurrentSession();
	}
	
	/**
	 * Obtain a new session from this connector.
	 * 
	 * @param connectorName name of connector 
	 * @return new session associated with this connector
	 * @throws PalioException if there is no connector with this name or it is not a Hibernate connector
	 */
	public org.hibernate.Session getNewSession(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connectorName) throws PalioException {
		return getConnector(connectorName).getNewSession();
	}

	/**
	 * Single checked lookup shared by both public methods; the null test comes first because
	 * instanceof alone would report a missing connector as a wrong type.
	 */
	private HibernateConnector getConnector(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connectorName) throws PalioException {
		Connector connector = instance.getConnector(connectorName);
		if (connector == null) {
			throw new PalioException("No connector defined with name: " + connectorName);
		}
		if (!(connector instanceof HibernateConnector)) {
			throw new PalioException("Invalid connector type for name " + connectorName + ". " + HibernateConnector.class.getName() + " is required.");
		}
		return (HibernateConnector) connector;
	}
}
