package com.evlalia.webservices.stubs.pp45;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Stand-in for a 4.5 workflow server's locator port type: the calls the library makes on it
 * (written for this project; see stubs/ in the README).
 */
public interface EvlaLiaLocatorPortType extends Remote {
    String login(String user, String password, String clientType, String clientVersion, String clientMachineName) throws RemoteException;
    String getEndpoint(String serverComponentType) throws RemoteException;
    JobInfo[] getAllJobs(String sessionID) throws RemoteException;
    ParameterValue[] getConfigurationSettings() throws RemoteException;
}
