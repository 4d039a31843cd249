package com.evlalia.proxy;

import com.evlalia.proxy.ssl.SecureLoginProviderFactory;

import java.rmi.RemoteException;
import java.util.Map;

import javax.xml.rpc.Stub;

/* Base class for all locator implementations */
abstract class ILocator {
	static ILocator GetLocator(PipelinePilotSession session)throws RemoteException, PipelinePilotException {
		
		String endpoint = session.getServerEndpoint();
		
		// The 6.x locator is tried first and also serves as the probe. Its serverVersion() chooses
		// a fallback only when it can neither reuse the session ID nor report itself compatible.
		Version6x_Locator locatorV6 = new Version6x_Locator(endpoint);
		if(locatorV6.getValidSessionID(session)  || locatorV6.isCompatible()){
			return locatorV6;
		}
		
		String version = locatorV6.serverVersion();
		// Matching is by prefix: "5." goes to the 5.x locator and "4." to the 4.5 one. Any other
		// version, including newer ones the 6.x locator rejects, ends in the exception below.
		if(version.startsWith("5.")){
			return new Version5x_Locator(endpoint);
		}
		if(version.startsWith("4.")){
			return new Version45_Locator(endpoint);
		}
		throw new PipelinePilotException(PipelinePilotServer.PRODUCT + " " + PipelinePilotServer.VERSION + " is incompatible with server " + version + ".");

	}
	abstract IXmldb GetXmldb(String endpoint, String sessionID);
	abstract IFile GetFile(String endpoint, String sessionID);
	abstract IRunner GetRunner(String endpoint, String sessionID) throws RemoteException;
	
	/** Used to prefix client id strings, so that they are recognized as JALPP. */
	static final String clientJALPP = "{jalpp} ";
	abstract String login(String user, String password, String clientType, String clientVersion, String clientMachineName) throws RemoteException;
	abstract String getEndpoint(String serverComponentType) throws RemoteException;
	
	final int ALL_JOBS = 4;
	abstract Job[] getAllJobs(PipelinePilotServer server, boolean printErrors) throws RemoteException;
	
	protected Stub locatorStub = null;

	/** Gets the endpoint to use for connecting to the locator service.
	 */
	String getStubEndpoint(){
		return (String)locatorStub._getProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY); 
	}
	
	/**
	 * Sets the stub endpoint, for a possible reconnection after a failed session
	 * @param sessionEndpoint
	 */
	void setStubEndpoint(String sessionEndpoint){
		// The secure login provider is set up before the endpoint is stored, so the first https
		// call already has it.
		if(sessionEndpoint != null && sessionEndpoint.startsWith("https://")){
			// For https:// urls, set up the secure login provider for this endpoint.
			SecureLoginProviderFactory.getInstance().setupSecureLoginProvider(sessionEndpoint);
		}
		// The locator service path is appended here, so getStubEndpoint returns the value ending
		// in "/evlalia/locator". That value cannot be passed back in unchanged.
		locatorStub._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, sessionEndpoint + "/evlalia/locator");
	}
		
	/**
	 * Gets the named configuration parameters of the server.
	 * @param sessionID The session ID, or null when there is no session yet.
	 * @return Map of the configuration parameters.
	 */
	abstract Map getConfigurationSettings(String sessionID)throws RemoteException;
}
