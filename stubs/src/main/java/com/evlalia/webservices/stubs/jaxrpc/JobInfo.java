package com.evlalia.webservices.stubs.jaxrpc;

/**
 * Stand-in for the web-service stub type of the same name: a plain serializable bean carrying
 * what the workflow server sends or receives. Written for this project; see stubs/ in the README.
 */
public class JobInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String protocolName;
    private java.util.Calendar startDate;
    private java.math.BigDecimal elapsedTime;
    private int statusState;

    public JobInfo(String protocolName, java.util.Calendar startDate, java.math.BigDecimal elapsedTime, int statusState) {
        this.protocolName = protocolName;
        this.startDate = startDate;
        this.elapsedTime = elapsedTime;
        this.statusState = statusState;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public java.util.Calendar getStartDate() {
        return startDate;
    }

    public java.math.BigDecimal getElapsedTime() {
        return elapsedTime;
    }

    public int getStatusState() {
        return statusState;
    }
}
