package com.evlalia.proxy;

import com.evlalia.webservices.stubs.jaxrpc.BlockingJobData;

import java.rmi.RemoteException;
import java.util.Map;

/* Base class for all Runner implementations */
abstract class IRunner {
	abstract String[] getJobErrors(String jobName) throws RemoteException;
	abstract JobData getJobStatistics(String jobName) throws RemoteException;
	abstract int getJobStatus(String jobName) throws RemoteException;
	abstract Map getJobResults(String jobName) throws RemoteException;
	/**
	 * Default for servers without this call; callers must handle null.
	 */
	Map getJobResults2(String jobName) throws RemoteException { return null; }
	abstract void stopJob(String jobname) throws RemoteException;
	abstract void releaseJob(String jobname) throws RemoteException;
	abstract String launchJob(String protocol, String jobName, Map requestList) throws RemoteException;
	BlockingJobData launchBlockingJob(String protocol, Map requestList, int timeoutMillis, int options) throws RemoteException {
		// Servers that support blocking jobs override this. The default fails as a remote error,
		// so callers handle it like any other server failure.
		throw new RemoteException("Blocking jobs available as of Pipeline Pilot version 7.5 or later.");
	}
	abstract String launchProtocolFromXML(byte[] protocol) throws RemoteException, PipelinePilotException;
	abstract boolean setJobInfo(Job jobInfo) throws PipelinePilotException;
	abstract ComponentInfo getJobComponentInfo(String jobID) throws RemoteException;
	abstract String createJob() throws RemoteException;
}
