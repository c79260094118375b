/*
 * Holds one proxy's host, port, user and password as plain mutable fields, each with a getter and
 * a setter; nothing is validated, so a new instance has null strings and port 0.
 */
package com.braredex.invitt;

/**
 * One proxy's settings: host, port, user and password.
 */
public class ProxyConfig {
	private String host;
	private int port;
	private String user;
	private String password;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
