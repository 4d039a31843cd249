package com.evlalia.proxy;

import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The <em>ComponentDatabase</em> object allows the programmer to access the Pipeline Pilot Server XMLDB.
 * Note that this class is not instantiated directly.
 */
public class ComponentDatabase {

	/**
	 * Every operation delegates to this version-specific implementation and turns a
	 * RemoteException into a PipelinePilotException whose message names the argument. The register
	 * and delete methods also require it to be a Version5x_Xmldb.
	 */
	private IXmldb xmldb = null;

	/** Pattern to match repeated "/" characters, used to normalize path names. */
	private static final Pattern REPEATED_SLASH_MATCHER = Pattern.compile("//+");

	// Package-private to prevent direct instantiation.
	ComponentDatabase(IXmldb xmldb) throws PipelinePilotException {
		// Nothing is checked here; a null xmldb only shows up as a NullPointerException on the
		// first call.
		this.xmldb = xmldb;
	}

	/**
	 * Creates a component folder.
	 * 
	 * @param folder the fully qualified folder name
	 * @throws PipelinePilotException
	 */
	public void createFolder(String folder) throws PipelinePilotException {
		try {
			xmldb.createFolder(folder);
		} catch (RemoteException e) {
			throw new PipelinePilotException("Error occurred while creating folder " + folder , e);
		}
	}
	/**
	 * Delete a component folder.
	 * 
	 * @param folder the fully qualified folder name
	 * @throws PipelinePilotException
	 */
	public void deleteFolder(String folder) throws PipelinePilotException {
		try {
			xmldb.deleteFolder(folder);
		} catch (RemoteException e) {
			throw new PipelinePilotException("Error occurred while deleting folder " + folder , e);
		}
	}
	/**
	 * Move a component folder.
	 * 
	 * @param oldLocation the fully qualified folder name
	 * @param newLocation the fully qualified name of the new location of the folder
	 * @throws PipelinePilotException
	 */
	public void moveFolder(String oldLocation, String newLocation) throws PipelinePilotException {
		try {
			xmldb.moveFolder(oldLocation, newLocation);
		} catch (RemoteException e) {
			throw new PipelinePilotException("Error occurred while moving folder " + oldLocation , e);
		}
	}
	
	/**
	 * Move a component.
	 * 
	 * @param oldCompLocation the fully qualified Component name
	 * @param newCompLocation the fully qualified name of the new location of the Component
	 * @throws PipelinePilotException
	 */
	public void moveComponent(String oldCompLocation, String newCompLocation) throws PipelinePilotException {
		try {
			xmldb.moveComponent(oldCompLocation, newCompLocation);
		} catch (RemoteException e) {
			throw new PipelinePilotException("Error occurred while moving Component " + oldCompLocation , e);
		}
	}
	
	/**
	 * Find the XMLDB path for a component or protocol.
	 * @param componentName the name of the component or protocol to find
	 * @return Path to the protocol, as a string.
	 */
	public String findComponentPath(String componentName) throws PipelinePilotException{
		try {
			return xmldb.findComponentPath(componentName);
		} catch (RemoteException e) {
			throw new PipelinePilotException("Error getting Component Path for: " + componentName, e);
		}
	}

	/**
	 * Lists all components contained in the XMLDB folder name specified.
	 * 
	 * @param folder the fully qualified folder name
	 * @return array of component names found in the folder
	 * @throws PipelinePilotException
	 */
	public String[] getComponentNamesInFolder(String folder) throws PipelinePilotException
	{
		try {
			return PipelinePilotServer.checkEmptyStringArray(xmldb.getComponentNames(folder));
		} catch (RemoteException e) {
			throw new PipelinePilotException("Error getting Component names for folder " + folder , e);
		}
	}

	/**
	 * Lists all protocols contained in the XMLDB folder name specified.  For
	 * servers without a separate protocol listing this method
	 * is equivalent to {@link #getComponentNamesInFolder(String)}.
	 * 
	 * @param folder the fully qualified folder name
	 * @return array of protocol names found in the folder
	 * @throws PipelinePilotException
	 */
	public String[] getProtocolNamesInFolder(String folder) throws PipelinePilotException
	{
		try {
			return PipelinePilotServer.checkEmptyStringArray(xmldb.getProtocolNames(folder));
		} catch (RemoteException e) {
			throw new PipelinePilotException("Error getting Protocol names for folder " + folder , e);
		}
	}
	
	/**
	 * Lists all folders contained in the XMLDB folder name specified.
	 * 
	 * @param folder the fully qualified folder name
	 * @return array of folder names found in the folder
	 * @throws PipelinePilotException
	 */
	public String[] getFolderNamesInFolder(String folder) throws PipelinePilotException
	{
		try {
			return PipelinePilotServer.checkEmptyStringArray(xmldb.getFolderNames(folder));
		} catch (RemoteException e) {
			throw new PipelinePilotException("Error getting folder names for folder " + folder , e);
		}
	}
	
	/**
	 * Lists all calculable properties.
	 * 
	 * @return array of calculable property names
	 * @throws PipelinePilotException
	 */
	public String[] getCalculableProperties() throws PipelinePilotException
	{
		try {
			return PipelinePilotServer.checkEmptyStringArray(xmldb.getCalculableProperties());
		} catch (RemoteException e) {
			throw new PipelinePilotException("Error occurred while retrieving Calculable Properties\n", e);
		}
	}
	
	/**
	 * Lists the protocol information of a component.
	 * 
	 * @param protocol fully qualified protocol name
	 * @return the ComponentInfo object
	 * @throws PipelinePilotException
	 */
	public ComponentInfo getComponentInfo(String protocol) throws PipelinePilotException 
	{
		ComponentInfo cInfo = null;
		try {
			// cInfo stays null unless this call returns; whether the caller then sees null or an
			// exception depends on handleException.
			cInfo = xmldb.getComponentInfo(protocol);
		} catch (RemoteException e) {
			PipelinePilotException.handleException(e, "Error occurred while retrieving protocol information");
		}
		return cInfo;
	}
	
	/**
	 * Lists the protocol information of a component, including parameter information for groups/repeats.
	 * Where the server does not support this, it is the same as getComponentInfo.
	 * 
	 * @param protocol fully qualified protocol name
	 * @return the ComponentInfo object
	 * @throws PipelinePilotException
	 */
	public ComponentInfo getComponentInfoWithGroups(String protocol) throws PipelinePilotException
	{
		ComponentInfo cInfo = null;
		try {
			cInfo = xmldb.getComponentInfoWithGroups(protocol);
		} catch (RemoteException e) {
			PipelinePilotException.handleException(e, "Error occurred while retrieving protocol information");
		}
		return cInfo;
	}
	
	/**
	 * Retrieves the contents of the specified folder and any subfolder recursively. By default,
	 * the folder name specified will be included in the returned item. Only the
	 * name of the descendant folders will be returned, though lineage can be extrapolated 
	 * from the structure of the returned value.
	 * 
	 * @param folderName Name of folder to search in
	 * @return Contents of the folder
	 * @throws PipelinePilotException
	 */
	public XmldbItem getXmldbContentsRecursive(String folderName) throws PipelinePilotException{
		
		// The folder name is normalized before the server call: null becomes "", runs of slashes
		// collapse to one, and one leading and one trailing slash are dropped. Example:
		// "//Protocols///Web/" becomes "/Protocols/Web/", then "Protocols/Web".
		if(folderName == null){
			folderName = "";
		}
		
		// The indexOf test only skips the regex when there is nothing to collapse; the result is
		// the same either way.
		if(folderName.indexOf("//") > -1){
			folderName = REPEATED_SLASH_MATCHER.matcher(folderName).replaceAll("/");
		}
		
		if(folderName.startsWith("/")){
			folderName = folderName.substring(1);
		}
	
		if(folderName.endsWith("/")){
			folderName = folderName.substring(0,folderName.length()-1);
		}
		

		/* The returned XmldbItem representing the specified folder */
		XmldbItem folder = null;
		
		/* Variable to hold XML string returned from ComponentDatabase */
		String folderXml = null;
		try {
			// The IXmldb default returns null here; new StringReader(null) then throws, and the
			// failure is reported through handleException like any other.
			folderXml = xmldb.getXmldbContentsRecursive(folderName);
			
			StringReader sr = new StringReader(folderXml);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities in the server response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature name is specific to Apache-based parsers. setFeature throws
			// ParserConfigurationException for a name the parser does not recognise, and the catch
			// below then reports the whole call as failed.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder xmlReader = factory.newDocumentBuilder();
			Document document = xmlReader.parse(new InputSource(sr));
			
			// The root element is the requested folder itself, so it is included in the result;
			// the "" parent makes its path just its own name.
			folder = processFolder(document.getDocumentElement(), "");
		}
		catch (Exception e) {
			PipelinePilotException.handleException(e, "Error occurred while retrieving folder contents");
		}
		
		return folder;
	}
	
	/*
	 * Helper function for getXmldbContentsRecursive, for processing a folder element
	 */
	private XmldbItem processFolder(Element folder, String parentPath){
		
		// getAttribute returns an empty string when the attribute is absent, so an unnamed element
		// yields "" rather than null.
		String nameAttributeValue = folder.getAttribute("name");
		// The parent is prefixed only when its path is not empty. Example: parent "Protocols" and
		// name "Web" give "Protocols/Web"; the root call with parent "" gives just the name.
		String path = parentPath.length() > 0 ? parentPath + "/" + nameAttributeValue : nameAttributeValue;

		XmldbItem newFolder = new XmldbItem(nameAttributeValue, path, true);
		
		/* Process the child elements (subfolder and file) */
		NodeList children = folder.getChildNodes();
		int m = children.getLength();
		for (int i = 0; i < m; i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue; // skip whitespace, etc

			String elementName = child.getNodeName();
			// Only folder and item elements are used; any other element name is dropped silently.
			// Subfolders recurse with this folder's path as their parent.
			if ("folder".equals(elementName)) {
				newFolder.AddChild(processFolder((Element)child, path));
			} else if ("item".equals(elementName)) {
				String itemName = ((Element)child).getAttribute("name");
				// Items get the containing folder's path, not a path ending in their own name.
				XmldbItem newProtocol = new XmldbItem(itemName, path, false);
				newFolder.AddChild(newProtocol);
			}
		}
		
		return newFolder;
	}
	
	/**
	 * Register a component in XMLDB. Supported only with XMLDB version 5.0 or later.
	 * @param folder The registration folder, starting from the top-level root.
	 * @param componentXML Loaded bytes of a component XML file to be registered
	 * @return a log of the registration process.
	 * @throws PipelinePilotException
	 */
	String registerComponent(String folder, byte[] componentXML)throws PipelinePilotException{
		try {
			// This PipelinePilotException is not a RemoteException, so it passes straight through
			// the catch below. Older servers fail here before any remote call is made.
			if(!(xmldb instanceof Version5x_Xmldb)) throw new PipelinePilotException("This method is not supported with versions of XMLDB older than 5.0");
			Version5x_Xmldb xmldbImpl = (Version5x_Xmldb)xmldb;
			// Calls the underlying stub directly with the stored session ID, going around the
			// IXmldb methods.
			return xmldbImpl.xmldb.registerComponent(xmldbImpl.sessionID,folder,componentXML);
		} catch (RemoteException e) {
			throw new PipelinePilotException("Error occurred while registering component in folder " + folder , e);
		}
	}
	
	/**
	 * Register a component in XMLDB from zipped bytes. Supported only with XMLDB version 5.0 or later.
	 * @param folder The registration folder, starting from the top-level root.
	 * @param componentXML Loaded, zipped bytes of a component XML file to be registered
	 * @return a log of the registration process.
	 * @throws PipelinePilotException
	 */
	String registerComponentZipped(String folder, byte[] componentXML)throws PipelinePilotException{
		try {
			if(!(xmldb instanceof Version5x_Xmldb)) throw new PipelinePilotException("This method is not supported with versions of XMLDB older than 5.0");
			Version5x_Xmldb xmldbImpl = (Version5x_Xmldb)xmldb;
			return xmldbImpl.xmldb.registerComponentZipped(xmldbImpl.sessionID,folder,componentXML);
		} catch (RemoteException e) {
			throw new PipelinePilotException("Error occurred while registering component in folder " + folder , e);
		}
	}
	
	/**
	 * Deregisters a component in the Pipeline Pilot XMLDB
	 * @param componentPath Full path of the component to be deregistered
	 * @throws PipelinePilotException
	 */
	void deleteComponent(String componentPath)throws PipelinePilotException{
		try {
			if(!(xmldb instanceof Version5x_Xmldb)) throw new PipelinePilotException("This method is not supported with versions of XMLDB older than 5.0");
			Version5x_Xmldb xmldbImpl = (Version5x_Xmldb)xmldb;
			xmldbImpl.xmldb.unRegisterComponent(xmldbImpl.sessionID, componentPath);
		}
		catch(RemoteException e){
			throw new PipelinePilotException("Error occurred while deleting component " + componentPath , e);
		}
	}

}
