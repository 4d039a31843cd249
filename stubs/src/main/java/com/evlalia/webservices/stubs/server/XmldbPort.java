package com.evlalia.webservices.stubs.server;

import com.evlalia.webservices.stubs.StubTransport;
import com.evlalia.webservices.stubs.jaxrpc.ComponentInfo;
import com.evlalia.webservices.stubs.jaxrpc.ComponentInfo2;
import com.evlalia.webservices.stubs.jaxrpc.EvlaLiaXMLDBPortType;
import com.evlalia.webservices.stubs.jaxrpc.ParameterInfo;
import com.evlalia.webservices.stubs.jaxrpc.ParameterInfo2;

import java.io.ByteArrayInputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the workflow server's component database (written for this project; see stubs/ in
 * the README): an in-memory tree of folders ("/"-separated paths; "Protocols" and "Components" at
 * start) holding registered components.
 *
 * Components are registered from this stand-in's own plain XML: a root element "component", or
 * "protocol" for a protocol, with the attributes name (required), description, comment and usage,
 * holding "parameter" elements with the attributes name (required), type (default String), class
 * (normal, advanced or another word for a hidden parameter; default normal), required,
 * multipleSelect and implementation (true or false; default false) and help, and the child
 * elements value, legalValue and member, each holding one text value. For example:
 * <pre>
 * &lt;protocol name="Echo" description="Echoes its input"&gt;
 *   &lt;parameter name="Text" type="String" class="normal" required="true" help="What to echo"&gt;
 *     &lt;value&gt;hi&lt;/value&gt;&lt;legalValue&gt;hi&lt;/legalValue&gt;
 *   &lt;/parameter&gt;
 * &lt;/protocol&gt;
 * </pre>
 */
class XmldbPort implements EvlaLiaXMLDBPortType {

    /** A registered component. */
    static class Component {
        String name;
        boolean protocol;
        String description, comment, usage;
        List parameters = new ArrayList();
    }

    /** A parameter of a registered component. */
    static class Parameter {
        String name, type, clazz, help;
        boolean required, multipleSelect, implementation;
        String[] values, legalValues, members;
    }

    private final StandInServer server;
    private final TreeSet folders = new TreeSet();
    /** full path to Component */
    private final TreeMap components = new TreeMap();

    XmldbPort(StandInServer server) {
        this.server = server;
        folders.add("");
        folders.add("Protocols");
        folders.add("Components");
    }

    static String normalize(String path) {
        String p = path == null ? "" : path.replace('\\', '/').replaceAll("//+", "/");
        if (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private static String join(String folder, String name) {
        return folder.length() == 0 ? name : folder + "/" + name;
    }

    private static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    private static boolean isInside(String path, String folder) {
        return folder.length() == 0 || path.equals(folder) || path.startsWith(folder + "/");
    }

    private String folder(String path) throws RemoteException {
        String folder = normalize(path);
        if (!folders.contains(folder)) {
            throw new RemoteException("Folder not found: " + path);
        }
        return folder;
    }

    /** Finds a component by its full path, or else by its name. */
    synchronized String componentPath(String pathOrName) throws RemoteException {
        String path = normalize(pathOrName);
        if (components.containsKey(path)) {
            return path;
        }
        for (Iterator i = components.keySet().iterator(); i.hasNext();) {
            String candidate = (String) i.next();
            if (((Component) components.get(candidate)).name.equals(path)) {
                return candidate;
            }
        }
        throw new RemoteException("Component not found: " + pathOrName);
    }

    /** The registered component of that path or name, or null. */
    synchronized Component findComponent(String pathOrName) {
        try {
            return (Component) components.get(componentPath(pathOrName));
        } catch (RemoteException e) {
            return null;
        }
    }

    public String findUser(String sessionID) throws RemoteException {
        return server.user(sessionID);
    }

    public String[] getCalculableProperties(String sessionID) throws RemoteException {
        server.user(sessionID);
        return server.listSetting("calculableProperties");
    }

    public synchronized void createFolder(String sessionID, String path) throws RemoteException {
        server.user(sessionID);
        for (String folder = normalize(path); folder.length() > 0; folder = parentOf(folder)) {
            folders.add(folder);
        }
    }

    public synchronized void deleteFolder(String sessionID, String path, boolean withContents) throws RemoteException {
        server.user(sessionID);
        String folder = folder(path);
        for (Iterator i = folders.iterator(); i.hasNext();) {
            if (isInside((String) i.next(), folder)) {
                i.remove();
            }
        }
        for (Iterator i = components.keySet().iterator(); i.hasNext();) {
            if (isInside((String) i.next(), folder)) {
                i.remove();
            }
        }
        folders.add("");
    }

    public synchronized void moveFolder(String sessionID, String path, String newPath) throws RemoteException {
        server.user(sessionID);
        String folder = folder(path);
        String target = normalize(newPath);
        folder(parentOf(target));
        if (folders.contains(target) || isInside(target, folder)) {
            throw new RemoteException("Cannot move folder " + path + " to " + newPath);
        }
        for (Iterator i = new ArrayList(folders).iterator(); i.hasNext();) {
            String f = (String) i.next();
            if (isInside(f, folder)) {
                folders.remove(f);
                folders.add(target + f.substring(folder.length()));
            }
        }
        for (Iterator i = new ArrayList(components.keySet()).iterator(); i.hasNext();) {
            String c = (String) i.next();
            if (isInside(c, folder)) {
                components.put(target + c.substring(folder.length()), components.remove(c));
            }
        }
    }

    public synchronized void moveComponent(String sessionID, String componentPath, String destinationFolder) throws RemoteException {
        server.user(sessionID);
        String path = componentPath(componentPath);
        Component component = (Component) components.get(path);
        String folder = folder(destinationFolder);
        components.remove(path);
        components.put(join(folder, component.name), component);
    }

    public synchronized String findComponentPath(String sessionID, String componentName) throws RemoteException {
        server.user(sessionID);
        return componentPath(componentName);
    }

    private synchronized String[] names(String path, boolean folderNames, boolean protocolsOnly) throws RemoteException {
        String folder = folder(path);
        List names = new ArrayList();
        for (Iterator i = (folderNames ? folders : components.keySet()).iterator(); i.hasNext();) {
            String p = (String) i.next();
            if (p.length() > 0 && parentOf(p).equals(folder)
                    && (!protocolsOnly || ((Component) components.get(p)).protocol)) {
                names.add(p.substring(p.lastIndexOf('/') + 1));
            }
        }
        return (String[]) names.toArray(new String[0]);
    }

    public String[] getComponentNames(String sessionID, String folder) throws RemoteException {
        server.user(sessionID);
        return names(folder, false, false);
    }

    public String[] getProtocolNames(String sessionID, String folder, int depth) throws RemoteException {
        server.user(sessionID);
        return names(folder, false, true);
    }

    public String[] getFolderNames(String sessionID, String folder) throws RemoteException {
        server.user(sessionID);
        return names(folder, true, false);
    }

    public synchronized ComponentInfo getComponentInfo(String sessionID, String component) throws RemoteException {
        server.user(sessionID);
        return componentInfo(componentPath(component));
    }

    synchronized ComponentInfo componentInfo(String path) {
        Component c = (Component) components.get(path);
        ParameterInfo[] parameters = new ParameterInfo[c.parameters.size()];
        for (int i = 0; i < parameters.length; i++) {
            Parameter p = (Parameter) c.parameters.get(i);
            parameters[i] = new ParameterInfo(p.name, p.help, p.type, p.clazz, p.values, p.legalValues, p.required, p.multipleSelect);
        }
        return new ComponentInfo(path, c.description, c.comment, c.usage, parameters);
    }

    public synchronized ComponentInfo2 getComponentInfo2(String sessionID, String component, int flags) throws RemoteException {
        server.user(sessionID);
        String path = componentPath(component);
        Component c = (Component) components.get(path);
        ParameterInfo2[] parameters = new ParameterInfo2[c.parameters.size()];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = parameterInfo2((Parameter) c.parameters.get(i));
        }
        return new ComponentInfo2(path, c.description, c.comment, c.usage, parameters);
    }

    private static ParameterInfo2 parameterInfo2(Parameter p) {
        return new ParameterInfo2(p.name, p.help, p.type, p.clazz, p.values, p.legalValues, p.required,
                p.multipleSelect, p.members, p.implementation);
    }

    public synchronized ParameterInfo2 findParameterInfo2(String sessionID, String component, String parameterName,
            int parameterType) throws RemoteException {
        server.user(sessionID);
        Component c = (Component) components.get(componentPath(component));
        for (Iterator i = c.parameters.iterator(); i.hasNext();) {
            Parameter p = (Parameter) i.next();
            if (p.name.equals(parameterName)) {
                return parameterInfo2(p);
            }
        }
        return null;
    }

    public synchronized String getXMLDBFolderContents(String sessionID, String path, int recursive) throws RemoteException {
        server.user(sessionID);
        StringBuffer xml = new StringBuffer();
        String folder = folder(path);
        xml.append("<folder name=\"").append(escape(path == null ? "" : path)).append("\">");
        appendContents(xml, folder);
        return xml.append("</folder>").toString();
    }

    private void appendContents(StringBuffer xml, String folder) {
        for (Iterator i = folders.iterator(); i.hasNext();) {
            String f = (String) i.next();
            if (f.length() > 0 && parentOf(f).equals(folder)) {
                xml.append("<folder name=\"").append(escape(f.substring(f.lastIndexOf('/') + 1))).append("\">");
                appendContents(xml, f);
                xml.append("</folder>");
            }
        }
        for (Iterator i = components.keySet().iterator(); i.hasNext();) {
            String c = (String) i.next();
            if (parentOf(c).equals(folder)) {
                xml.append("<item name=\"").append(escape(((Component) components.get(c)).name)).append("\"/>");
            }
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public synchronized String registerComponent(String sessionID, String folder, byte[] componentXML) throws RemoteException {
        server.user(sessionID);
        String target = folder(folder);
        Component component = parse(componentXML);
        String path = join(target, component.name);
        boolean replaced = components.containsKey(path);
        components.put(path, component);
        return (replaced ? "Replaced " : "Registered ") + (component.protocol ? "protocol " : "component ")
                + component.name + " as " + path;
    }

    public String registerComponentZipped(String sessionID, String folder, byte[] zippedXML) throws RemoteException {
        try {
            return registerComponent(sessionID, folder,
                    StubTransport.readAll(new InflaterInputStream(new ByteArrayInputStream(zippedXML))));
        } catch (java.io.IOException e) {
            throw new RemoteException("Cannot inflate the component XML: " + e.getMessage());
        }
    }

    public synchronized void unRegisterComponent(String sessionID, String componentPath) throws RemoteException {
        server.user(sessionID);
        components.remove(componentPath(componentPath));
    }

    private static Component parse(byte[] xml) throws RemoteException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
            Component c = new Component();
            c.name = root.getAttribute("name");
            if (c.name.length() == 0 || !(root.getTagName().equals("component") || root.getTagName().equals("protocol"))) {
                throw new RemoteException("Component XML needs a named component or protocol element");
            }
            c.protocol = root.getTagName().equals("protocol");
            c.description = root.getAttribute("description");
            c.comment = root.getAttribute("comment");
            c.usage = root.getAttribute("usage");
            NodeList parameters = root.getElementsByTagName("parameter");
            for (int i = 0; i < parameters.getLength(); i++) {
                Element e = (Element) parameters.item(i);
                Parameter p = new Parameter();
                p.name = e.getAttribute("name");
                p.type = attribute(e, "type", "String");
                p.clazz = attribute(e, "class", "normal");
                p.help = e.getAttribute("help");
                p.required = "true".equals(e.getAttribute("required"));
                p.multipleSelect = "true".equals(e.getAttribute("multipleSelect"));
                p.implementation = "true".equals(e.getAttribute("implementation"));
                p.values = texts(e, "value");
                p.legalValues = texts(e, "legalValue");
                p.members = texts(e, "member");
                c.parameters.add(p);
            }
            return c;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException("Invalid component XML: " + e.getMessage());
        }
    }

    private static String attribute(Element e, String name, String defaultValue) {
        return e.hasAttribute(name) ? e.getAttribute(name) : defaultValue;
    }

    private static String[] texts(Element e, String tag) {
        NodeList nodes = e.getElementsByTagName(tag);
        String[] texts = new String[nodes.getLength()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = nodes.item(i).getTextContent();
        }
        return texts;
    }
}
