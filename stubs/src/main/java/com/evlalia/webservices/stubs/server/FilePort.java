package com.evlalia.webservices.stubs.server;

import com.evlalia.webservices.stubs.jaxrpc.EvlaLiaFilePortType;
import com.evlalia.webservices.stubs.jaxrpc.FileData;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Stand-in for the workflow server's file service (written for this project; see stubs/ in the
 * README). Paths are the server's own absolute paths, under its data folder.
 */
class FilePort implements EvlaLiaFilePortType {

    private final StandInServer server;

    FilePort(StandInServer server) {
        this.server = server;
    }

    public boolean doesFileExist(String sessionID, String path) throws RemoteException {
        server.user(sessionID);
        return server.resolve(path).exists();
    }

    public void deleteFile(String sessionID, String path) throws RemoteException {
        server.user(sessionID);
        File file = server.resolve(path);
        if (!file.exists()) {
            throw new RemoteException("No such file or folder: " + path);
        }
        delete(file);
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    public FileData[] getFolderContents(String sessionID, String folder) throws RemoteException {
        server.user(sessionID);
        File[] children = server.resolve(folder).listFiles();
        if (children == null) {
            return null;
        }
        Arrays.sort(children);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        FileData[] data = new FileData[children.length];
        for (int i = 0; i < children.length; i++) {
            data[i] = new FileData(children[i].getName(), children[i].isDirectory(),
                    String.valueOf(children[i].isDirectory() ? 0 : children[i].length()),
                    format.format(new Date(children[i].lastModified())));
        }
        return data;
    }

    public byte[] downloadFile(String sessionID, String path) throws RemoteException {
        server.user(sessionID);
        File file = server.resolve(path);
        if (!file.isFile()) {
            throw new RemoteException("No such file: " + path);
        }
        try {
            return StandInServer.read(file);
        } catch (IOException e) {
            throw new RemoteException("Cannot read " + path + ": " + e.getMessage());
        }
    }

    public void uploadFile(String sessionID, String path, byte[] data, boolean append) throws RemoteException {
        server.user(sessionID);
        try {
            StandInServer.write(server.resolve(path), data, append);
        } catch (IOException e) {
            throw new RemoteException("Cannot write " + path + ": " + e.getMessage());
        }
    }

    /** One descriptor Name<path>;<package>; for each shortcut.Name=path;package setting. */
    public String[] getShortcuts(String sessionID) throws RemoteException {
        server.user(sessionID);
        TreeMap shortcuts = new TreeMap();
        for (Iterator i = server.settings.stringPropertyNames().iterator(); i.hasNext();) {
            String key = (String) i.next();
            if (key.startsWith("shortcut.")) {
                String[] value = server.settings.getProperty(key).split(";", 2);
                shortcuts.put(key.substring(9), "<" + value[0].trim() + ">;<" + (value.length > 1 ? value[1].trim() : "") + ">;");
            }
        }
        List descriptors = new ArrayList();
        for (Iterator i = shortcuts.keySet().iterator(); i.hasNext();) {
            String name = (String) i.next();
            descriptors.add(name + shortcuts.get(name));
        }
        return (String[]) descriptors.toArray(new String[0]);
    }
}
