package com.evlalia.webservices.stubs.pp45;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Stand-in for a 4.5 workflow server's file port type: the calls the library makes on it (written
 * for this project; see stubs/ in the README).
 */
public interface EvlaLiaFilePortType extends Remote {
    boolean doesFileExist(String sessionID, String path) throws RemoteException;
    void deleteFile(String sessionID, String path) throws RemoteException;
    FileData[] getFolderContents(String sessionID, String folder) throws RemoteException;
    byte[] downloadFile(String sessionID, String path) throws RemoteException;
    void uploadFile(String sessionID, String path, byte[] data, boolean append) throws RemoteException;
}
