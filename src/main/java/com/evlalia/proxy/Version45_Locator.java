/*
 * Adapts the 4.5 locator web service to the ILocator contract. The constructor binds a stub to the
 * given endpoint, and factory methods hand out xmldb, file and runner adapters for the same
 * version. Runners are cached per endpoint in this object, so repeated lookups reuse one instance.
 * getAllJobs asks the locator for every job in the server's session and pairs each job with a
 * runner. The runner comes from the server's per-job cache, or else the default runner. It then
 * swaps in a fresh per-job cache built from that listing.
 */
package com.evlalia.proxy;

import com.evlalia.webservices.stubs.pp45.JobInfo;
import com.evlalia.webservices.stubs.pp45.ParameterValue;
import com.evlalia.webservices.stubs.pp45.EvlaLiaLocatorPortType;
import com.evlalia.webservices.stubs.pp45.EvlaLiaLocator_Impl;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.rpc.Stub;

// **************************************************************************
// 
// Version45_Locator - Version45_Locator implements the inner workings of the
// Locator service for Version 4.5.  
//
// **************************************************************************

final class Version45_Locator extends ILocator {
	private EvlaLiaLocatorPortType locator;
	/**
	 * Maps runner endpoint strings to Version45_Runner instances; entries are added by GetRunner
	 * and never removed here.
	 */
	private HashMap endpointRunnerCache;
		
	Version45_Locator(String stubEndPoint) {
		// The inherited stub must exist before setStubEndpoint runs so the endpoint lands on it;
		// the typed port view is then taken from the same object.
		locatorStub = (Stub)new EvlaLiaLocator_Impl().getEvlaLiaLocator();
		setStubEndpoint( stubEndPoint);
		locator = (EvlaLiaLocatorPortType)locatorStub;
		endpointRunnerCache = new HashMap( 1);
	}

	IXmldb GetXmldb( String xmldbEndPoint, String sessionID) {
		return new Version45_Xmldb( xmldbEndPoint, sessionID);
	}

	IFile GetFile( String endpoint, String sessionID) {
		return new Version45_File( endpoint, sessionID);
	}

	/**
	 * A null endpoint is resolved with a remote lookup of RUNNERENDPOINT. The cache key is the
	 * endpoint alone, so the session ID only counts on the first call for each endpoint; later
	 * callers get the runner built with that first ID.
	 */
	IRunner GetRunner( String endpoint, String sessionID) throws RemoteException {
		if( endpoint == null) {
			endpoint = getEndpoint( "RUNNERENDPOINT");
		}
		Version45_Runner runner = (Version45_Runner)endpointRunnerCache.get( endpoint);
		if( runner == null) {
			runner = new Version45_Runner( endpoint, sessionID);
			endpointRunnerCache.put( endpoint, runner);
		}
		return runner;
	}

	String login(String basicUserName, String password, String clientType, String clientVersion, String clientMachineName) throws java.rmi.RemoteException
	{
		return locator.login( basicUserName, password, clientType, clientVersion, clientMachineName);
	}
	
	String getEndpoint(String serverComponentType) throws java.rmi.RemoteException
	{
		return locator.getEndpoint( serverComponentType);
	}
	
	
	Job[] getAllJobs( PipelinePilotServer server, boolean warnings) throws java.rmi.RemoteException 
	{
		JobInfo[] soapJobs = locator.getAllJobs( server.ppSession.getSessionID() );
		if( soapJobs == null)
			return new Job[0];
		
		Job[] jobs = new Job[ soapJobs.length];
		// Fetched once before the loop, which may cost a remote endpoint lookup even when every
		// listed job already has a cached runner.
		IRunner defaultRunner = GetRunner( null, server.ppSession.getSessionID());
		HashMap newRunnerCache = new HashMap( soapJobs.length + 10);
		IRunner runner = null;
		for( int i = 0; i < soapJobs.length; i ++) {
			String jobID = soapJobs[i].getJobID();
			runner = server.getRunnerFromCache( jobID);
			// The new cache records whatever the server cache held for this job, null included,
			// before the default runner is substituted for the Job itself.
			newRunnerCache.put( jobID, runner);
			if( runner == null)
				runner = defaultRunner;
			Job nextJob = new Job( server, soapJobs[i].getProtocolName(), jobID, runner);
			nextJob.setElapsedTime( soapJobs[i].getElapsedTime());
			nextJob.setStatus( JobStatus.getRunStatusFromProcessorState( soapJobs[i].getStatusState()));
			nextJob.setStartTime( soapJobs[i].getStartDate());
			jobs[ i] = nextJob;
		}
		// Jobs that are absent from this listing drop out of the server's per-job runner cache
		// here.
		server.replaceRunnerCache( newRunnerCache);
		return jobs;
	}

	/**
	 * The session ID is not used. Each setting name maps to its String[] values.
	 */
	java.util.Map getConfigurationSettings(java.lang.String sessionID) throws java.rmi.RemoteException {

		ParameterValue[] params = locator.getConfigurationSettings();
		HashMap map = new HashMap(params.length);
		for( int i = 0; i < params.length; i ++) {
			map.put( params[i].getName(), params[i].getValues());
		}
		return map;
	}
}
