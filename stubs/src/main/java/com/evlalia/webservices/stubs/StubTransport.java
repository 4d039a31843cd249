package com.evlalia.webservices.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.rpc.Stub;
import javax.xml.rpc.holders.Holder;

/**
 * Stand-in for the web-service call layer of the workflow server's client stubs (written for this
 * project; see stubs/ in the README). A stub is a dynamic proxy implementing a port type and
 * javax.xml.rpc.Stub; each port-type call is one HTTP POST to the stub's endpoint address.
 *
 * The wire format lives here alone, for the client and the stand-in server both:
 * request: an object stream holding the port type's class name (UTF), the method name (UTF) and
 * the arguments (Object[]), each Holder sent as its value.
 * reply: an object stream holding a failed flag (boolean), then the result or a RemoteException
 * carrying the server's message, then the holders' new values (Object[], null where an argument
 * is no holder).
 */
public final class StubTransport implements InvocationHandler {

    private final Map properties = new HashMap();

    private StubTransport() {
    }

    /** Makes a stub for the port type; its endpoint is set through Stub._setProperty. */
    public static Object newStub(Class portType) {
        return Proxy.newProxyInstance(portType.getClassLoader(), new Class[] {portType, Stub.class},
                new StubTransport());
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Stub.class) {
            return invokeStub(method.getName(), args);
        }
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0])
                    : method.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(proxy))
                    : "stub of " + method.getDeclaringClass().getName();
        }
        if (args == null) {
            args = new Object[0];
        }
        Object[] sent = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            sent[i] = args[i] instanceof Holder ? getHolderValue((Holder) args[i]) : args[i];
        }
        String endpoint = (String) properties.get(Stub.ENDPOINT_ADDRESS_PROPERTY);
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(endpoint).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-java-serialized-object");
            OutputStream out = http.getOutputStream();
            writeCall(out, method.getDeclaringClass().getName(), method.getName(), sent);
            out.close();
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                InputStream err = http.getErrorStream();
                String message = err == null ? "" : new String(readAll(err), "UTF-8");
                throw new RemoteException("HTTP " + http.getResponseCode() + " from " + endpoint
                        + (message.length() > 0 ? ": " + message : ""));
            }
            ObjectInputStream in = new ObjectInputStream(http.getInputStream());
            boolean failed = in.readBoolean();
            Object result = in.readObject();
            Object[] holderValues = (Object[]) in.readObject();
            in.close();
            if (failed) {
                throw new RemoteException(((Throwable) result).getMessage());
            }
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Holder) {
                    setHolderValue((Holder) args[i], holderValues[i]);
                }
            }
            return result;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException(e.toString());
        }
    }

    private Object invokeStub(String name, Object[] args) {
        if (name.equals("_setProperty")) {
            properties.put(args[0], args[1]);
            return null;
        }
        if (name.equals("_getProperty")) {
            return properties.get(args[0]);
        }
        // _getPropertyNames
        return properties.keySet().iterator();
    }

    /** Writes a call: port type name, method name, arguments. */
    public static void writeCall(OutputStream out, String portType, String method, Object[] args) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeUTF(portType);
        oos.writeUTF(method);
        oos.writeObject(args);
        oos.flush();
    }

    /** Reads a call written by writeCall: {port type name, method name, Object[] arguments}. */
    public static Object[] readCall(InputStream in) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(in);
        return new Object[] {ois.readUTF(), ois.readUTF(), ois.readObject()};
    }

    /** Writes a reply: the result, or the failure's message, and the holders' new values. */
    public static void writeReply(OutputStream out, Object result, Throwable failure, Object[] holderValues) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeBoolean(failure != null);
        oos.writeObject(failure != null ? new RemoteException(String.valueOf(failure.getMessage())) : result);
        oos.writeObject(holderValues);
        oos.flush();
    }

    /** Gets a javax.xml.rpc holder's public value field. */
    public static Object getHolderValue(Holder holder) throws ReflectiveOperationException {
        return holder.getClass().getField("value").get(holder);
    }

    /** Sets a javax.xml.rpc holder's public value field. */
    public static void setHolderValue(Holder holder, Object value) throws ReflectiveOperationException {
        holder.getClass().getField("value").set(holder, value);
    }

    /** Reads a stream to its end. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
