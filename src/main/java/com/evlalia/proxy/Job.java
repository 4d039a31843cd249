package com.evlalia.proxy;

import com.evlalia.webservices.stubs.jaxrpc.BlockingJobData;
import com.evlalia.webservices.stubs.jaxrpc.NameValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Represents the item that is run on a server.
 * A Job instance is responsible for:
 *
 * <ul>
 * <li> Representing a job run (a protocol instance) or a component run.
 * <li> Setting the input parameter values.
 * <li> Running the protocol or component.
 * <li> Waiting for a run to complete.
 * <li> Retrieving the response values and returning them to the caller.
 * </ul>
 */
public class Job implements Serializable {

    /**
     * Changing this makes previously serialized Job instances unreadable.
     */
    private static final long serialVersionUID = 555005L;

    private static final int DEFAULT_POLL_INTERVAL_MILLIS = 500;
    /**
     * setPollIntervalMillis raises anything below this to it.
     */
    private static final int MINIMUM_POLL_INTERVAL_MILLIS = 100;

    //blockingJobFlags bitwise constants
    //bit 0 controls ReleaseJobUponCompletion
    private static final int SCI_ReleaseJobUponCompletion = 1 << 0;
    //bit 1 controls ContinueJobAfterTimeout
    private static final int SCI_ContinueJobAfterTimeout = 1 << 1;
    //bit 2 controls ReturnJobUrlContentAsData
    private static final int SCI_ReturnJobUrlContentAsData = 1 << 2;

    //responseFlags bitwise constants
    //bit 0 reflects timeoutHasOccurred
    private static final int SCI_JobHasTimedOut = 1 << 0;
    //bit 1 reflects jobIsReleased
    private static final int SCI_JobHasBeenReleased = 1 << 1;

    /**
     * Remote job runner used by this instance.
     */
    private IRunner runner;
    /**
     * Transient reference back to the server.
     * It is not serialized, so all methods that operate remotely should check for the presence of the server.
     */
    private transient PipelinePilotServer server = null;

    /**
     * This is transient, so after deserialization it is null and releaseJob cannot delete a folder
     * created before serialization.
     */
    private transient String legacyTempFolder = null;

    /**
     * User-friendly name of the protocol.
     */
    private String protocolName;
    /**
     * Map of parameter names to the values that have been set.
     */
    private HashMap protocolParameterValues;

    /**
     * This is null until createJobId, run or runFromXML assigns it. releaseJob sets it back to
     * null.
     */
    private String jobId;

    /**
     * This is null after deserialization. getStatus re-queries only when a job id is present.
     */
    protected transient JobStatus status = null;
    protected BigDecimal elapsedTime = null;
    protected Calendar startTime = null;

    /**
     * There are two caches: legacyResults is filled by getJobResults and results by
     * getJobResults2. runBlocking fills both with the same object.
     */
    private transient JobResult legacyResults = null;
    private transient JobResult results = null;
    private String[] errors = null;
    /**
     * This is an OR of the SCI_ReleaseJob/Continue/Return bits, sent only by runBlocking. For
     * example, release plus continue gives 3.
     */
    private int blockingJobFlags = 0;
    /**
     * This is set by setInputFileOnClient and cleared by init(). runBlocking refuses to run while
     * it is true.
     */
    private boolean setInputFromClient = false;
    /**
     * This is serialized and not reset by init(), so a custom interval survives reset() and
     * reserialization.
     */
    private int pollIntervalMillis = DEFAULT_POLL_INTERVAL_MILLIS;

    /*package*/ void init() {
        // A new map is created instead of clearing the old one, because JobResult objects built
        // earlier hold the old map for getOutputFileValue.
        protocolParameterValues = new HashMap(5);
        status = JobStatus.Unknown;
        legacyResults = null;
        results = null;
        errors = null;
        startTime = null;
        blockingJobFlags = 0;
        setInputFromClient = false;
    }

    /**
     * Creates an instances and subclasses of Job.
     *
     * @param protocol Name of the protocol or component to run.
     * @param runner   Remote job runner represented by this instance.
     */
    /*package*/ Job(PipelinePilotServer ppServer, String protocol, String jobId, IRunner runner) {
        this.server = ppServer;
        this.protocolName = protocol;
        this.jobId = jobId;
        this.runner = runner;
        init();
    }

    /*package*/ Job(PipelinePilotServer ppServer, String protocol, IRunner runner) {
        this(ppServer, protocol, null, runner);
    }


    /**
     * Returns the component info.
     *
     * @return The component info, or null if not found.
     * @throws PipelinePilotException
     */
    public ComponentInfo getComponentInfo() throws PipelinePilotException {

        ComponentInfo info = null;
        try {

            // Server-side job info is preferred. The component database lookup by name is used
            // when there is no job or the runner gives none.
            String jobId = getJobId();
            if (jobId != null) {
                info = runner.getJobComponentInfo(jobId);
            }

            // The fallback needs the server, so a deserialized job without an id yields null here.
            if (info == null && this.server != null) {
                info = this.server.getComponentDatabase().getComponentInfo(protocolName);
            }
        } catch (Exception e) {
            PipelinePilotException.handleException(e, "Error retrieving component info");
        }

        return info;
    }

    /**
     * This creates the server job lazily, once. Later calls return the cached id. The runner is
     * cached under the id so releaseJob can find it.
     */
    private String createJobId() throws PipelinePilotException {
        if (jobId == null) {
            try {
                jobId = runner.createJob();

                if (jobId != null && server != null) {
                    server.addRunnerToCache(jobId, runner);
                }

            } catch (RemoteException e) {
                PipelinePilotException.handleException(e, "An error occurred while creating job on server.");
            }
        }
        return jobId;
    }

    /**
     * Returns the jobID of the job.
     *
     * @return The Job ID.
     */
    public String getJobId() {
        return jobId;
    }

    /**
     * Sets the jobID of a Job instance. Can be null if no job exists yet.
     */
    /*package*/ void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /*package*/ void updateJobId(String newJobId) throws PipelinePilotException {
        if (this.jobId == null) {
            this.jobId = newJobId;
        } else if (!this.jobId.equals(newJobId)) {
            if (this.jobId != null) {
                releaseJob();
            }
            this.jobId = newJobId;
        }

    }


    /**
     * Returns the user-friendly name of the protocol or component that will be run or that is running currently.
     *
     * @return The protocol name.
     */
    public String getProtocolName() {
        return protocolName;
    }


    /**
     * Sets the name of the protocol that will be run when the job is launched.
     * <p/>
     * Calling this method after a job is launched has no immediate effect, but the new protocol name will replace the current one if the job is reset.
     *
     * @param newProtocol Name of the protocol or component that will be run.
     */
    public void setProtocolName(String newProtocol) {
        this.protocolName = newProtocol;
    }


    /**
     * Gets the status of the current job.
     * The status is a JobStatus instance.
     *
     * @return The job status.
     * @throws PipelinePilotException
     */
    public JobStatus getStatus() throws PipelinePilotException {

        // Exit statuses are final. Once one is cached, no remote call is made again until run() or
        // runFromXML() sets Initial.
        if (status != null && status.isExitStatus()) {
            return status;
        }

        try {
            String jobId = getJobId();
            // Without a job id the cached status is returned unchanged: Unknown after init(), or
            // null after deserialization.
            if (jobId != null) {
                // Clearing this makes the next getElapsedTime() ask the runner again instead of
                // returning a stale value.
                elapsedTime = null;
                int jobStatus = runner.getJobStatus(jobId);
                status = JobStatus.getRunStatusFromProcessorState(jobStatus);
            }
        } catch (RemoteException e) {
            PipelinePilotException.handleException(e, "Error occurred while retrieving job status");
        }

        return status;
    }

    /*package*/ void setStatus(JobStatus status) {
        this.status = status;
    }

    /**
     * Returns the elapsed jobrun time on the server if available.
     *
     * @return null or the elapsed job run time.
     */
    public BigDecimal getElapsedTime() throws PipelinePilotException {

        if (elapsedTime == null && getJobId() != null) {
            // setJobInfo is handed this instance, and elapsedTime is read after it returns.
            runner.setJobInfo(this);
        }
        BigDecimal time = elapsedTime;
        // While the job has not exited, or its status is unknown after deserialization, the value
        // is dropped after reading so that each call refreshes it. Once the job has exited, it is kept.
        if (status == null || !status.isExitStatus()) {
            elapsedTime = null;
        }

        return time;
    }

    /*package*/ void setElapsedTime(BigDecimal elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    /*package*/ void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    /**
     * Resets the job to its original state.
     * This includes releasing the current server instance and clearing all input parameter values.
     *
     * @throws PipelinePilotException
     */
    public void reset() throws PipelinePilotException {
        if (getJobId() != null) {
            releaseJob();
        }

        init();
    }


    /**
     * Sets the value of an input parameter.
     * Parameter names and values for a protocol may be found in the Web Port panel of the protocol in Pipeline Pilot Professional Client.
     *
     * @param parameterName Name of the parameter to set.
     * @param value         Value of the parameter to set.
     */
    public void setInputValue(String parameterName, String value) {

        // A single value is wrapped so that the map only ever holds String[], which is what
        // getParameterValue's cast relies on.
        String[] values = {value};

        setInputValue(parameterName, values);
    }


    /**
     * Sets the values of an input parameter.
     * Parameter names and values for a protocol may be found in the Web Port panel of the protocol in Pipeline Pilot Professional Client or the output from ComponentViewer.
     *
     * @param parameterName Name of the parameter to set.
     * @param values        Values of the parameter to set.
     */
    public void setInputValue(String parameterName, String[] values) {
        // This replaces any earlier values for the name. validate() treats any present key as set,
        // even a null or empty array.
        protocolParameterValues.put(parameterName, values);
    }

    /**
     * Returns the values of an input parameter.
     * Parameter names and values for a protocol may be found in the Web Port panel of the protocol in Pipeline Pilot Professional Client or the output from ComponentViewer
     *
     * @param name Name of the parameter to get the values for.
     * @return Values of the parameter.
     */
    public String[] getParameterValue(String name) {
        return (String[]) protocolParameterValues.get(name);
    }

    /**
     * Sets an input file parameter value to represent files that exist in the server data directory. Use this method when both the client and server work with shared storage.
     *
     * @param parameterName The name of the input parameter.
     * @param filePaths     An array of file paths that corresponds to existing files on the server.
     */
    public void setInputFileOnServer(String parameterName, String[] filePaths) {
        protocolParameterValues.put(parameterName, filePaths);
    }

    /**
     * Sets an input file parameter value to represent a single file on the client, uploads it to the server, and sets the appropriate file path for the parameter.
     *
     * @param parameterName The name of the input parameter.
     * @param file          A java.io.File object that represents the file on the client machine. The file must exist and it must be readable.
     */
    public void setInputFileOnClient(String parameterName, File file) throws PipelinePilotException, IOException {
        File[] files = new File[1];
        files[0] = file;

        setInputFileOnClient(parameterName, files);
    }

    /**
     * Sets an input file parameter value to represent the files on the client, uploads them to the server, and sets the appropriate file paths for the parameter.
     *
     * @param parameterName The name of the input parameter.
     * @param files         An array of java.io.File objects that represent the files on the client machine. The files must exist and they must be readable.
     */
    public void setInputFileOnClient(String parameterName, File[] files) throws PipelinePilotException, IOException {
        // Uploading needs the server, which is transient and null after deserialization.
        if (this.server == null) {
            throw new PipelinePilotException("File Manager is not available to upload files after object reserialization.");
        }

        String[] serverFilePath = new String[files.length];
        String tempFolder = null;

        // Creating the job here puts uploads under a job-specific path, for example
        // "<localTempRoot>/<user>/<jobId>/input".
        String jobId = createJobId();

        if (jobId != null) {
            tempFolder = server.getServerConfig().getLocalTempRoot() + "/" + server.getOrFindUser() + "/" + jobId + "/input";
        } else {
            //no job could be created: fall back to a unique folder in the user data folder
            if (legacyTempFolder == null) {
                // The folder is created once per instance and reused, so several parameters upload
                // into the same folder. releaseJob deletes it.
                legacyTempFolder = this.server.getUserDataFolderName() + "/" + generateUniqueTempFolderName();
            }
            tempFolder = legacyTempFolder;

        }

        RemoteFileManager remoteFileManager = server.getRemoteFileManager();

        //confirm client files exist before uploading.
        for (int i = 0; i < files.length; i++) {
            // Every file is checked before any upload so that a missing file aborts with nothing
            // sent. A failure during the upload loop can still leave earlier files uploaded.
            if (!files[i].exists()) {
                throw new FileNotFoundException(files[i].getAbsolutePath());
            }
        }

        for (int i = 0; i < files.length; i++) {

            // Paths are stored by index, so parameter values keep the order of the files argument.
            serverFilePath[i] = remoteFileManager.uploadFileSmart(tempFolder, files[i], true);

        }

        // set the parameter using the uploaded files
        setInputFileOnServer(parameterName, serverFilePath);
        setInputFromClient = true;
    }


    /**
     * Sets a File Output parameter by specifying the file name;
     * this will be a file in the runDirectory of the job (see JobResult).
     * This is only necessary for a ComponentJob containing a Files(Output) component for which it is desired that the file name be explicitly chosen by the caller.
     *
     * @param parameterName Name of the parameter to set.
     * @param filename      Name of the file; any path qualifier is dropped.
     */
    public void setOutputFile(String parameterName, String filename) {
        // getName() drops directories. For example, "out/a/result.sdf" becomes
        // "$(RunDirectory)/result.sdf", and JobResult.getOutputFileValue later replaces the token.
        File outputFile = new File(filename);
        String name = outputFile.getName();

        String value = "$(RunDirectory)" + "/" + name;
        setInputValue(parameterName, value);
    }


    /**
     * Confirms that the parameters to be sent to a protocol or component are valid and that all required parameters have a value.
     * This method checks the input values the developer has set.
     * Also set parameters are compared against a list of valid parameter names.
     * If all parameters are valid, the method returns; an Exception is thrown if an invalid parameter is found.
     *
     * @throws PipelinePilotException Thrown if an invalid parameter or a missing required parameter value is found.
     */
    public void validate() throws PipelinePilotException {
        // Validate that all required parms have been set and that all
        // set parms are valid

        ParameterInfo[] pis = getProtocolParameterInfo();

        // With no parameter info, which happens when there is no job info and no server or the
        // name is unknown, validation is skipped entirely.
        if (pis == null) {
            return; // cannot be checked
        }

        // check that all required parameters are present

        HashSet all = new HashSet(pis.length);
        for (int i = 0; i < pis.length; i++) {
            String name = pis[i].getName();

            String paramClass = pis[i].get_class();
            // Advanced parameters are accepted as valid names but are never required.
            if ("advanced".equalsIgnoreCase(paramClass)) {
                all.add(name);
            } else {

                String[] defaultValue = pis[i].getValue();

                boolean isRequired = pis[i].isRequired();
                // A default counts only if its first element is non-empty, so {""} counts as no
                // default.
                boolean hasDefaultValue = (defaultValue != null) && (defaultValue.length > 0) && (!"".equals(defaultValue[0]));
                boolean parameterIsSet = protocolParameterValues.containsKey(name);

                all.add(name);

                if (isRequired && !hasDefaultValue && !parameterIsSet) { // param is required
                    throw new PipelinePilotException("Parameter \"" + name + "\" is required.");
                }
            }
        }

        // if non-required parms have been set but are not valid, throw exception

        Iterator i = protocolParameterValues.keySet().iterator();
        // Every set name must be declared, including names set through setOutputFile or
        // setInputFileOnServer. Matching is exact and case-sensitive.
        while (i.hasNext()) {
            String name = (String) i.next();
            if (!all.contains(name)) {
                throw new PipelinePilotException("Parameter \"" + name + "\" is not a valid parameter that can be set on the protocol.");
            }
        }
    }


    /**
     * Clears the cached results, error messages and elapsed time of an earlier run, before a new
     * launch.
     */
    private void clearRunResults() {
        results = null;
        legacyResults = null;
        errors = null;
        elapsedTime = null;
    }

    /**
     * This overwrites jobId directly. Unlike run(), it does not go through updateJobId.
     */
    String runFromXML(byte[] xmlBytes) throws PipelinePilotException {
        try {
            clearRunResults();

            jobId = runner.launchProtocolFromXML(xmlBytes);

            status = JobStatus.Initial;

        } catch (Exception e) {
            PipelinePilotException.handleException(e, "Error occurred while launching protocol from XML");
        }

        return jobId;
    }

    /**
     * Launches the job and immediately exits, leaving the job running on the server.
     * The job may be running or it may be waiting in a job queue.
     * It is up to the developer to make sure the job has completed before
     * calling any result methods.
     *
     * @return The job ID returned by the server.
     * @throws PipelinePilotException
     */
    public String run() throws PipelinePilotException {
        String returnJobId = null;

        try {
            clearRunResults();

            String jobId = getJobId();
            // The id created by setInputFileOnClient, if any, is passed in. The server may return
            // a different id.
            returnJobId = runner.launchJob(jobId, protocolName, protocolParameterValues);

            setStartTime(Calendar.getInstance());

            // If the returned id differs, updateJobId releases the old server job and any legacy
            // temp folder before adopting the new id.
            updateJobId(returnJobId);
            if (server != null) {
                // The runner is registered under the returned id so that releaseJob can find it in
                // the server cache.
                server.addRunnerToCache(returnJobId, runner);
            }

            // The status is set to Initial after launch so that a cached exit status from an
            // earlier run does not stop getStatus from polling the new run.
            status = JobStatus.Initial;

        } catch (Exception e) {
            PipelinePilotException.handleException(e, "Error occurred while launching job");
        }

        return returnJobId;
    }


    /**
     * This method calls Run and then WaitForExitStatus
     * with no timeout, so it will block, returning when the run is complete.
     * It is only recommended for use with protocols that are relatively quick,
     * or else a timeout should be specified.
     *
     * @return The JobResult object
     * @throws PipelinePilotException
     */
    public JobResult runAndPoll() throws PipelinePilotException {
        // A timeout of 0 means no limit.
        return runAndPoll(0);
    }

    /**
     * This method calls RunBlocking(timeout),
     * where the timeout is read from the server configuration.
     *
     * @return The JobResult object
     * @throws PipelinePilotException
     */
    public JobResult runBlocking() throws PipelinePilotException {
        // The timeout comes from the server configuration, so this overload needs the server
        // reference, which is transient and null after deserialization.
        if (server == null) {
            throw new PipelinePilotException("Server configuration is not available to read the blocking job timeout after object reserialization.");
        }
        PipelinePilotServerConfig serverConfig = server.getServerConfig();
        int blockingJobTimeout = serverConfig.getBlockingJobTimeoutMillis();
        return runBlocking(blockingJobTimeout);
    }


    /**
     * This method runs a component with a given timeout and blocks until the run is complete or the timeout has expired.
     * If the run exceeds the timeout value, an exception is thrown and the run may still be running (or may have been terminated on the server).
     *
     * @param timeoutMillis -- the number of milliseconds allowed to pass before the method throws an exception.
     *                      In typical usage it is best to select a timeout value of several minutes (>180000)
     * @return The JobResult object
     * @throws PipelinePilotException An exception is thrown on timeout, or on any other server-side error.
     */
    public JobResult runBlocking(int timeoutMillis) throws PipelinePilotException {

        try {

            // This refuses the launch because launchBlockingJob is not given the job id that the
            // upload folder was created under.
            if (setInputFromClient) {
                throw new PipelinePilotException("SetInputFileOnClient is not compatible with RunBlocking.");
            }

            clearRunResults();

            // The start time is taken before the launch, so a locally measured elapsed time covers
            // the whole blocking call.
            setStartTime(Calendar.getInstance());
            BlockingJobData jobData = runner.launchBlockingJob(protocolName, protocolParameterValues, timeoutMillis, blockingJobFlags);

            // Status comes from the response before any getStatus() call. Because exit statuses
            // are cached, later checks on a finished job make no remote call.
            setStatus(JobStatus.getRunStatusFromProcessorState(jobData.getStatus()));

            int responseFlags = jobData.getResponseFlags();

            // The response flag bits are low positive powers of two, so "> 0" tests the bit.
            boolean isTimedOut = ((responseFlags & SCI_JobHasTimedOut) > 0);
            boolean isReleased = ((responseFlags & SCI_JobHasBeenReleased) > 0);

            if (isReleased) {
                // A released job has no server id left to query, so elapsed time is measured
                // locally. For example, a start at 1000 ms and an end at 4500 ms gives 3500.
                setElapsedTime(new BigDecimal(Calendar.getInstance().getTimeInMillis() - getStartTime().getTimeInMillis()));
                // Passing null releases any earlier job this instance still held and leaves no id.
                updateJobId(null);
            } else {
                // The server id is kept so that getStatus and getJobResults can continue
                // monitoring after a timeout.
                updateJobId(jobData.getJobID());
            }

            if (isTimedOut) {

                String msg = "Blocking job timeout value (" + timeoutMillis + " ms) exceeded.";

                if (isReleased) {
                    msg += " The job was terminated and released. ";
                } else {

                    // Here the status is not final, so getStatus() makes a remote call before the
                    // message is chosen.
                    if (!getStatus().isExitStatus()) {
                        msg += " The job may still be running on the server. Use the getStatus() and getJobResults() methods to continue monitoring the job. ";
                    }
                }

                throw new PipelinePilotTimeoutException(msg);
            }

            //this builds results from the data returned by the blocking call, without further remote calls.
            JobResult results = new JobResult(protocolParameterValues, convertNVPArrayToMap(jobData.getRunResults()), "");

            // no exception was thrown, so status should be an exit status
            if (!getStatus().isExitStatus()) {
                throw new PipelinePilotException("Blocking job terminated with unexpected status: " + status.toString());
            } else {
                // cache results in case the user calls getResults()
                this.results = results;
                this.legacyResults = results;
            }

            // raiseError always throws, so an error run never returns results from this method.
            if (getStatus().isError()) {
                raiseError();
            }

            //this returns the cached results
            return getJobResults2(false);

        } catch (RemoteException e) {
            PipelinePilotException.handleException(e, "Unexpected error occurred while running a protocol in blocking mode.");
        }

        // Reached only if handleException returns without throwing.
        return null;

    }

    /**
     * Set the ReleaseBlockingJobUponCompletion flag.
     * Setting this flag to true causes the job to be terminated and released on completion.
     * This makes sure that no server-side objects are left behind,
     * but makes it impossible to retrieve the job later.
     * This flag is set to false by default.
     *
     * @param on flag value to set
     */
    public void setReleaseBlockingJobUponCompletion(boolean on) {
        if (on) {
            blockingJobFlags |= SCI_ReleaseJobUponCompletion;
        } else {
            // AND-NOT clears only this bit. For example, flags 3 with release turned off gives 2.
            blockingJobFlags &= ~SCI_ReleaseJobUponCompletion;
        }
    }

    public boolean getReleaseBlockingJobUponCompletion() {
        return ((blockingJobFlags & SCI_ReleaseJobUponCompletion) > 0);
    }

    /**
     * Set the ContinueBlockingJobAfterTimeout flag.
     * Setting this flag to true causes the job to be left running on the server after a timeout,
     * so the client can call getStatus and getJobResults to poll its status.
     * When the job is done, it should be terminated with StopJob() and ReleaseJob(),
     * or the server may run out of resources if the problem occurs repeatedly.
     * By default, this flag is set to false.
     *
     * @param on flag value to set
     */
    public void setContinueBlockingJobAfterTimeout(boolean on) {
        if (on) {
            blockingJobFlags |= SCI_ContinueJobAfterTimeout;
        } else {
            // AND-NOT clears only this bit and leaves the others unchanged.
            blockingJobFlags &= ~SCI_ContinueJobAfterTimeout;
        }
    }

    public boolean getContinueBlockingJobAfterTimeout() {
        return ((blockingJobFlags & SCI_ContinueJobAfterTimeout) > 0);
    }

    /**
     * Set the ReturnBlockingJobUrlContentAsData flag.
     * Setting this flag to true causes the job result URLs fetched from the server to be returned as data.
     * This flag may be useful when the client and server are on different machines and the data are small,
     * it is only usable with blocking jobs. This flag is set to false by default.
     * Clients can explicitly access file results even without calling this method,
     * by using the RemoteFileManager, but that is not as convenient.

     * @param on flag value to set
     */
    public void setReturnBlockingJobUrlContentAsData(boolean on) {
        if (on) {
            blockingJobFlags |= SCI_ReturnJobUrlContentAsData;
        } else {
            // AND-NOT clears only this bit and leaves the others unchanged.
            blockingJobFlags &= ~SCI_ReturnJobUrlContentAsData;
        }
    }

    public boolean getReturnBlockingJobUrlContentAsData() {
        return ((blockingJobFlags & SCI_ReturnJobUrlContentAsData) > 0);
    }

    /**
     * This method calls RunAndPoll2 and throws a PipelinePilotTimeoutException
     * if no result is available when the timeout occurs.
     * If the exception does occur, and it is desired to let the job run to completion,
     * then particular attention must be given to releasing the job with StopJob() and ReleaseJob()
     * in order to avoid server resource leakage.
     * <P>
     * Call run to launch asynchronous (non-blocking) server jobs.
     * To check for completion and get results use:
     * <ul>
     * <li> waitForExitStatus
     * <li> getStatus
     * <li> getJobResults
     * </ul>
     *
     * @param timeoutMillis the number of milliseconds to wait before aborting the method, or 0 if a meaningful timeout cannot be specified (caution is required).
     * @return The JobResult object
     * @throws PipelinePilotException
     */
    public JobResult runAndPoll(long timeoutMillis) throws PipelinePilotException, PipelinePilotTimeoutException {
        // A null result from runAndPoll2 means the job was still Running when the timeout expired.
        JobResult result = runAndPoll2(timeoutMillis);
        if (result == null) {
            throw new PipelinePilotTimeoutException("timeout value (" + timeoutMillis + " ms) exceeded");
        }
        return result;
    }

    /**
     * This method runs a component, blocks until the run is complete or the timeout has expired, and returns results if the run succeeds or null if it times out.
     *
     * @param timeoutMillis -- the number of milliseconds allowed to pass before the method returns null.
     *                      In typical usage it is best to select a timeout value of several minutes (>180000)
     * @return The JobResult object, or null on timeout.
     * @throws PipelinePilotException An exception is thrown only when an error occurs server-side. In the case of a timeout, null is returned.
     */
    public JobResult runAndPoll2(long timeoutMillis) throws PipelinePilotException {
        JobResult result = null;
        try {
            run();
            // On timeout this returns the last non-exit status rather than throwing.
            JobStatus status = waitForExitStatus2(timeoutMillis);

            // Null is returned for any status that is not an exit status, which means a timeout.
            // A Stopped or NoServerProcessFound exit reaches the last branch and throws.
            if (JobStatus.Finished.equals(status)) {
                result = getJobResults();
            } else if (status != null && status.isError()) {
                // will throw error
                raiseError();
            } else if (!status.isExitStatus()) {
                // timed out before an exit status: null is returned

            } else {
                throw new PipelinePilotException("Unknown exit status " + status.toString());
            }

        } catch (Exception e) {
            // Errors thrown by raiseError above also pass through handleException.
            PipelinePilotException.handleException(e, "Unexpected error occurred in run method");
        }

        return result;
    }


    /**
     * Returns a JobResult instance that represents the results from the server run.
     * To get a global result, possibly call getWebExportResult(globalName) on the JobResult object.
     *
     * @return A JobResult instance.
     * @throws PipelinePilotException
     */
    public JobResult getJobResults() throws PipelinePilotException {

        // Results are fetched at most once per run and only after an exit status. Before that,
        // null is returned.
        if (legacyResults == null) {

            // The status is null after deserialization, so it is queried once here. A non-null
            // cached status is not refreshed, so a job last seen Running gives null until
            // getStatus or waitForExitStatus is called.
            if (this.status == null) {
                this.getStatus();
            }

            if (this.status != null && this.status.isExitStatus()) {

                try {
                    legacyResults = handleFinished(runner.getJobResults(getJobId()));
                } catch (Exception e) {
                    PipelinePilotException.handleException(e, "Error occurred while retrieving job results");
                }
            }

        }
        return legacyResults;
    }

    /**
     * Returns a JobResult instance that represents the results from a completed run.
     * To get a global result, possibly call JobResult::getWebExportResult(globalName) on the JobResult object.
     *
     * @param legacyResultsOkay -- if the server returns no results map,
     *                          then the only way to get the data is for the job ID to still be active,
     *                          so that job data can be obtained as files.
     *                          In this case, if legacyResultsOkay is false, then this method returns null;
     *                          if legacyResultsOkay is true, then this method returns the results in the legacy (non-blocking) manner.
     * @return A JobResult instance.
     * @throws PipelinePilotException
     */
    public JobResult getJobResults2(boolean legacyResultsOkay) throws PipelinePilotException {

        // Only the cached status is consulted here, with no refresh. Without an exit status, null
        // is returned.
        if (results == null && status != null && status.isExitStatus()) {
            try {
                Map resultMap = runner.getJobResults2(getJobId());

                if (resultMap == null) {
                    //fall back to getJobResults if the results did not come back.
                    if (!legacyResultsOkay) {
                        // results stays null, so a later call with true can still fall back to the
                        // legacy path.
                        return null;
                    }

                    return getJobResults();
                }

                results = handleFinished(resultMap);
            } catch (Exception e) {
                PipelinePilotException.handleException(e, "Error occurred while retrieving job results");
            }

        }
        return results;
    }

    /**
     * Returns a String array whose elements represent the error messages from the server run.
     * The messages are a result named "ErrorText."
     *
     * @return A String array of messages.
     * @throws PipelinePilotException
     */
    public String[] getErrorMessages() throws PipelinePilotException {

        String jobId = getJobId();
        // Messages are computed once per run, only after an exit status. run() clears them.
        if (errors == null && status != null && status.isExitStatus()) {
            if (results != null) {
                // taken from the cached results
                errors = results.getWebExportResultArray("ErrorText");

            } else if (jobId != null) {

                try {
                    errors = PipelinePilotServer.checkEmptyStringArray(runner.getJobErrors(jobId));
                } catch (Exception e) {
                    // A fetch failure becomes a message instead of an exception, so raiseError
                    // still has text to report.
                    errors = new String[]{"Error details were available on the client and could not be fetched from the server due to: " + e.getMessage()};
                }
            } else {
                errors = new String[]{"Error details were not available on the client because both the results and the jobID are null"};
            }
        }

        return errors;
    }


    /**
     * This method returns the last status message sent by the server to the ProgressMsg web port (used for asynchronous jobs).
     *
     * @return Last progress message, or null if there is none.
     * @throws PipelinePilotException
     */
    public String getStatusMessage() throws PipelinePilotException {

        // Both output-count arrays must carry this marker in their first entry before the first
        // component ID is read as a message.
        final int SCI_ProgressMsgID = -9999;

        String jobId = getJobId();
        if (jobId == null) {
            return null;
        }

        try {
            JobData jobData = runner.getJobStatistics(jobId);

            // a progress message is flagged by the marker in the first entry of both output counts,
            // with the message held in the first component ID
            int[] numOuts = jobData.getNumOutsFalse();
            if (numOuts == null || numOuts.length <= 0 || numOuts[0] != SCI_ProgressMsgID) {
                return null;
            }
            numOuts = jobData.getNumOutsTrue();
            if (numOuts == null || numOuts.length <= 0 || numOuts[0] != SCI_ProgressMsgID) {
                return null;
            }
            // The ID array is assumed non-empty. An indexing failure goes to handleException.
            return jobData.getComponentIDs()[0];

        } catch (Exception e) {
            PipelinePilotException.handleException(e, "Error occurred while getting status messages");
        }

        return null;
    }


    /**
     * Returns an array of ParameterInfo.
     * Analogous to Component Viewer for the protocol instance for this Job object.
     *
     * @return Returns an array of ParameterInfo.
     * @throws PipelinePilotException
     */
    public ParameterInfo[] getProtocolParameterInfo() throws PipelinePilotException {
        ComponentInfo cInfo = getComponentInfo();
        if (cInfo != null) {
            return cInfo.getParameters();
        }
        return null;
    }

    /**
     * This is fixed text and makes no remote call.
     */
    public String getLog() {

        // getting log from server is no longer supported
        return "The run log is no longer available.";
    }


    public int getPollIntervalMillis() {
        return pollIntervalMillis;
    }

    public void setPollIntervalMillis(int pollIntervalMillis) {
        // There is no upper bound. For example, 20 or 0 becomes 100.
        if (pollIntervalMillis < MINIMUM_POLL_INTERVAL_MILLIS) {
            pollIntervalMillis = MINIMUM_POLL_INTERVAL_MILLIS;
        }

        this.pollIntervalMillis = pollIntervalMillis;
    }

    /**
     * This method polls the server (with sleep periods in between)
     * until the server returns an exit status, or the method throws a PipelinePilotTimeoutException
     * when the timeout occurs.
     *
     * @param timeoutMillis the number of milliseconds to wait before aborting the method and throwing a PipelinePilotTimeoutException,
     *                      or 0 if a meaningful timeout cannot be specified (caution is required).
     * @return the job status.
     * @throws PipelinePilotException
     */
    public JobStatus waitForExitStatus(long timeoutMillis) throws PipelinePilotException, PipelinePilotTimeoutException {
        JobStatus status = waitForExitStatus2(timeoutMillis);
        // A non-exit status here means the timeout expired or the wait was interrupted.
        if (!status.isExitStatus()) {
            throw new PipelinePilotTimeoutException("timeout value (" + timeoutMillis + " ms) exceeded");
        }
        return status;
    }

    /**
     * This method polls the server (with sleep periods in between)
     * until the server returns an exit status, or the method times out
     * in which case it just returns the last (non-exit) status value it got.
     * An interrupt of the waiting thread ends the wait the same way, and the thread stays interrupted.
     *
     * @param timeoutMillis the number of milliseconds to wait before aborting the method,
     *                      or 0 if a meaningful timeout cannot be specified (caution is required).
     * @return the job status. If not an exit status, the job timed out or the wait was interrupted.
     * @throws PipelinePilotException
     */
    public JobStatus waitForExitStatus2(long timeoutMillis) throws PipelinePilotException {
        // The reference time is taken before the first status call, so remote latency counts
        // against the timeout.
        long referenceTime = System.currentTimeMillis();
        status = getStatus();

        // Unknown is rejected, whether it comes from init() or from a server code that
        // getRunStatusFromProcessorState does not map. A job stuck in that state would otherwise
        // be polled until the timeout, or forever with 0.
        if (status.equals(JobStatus.Unknown)) {
            throw new PipelinePilotException("Job has not been launched.");
        }

        boolean isTimedOut = false;

        while (!status.isExitStatus() && !isTimedOut) {
            long elapsedTime = (System.currentTimeMillis() - referenceTime);

            // A timeout of 0 disables the limit. The check runs before each sleep, so the wait can
            // overrun by up to one poll interval plus one status call. For example, with a 1200 ms
            // timeout and 500 ms polling, checks fall near 0, 500, 1000 and 1500 ms, and the
            // method returns near 1500.
            isTimedOut = (timeoutMillis != 0) && elapsedTime >= timeoutMillis;

            if (!isTimedOut) {
                try {
                    Thread.sleep(this.pollIntervalMillis);
                } catch (InterruptedException e) {
                    // The interrupt is kept for the caller, and the wait ends with the last status.
                    Thread.currentThread().interrupt();
                    isTimedOut = true;
                }

                // getStatus also updates the status field, so other methods see the polled value.
                status = getStatus();
            }

        }

        return status;
    }

    private JobResult handleFinished(Map runnerResults) throws PipelinePilotException {
        // The JobResult shares protocolParameterValues without a copy.
        return new JobResult(protocolParameterValues, runnerResults, getRunDirectoryURL());

    }

    private String getRunDirectoryURL() throws PipelinePilotException {
        String jobId = getJobId();
        // A null run directory makes JobResult leave "$(RunDirectory)" unreplaced.
        if (jobId == null || server == null) {
            return null;
        }

        String userTemp = server.getUserTempFolder();
        if (userTemp == null) {
            return null;
        }
        return userTemp + "/" + jobId;
    }

    private void raiseError() throws PipelinePilotException {
        // raiseError is called only after an error status, which is also an exit status, so
        // getErrorMessages does not skip computing.
        String[] errors = getErrorMessages();

        StringBuffer errorMsg = new StringBuffer();
        for (int i = 0; i < errors.length; i++) {
            errorMsg.append(errors[i]);
            errorMsg.append(System.getProperty("line.separator"));
        }
        this.errors = errors;
        // This always throws. The messages are joined with the platform line separator and also
        // attached to the exception.
        throw new PipelinePilotException("Error during job run: " + errorMsg, errors);
    }

    private String generateUniqueTempFolderName() {
        // This is the current millisecond count followed by one random digit. For example, 123456
        // and 7 give "1234567", so only ten names are possible per millisecond.
        String temp = String.valueOf(System.currentTimeMillis());
        temp += new Random().nextInt(10);

        return temp;
    }

    /**
     * Terminates the specified job. Note that calling StopJob is not necessary after calling ReleaseJob, since ReleaseJob stops the job immediately if it is still running.
     *
     * @throws PipelinePilotException
     */
    public void stopJob() throws PipelinePilotException {
        String jobId = getJobId();
        try {
            // Without a job id this does nothing. It does not release the job or clear the id.
            if (jobId != null) {
                runner.stopJob(jobId);
            }
        } catch (Exception e) {
            PipelinePilotException.handleException(e, "Error occurred while stopping job: " + jobId);
        }
    }


    /**
     * Terminates the specified job immediately if it is still running.
     * This method also allows the server to terminate any processing that it still owns, removing log files and temporary data. Because of this behavior, you must collect all the job results that you will need before calling ReleaseJob.
     * If the Job has no job ID, only the legacy temp folder, if any, is removed.
     * To allow the Garbage Collector to remove the reference on the server, it is also a good idea to actually null the reference to Job when it's not needed anymore.
     *
     * @throws PipelinePilotException
     */
    public void releaseJob() throws PipelinePilotException {
        String jobId = getJobId();
        try {
            if (jobId != null) {
                IRunner tempRunner = null;

                if (server != null) {
                    // The runner cached for this id is preferred over this.runner, and removing it
                    // also drops the cache entry.
                    tempRunner = server.removeRunnerFromCache(jobId);
                }

                if (tempRunner != null) {
                    tempRunner.releaseJob(jobId);
                } else {
                    runner.releaseJob(jobId);
                }

                // The id is cleared only after a successful remote release. If the release throws,
                // the id is kept.
                this.jobId = null;

            }

            //only the client method setInputFileOnClient can set this.
            if (legacyTempFolder != null) {
                if (server != null) {
                    // Without a server reference, the folder reference is dropped but the folder
                    // is not deleted.
                    server.getRemoteFileManager().deleteFile(legacyTempFolder);
                }
                legacyTempFolder = null;
            }
        } catch (Exception e) {
            String error = "Error occurred while releasing job: ";
            if (getJobId() != null) {
                error = error.concat(jobId);
            } else {
                error = "Error deleting the legacy temp folder";
            }
            PipelinePilotException.handleException(e, error);
        }
    }

    static Map convertNVPArrayToMap(NameValuePair[] nvpArray) {
        // A null array gives an empty map, so JobResult lookups return null instead of failing.
        if (nvpArray == null) {
            return new HashMap(0);
        }
        HashMap results = new HashMap(nvpArray.length);
        for (int i = 0; i < nvpArray.length; i++) {
            // With duplicate names, the later entry wins.
            results.put(nvpArray[i].getName(), nvpArray[i].getValues());
        }
        return results;
    }

}
