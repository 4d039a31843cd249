package com.evlalia.proxy;

import com.evlalia.util.CollectionsUtils;

import java.util.Map;

/**
 * Pipeline Pilot server config file argument wrapper.
 *
 */
public class PipelinePilotServerConfig {

	static final String ROOT = "ROOT";
	static final String SSLROOT = "SSLROOT";
	static final String TEMP_ROOT = "TEMPROOT";
	static final String FILE_END_POINT = "FILEENDPOINT";
	static final String XMLDB_END_POINT = "XMLDBENDPOINT";
	static final String RUNNER_END_POINT = "RUNNERENDPOINT";
	static final String UPLOAD_END_POINT = "UPLOADENDPOINT";
	static final String DOWNLOAD_END_POINT = "DOWNLOADENDPOINT";
	static final String LOCAL_ROOT = "LOCALROOT";
	static final String JOBSDIRECTORY = "JOBSDIRECTORY";
	static final String USERDIRECTORY = "USERDIRECTORY";
	static final String SERVER_VERSION = "SERVERVERSION"; 
	static final String SERVER_OS = "SERVEROS"; 
	static final String IMPERSONATE = "IMPERSONATE"; 
	static final String BLOCKINGJOBTIMEOUT = "BLOCKINGJOBTIMEOUT";
	private static final String PUBLIC = "public";
	private static final String TEMP_REL_PATH = "/jobs";
	private static final String FILE_REL_PATH = "/evlalia/file";
	private static final String XMLDB_REL_PATH = "/evlalia/xmldb";
	private static final String RUNNER_REL_PATH = "/evlalia/runner";
	private static final String UPLOAD_REL_PATH = "/evlalia-bin/UploadFile";
	private static final String DOWNLOAD_REL_PATH = "/evlalia-bin/DownloadFile";
	private static final String LOCAL_TEMP_REL_PATH = "web/jobs";
	private static final String LOCALUSER_REL_PATH = "/users";	
	private static final String IMPERSONATE_DEFAULT = "false";
	/**
	 * This sentinel is both a default value and the marker that is compared against when deriving
	 * localTempRoot.
	 */
	private static final String VALUE_NOT_AVAILABLE = "VALUE_NOT_AVAILABLE";
	
	private String root;
	private String sslRoot;
	private String tempRoot;
	private String serverVersion;
	private String serverOS;
	private String evlaLiaFileEndPoint;
	private String evlaLiaXmldbEndPoint;
	private String evlaLiaRunnerEndPoint;
	private String evlaLiaUploadEndPoint;
	private String evlaLiaDownloadEndPoint;
	private String localRoot;
	private String localTempRoot;
	private String localUserRoot;
	// Filesystem permissions
	private boolean authenticationOn;
	/**
	 * This holds milliseconds, converted from the server's value in seconds.
	 */
	private int blockingJobTimeoutMillis;
	
	/**
	 * Constructor for PipelinePilotServerConfig
	 * @param conf The Map with properties from the config file.
	 */

	PipelinePilotServerConfig(Map conf) {
		setConfiguration(conf);
	}
	
	/**
	 * Sets the serverConfig object's configuration settings.
	 * @param conf A map of the settings.
	 */
	public void setConfiguration(Map conf) {
	    
		// The constant keys below are looked up in the map returned by
		// CollectionsUtils.toCaseInsensativeMap.
		conf = CollectionsUtils.toCaseInsensativeMap(conf);
		// Get the properties from the server
		root = getProperty(conf, ROOT, VALUE_NOT_AVAILABLE);
	
		sslRoot = getProperty(conf, SSLROOT, null);
		// SSLROOT and ROOT back each other up. A missing ROOT receives the VALUE_NOT_AVAILABLE
		// default, which is not empty. Only an explicitly empty ROOT value takes SSLROOT.
		if(isNullOrEmpty(sslRoot)) {
			if (isNullOrEmpty(root)) {
				root = VALUE_NOT_AVAILABLE;
			}
			sslRoot = root;
		} else if (isNullOrEmpty(root)) {
			root = sslRoot;
		}
		tempRoot = getProperty(conf, TEMP_ROOT, root + TEMP_REL_PATH);
		evlaLiaFileEndPoint = getProperty(conf, FILE_END_POINT, root + FILE_REL_PATH);
    	evlaLiaXmldbEndPoint = getProperty(conf, XMLDB_END_POINT, root + XMLDB_REL_PATH);
    	evlaLiaRunnerEndPoint = getProperty(conf, RUNNER_END_POINT, root + RUNNER_REL_PATH);
		evlaLiaUploadEndPoint = getProperty(conf, UPLOAD_END_POINT, root + UPLOAD_REL_PATH);
    	evlaLiaDownloadEndPoint = getProperty(conf, DOWNLOAD_END_POINT, root + DOWNLOAD_REL_PATH);
    	localRoot = getProperty(conf, LOCAL_ROOT, VALUE_NOT_AVAILABLE);
			// The default is localRoot + "/users". getLocalUsersRoot recomputes the value only
			// when the server sent an empty string.
			localUserRoot = getProperty(conf, USERDIRECTORY, localRoot+LOCALUSER_REL_PATH);
    	serverVersion = getProperty(conf, SERVER_VERSION, VALUE_NOT_AVAILABLE);
    	serverOS = getProperty(conf, SERVER_OS, VALUE_NOT_AVAILABLE);
    	// Only the exact value "1" turns this on. "true", the default "false" and anything else
    	// leave it off.
    	authenticationOn = "1".equals(getProperty(conf, IMPERSONATE, IMPERSONATE_DEFAULT));
    	// If getting the JOBSDIRECTORY value fails and the LOCALROOT path 
    	// ends with public, build a local temp root from it.
    	localTempRoot = getProperty(conf, JOBSDIRECTORY, VALUE_NOT_AVAILABLE);
    	if(localTempRoot.equals(VALUE_NOT_AVAILABLE) &&
    						localRoot.endsWith(PUBLIC)){
    		// Since the path ends with "public", lastIndexOf finds that suffix. For example,
    		// "C:/pp/public" becomes "C:/pp/" + "web/jobs" = "C:/pp/web/jobs".
    		localTempRoot = localRoot.substring(0,
					localRoot.lastIndexOf(PUBLIC)) + 
					LOCAL_TEMP_REL_PATH;
    	}
    	// The setting is in seconds.
    	blockingJobTimeoutMillis = 1000 * getPropertyInt(conf, BLOCKINGJOBTIMEOUT, 10);
    }
	
	/**
	 * Get the value of the property in the server config.
	 * @param serverConfig The hashmap with the properties from the config file.
	 * @param property The name of the property to return.
	 * @param defaultValue The defaultvalue to return
	 * @return The value of the property.
	 */
	private int getPropertyInt(Map serverConfig, 
			String property, int defaultValue) {
		String strVal = getProperty(serverConfig, property, null);
		int intVal = defaultValue;
		if (strVal != null) {
			try {
				// A missing or non-numeric value falls back to the default. For example, "abc"
				// gives 10.
				intVal = Integer.parseInt(strVal);
			} catch (NumberFormatException e) {
				intVal = defaultValue;
			}
		}
		return intVal;
	}	
	/**
	 * Get the value of the property in the server config.
	 * @param serverConfig The hashmap with the properties from the config file.
	 * @param property The name of the property to return.
	 * @param defaultValue The defaultvalue to return
	 * @return The value of the property.
	 */
	private String getProperty(Map serverConfig, 
			String property, String defaultValue) {
		Object value = serverConfig.get(property);
		String returnValue = defaultValue;
		// Only String[] values are read, and only their first element is used. A value of any
		// other type yields the default.
		if (value != null && value instanceof String[]) {
			returnValue = ((String[])value)[0];	
		}
		return returnValue;
	}

	/**
	 * Get the version of the server in form major.minor.point, e.g. 1.0.1
	 * @return The version of the server.
	 */
	public String getServerVersion() {	
		return serverVersion;
	}
		
	/**
	 * Get the OS the server is running on, one of Windows, Solaris, HPUX, Linux, AIX.
	 * @return The server OS name.
	 */
	public String getServerOS() {
		return serverOS;
	}	
		
	/**
	 * The Endpoint for FileManager.
	 * Default value, if the property can't be found, is root + /evlalia/file.
	 * @return The endpoint to use for FileManager interactions with the server.
	 */
	public String getEvlaLiaFileEndPoint() {
    	return evlaLiaFileEndPoint;
    }
	    
	/**
	 * The entry into the Pipeline Pilot xmldb on the server the client should connect to.
	 * Default value, if the property can't be found, is root + /evlalia/xmldb.
	 *
	 * @return The xmldb endpoint.
	 */
    public String getEvlaLiaXmldbEndPoint() {
    	return evlaLiaXmldbEndPoint;
    }
        
	/**
	 * The runner that Pipeline Pilot clients should communicate with.
	 * Default value, if the property can't be found, is root + /evlalia/runner.
	 *
	 * @return The server runner's endpoint.
	 */
    public String getEvlaLiaRunnerEndPoint() {
    	return evlaLiaRunnerEndPoint;
    }
	
	/**
	 * The URL/endpoint of the servlet that handles file upload for
	 * browser or client applications (not web services client applications).
	 * Default value, if the property can't be found, is root + /evlalia-bin/UploadFile.
	 * @return The current instance upload endpoint
	 */
	public String getEvlaLiaUploadEndPoint() {
		return evlaLiaUploadEndPoint;
	}
	
	/**
	 * The URL/endpoint of the servlet that handles file download for
	 * browser or client applications (not web services client applications).
	 * Default value, if the property can't be found, is root + /evlalia-bin/DownloadFile.
	 * @return The current instance's download end point.
	 */
	public String getEvlaLiaDownloadEndPoint() {
		return evlaLiaDownloadEndPoint;
	}
	    
	/**
	 * The location of web access root for the plugin running on the server.
	 * @return The root for the plugin.
	 * */
	public String getRoot() {
    	return root;
    }
    
	/**
	 * The location of the SSL web access root for the plugin running on the server.
	 * @return The SSL root for the plugin.
	 * */
	public String getSSLRoot() {
    	return sslRoot;
    }
	
	/**
	 * Get the local root folder of the server.
	 * @return The local root for the plugin.
	 */
	public String getLocalRoot() {
    	return localRoot;
    }
    
    /**
     * Get the folder on the server that contains all the temp job run folders.
     * @return The server temp root on the server.
     */
    public String getTempRoot() {
    	return tempRoot;
    }
	
	/**
	 * Get path to local jobs/temp folder. If the jobs folder is not 
	 * defined by the server, it is derived from the localRoot 
	 * when that ends with public.
	 * @return The local temp root for the plugin.
	 */
	public String getLocalTempRoot() {
    	return localTempRoot;
    }
	/**
	 * Get if Authentication is on. This is read from the IMPERSONATE setting and is true 
	 * if filesystem permissions are on on the server.
	 * @return The isImpersonate setting.
	 */
		public boolean isAuthenticationOn() {
			return authenticationOn;
		}
	/**
	 * Same as isAuthenticationOn.
	 * @return authenticationOn
	 * @deprecated Use isAuthenticationOn
	 */
	@Deprecated
	public boolean isImpersonate() {
		return authenticationOn;
	}
	/**
	 * Get the time, in milliseconds, to wait for a job to finish when submitting blocking jobs.
	 * @return The maximum time, in milliseconds, that a runner can remain BUSY before a timeout exception is thrown by the server.
	 */ 
	public int getBlockingJobTimeoutMillis() {
		return blockingJobTimeoutMillis;
	}
	
	public String getLocalUsersRoot(){
		String toReturn = localUserRoot;
		if(toReturn.length()==0) {
			// Need to compute local users root from the local root.
			toReturn = getLocalRoot();
			if (!(toReturn.endsWith("/") || toReturn.endsWith("\\"))){
				toReturn = toReturn + LOCALUSER_REL_PATH;
			} else {
				toReturn = toReturn + LOCALUSER_REL_PATH.substring(1);
			}
		}
		return toReturn;
	}


	/**
	 * Return true if argument is null or empty.
	 * @param str
	 * @return true if str is equal to null or is empty
	 */
	static boolean isNullOrEmpty(String str) {
		return null == str || 0 == str.length();
	}
}
