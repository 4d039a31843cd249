/*
 * Holds one shared SecureLoginProvider, which is created lazily as a DefaultSecureLoginProvider
 * unless setInstanceType has already replaced it by reflection. Both methods lock on the class.
 */
package com.evlalia.proxy.ssl;

public class SecureLoginProviderFactory {
    private static SecureLoginProvider instance = null;

    private SecureLoginProviderFactory() { }

    public static synchronized SecureLoginProvider getInstance() {

        if (instance == null)
            instance = new DefaultSecureLoginProvider();

        return instance;
    }

    public static synchronized void setInstanceType(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Class clazz = Class.forName(className);

        // This replaces any existing instance at once. The named class needs an accessible
        // no-argument constructor.
        instance = (SecureLoginProvider) clazz.newInstance();
    }
}
