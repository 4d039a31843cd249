/*
 * Declares the job operations that each server-version runner implements: creating, launching,
 * querying, stopping and releasing jobs by ID. Most methods are abstract; two give defaults that
 * subclasses may override.
 */
package com.evlalia.proxy;

import com.evlalia.webservices.stubs.jaxrpc.BlockingJobData;

import java.rmi.RemoteException;
import java.util.Map;

/* Base class for all Runner implementations */
abstract class IRunner {
	abstract String[] getJobErrors(String jobID) throws RemoteException;
	abstract JobData getJobStatistics(String jobID) throws RemoteException;
	abstract int getJobStatus(String jobID) throws RemoteException;
	abstract Map getJobResults(String jobID) throws RemoteException;
	/**
	 * Returns null unless a subclass overrides it, so callers must treat null as the second
	 * results form being unavailable.
	 */
	Map getJobResults2(String jobID) throws RemoteException { return null; }
	abstract void stopJob(String jobID) throws RemoteException;
	abstract void releaseJob(String jobID) throws RemoteException;
	abstract String launchJob(String jobID, String protocolName, Map parameters) throws RemoteException;
	/**
	 * Throws a RemoteException on every call unless a subclass overrides it, so runners without
	 * blocking-job support fail here rather than returning.
	 */
	BlockingJobData launchBlockingJob(String protocol, Map requestList, int timeoutMillis, int options) throws RemoteException {
		throw new RemoteException("Blocking jobs available as of Pipeline Pilot version 7.5 or later.");
	}
	abstract String launchProtocolFromXML(byte[] protocol) throws RemoteException, PipelinePilotException;
	abstract boolean setJobInfo(Job jobInfo) throws PipelinePilotException;
	abstract ComponentInfo getJobComponentInfo(String jobID) throws RemoteException;
	abstract String createJob() throws RemoteException;
}
