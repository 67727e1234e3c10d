package palio.modules;

import java.util.Properties;

import jpalio.modules.PalioParam;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.Connector;
import palio.connectors.RemoteConnector;
import palio.modules.core.Module;
import palio.resources.PResources;

import pl.com.obtalor.jpalio.lang.modules.annotations.PalioParamMeaning;

public class Remote extends Module {

    private static final String VERSION = "2.0.0";

    /**
     * Static module constructor. Enables the module to be registered.
     */
    static {
        // Runs once when the class loads, so the module is available under the name "remote"
        // before any instance is constructed; the final argument is passed to the registry as
        // given.
        ModuleManager.registerModule("remote", Remote.class, 2);
    }

    /**
     * Constructs object.
     *
     * @param instance   instance
     * @param parameters parameters
     */
    public Remote(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersion() {
        return Remote.VERSION;
    }

    /**
     * Invokes module at remote server.
     *
     * @param connectorName name of connector
     * @param moduleName    module's name
     * @param methodName    method's name
     * @param args          method's parameters
     *
     * @return returned object
     *
     * @throws palio.PalioException if error occurs during invocation
     */
    public final Object invoke(@PalioParam(
            meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName,
                               String moduleName, String methodName,
                               Object[] args) throws PalioException {
        // The connector is looked up again on every call, so a connector replaced in the instance
        // is picked up without rebuilding this module.
        return getConnector(connectorName).invoke(moduleName, methodName, args);
    }

    /**
     * Invokes object at remote server.
     *
     * @param connectorName name of connector
     * @param objectCode    object's code
     * @param args          method's parameters
     *
     * @return returned object
     *
     * @throws palio.PalioException if error occurs during invocation
     */
    public final Object invokeObject(@PalioParam(
            meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName,
                                     String objectCode, Object[] args)
            throws PalioException {
        // Unlike invoke, no module or method name is sent; the remote side selects what to run
        // from objectCode alone.
        return getConnector(connectorName).invokeObject(objectCode, args);
    }

    /**
     * Returns <code>RemoteConnector</code>.
     *
     * @param name connector's name
     *
     * @return <code>RemoteConnector</code>
     *
     * @throws PalioException if the connector is not a
     *                        <code>RemoteConnector</code>
     */
    private RemoteConnector getConnector(@PalioParam(
            meaning = PalioParamMeaning.CONNECTOR_NAME) String name)
            throws PalioException {
        Connector connector = instance.getConnector(name);
        // A null or missing connector also fails this check, so any name that does not resolve to
        // a RemoteConnector ends in the same PalioException, never a ClassCastException.
        if (connector instanceof RemoteConnector) {
            return (RemoteConnector) connector;
        } else {
            throw new PalioException(PResources
                    .get("Module.Remote.Error.InvalidConnectorType"));
        }
    }
}
