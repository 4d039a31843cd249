/*
 * Covers the ways PipelinePilotServer gets a session from the server shared through StandInTest:
 * user and password with or without a domain prefix, an existing PipelinePilotSession, or a bare
 * session ID. A stale session is retried with its stored password when it has one, and is
 * otherwise refused as expired. The last test checks the paths and settings that the server config
 * and the server report after login.
 */
package com.evlalia.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class SessionTest extends StandInTest {

	@Test
	void logsIn() throws Exception {
		// The fourth argument is stored as the session's client type.
		PipelinePilotServer server = new PipelinePilotServer(root, USER, PASSWORD, "Tester");
		PipelinePilotSession session = server.getSession();
		assertEquals(root, server.getServer());
		assertEquals(USER, session.getUser());
		assertEquals("Tester", session.getClientType());
		assertTrue(session.getSessionID().length() > 0);
		// Each login opens its own session, so a second login gets a different ID.
		assertNotEquals(session.getSessionID(), login().getSession().getSessionID());
	}

	@Test
	void domainIsKeptInTheUserButNotInItsFolders() throws Exception {
		// In Java, "LAB\\" is one backslash, so the user sent is LAB\jo.
		PipelinePilotServer server = new PipelinePilotServer(root, "LAB\\" + USER, PASSWORD);
		assertEquals("LAB\\" + USER, server.getSession().getUser());
		// The domain is dropped for the temp folder, which ends with the bare user jo.
		assertEquals(root + "/jobs/" + USER, server.getUserTempFolder());
	}

	@Test
	void wrongPasswordIsRefusedWithTheServersReason() {
		PipelinePilotException e = assertThrows(PipelinePilotException.class,
				() -> new PipelinePilotServer(root, USER, "wrong"));
		// The library's own message is general; the server's reason survives only in the cause.
		assertEquals("An error occurred while logging into the server.", e.getMessage());
		assertTrue(e.getCause().getMessage().contains("wrong user name or password"));
	}

	@Test
	void reconnectsWithALiveSession() throws Exception {
		PipelinePilotSession session = login().getSession();
		// Builds a server from an existing session object without logging in again, keeping its
		// ID.
		PipelinePilotServer again = new PipelinePilotServer(session);
		assertEquals(session.getSessionID(), again.getSession().getSessionID());
		assertEquals(USER, again.getSession().getUser());
		// Listing the root folder shows that the reused session works for calls.
		assertNotNull(again.getComponentDatabase().getFolderNamesInFolder(""));
	}

	@Test
	void staleSessionLogsInAgainWithItsPassword() throws Exception {
		PipelinePilotSession session = new PipelinePilotSession();
		session.setServerEndpoint(root);
		session.setUser(USER);
		session.setPassword(PASSWORD);
		// The server does not know "stale", so the constructor falls back to logging in with the
		// stored user and password.
		session.setSessionID("stale");
		PipelinePilotServer again = new PipelinePilotServer(session);
		String id = again.getSession().getSessionID();
		// A new, non-empty ID replaces the stale one.
		assertTrue(id.length() > 0 && !id.equals("stale"));
		assertEquals(USER, again.getSession().getUser());
	}

	@Test
	void staleSessionWithoutPasswordHasExpired() {
		PipelinePilotSession session = new PipelinePilotSession();
		session.setServerEndpoint(root);
		session.setUser(USER);
		// With no password there is nothing to log in again with, so the stale ID ends in an
		// expiry error.
		session.setSessionID("stale");
		PipelinePilotException e = assertThrows(PipelinePilotException.class, () -> new PipelinePilotServer(session));
		assertEquals("Session has expired. Please login with username and password.", e.getMessage());
	}

	@Test
	void connectsWithASessionID() throws Exception {
		String id = login().getSession().getSessionID();
		PipelinePilotServer server = new PipelinePilotServer(root, id);
		assertEquals(USER, server.getSession().getUser());
		assertEquals(id, server.getSession().getSessionID());
		// A stale bare session ID is refused the same way.
		PipelinePilotException e = assertThrows(PipelinePilotException.class, () -> new PipelinePilotServer(root, "stale"));
		assertEquals("Session has expired. Please login with username and password.", e.getMessage());
	}

	@Test
	void readsTheServerConfiguration() throws Exception {
		// Reads the configuration from the root URL alone, without logging in.
		PipelinePilotServerConfig named = PipelinePilotServer.getServerConfigFromNamedServer(root);
		assertEquals(root, named.getRoot());
		assertEquals("21.2.0", named.getServerVersion());

		PipelinePilotServer server = login();
		PipelinePilotServerConfig config = server.getServerConfig();
		// The local root is the data folder with backslashes turned into forward slashes, plus
		// /public; for example, C:\tmp\standin1 becomes C:/tmp/standin1/public.
		String localRoot = data.getPath().replace('\\', '/') + "/public";
		assertEquals(localRoot, config.getLocalRoot());
		assertEquals(root, config.getSSLRoot());
		assertEquals(root + "/evlalia/runner", config.getEvlaLiaRunnerEndPoint());
		// StandInTest sets blockingJobTimeout to 5, which is reported as 5000 milliseconds.
		assertEquals(5000, config.getBlockingJobTimeoutMillis());
		// The server runs in this JVM, so its OS is this machine's os.name.
		assertEquals(System.getProperty("os.name"), config.getServerOS());
		assertEquals(root + "/jobs", server.getServerTempFolder());
		assertEquals(root + "/jobs/" + USER, server.getUserTempFolder());
		assertEquals(localRoot + "/users/" + USER, server.getUserDataFolderName());
		// After login, the user's data folder and local temp folder both exist on disk.
		assertTrue(new File(server.getUserDataFolderName()).isDirectory());
		assertTrue(new File(config.getLocalTempRoot(), USER).isDirectory());
	}
}
