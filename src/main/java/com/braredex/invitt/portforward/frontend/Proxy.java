package com.braredex.invitt.portforward.frontend;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Represents Proxy implementations that might be called upon to perform operations
 * under a variety of circumstances. 
 * 
 */
public interface Proxy {

	/**
	 * Connect to the given host and port.
	 * @param host
	 * @param port
	 * @param buf
	 * @throws Exception
	 */
	void connect(String host, int port, ByteBuffer buf) throws Exception;

	/**
	 * @return the connected channel
	 */
	SocketChannel getChannel();

	/**
	 * Close the connection.
	 */
	void close();

	/**
	 * @param proxy proxy to connect through
	 */
	void setUnderlyingProxy(Proxy proxy);

}
