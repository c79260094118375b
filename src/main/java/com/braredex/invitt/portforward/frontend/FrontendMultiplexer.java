package com.braredex.invitt.portforward.frontend;

import com.braredex.invitt.portforward.BackendToFrontendHeader;
import com.braredex.invitt.portforward.ChannelStore;
import com.braredex.invitt.portforward.DataPump;
import com.braredex.invitt.portforward.FrontendToBackendHeader;
import com.braredex.invitt.portforward.IntervalDaemon;
import com.braredex.invitt.portforward.InvalidHeaderException;
import com.braredex.invitt.portforward.NetworkEvent;
import com.braredex.invitt.portforward.NetworkEventListener;
import com.braredex.invitt.portforward.ProtocolVersion;
import com.braredex.invitt.portforward.Token;
import com.braredex.invitt.portforward.Util;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles the multiplexed internal channel to the backend server at the frontend side.
 * Incoming messages are read from this channel and dispatched to the local tunnels
 * or reported to the registered network event listeners.
 */
public class FrontendMultiplexer implements Runnable {
	/** Size of the internal buffer. */
	private static final int BUFFER_SIZE = 10000;

	/** Internal channel connected to the backend server. */
	private SocketChannel internalChannel = null;
	
	/** Handles the individual local tunnels. */
	private FrontendUniplexer uniplexer = null;
	
	/* For controlling fowarders */
	private boolean closing = false;
	private boolean closed = false;
	private Thread thread = null;
	private ByteBuffer buffer;
	private int forwardedLocalPort = 0;
	private Logger logger = null;
	
	/** 
	 * Used to avoid interleaving of different packets.
	 * Should be used to surround blocks of code writing to the internalChannel.
	 * TBD: move this to FrontendUniplexer */
	private Token internalChannelWriteToken = null;
	
	private boolean keepalive = true;

	private NetworkEventListener[] listeners;
	
	private static final boolean debugging = false;
	
	private ChannelStore channelStore;
	
	private IntervalDaemon keepaliveDaemon = null;

	private int remotePort = 0;
	
	/**
	 * Continously reads data from the network, and propagates it to the final
	 * receiver. Before it enters the main loop, a keepalive thread is started.
	 */
	public void run() {
		try {
			if(keepalive) {
				int keepaliveIntervalInSeconds = 30;
				KeepaliveWorker keepaliveWorker = new KeepaliveWorker();
				keepaliveWorker.setChannel(getInternalChannel());
				keepaliveWorker.setToken(getInternalChannelWriteToken());
				keepaliveDaemon = new IntervalDaemon();
				keepaliveDaemon.setWorker(keepaliveWorker);
				keepaliveDaemon.setWorkpieceIntervalMilliseconds(
						keepaliveIntervalInSeconds * 1000);
				keepaliveDaemon.setName("KeepaliveDaemon");
				keepaliveDaemon.start();
			}
			// Each pass consumes exactly one header and, when the message carries one, its
			// payload, so the buffer stays aligned on the next header; a branch that skips its
			// payload would desynchronize the stream.
			while(closing == false) {
				BackendToFrontendHeader header = readHeader(getBuffer());
				try {
					if(header.isDataTransfer()) {
						getLogger().finer("Transfering data from socket " + header.getConnectionID());
						forwardData(header, getBuffer());
						
					} else if(header.isPingNotification()) {
						getLogger().info("Ping reply received from socket " + header.getConnectionID());

					} else if(header.isErrorNotification()) {
						getLogger().info("Error from socket " + header.getConnectionID());
                        handleErrorData(header, getBuffer());

					} else if(header.isAcceptNotification()) {
						getLogger().info("New connection from socket " + header.getConnectionID());
                        createNewThread(header);
						
					} else if(header.isDisconnectNotification()) {
						getLogger().info("Closing connection from socket " + header.getConnectionID());
						removeThread(header);
						
					} else if(header.isInvittSentNotification()) {
						getLogger().info("Invitt sent from socket " + header.getConnectionID());
						handleInvittSent(header);

					} else if(header.isProtocolVersionAcceptedNotification()) {
						getLogger().info("Protocol version accepted.");

					} else if(header.isProtocolVersionRejectedNotification()) {
						getLogger().info("Protocol version rejected.");
						notifyEventListeners(NetworkEvent.message(
								NetworkEvent.MSG_VERSION_REJECTED, 
								"Version was rejected"));

					} else if(header.isLatestVersion()) {
						getLogger().info("Latest version.");
						handleLatestVersionReceived(header);

					} else if(header.isURLToDisplayAtDisconnectNotification()) {
						getLogger().info("Url to display at disconnect.");
						notifyEventListeners(NetworkEvent.message(
								NetworkEvent.MSG_URL_TO_DISPLAY_AT_DISCONNECT, 
								getPayloadString(header)));

					} else if(header.isURLToDisplayNotification()) {
						getLogger().info("Url to display immediately.");
						notifyEventListeners(NetworkEvent.message(
								NetworkEvent.MSG_URL_TO_DISPLAY, 
								getPayloadString(header)));

					} else if(header.isDisconnectAndDisplayURLNotification()) {
						getLogger().info("Disconnect notification and URL to display.");
						notifyEventListeners(NetworkEvent.message(
								NetworkEvent.MSG_DISCONNECT_AND_DISPLAY_URL, 
								getPayloadString(header)));
						
					} else if(header.isInvittServerIPList()) {
						getLogger().info("Invitt server IP list received.");
						handleInvittServerIPListReceived(header);

					} else if(header.isInvittConnectionURL()) {
						getLogger().info("Invitt connection URL received.");
						handleInvittConnectionURLReceived(header);

					} else {
						getLogger().warning("Unknown messageID: " + header.getMessageID());
					}
				} catch(InvalidHeaderException e) {
					getLogger().severe("Invalid header: " + header);
				}
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "Something failed at the communication level: " + e.getMessage(), e);
		} finally {
			/* If anything goes wrong, just close the sockets and return. */
			try {
				// This assumes run() started the daemon; with keepalive off, keepaliveDaemon is
				// null here and the cleanup stops at this line.
				keepaliveDaemon.stopNow();
				closeAllThreads();
				getInternalChannel().close();
				// The disconnect event is sent on every exit from the loop, whether normal or caused
				// by an exception.
				notifyEventListeners(NetworkEvent.message(NetworkEvent.MSG_DISCONNECTED_FROM_PROXY, null));
			} catch (IOException e1) {
				e1.printStackTrace();
			}			
		}
	}
	/**
	 * Reads the full payload straight from the channel, using bytes already in the shared buffer
	 * first, so the buffer is left positioned after the payload.
	 */
	private String getPayloadString(BackendToFrontendHeader header) throws IOException {
		int byteAmount = header.getPayloadSize();
		byte[] buff = new byte[byteAmount];
		DataPump.readInto(buff, internalChannel, 
				getBuffer(), byteAmount, null);
		return Util.bytesToString(buff);
	}
	private void handleInvittConnectionURLReceived(BackendToFrontendHeader header) 
		throws IOException {
		String str = getPayloadString(header);
		notifyEventListeners(NetworkEvent.message(
				NetworkEvent.MSG_INVITT_CONNECTION_URL, str));
	}
	private void handleInvittServerIPListReceived(BackendToFrontendHeader header)
		throws IOException {
		String str = getPayloadString(header);
		notifyEventListeners(NetworkEvent.message(
				NetworkEvent.MSG_PROD_SERVER_LIST, str));
	}
	private void handleLatestVersionReceived(BackendToFrontendHeader header)
		throws IOException {
		// The version is carried in the header's additional data, so there is no payload to
		// consume.
		ProtocolVersion ver = new ProtocolVersion(header.getAdditionalData());
		notifyEventListeners(NetworkEvent.message(
				NetworkEvent.MSG_LATEST_VERSION, ver.toString()));
	}
	private void handleInvittSent(BackendToFrontendHeader header) {
		// Logged under the name handleErrorData, not handleInvittSent.
		getLogger().entering(getClass().getName(), "handleErrorData");
		String message = "Invitasjonen er sent."; // TBD localization
		notifyEventListeners(NetworkEvent.message(
				NetworkEvent.MSG_REMOTE_CLIENT_NOTIFICATION_SENT, message));
		getLogger().exiting(getClass().getName(), "handleErrorData");
	}
	/**
	 * Handle different kinds of errors by notifying the listeners with a
	 * message matching the error code in the header.
	 */
	private void handleErrorData(BackendToFrontendHeader header, ByteBuffer readBuffer) {
		getLogger().entering(getClass().getName(), "handleErrorData");
		String message = "";
		NetworkEvent e = null;
		// The bind errors map to the bind event, a failed invitation to the notification event, and
		// any other value to the general error. No payload is read for errors.
		if(header.getError() == BackendToFrontendHeader.ERROR_BIND) {
			// TBD localization
			e = NetworkEvent.errorMessage(NetworkEvent.ERR_UNABLE_TO_BIND_REMOTE_PORT, "Høy trafikk på Invitt-server. Prøv igjen.");
		} else if(header.getError() == BackendToFrontendHeader.ERROR_BIND_PORT_TOO_HIGH) {
			// TBD localization
			e = NetworkEvent.errorMessage(NetworkEvent.ERR_UNABLE_TO_BIND_REMOTE_PORT, "Feil i konfigurasjonen - forespurt port er for høy. Kontakt support.");
		} else if(header.getError() == BackendToFrontendHeader.ERROR_BIND_PORT_TOO_LOW) {
			// TBD localization
			e = NetworkEvent.errorMessage(NetworkEvent.ERR_UNABLE_TO_BIND_REMOTE_PORT, "Feil i konfigurasjonen - forespurt port er for lav. Kontakt support.");
		} else if(header.getError() == BackendToFrontendHeader.ERROR_SEND_INVITT_FAILED) {
			// TBD localization
			e = NetworkEvent.errorMessage(NetworkEvent.ERR_UNABLE_TO_SEND_REMOTE_CLIENT_NOTIFICATION, "Klarte ikke å sende invitasjon. Prøv en gang til, eller avslutt og start Invitt på nytt.");
		} else {
			// TBD localization
			e = NetworkEvent.errorMessage(NetworkEvent.ERR_GENERAL_ERROR, "Uforutsett feil. Det kan være en fordel å starte Invitt på nytt.");
		}
		notifyEventListeners(e);
		getLogger().exiting(getClass().getName(), "handleErrorData");
	}

	private synchronized void closeAllThreads() {
		getLogger().entering(getClass().getName(), "closeAllThreads");
		getUniplexer().shutdown();
		getLogger().exiting(getClass().getName(), "closeAllThreads");
	}

	private void forwardData(BackendToFrontendHeader header, ByteBuffer readBuffer) throws InvalidHeaderException, IOException {
		getLogger().entering(getClass().getName(), "forwardData");
		getLogger().log(Level.FINE, "connectionID: ", 
				String.valueOf(header.getConnectionID()));
		int bytesToForward = header.getPayloadSize();
		getLogger().log(Level.FINE, "bytesToFoward: ", 
				String.valueOf(bytesToForward));
		/* Handle all data from channel: */
		SocketChannel externalChannel = getChannelStore().getChannel(
				new Integer(header.getConnectionID()));
		if(externalChannel != null && externalChannel.isOpen()) {
			// The buffer is kept in read mode (flipped) between calls; compact switches it to
			// write mode for the pump and flip restores read mode afterwards.
			readBuffer.compact();
			// The write token is held while pumping so no other writer to the internal channel can
			// interleave its packets.
			getInternalChannelWriteToken().grab();
			try {
				DataPump.pumpData(internalChannel, externalChannel, readBuffer, 
						bytesToForward, null, null);
			} finally {
				getInternalChannelWriteToken().release();
			}
			readBuffer.flip();
			
		}
		else {
			getLogger().warning("Incomming data to closed local tunnel: " + header.getConnectionID() + ". Number of bytes dropped: " + header.getPayloadSize());
			/* 
			 * Data needs to be skipped. First, make sure that all the data 
			 * is in the buffer and just drop the bytes.
			 */
			int bytesToSkip = header.getPayloadSize();
			// A payload larger than the buffer is skipped one buffer at a time.
			while(bytesToSkip > readBuffer.remaining()) {
				bytesToSkip -= readBuffer.remaining();
				readBuffer.clear();
				DataPump.readMinimum(internalChannel, readBuffer, 
						Math.min(bytesToSkip, readBuffer.capacity()), null);
				readBuffer.flip();
			}
			readBuffer.position(readBuffer.position() + bytesToSkip);
		}
		getLogger().exiting(getClass().getName(), "forwardData");
	}
	
	private ChannelStore getChannelStore() {
		if(channelStore == null) {
			channelStore = new ChannelStore();
		}
		return channelStore;
	}

	/**
	 * Close down the tunnel of the connection given in the header and notify
	 * the listeners.
	 * @throws InvalidHeaderException
	 */
	private void removeThread(BackendToFrontendHeader header) throws InvalidHeaderException {
		getLogger().entering(getClass().getName(), "removeThread");
		getUniplexer().shutdownTunnel(new Integer(header.getConnectionID()));
		notifyEventListeners(NetworkEvent.message(
				NetworkEvent.MSG_REMOTE_CLIENT_DISCONNECTED,
				String.valueOf(header.getConnectionID())));
		getLogger().exiting(getClass().getName(), "removeThread");
	}
	
	private void createNewThread(BackendToFrontendHeader header) 
	throws 	InvalidHeaderException, 
			UnknownHostException,
			IOException {
		getLogger().entering(getClass().getName(), "createNewThread");
		getUniplexer().uniplexChannel(internalChannel, 
				new Integer(header.getConnectionID()));
		notifyEventListeners(NetworkEvent.message(
				NetworkEvent.MSG_REMOTE_CLIENT_CONNECTED, 
				String.valueOf(header.getConnectionID())));
		getLogger().exiting(getClass().getName(), "createNewThread");
	}
	
	private void notifyEventListeners(NetworkEvent event) {
		// A null listener array is treated as no listeners.
		for(int i=0; (listeners != null) && (i<listeners.length); i++) {
			listeners[i].networkEvent(event);
		}
	}
	/**
	 * Reads the header of the next multiplexed data packet.
	 * TBD: The header is only 8 bytes, so it can be wrapped in a byte array to save
	 * array creation and data copying.
	 * @return A header describing the content of the next multiplexed data packet.
	 * @throws IOException
	 */
	private BackendToFrontendHeader readHeader(ByteBuffer readBuffer) 
		throws IOException {
		getLogger().entering(getClass().getName(), "readHeader");
		final int bytesRemaining = readBuffer.remaining();
		// Reads only when less than a header is buffered, and only the missing count. For
		// example, with 3 left it reads at least 5 more.
		if(bytesRemaining < BackendToFrontendHeader.HEADER_SIZE) {
			readBuffer.compact();
			DataPump.readMinimum(internalChannel, readBuffer, BackendToFrontendHeader.HEADER_SIZE - bytesRemaining, null);
			readBuffer.flip();
		}
		BackendToFrontendHeader header = new BackendToFrontendHeader();
		// Consumes exactly the fixed header size.
		readBuffer.get(header.getInternalData(), 0, BackendToFrontendHeader.HEADER_SIZE);
		getLogger().exiting(getClass().getName(), "readHeader");
		return header;
	}
	public boolean isClosing() {
		return closing;
	}
	public SocketChannel getInternalChannel() {
		return internalChannel;
	}
	public void setInternalChannel(SocketChannel channel) {
		internalChannel = channel;
	}
	private FrontendUniplexer getUniplexer() {
		// Created lazily, so the internal channel, logger, port and token must all be set before
		// first use; later changes do not reach an existing uniplexer.
		if(uniplexer == null) {
			uniplexer = new FrontendUniplexer();
			uniplexer.setInternalChannel(getInternalChannel());
			uniplexer.setLogger(getLogger());
			uniplexer.setForwardedLocalPort(forwardedLocalPort);
			uniplexer.setChannelStore(getChannelStore());
			uniplexer.setInternalChannelWriteToken(getInternalChannelWriteToken());
		}
		return uniplexer;
	}
	private void setUniplexer(FrontendUniplexer forwarders) {
		uniplexer = forwarders;
	}
	
	public void start() {
		thread = new Thread(this);
		thread.setName("Multiplexer");
		thread.start();
	}
	private Thread getThread() {
		return thread;
	}
	private void setThread(Thread thread) {
		this.thread = thread;
	}
	public boolean isClosed() {
		return closed;
	}
	/**
	 * Sends a bind request for the requested remote port to the backend server
	 * and waits for the reply.
	 * 
	 * @param localListeningPort
	 * @param requestedRemotePort
	 * @return The remote port assigned by the backend on success, and otherwise the
	 * previously stored remote port (initially 0).
	 * @throws ForwarderException
	 */
	public int forwardLocalListeningPort(int localListeningPort,
			int requestedRemotePort) throws ForwarderException {
		getLogger().entering(getClass().getName(), "forwardLocalListeningPort");
		// Stored before the request is sent, so a uniplexer created after this call picks up the
		// port.
		forwardedLocalPort = localListeningPort;
		try {
			/* Send bind-message to backend-server: */
			FrontendToBackendHeader request = new FrontendToBackendHeader();
			// Wraps the header's own array, so the fields set below are what gets written.
			ByteBuffer buff = ByteBuffer.wrap(request.getInternalData());
			request.setMessageID(FrontendToBackendHeader.TYPE_BIND);
			request.setPayloadSize((short) 0);
			request.setAdditionalData(requestedRemotePort);
			// TBD: Consider writing to an output stream instead. 
			getInternalChannelWriteToken().grab();
			try {
				// A single write call, so a partial write of the header is not retried.
				internalChannel.write(buff);
			} finally {
				getInternalChannelWriteToken().release();
			}
		
			/* Receive reply from backend-server: */
			BackendToFrontendHeader reply = readHeader(getBuffer());
			if(reply.isErrorNotification()) {
				String errorMessage = reply.errorAsString();
				getLogger().log(Level.SEVERE, errorMessage);
				throw new ForwarderException(errorMessage);
			} else if(reply.isBindSuccessfull()) {
				// On bind success the assigned remote port arrives in the connection ID field. A
				// reply that is neither an error nor a bind success leaves remotePort unchanged.
				remotePort = reply.getConnectionID();
				getLogger().log(Level.INFO, "Bind successfull");
			}
		} catch (Exception e) {
			// The ForwarderException thrown above is also caught here and wrapped a second time.
			throw new ForwarderException("Unable to forward port.", e);
		}
		getLogger().exiting(getClass().getName(), "forwardLocalListeningPort");
		return remotePort;
	}
	public Logger getLogger() {
		if(logger == null) {
			logger = Logger.getLogger(getClass().getName());
			// Only the default logger is limited to WARNING; a logger passed to setLogger keeps
			// its own level.
			logger.setLevel(Level.WARNING);
		}
		return logger;
	}
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	public ByteBuffer getBuffer() {
		if(buffer==null) {
			buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
			// The new buffer starts in read mode with nothing to read, so the first readHeader
			// fills it.
			buffer.flip();
		}
		return buffer;
	}
	public synchronized void close() {
		// Setting the flag alone does not stop a reader blocked in a read. Closing the channel
		// below makes that read fail, and the run loop then ends.
		this.closing = true;
		try {
			getUniplexer().shutdown();
		} catch (Exception e) {
			getLogger().warning("Exception while closing uniplexer");
		}
		try {
			getInternalChannel().close();
		} catch (Exception e) {
			getLogger().warning("Exception while closing internal channel");
		}		
	}
	public void setListeners(NetworkEventListener[] listeners) {
		this.listeners = listeners;
	}
	/**
	 * This token must be held when writing to the internal channel.
	 * This will prevent interleaving of multiplexed packets (packets must be sent in their
	 * natural order from one side to the other).
	 * @return The write token of the internal channel.
	 */
	public Token getInternalChannelWriteToken() {
		if(internalChannelWriteToken == null) {
			internalChannelWriteToken = new Token();
		}
		return internalChannelWriteToken;
	}
	public void setInternalChannelWriteToken(
			Token internalChannelWriteToken) {
		this.internalChannelWriteToken = internalChannelWriteToken;
	}
}
