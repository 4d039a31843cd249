package com.evlalia.proxy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Shortcut class represents a server configuration shortcut name
 */
public class Shortcut {
    private String name, packageName, path;

    Shortcut (String descriptor) throws PipelinePilotException {
        // servershortcuts are in the form of name<path>;<package>;
        Pattern pattern = Pattern.compile("^(.*)<(.*)>;<(.*)>;$");
        Matcher m = pattern.matcher(descriptor);
        if (!m.find())
            throw new PipelinePilotException ("Malformed server shortcut\n");
        name         = m.group (1);
        path         = m.group (2);
        packageName  = m.group (3);
    }
    /** @return Name of the shortcut */
    public String getName() {
        return name;
    }
    /** @return Name of the package associated with shortcut */
    public String getPackageName() {
        return packageName;
    }
    /** @return Path of the shortcut */
    public String getPath() {
        return path;
    }
}
