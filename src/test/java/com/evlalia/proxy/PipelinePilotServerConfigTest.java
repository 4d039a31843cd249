/*
 * Builds PipelinePilotServerConfig from maps of setting names to one-element String arrays and
 * checks the derived values: the root and SSL root falling back on each other, endpoints built
 * from ROOT, local folders built from LOCALROOT, the blocking timeout read in seconds, the
 * impersonation flag, and keys read in any case.
 */
package com.evlalia.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PipelinePilotServerConfigTest {

	/**
	 * Takes alternating names and values, so config("ROOT", "x") maps ROOT to {"x"}; an odd count
	 * throws ArrayIndexOutOfBoundsException on the last name.
	 */
	private static PipelinePilotServerConfig config(String... namesAndValues) {
		Map map = new HashMap();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			map.put(namesAndValues[i], new String[] {namesAndValues[i + 1]});
		}
		return new PipelinePilotServerConfig(map);
	}

	@Test
	void rootAndSslRootBackEachOther() {
		PipelinePilotServerConfig onlyRoot = config("ROOT", "http://h:1");
		assertEquals("http://h:1", onlyRoot.getSSLRoot());
		// An empty ROOT counts as absent, so getRoot falls back on SSLROOT.
		PipelinePilotServerConfig onlySsl = config("ROOT", "", "SSLROOT", "https://h:2");
		assertEquals("https://h:2", onlySsl.getRoot());
		PipelinePilotServerConfig both = config("ROOT", "http://h:1", "SSLROOT", "https://h:2");
		assertEquals("http://h:1", both.getRoot());
		assertEquals("https://h:2", both.getSSLRoot());
		// A missing setting is reported as the text VALUE_NOT_AVAILABLE, not as null.
		assertEquals("VALUE_NOT_AVAILABLE", config().getRoot());
	}

	@Test
	void endpointsAndTempRootDeriveFromRoot() {
		PipelinePilotServerConfig c = config("ROOT", "http://h:1", "RUNNERENDPOINT", "http://other/run");
		assertEquals("http://h:1/jobs", c.getTempRoot());
		assertEquals("http://h:1/evlalia/file", c.getEvlaLiaFileEndPoint());
		assertEquals("http://h:1/evlalia/xmldb", c.getEvlaLiaXmldbEndPoint());
		// RUNNERENDPOINT overrides the runner endpoint, while the other endpoints are still built
		// from ROOT.
		assertEquals("http://other/run", c.getEvlaLiaRunnerEndPoint());
		assertEquals("http://h:1/evlalia-bin/UploadFile", c.getEvlaLiaUploadEndPoint());
		assertEquals("http://h:1/evlalia-bin/DownloadFile", c.getEvlaLiaDownloadEndPoint());
	}

	@Test
	void localFoldersDeriveFromLocalRoot() {
		PipelinePilotServerConfig c = config("LOCALROOT", "/srv/pp/public");
		// "/srv/pp/public" gives "/srv/pp/web/jobs": the public segment is swapped for web/jobs. A
		// root that does not end in public, such as ".../data", gives VALUE_NOT_AVAILABLE, and
		// JOBSDIRECTORY overrides both.
		assertEquals("/srv/pp/web/jobs", c.getLocalTempRoot());
		assertEquals("/srv/pp/public/users", c.getLocalUsersRoot());
		assertEquals("VALUE_NOT_AVAILABLE", config("LOCALROOT", "/srv/pp/data").getLocalTempRoot());
		assertEquals("/j", config("LOCALROOT", "/srv/pp/public", "JOBSDIRECTORY", "/j").getLocalTempRoot());
		// An empty USERDIRECTORY falls back on LOCALROOT plus "/users", and a trailing slash on
		// LOCALROOT is not doubled.
		assertEquals("/srv/pp/public/users", config("LOCALROOT", "/srv/pp/public", "USERDIRECTORY", "").getLocalUsersRoot());
		assertEquals("/srv/pp/public/users", config("LOCALROOT", "/srv/pp/public/", "USERDIRECTORY", "").getLocalUsersRoot());
	}

	@Test
	void blockingJobTimeoutIsReadInSeconds() {
		// Seconds become milliseconds (30 gives 30000); a value that is not a number, or a missing
		// one, gives 10000.
		assertEquals(30000, config("BLOCKINGJOBTIMEOUT", "30").getBlockingJobTimeoutMillis());
		assertEquals(10000, config("BLOCKINGJOBTIMEOUT", "soon").getBlockingJobTimeoutMillis());
		assertEquals(10000, config().getBlockingJobTimeoutMillis());
	}

	@Test
	void impersonateOnlyForOne() {
		// Only the exact value "1" turns it on; "true" does not.
		assertTrue(config("IMPERSONATE", "1").isAuthenticationOn());
		assertFalse(config("IMPERSONATE", "true").isAuthenticationOn());
		assertFalse(config().isAuthenticationOn());
	}

	@Test
	void keysAreReadInAnyCase() {
		// Names are matched in any case: "root", "ServerVersion" and "serveros" are all found.
		PipelinePilotServerConfig c = config("root", "http://h:1", "ServerVersion", "21.2.0", "serveros", "Linux");
		assertEquals("http://h:1", c.getRoot());
		assertEquals("21.2.0", c.getServerVersion());
		assertEquals("Linux", c.getServerOS());
	}
}
