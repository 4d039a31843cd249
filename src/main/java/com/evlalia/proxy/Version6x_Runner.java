/*
 * Runner proxy for 6.x servers. It compresses protocol XML before launching it, turns parameter
 * maps into NameValuePair arrays for blocking jobs, and turns job results back into a map through
 * Job. Custom serialization stores only the session ID and the runner stub's endpoint address, and
 * on reading it rebuilds a fresh stub from that address. writeObject and readObject must keep the
 * same order of values.
 */
package com.evlalia.proxy;

import com.evlalia.webservices.stubs.jaxrpc.BlockingJobData;
import com.evlalia.webservices.stubs.jaxrpc.NameValuePair;
import com.evlalia.webservices.stubs.jaxrpc.EvlaLiaRunnerPortType;
import com.evlalia.webservices.stubs.jaxrpc.EvlaLiaRunner_Impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.Deflater;

import javax.xml.rpc.Stub;

class Version6x_Runner extends Version5x_Runner implements Serializable{
        
        private static final long serialVersionUID = 555003601L;

        public Version6x_Runner(String endpoint, String _sessionId) {
                super(endpoint, _sessionId);
        }
        
        /**
         * Leaves the session ID null and does not call the parent constructor that takes an
         * endpoint.
         */
        protected Version6x_Runner(){
            sessionID = null;
        }
        
        //overridden: sends the protocol XML deflated
        String launchProtocolFromXML(byte[] xml) throws RemoteException, PipelinePilotException {
             // BEST_SPEED favours fast compression over a small result.
             Deflater deflater = new Deflater(Deflater.BEST_SPEED);
             deflater.setInput(xml);  
             // finish() marks the input complete, which lets finished() become true once every
             // compressed byte has been drained.
             deflater.finish();
             ByteArrayOutputStream output = new ByteArrayOutputStream(2000);                      
             byte [] buffer = new byte [500];
             // Output is drained 500 bytes at a time, and the 2000-byte starting size of the
             // stream is only an initial capacity.
             while (!deflater.finished()){
                 int size = deflater.deflate(buffer);
                 output.write(buffer, 0, size);
             }
             // end() frees the deflater's native memory, which is not released by the loop.
             deflater.end();
             byte[] zippedXML = output.toByteArray();
             // The compressed bytes are sent with null as the second argument and an empty byte
             // array as the last.
             return runner.launchJobFromXML(sessionID, null, zippedXML, new byte [] {});
        }     
        
        // overridden to pass in and return 6.x types and methods
        BlockingJobData launchBlockingJob(String componentNameOrPath, Map inputParams, int timeout_millis, int jobOptionsFlags) throws RemoteException {           
                NameValuePair []nvpIn = convertMapToNVPArray(inputParams);
                return runner.launchBlockingJob(sessionID, componentNameOrPath, nvpIn, timeout_millis, jobOptionsFlags);
        }
        
        private NameValuePair[] convertMapToNVPArray(Map parameterValues){
                // The array has one slot per map entry, and an empty map gives an empty array.
                // Keys must be String and values String[], or the casts below throw
                // ClassCastException.
                NameValuePair[] nvpArray = new NameValuePair [parameterValues.size()];
                Iterator iterator = parameterValues.keySet().iterator();
                int i = 0;
                while(iterator.hasNext()){
                        String key = (String) iterator.next();
                        NameValuePair nvp = new NameValuePair();
                        nvp.setName(key);
                        nvp.setValues((String[])parameterValues.get(key));
                        nvpArray[i] = nvp;
                        i++;
                }
                return nvpArray;
        }
        
        String createJob() throws RemoteException{
            return runner.createJob(sessionID);
        }
        
        Map getJobResults2(String jobID) throws RemoteException {
		// The results come back as name/value pairs, with 0 as the third argument, and Job turns
		// them into a map.
		NameValuePair[] nvpArray = runner.getJobResults2(sessionID, jobID, 0);
                    return Job.convertNVPArrayToMap(nvpArray);
	}

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeObject(sessionID);

            // save the endpoint of the runner so the stub can be rebuilt on deserialization
            Stub stub = (Stub)runner;
            // Only the endpoint address is written, not the stub itself, so the address is the one
            // piece of the stub that survives serialization.
            String endpointToSave = (String)stub._getProperty(Stub.ENDPOINT_ADDRESS_PROPERTY);
             
            out.writeObject(endpointToSave);        
            
        }
    
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // Values are read in the order writeObject wrote them: session ID first, then
            // endpoint.
            sessionID = (String)in.readObject();                
             
            //reinstate the stub from the saved endpoint
            String savedEndpoint = (String)in.readObject();                

            Stub stub = (Stub) new EvlaLiaRunner_Impl().getEvlaLiaRunner();
            stub._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, savedEndpoint);
            runner = (EvlaLiaRunnerPortType) stub;
        }
}
