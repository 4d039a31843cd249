package com.evlalia.webservices.stubs.jaxrpc;

/**
 * Stand-in for the web-service stub type of the same name: a plain serializable bean carrying
 * what the workflow server sends or receives. Written for this project; see stubs/ in the README.
 */
public class JobInfoDetail implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private JobInfo info;

    public JobInfoDetail(JobInfo info) {
        this.info = info;
    }

    public JobInfo getInfo() {
        return info;
    }
}
