/*
 * Node of a tree of database folders and components. Each item holds its name and full path, and
 * only folders carry a child list, which is filled through AddChild.
 */
package com.evlalia.proxy;

import java.util.ArrayList;
import java.util.List;

public class XmldbItem {
  
    private String name;
    private String fullPath;
    private boolean isFolder;    
    /**
     * Null for non-folders; folders get an empty list in the constructor.
     */
    private List children;
    
    protected XmldbItem(String _name, String _fullPath, boolean folder){
        name = _name;
        fullPath = _fullPath;
        isFolder = folder;
        if( isFolder){
            children = new ArrayList();
        }
    }
       
    public String getName() {
        return name;
    }
    
    public String getFullPath() {
        return fullPath;
    }    
    
    public boolean isFolder() {
        return isFolder;
    }
    
    public XmldbItem[] getChildren(){
        if( children != null){
            XmldbItem[] kids = new XmldbItem[children.size()];
            // Returns a new array each time, so changing it does not alter the item's child list.
            kids = (XmldbItem[])children.toArray(kids);
            return kids;
        }
        else{
            // Null here marks a non-folder, while an empty folder returns an empty array.
            return null;
        }
    }
    
    protected void AddChild(XmldbItem newChild){
        // Adding a child to a non-folder is silently ignored.
        if(isFolder){
             children.add(newChild);
        }
    }  

}
