package com.evlalia.webservices.stubs.pp45;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Stand-in for a 4.5 workflow server's runner port type: the calls the library makes on it
 * (written for this project; see stubs/ in the README).
 */
public interface EvlaLiaRunnerPortType extends Remote {
    String launchProtocol(String sessionID, String protocol, ParameterValue[] parameters) throws RemoteException;
    String launchProtocolFromXML(String sessionID, byte[] protocolXML, byte[] extra) throws RemoteException;
    int getJobStatus(String sessionID, String jobID) throws RemoteException;
    JobInfoDetail getJobInfo(String sessionID, String jobID) throws RemoteException;
    JobData getJobStatistics(String sessionID, String jobID, String filter) throws RemoteException;
    ParameterValue[] getJobResults(String sessionID, String jobID) throws RemoteException;
    JobErrors getJobErrors(String sessionID, String jobID) throws RemoteException;
    void stopJob(String sessionID, String jobID) throws RemoteException;
    void releaseJob(String sessionID, String jobID) throws RemoteException;
}
