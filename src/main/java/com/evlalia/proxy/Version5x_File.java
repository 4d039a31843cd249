/*
 * Adapts the 5.x file web service. The constructor binds a stub to the file endpoint and stores
 * the session ID. Each method forwards one call with that ID, and only folder listings are
 * converted, into the proxy's FileData objects. The fields are protected, so subclasses can reuse
 * the same stub and session.
 */
package com.evlalia.proxy;

import com.evlalia.webservices.stubs.jaxrpc.EvlaLiaFilePortType;
import com.evlalia.webservices.stubs.jaxrpc.EvlaLiaFile_Impl;

import java.rmi.RemoteException;

import javax.xml.rpc.Stub;

// **************************************************************************
//
// Version5x_File - Version5x_File implements the inner workings of the
// file service for Version 5.x.  
//
// **************************************************************************

class Version5x_File extends IFile {
	protected EvlaLiaFilePortType file;
	protected String sessionID;
	
     Version5x_File( String fileEndpoint, String sessionID) {
		this.sessionID = sessionID;
		Stub fileStub = (Stub)new EvlaLiaFile_Impl().getEvlaLiaFile();
		
        fileStub._setProperty( Stub.ENDPOINT_ADDRESS_PROPERTY, fileEndpoint);
        file = (EvlaLiaFilePortType)fileStub;
	}

	boolean doesFileExist(String filePath) throws java.rmi.RemoteException {
		return file.doesFileExist( sessionID, filePath);
	}

	void deleteFile(String filePath) throws java.rmi.RemoteException {
		file.deleteFile(sessionID, filePath);
	}

	FileData[]getFolderContents(String folderPath) throws java.rmi.RemoteException {
		// Stays null when the service returns null, so callers get null rather than an empty
		// array; otherwise each stub entry is wrapped one-for-one, in order.
		FileData[] fds = null;
		com.evlalia.webservices.stubs.jaxrpc.FileData[] sFds = file.getFolderContents(sessionID, folderPath);
		if( sFds != null) {
			fds = new FileData[ sFds.length];
			for( int i = 0; i < fds.length; i ++) {
				fds[ i] = new FileData( sFds[ i]);
			}
		}
		return fds;
	}

	byte[] downloadFile(String filePath) throws java.rmi.RemoteException {
		return file.downloadFile(sessionID, filePath);
	}

	void uploadFile(String filePath, byte[] contents, boolean append) throws java.rmi.RemoteException {
		// The append flag is passed straight through to the service.
		file.uploadFile(sessionID, filePath, contents, append);
	}

	String[] getShortcuts() throws java.rmi.RemoteException {
		return file.getShortcuts(sessionID);
	}
}
