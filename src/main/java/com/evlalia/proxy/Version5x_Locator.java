/*
 * Adapts the 5.x locator web service to ILocator, handing out 5.x xmldb, file and runner adapters
 * and caching runners per endpoint. Unlike the 4.5 adapter, getAllJobs finds each job's runner
 * through that job's own host endpoint. It loads the job's details from that runner and keeps only
 * the jobs whose details load. The server's per-job runner cache is then replaced with the runners
 * of the kept jobs, but only when at least one job survives.
 */
package com.evlalia.proxy;

import com.evlalia.webservices.stubs.jaxrpc.NameValuePair;
import com.evlalia.webservices.stubs.jaxrpc.EvlaLiaLocatorPortType;
import com.evlalia.webservices.stubs.jaxrpc.EvlaLiaLocator_Impl;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.rpc.Stub;

// **************************************************************************
//
// Version5x_Locator - Version5x_Locator implements the inner workings of the
// Locator service for Version 5.x.  
//
// **************************************************************************

class Version5x_Locator extends ILocator {
	protected EvlaLiaLocatorPortType locator;
	/**
	 * Runner instances keyed by endpoint; entries are added by GetRunner and never removed here.
	 */
	protected HashMap endpointRunnerCache;
		
    Version5x_Locator(String stubEndPoint) {
		locatorStub = (Stub)new EvlaLiaLocator_Impl().getEvlaLiaLocator();
		setStubEndpoint( stubEndPoint);
		locator = (EvlaLiaLocatorPortType)locatorStub;
		endpointRunnerCache = new HashMap( 1);
	}

	IXmldb GetXmldb( String xmldbEndPoint, String sessionID) {
		return new Version5x_Xmldb( xmldbEndPoint, sessionID);
	}

	IFile GetFile( String endpoint, String sessionID) {
		return new Version5x_File( endpoint, sessionID);
	}

	/**
	 * A null endpoint triggers a remote RUNNERENDPOINT lookup. A cached runner keeps the session
	 * ID it was built with, whatever sessionID later callers pass.
	 */
	IRunner GetRunner( String endpoint, String sessionID) throws RemoteException {
		if( endpoint == null) {
			endpoint = getEndpoint( "RUNNERENDPOINT");
		}
		Version5x_Runner runner = (Version5x_Runner)endpointRunnerCache.get( endpoint);
		if( runner == null) {
			runner = new Version5x_Runner( endpoint, sessionID);
			endpointRunnerCache.put( endpoint, runner);
		}
		return runner;
	}

	String login( String basicUserName, String password, String clientType, String clientVersion, String clientMachineName) throws java.rmi.RemoteException {
		// The inherited clientJALPP value is prefixed to the caller's client type before the login
		// call.
		clientType = clientJALPP + clientType;
		return locator.login( basicUserName, password, clientType, clientVersion, clientMachineName);
	}
	
	String getEndpoint( String serverComponentType) throws java.rmi.RemoteException {
		return locator.getEndpoint( serverComponentType);
	}


	/**
	 * Shared empty result, also used as the type template for toArray; callers get this same
	 * instance whenever no jobs survive.
	 */
	final static Job[] zeroJobs = new Job[ 0];

	Job[] getAllJobs( PipelinePilotServer server, boolean printErrors) throws java.rmi.RemoteException 
	{
		// Requests jobs for the session and client type, using the inherited ALL_JOBS selector.
		com.evlalia.webservices.stubs.jaxrpc.Job[] soapJobs = locator.getAllJobs( server.ppSession.getSessionID(), server.ppSession.getClientType(), ALL_JOBS);

		if( soapJobs != null)
		{
			ArrayList jobList = new ArrayList( soapJobs.length);
			HashMap newRunnerCache = new HashMap( soapJobs.length + 10);
			for( int i = 0; i < soapJobs.length; i ++) {
				String jobID = soapJobs[i].getJobID();
				String runnerEndpoint = soapJobs[i].getJobHostEndPoint();
				// Jobs with a null or empty host endpoint are skipped, with a message printed only
				// when printErrors is true.
				if( runnerEndpoint == null || runnerEndpoint.length() == 0) {
					if( printErrors)
						System.err.println("Runner endpoint is empty for job: " + jobID);
					continue;
				}
				// A runner already cached for this job takes precedence over the endpoint given in
				// the listing.
				IRunner runner = server.getRunnerFromCache( jobID);
				if( runner == null)
					runner = GetRunner( runnerEndpoint, server.ppSession.getSessionID());
				Job nextJob = null;
				// need to prevent bogus entries in case setJobInfo fails
				try {
					nextJob = new Job( server, null, jobID, runner);
					// setJobInfo fills in protocol name, times and status. A false result or any
					// exception drops the job, so no half-filled Job is returned or cached.
					if( !runner.setJobInfo( nextJob))
						nextJob = null;
				} catch (Exception e) {
					nextJob = null;
					if( printErrors)
						System.err.println("Error getting info for job: " + jobID + " at endpoint: " + runnerEndpoint);
				}
				if( nextJob != null) {
					jobList.add( nextJob);
					newRunnerCache.put( jobID, runner);
				}
			}
			// If every job was skipped, the server keeps its old runner cache and the shared empty
			// array is returned. For example, if three jobs are listed and one has an empty
			// endpoint, two Jobs are returned and the new cache holds two entries.
			if( jobList.size() > 0)
			{
				server.replaceRunnerCache( newRunnerCache);
				return (Job[])jobList.toArray( zeroJobs);
			}
		}
		return zeroJobs;
	}

	/**
	 * The session ID is not used. Each setting name maps to its String[] values, and a repeated name
	 * keeps the last one.
	 */
	java.util.Map getConfigurationSettings(java.lang.String sessionID) throws java.rmi.RemoteException {
		NameValuePair[] serverSettings = locator.getConfigurationSettings();
		HashMap settingsMap = new HashMap( serverSettings.length);
		for( int i = 0; i < serverSettings.length; i ++) {
			String name = serverSettings[i].getName();
			String[] valueArray = serverSettings[i].getValues();
			settingsMap.put( name, valueArray);
		}
		return settingsMap;
	}
}
