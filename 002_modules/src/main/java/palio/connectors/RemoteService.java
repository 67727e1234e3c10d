package palio.connectors;

import java.rmi.Remote;
import java.rmi.RemoteException;

import palio.PalioException;

/**
 * What a server of this program offers to RemoteConnectors of other servers (see
 * palio.RemoteServer).
 */
public interface RemoteService extends Remote {

  /** Calls the public method of that name of the instance's module that takes those arguments. */
  Object invoke(String instance, String module, String method, Object[] args) throws RemoteException, PalioException;

  /** Runs the instance's object with that code, as Palio.object does. */
  Object invokeObject(String instance, String code, Object[] args) throws RemoteException, PalioException;
}
