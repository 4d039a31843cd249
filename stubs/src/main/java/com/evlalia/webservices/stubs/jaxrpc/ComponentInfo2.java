package com.evlalia.webservices.stubs.jaxrpc;

/**
 * Stand-in for the web-service stub type of the same name: a plain serializable bean carrying
 * what the workflow server sends or receives. Written for this project; see stubs/ in the README.
 */
public class ComponentInfo2 implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String fullName;
    private String description;
    private String comment;
    private String usage;
    private ParameterInfo2[] parameters;

    public ComponentInfo2(String fullName, String description, String comment, String usage, ParameterInfo2[] parameters) {
        this.fullName = fullName;
        this.description = description;
        this.comment = comment;
        this.usage = usage;
        this.parameters = parameters;
    }

    public String getFullName() {
        return fullName;
    }

    public String getDescription() {
        return description;
    }

    public String getComment() {
        return comment;
    }

    public String getUsage() {
        return usage;
    }

    public ParameterInfo2[] getParameters() {
        return parameters;
    }
}
