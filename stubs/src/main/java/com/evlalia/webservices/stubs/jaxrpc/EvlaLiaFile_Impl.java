package com.evlalia.webservices.stubs.jaxrpc;

import com.evlalia.webservices.stubs.StubTransport;

/**
 * Stand-in for the generated service class of the same name: it hands out a stub whose calls go
 * to the workflow server through StubTransport (written for this project; see stubs/ in the README).
 */
public class EvlaLiaFile_Impl {

    public EvlaLiaFile_Impl() {
    }

    public EvlaLiaFilePortType getEvlaLiaFile() {
        return (EvlaLiaFilePortType) StubTransport.newStub(EvlaLiaFilePortType.class);
    }
}
