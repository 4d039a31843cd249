package com.evlalia.webservices.stubs.jaxrpc;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.rpc.holders.StringHolder;

/**
 * Stand-in for the workflow server's locator port type: the calls the library makes on it (written
 * for this project; see stubs/ in the README).
 */
public interface EvlaLiaLocatorPortType extends Remote {
    String listMethods(String filter) throws RemoteException;
    ServerInfo checkPipelinePilotClientVersion(String clientVersion) throws RemoteException;
    ServerInfo checkClientTypeCompatibility(String clientType, String clientVersion, int flags) throws RemoteException;
    void getValidSessionID(String sessionID, String clientType, String clientVersion, String clientMachineName,
            StringHolder validSessionID, StringHolder username) throws RemoteException;
    NameValuePair[] getConfigurationSettings() throws RemoteException;
    NameValuePair[] getConfigurationSettingsSecure(String sessionID, int flags) throws RemoteException;
    String login(String user, String password, String clientType, String clientVersion, String clientMachineName) throws RemoteException;
    String getEndpoint(String serverComponentType) throws RemoteException;
    Job[] getAllJobs(String sessionID, String clientType, int flags) throws RemoteException;
}
