/*
 * Declares the one call through which a login provider is set up from a security package URL
 * string.
 */
package com.evlalia.proxy.ssl;

public interface SecureLoginProvider {
    public void setupSecureLoginProvider(String securityPackageURL);
}
