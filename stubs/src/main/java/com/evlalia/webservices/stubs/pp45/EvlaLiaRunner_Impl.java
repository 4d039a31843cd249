package com.evlalia.webservices.stubs.pp45;

import com.evlalia.webservices.stubs.StubTransport;

/**
 * Stand-in for the generated service class of the same name: it hands out a stub whose calls go
 * to the workflow server through StubTransport (written for this project; see stubs/ in the README).
 */
public class EvlaLiaRunner_Impl {

    public EvlaLiaRunner_Impl() {
    }

    public EvlaLiaRunnerPortType getEvlaLiaRunner() {
        return (EvlaLiaRunnerPortType) StubTransport.newStub(EvlaLiaRunnerPortType.class);
    }
}
