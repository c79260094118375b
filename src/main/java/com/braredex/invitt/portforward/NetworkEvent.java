package com.braredex.invitt.portforward;

/**
 * Provides information about network events. 
 * <p>
 * An event has a message type, an error code for error messages, 
 * and a detail message that provides some human readable detail.
 *
 */
public class NetworkEvent {

	///////////////////////////////////////////////////
	//////////////   MESSAGES ////////////////////////// 
	/////////////////////////////////////////////////// 
	/**
	 * There was an error condition.
	 */
	public static final int MSG_ERROR = 0;
	
	/**
	 * The socket was successfully connected to the reverse proxy.
	 */
	public static final int MSG_CONNECTED_TO_PROXY = 1;
	
	/**
	 * The socket was successfully disconnected from the reverse proxy.
	 */
	public static final int MSG_DISCONNECTED_FROM_PROXY = 2;
	
	/**
	 * A new certificate has successfully been renewed.
	 */
	public static final int MSG_CERTIFICATE_RENEWED = 5;
	
	/**
	 * The remote port was successfully bound.
	 */
	public static final int MSG_REMOTE_PORT_BOUND = 6;
	
	/**
	 * A remote client connected to the remote port.
	 */
	public static final int MSG_REMOTE_CLIENT_CONNECTED = 7;
	
	/**
	 * A remote client disconnected from the remote port.
	 */
	public static final int MSG_REMOTE_CLIENT_DISCONNECTED = 8;
	
	/**
	 * The notification was successfully sent to the remote client.
	 */
	public static final int MSG_REMOTE_CLIENT_NOTIFICATION_SENT = 9;
	
	/**
	 * The protocol version was rejected.
	 */
	public static final int MSG_VERSION_REJECTED = 10;
	
	/**
	 * Constant describing a successful acquisition of a list of Production servers.
	 */
	public static final int MSG_PROD_SERVER_LIST = 11;
	
	/**
	 * This message constant indicates that a remote user has accepted a 
	 * connection to them, and the detail of this message will contain the Url to their Invitt conference.
	 */
	public static final int MSG_INVITT_CONNECTION_URL = 12;
	
	/**
	 * This message indicates the url that should be displayed in the main portion of the 
	 * user interface.
	 */
	public static final int MSG_URL_TO_DISPLAY = 13;

	/**
	 * This message indicates the url that should be displayed in the main portion of the 
	 * user interface just after disconnecting the current connection.
	 */
	public static final int MSG_URL_TO_DISPLAY_AT_DISCONNECT = 14;

	/**
	 * This message indicates a disconnect should occur, but also to display a URL.
	 */
	public static final int MSG_DISCONNECT_AND_DISPLAY_URL = 15;

	/**
	 * This message contains the most recent, stable version of this software.
	 */
	public static final int MSG_LATEST_VERSION = 16;
	
	//////////////////////////////////////////////////
	//////////////   ERRORS   ///////////////////////// 
	////////////////////////////////////////////////// 
	/**
	 * Returned when the local Remote Access socket server is unreachable.
	 */
	public static final int ERR_UNABLE_TO_CONNECT_TO_LOCAL_SERVER = 1;
	
	/**
	 * Returned when unable to connect to the proxy.
	 */
	public static final int ERR_UNABLE_TO_CONNECT_TO_PROXY = 2;
	
	/**
	 * When a socket channel to the local Remote Access server is 
	 * disconnected unintentionally, this error will be returned.
	 */
	public static final int ERR_DISCONNECTED_FROM_LOCAL_SERVER = 3;
	
	/**
	 * When the socket channel to the remote proxy server has 
	 * not successfully bound itself to a port.
	 */
	public static final int ERR_UNABLE_TO_BIND_REMOTE_PORT = 4;
	
	/**
	 * When the certificate has expired.
	 */
	public static final int ERR_CERTIFICATE_EXPIRED = 5;
	
	/**
	 * When the certificate has been revoked.
	 */
	public static final int ERR_CERTIFICATE_REVOKED = 6;
	
	/**
	 * When the notification to a remote client fails.
	 */
	public static final int ERR_UNABLE_TO_SEND_REMOTE_CLIENT_NOTIFICATION = 7;
	
	/**
	 * General error.
	 */
	public static final int ERR_GENERAL_ERROR = 8;

	/**
	 * Optional human readable text; may be null.
	 */
	private String detailMessage = null;
	/**
	 * Message type, one of the MSG_ constants; -1 until set.
	 */
	private int message = -1;
	/**
	 * Error code, one of the ERR_ constants; stays -1 for events made by message().
	 */
	private int error = -1;
	
	/**
	 * Private so events are built only through errorMessage or message.
	 */
	private NetworkEvent() {
		super();
	}
	
	/**
	 * This static method is used exclusively to create a new Error message.
	 * @param error The error code.
	 * @param detail Additional details.
	 * @return A new network error message.
	 */
	public static NetworkEvent errorMessage(final int error, final String detail) {
		// Error events always have type MSG_ERROR and carry the code in the error field.
		final NetworkEvent msg = new NetworkEvent();
		msg.setMessage(MSG_ERROR);
		msg.setError(error);
		msg.setDetailMessage(detail);
		return(msg);
	}
	
	/**
	 * This static method can be used to create all other messages.
	 * @param message The message type.
	 * @param detail Additional details.
	 * @return A new network message.
	 */
	public static NetworkEvent message(final int message, final String detail) {
		// Leaves the error field at -1; passing MSG_ERROR here gives an error event with no code.
		final NetworkEvent msg = new NetworkEvent();
		msg.setMessage(message);
		msg.setDetailMessage(detail);
		return(msg);
	}

	/**
	 * Gets the detailed message.
	 * @return The detailed message.
	 */
	public String getDetailMessage() {
		return detailMessage;
	}

	/**
	 * @param detailMessage The detailMessage to set.
	 */
	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}

	/**
	 * @return Returns the error.
	 */
	public int getError() {
		return error;
	}

	/**
	 * @param error The error to set.
	 */
	public void setError(int error) {
		this.error = error;
	}

	/**
	 * @return Returns the message.
	 */
	public int getMessage() {
		return message;
	}

	/**
	 * @param message The message to set.
	 */
	public void setMessage(int message) {
		this.message = message;
	}
	

}
