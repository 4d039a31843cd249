package com.evlalia.webservices.stubs.server;

/**
 * Test helper: registers a component in a stand-in directly, for the stand-in modes (4.5) where the
 * library has no registration call.
 */
public final class StandInAccess {

	private StandInAccess() {
	}

	public static void register(StandInServer server, String user, String password, String folder, String xml) throws Exception {
		String sessionID = server.login(user, password);
		server.xmldb.createFolder(sessionID, folder);
		server.xmldb.registerComponent(sessionID, folder, xml.getBytes("UTF-8"));
	}
}
