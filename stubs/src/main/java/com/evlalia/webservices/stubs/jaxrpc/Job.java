package com.evlalia.webservices.stubs.jaxrpc;

/**
 * Stand-in for the web-service stub type of the same name: a plain serializable bean carrying
 * what the workflow server sends or receives. Written for this project; see stubs/ in the README.
 */
public class Job implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String jobID;
    private String jobHostEndPoint;

    public Job(String jobID, String jobHostEndPoint) {
        this.jobID = jobID;
        this.jobHostEndPoint = jobHostEndPoint;
    }

    public String getJobID() {
        return jobID;
    }

    public String getJobHostEndPoint() {
        return jobHostEndPoint;
    }
}
