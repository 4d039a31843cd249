/*
 * Adapts the 4.5 XML database web service. The constructor points a stub at the given endpoint and
 * keeps the session ID. Every method forwards one call with that session ID as its first argument.
 * Results come back unchanged, except in getComponentInfo, which wraps the raw result in the
 * proxy's ComponentInfo.
 */
package com.evlalia.proxy;

import com.evlalia.webservices.stubs.pp45.EvlaLiaXMLDBPortType;
import com.evlalia.webservices.stubs.pp45.EvlaLiaXMLDB_Impl;

import java.rmi.RemoteException;

import javax.xml.rpc.Stub;

// **************************************************************************
//
// Version45_Xmldb - Version45_Xmldb implements the inner workings of the
// Xmldb service for Version 4.5.  
//
// **************************************************************************

final class Version45_Xmldb extends IXmldb {
	private EvlaLiaXMLDBPortType xmldb;
	/**
	 * Sent as the first argument of every service call and fixed for the object's lifetime.
	 */
	private String sessionID;
	
	Version45_Xmldb( String endpoint, String sessionID) {
		this.sessionID = sessionID;
		Stub xmldbStub = (Stub)new EvlaLiaXMLDB_Impl().getEvlaLiaXMLDB();
		
        // Only this stub carries the endpoint, so every call made through it reaches the endpoint
        // given here.
        xmldbStub._setProperty( Stub.ENDPOINT_ADDRESS_PROPERTY, endpoint);
        xmldb = (EvlaLiaXMLDBPortType)xmldbStub;
	}

	String[] getCalculableProperties() throws RemoteException {
		return xmldb.getCalculableProperties( sessionID);
	}

	void createFolder(String folderPath) throws java.rmi.RemoteException {
		xmldb.createFolder( sessionID, folderPath);
	}

	void deleteFolder(String folderPath) throws java.rmi.RemoteException {
		// The third argument is always true here; callers of this adapter cannot choose another
		// value.
		xmldb.deleteFolder( sessionID, folderPath, true);
	}

	void moveFolder(String sourcePath, String destinationPath) throws java.rmi.RemoteException {
		xmldb.moveFolder(sessionID, sourcePath, destinationPath);
	}

	void moveComponent(String sourceComponentPath, String destinationFolder) throws java.rmi.RemoteException {
		xmldb.moveComponent(sessionID, sourceComponentPath, destinationFolder);
	}

	String findComponentPath(String componentName) throws java.rmi.RemoteException {
		return xmldb.findComponentPath(sessionID, componentName);
	}

	String[] getComponentNames(String folderPath) throws java.rmi.RemoteException {
		return xmldb.getComponentNames(sessionID, folderPath);
	}

	String[] getFolderNames(String folderPath) throws java.rmi.RemoteException {
		return xmldb.getFolderNames(sessionID, folderPath);
	}

	ComponentInfo getComponentInfo(String componentPath) throws java.rmi.RemoteException {
		// This adapter is passed into ComponentInfo together with the raw stub result.
		return new ComponentInfo( xmldb.getComponentInfo( sessionID, componentPath), this);
	}

	String findUser() throws java.rmi.RemoteException{
		return  xmldb.findUser(sessionID);
	}
}
