package com.evlalia.webservices.stubs.pp45;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Stand-in for a 4.5 workflow server's component database port type: the calls the library makes
 * on it (written for this project; see stubs/ in the README).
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
    String[] getFolderNames(String sessionID, String folder) throws RemoteException;
    ComponentInfo getComponentInfo(String sessionID, String component) throws RemoteException;
}
