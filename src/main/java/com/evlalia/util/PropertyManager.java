/*
 * Keeps one lazily created, process-wide Properties set that starts from evlalia.properties on the
 * classpath and can take further classpath files, whose keys add to or overwrite earlier ones.
 * getInstance() is the entry point. Values are held as strings and converted by the typed getters,
 * which fall back to a default or null instead of throwing. Loaded file URLs are remembered, so a
 * file already loaded is not read again.
 */
package com.evlalia.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

/**
 * this is a singleton property manager... when a client needs a property they should simply:
 * <ul>
 *    <li>1) call PropertyManager.getInstance()</li>
 *    <li>2) invoke getProperty("somePropertyName")
 * </ul>
 */
public class PropertyManager {
    private final static String defaultPropertyFile = "evlalia.properties";
    private static PropertyManager instance = null;

    private ArrayList loadedBundles = new ArrayList(1);
    private Properties props = new Properties();

    /**
     * A missing evlalia.properties leaves the properties empty rather than failing.
     */
    private PropertyManager() {
        loadFromClasspath(defaultPropertyFile);
    }

    public String getProperty(String propertyName) {
        return props.getProperty(propertyName);
    }

    public static synchronized PropertyManager getInstance() {
        if (instance == null) {
            instance = new PropertyManager();
        }

        return instance;
    }


    /**
     * Returns false when the resource is not on the classpath, and true when it is loaded now or
     * was loaded before. A read failure becomes a RuntimeException, and keys from this file
     * replace equal keys already held.
     */
    public boolean loadFromClasspath(String fileName) {
        boolean success = false;

        ClassLoader loader = this.getClass().getClassLoader();
        URL fileUrl = loader.getResource(fileName);

        if (fileUrl != null) {
            //If the filename has previously been loaded then no need to load it again
            if (loadedBundles.contains(fileUrl)) {
                success = true;
            } else {
                try (InputStream in = fileUrl.openStream()) {
                    props.load(in);
                    loadedBundles.add(fileUrl);
                    success = true;
                } catch (IOException ioex) {
                    throw new RuntimeException("Failed to load properties for filename: " + fileName);
                }
            }
        }
        return success;
    }

    public Object setProperty(final String key, final String value) {
        return props.setProperty(key, value);
    }

    public String remove(final String key) {
        return (String)props.remove(key);
    }

    public int getIntegerValue(String name, int defaultValue) {
        String value = getProperty(name);
        // Missing, empty and non-numeric values all give the default: "42" gives 42, while "4x"
        // gives defaultValue.
        if (value == null || "".equals(value)) {
            return defaultValue;
        } else {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    public Integer getInteger(String name) {
        String value = getProperty(name);
        try {
            // A missing property reaches Integer.valueOf as null, which throws, so it also yields
            // null.
            return Integer.valueOf(value);
        } catch(Exception e) {
            return null;
        }
    }

    public Double getDouble(String name) {
        try {
            // The broad catch also covers the NullPointerException that Double.valueOf throws for
            // a missing property.
            return Double.valueOf(getProperty(name));
        } catch (Exception e) {
            return null;
        }
    }

    public double getDoubleValue(String name, double defaultValue) {
        try {
            return Double.parseDouble(getProperty(name));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public boolean getBooleanValue(String name) {
        return "true".equalsIgnoreCase(getProperty(name));
    }

    public Boolean getBoolean(String name) {
        // Boolean.valueOf gives true only for "true" in any case, with null giving false. This
        // matches getBooleanValue, but boxed.
        return Boolean.valueOf(getProperty(name));
    }
    
    /**
     * Generates a String representation of all property values.
     */
    @Override
    public synchronized String toString()
    {
        return props != null ? props.toString() : "{}";
    }
}
