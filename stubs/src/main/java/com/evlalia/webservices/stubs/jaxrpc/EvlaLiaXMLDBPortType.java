/*
 * Declares the component database calls a StubTransport proxy sends, one HTTP POST each;
 * EvlaLiaXMLDB_Impl hands out that proxy, and server failures or non-OK replies surface as
 * RemoteException.
 */
package com.evlalia.webservices.stubs.jaxrpc;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Stand-in for the workflow server's component database port type: the calls the library makes on
 * it (written for this project; see stubs/ in the README).
 */
public interface EvlaLiaXMLDBPortType extends Remote {
    String findUser(String sessionID) throws RemoteException;
    String[] getCalculableProperties(String sessionID) throws RemoteException;
    void createFolder(String sessionID, String folder) throws RemoteException;
    void deleteFolder(String sessionID, String folder, boolean withContents) throws RemoteException;
    void moveFolder(String sessionID, String folder, String newPath) throws RemoteException;
    void moveComponent(String sessionID, String componentPath, String destinationFolder) throws RemoteException;
    String findComponentPath(String sessionID, String componentName) throws RemoteException;
    String[] getComponentNames(String sessionID, String folder) throws RemoteException;
    String[] getProtocolNames(String sessionID, String folder, int depth) throws RemoteException;
    String[] getFolderNames(String sessionID, String folder) throws RemoteException;
    ComponentInfo getComponentInfo(String sessionID, String component) throws RemoteException;
    ComponentInfo2 getComponentInfo2(String sessionID, String component, int flags) throws RemoteException;
    ParameterInfo2 findParameterInfo2(String sessionID, String component, String parameterName, int parameterType) throws RemoteException;
    String getXMLDBFolderContents(String sessionID, String folder, int recursive) throws RemoteException;
    String registerComponent(String sessionID, String folder, byte[] componentXML) throws RemoteException;
    String registerComponentZipped(String sessionID, String folder, byte[] zippedXML) throws RemoteException;
    void unRegisterComponent(String sessionID, String componentPath) throws RemoteException;
}
