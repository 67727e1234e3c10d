package palio.modules;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.LDAPConnector;
import palio.modules.core.Module;

/**
 * Script-facing LDAP operations; all but checkAuthorization go through a named connector cast to
 * LDAPConnector, so a connector of another type fails with ClassCastException.
 */
public class Ldap extends Module {
	private static final String VERSION = "1.8.3";
	
	static{
		// Registers this class under the name "ldap" at class load.
		ModuleManager.registerModule("ldap", Ldap.class, 2);
	}

	public Ldap(Instance instance, Properties parameters) {
		super(instance, parameters);
	}
	
	@Override
	public String getVersion(){
		return VERSION;
	}

	/**
	 * Returns the connector's context; closing it is up to the caller.
	 */
	public Context getInitialContext(String connector) throws PalioException{
		return ((LDAPConnector) instance.getConnector(connector)).getInitialContext();
	}
    
	public DirContext getInitialDirContext(String connector) throws PalioException{
		return ((LDAPConnector) instance.getConnector(connector)).getInitialDirContext();
	}
	
    /**
     * Lists all the elements in the context refered to by name argument. 
     * @param name context name to be listed
     * @return a list of strings (each of which contains the names)
     * @throws PalioException  
     */
    public LinkedList list(String connector, String name) throws PalioException {
    	return ((LDAPConnector) instance.getConnector(connector)).list(name);
    }

    /**
     * The method retrieves the named object.
     * @param name defines the name which names the returned object
     * @return the object bound to name
     * @throws PalioException
     */
    public Object lookup(String connector, String name) throws PalioException {
    	return ((LDAPConnector) instance.getConnector(connector)).lookup(name);
    }

    /**
     * Binds a name to an object. 
     * @param name a name relative to this context to be bound
     * @param obj the object to bind; possibly null
     * @throws PalioException
     */
    public void bind(String connector, String name, Object obj) throws PalioException {
    	((LDAPConnector) instance.getConnector(connector)).bind(name, obj);
    }

    /**
     * Binds a name to an object, overwriteing any existing binding.
     * @param name a name relative to this context to be bound
     * @param obj the object to bind; possibly null
     * @throws PalioException
     */
    public void rebind(String connector, String name, Object obj) throws PalioException {
    	((LDAPConnector) instance.getConnector(connector)).rebind(name, obj);
    }

    /**
     * Unbinds the named object.  
     * @param name a name relative to this context to be unbound
     * @throws PalioException
     */
    public void unbind(String connector, String name) throws PalioException {
    	((LDAPConnector) instance.getConnector(connector)).unbind(name);
    }

    /**
     * Rename the specifed object. 
     * @param oldName oldName relative to this context to be renamed
     * @param newName newName relative to this context to be bound
     * @throws PalioException
     */
    public void rename(String connector, String oldName, String newName) throws PalioException {
    	((LDAPConnector) instance.getConnector(connector)).rename(oldName, newName);
    }

    /**
     * Creates and binds a new context. 
     * @param name distinguished name of new context to create.
     * @throws PalioException
     */
    public void createSubcontext(String connector, String name) throws PalioException {
    	((LDAPConnector) instance.getConnector(connector)).createSubcontext(name);
    }
	
    /**
     * Destroys the named context and removes it from the namespace.
     * @param name name of the context to be destroyed  
     * @throws PalioException
     */
    public void destroySubcontext(String connector, String name) throws PalioException {
    	((LDAPConnector) instance.getConnector(connector)).destroySubcontext(name);
    }
    
    /**
     * Retrieves a named object's attributes
     * @param name the name of the object from which to retrieve attributes
     * @return the attributes of the named object
     * @throws PalioException
     */
    public LinkedList getAttributes(String connector, String name) throws PalioException {
    	return ((LDAPConnector) instance.getConnector(connector)).getAttributes(name);
    }

    /**
     * Retrieves selected attributes of a named object
     * @param name the name of the object from which to retrieve attributes
     * @param attrIds the identifiers of the attributes to retrieve
     * @return the attributes of the object name that match attrIds
     * @throws PalioException
     */
    public LinkedList getAttributes(String connector, String name, Object[] attrIds) throws PalioException {
    	return ((LDAPConnector) instance.getConnector(connector)).getAttributes(name, attrIds);
    }
        
    /**
     * Modifies an attribute (name and value pairs) 
     * @param name the name of the object whose attribute is to be modified
     * @param mode specifies the modification operations to be performed on the attribute. Valid modes are: ADD_ATTRIBUTE, REPLACE_ATTRIBUTE, REMOVE_ATTRIBUTE
     * @param attrName this field should have the name of the attribute
     * @param attrValue this field should have the value of the attribute
     * 
     * @throws PalioException
     */
    public void modifyAttribute(String connector, String name, Long mode, String attrName, String attrValue) throws PalioException {
    	((LDAPConnector) instance.getConnector(connector)).modifyAttribute(name, mode, attrName, attrValue);
    }
    
    /**
     * Modifies the attributes of a named object
     * @param name the name of the object whose attributes is to be modified
     * @param mode specifies the modification operations to be performed on the attributes. Valid modes are: ADD_ATTRIBUTE, REPLACE_ATTRIBUTE, REMOVE_ATTRIBUTE
     * @param attrs the attributes to be used for the modification
     * @throws PalioException
     */
    public void modifyAttributes(String connector, String name, Long mode, Object[] attrs) throws PalioException {
    	((LDAPConnector) instance.getConnector(connector)).modifyAttributes(name, mode, attrs);
    }
    
    /**
     * Searches in a single context for objects that contain a specified set of attributes with specified values, and retrieves the selected attributes.
     * @param contextName the name of the context to search
     * @param attrsNames list of attributes names
     * @param attrsValues list of attributes values
     * @return an collection of names and attributes of the matching objects
     * @throws PalioException
     */
	@Deprecated
	public LinkedList search(String connector, String contextName, Object[] attrsNames, Object[] attrsValues) throws PalioException {
		// Kept for callers using parallel name and value arrays; the flat alternating form below
		// is the preferred input.
		return ((LDAPConnector) instance.getConnector(connector)).search(contextName, attrsNames, attrsValues);
	}

	/**
	 * Searches in a single context for objects that contain a specified set of attributes with specified values, and retrieves the selected attributes.
	 * Convenience method. Attributes can be specified as zygzag list of: ["name1", "value1", "name2", "value2", ...].
	 * @param contextName the name of the context to search
	 * @param attributes list of attribute names and values
	 * @return an collection of names and attributes of the matching objects
	 * @throws PalioException
	 */
	public LinkedList search(String connector, String contextName, Object[] attributes) throws PalioException {
		// attributes alternate name then value, so the array should have even length, e.g. ["cn",
		// "x", "ou", "y"] gives two pairs.
		return ((LDAPConnector) instance.getConnector(connector)).search(contextName, attributes);
	}

	/**
	 * Searches in a single context for objects matching the given filter.
	 * 
	 * @param contextName the name of the context to search
	 * @param filter LDAP filter for search query
	 * @param scope search scope, legal values are: SUBTREE_SCOPE, ONELEVEL_SCOPE
	 * @param countLimit maximum number of elements to return
	 * @param timeLimit maximum time in milliseconds, the search should take
	 * @return an collection of names and attributes of the matching objects
	 * @throws PalioException
	 */
	public LinkedList search(String connector, String contextName, String filter, Long scope, Long countLimit, Long timeLimit) throws PalioException {
		// scope, countLimit and timeLimit are Longs passed as-is to the connector.
		return ((LDAPConnector) instance.getConnector(connector)).search(contextName, filter, scope, countLimit, timeLimit);
	}

    
    /**
     * Checks the authorization to the ldap server with given principal and credentials 
     * i.e. function will return true only when user enter proper username and password
     */
    public static Boolean checkAuthorization(String url, String principal, String credentials)
    {
        // Empty or null principal or credentials are rejected up front, because an LDAP simple
        // bind with an empty password can succeed as an anonymous bind and would report a false
        // positive.
        if (principal == null || "".equals(principal) || credentials == null || "".equals(credentials))
        {
            return false;
        }
        else 
        { 
            try {          
                Hashtable env = new Hashtable();                                 
                // Builds a fresh context outside any connector, so only the url given here is
                // used.
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                env.put(Context.PROVIDER_URL, url);
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.put(Context.SECURITY_PRINCIPAL, principal);                     
                env.put(Context.SECURITY_CREDENTIALS, credentials);      
                // Creating the context performs the bind; success of the constructor is the
                // credential check itself.
                InitialContext ctx = new InitialContext(env);
                // The context is only needed for the bind, so it is closed at once and a close
                // error does not change the result.
                try { ctx.close(); } catch (NamingException e) {}    
                return true;                                                                                                                   
            } catch (NamingException e) {
                // Any naming failure, including an unreachable server, is reported as false,
                // indistinguishable from wrong credentials.
                return false;
            }           
        }                                            
    }

    /**
     * Returns the URL of the connector with the given name.
     */
    public String getUrl(String connector) {
        // Unlike the other methods, no cast: getUrl exists on every connector. A missing name
        // gives NullPointerException.
        return instance.getConnector(connector).getUrl();
    }
}
