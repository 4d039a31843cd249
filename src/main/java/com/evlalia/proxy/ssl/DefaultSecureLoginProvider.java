package com.evlalia.proxy.ssl;

/**
 * The provider that SecureLoginProviderFactory falls back to. It sets nothing up of its own: for
 * the https endpoint it is given, the JVM's own SSL settings (the standard javax.net.ssl.*
 * properties, such as javax.net.ssl.trustStore) stay in force.
 */
public class DefaultSecureLoginProvider implements SecureLoginProvider {

    public DefaultSecureLoginProvider() { }

    public void setupSecureLoginProvider(String securityPackageURL) {
        // Nothing to do: the JVM's SSL settings already apply to every https connection.
    }
}
