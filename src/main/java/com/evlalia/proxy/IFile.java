package com.evlalia.proxy;

import java.rmi.RemoteException;

/* Base class for all FileAccess implementations */
abstract class IFile {
	abstract boolean doesFileExist(String path) throws RemoteException;
	abstract void deleteFile(String path) throws RemoteException;
	abstract FileData[] getFolderContents(String path) throws RemoteException;
	abstract byte[] downloadFile(String filename) throws RemoteException;
	abstract void uploadFile(String filename, byte[] data, boolean overwrite) throws RemoteException;
	abstract String[] getShortcuts() throws RemoteException;
	
	/** Tells whether file transfer via the CGI is supported.
	 * @return true if CGI file transfer is supported, false otherwise. */
	boolean canTransferViaCGI(){
		// Default for every implementation; one that cannot transfer through the CGI has to
		// override this.
		return true;
	}
}
