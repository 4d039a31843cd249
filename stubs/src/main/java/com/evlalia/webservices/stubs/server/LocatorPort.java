package com.evlalia.webservices.stubs.server;

import com.evlalia.webservices.stubs.jaxrpc.EvlaLiaLocatorPortType;
import com.evlalia.webservices.stubs.jaxrpc.Job;
import com.evlalia.webservices.stubs.jaxrpc.NameValuePair;
import com.evlalia.webservices.stubs.jaxrpc.ServerInfo;
import com.evlalia.webservices.stubs.jaxrpc.VersionComparison;
import com.evlalia.webservices.stubs.jaxrpc.VersionCompatibility;

import java.rmi.RemoteException;
import java.util.Iterator;

import javax.xml.rpc.holders.StringHolder;

/**
 * Stand-in for the workflow server's locator service (written for this project; see stubs/ in the
 * README): versions, sessions, configuration and endpoints.
 */
class LocatorPort implements EvlaLiaLocatorPortType {

    private final StandInServer server;

    LocatorPort(StandInServer server) {
        this.server = server;
    }

    public String listMethods(String filter) {
        StringBuffer list = new StringBuffer();
        for (Iterator i = server.operations().iterator(); i.hasNext();) {
            list.append(list.length() > 0 ? ";" : "").append(i.next());
        }
        return list.toString();
    }

    public ServerInfo checkPipelinePilotClientVersion(String clientVersion) {
        return serverInfo(clientVersion);
    }

    public ServerInfo checkClientTypeCompatibility(String clientType, String clientVersion, int flags) {
        return serverInfo(clientVersion);
    }

    /** Compatible when the major numbers are equal; the comparison goes part by part. */
    private ServerInfo serverInfo(String clientVersion) {
        String[] client = clientVersion.split("\\.");
        String[] ours = server.version.split("\\.");
        int order = 0;
        for (int i = 0; order == 0 && i < Math.max(client.length, ours.length); i++) {
            order = Integer.compare(part(client, i), part(ours, i));
        }
        return new ServerInfo(server.version,
                StandInServer.majorOf(clientVersion) == server.major ? VersionCompatibility.CompatibilityTrue
                        : VersionCompatibility.CompatibilityFalse,
                order > 0 ? VersionComparison.ClientIsNewerThanServer
                        : order < 0 ? VersionComparison.ClientIsOlderThanServer : VersionComparison.ClientIsSameAsServer);
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void getValidSessionID(String sessionID, String clientType, String clientVersion, String clientMachineName,
            StringHolder validSessionID, StringHolder username) {
        String user = server.userOrNull(sessionID);
        validSessionID.value = user == null ? "" : sessionID;
        username.value = user == null ? "" : user;
    }

    public NameValuePair[] getConfigurationSettings() {
        return server.configuration();
    }

    public NameValuePair[] getConfigurationSettingsSecure(String sessionID, int flags) throws RemoteException {
        server.user(sessionID);
        return server.configuration();
    }

    public String login(String user, String password, String clientType, String clientVersion, String clientMachineName)
            throws RemoteException {
        return server.login(user, password);
    }

    public String getEndpoint(String serverComponentType) throws RemoteException {
        String type = serverComponentType.toUpperCase();
        String path = type.equals("RUNNERENDPOINT") ? "/evlalia/runner"
                : type.equals("XMLDBENDPOINT") ? "/evlalia/xmldb"
                : type.equals("FILEENDPOINT") ? "/evlalia/file"
                : type.equals("LOCATORENDPOINT") ? "/evlalia/locator" : null;
        if (path == null) {
            throw new RemoteException("Unknown endpoint type: " + serverComponentType);
        }
        return server.getRoot() + path;
    }

    public Job[] getAllJobs(String sessionID, String clientType, int flags) throws RemoteException {
        RunnerPort.RunJob[] jobs = server.runner.jobsOf(sessionID);
        Job[] listed = new Job[jobs.length];
        for (int i = 0; i < jobs.length; i++) {
            listed[i] = new Job(jobs[i].id, getEndpoint("RUNNERENDPOINT"));
        }
        return listed;
    }
}
