package com.braredex.invitt.portforward.frontend;

import com.braredex.invitt.portforward.FrontendToBackendHeader;
import com.braredex.invitt.portforward.NetworkEventListener;
import com.braredex.invitt.portforward.OpenFilter;
import com.braredex.invitt.portforward.ProtocolVersion;
import com.braredex.invitt.portforward.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The frontend end of a port forwarding system. 
 */
public class ListeningPortForwarder {
	private FrontendMultiplexer forwarder = null;
	private Logger logger = null;
	private Proxy proxy = null;
	private NetworkEventListener[] listeners;
	private static final boolean debugging = false;
	private int remoteListeningPort;
	
    public ListeningPortForwarder() {
    }

	/**
	 * Initialize and start forwarding through a FrontendMultiplexer by calling
	 * <code>forwardListeningPort(...)</code>.
	 * @param localListeningPort local port to forward connections to
	 * @param remoteIP remoteIP to connect to
	 * @param remotePort remotePort to use for the multiplexing connection
	 * @param requestedRemoteListeningPort remote listening port to request
	 * @throws ForwarderException if forwarding could not be set up
	 */
	public ListeningPortForwarder(int localListeningPort, String remoteIP, int remotePort, int requestedRemoteListeningPort) throws ForwarderException {
		forwardListeningPort(localListeningPort, remoteIP, remotePort, requestedRemoteListeningPort);
	}

	/**
	 * Initialize and start forwarding through a FrontendMultiplexer connected to remoteIP:remotePort.
	 * @param localListeningPort local port to forward connections to
	 * @param remoteIP remoteIP to connect to
	 * @param remotePort remotePort to use for the multiplexing connection
	 * @param requestedRemoteListeningPort remote listening port to request
	 * @return remote listening port which has been bound for forwarding
	 * @throws ForwarderException if forwarding could not be set up
	 */
	public int forwardListeningPort(int localListeningPort, String remoteIP, int remotePort, int requestedRemoteListeningPort) throws ForwarderException {
		try {
			SocketChannel sc = null;
			if (proxy == null) {
				InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName(remoteIP), remotePort);
				sc = SocketChannel.open();
				sc.connect(isa);
				sc.socket().setKeepAlive(true);
			} else {
				proxy.connect(remoteIP, remotePort, getForwarder().getBuffer());
				sc = proxy.getChannel();
			}
			getForwarder().setInternalChannel(sc);
			remoteListeningPort = getForwarder().forwardLocalListeningPort(localListeningPort, requestedRemoteListeningPort);
			getForwarder().setListeners(listeners);
			getForwarder().start();
		} catch (Exception e) {
			getLogger().throwing("Unable to forward port.", e.getMessage(), e);
			throw new ForwarderException("Unable to forward port.", e);
		}
		return remoteListeningPort;
	}

	public FrontendMultiplexer getForwarder() {
		if (forwarder == null) {
			forwarder = new FrontendMultiplexer();
		}
		return forwarder;
	}

	public void setForwarder(FrontendMultiplexer forwarder) {
		this.forwarder = forwarder;
	}

	public Logger getLogger() {
		if (this.logger == null) {
			this.logger = Logger.getLogger(this.getClass().getName());
			logger.setLevel(Level.WARNING);
			logger.setFilter(new OpenFilter());
		}
		return this.logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public Proxy getProxy() {
		return proxy;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	public boolean hasValidProperties() {
		//TODO: implement
		return true;
	}

	public void close() {
		if (forwarder != null) {
			forwarder.close();
		}
	}

	/**
	 * Copy-on-write: builds a new array each time so a reader holding the old array is not
	 * disturbed. Null listeners are ignored.
	 */
	public synchronized void addEventListener(NetworkEventListener listener) {
		if (listener != null) {
			NetworkEventListener newList[] = null;
			if (listeners != null) {
				newList = new NetworkEventListener[listeners.length + 1];
			} else {
				newList = new NetworkEventListener[1];
			}
			if (listeners != null && listeners.length > 0) {
				System.arraycopy(listeners, 0, newList, 0, listeners.length);
			}
			newList[newList.length - 1] = listener;
			listeners = newList;
		}
	}

	/**
	 * Rebuilds the array without each matching entry; the loop keeps running over the new, shorter
	 * array, at the index the next entry moved to.
	 */
	public synchronized void removeEventListener(NetworkEventListener listener) {
		if (listener != null) {
			for (int i = 0; listeners != null && i < listeners.length; i++) {
				if (listener.equals(listeners[i])) {
					NetworkEventListener newList[] = new NetworkEventListener[listeners.length - 1];
					if (i > 0) {
						System.arraycopy(listeners, 0, newList, 0, i);
					}
					if (newList.length - i > 0) {
						System.arraycopy(listeners, i + 1, newList, i, newList.length - i);
					}
					listeners = newList;
					i--;
				}
			}
		}
	}

	public void shutdown() {
		close();
	}
	
	/**
	 * @return the remoteListeningPort
	 */
	public int getRemoteListeningPort() {
		return remoteListeningPort;
	}
	
	/**
	 * Send a request to the local backend server to invite a client to connect.
	 * 
	 * @param clientEmail
	 * @param vncPassword
	 * @param userName
	 * @param userEmail
	 * @param clientLocale
	 * @return true if message was sent successfully
	 */
	public boolean sendInviteRequest(String clientEmail, String vncPassword,
			String userName, String userEmail, String clientLocale) {
		String delim = "\n";
		String message = "";
		message += userName + delim;
		message += userEmail + delim;
		message += vncPassword + delim;
		message += clientEmail + delim;
		message += clientLocale + delim;
		
		FrontendToBackendHeader header = new FrontendToBackendHeader();
		header.setMessageID(FrontendToBackendHeader.TYPE_INVITE);
		
		return sendMessage(header, message);
	}
	
	public boolean requestUpdateProdServerList() {
		FrontendToBackendHeader header = new FrontendToBackendHeader();
		header.setMessageID(FrontendToBackendHeader.TYPE_INVITT_SERVER_IP_LIST);
		
		return sendMessage(header, null);
	}
	
	public boolean requestLatestVersion() {
		FrontendToBackendHeader header = new FrontendToBackendHeader();
		header.setMessageID(FrontendToBackendHeader.TYPE_LATEST_VERSION);
		
		return sendMessage(header, null);
	}
	
	public boolean requestInvittConnectionURL() {
		FrontendToBackendHeader header = new FrontendToBackendHeader();
		header.setMessageID(FrontendToBackendHeader.TYPE_INVITT_CONNECTION_URL);
		
		return sendMessage(header, null);
	}
	
	/**
	 * Frame is an 8-byte header followed by the payload. A payload of Short.MAX_VALUE bytes or
	 * more cannot be stated in the header's short size field and is refused. For example, 5
	 * payload bytes give a 13-byte buffer.
	 */
	private boolean sendMessage(FrontendToBackendHeader header, String message) {
		boolean sent = false;
		byte[] bytes = Util.stringToBytes(message);
		int payloadSize = (bytes != null) ? bytes.length : 0;

		if (payloadSize < Short.MAX_VALUE) {
			header.setPayloadSize((short) (payloadSize));
			ByteBuffer buff = ByteBuffer.allocate(FrontendToBackendHeader.HEADER_SIZE + header.getPayloadSize());
			buff.put(header.getInternalData());
			if (bytes != null) {
				buff.put(bytes);
			}
			buff.flip();
			getForwarder().getInternalChannelWriteToken().grab();
			try {
				getForwarder().getInternalChannel().write(buff);
				sent = true;
			} catch (IOException e) {
				getLogger().warning("Unable to send " + header.getMessageID()
						+ " request. Cause: " + e.getMessage());
				sent =  false;
			} finally {
				getForwarder().getInternalChannelWriteToken().release();
			}
		} else {
			// the payload itself may contain a password, so only its size is logged
			getLogger().warning("Unable to send " + header.getMessageID()
					+ " request. Payload far too long. Suggested payload size was: " + payloadSize);
			sent =  false;	
		}
		
		return sent;
	}

	/**
	 * Send a message to the server identifying the version of the client communicating with the server.
	 *  
	 * @param invittEdition
	 * @param invittVersion
	 * @return true if messages were sent successfully
	 */
	public boolean sendClientIdentification(String invittEdition, String invittVersion) {
		boolean sent = false;
		FrontendToBackendHeader header = new FrontendToBackendHeader();
		header.setMessageID(FrontendToBackendHeader.TYPE_HANDSHAKE);
		// The version travels as an int in the header's additional data. The edition string is
		// sent only if that first message succeeds.
		ProtocolVersion ver = new ProtocolVersion(invittVersion);
		header.setAdditionalData(ver.toInt());
		
		sent = sendMessage(header, null);
		if (sent) {
			header = new FrontendToBackendHeader();
			header.setMessageID(FrontendToBackendHeader.TYPE_INVITT_CLIENT_EDITION);
			
			sent = sendMessage(header, invittEdition);
		}
		
		return sent;
	}
}
