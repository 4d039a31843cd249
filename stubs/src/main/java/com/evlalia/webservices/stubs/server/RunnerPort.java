package com.evlalia.webservices.stubs.server;

import com.evlalia.webservices.stubs.jaxrpc.BlockingJobData;
import com.evlalia.webservices.stubs.jaxrpc.ComponentInfo;
import com.evlalia.webservices.stubs.jaxrpc.EvlaLiaRunnerPortType;
import com.evlalia.webservices.stubs.jaxrpc.JobData;
import com.evlalia.webservices.stubs.jaxrpc.JobErrors;
import com.evlalia.webservices.stubs.jaxrpc.JobInfo;
import com.evlalia.webservices.stubs.jaxrpc.JobInfoDetail;
import com.evlalia.webservices.stubs.jaxrpc.NameValuePair;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the workflow server's job runner (written for this project; see stubs/ in the
 * README). A launched job is Queued (12) for a moment, then Running (2) for the runMillis setting,
 * then Finished (6), or Error (7) when its protocol is registered and a required parameter has
 * neither a value nor a default. Its results are its inputs, with $(RunDirectory) replaced by the
 * run folder's URL (and that file written there, holding the inputs as name=value lines); a
 * WebExports input listing UserName exports the session's user.
 */
class RunnerPort implements EvlaLiaRunnerPortType {

    static final int CREATED = 0, RUNNING = 2, STOPPED = 4, FINISHED = 6, ERROR = 7, NOT_FOUND = 8, QUEUED = 12;
    private static final long QUEUED_MILLIS = 20;

    /** A job of the stand-in. */
    static class RunJob {
        String id, user, protocol = "";
        Map inputs = new LinkedHashMap();
        int state = CREATED;
        Calendar startDate;
        long launchedMillis, endMillis;
        String error;
        NameValuePair[] results;
    }

    private final StandInServer server;
    private final long runMillis;
    /** job ID to RunJob, for the jobs not released */
    private final Map jobs = new LinkedHashMap();
    private int jobCount = 0;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "stand-in job clock");
            thread.setDaemon(true);
            return thread;
        }
    });

    RunnerPort(StandInServer server) {
        this.server = server;
        runMillis = Long.parseLong(server.settings.getProperty("runMillis", "200").trim());
    }

    void shutdown() {
        clock.shutdownNow();
    }

    // ---- jobs ----

    synchronized RunJob job(String sessionID, String jobID) throws RemoteException {
        RunJob job = jobOrNull(sessionID, jobID);
        if (job == null) {
            throw new RemoteException("Job not found: " + jobID);
        }
        return job;
    }

    synchronized RunJob jobOrNull(String sessionID, String jobID) throws RemoteException {
        String user = server.user(sessionID);
        RunJob job = (RunJob) jobs.get(jobID);
        return job == null || !job.user.equals(user) ? null : job;
    }

    /** The caller's jobs that are not released. */
    synchronized RunJob[] jobsOf(String sessionID) throws RemoteException {
        String user = server.user(sessionID);
        List mine = new ArrayList();
        for (Iterator i = jobs.values().iterator(); i.hasNext();) {
            RunJob job = (RunJob) i.next();
            if (job.user.equals(user)) {
                mine.add(job);
            }
        }
        return (RunJob[]) mine.toArray(new RunJob[0]);
    }

    private File runFolder(RunJob job) {
        return new File(server.dataDir, "web/jobs/" + StandInServer.bareName(job.user) + "/" + job.id);
    }

    private String runFolderURL(RunJob job) {
        return server.getRoot() + "/jobs/" + StandInServer.bareName(job.user) + "/" + job.id;
    }

    synchronized String create(String sessionID) throws RemoteException {
        RunJob job = new RunJob();
        job.user = server.user(sessionID);
        job.id = Long.toString(System.currentTimeMillis(), 36) + "-" + (++jobCount);
        runFolder(job).mkdirs();
        jobs.put(job.id, job);
        return job.id;
    }

    /** Launches the created, unlaunched job of that ID, or else a new one. */
    synchronized RunJob launch(String sessionID, String parentID, String protocol, Map inputs) throws RemoteException {
        RunJob job = parentID == null ? null : jobOrNull(sessionID, parentID);
        if (job == null || job.state != CREATED) {
            job = (RunJob) jobs.get(create(sessionID));
        }
        job.protocol = protocol;
        job.inputs.putAll(inputs);
        job.state = QUEUED;
        job.startDate = Calendar.getInstance();
        job.launchedMillis = System.currentTimeMillis();
        final RunJob launched = job;
        clock.schedule(new Runnable() {
            public void run() {
                advance(launched, QUEUED, RUNNING);
            }
        }, QUEUED_MILLIS, TimeUnit.MILLISECONDS);
        clock.schedule(new Runnable() {
            public void run() {
                advance(launched, RUNNING, FINISHED);
            }
        }, QUEUED_MILLIS + runMillis, TimeUnit.MILLISECONDS);
        return job;
    }

    private synchronized void advance(RunJob job, int from, int to) {
        if (job.state != from) {
            return;
        }
        job.state = to;
        if (to == FINISHED) {
            finish(job);
        }
        notifyAll();
    }

    private void finish(RunJob job) {
        String url = runFolderURL(job);
        job.endMillis = System.currentTimeMillis();
        XmldbPort.Component component = server.xmldb.findComponent(job.protocol);
        for (int i = 0; component != null && job.error == null && i < component.parameters.size(); i++) {
            XmldbPort.Parameter p = (XmldbPort.Parameter) component.parameters.get(i);
            String[] set = (String[]) job.inputs.get(p.name);
            if (p.required && (set == null || set.length == 0) && (p.values == null || p.values.length == 0)) {
                job.error = "Parameter " + p.name + " is required by " + job.protocol + " and has no value.";
                job.state = ERROR;
            }
        }
        List results = new ArrayList();
        List resultFiles = new ArrayList();
        StringBuffer inputLines = new StringBuffer();
        for (Iterator i = job.inputs.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            inputLines.append(e.getKey()).append('=').append(join((String[]) e.getValue())).append('\n');
        }
        for (Iterator i = job.inputs.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String[] values = (String[]) ((String[]) e.getValue()).clone();
            for (int v = 0; v < values.length; v++) {
                if (values[v] != null && values[v].indexOf("$(RunDirectory)") >= 0) {
                    values[v] = values[v].replace("$(RunDirectory)", url);
                    String file = values[v].substring(values[v].indexOf(url) + url.length());
                    try {
                        StandInServer.write(server.resolve(StandInServer.path(runFolder(job)) + file),
                                inputLines.toString().getBytes("UTF-8"), false);
                        resultFiles.add(values[v]);
                    } catch (IOException ignored) {
                        // a value that names no file in the run folder stays a plain value
                    }
                }
            }
            results.add(new NameValuePair((String) e.getKey(), values));
            if (e.getKey().equals("WebExports") && Arrays.asList(join(values).split("\\s*,\\s*")).contains("UserName")) {
                results.add(new NameValuePair("UserName", new String[] {job.user}));
            }
        }
        if (!resultFiles.isEmpty()) {
            results.add(new NameValuePair("ResultFiles", (String[]) resultFiles.toArray(new String[0])));
        }
        if (job.error != null) {
            results.add(new NameValuePair("ErrorText", new String[] {job.error}));
        }
        job.results = (NameValuePair[]) results.toArray(new NameValuePair[0]);
    }

    private static String join(String[] values) {
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            joined.append(i > 0 ? "," : "").append(values[i]);
        }
        return joined.toString();
    }

    static boolean isExit(int state) {
        return state == STOPPED || state == FINISHED || state == ERROR;
    }

    synchronized void stop(RunJob job) {
        if (!isExit(job.state)) {
            job.state = STOPPED;
            job.endMillis = System.currentTimeMillis();
            notifyAll();
        }
    }

    synchronized void release(RunJob job) {
        stop(job);
        jobs.remove(job.id);
    }

    BigDecimal elapsedSeconds(RunJob job) {
        if (job.launchedMillis == 0) {
            return BigDecimal.ZERO;
        }
        long end = isExit(job.state) ? job.endMillis : System.currentTimeMillis();
        return BigDecimal.valueOf(end - job.launchedMillis, 3);
    }

    static Map inputs(NameValuePair[] parameters) {
        Map inputs = new LinkedHashMap();
        for (int i = 0; parameters != null && i < parameters.length; i++) {
            inputs.put(parameters[i].getName(), parameters[i].getValues());
        }
        return inputs;
    }

    // ---- the port type ----

    public String createJob(String sessionID) throws RemoteException {
        return create(sessionID);
    }

    public String launchJob(String sessionID, String parentID, String protocol, NameValuePair[] parameters) throws RemoteException {
        return launch(sessionID, parentID, protocol, inputs(parameters)).id;
    }

    public BlockingJobData launchBlockingJob(String sessionID, String protocol, NameValuePair[] parameters, int timeoutMillis,
            int flags) throws RemoteException {
        RunJob job = launch(sessionID, null, protocol, inputs(parameters));
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (this) {
            while (!isExit(job.state) && System.currentTimeMillis() < deadline) {
                try {
                    wait(Math.max(1, deadline - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    throw new RemoteException("Interrupted while waiting for job " + job.id);
                }
            }
            if (!isExit(job.state)) {
                if ((flags & 2) != 0) {
                    return new BlockingJobData(job.id, job.state, 1, null);
                }
                release(job);
                return new BlockingJobData(job.id, job.state, 1 | 2, null);
            }
            NameValuePair[] results = job.results;
            if ((flags & 4) != 0) {
                results = withFileContents(job);
            }
            int responseFlags = 0;
            if ((flags & 1) != 0) {
                release(job);
                responseFlags |= 2;
            }
            return new BlockingJobData(job.id, job.state, responseFlags, results);
        }
    }

    /** The results, with each value that is the URL of a run-folder file replaced by its text. */
    private NameValuePair[] withFileContents(RunJob job) throws RemoteException {
        String url = runFolderURL(job);
        NameValuePair[] results = new NameValuePair[job.results.length];
        for (int i = 0; i < results.length; i++) {
            String[] values = (String[]) job.results[i].getValues().clone();
            for (int v = 0; v < values.length; v++) {
                if (values[v].startsWith(url + "/")) {
                    try {
                        values[v] = new String(StandInServer.read(new File(runFolder(job),
                                values[v].substring(url.length()))), "UTF-8");
                    } catch (IOException e) {
                        throw new RemoteException("Cannot read " + values[v] + ": " + e.getMessage());
                    }
                }
            }
            results[i] = new NameValuePair(job.results[i].getName(), values);
        }
        return results;
    }

    public String launchProtocolFromXML(String sessionID, byte[] protocolXML, byte[] extra) throws RemoteException {
        throw new RemoteException("launchProtocolFromXML is not supported by the stand-in server");
    }

    public String launchJobFromXML(String sessionID, String parentID, byte[] zippedXML, byte[] extra) throws RemoteException {
        throw new RemoteException("launchJobFromXML is not supported by the stand-in server");
    }

    public int getJobStatus(String sessionID, String jobID) throws RemoteException {
        RunJob job = jobOrNull(sessionID, jobID);
        return job == null ? NOT_FOUND : job.state;
    }

    public synchronized JobInfoDetail getBasicJobInfo(String sessionID, String jobID) throws RemoteException {
        RunJob job = jobOrNull(sessionID, jobID);
        return job == null ? null
                : new JobInfoDetail(new JobInfo(job.protocol, job.startDate, elapsedSeconds(job), job.state));
    }

    public synchronized JobData getJobStatistics(String sessionID, String jobID, String filter) throws RemoteException {
        RunJob job = job(sessionID, jobID);
        if (job.state == RUNNING) {
            return new JobData(new int[] {-9999}, new int[] {-9999}, new String[] {"Running " + job.protocol});
        }
        return new JobData(new int[0], new int[0], new String[0]);
    }

    public synchronized NameValuePair[] getJobResults(String sessionID, String jobID) throws RemoteException {
        RunJob job = job(sessionID, jobID);
        if (!isExit(job.state)) {
            throw new RemoteException("Job " + jobID + " has not ended");
        }
        return job.results;
    }

    public NameValuePair[] getJobResults2(String sessionID, String jobID, int flags) throws RemoteException {
        return getJobResults(sessionID, jobID);
    }

    public synchronized JobErrors getJobErrors(String sessionID, String jobID) throws RemoteException {
        RunJob job = job(sessionID, jobID);
        return new JobErrors(job.error == null ? new String[0] : new String[] {job.error});
    }

    public ComponentInfo getJobComponentInfo(String sessionID, String jobID) throws RemoteException {
        RunJob job = jobOrNull(sessionID, jobID);
        if (job == null || server.xmldb.findComponent(job.protocol) == null) {
            return null;
        }
        return server.xmldb.componentInfo(server.xmldb.componentPath(job.protocol));
    }

    public void stopJob(String sessionID, String jobID) throws RemoteException {
        stop(job(sessionID, jobID));
    }

    public void releaseJob(String sessionID, String jobID) throws RemoteException {
        release(job(sessionID, jobID));
    }
}
