/*
 * Fixed eight-byte header for messages sent from the frontend to the backend, read through a
 * big-endian ByteBuffer over its own array. The short at offset 0 is the message type tested by
 * the is* methods, the short at offset 2 is a payload size, and the int at offset 4 is exposed
 * both as a requested port and as additional data.
 */
package com.braredex.invitt.portforward;

import java.nio.ByteBuffer;

public class FrontendToBackendHeader extends PortForwardHeader {
	public static final int HEADER_SIZE = 8;

	/**
	 * Type codes for offset 0, numbered independently of BackendToFrontendHeader.
	 */
	public final static short TYPE_CLOSE = 1;
	public final static short TYPE_BIND = 2;
	/**
	 * TYPE_SHUTDOWN is matched by isShutdownRequest, while TYPE_CLOSE_MULTIPLEXER below is matched
	 * by isShutdownMultiplexerRequest.
	 */
	public final static short TYPE_SHUTDOWN = 3;
	public final static short TYPE_INVITE = 4;
	public final static short TYPE_DATA_SEND = 5;
	public final static short TYPE_CLOSE_UNIPLEXER = 6;
	public final static short TYPE_CLOSE_UNIPLEXER_TUNNEL = 7;
	public final static short TYPE_CLOSE_MULTIPLEXER = 8;
	/**
	 * TYPE_PING and TYPE_LATEST_VERSION have the same values, 9 and 10, as the backend's ping
	 * reply and latest-version codes.
	 */
	public final static short TYPE_PING = 9;
	public final static short TYPE_LATEST_VERSION = 10;
	public final static short TYPE_HANDSHAKE = 11;
	public final static short TYPE_INVITT_SERVER_IP_LIST = 12;
	public final static short TYPE_DISTRIBUTION_SERVER_IP = 13;
	public final static short TYPE_INVITT_CONNECTION_URL = 14;
	public final static short TYPE_INVITT_CLIENT_EDITION = 15;

	public FrontendToBackendHeader() {
		super();
		// Sized to exactly the header, so the absolute reads at offsets 0, 2 and 4 stay within the
		// array.
		data = new byte[HEADER_SIZE];
		buff = ByteBuffer.wrap(data);
	}

	public boolean isCloseRequest() {
		if (buff.getShort(0) == TYPE_CLOSE) {
			return true;
		}
		return false;
	}

	public boolean isBindRequest() {
		if (buff.getShort(0) == TYPE_BIND) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the same bytes, 4 to 7, as getAdditionalData, so both return the same value under two
	 * names.
	 */
	public int requestedPort() {
		return buff.getInt(4);
	}

	public boolean isInviteRequest() {
		if (buff.getShort(0) == TYPE_INVITE) {
			return true;
		}
		return false;
	}

	public boolean isDataSendRequest() {
		if (buff.getShort(0) == TYPE_DATA_SEND) {
			return true;
		}
		return false;
	}
	
	public boolean isCloseUniplexerRequest() {
		if (buff.getShort(0) == TYPE_CLOSE_UNIPLEXER) {
			return true;
		}
		return false;
	}
	
	public boolean isCloseUniplexerTunnelRequest() {
		if (buff.getShort(0) == TYPE_CLOSE_UNIPLEXER_TUNNEL) {
			return true;
		}
		return false;
	}
	
	public boolean isShutdownMultiplexerRequest() {
		if (buff.getShort(0) == TYPE_CLOSE_MULTIPLEXER) {
			return true;
		}
		return false;
	}	
	
	public boolean isShutdownRequest() {
		if (buff.getShort(0) == TYPE_SHUTDOWN) {
			return true;
		}
		return false;
	}		
	
	public int getAdditionalData() {
		return buff.getInt(4);
	}
	
	/**
	 * Signed short, so a stored size above 32767 comes back negative.
	 */
	public short getPayloadSize() {
		return buff.getShort(2);
	}
	
	public boolean isPingRequest() {
		if (buff.getShort(0) == TYPE_PING) {
			return true;
		}
		return false;
	}
	
	public boolean isGetLatestVersionRequest() {
		if (buff.getShort(0) == TYPE_LATEST_VERSION) {
			return true;
		}
		return false;
	}

	public boolean isHandshakeRequest() {
		if (buff.getShort(0) == TYPE_HANDSHAKE) {
			return true;
		}
		return false;
	}
	
	public boolean isDistributionServerIPRequest() {
		if (buff.getShort(0) == TYPE_DISTRIBUTION_SERVER_IP) {
			return true;
		}
		return false;
	}
	
	public boolean isInvittServerIPListRequest() {
		if (buff.getShort(0) == TYPE_INVITT_SERVER_IP_LIST) {
			return true;
		}
		return false;
	}
	
	public boolean isInvittConnectionURLRequest() {
		if (buff.getShort(0) == TYPE_INVITT_CONNECTION_URL) {
			return true;
		}
		return false;
	}
	
	public boolean isInvittClientEditionInformation() {
		if (buff.getShort(0) == TYPE_INVITT_CLIENT_EDITION) {
			return true;
		}
		return false;
	}	
}
