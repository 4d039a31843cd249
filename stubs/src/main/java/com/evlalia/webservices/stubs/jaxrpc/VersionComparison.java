package com.evlalia.webservices.stubs.jaxrpc;

/**
 * Stand-in for the web-service stub type of the same name (written for this project; see stubs/ in
 * the README).
 */
public enum VersionComparison {
    ClientIsNewerThanServer, ClientIsOlderThanServer, ClientIsSameAsServer
}
