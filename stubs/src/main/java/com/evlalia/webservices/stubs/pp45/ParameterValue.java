package com.evlalia.webservices.stubs.pp45;

/**
 * Stand-in for the web-service stub type of the same name: a plain serializable bean carrying
 * what the workflow server sends or receives. Written for this project; see stubs/ in the README.
 */
public class ParameterValue implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String[] values;

    public ParameterValue() {
    }

    public ParameterValue(String name, String[] values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }
}
