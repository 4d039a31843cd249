package com.evlalia.webservices.stubs.jaxrpc;

/**
 * Stand-in for the web-service stub type of the same name: a plain serializable bean carrying
 * what the workflow server sends or receives. Written for this project; see stubs/ in the README.
 */
public class ParameterInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String help;
    private String type;
    private String _class;
    private String[] values;
    private String[] legalValues;
    private boolean required;
    private boolean multipleSelect;

    public ParameterInfo(String name, String help, String type, String _class, String[] values, String[] legalValues, boolean required, boolean multipleSelect) {
        this.name = name;
        this.help = help;
        this.type = type;
        this._class = _class;
        this.values = values;
        this.legalValues = legalValues;
        this.required = required;
        this.multipleSelect = multipleSelect;
    }

    public String getName() {
        return name;
    }

    public String getHelp() {
        return help;
    }

    public String getType() {
        return type;
    }

    public String get_class() {
        return _class;
    }

    public String[] getValues() {
        return values;
    }

    public String[] getLegalValues() {
        return legalValues;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isMultipleSelect() {
        return multipleSelect;
    }
}
