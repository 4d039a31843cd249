/*
 * Wraps one 5.x job-runner endpoint and session ID. Each job operation is forwarded with that
 * session, and stub results are converted into the proxy's JobData, Map, ComponentInfo and Job
 * forms. Custom serialization stores only the session ID and endpoint address, and rebuilds the
 * stub when the object is read back. Version5x_Locator.getAllJobs relies on setJobInfo returning
 * false, or throwing, to drop jobs it cannot describe.
 */
package com.evlalia.proxy;

import com.evlalia.webservices.stubs.jaxrpc.JobErrors;
import com.evlalia.webservices.stubs.jaxrpc.JobInfo;
import com.evlalia.webservices.stubs.jaxrpc.JobInfoDetail;
import com.evlalia.webservices.stubs.jaxrpc.NameValuePair;
import com.evlalia.webservices.stubs.jaxrpc.EvlaLiaRunnerPortType;
import com.evlalia.webservices.stubs.jaxrpc.EvlaLiaRunner_Impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.Stub;

// **************************************************************************
//
//  Version 5 implementation of the Job Runner
//  To make a new version of the Job Runner, copy this class and edit it.
//
// **************************************************************************

class Version5x_Runner extends IRunner implements Serializable {
    /**
     * Changing this value makes previously serialized runners fail to deserialize.
     */
    private static final long serialVersionUID = 555003512L;
    protected String sessionID;
	protected EvlaLiaRunnerPortType runner;

	Version5x_Runner(String endpoint, String sessionID) {
		this.sessionID = sessionID;
		Stub runnerStub = (Stub)new EvlaLiaRunner_Impl().getEvlaLiaRunner();
        runnerStub._setProperty( Stub.ENDPOINT_ADDRESS_PROPERTY, endpoint);
        runner = (EvlaLiaRunnerPortType)runnerStub;
	}
	
	/**
	 * Leaves both fields null, so calling any service method on such an instance throws
	 * NullPointerException.
	 */
	protected Version5x_Runner() {
	}

    String[] getJobErrors( String jobID) throws java.rmi.RemoteException {
        JobErrors errors = runner.getJobErrors( sessionID, jobID);
        String[] stringArray = null;
        // A null error result becomes a null array handed to checkEmptyStringArray rather than an
        // exception.
        if( errors != null){
        	stringArray = errors.getErrors();
        }
        return PipelinePilotServer.checkEmptyStringArray( stringArray);
	}

	JobData getJobStatistics(String jobID) throws java.rmi.RemoteException {
        // The third argument is always sent as an empty string.
        com.evlalia.webservices.stubs.jaxrpc.JobData jobData = runner.getJobStatistics( sessionID, jobID, "");
		return new JobData( jobData.getNumOutsTrue(), jobData.getNumOutsFalse(), jobData.getComponentIDs());
	}

	int getJobStatus(String jobID) throws java.rmi.RemoteException {
        return runner.getJobStatus( sessionID, jobID);        	
	}
	
	Map getJobResults(String jobID) throws java.rmi.RemoteException {
        NameValuePair[] resultsArray = runner.getJobResults( sessionID, jobID);
        // Conversion of the name/value pairs, a null result included, is left entirely to
        // Job.convertNVPArrayToMap.
        return Job.convertNVPArrayToMap( resultsArray);
	}

	void stopJob(String jobID) throws java.rmi.RemoteException {
        runner.stopJob( sessionID, jobID);
	}
	
	void releaseJob(String jobID) throws java.rmi.RemoteException {
        runner.releaseJob( sessionID, jobID);        	
	}

	String launchJob(String parentID, String protocolSpecs, java.util.Map parameters) throws java.rmi.RemoteException {
		// The array is sized from the map and filled in key-set iteration order. Every key must be
		// a String and every value a String[], or the casts throw ClassCastException.
		NameValuePair[] params = new NameValuePair[parameters.size()];
		Iterator keyIt = parameters.keySet().iterator();
		int count = 0;
		while( keyIt.hasNext()) {
			String key = (String)keyIt.next();
			NameValuePair nvp = new NameValuePair();
			nvp.setName( key);
			nvp.setValues( (String[])parameters.get( key));
			params[ count] = nvp;
			count++;
		}
        // Unlike 4.5, this calls the service's launchJob with a parent ID and protocol specs
        // rather than launchProtocol with a protocol name.
        return runner.launchJob(sessionID, parentID, protocolSpecs, params);
	}

	String launchProtocolFromXML( byte[] xmlProtocol) throws java.rmi.RemoteException, PipelinePilotException {
		// An empty byte array, not null, is sent as the third argument in this version.
		return runner.launchProtocolFromXML( sessionID, xmlProtocol, new byte[ 0]);
	}

	boolean setJobInfo(Job job) throws  PipelinePilotException{
		try {
			// Uses the basic info call. The result is false when the service has no info, and true
			// otherwise, including after an exception if handleException returns without throwing.
			JobInfoDetail info = runner.getBasicJobInfo( sessionID, job.getJobId());
	        if( info == null || info.getInfo() == null)
	            return false;
	        JobInfo jobInfo = info.getInfo();

	        job.setProtocolName( jobInfo.getProtocolName());
	        job.setStartTime( jobInfo.getStartDate());
	        job.setElapsedTime( jobInfo.getElapsedTime());
	        job.setStatus( JobStatus.getRunStatusFromProcessorState( jobInfo.getStatusState()));        	
		} catch( Exception e) {
			PipelinePilotException.handleException( e, "Error calling getBasicJobInfo");
		}
        return true;
	}

	ComponentInfo getJobComponentInfo(String jobID) throws RemoteException {
		com.evlalia.webservices.stubs.jaxrpc.ComponentInfo cInfo = runner.getJobComponentInfo( sessionID, jobID);
		// Null is returned when there is no result or no full name, and also when the name is
		// empty and there are no parameters. For example, an empty name with parameters present
		// still produces a ComponentInfo.
		if( cInfo == null || cInfo.getFullName()== null)
			return null;
		if( cInfo.getFullName().length() == 0 && cInfo.getParameters() == null)
			return null;
		// Null is passed as the second argument, whereas the 4.5 xmldb adapter's getComponentInfo
		// passes itself.
		return new ComponentInfo( cInfo, null);
	}
	
	String createJob() throws RemoteException {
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
