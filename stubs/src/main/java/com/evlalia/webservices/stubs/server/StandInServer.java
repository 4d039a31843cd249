package com.evlalia.webservices.stubs.server;

import com.evlalia.webservices.stubs.StubTransport;
import com.evlalia.webservices.stubs.jaxrpc.NameValuePair;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.rpc.holders.Holder;

/**
 * Stand-in for the workflow server (written for this project; see stubs/ in the README). It keeps
 * its state in memory and its files under its data folder, serves the port types through
 * StubTransport's wire format, and the upload, download and run-folder endpoints over plain HTTP,
 * on the loopback address only.
 *
 * Start: java -cp "target/classes:target/dependency/*"
 * com.evlalia.webservices.stubs.server.StandInServer stubs/standin.properties
 */
public class StandInServer {

    final Properties settings;
    final File dataDir;
    final String version;
    final int major;
    private HttpServer http;
    private HttpsServer https;
    private String sslRoot;
    private ExecutorService executor;
    private String root;
    /** session ID to the user as given at login */
    private final Map sessions = new HashMap();
    /** port type class name to its implementation */
    private final Map ports = new HashMap();

    /** the operations that only servers of version 6 and later serve */
    private static final List SIX_ONLY = Arrays.asList(new String[] {"getValidSessionID", "checkClientTypeCompatibility",
            "getConfigurationSettingsSecure", "createJob", "getJobResults2", "launchBlockingJob", "launchJobFromXML",
            "getProtocolNames", "getComponentInfo2", "findParameterInfo2", "getXMLDBFolderContents"});

    final XmldbPort xmldb;
    final RunnerPort runner;

    public StandInServer(Properties settings) throws IOException {
        this.settings = settings;
        dataDir = new File(settings.getProperty("data", "standin-data")).getCanonicalFile();
        version = settings.getProperty("version", "21.2.0");
        major = majorOf(version);
        xmldb = new XmldbPort(this);
        runner = new RunnerPort(this);
        LocatorPort locator = new LocatorPort(this);
        FilePort file = new FilePort(this);
        addPort(locator);
        addPort(xmldb);
        addPort(runner);
        addPort(file);
        addPort(new Pp45Ports(this, locator, file));
    }

    private void addPort(Object port) {
        Class[] types = port.getClass().getInterfaces();
        for (int i = 0; i < types.length; i++) {
            ports.put(types[i].getName(), port);
        }
    }

    /**
     * Starts serving and answers the root URL, http://localhost:port. With the sslPort, keystore
     * and keystorePassword settings it also serves https, as its SSL root.
     */
    public synchronized String start() throws IOException {
        new File(dataDir, "public/users").mkdirs();
        new File(dataDir, "web/jobs").mkdirs();
        executor = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(settings.getProperty("port", "0"))), 0);
        serveOn(http);
        root = "http://localhost:" + http.getAddress().getPort();
        if (settings.getProperty("sslPort") != null) {
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    Integer.parseInt(settings.getProperty("sslPort"))), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            serveOn(https);
            sslRoot = "https://localhost:" + https.getAddress().getPort();
        }
        return root;
    }

    private SSLContext sslContext() throws IOException {
        try {
            char[] password = settings.getProperty("keystorePassword", "").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(settings.getProperty("keystore"));
            try {
                keys.load(in, password);
            } finally {
                in.close();
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot serve https with keystore " + settings.getProperty("keystore") + ": " + e);
        }
    }

    private void serveOn(HttpServer http) {
        http.createContext("/evlalia/", this::serveCall);
        http.createContext("/evlalia-bin/UploadFile", this::serveUpload);
        http.createContext("/evlalia-bin/DownloadFile", this::serveDownload);
        http.createContext("/jobs/", this::serveRunFolderFile);
        http.setExecutor(executor);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            if (https != null) {
                https.stop(0);
            }
            executor.shutdownNow();
            runner.shutdown();
            http = null;
        }
    }

    public String getRoot() {
        return root;
    }

    /** Whether this server's version serves that operation of that port type. */
    boolean serves(String portType, String operation) {
        if (portType.indexOf(".pp45.") >= 0) {
            return major <= 4;
        }
        if (major <= 4) {
            return operation.equals("listMethods") || operation.equals("checkPipelinePilotClientVersion");
        }
        return major >= 6 || !SIX_ONLY.contains(operation);
    }

    /** The names of the operations this server serves. */
    Set operations() {
        TreeSet names = new TreeSet();
        for (Iterator i = ports.keySet().iterator(); i.hasNext();) {
            String portType = (String) i.next();
            try {
                Method[] methods = Class.forName(portType).getMethods();
                for (int j = 0; j < methods.length; j++) {
                    if (serves(portType, methods[j].getName())) {
                        names.add(methods[j].getName());
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return names;
    }

    static int majorOf(String version) {
        try {
            return Integer.parseInt(version.trim().split("\\.")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- sessions ----

    String login(String user, String password) throws RemoteException {
        String bare = bareName(user);
        String[] users = settings.getProperty("users", "").split(",");
        for (int i = 0; i < users.length; i++) {
            int colon = users[i].indexOf(':');
            if (colon > 0 && users[i].substring(0, colon).trim().equals(bare)
                    && users[i].substring(colon + 1).trim().equals(password)) {
                String sessionID = UUID.randomUUID().toString().replace("-", "");
                synchronized (sessions) {
                    sessions.put(sessionID, user);
                }
                new File(dataDir, "public/users/" + bare).mkdirs();
                new File(dataDir, "web/jobs/" + bare).mkdirs();
                return sessionID;
            }
        }
        throw new RemoteException("Login refused: wrong user name or password for user " + user);
    }

    /** The user of a live session as given at login, or null. */
    String userOrNull(String sessionID) {
        synchronized (sessions) {
            return (String) sessions.get(sessionID);
        }
    }

    /** The user of a live session as given at login; refuses any other session ID. */
    String user(String sessionID) throws RemoteException {
        String user = userOrNull(sessionID);
        if (user == null) {
            throw new RemoteException("Session is not valid or has expired: " + sessionID);
        }
        return user;
    }

    static String bareName(String user) {
        return user == null ? "" : user.substring(user.indexOf('\\') + 1);
    }

    // ---- configuration ----

    NameValuePair[] configuration() {
        Map config = new TreeMap();
        config.put("ROOT", root);
        if (sslRoot != null) {
            config.put("SSLROOT", sslRoot);
        }
        config.put("LOCALROOT", path(dataDir) + "/public");
        config.put("SERVERVERSION", version);
        config.put("SERVEROS", settings.getProperty("serverOS", System.getProperty("os.name")));
        config.put("BLOCKINGJOBTIMEOUT", settings.getProperty("blockingJobTimeout", "10"));
        List pairs = new ArrayList();
        for (Iterator i = config.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            pairs.add(new NameValuePair((String) e.getKey(), new String[] {(String) e.getValue()}));
        }
        return (NameValuePair[]) pairs.toArray(new NameValuePair[0]);
    }

    String[] listSetting(String name) {
        String value = settings.getProperty(name, "").trim();
        return value.length() == 0 ? new String[0] : value.split("\\s*,\\s*");
    }

    // ---- files ----

    static String path(File file) {
        return file.getPath().replace('\\', '/');
    }

    /** A server path as a file under the data folder; refuses any other path. */
    File resolve(String serverPath) throws RemoteException {
        try {
            File file = new File(serverPath).getCanonicalFile();
            if (!isInData(file)) {
                throw new RemoteException("Path is outside the server's data folder: " + serverPath);
            }
            return file;
        } catch (IOException e) {
            throw new RemoteException("Bad path " + serverPath + ": " + e.getMessage());
        }
    }

    private boolean isInData(File canonicalFile) {
        return canonicalFile.equals(dataDir) || canonicalFile.getPath().startsWith(dataDir.getPath() + File.separator);
    }

    static byte[] read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return StubTransport.readAll(in);
        } finally {
            in.close();
        }
    }

    static void write(File file, byte[] data, boolean append) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file, append);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    // ---- HTTP ----

    private void serveCall(HttpExchange exchange) throws IOException {
        Object result = null;
        Throwable failure = null;
        Object[] holderValues = null;
        try {
            Object[] call = StubTransport.readCall(exchange.getRequestBody());
            String portType = (String) call[0];
            String methodName = (String) call[1];
            Object[] args = (Object[]) call[2];
            Object port = ports.get(portType);
            Method method = port == null ? null : findMethod(Class.forName(portType), methodName);
            if (method == null || !serves(portType, methodName)) {
                throw new RemoteException("The server (version " + version + ") has no operation " + methodName
                        + " on " + portType);
            }
            Class[] types = method.getParameterTypes();
            for (int i = 0; i < types.length; i++) {
                if (Holder.class.isAssignableFrom(types[i])) {
                    Holder holder = (Holder) types[i].newInstance();
                    StubTransport.setHolderValue(holder, args[i]);
                    args[i] = holder;
                }
            }
            try {
                result = method.invoke(port, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            holderValues = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Holder) {
                    holderValues[i] = StubTransport.getHolderValue((Holder) args[i]);
                }
            }
        } catch (Throwable t) {
            failure = t instanceof RemoteException ? t : new RemoteException(t.toString());
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        StubTransport.writeReply(reply, result, failure, holderValues);
        send(exchange, 200, reply.toByteArray(), null);
    }

    private static Method findMethod(Class portType, String name) {
        Method[] methods = portType.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) {
                return methods[i];
            }
        }
        return null;
    }

    private void serveUpload(HttpExchange exchange) throws IOException {
        try {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim()).getBytes("UTF-8");
            byte[] body = StubTransport.readAll(exchange.getRequestBody());
            Map fields = new HashMap();
            byte[] fileData = null;
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length + 2;
                int next = indexOf(body, delimiter, headersStart);
                if (next < 0) {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes("UTF-8"), headersStart);
                String headers = new String(body, headersStart, headersEnd - headersStart, "UTF-8");
                byte[] data = new byte[next - 2 - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, data, 0, data.length);
                String name = headers.replaceAll("(?s).*?form-data; name=\"([^\"]*)\".*", "$1");
                if (name.equals("file")) {
                    fileData = headers.toLowerCase().contains("content-encoding: deflate")
                            ? StubTransport.readAll(new InflaterInputStream(new ByteArrayInputStream(data)))
                            : data;
                } else {
                    fields.put(name, new String(data, "UTF-8"));
                }
                start = next;
            }
            if (userOrNull((String) fields.get("SID")) == null) {
                send(exchange, 403, "Session is not valid".getBytes("UTF-8"), null);
                return;
            }
            if (fields.get("FileName") == null || fileData == null) {
                send(exchange, 400, "FileName and file are required".getBytes("UTF-8"), null);
                return;
            }
            write(resolve((String) fields.get("FileName")), fileData, false);
            send(exchange, 200, "OK".getBytes("UTF-8"), null);
        } catch (RemoteException e) {
            send(exchange, 403, e.getMessage().getBytes("UTF-8"), null);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void serveDownload(HttpExchange exchange) throws IOException {
        Map query = new HashMap();
        String raw = exchange.getRequestURI().getRawQuery();
        String[] pairs = raw == null ? new String[0] : raw.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                query.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        if (userOrNull((String) query.get("SID")) == null) {
            send(exchange, 403, "Session is not valid".getBytes("UTF-8"), null);
            return;
        }
        File file;
        try {
            file = resolve(String.valueOf(query.get("filename")));
        } catch (RemoteException e) {
            send(exchange, 403, e.getMessage().getBytes("UTF-8"), null);
            return;
        }
        sendFile(exchange, file, "1".equals(query.get("compress")));
    }

    private void serveRunFolderFile(HttpExchange exchange) throws IOException {
        if (userOrNull(exchange.getRequestHeaders().getFirst("X-Pilot-Session")) == null) {
            send(exchange, 403, "Session is not valid".getBytes("UTF-8"), null);
            return;
        }
        String rest = exchange.getRequestURI().getPath().substring("/jobs/".length());
        File file = new File(dataDir, "web/jobs/" + rest).getCanonicalFile();
        if (!isInData(file)) {
            send(exchange, 403, "Path is outside the server's data folder".getBytes("UTF-8"), null);
            return;
        }
        sendFile(exchange, file, false);
    }

    private static void sendFile(HttpExchange exchange, File file, boolean deflate) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, ("No such file: " + file.getName()).getBytes("UTF-8"), null);
            return;
        }
        byte[] data = read(file);
        if (deflate) {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            DeflaterOutputStream out = new DeflaterOutputStream(deflated);
            out.write(data);
            out.close();
            data = deflated.toByteArray();
        }
        send(exchange, 200, data, deflate ? "deflate" : null);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentEncoding) throws IOException {
        if (contentEncoding != null) {
            exchange.getResponseHeaders().set("Content-Encoding", contentEncoding);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        if (args.length > 0) {
            InputStream in = new FileInputStream(args[0]);
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        }
        StandInServer server = new StandInServer(settings);
        System.out.println(server.start());
    }
}
