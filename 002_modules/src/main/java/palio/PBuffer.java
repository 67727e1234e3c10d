package palio;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An instance's buffer of objects that pages hand out by address; it keeps the newest entries.
 */
public class PBuffer {

  private static final int CAPACITY = 1000;

  /**
   * Insertion order plus removeEldestEntry drops the oldest entry on the 1001st put. The map is
   * synchronized because requests on many threads share it.
   */
  private final Map<String, Object> entries = Collections.synchronizedMap(new LinkedHashMap<String, Object>() {
    private static final long serialVersionUID = 1L;

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
      return size() > CAPACITY;
    }
  });

  /** Keeps the object and returns its id. */
  public String put(Object object) {
    String id = UUID.randomUUID().toString();
    entries.put(id, object);
    return id;
  }

  public Object get(String id) {
    return entries.get(id);
  }

  /**
   * Returns the address of the current instance's buffered entry with that id; an absolute one
   * starts with the current request's protocol and host.
   */
  public static String bufURL(String id, Boolean absolute) {
    // This needs a Current with a request, as run sets it; relative addresses start at the context
    // path.
    Current current = Instance.getCurrent();
    return (absolute ? current.getQueryProtocol() + "://" + current.getQueryHost() : "")
        + PalioServer.getContextPath() + "html.buffer?_Instance=" + current.getInstance().getName() + "&_ID=" + id;
  }
}
