package com.evlalia.webservices.stubs.jaxrpc;

/**
 * Stand-in for the web-service stub type of the same name: a plain serializable bean carrying
 * what the workflow server sends or receives. Written for this project; see stubs/ in the README.
 */
public class ServerInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String serverVersion;
    private VersionCompatibility clientCompatibleEnum;
    private VersionComparison versionComparisonEnum;

    public ServerInfo(String serverVersion, VersionCompatibility clientCompatibleEnum, VersionComparison versionComparisonEnum) {
        this.serverVersion = serverVersion;
        this.clientCompatibleEnum = clientCompatibleEnum;
        this.versionComparisonEnum = versionComparisonEnum;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public VersionCompatibility getClientCompatibleEnum() {
        return clientCompatibleEnum;
    }

    public VersionComparison getVersionComparisonEnum() {
        return versionComparisonEnum;
    }
}
