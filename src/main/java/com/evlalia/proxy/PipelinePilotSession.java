package com.evlalia.proxy;

/**
 * Holds what is needed to reach a server and to log in to it again: the server endpoint, the
 * user, the client type, the session ID and the password.
 */
public class PipelinePilotSession 
{
	private String serverEndpoint = null;
	private String user = null;
	private String clientType = null;
	private String sessionID = null;
	private String password = null;

	public PipelinePilotSession()
	{
	}

	/**
	 * Copies every field of another session.
	 * @param other The session to copy.
	 */
	public PipelinePilotSession(PipelinePilotSession other)
	{
		serverEndpoint = other.serverEndpoint;
		user = other.user;
		clientType = other.clientType;
		sessionID = other.sessionID;
		password = other.password;
	}

	public String getServerEndpoint() {
		return serverEndpoint;
	}

	public void setServerEndpoint(String serverEndpoint) {
		this.serverEndpoint = serverEndpoint;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Get the user name without a leading domain.
	 * @return The user name after the first backslash, e.g. "jo" for "LAB\jo", or the user as it is.
	 */
	public String getUserWithoutDomain() {
		if (user == null) {
			return null;
		}
		return user.substring(user.indexOf('\\') + 1);
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
