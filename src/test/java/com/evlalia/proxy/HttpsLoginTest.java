/*
 * Checks a password login against a server that offers an SSL root. The test makes a self-signed
 * localhost key pair with keytool and uses it both as the server's keystore and as the JVM trust
 * store, so that the https handshake can succeed. A recording provider, installed through
 * SecureLoginProviderFactory, shows that the client hands the SSL root to the provider, while the
 * config still reports the plain root and the session can list folders.
 */
package com.evlalia.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlalia.proxy.ssl.DefaultSecureLoginProvider;
import com.evlalia.proxy.ssl.SecureLoginProvider;
import com.evlalia.proxy.ssl.SecureLoginProviderFactory;
import com.evlalia.webservices.stubs.server.StandInServer;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpsLoginTest {

	/** A caller's provider: records the endpoint, then leaves the JVM's SSL settings in force. */
	public static class RecordingProvider implements SecureLoginProvider {
		/**
		 * Static, so the test can read what the instance created from the class name recorded.
		 */
		static String endpoint;

		public void setupSecureLoginProvider(String securityPackageURL) {
			endpoint = securityPackageURL;
			new DefaultSecureLoginProvider().setupSecureLoginProvider(securityPackageURL);
		}
	}

	@TempDir
	File dir;

	@Test
	void passwordLoginSwitchesToTheSslRoot() throws Exception {
		File keystore = new File(dir, "localhost.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
				"-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		// The keystore file must exist before the trust-store properties and the server settings
		// point at it.
		assertEquals(0, keytool.waitFor());
		// These JVM-wide properties are set before any https connection is made, because the
		// default provider that RecordingProvider delegates to leaves them in force.
		System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		Properties settings = StandInTest.settings(new File(dir, "data"));
		settings.setProperty("sslPort", "0");
		settings.setProperty("keystore", keystore.getPath());
		settings.setProperty("keystorePassword", "changeit");
		StandInServer standIn = new StandInServer(settings);
		String root = standIn.start();
		// The factory setting is global, so the finally block restores the default provider for
		// the other tests.
		SecureLoginProviderFactory.setInstanceType(RecordingProvider.class.getName());
		try {
			PipelinePilotServer server = new PipelinePilotServer(root, StandInTest.USER, StandInTest.PASSWORD);
			String sslRoot = server.getServerConfig().getSSLRoot();
			// The port is not fixed here, so only the scheme and host are checked.
			assertTrue(sslRoot.startsWith("https://localhost:"));
			// The provider was handed the https root, not the plain root that the server was
			// constructed with.
			assertEquals(sslRoot, RecordingProvider.endpoint);
			assertEquals(root, server.getServerConfig().getRoot());
			assertEquals(StandInTest.USER, server.getSession().getUser());
			// A successful listing shows the session works after switching to the SSL root.
			assertArrayEquals(new String[] {"Components", "Protocols"}, server.getComponentDatabase().getFolderNamesInFolder(""));
		} finally {
			SecureLoginProviderFactory.setInstanceType(DefaultSecureLoginProvider.class.getName());
			standIn.stop();
		}
	}
}
