/*
 * Exports one RemoteServer through an RMI registry bound to the loopback address, under the name
 * palio. Each remote call looks up the named instance and marks the thread as working for it with
 * a Current that has no request. It then calls either a module method picked by name and argument
 * types, or an object through the palio module, and clears the Current again.
 */
package palio;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

import palio.connectors.RemoteService;
import palio.modules.Palio;

/**
 * The serving side of RemoteConnector: a registry on a loopback port holding, as
 * <code>palio</code>, the service that calls this server's modules and objects.
 */
public class RemoteServer implements RemoteService {

  private static RemoteServer server;

  /** Serves on that loopback port. */
  static synchronized void start(int port) throws RemoteException {
    // Stubs carry this host name, so clients are told to connect to the loopback address that the
    // sockets listen on.
    System.setProperty("java.rmi.server.hostname", InetAddress.getLoopbackAddress().getHostAddress());
    RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
    server = new RemoteServer();
    // The registry and the exported service share the port and the loopback socket factory.
    LocateRegistry.createRegistry(port, null, loopback)
        .rebind("palio", UnicastRemoteObject.exportObject(server, port, null, loopback));
  }

  private static Instance instance(String name) throws PalioException {
    Instance instance = PalioServer.getInstance(name);
    if (instance == null) {
      throw new PalioException("No instance " + name);
    }
    Instance.setCurrent(new Current(instance));
    return instance;
  }

  @Override
  public Object invoke(String instanceName, String module, String method, Object[] args) throws PalioException {
    try {
      Object target = instance(instanceName).getModule(module);
      Object[] arguments = args != null ? args : new Object[0];
      // getMethods returns public methods in no set order, so when several overloads accept the
      // arguments, the first one found is called.
      for (Method candidate : target.getClass().getMethods()) {
        if (candidate.getName().equals(method) && accepts(candidate.getParameterTypes(), arguments)) {
          return candidate.invoke(target, arguments);
        }
      }
      throw new PalioException("No method " + method + " of module " + module + " takes those arguments");
    } catch (InvocationTargetException ex) {
      // Any other cause becomes a PalioException carrying only the cause's toString text.
      throw ex.getCause() instanceof PalioException ? (PalioException) ex.getCause()
          : new PalioException(ex.getCause().toString());
    } catch (IllegalAccessException ex) {
      throw new PalioException(ex.toString());
    } finally {
      Instance.setCurrent(null);
    }
  }

  private static boolean accepts(Class<?>[] types, Object[] args) {
    if (types.length != args.length) {
      return false;
    }
    for (int i = 0; i < types.length; i++) {
      // A null argument fits any non-primitive parameter; otherwise primitive parameter types are
      // boxed first, so an Integer fits int but not long, as no widening is done.
      if (args[i] == null ? types[i].isPrimitive() : !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i])) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Object invokeObject(String instanceName, String code, Object[] args) throws PalioException {
    try {
      // Runtime failures of the object call reach the caller as a PalioException with their
      // toString text; a PalioException passes unchanged.
      return ((Palio) instance(instanceName).getModule("palio")).object(code, args);
    } catch (RuntimeException ex) {
      throw new PalioException(ex.toString());
    } finally {
      Instance.setCurrent(null);
    }
  }
}
