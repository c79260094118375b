/*
 * Fixed eight-byte header for messages sent from the backend to the frontend, read through a
 * big-endian ByteBuffer wrapped around its own array. The short at offset 0 holds the message
 * type, and each is* method compares it with one TYPE code, so for any header at most one of them
 * returns true. The int at offset 4 is read as a connection ID, and the short at offset 6 is read
 * as an error code.
 */
package com.braredex.invitt.portforward;

import java.nio.ByteBuffer;

public class BackendToFrontendHeader extends PortForwardHeader {
	/**
	 * Two bytes of type, then two bytes that this class never reads, then four bytes read as the
	 * connection ID.
	 */
	public static final int HEADER_SIZE = 8;

	/**
	 * Error codes that getError may return; errorAsString turns each one into text.
	 */
	public final static int ERROR_BIND = 1;

	public final static int ERROR_BIND_PORT_TOO_HIGH = 2;

	public final static int ERROR_BIND_PORT_TOO_LOW = 3;

	public static final int ERROR_SEND_INVITT_FAILED = 4;

	/**
	 * Type codes for offset 0, numbered separately for each direction, so the same name can carry
	 * a different value in FrontendToBackendHeader; for example, the server IP list is 11 here and
	 * 12 there.
	 */
	public final static short TYPE_ACCEPT = 1;
	public final static short TYPE_DISCONNECT = 2;
	public final static short TYPE_DATA = 3;
	public final static short TYPE_ERROR = 4;
	public final static short TYPE_BIND_SUCCESSFULL = 5;
	public final static short TYPE_INVITT_REPLY = 6;
	public final static short TYPE_PROTOCOL_VERSION_ACCEPTED = 7;
	public final static short TYPE_PROTOCOL_VERSION_REJECTED = 8;
	public final static short TYPE_PING_REPLY = 9;
	public final static short TYPE_LATEST_VERSION = 10;
	public final static short TYPE_INVITT_SERVER_IP_LIST = 11;
	public final static short TYPE_DISTRIBUTION_SERVER_IP = 12;
	public final static short TYPE_INVITT_CONNECTION_URL = 13;
	public final static short TYPE_URL_TO_DISPLAY = 14;
	public final static short TYPE_URL_TO_DISPLAY_AT_DISCONNECT = 15;
	public final static short TYPE_DISCONNECT_AND_DISPLAY_URL = 16;

	public BackendToFrontendHeader() {
		super();
		// Sized to exactly the header, so the absolute-index reads at offsets 0, 4 and 6 stay
		// within the array.
		data = new byte[HEADER_SIZE];
		buff = ByteBuffer.wrap(data);
	}

	public boolean isAcceptNotification() {
		if (buff.getShort(0) == TYPE_ACCEPT) {
			return true;
		}
		return false;
	}

	public boolean isInvittServerIPList() {
		if (buff.getShort(0) == TYPE_INVITT_SERVER_IP_LIST) {
			return true;
		}
		return false;
	}
	
	public boolean isInvittConnectionURL() {
		if (buff.getShort(0) == TYPE_INVITT_CONNECTION_URL) {
			return true;
		}
		return false;
	}
	
	
	public boolean isDistributionServerIP() {
		if (buff.getShort(0) == TYPE_DISTRIBUTION_SERVER_IP) {
			return true;
		}
		return false;
	}
	

	public int getConnectionID() {
		return buff.getInt(4);
	}
	
	public boolean isDisconnectNotification() {
		if (buff.getShort(0) == TYPE_DISCONNECT) {
			return true;
		}
		return false;
	}

	public boolean isDataTransfer() {
		if (buff.getShort(0) == TYPE_DATA) {
			return true;
		}
		return false;
	}
	
	public boolean isErrorNotification() {
		if (buff.getShort(0) == TYPE_ERROR) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads bytes 6 and 7, which are also the low half of getConnectionID's int; the short is
	 * sign-extended, so 0xFFFF comes back as -1.
	 */
	public int getError() {
		return buff.getShort(6);		
	}
	
	/**
	 * Example: an error value of 3 gives the below-limit message, while 0 or any value outside 1
	 * to 4 gives "Unknown error".
	 */
	public String errorAsString() {
		String errorMessage = "Unknown error";
		if (getError() == BackendToFrontendHeader.ERROR_BIND) {
			errorMessage = "Unable to bind";
		} else if (getError() == BackendToFrontendHeader.ERROR_BIND_PORT_TOO_HIGH) {					
			errorMessage = "Unable to bind. Requested port above limit.";
		} else if (getError() == BackendToFrontendHeader.ERROR_BIND_PORT_TOO_LOW) {					
			errorMessage = "Unable to bind. Requested port below limit.";
		} else if (getError() == BackendToFrontendHeader.ERROR_SEND_INVITT_FAILED) {					
			errorMessage = "Unable to send Invitt.";
		}
		return errorMessage;
	}
	
	public boolean isBindSuccessfull() {
		if (buff.getShort(0) == TYPE_BIND_SUCCESSFULL) {
			return true;
		}
		return false;
	}
	
	/**
	 * Matches TYPE_INVITT_REPLY, in the same way that isPingNotification matches TYPE_PING_REPLY.
	 */
	public boolean isInvittSentNotification() {
		if (buff.getShort(0) == TYPE_INVITT_REPLY) {
			return true;
		}
		return false;
	}
	
	public boolean isPingNotification() {
		if (buff.getShort(0) == TYPE_PING_REPLY) {
			return true;
		}
		return false;				
	}
	
	public boolean isProtocolVersionAcceptedNotification() {
		if (buff.getShort(0) == TYPE_PROTOCOL_VERSION_ACCEPTED) {
			return true;
		}
		return false;
	}

	public boolean isProtocolVersionRejectedNotification() {
		if (buff.getShort(0) == TYPE_PROTOCOL_VERSION_REJECTED) {
			return true;
		}
		return false;
	}
	
	public boolean isURLToDisplayNotification() {
		if (buff.getShort(0) == TYPE_URL_TO_DISPLAY) {
			return true;
		}
		return false;
	}	
	
	public boolean isURLToDisplayAtDisconnectNotification() {
		if (buff.getShort(0) == TYPE_URL_TO_DISPLAY_AT_DISCONNECT) {
			return true;
		}
		return false;
	}		
	
	public boolean isDisconnectAndDisplayURLNotification() {
		if (buff.getShort(0) == TYPE_DISCONNECT_AND_DISPLAY_URL) {
			return true;
		}
		return false;
	}

	public boolean isLatestVersion() {
		if (buff.getShort(0) == TYPE_LATEST_VERSION) {
			return true;
		}
		return false;
	}	
	
	
}
