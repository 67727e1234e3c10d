/*
 * Exposes FTP operations to scripts as the "ftp" module, with each call naming a configured
 * connector. Every method looks that name up on the module's instance, casts the result to
 * FTPConnector and hands its arguments to the matching connector method, so the module keeps no
 * state of its own. The shorter overloads fill in defaults and call the fuller ones.
 */
package palio.modules;

import groovy.lang.Closure;

import java.util.Properties;

import jpalio.modules.PalioParam;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.FTPConnector;
import palio.modules.core.Module;

import pl.com.obtalor.jpalio.lang.modules.annotations.PalioParamMeaning;

public class FTP extends Module {

	private static final String VERSION = "1.1.0";
	
	static{
		// Registration runs once, when the class is first initialized.
		ModuleManager.registerModule("ftp", FTP.class, 2);
	}
	
	public FTP(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	@Override
	public String getVersion(){
		return VERSION;
	}
	
	/**
	 * The cast is unchecked: a name bound to a connector of another type fails with
	 * ClassCastException, not PalioException.
	 */
	public void retriveFile(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath, String localPath) throws PalioException{
		((FTPConnector) instance.getConnector(connector)).retriveFile(remotePath, localPath);
	}
	
	public void storeFile(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath, String localPath, String fileType)  throws PalioException{
		((FTPConnector) instance.getConnector(connector)).storeFile(remotePath, localPath, fileType==null ? null : FTPConnector.FileType.valueOf(fileType));
	}
	
	public void storeFile(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath, String localPath)  throws PalioException{
		// Passes a null file type, so the connector chooses the transfer type.
		storeFile(connector, remotePath, localPath, null);
	}
	
	public String[] listFiles(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath, Boolean fullPath)  throws PalioException{
		return ((FTPConnector) instance.getConnector(connector)).listFiles(remotePath, fullPath);
	}

	public String[] listFiles(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath)  throws PalioException{
		// Defaults fullPath to false and autoboxes it to match the Boolean overload.
		return listFiles(connector, remotePath, false);
	}
	
	public void deleteFile(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath)  throws PalioException{
		((FTPConnector) instance.getConnector(connector)).deleteFile(remotePath);
	}
	
	public void renameFile(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePathFrom, String remotePathTo)  throws PalioException{
		((FTPConnector) instance.getConnector(connector)).renameFile(remotePathFrom, remotePathTo);
	}
	
	public void makeDirectory(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath)  throws PalioException{
		((FTPConnector) instance.getConnector(connector)).makeDirectory(remotePath);
	}
	
	public void removeDirectory(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath)  throws PalioException{
		((FTPConnector) instance.getConnector(connector)).removeDirectory(remotePath);
	}
	
	public long getFileSize(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath)  throws PalioException{
		return ((FTPConnector) instance.getConnector(connector)).getFileSize(remotePath);
	}
	
	/**
	 * Execute commands in specified closure on the FTP connector with the given name.
	 * 
	 * @param connector name of connector
	 * @param commands closure with commands to execute.
	 * @return value returned by the connector's execute
	 * @throws PalioException
	 */
	public Object execute(String connector, Closure commands) throws PalioException {
		return ((FTPConnector) instance.getConnector(connector)).execute(commands);
	}
}
