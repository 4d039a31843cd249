package com.evlalia.proxy;

import com.evlalia.webservices.stubs.jaxrpc.ComponentInfo2;
import com.evlalia.webservices.stubs.jaxrpc.ParameterInfo2;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Client-side copy of a component's description and its user-visible parameters, built from
 * whichever server stub type answered. The xmldb reference is kept only for the hidden-parameter
 * lookup.
 */
public class ComponentInfo {

	private IXmldb xmldb;
	private String description;
	private String fullName;
	private String comment;
	private String usage;
	protected ParameterInfo[] iParameterInfoArray;
	/**
	 * Used when the server sends no parameters and as the toArray type hint. When nothing passes
	 * the filter, toArray returns this same instance, which is harmless because it has no
	 * elements.
	 */
	private final static ParameterInfo[] EMPTY_P_INFO = new ParameterInfo[0];

	/** Contains the standard built-in parameters that are filtered from the returned list
	 * of parameters. */
	private static final HashSet BUILT_IN_PARAMETERS;
	static {
		// Names are matched exactly and case-sensitively.
		BUILT_IN_PARAMETERS = new HashSet(10);
		BUILT_IN_PARAMETERS.add("Tempfiles");
		BUILT_IN_PARAMETERS.add("WebExports");
		BUILT_IN_PARAMETERS.add("RunToCompletion");
		BUILT_IN_PARAMETERS.add("OnGeneralError");
		BUILT_IN_PARAMETERS.add("OnDataTypeError");
		BUILT_IN_PARAMETERS.add("ComponentAttributes");
		BUILT_IN_PARAMETERS.add("ComponentHelp");
		BUILT_IN_PARAMETERS.add("ComponentIcon");
		BUILT_IN_PARAMETERS.add("ComponentRevision");
	}
	
	ComponentInfo(ComponentInfo2 info, IXmldb xmldb){
		
		description = info.getDescription();
		fullName = info.getFullName();
		comment = info.getComment();
		usage = info.getUsage();
		this.xmldb = xmldb;
		
		ParameterInfo2[] pInfo = info.getParameters();	
		
		// A null parameter list becomes an empty array, so getParameters never returns null.
		if(pInfo == null){
			iParameterInfoArray = EMPTY_P_INFO;
		}
		else{
			ArrayList parameterInfoList = new ArrayList(pInfo.length);
			// All three constructors share this rule: keep a parameter only if its class is
			// "normal" or "advanced" and its name is not built in. Any other class is left to
			// findParameterByName(String, boolean). Server order is kept.
			for(int i=0; i<pInfo.length; i++){
				String classType = pInfo[i].get_class();
				if((classType.equals("normal") || classType.equals("advanced")) &&
								!BUILT_IN_PARAMETERS.contains(pInfo[i].getName())){
					parameterInfoList.add(new ParameterInfo(pInfo[i]));
				}
			}
			iParameterInfoArray = (ParameterInfo[])parameterInfoList.toArray(EMPTY_P_INFO);
		}
	
	}
	
	/**
	 * Upwards-compatible synonym for the older jaxrpc ComponentInfo.
	 */
	ComponentInfo(com.evlalia.webservices.stubs.jaxrpc.ComponentInfo info, IXmldb xmldb){
		description = info.getDescription();
		fullName = info.getFullName();
		comment = info.getComment();
		usage = info.getUsage();
		this.xmldb = xmldb;
		
		com.evlalia.webservices.stubs.jaxrpc.ParameterInfo[] pInfo = info.getParameters();	
		
		if(pInfo == null){
			iParameterInfoArray = EMPTY_P_INFO;
		}
		else{
			ArrayList parameterInfoList = new ArrayList(pInfo.length);
			for(int i=0; i<pInfo.length; i++){
				String classType = pInfo[i].get_class();
				if((classType.equals("normal") || classType.equals("advanced")) &&
								!BUILT_IN_PARAMETERS.contains(pInfo[i].getName())){
					parameterInfoList.add(new ParameterInfo(pInfo[i]));
				}
			}
			iParameterInfoArray = (ParameterInfo[])parameterInfoList.toArray(EMPTY_P_INFO);
		}
	
	}
	/**
	 * Upwards-compatible synonym for the v4.5 server API.
	 */
	ComponentInfo(com.evlalia.webservices.stubs.pp45.ComponentInfo info, IXmldb xmldb){
		description = info.getDescription();
		fullName = info.getFullName();
		comment = info.getComment();
		usage = info.getUsage();
		this.xmldb = xmldb;
		
		com.evlalia.webservices.stubs.pp45.ParameterInfo[] pInfo = info.getParameters();	
		
		if(pInfo == null){
			iParameterInfoArray = EMPTY_P_INFO;
		}
		else{
			ArrayList parameterInfoList = new ArrayList(pInfo.length);
			for(int i=0; i<pInfo.length; i++){
				String classType = pInfo[i].get_class();
				if((classType.equals("normal") || classType.equals("advanced")) &&
								!BUILT_IN_PARAMETERS.contains(pInfo[i].getName())){
					parameterInfoList.add(new ParameterInfo(pInfo[i]));
				}
			}
			iParameterInfoArray = (ParameterInfo[])parameterInfoList.toArray(EMPTY_P_INFO);
		}
	
	}
	
    public String getFullName(){
    	return fullName;
	}
    
    /**
	 * Returns the name of the component, without the folder path (which is instead returned by {@link #getFullName()}).
	 * @return The name of the component, without the folder path.
	 */
    public String getName(){
    	// Backslashes count as separators. Example: "Protocols\Web\Run" gives "Run". With no
    	// separator, or a trailing one, the full name is returned unchanged, with its original
    	// separators.
    	String name = null;
    	// This local shadows the field; only the local is rewritten below.
    	String fullName = getFullName();
    	if(fullName != null){
    		name = fullName;
    		fullName = fullName.replace('\\', '/');
			int lastSlash = fullName.lastIndexOf('/');
			if(lastSlash > -1 && name.length() > lastSlash + 1){
				name = fullName.substring(lastSlash+1);
			}
    	}
		return name;
	}
    
    public String getDescription(){
    	return description;
    }
    
    public String getUsage(){
    	return usage;
    }
    
    public String getComment(){
    	return comment;
    }
    
    /**
     * Finds the ParameterInfo for a parameter by name among the listed normal and advanced
     * parameters -- use the method with the boolean flag to also search hidden parameters.
     * @param parameterName Name of the parameter to get info for
     * @return ParameterInfo for the specified parameter, or null if not found
     */
    public ParameterInfo findParameterByName(String parameterName){
    	ParameterInfo pInfoArray[] = getParameters();
    	for(int i = 0; i < pInfoArray.length; i++){
    		// A null parameterName matches nothing, because equals(null) is false.
    		if(pInfoArray[i].getName().equals(parameterName)){
    			return pInfoArray[i];
    		}
    	}
    		
    	return null;
    }
    
    /**
     * Finds the ParameterInfo for a parameter by name, optionally searching hidden parameters on the server.
     * If hidden parameters are requested and no XMLDB is available, a PipelinePilotException is reported.
     * @param parameterName Name of the parameter to get info for
     * @param includeHidden should the search include hidden parameters
     * @return ParameterInfo for the specified parameter
     * @throws PipelinePilotException 
     */
    public ParameterInfo findParameterByName(String parameterName, boolean includeHidden) throws PipelinePilotException{
    	ParameterInfo pInfo = findParameterByName(parameterName);
    	// The server is queried only when the name is missing from the filtered list and hidden
    	// parameters are wanted. The depth argument is 0, and the IXmldb default returns null, so
    	// servers without support yield null.
    	if(pInfo == null && includeHidden){
    		try {
    			if(xmldb != null){
    				ParameterInfo2 implParam = xmldb.getParameterByName(fullName, parameterName, 0);
    				if( implParam != null){
    					pInfo = new ParameterInfo(implParam);
					}
    			}
    			else PipelinePilotException.handleException(null, "No XMLDB available to search hidden parameters - was ComponentInfo initialized by ComponentDatabase.getComponentInfo()?");
    			
    		} catch (RemoteException e) {
    			PipelinePilotException.handleException(e, "Error occurred while retrieving parameter information");

    		}
    	}
    	return pInfo;
    }
  
    
    /**
     * Returns the parameter information for the component's listed normal and advanced parameters.
     * @return Array of ParameterInfo for known parameters.
     */
    public ParameterInfo[] getParameters(){
    	return iParameterInfoArray;
    }
}
