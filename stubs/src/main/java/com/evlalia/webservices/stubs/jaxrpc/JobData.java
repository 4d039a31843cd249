package com.evlalia.webservices.stubs.jaxrpc;

/**
 * Stand-in for the web-service stub type of the same name: a plain serializable bean carrying
 * what the workflow server sends or receives. Written for this project; see stubs/ in the README.
 */
public class JobData implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private int[] numOutsTrue;
    private int[] numOutsFalse;
    private String[] componentIDs;

    public JobData(int[] numOutsTrue, int[] numOutsFalse, String[] componentIDs) {
        this.numOutsTrue = numOutsTrue;
        this.numOutsFalse = numOutsFalse;
        this.componentIDs = componentIDs;
    }

    public int[] getNumOutsTrue() {
        return numOutsTrue;
    }

    public int[] getNumOutsFalse() {
        return numOutsFalse;
    }

    public String[] getComponentIDs() {
        return componentIDs;
    }
}
