/*
 * Adapts the generated 4.5 SOAP file stub to the IFile operations: the constructor points the stub
 * at the given endpoint, and each method forwards to it with the stored session ID. Folder
 * listings are converted into FileData objects, shortcuts are not requested from the stub, and CGI
 * transfer is reported unavailable.
 */
package com.evlalia.proxy;

import com.evlalia.webservices.stubs.pp45.EvlaLiaFilePortType;
import com.evlalia.webservices.stubs.pp45.EvlaLiaFile_Impl;

import java.rmi.RemoteException;

import javax.xml.rpc.Stub;

/**
 * Implementation for servers of version 4.5.
 */
final class Version45_File extends IFile {
    private EvlaLiaFilePortType file;
    private String sessionID;
    
    Version45_File(String endpoint, String sessionID) {
        // Kept for the life of the object and passed as the first argument of every stub call.
        this.sessionID = sessionID;
        
        Stub fileStub = (Stub)new EvlaLiaFile_Impl().getEvlaLiaFile();
        fileStub._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, endpoint);
        file = (EvlaLiaFilePortType)fileStub;
    }

    boolean doesFileExist (String folderPath) throws RemoteException {
        return file.doesFileExist (sessionID, folderPath);
    }
      
    void deleteFile (String fileName) throws RemoteException {
        file.deleteFile(sessionID, fileName);
    }
        
    FileData[] getFolderContents (String folderPath) throws RemoteException{
        FileData[] data = null;

        com.evlalia.webservices.stubs.pp45.FileData[] serverData =
            file.getFolderContents(sessionID, folderPath);
        
        // A null listing stays null here; RemoteFileManager.getFolderContents turns it into an
        // empty array.
        if (serverData != null){
            data = new FileData[serverData.length];
            for (int i=0; i<data.length; i++)
                data[i] = new FileData(serverData[i]);
            }
        return data;
    }

    byte[] downloadFile (String sourcePath) throws RemoteException {
        return file.downloadFile(sessionID, sourcePath);
    }

    void uploadFile (String destinationPath, byte[] data, boolean append)
        throws RemoteException {
        file.uploadFile(sessionID, destinationPath, data, append);
    }
    
    String[] getShortcuts() throws RemoteException {
    	return PipelinePilotServer.checkEmptyStringArray(null);    			
    }

    boolean canTransferViaCGI() {
        // False makes RemoteFileManager skip its CGI upload and download and use the SOAP byte
        // transfers directly.
        return false;
    }
}
