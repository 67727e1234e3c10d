package torn.omea.utils;

/**
 * Thread helpers.
 */
public final class Threads {

  private Threads() {
  }

  /** Runs the runnable on a new thread of that name and returns the thread. */
  public static Thread startAsynchronous(String name, boolean daemon, Runnable runnable) {
    Thread thread = new Thread(runnable, name);
    // Must come before start; setDaemon throws IllegalThreadStateException on a started thread.
    thread.setDaemon(daemon);
    thread.start();
    return thread;
  }
}
