/*
 * Wraps the 5.x component-database web service behind the IXmldb calls, bound to one endpoint and
 * one session ID given at construction. The constructor builds a JAX-RPC stub and points it at the
 * endpoint, and every method then forwards to that stub with the stored session ID as the first
 * argument. Results come back unchanged apart from component info, which is wrapped in a
 * ComponentInfo. A RemoteException from the service passes straight to the caller.
 */
package com.evlalia.proxy;

import com.evlalia.webservices.stubs.jaxrpc.EvlaLiaXMLDBPortType;
import com.evlalia.webservices.stubs.jaxrpc.EvlaLiaXMLDB_Impl;

import java.rmi.RemoteException;

import javax.xml.rpc.Stub;

class Version5x_Xmldb extends IXmldb{
        protected EvlaLiaXMLDBPortType xmldb;
        protected String sessionID;
        
        Version5x_Xmldb(String endpoint, String _sessionID) {
            sessionID = _sessionID;            
            // The endpoint address property is set on the stub before it is stored, so every later
            // call goes to the given endpoint rather than whatever address the stub would
            // otherwise use.
            Stub stub = (Stub) new EvlaLiaXMLDB_Impl().getEvlaLiaXMLDB();           
            stub._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, endpoint);
            xmldb = (EvlaLiaXMLDBPortType) stub;
        }        
       
        String[] getCalculableProperties() throws RemoteException {
            return xmldb.getCalculableProperties(sessionID);
        }        
        
        void createFolder(String path) throws RemoteException{
            xmldb.createFolder(sessionID, path);
        }
        
        void deleteFolder(String path) throws RemoteException{
            // The third argument is always true here, so callers of this method cannot choose a
            // different value for it.
            xmldb.deleteFolder(sessionID, path, true);
        }
        
        void moveFolder(String oldpath, String newpath) throws RemoteException{
            xmldb.moveFolder(sessionID, oldpath, newpath);
        }
        
        void moveComponent(String oldpath, String newpath) throws RemoteException{
            xmldb.moveComponent(sessionID, oldpath, newpath);
        }
       
        String findComponentPath(String component_name) throws RemoteException{
            return xmldb.findComponentPath(sessionID, component_name);
        }
        
        String[] getComponentNames(String folder_xmldb_path) throws RemoteException{
            return xmldb.getComponentNames(sessionID, folder_xmldb_path);
        }
        
        String[] getFolderNames(String folder_xmldb_path) throws RemoteException{
            return xmldb.getFolderNames(sessionID, folder_xmldb_path);
        }
       
        ComponentInfo getComponentInfo(String component_fullpath_or_name) throws RemoteException{
            // The proxy itself is passed along with the raw result, so the ComponentInfo keeps a
            // reference back to this database object.
            return new ComponentInfo(xmldb.getComponentInfo(sessionID, component_fullpath_or_name), this);
        }
        
	String findUser() throws RemoteException {
            return xmldb.findUser(sessionID);
	}

        
    }
