package com.evlalia.webservices.stubs.jaxrpc;

/**
 * Stand-in for the web-service stub type of the same name: a plain serializable bean carrying
 * what the workflow server sends or receives. Written for this project; see stubs/ in the README.
 */
public class BlockingJobData implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String jobID;
    private int status;
    private int responseFlags;
    private NameValuePair[] runResults;

    public BlockingJobData(String jobID, int status, int responseFlags, NameValuePair[] runResults) {
        this.jobID = jobID;
        this.status = status;
        this.responseFlags = responseFlags;
        this.runResults = runResults;
    }

    public String getJobID() {
        return jobID;
    }

    public int getStatus() {
        return status;
    }

    public int getResponseFlags() {
        return responseFlags;
    }

    public NameValuePair[] getRunResults() {
        return runResults;
    }
}
