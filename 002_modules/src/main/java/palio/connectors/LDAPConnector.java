/*
 * Each public operation opens a fresh DirContext through getInitialDirContext, runs a single JNDI
 * call inside run and closes the context in finally, so no directory connection outlives a call.
 * Simple authentication is requested only when principal is configured; otherwise no security keys
 * are set at all. Input attributes arrive as flat arrays of names alternating with values, and
 * toAttributes turns them into one BasicAttributes. Results go back through the two toList
 * overloads: attributes become flat [name, value] pairs, and search results become [name, pairs]
 * arrays. A search that hits its count or time limit returns the entries read so far instead of
 * failing.
 */
package palio.connectors;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import palio.PalioException;

/**
 * A directory reached through JNDI at the configuration's <code>url</code>, bound as
 * <code>principal</code> with <code>credentials</code>. Attributes come as a list of
 * [name, value] arrays, one for each value; search results as a list of [entry name, attributes]
 * arrays. Each naming failure ends in PalioException.
 */
public class LDAPConnector extends Connector {

  /**
   * One JNDI call on an open context; run turns its NamingException into a PalioException.
   */
  private interface Operation<T> {
    T run(DirContext context) throws NamingException;
  }

  public LDAPConnector(Properties params) {
    super(params);
  }

  /**
   * This returns the same directory context, typed as a plain naming Context.
   */
  public Context getInitialContext() throws PalioException {
    return getInitialDirContext();
  }

  public DirContext getInitialDirContext() throws PalioException {
    Hashtable<String, String> env = new Hashtable<>();
    // This is the LDAP provider factory that ships with the JDK.
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, getUrl());
    // Without principal the environment has no security entries, so the context binds with no
    // credentials.
    if (params.getProperty("principal") != null) {
      env.put(Context.SECURITY_AUTHENTICATION, "simple");
      env.put(Context.SECURITY_PRINCIPAL, params.getProperty("principal"));
      env.put(Context.SECURITY_CREDENTIALS, params.getProperty("credentials"));
    }
    try {
      return new InitialDirContext(env);
    } catch (NamingException ex) {
      throw new PalioException(ex);
    }
  }

  /**
   * The context is opened before the try, so a failed connection is already a PalioException and
   * there is nothing to close.
   */
  private <T> T run(Operation<T> operation) throws PalioException {
    DirContext context = getInitialDirContext();
    try {
      return operation.run(context);
    } catch (NamingException ex) {
      throw new PalioException(ex);
    } finally {
      try {
        context.close();
      } catch (NamingException ex) {
        // the answer is already known
      }
    }
  }

  public LinkedList list(String name) throws PalioException {
    return run(context -> {
      LinkedList<String> names = new LinkedList<>();
      // Only the names of the pairs are kept, relative to the listed name.
      for (NamingEnumeration<NameClassPair> list = context.list(name); list.hasMore();) {
        names.add(list.next().getName());
      }
      return names;
    });
  }

  public Object lookup(String name) throws PalioException {
    return run(context -> context.lookup(name));
  }

  public void bind(String name, Object obj) throws PalioException {
    run(context -> {
      context.bind(name, obj);
      return null;
    });
  }

  public void rebind(String name, Object obj) throws PalioException {
    run(context -> {
      context.rebind(name, obj);
      return null;
    });
  }

  public void unbind(String name) throws PalioException {
    run(context -> {
      context.unbind(name);
      return null;
    });
  }

  public void rename(String oldName, String newName) throws PalioException {
    run(context -> {
      context.rename(oldName, newName);
      return null;
    });
  }

  public void createSubcontext(String name) throws PalioException {
    run(context -> {
      // createSubcontext returns a context of its own, and it is closed here, separately from the
      // outer one.
      context.createSubcontext(name).close();
      return null;
    });
  }

  public void destroySubcontext(String name) throws PalioException {
    run(context -> {
      context.destroySubcontext(name);
      return null;
    });
  }

  public LinkedList getAttributes(String name) throws PalioException {
    return run(context -> toList(context.getAttributes(name)));
  }

  public LinkedList getAttributes(String name, Object[] attrIds) throws PalioException {
    String[] ids = new String[attrIds.length];
    for (int i = 0; i < ids.length; i++) {
      // toString lets callers pass any objects as ids, not only Strings.
      ids[i] = attrIds[i].toString();
    }
    return run(context -> toList(context.getAttributes(name, ids)));
  }

  public void modifyAttribute(String name, Long mode, String attrName, String attrValue) throws PalioException {
    // The single pair becomes the two-element array {attrName, attrValue}.
    modifyAttributes(name, mode, new Object[] {attrName, attrValue});
  }

  /** Modifies with the attributes given as names alternating with values. */
  public void modifyAttributes(String name, Long mode, Object[] attrs) throws PalioException {
    run(context -> {
      // mode is a JNDI DirContext modification code: ADD_ATTRIBUTE 1, REPLACE_ATTRIBUTE 2,
      // REMOVE_ATTRIBUTE 3.
      context.modifyAttributes(name, mode.intValue(), toAttributes(attrs));
      return null;
    });
  }

  public LinkedList search(String contextName, Object[] attrsNames, Object[] attrsValues) throws PalioException {
    // The arrays are interleaved, so names {"cn","mail"} with values {"a","b"} give
    // {"cn","a","mail","b"}. attrsValues needs at least as many elements as attrsNames.
    Object[] attributes = new Object[attrsNames.length * 2];
    for (int i = 0; i < attrsNames.length; i++) {
      attributes[2 * i] = attrsNames[i];
      attributes[2 * i + 1] = attrsValues[i];
    }
    return search(contextName, attributes);
  }

  /** Searches for entries with the attributes given as names alternating with values. */
  public LinkedList search(String contextName, Object[] attributes) throws PalioException {
    // JNDI returns the entries under contextName that hold all the given attribute values, each
    // entry with all its attributes.
    return run(context -> toList(context.search(contextName, toAttributes(attributes))));
  }

  public LinkedList search(String contextName, String filter, Long scope, Long countLimit, Long timeLimit)
      throws PalioException {
    // The arguments are the scope (0 object, 1 one level, 2 subtree), the count limit (0 means
    // none), the time limit in milliseconds (0 means wait), null to return all attributes, no
    // objects and no link dereferencing.
    SearchControls controls = new SearchControls(scope.intValue(), countLimit, timeLimit.intValue(), null, false, false);
    return run(context -> toList(context.search(contextName, filter, controls)));
  }

  private static Attributes toAttributes(Object[] namesAndValues) {
    // Passing true makes the attribute IDs case-insensitive, so "CN" and "cn" fill the same
    // attribute.
    Attributes attributes = new BasicAttributes(true);
    for (int i = 0; i < namesAndValues.length; i += 2) {
      // A repeated name adds a value to the existing attribute. For example,
      // {"mail","a","mail","b"} gives one mail attribute holding two values.
      Attribute attribute = attributes.get(namesAndValues[i].toString());
      if (attribute == null) {
        attributes.put(namesAndValues[i].toString(), namesAndValues[i + 1]);
      } else {
        attribute.add(namesAndValues[i + 1]);
      }
    }
    return attributes;
  }

  private static LinkedList<Object[]> toList(Attributes attributes) throws NamingException {
    LinkedList<Object[]> list = new LinkedList<>();
    // The list is flattened, so a mail attribute holding a and b yields ["mail","a"] and
    // ["mail","b"].
    for (NamingEnumeration<? extends Attribute> all = attributes.getAll(); all.hasMore();) {
      Attribute attribute = all.next();
      for (NamingEnumeration<?> values = attribute.getAll(); values.hasMore();) {
        list.add(new Object[] {attribute.getID(), values.next()});
      }
    }
    return list;
  }

  private static LinkedList<Object[]> toList(NamingEnumeration<SearchResult> results) throws NamingException {
    LinkedList<Object[]> list = new LinkedList<>();
    try {
      while (results.hasMore()) {
        SearchResult result = results.next();
        // Each entry's attributes are flattened separately into their own nested list.
        list.add(new Object[] {result.getName(), toList(result.getAttributes())});
      }
    } catch (SizeLimitExceededException | TimeLimitExceededException ex) {
      // the limit was reached: the entries read up to it are the answer
    }
    return list;
  }
}
