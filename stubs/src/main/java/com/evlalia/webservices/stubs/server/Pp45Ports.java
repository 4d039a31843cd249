package com.evlalia.webservices.stubs.server;

import com.evlalia.webservices.stubs.jaxrpc.NameValuePair;
import com.evlalia.webservices.stubs.pp45.ComponentInfo;
import com.evlalia.webservices.stubs.pp45.EvlaLiaFilePortType;
import com.evlalia.webservices.stubs.pp45.EvlaLiaLocatorPortType;
import com.evlalia.webservices.stubs.pp45.EvlaLiaRunnerPortType;
import com.evlalia.webservices.stubs.pp45.EvlaLiaXMLDBPortType;
import com.evlalia.webservices.stubs.pp45.FileData;
import com.evlalia.webservices.stubs.pp45.JobData;
import com.evlalia.webservices.stubs.pp45.JobErrors;
import com.evlalia.webservices.stubs.pp45.JobInfo;
import com.evlalia.webservices.stubs.pp45.JobInfoDetail;
import com.evlalia.webservices.stubs.pp45.ParameterInfo;
import com.evlalia.webservices.stubs.pp45.ParameterValue;

import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a 4.5 workflow server's four services (written for this project; see stubs/ in the
 * README): thin adapters that turn the 4.5 calls and types into the stand-in's own ports and
 * state, which the 5.x and later calls use too.
 */
class Pp45Ports implements EvlaLiaLocatorPortType, EvlaLiaRunnerPortType, EvlaLiaXMLDBPortType, EvlaLiaFilePortType {

    private final StandInServer server;
    private final LocatorPort locator;
    private final FilePort file;

    Pp45Ports(StandInServer server, LocatorPort locator, FilePort file) {
        this.server = server;
        this.locator = locator;
        this.file = file;
    }

    private static ParameterValue[] values(NameValuePair[] pairs) {
        if (pairs == null) {
            return null;
        }
        ParameterValue[] values = new ParameterValue[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            values[i] = new ParameterValue(pairs[i].getName(), pairs[i].getValues());
        }
        return values;
    }

    // ---- locator ----

    public String login(String user, String password, String clientType, String clientVersion, String clientMachineName)
            throws RemoteException {
        return server.login(user, password);
    }

    public String getEndpoint(String serverComponentType) throws RemoteException {
        return locator.getEndpoint(serverComponentType);
    }

    public JobInfo[] getAllJobs(String sessionID) throws RemoteException {
        RunnerPort.RunJob[] jobs = server.runner.jobsOf(sessionID);
        JobInfo[] infos = new JobInfo[jobs.length];
        for (int i = 0; i < jobs.length; i++) {
            infos[i] = jobInfo(jobs[i]);
        }
        return infos;
    }

    private JobInfo jobInfo(RunnerPort.RunJob job) {
        synchronized (server.runner) {
            return new JobInfo(job.id, job.protocol, job.startDate, server.runner.elapsedSeconds(job), job.state);
        }
    }

    public ParameterValue[] getConfigurationSettings() {
        return values(server.configuration());
    }

    // ---- runner ----

    public String launchProtocol(String sessionID, String protocol, ParameterValue[] parameters) throws RemoteException {
        Map inputs = new LinkedHashMap();
        for (int i = 0; parameters != null && i < parameters.length; i++) {
            inputs.put(parameters[i].getName(), parameters[i].getValues());
        }
        return server.runner.launch(sessionID, null, protocol, inputs).id;
    }

    public String launchProtocolFromXML(String sessionID, byte[] protocolXML, byte[] extra) throws RemoteException {
        return server.runner.launchProtocolFromXML(sessionID, protocolXML, extra);
    }

    public int getJobStatus(String sessionID, String jobID) throws RemoteException {
        return server.runner.getJobStatus(sessionID, jobID);
    }

    public JobInfoDetail getJobInfo(String sessionID, String jobID) throws RemoteException {
        RunnerPort.RunJob job = server.runner.jobOrNull(sessionID, jobID);
        return job == null ? null : new JobInfoDetail(jobInfo(job));
    }

    public JobData getJobStatistics(String sessionID, String jobID, String filter) throws RemoteException {
        com.evlalia.webservices.stubs.jaxrpc.JobData data = server.runner.getJobStatistics(sessionID, jobID, filter);
        return new JobData(data.getNumOutsTrue(), data.getNumOutsFalse(), data.getComponentIDs());
    }

    public ParameterValue[] getJobResults(String sessionID, String jobID) throws RemoteException {
        return values(server.runner.getJobResults(sessionID, jobID));
    }

    public JobErrors getJobErrors(String sessionID, String jobID) throws RemoteException {
        return new JobErrors(server.runner.getJobErrors(sessionID, jobID).getErrors());
    }

    public void stopJob(String sessionID, String jobID) throws RemoteException {
        server.runner.stopJob(sessionID, jobID);
    }

    public void releaseJob(String sessionID, String jobID) throws RemoteException {
        server.runner.releaseJob(sessionID, jobID);
    }

    // ---- component database ----

    public String findUser(String sessionID) throws RemoteException {
        return server.xmldb.findUser(sessionID);
    }

    public String[] getCalculableProperties(String sessionID) throws RemoteException {
        return server.xmldb.getCalculableProperties(sessionID);
    }

    public void createFolder(String sessionID, String folder) throws RemoteException {
        server.xmldb.createFolder(sessionID, folder);
    }

    public void deleteFolder(String sessionID, String folder, boolean withContents) throws RemoteException {
        server.xmldb.deleteFolder(sessionID, folder, withContents);
    }

    public void moveFolder(String sessionID, String folder, String newPath) throws RemoteException {
        server.xmldb.moveFolder(sessionID, folder, newPath);
    }

    public void moveComponent(String sessionID, String componentPath, String destinationFolder) throws RemoteException {
        server.xmldb.moveComponent(sessionID, componentPath, destinationFolder);
    }

    public String findComponentPath(String sessionID, String componentName) throws RemoteException {
        return server.xmldb.findComponentPath(sessionID, componentName);
    }

    public String[] getComponentNames(String sessionID, String folder) throws RemoteException {
        return server.xmldb.getComponentNames(sessionID, folder);
    }

    public String[] getFolderNames(String sessionID, String folder) throws RemoteException {
        return server.xmldb.getFolderNames(sessionID, folder);
    }

    public ComponentInfo getComponentInfo(String sessionID, String component) throws RemoteException {
        com.evlalia.webservices.stubs.jaxrpc.ComponentInfo info = server.xmldb.getComponentInfo(sessionID, component);
        com.evlalia.webservices.stubs.jaxrpc.ParameterInfo[] p = info.getParameters();
        ParameterInfo[] parameters = new ParameterInfo[p.length];
        for (int i = 0; i < p.length; i++) {
            parameters[i] = new ParameterInfo(p[i].getName(), p[i].getHelp(), p[i].getType(), p[i].get_class(),
                    p[i].getValues(), p[i].getLegalValues(), p[i].isRequired(), p[i].isMultipleSelect());
        }
        return new ComponentInfo(info.getFullName(), info.getDescription(), info.getComment(), info.getUsage(), parameters);
    }

    // ---- files ----

    public boolean doesFileExist(String sessionID, String path) throws RemoteException {
        return file.doesFileExist(sessionID, path);
    }

    public void deleteFile(String sessionID, String path) throws RemoteException {
        file.deleteFile(sessionID, path);
    }

    public FileData[] getFolderContents(String sessionID, String folder) throws RemoteException {
        com.evlalia.webservices.stubs.jaxrpc.FileData[] data = file.getFolderContents(sessionID, folder);
        if (data == null) {
            return null;
        }
        FileData[] converted = new FileData[data.length];
        for (int i = 0; i < data.length; i++) {
            converted[i] = new FileData(data[i].getName(), data[i].isIsFolder(), data[i].getSize(), data[i].getLastModified());
        }
        return converted;
    }

    public byte[] downloadFile(String sessionID, String path) throws RemoteException {
        return file.downloadFile(sessionID, path);
    }

    public void uploadFile(String sessionID, String path, byte[] data, boolean append) throws RemoteException {
        file.uploadFile(sessionID, path, data, append);
    }
}
