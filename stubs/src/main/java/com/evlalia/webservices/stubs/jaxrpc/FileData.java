package com.evlalia.webservices.stubs.jaxrpc;

/**
 * Stand-in for the web-service stub type of the same name: a plain serializable bean carrying
 * what the workflow server sends or receives. Written for this project; see stubs/ in the README.
 */
public class FileData implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private boolean isFolder;
    private String size;
    private String lastModified;

    public FileData(String name, boolean isFolder, String size, String lastModified) {
        this.name = name;
        this.isFolder = isFolder;
        this.size = size;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public boolean isIsFolder() {
        return isFolder;
    }

    public String getSize() {
        return size;
    }

    public String getLastModified() {
        return lastModified;
    }
}
