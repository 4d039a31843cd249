/*
 * Adds 6.x-only component-database calls on top of the 5.x proxy, using the inherited stub and
 * session ID.
 */
package com.evlalia.proxy;

import com.evlalia.webservices.stubs.jaxrpc.ParameterInfo2;

import java.rmi.RemoteException;

class Version6x_Xmldb extends Version5x_Xmldb {
    
    public Version6x_Xmldb(String endpoint, String _sessionID) {
        super(endpoint, _sessionID);
    }
    
	// 6.x only methods    
	String[] getProtocolNames(String folder_xmldb_path) throws RemoteException{
            // -1 is passed as the third argument on every call.
            return xmldb.getProtocolNames(sessionID, folder_xmldb_path, -1);
        }

	ComponentInfo getComponentInfoWithGroups(String component_fullpath_or_name)  throws RemoteException{
            // Uses the server's second component-info call, passing 0, and wraps the result with
            // this proxy as with getComponentInfo.
            return new ComponentInfo(xmldb.getComponentInfo2(sessionID, component_fullpath_or_name, 0), this);
        }
       
        ParameterInfo2 getParameterByName( String component_fullpath_or_name, String parameterName, int parameterType) throws RemoteException{
            return xmldb.findParameterInfo2(sessionID, component_fullpath_or_name, parameterName, parameterType);
        }
        
        String getXmldbContentsRecursive(String folder_xmldb_path) throws RemoteException{            
            // The folder contents come back as one string, with 1 passed as the last argument.
            return xmldb.getXMLDBFolderContents(sessionID, folder_xmldb_path, 1);
        }        
        
	String findUser() throws RemoteException {
            return xmldb.findUser(sessionID);
	}
            
            
}
