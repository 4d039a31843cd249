package com.evlalia.proxy;

/**
 * The <em>FileData</em> object stores information about a file stored on the server.
 */
public class FileData {
	
	private String name;
	private boolean isFolder; 
	private String size; 
	private String lastModified;
	
	/**
	 * Both constructors copy the same four fields. Size and last-modified stay in the string form
	 * the server sent and are not parsed.
	 */
	FileData(com.evlalia.webservices.stubs.jaxrpc.FileData data){
		name = data.getName();
		isFolder = data.isIsFolder(); 
		size = data.getSize(); 
		lastModified = data.getLastModified();
	}
	
	/**
	 * Upwards-compatible synonym for the v4.5 server API.
	 */
	FileData(com.evlalia.webservices.stubs.pp45.FileData data){
		name = data.getName();
		isFolder = data.isIsFolder(); 
		size = data.getSize(); 
		lastModified = data.getLastModified();
	}
	
	public String getName(){
		return name;
	}
	
	public boolean isFolder(){
		return isFolder;
	}
	
	public String getSize(){
		return size;
	}
	
	public String getLastModified(){
		return lastModified;
	}
	
}
