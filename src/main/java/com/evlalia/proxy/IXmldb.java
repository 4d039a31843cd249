package com.evlalia.proxy;

import com.evlalia.webservices.stubs.jaxrpc.ParameterInfo2;

import java.rmi.RemoteException;

/* Base class for all component database implementations */
abstract class IXmldb {
	
abstract String[] getCalculableProperties() throws RemoteException;
abstract void createFolder(String folder) throws RemoteException;

abstract void deleteFolder(String folder) throws RemoteException;

abstract void moveFolder(String oldLocation, String newLocation) throws RemoteException;

abstract void moveComponent(String oldCompLocation, String newCompLocation) throws RemoteException;

abstract String findComponentPath(String componentName) throws RemoteException;

abstract String[] getComponentNames(String folder) throws RemoteException;

/**
 * Gets the names of protocols in the specified folder. Defaults to the component names.
 * @throws RemoteException
 */
String[] getProtocolNames(String folder) throws RemoteException{
	// Falls back to component names for servers without a separate protocol listing.
	return getComponentNames(folder);
}

abstract String[] getFolderNames(String folder) throws RemoteException;

abstract com.evlalia.proxy.ComponentInfo getComponentInfo(String protocol) throws RemoteException;

/**
 * Gets the component info for a protocol, including groups. Defaults to
 * getComponentInfo.
 * @param protocol Name of the protocol.
 * @throws RemoteException
 */
com.evlalia.proxy.ComponentInfo getComponentInfoWithGroups(String protocol) throws RemoteException{
	return getComponentInfo(protocol);
}

/**
 * Gets information about a top-level parameter in a protocol; null by default.
 * @param protocol Name of the protocol.
 * @throws RemoteException
 */
ParameterInfo2 getParameterByName(String protocol, String param, int depth) throws RemoteException{
	// Null means not found or not supported; ComponentInfo.findParameterByName then returns null.
	return null;
}

/**
 * Gets all items recursively in the specified folder, as an XML descriptor tree.
 * @param folder Folder to search.
 * @return XML describing the folder contents, or null if not supported.
 */
String getXmldbContentsRecursive(String folder) throws RemoteException{
	// A null here makes ComponentDatabase.getXmldbContentsRecursive fail while parsing, and that
	// failure is reported through handleException.
	return null;
}

abstract String findUser() throws RemoteException;

}
