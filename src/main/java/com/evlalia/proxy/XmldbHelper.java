/*
 * Static pass-through methods that let outside code register components, plain or zipped, and
 * delete them through a ComponentDatabase. Each forwards its arguments, results and
 * PipelinePilotException unchanged.
 */
package com.evlalia.proxy;

//public helpers for registering and deleting components in the XMLDB
public class XmldbHelper {
   
    public static String registerComponent( ComponentDatabase xmldb, String folder, byte[] componentXML) 
                    throws PipelinePilotException {
            return xmldb.registerComponent(folder, componentXML);
    }
    
    public static String registerComponentZipped( ComponentDatabase xmldb, String folder, byte[] componentXML) 
                    throws PipelinePilotException {
            return xmldb.registerComponentZipped(folder, componentXML);
    }
        
    public static void deleteComponent( ComponentDatabase xmldb, String componentPath) throws PipelinePilotException{
            xmldb.deleteComponent(componentPath);
    }
}
