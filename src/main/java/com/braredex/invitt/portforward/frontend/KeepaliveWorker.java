package com.braredex.invitt.portforward.frontend;

import com.braredex.invitt.portforward.DaemonWorker;
import com.braredex.invitt.portforward.FrontendToBackendHeader;
import com.braredex.invitt.portforward.Token;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * This worker sends keep alive messages between the front and back ends of the 
 * forwarder system.
 * <br>
 * A channel and a write token must be set before {@link #init()} is called.
 * 
 * @see com.braredex.invitt.portforward.DaemonWorker
 */
public class KeepaliveWorker implements DaemonWorker {

	private boolean finished = false;
	private SocketChannel channel;
	private Token channelWriteToken;

	/* (non-Javadoc)
	 * @see com.braredex.invitt.portforward.DaemonWorker#init()
	 */
	public void init() {
		//ensure channel and token are set
		if (channel == null) {
			throw new IllegalArgumentException("Channel was not set.");
		}
		if (channelWriteToken == null) {
			throw new IllegalArgumentException("Channel write token was not set.");
		}
	}

	/* (non-Javadoc)
	 * @see com.braredex.invitt.portforward.DaemonWorker#run()
	 */
	public void run() {
		if (channel.isOpen()) {
			//prep keep alive message to send
			FrontendToBackendHeader header = new FrontendToBackendHeader();
			header.setMessageID(FrontendToBackendHeader.TYPE_PING);
			ByteBuffer buff = ByteBuffer.wrap(header.getInternalData());
			
			//obtain channel and send message
			channelWriteToken.grab();
			try {
				channel.write(buff);
			} catch (IOException e) {
				System.err.println("Unable to write to channel");
				// Rethrown so the daemon running this worker sees the failure instead of sending
				// keepalives into a broken channel.
				throw new RuntimeException("Unable to write to channel", e);
			} finally {
				channelWriteToken.release();
			}
		} else {
			//no sense continuing. noone is listening
			finished = true;
		}
	}

	/* (non-Javadoc)
	 * @see com.braredex.invitt.portforward.DaemonWorker#cleanup()
	 */
	public void cleanup() {
		//nothing to clean up
	}

	/* (non-Javadoc)
	 * @see com.braredex.invitt.portforward.DaemonWorker#isFinished()
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * @param b whether this worker is finished
	 */
	public void setFinished(boolean b) {
		finished = b;
	}

	/**
	 * Set the SocketChannel over which the keep alive messages will be sent
	 * @param channel SocketChannel over which to send keep alive messages
	 */
	public void setChannel(SocketChannel channel) {
		this.channel = channel;
	}

	/**
	 * Set the token for controlling write access to the SocketChannel
	 * @param token the channelWriteToken for this channel
	 */
	public void setToken(Token token) {
		channelWriteToken = token;
	}

}
