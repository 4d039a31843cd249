/*
 * Declares the job calls a StubTransport proxy sends, one HTTP POST each; EvlaLiaRunner_Impl hands
 * out that proxy, and a failed call surfaces as RemoteException.
 */
package com.evlalia.webservices.stubs.jaxrpc;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Stand-in for the workflow server's runner port type: the calls the library makes on it (written
 * for this project; see stubs/ in the README).
 */
public interface EvlaLiaRunnerPortType extends Remote {
    String createJob(String sessionID) throws RemoteException;
    String launchJob(String sessionID, String parentID, String protocol, NameValuePair[] parameters) throws RemoteException;
    BlockingJobData launchBlockingJob(String sessionID, String protocol, NameValuePair[] parameters, int timeoutMillis, int flags) throws RemoteException;
    String launchProtocolFromXML(String sessionID, byte[] protocolXML, byte[] extra) throws RemoteException;
    String launchJobFromXML(String sessionID, String parentID, byte[] zippedXML, byte[] extra) throws RemoteException;
    int getJobStatus(String sessionID, String jobID) throws RemoteException;
    JobInfoDetail getBasicJobInfo(String sessionID, String jobID) throws RemoteException;
    JobData getJobStatistics(String sessionID, String jobID, String filter) throws RemoteException;
    NameValuePair[] getJobResults(String sessionID, String jobID) throws RemoteException;
    NameValuePair[] getJobResults2(String sessionID, String jobID, int flags) throws RemoteException;
    JobErrors getJobErrors(String sessionID, String jobID) throws RemoteException;
    ComponentInfo getJobComponentInfo(String sessionID, String jobID) throws RemoteException;
    void stopJob(String sessionID, String jobID) throws RemoteException;
    void releaseJob(String sessionID, String jobID) throws RemoteException;
}
