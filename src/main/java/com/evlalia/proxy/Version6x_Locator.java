/*
 * Locator proxy for 6.x servers. Right after the parent constructor, it asks the server for its
 * method list and records which optional calls exist, and those flags later decide whether
 * compatibility can be checked. It hands out 6.x database, file and runner proxies, keeping
 * runners in the inherited endpointRunnerCache keyed by endpoint. It also validates sessions with
 * the server, updating the session object in place, and fetches configuration settings as a map
 * from names to value arrays.
 */
package com.evlalia.proxy;

import com.evlalia.webservices.stubs.jaxrpc.NameValuePair;
import com.evlalia.webservices.stubs.jaxrpc.ServerInfo;
import com.evlalia.webservices.stubs.jaxrpc.VersionComparison;
import com.evlalia.webservices.stubs.jaxrpc.VersionCompatibility;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.rpc.holders.StringHolder;

//Specific EvlaLiaJalppProxy implementation for Pipeline Pilot 6.x
class Version6x_Locator extends Version5x_Locator{

        /**
         * Both flags start false and are set to true only by LoadMethods, when the server lists
         * the matching method.
         */
        protected boolean canGetServerConfigurationSecure = false;
        protected boolean canCheckClientTypeCompatibility = false;

        public Version6x_Locator(String endpoint) 
                throws RemoteException{        
                super(endpoint);
                // The method list is read once per locator, so the flags reflect the server as it
                // was at construction.
                LoadMethods();
        }

        protected boolean LoadMethods() throws RemoteException{
                // The server returns one string of method names separated by semicolons, and the
                // regex also removes whitespace around each separator: "A ; B;C" splits into "A",
                // "B" and "C". Names are matched ignoring case, and the method always returns
                // true.
                String[] methodList = locator.listMethods("").split("\\s*;\\s*");                
                for(int i=0;i<methodList.length;i++){
                    if(methodList[i].equalsIgnoreCase("CheckClientTypeCompatibility")){
                        canCheckClientTypeCompatibility = true;
                    }
                    else if(methodList[i].equalsIgnoreCase("GetConfigurationSettingsSecure")){
                        canGetServerConfigurationSecure  = true;
                    }                    
                }
                return true;
        }

           
        String serverVersion() throws RemoteException{            
            // The "6." argument is the client version sent in the check, and only the server
            // version is taken from the reply.
            return locator.checkPipelinePilotClientVersion("6.").getServerVersion();
        }        
        
        
        IXmldb GetXmldb(String endpoint, String sessionID){
               return new Version6x_Xmldb(endpoint, sessionID);
        }
        
        IFile GetFile(String endpoint, String sessionID){
                return new Version6x_File(endpoint, sessionID);
        }
        
        IRunner GetRunner(String endpoint, String sessionID) throws RemoteException{
            if(endpoint == null){
                // A null endpoint falls back to the endpoint the server configures under the
                // "RUNNERENDPOINT" key.
                endpoint = getEndpoint("RUNNERENDPOINT"); 
            }
            // The cache is keyed by endpoint alone, so a later call for the same endpoint gets the
            // runner built with the first session ID, even when a different session ID is passed.
            Version6x_Runner runner = (Version6x_Runner)endpointRunnerCache.get(endpoint);
            if(runner == null){
                runner = new Version6x_Runner(endpoint, sessionID);
                endpointRunnerCache.put(endpoint, runner);
            }            
            return runner;
        }
        
     
        
        boolean isCompatible()throws RemoteException{            
            if(canCheckClientTypeCompatibility){
                // The client type sent is clientJALPP followed by "JALPP", together with this
                // library's version constant.
                ServerInfo info = locator.checkClientTypeCompatibility(clientJALPP + "JALPP", PipelinePilotServer.VERSION, 0);
                // Compatible when the server reports so outright, or when it only finds the client
                // newer than itself.
                return info.getClientCompatibleEnum() == VersionCompatibility.CompatibilityTrue 
                        || info.getVersionComparisonEnum() == VersionComparison.ClientIsNewerThanServer;
            }
            else{
                // Servers that do not list CheckClientTypeCompatibility are always treated as
                // incompatible.
                return false;
            }
        }
        
        boolean getValidSessionID(PipelinePilotSession session) throws PipelinePilotException{
            if(session == null || session.getSessionID() == null){
                // Returns false without contacting the server when there is no session or no
                // session ID.
                return false;
            }
            else{
                try{
                    StringHolder returnValidSessionId = new StringHolder();
                    StringHolder returnUsername = new StringHolder();
                    // The server's answers arrive through the two StringHolder out-parameters, and
                    // the local host name is sent along.
                    locator.getValidSessionID(session.getSessionID(), clientJALPP+session.getClientType(), PipelinePilotServer.VERSION, InetAddress.getLocalHost().getHostName(), returnValidSessionId, returnUsername);
                    // The session ID is overwritten with the returned value before validity is
                    // checked, so it changes even when the method then returns false.
                    session.setSessionID(returnValidSessionId.value);
                    // Valid only if both the returned ID and the user name are non-empty; a null
                    // returned ID throws here and ends in the catch below.
                    if(returnValidSessionId.value.length() > 0 && returnUsername.value != null && returnUsername.value.length() > 0 ){
                        session.setUser(returnUsername.value);
                        return true;
                    }
                    else{
                        return false;
                    }
                }
                catch(Exception e){
                    // Any failure, including an unresolvable local host name, is reported as an
                    // invalid session rather than thrown.
                    return false;
                }
            }
        }
        
        Map getConfigurationSettings(String sessionID) throws RemoteException {            
            NameValuePair[] serverSettings;
            if(sessionID != null && (!sessionID.isEmpty())){
                // A non-empty session ID selects the secure settings call, which takes 0 as its
                // second argument; null or empty falls back to the unsecured list.
                serverSettings = locator.getConfigurationSettingsSecure(sessionID, 0);
            }
            else{
                // get unsecure list
                serverSettings = locator.getConfigurationSettings();
            }
            
	    // Each setting name maps to its String[] of values, and if a name appears twice the later
	    // entry replaces the earlier one.
	    HashMap settingsMap=new HashMap(serverSettings.length);
            for(int i=0; i < serverSettings.length; i++){
                String name = serverSettings[i].getName();
                String[] valueArray = serverSettings[i].getValues();
                settingsMap.put(name, valueArray);
            }            
            
            return settingsMap;
        }
}
