package com.evlalia.proxy;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

/**
 * Create entry point to Pipeline Pilot server.
 * This is the only interface that is not returned by other interfaces.
 */
public class PipelinePilotServer 
{
	/**
	 * Product name.
	 */
	final static String PRODUCT = "Java Client SDK for Server";
	
	/**
	 * The version number of the Java Client SDK for Server.
	 * Deduce the specific version of Pipeline Pilot from this number as follows:
	 * <pre>
	 * 21.2.0.2574
	 * |\_/  |  |
	 * | |   |  \ build
	 * | |   \ point release
	 * | \ minor release
	 * \ major release
	 * </pre>
	 */
	public static final String VERSION = "21.2.0.2574";
	private ComponentDatabase componentDatabase = null;
	private RemoteFileManager remoteFileManager = null;
	private PipelinePilotServerConfig serverConfig = null;
	private ILocator locator = null;
	// Cache of IRunner objects.
	private HashMap runnerCache = new HashMap(10);
	
	PipelinePilotSession ppSession;
	
	/**
	 * Create a server connection.
	 * A PipelinePilotServer instance represents a connection to a Pipeline Pilot server instance, 
	 * which must be started on a particular serverEndPoint. 
	 * All communication with the Pipeline Pilot server goes through the gateway or Locator client stub, 
	 * which is run on the particular serverEndPoint.
	 * @param serverEndPoint The Pipeline Pilot server name.
	 * @param user If no domain is included, one is automatically obtained from the server or the local system.
	 * @param password If password is null, attempt to use pre-established authentication (e.g. LDAP, SSL).
	 * If not null then user and password are validated using server authentication settings, but any other supplied authentication (e.g. SSL) is ignored.
	 * If there is an LDAP/SSL failure and no Pipeline Pilot authentication settings, password cannot be null.
	 * @param clientType The type of client. A general client type can be specified. Must begin with letter.
	 * @throws PipelinePilotException 
	 */
 	public PipelinePilotServer(String serverEndPoint, String user, String password, String clientType) 
 	throws PipelinePilotException
    {
        // The endpoint, user and client type must be set before login, which reads them from the
        // session.
        ppSession = new PipelinePilotSession();
        ppSession.setServerEndpoint(serverEndPoint);
        ppSession.setUser(user);
        ppSession.setClientType(clientType);
        // Opens connection for existing client stub.
        login(ppSession, password);
    }

	/**
	 * Create a server connection.
	 * @see PipelinePilotServer#PipelinePilotServer(String, String, String, String)
	 * @param serverEndPoint The Pipeline Pilot server name.
	 * @param user If no domain is included, one is automatically obtained from the server or the local system.
	 * @param password If password is null, attempt to use pre-established authentication (e.g. LDAP, SSL).
	 * If not null then user and password are validated using server authentication settings, but any other supplied authentication (e.g. SSL) is ignored.
	 * If there is an LDAP/SSL failure and no Pipeline Pilot authentication settings, password cannot be null.
	 * @throws PipelinePilotException 
	 */
 	public PipelinePilotServer(String serverEndPoint, String user, String password) 
 	throws PipelinePilotException
    {
        this(serverEndPoint, user, password, null);
    }
 	
	/**
	 * Create a server connection using an existing session.
	 * @see PipelinePilotServer#PipelinePilotServer(String, String, String, String)
	 * @param session A session created from another session, it is possible that the other session has expired.
	 * @throws PipelinePilotException 
	 */
 	public PipelinePilotServer(PipelinePilotSession session) 
 	throws PipelinePilotException
    {
        try {
            String password = null;
            // Get the stub endpoint from the session
            if (session.getSessionID() != null && session.getSessionID().length() > 0) {
                // The session ID is read again after GetLocator. The expiry check below can only
                // trigger if the ID became empty during that call. A user name must be present and
                // a password must be stored, or the session cannot be renewed.
                locator = ILocator.GetLocator(session);
                // If the session is no longer valid and the user name
                // or password is not available, the session cannot be renewed.
                if ((session.getSessionID() == null || session.getSessionID().length() == 0) &&
                        (session.getUser() == null || session.getUser().length() == 0 || 
                        (password = session.getPassword()) == null)) {
					throw new PipelinePilotException(
					"Session has expired. Please login with username and password.");
				} 
            }
            // Opens connection for existing client stub.
            if (session.getSessionID() == null || session.getSessionID().length() == 0) {
            	// password may already have been read by the short-circuit assignment in the check
            	// above. It is only read there when a user name exists.
            	if (password == null) {
            		// Can be null when using https
            		password = session.getPassword();
            	}
            	// login runs only when there is no session ID. A session that still has an ID is
            	// used as is, and login reuses the locator set above.
            	login(session, password);
            }
            // The copy is taken after login, because login stores the new session ID on the
            // caller's session object, which is changed as well.
            ppSession = new PipelinePilotSession(session);
        } catch (Exception ex) {
			// A PipelinePilotException thrown above, such as session expiry, passes through
			// unwrapped.
			PipelinePilotException.handleException(ex,
			"An error occurred while connecting to server on " + session.getServerEndpoint() + ".");
        }
    }

 	/**
 	 * Creates a server connection using a server endpoint and sessionID.
 	 * @see PipelinePilotServer#PipelinePilotServer(String, String, String, String)
 	 * @param serverEndPoint The full server endpoint, including the port
 	 * @param sessionID The session ID string.
 	 * @throws PipelinePilotException
 	 */
 	public PipelinePilotServer(String serverEndPoint, String sessionID) 
 	throws PipelinePilotException
    {
        // This session holds only an endpoint and an ID, with no user. getOrFindUser therefore has
        // to run a protocol to learn the user name.
        ppSession = new PipelinePilotSession();
        ppSession.setServerEndpoint(serverEndPoint);
        ppSession.setSessionID(sessionID);
        try {
            // Get the stub endpoint from the session
            locator = ILocator.GetLocator(ppSession);
            // The session is no longer valid.
            if (ppSession.getSessionID() == null || ppSession.getSessionID().length() == 0) {
				throw new PipelinePilotException(
				"Session has expired. Please login with username and password.");
            }
        } catch (Exception ex) {
			PipelinePilotException.handleException(ex,
			"An error occurred while connecting to server on " + ppSession.getServerEndpoint() + ".");
        }
    }
	/**
	 * Get the session endpoint.
	 * @return The session endpoint.
	 */
	public String getServer() 
	{
		return ppSession.getServerEndpoint();
	}
//=========================================================

	/**
	 * Get a copy of the current session.
	 * Valid session identifiers expire, and when needed by the API the session reconnects to the server and obtains a new one. 
	 * Consequently, the session identifiers of PipelinePilotSession instances can change from time to time. 
	 * If a session identifier is reused after becoming invalid, the server can invalidate the user’s existing sessions as a security precaution. 
	 * All of the identifiers are invalidated when any of them are detected to be invalid.
	 * @return The session of the connection.
	 * @throws PipelinePilotException
	 */
	public PipelinePilotSession getSession() 
	throws PipelinePilotException
	{
		// A separate session object is returned, so the caller cannot change this connection's
		// session.
		return new PipelinePilotSession(ppSession);
	}
//=========================================================

	/**
	 * Get session identifier.
	 * @return The session
	 */
	private String getSessionID() 
	{
		if (ppSession == null) {
			return null;
		}
		return ppSession.getSessionID();
	}
//=========================================================

	/**
	 * Get the metadata for the components(s) available on the server.
	 * <P>
	 * Example:
	 * <PRE><CODE>
	 * myServer.getComponentDatabase().getAllComponents();
	 * </CODE></PRE>
	 * @return An instance of ComponentDatabase that can be used to get information about Pipeline Pilot components available on the server.
	 * @throws PipelinePilotException
	 */
	public ComponentDatabase getComponentDatabase() 
	throws PipelinePilotException
    {
		// This is created once and then cached. Without a session ID it returns null instead of
		// throwing, and it is tried again on the next call.
		if (componentDatabase == null && 
				(getSessionID() != null && ! getSessionID().isEmpty())) {		
				componentDatabase = new ComponentDatabase(
						locator.GetXmldb(
								getServerConfig().getEvlaLiaXmldbEndPoint(),
								ppSession.getSessionID()));
		}
		return componentDatabase;
	}
//=========================================================

	/**
	 * Gets an instance of RemoteFileManager, used for getting remotely accessible server file information.
	 * <P>
	 * Example:
	 * <PRE><CODE>
	 * myServer.getRemoteFileManager().isFileExist();
	 * </CODE></PRE>
	 * @see RemoteFileManager
	 * @return An instance of a RemoteFileManager.
	 * @throws PipelinePilotException
	 */
	public RemoteFileManager getRemoteFileManager() 
	throws PipelinePilotException
    {
		// This uses the same lazy rule as getComponentDatabase: it returns null while there is no
		// session ID.
		if (remoteFileManager == null && 
				(getSessionID() != null && ! getSessionID().isEmpty())) {		
				remoteFileManager = new RemoteFileManager(
						this,
						locator.GetFile(
								getServerConfig().getEvlaLiaFileEndPoint(),
								ppSession.getSessionID()));
		}
		return remoteFileManager;
	}
//-----------------------------------------------------------
/**
 * Get contents of server configuration file from the named server.
 * @param server The name of the server
 * @return The properties defined in the server configuration file
 * @throws PipelinePilotException
 */
	public static PipelinePilotServerConfig getServerConfigFromNamedServer(String server) 
	throws PipelinePilotException 
	{
		PipelinePilotServerConfig serverConfig = null;
		
		try {
			PipelinePilotSession session = new PipelinePilotSession();
			session.setServerEndpoint(server);
			ILocator locator = ILocator.GetLocator(session);
			// Settings are requested without a session ID.
			Map configMap = locator.getConfigurationSettings(null);
			serverConfig = new PipelinePilotServerConfig(configMap);
		} catch (Exception ex) {
			PipelinePilotException.handleException(ex,
			"Error occurred while getting server config info");
		}	
		// handleException always throws, so a normal return always carries a config.
		return serverConfig;
	}
//-----------------------------------------------------------

	/**
	 * Get the server configuration file properties.
	 * @return The server configuration file properties
	 * @throws PipelinePilotException
	 */
	public PipelinePilotServerConfig getServerConfig() 
	throws PipelinePilotException 
	{
		// login usually fills this. Otherwise it is fetched once with the current session ID and
		// cached.
		if (serverConfig == null) {
			try {
				serverConfig = new PipelinePilotServerConfig(locator.getConfigurationSettings(getSessionID()));
			} catch (Exception ex) {
				PipelinePilotException.handleException(ex, "Error retrieving configuration settings.");
			}
		}
		return serverConfig;
	}
//=========================================================

	/**
	 * Get the temporary folder that contains server job run files.
	 * @return The value associated with the TEMPROOT server configuration parameter.
	 * @throws PipelinePilotException
	 */
	public String getServerTempFolder() 
	throws PipelinePilotException
	{
		return getServerConfig().getTempRoot();
	}
//=========================================================

	/**
	 * Get the user's home folder.
	 * @return User's home folder.
	 * @throws PipelinePilotException
	 */
	public String getUserDataFolderName() 
	throws PipelinePilotException 
	{
		// The parts are joined with "/" whatever the server OS. getOrFindUser may run a job to
		// learn the user.
		String userDataFolder = getServerConfig().getLocalUsersRoot() + "/" + getOrFindUser();
		return userDataFolder;
	}
//=========================================================

	/**
	 * Get the user's temporary job folder on the server.
	 * @return The user's temporary job folder.
	 * @throws PipelinePilotException
	 */
	public String getUserTempFolder()
	throws PipelinePilotException 
	{
		return getServerTempFolder() + "/" + getOrFindUser();
	}

	/**
	 * Variable used to tell getOrFindUser to just return "" when it is
	 * called recursively. This is here because running the protocol to get 
	 * the user name in getOrFindUser can cause getOrFindUser to be called again.
	 */
	private boolean findingUser = false;

	/**
	 * Get the session user's name, without the domain.
	 * If the user's name is null, the name is retrieved from the server.
	 * @return The user's name
	 * @throws PipelinePilotException
	 */
	String getOrFindUser() 
	throws PipelinePilotException {
		if ( ppSession.getUser() == null) {
			// findingUser stops recursion. Creating or running the lookup job can call back into
			// this method, which then returns "" instead of starting a second job.
			if (findingUser) {
				// If we are finding the user for a run, just return ""
				return "";
			}
			// Try to run a protocol to get the user name.
			findingUser = true;
			Job userNameJob = null;
			try {
				userNameJob = createJob( "Subprotocol");
				userNameJob.setInputValue("WebExports", "UserName");
				userNameJob.run();
				// This waits at most 60000 ms, which is 60 s. Any status other than Finished is
				// treated as a failure.
				JobStatus status = userNameJob.waitForExitStatus(60000);
				if ( ! status.equals(JobStatus.Finished)) {
					String[] errors = null;
					try {
						// Error messages are fetched on a best-effort basis. If reading them
						// fails, the exception carries null run errors.
						errors = userNameJob.getErrorMessages();
					} catch (Exception e1) {
						// Ignore 
					}
					throw new PipelinePilotException("Unable to run protocol to " +
						"retrieve UserName, check run errors stored in exception.",
						errors);
				}
				// Clear the user made and set it to the retrieved user name.
				ppSession.setUser("");
				ppSession.setUser(userNameJob.getJobResults().getWebExportResult("UserName"));
			} finally {
				// The flag is reset and the job released whether the lookup succeeds or fails.
				findingUser = false;
				if (userNameJob != null) {
					userNameJob.releaseJob();
				}
			}
		}
		return ppSession.getUserWithoutDomain();
	}
//=========================================================


	/**
	 * Log in to the Pipeline Pilot server.
	 * @param session The server to log into.
	 * @param password If password is null, attempt to use pre-established authentication (e.g. LDAP, SSL).
	 * If not null then user and password are validated using server authentication settings, but any other supplied authentication (e.g. SSL) is ignored.
	 * If there is an LDAP/SSL failure and no Pipeline Pilot authentication settings, password cannot be null.
	 * @throws PipelinePilotException
	 */
	private void login(PipelinePilotSession session, String password)
	throws PipelinePilotException
    {
		// errorMessage is advanced before each stage, so the wrapped exception names the stage
		// that failed. For example, a getLocalHost failure gives "An error occurred while
		// obtaining client machine's hostname."
		String errorMessage = "obtaining client machine's hostname.";

        try {
			InetAddress inetAddress = InetAddress.getLocalHost();
			String localMachine = inetAddress.getHostName();
			errorMessage = "contacting the server.";
			// The locator is reused when a constructor has already created it.
			if (locator == null) {
				locator = ILocator.GetLocator(session);
			}
	        // If password not null assume we are logging in with user
	        // name and password. Reset the locator endpoint to the https
	        // version if it is the non-https version otherwise the password
	        // used for authentication will be in the clear 
	        if (null != password && ! password.isEmpty() && 
					! locator.getStubEndpoint().startsWith("https://")) {
	        	// This switch happens only for a non-empty password. The endpoint becomes SSLROOT,
	        	// and the config sets SSLROOT to ROOT when the server gives no SSLROOT.
	        	locator.setStubEndpoint(getServerConfig().getSSLRoot());
	        }
			errorMessage = "logging into the server.";
 			String sessionID =
				locator.login(
					session.getUser(),
					password, // password
					session.getClientType(),
					VERSION,localMachine);
 			// set the session credentials
 			session.setSessionID(sessionID);
 			// serverConfig is set here as it is used throughout.
 			if (serverConfig == null) {
 				// The config is created on the first login and updated in place on later ones, so
 				// existing references see the new settings.
 				serverConfig = 
					new PipelinePilotServerConfig(locator.getConfigurationSettings(sessionID));
 			} else {
 				serverConfig.setConfiguration(
						locator.getConfigurationSettings(sessionID));
 			}      
 			// The stored user name is replaced by the name the xmldb service reports for the new
 			// session ID.
 			session.setUser(locator.GetXmldb(
					getServerConfig().getEvlaLiaXmldbEndPoint(),
					sessionID).findUser());
		} catch (Exception e) {
			PipelinePilotException.handleException(e,
			"An error occurred while " + errorMessage);
		}
    }
//=========================================================

	/**
	 * Create a new job using the specified protocol name.
	 * @param protocolName The name of the protocol to be run.
	 * @return A Job object for the specified protocol.
	 * @throws PipelinePilotException
	 * @see JobStatus
	 */
    public Job createJob(String protocolName)
    throws PipelinePilotException
    {
        // Each new Job gets its own runner from the locator.
        IRunner runner = getNewRunner();
        return new Job(this, protocolName, runner);
    }
//=========================================================

    /**
     * Instantiate a Job object associated with a job on the server, indexed by the input jobID.
     * @param jobID The job ID of the Job to get.
     * @return The Job, or null if no job exists with the jobID.
     * @throws PipelinePilotException
     */
	public Job getJobById(String jobID)
    throws PipelinePilotException
    {
        String getJobByIdErrorMessage = "Error occurred while retrieving job: ";
        Job retval = null;
        try {
        	// For an unknown job ID, getRunner throws PipelinePilotException while retval is still
        	// null. That exception is swallowed below and the method returns null.
        	IRunner runner = getRunner(jobID);
        	retval = new Job(this, null, jobID, runner);
        	// The runner reports false when the job no longer exists on the server.
        	if (! runner.setJobInfo(retval)) {
        		// No longer a valid job, return null.
    			retval = null;
        	}
        } catch (PipelinePilotException e) {
        	// Throw the exception, if we have a retval
        	// Otherwise, we will simply return null.
        	if (retval != null) {
				PipelinePilotException.handleException(e,
                	getJobByIdErrorMessage + jobID);
        	}
        }
        catch (Exception e) {
			// Any exception that is not a PipelinePilotException is always wrapped and thrown,
			// even when retval is null.
			PipelinePilotException.handleException(e,
					getJobByIdErrorMessage + jobID);
        }
        return retval;
    }
//=========================================================

	public Job[] getAllJobs()
	throws PipelinePilotException
	{
		Job[] retval = null;
		try
		{
			// Only RemoteException is wrapped here. getRunner calls the same method with false to
			// refill runnerCache.
			retval = locator.getAllJobs(this, true);
		}
		catch (RemoteException e)
		{
			PipelinePilotException.handleException(e,
				"Error occurred while retrieving jobs.");
		}
		return retval;
	}
//=========================================================

	/**
	 * Stop a job running on Pipeline Pilot server.
	 * @param jobID The ID of the job to stop.
	 * @throws PipelinePilotException
	 */
	public void stopJob(String jobID)
	throws PipelinePilotException
	{
		try
		{
			IRunner runner = getRunner(jobID);

			runner.stopJob(jobID);
		}
		catch (Exception e)
		{
			PipelinePilotException.handleException(e,
				"Error occurred while stopping job: " + jobID);
		}
	}
//=========================================================

	/**
	 * Release the job run-time endpoint on the server.
	 * This action removes the job’s temporary information from the server, 
	 * but does not delete the temporary files.
	 * @param jobID The ID of the job to release.
	 * @throws PipelinePilotException
	 */
	public void releaseJob(String jobID)
	throws PipelinePilotException
	{
		try
		{
			IRunner runner = getRunner(jobID);

			runner.releaseJob(jobID);
			// The cache entry is dropped only after the server call succeeds, so a failed release
			// keeps it.
			removeRunnerFromCache(jobID);
		}
		catch (Exception e)
		{
			PipelinePilotException.handleException(e,
				"Error occurred while releasing job: " + jobID);
		}
	}
//=========================================================

	void addRunnerToCache(String jobID, IRunner runner){
		// Null IDs and runners are skipped here. A map installed by replaceRunnerCache may still
		// map an ID to null, and getRunner handles that case.
		if(jobID != null && runner != null){
			runnerCache.put(jobID, runner);
		}
	}
//=========================================================

	IRunner removeRunnerFromCache(String jobID){
		return (IRunner)runnerCache.remove(jobID);
	}
//=========================================================

    IRunner getRunnerFromCache(String jobID){
		return (IRunner)runnerCache.get(jobID);
	}
//=========================================================

	void replaceRunnerCache(HashMap newRunnerCache){
		// The whole map reference is replaced. Earlier entries are not merged in.
		runnerCache = newRunnerCache;
	}
//=========================================================

	private IRunner getRunner(String jobID)
	throws PipelinePilotException
	{
		IRunner runner = null;
		// Try to get service endpoint out of runner Cache
		try{
			runner = (IRunner)runnerCache.get(jobID);
			// If the jobID is not contained in the runner cache,
			// restore cache doing a getAllJobs(without owner) and then look in cache again.
			if(runner == null && ! runnerCache.containsKey(jobID)){
				locator.getAllJobs(this, false);
				if(! runnerCache.containsKey(jobID)) {
					// If the ID is still absent after the refresh, it is treated as invalid.
					throw new PipelinePilotException("Job ID is not valid: " + jobID);
				}
			}
			runner = (IRunner)runnerCache.get(jobID);
			if(runner == null){
				System.err.println("");
				System.err.println("Runner endpoint unknown for job: " + jobID);
				System.err.println("");
				// The fallback runner is not put into the cache, so the next lookup for this job
				// repeats the same path.
				runner = getNewRunner();
			}
		}catch(Exception ex){
			PipelinePilotException.handleException(ex,
			"Error finding runner endpoint.");
		}
		return runner;
	}
//=========================================================
	private IRunner getNewRunner() throws PipelinePilotException {
		IRunner runner = null;

		try {
            // locator is null until login or a session-based constructor has set it.
            if (locator == null) {
                throw new PipelinePilotException("User not logged in.");
            }
			runner = locator.GetRunner(null, ppSession.getSessionID());
		} catch (Exception e) {
			PipelinePilotException.handleException(e,
			"An error occurred while retrieving new runner service end point.");
		}
		return runner;
	}
//=========================================================

	/**
	 * Used within SDK to ensure return value cannot be null for code using 
	 * String[] returned by earlier or later versions of Pipeline Pilot. Methods
	 * that may return null should use this method to ensure the value is non null
	 * to ensure compatibility and stable APIs.
	 * @param input The String[] to check, may be null.
	 * @return The input String[] or an empty String[] if the input is null, or contains
	 * a single element and the element is of length 0.
	 */
	static String[] checkEmptyStringArray(String[] input) {
		// Examples: null gives {}, {""} gives {}, and {"", "a"} is returned unchanged. A new
		// zero-length array is made on each call.
		if (input == null || (input.length == 1 && input[0].length() ==0)) {
			input = new String[0];
		}
		return input;
	}

}
