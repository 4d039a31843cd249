/*
 * Wraps one 4.5 job-runner endpoint and one session ID. Each job operation is forwarded with that
 * session, and the stub's result types are turned into the proxy's own JobData, Map and Job forms.
 * The stub itself is not serialized: writeObject and readObject save only the session ID and the
 * endpoint address, and rebuild a fresh stub on read, so a deserialized instance can still call
 * the service. Version45_Locator creates these and caches one per endpoint.
 */
package com.evlalia.proxy;

import com.evlalia.webservices.stubs.pp45.JobErrors;
import com.evlalia.webservices.stubs.pp45.JobInfo;
import com.evlalia.webservices.stubs.pp45.JobInfoDetail;
import com.evlalia.webservices.stubs.pp45.ParameterValue;
import com.evlalia.webservices.stubs.pp45.EvlaLiaRunnerPortType;
import com.evlalia.webservices.stubs.pp45.EvlaLiaRunner_Impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.Stub;

// **************************************************************************
//
//  Version 4.5 implementation of the Job Runner
//  To make a new version of the Job Runner, copy this class and edit it.
//
// **************************************************************************

final class Version45_Runner extends IRunner implements Serializable {
    /**
     * Changing this value makes previously serialized runners fail to deserialize.
     */
    private static final long serialVersionUID = 555003452L;
    private EvlaLiaRunnerPortType runner;
    private String sessionID;

	Version45_Runner(String endpoint, String sessionID) {
		this.sessionID = sessionID;
		Stub runnerStub = (Stub)new EvlaLiaRunner_Impl().getEvlaLiaRunner();
        runnerStub._setProperty( Stub.ENDPOINT_ADDRESS_PROPERTY, endpoint);
        runner = (EvlaLiaRunnerPortType)runnerStub;
	}
	
	/**
	 * Leaves both fields null, so calling any service method on such an instance throws
	 * NullPointerException.
	 */
	protected Version45_Runner() {
	}

	String[] getJobErrors(String jobID) throws RemoteException {
		JobErrors errors = runner.getJobErrors(sessionID,jobID);
		String[] stringArray = null;
		// A null error result becomes a null array handed to checkEmptyStringArray rather than an
		// exception.
		if (errors != null) {
			stringArray = errors.getErrors();
		}
		return PipelinePilotServer.checkEmptyStringArray(stringArray);
	}
	
	JobData getJobStatistics(String jobID) throws java.rmi.RemoteException {
		// The third argument is always sent as an empty string.
		com.evlalia.webservices.stubs.pp45.JobData jobData = runner.getJobStatistics( sessionID, jobID, "");
		return new JobData( jobData.getNumOutsTrue(), jobData.getNumOutsFalse(), jobData.getComponentIDs());
	}

	int getJobStatus(String jobID) throws java.rmi.RemoteException {
		return runner.getJobStatus(sessionID, jobID);
	}
	
	Map getJobResults(String jobID) throws java.rmi.RemoteException {
		ParameterValue[] resultsArray = runner.getJobResults(sessionID, jobID);

		// A null result yields an empty map, so callers can iterate without a null check; a
		// repeated name keeps its last values.
		if( resultsArray == null)
			   return new HashMap( 0);
		
		HashMap resultsMap = new HashMap( resultsArray.length);
		for( int i = 0; i < resultsArray.length; i ++) {
			resultsMap.put( resultsArray[i].getName(), resultsArray[i].getValues());
		}

		return resultsMap;
	}
	
	void stopJob(String jobID) throws java.rmi.RemoteException {
		runner.stopJob( sessionID, jobID);
	}
	
	void releaseJob(String jobID) throws java.rmi.RemoteException {
		runner.releaseJob( sessionID, jobID);
	}
	
	String launchJob(String jobID, String protocolName, java.util.Map parameterValues) throws java.rmi.RemoteException {
		// The array is sized from the map and filled in key-set iteration order. Every key must be
		// a String and every value a String[], or the casts throw ClassCastException.
		ParameterValue[] params = new ParameterValue[parameterValues.size()];
		Iterator keyIt = parameterValues.keySet().iterator();
		int count = 0;
		while( keyIt.hasNext()) {
			String key = (String)keyIt.next();
			ParameterValue nvp = new ParameterValue();
			nvp.setName( key);
			nvp.setValues( (String[])parameterValues.get( key));
			params[ count] = nvp;
			count++;
		}
		return runner.launchProtocol( sessionID, protocolName, params);
	}
	
	String launchProtocolFromXML(byte[] protocolXML) throws RemoteException {
		// The third argument is passed as null for this version.
		return runner.launchProtocolFromXML(sessionID, protocolXML, null);
	}

	boolean setJobInfo(Job job) throws  PipelinePilotException{
		try {
			// Returns false when the service reports no info. Any exception goes to
			// handleException, and if that returns without throwing, execution falls through to
			// return true.
			JobInfoDetail info = runner.getJobInfo( sessionID, job.getJobId());
	        if( info == null || info.getInfo() == null)
	            return false;
	        JobInfo jobInfo = info.getInfo();

	        job.setProtocolName( jobInfo.getProtocolName());
	        job.setStartTime( jobInfo.getStartDate());
	        job.setElapsedTime( jobInfo.getElapsedTime());
	        job.setStatus( JobStatus.getRunStatusFromProcessorState( jobInfo.getStatusState()));        	
		} catch( Exception e) {
			PipelinePilotException.handleException( e, "Error calling getJobInfo");
		}
        return true;
	}
	
	ComponentInfo getJobComponentInfo(String jobID) throws RemoteException {
		return null;
	}
	
	String createJob() {
		return null;
	}
    
    // We need to provide custom java serialization support
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The write order must match readObject: session ID first, then the endpoint read back
		// from the stub's endpoint property.
		out.writeObject( sessionID);
		Stub runnerStub = (Stub)runner;
		String endpointToSave = (String)runnerStub._getProperty( Stub.ENDPOINT_ADDRESS_PROPERTY);
		out.writeObject( endpointToSave);
	}
	
    private void readObject(ObjectInputStream in)
	    throws IOException, ClassNotFoundException {
    	sessionID = (String)in.readObject();
    	String savedEndpoint = (String)in.readObject();
		// A new stub replaces the one that was not written, pointed at the saved endpoint.
		Stub runnerStub = (Stub)new EvlaLiaRunner_Impl().getEvlaLiaRunner();
        runnerStub._setProperty( Stub.ENDPOINT_ADDRESS_PROPERTY, savedEndpoint);
        runner = (EvlaLiaRunnerPortType)runnerStub;
    }	
}
