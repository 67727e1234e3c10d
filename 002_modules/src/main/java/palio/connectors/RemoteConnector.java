/*
 * Looks up the RemoteService stub from the RMI registry at the configured url on every call, then
 * forwards the call with the configured instance name. Any lookup failure and any RemoteException
 * becomes a PalioException, while a PalioException raised by the remote server passes through as
 * declared.
 */
package palio.connectors;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Properties;

import palio.PalioException;

/**
 * Another server of this program, reached through java.rmi at the configuration's
 * <code>url</code> (rmi://HOST:PORT/palio), working for its instance named <code>instance</code>.
 */
public class RemoteConnector extends Connector {

  public RemoteConnector(Properties params) {
    super(params);
  }

  private RemoteService service() throws PalioException {
    try {
      // The lookup is not cached, so every call contacts the registry again.
      return (RemoteService) Naming.lookup(getUrl());
    } catch (Exception ex) {
      throw new PalioException(ex);
    }
  }

  public Object invoke(String module, String method, Object[] args) throws PalioException {
    try {
      return service().invoke(params.getProperty("instance"), module, method, args);
    } catch (RemoteException ex) {
      throw new PalioException(ex);
    }
  }

  public Object invokeObject(String code, Object[] args) throws PalioException {
    try {
      return service().invokeObject(params.getProperty("instance"), code, args);
    } catch (RemoteException ex) {
      throw new PalioException(ex);
    }
  }
}
