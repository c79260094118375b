package com.braredex.invitt.portforward.frontend;

import com.braredex.invitt.portforward.ChannelStore;
import com.braredex.invitt.portforward.FrontendToBackendHeader;
import com.braredex.invitt.portforward.OpenFilter;
import com.braredex.invitt.portforward.Token;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FrontendUniplexer {
	/**
	 * Created on first use by getTunnelStore; shutdown reads the field directly only after calling
	 * getTunnelStore.
	 */
	private TunnelStore tunnelStore = null;
	private ChannelStore channelStore = null;
	private Logger logger = null;
	private int forwardedLocalPort;
	private SocketChannel internalChannel = null;
	private static final boolean debugging = false;
	/**
	 * Has no default, so it must be set before any tunnel writes; the getter returns it as it is.
	 */
	private Token internalChannelWriteToken;
	
	/**
	 * Holds the live tunnels in a list guarded by this store's monitor, looked up by a linear scan
	 * comparing connection IDs with equals.
	 */
	public class TunnelStore {
		private ArrayList internalTunnels = null;
		
		public synchronized void add(UniplexingTunnel tunnel) {
			getInternalTunnels().add(tunnel);
		}
		
		/**
		 * Returns null rather than an empty array when there are no tunnels, so callers must check
		 * for null.
		 */
		public synchronized UniplexingTunnel[] getTunnels() {
			if (getInternalTunnels().size() > 0) {
				return (UniplexingTunnel[]) getInternalTunnels().toArray(new UniplexingTunnel[]{});
			} else {
				return null;
			}
		}
		
		/**
		 * Not synchronized itself; every caller shown here is a synchronized method of this store.
		 */
		private ArrayList getInternalTunnels() {
			if (internalTunnels == null) {
				internalTunnels = new ArrayList();
			}
			return internalTunnels;
		}
		
		/**
		 * add does not reject duplicate IDs, so with duplicates this returns the earliest added
		 * match.
		 */
		public synchronized UniplexingTunnel getTunnel(Integer connectionID) {
			ArrayList list = getInternalTunnels();
			for (int i = 0; i < list.size(); i++) {
				UniplexingTunnel tunnel = (UniplexingTunnel) list.get(i);
				if (tunnel != null && tunnel.getConnectionID().equals(connectionID)) {
					return tunnel;
				}
			}
			return null;
		}

		/**
		 * Removes only the first match; a duplicate ID added later stays in the list.
		 */
		public synchronized UniplexingTunnel removeTunnel(Integer connectionID) {
			ArrayList list = getInternalTunnels();
			for (int i = 0; i < list.size(); i++) {
				UniplexingTunnel tunnel = (UniplexingTunnel) list.get(i);
				if (tunnel != null && tunnel.getConnectionID().equals(connectionID)) {
					list.remove(i);
					return tunnel;
				}
			}
			return null;
		}
	}
	
	public class UniplexingTunnel implements Runnable {
		public static final String VERSION="1.0";
		private SocketChannel externalChannel = null;
		private ByteBuffer buffer = null;
		/**
		 * Zero means run picks a size from the socket's receive buffer.
		 */
		private short bufferSize = 0;
		private Integer connectionID = null;
		private Thread thread = null;
		private boolean closing = false;
		private boolean closed = false;
		
		public void run() {
			try {
				connect();
				// Example: a receive buffer of 65536 exceeds Short.MAX_VALUE and gives 10000,
				// while 8192 is kept as 8192.
				if (bufferSize == 0) {
					try {
						int tmp = externalChannel.socket().getReceiveBufferSize();
						bufferSize = (tmp > Short.MAX_VALUE) ? 10000 : (short) tmp;
					} catch (SocketException e) {
						bufferSize = 10000;  //default guess.
					}
				}
				buffer = ByteBuffer.allocateDirect(bufferSize); //this one is more efficient for IO.
				FrontendToBackendHeader header = new FrontendToBackendHeader();
				ByteBuffer headerTemplate = ByteBuffer.wrap(header.getInternalData());
				header.setMessageID(FrontendToBackendHeader.TYPE_DATA_SEND);
				header.setPayloadSize((short) 0);
				header.setAdditionalData(connectionID);
				// The gathering write sends the header first and then the payload, in one write
				// call.
				ByteBuffer[] bufferArray = new ByteBuffer[]{headerTemplate, buffer};
				// Counts consecutive reads that return 0; once it passes 300 (the 301st such
				// read), the loop gives up.
				int count = 0;
				while (!closing) {
					if (count > 300) {
						getLogger().warning("Unclean shutdown of communications with local server. Tried reading 300 times.");
						break;
					}
					int bytesRead = externalChannel.read(buffer);
					count++;
					if (bytesRead > 0) {
						count = 0;
						// The cast is exact because bytesRead never exceeds bufferSize, which is
						// at most Short.MAX_VALUE.
						header.setPayloadSize((short) bytesRead);
						// Flip so the write sends bytes 0 through bytesRead of the payload buffer.
						buffer.flip();
						getInternalChannelWriteToken().grab();
						try {
							// A full write is HEADER_SIZE plus the payload size; anything else is
							// logged.
							long bytesWritten = internalChannel.write(bufferArray);
							
							// A short write is only logged, not retried.
							if (bytesWritten != header.getPayloadSize() + FrontendToBackendHeader.HEADER_SIZE) {
								getLogger().warning("Header: " + header.toString());
								getLogger().warning("Total written: " + bytesWritten);
							}
						} finally {
							getInternalChannelWriteToken().release();
						}
						// Rewind the header so the next write sends it from its start, and clear
						// the payload buffer for the next read.
						headerTemplate.rewind();
						buffer.clear();
					} else if (bytesRead == -1) {
						propagateConnectionClose();
						break;
					}
				}
			} catch (AsynchronousCloseException e) {
			} catch (IOException e) {
				propagateConnectionClose();
				e.printStackTrace();
			} finally {
				// Runs on every exit path, including the 300-read give-up, so the tunnel leaves
				// both stores; closed is still false here, so shutdownTunnel also closes the
				// external channel unless closing was already set.
				FrontendUniplexer.this.shutdownTunnel(connectionID);
			}
			setClosed(true);
		}
		
		/**
		 * Opens only once; uniplexChannel calls it before start, so the call at the top of run
		 * finds the channel already set and does nothing.
		 */
		private void connect() throws IOException, UnknownHostException {
			if (externalChannel == null) {
				externalChannel = SocketChannel.open();
				// forwardedLocalPort is 0 until setForwardedLocalPort is called.
				InetSocketAddress sockAddress = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), forwardedLocalPort);
				try {
					externalChannel.connect(sockAddress);
				} catch (IOException e) {
					// a refused connection must not leave the opened channel behind
					externalChannel.close();
					throw e;
				}
				// Reached only after a successful connect, so a refused connection is never
				// recorded in the channel store.
				getChannelStore().add(externalChannel, connectionID);
			}
		}
		
		/**
		 * Sends a tunnel close with an empty payload carrying the connection ID. A failed send is only
		 * logged. The tunnel stays in the store, so that shutdownTunnel still finds and closes it.
		 */
		private void propagateConnectionClose() {
			//notify the other end that this connection died
			FrontendToBackendHeader h = new FrontendToBackendHeader();
			// A zero payload means the header alone is the whole message.
			h.setPayloadSize((short)0);
			h.setAdditionalData(connectionID);
			h.setMessageID(FrontendToBackendHeader.TYPE_CLOSE_UNIPLEXER_TUNNEL);
			ByteBuffer deathNotice = ByteBuffer.wrap(h.getInternalData());
			try {
				getInternalChannelWriteToken().grab();
				internalChannel.write(deathNotice);
			} catch (IOException e1) {
				getLogger().warning("Unable to propagate death notice for FUX " + getConnectionID());
			} finally {
				getInternalChannelWriteToken().release();
			}
		}
		
		public SocketChannel getExternalChannel() {
			return externalChannel;
		}
		public void setExternalChannel(SocketChannel channel) {
			externalChannel = channel;
		}
		public short getBufferSize() {
			return bufferSize;
		}
		public void setBufferSize(short i) {
			bufferSize = i;
		}
		public Integer getConnectionID() {
			return connectionID;
		}
		public void setConnectionID(Integer connectionID) {
			this.connectionID = connectionID;
		}
		
		/**
		 * The thread field is what FrontendUniplexer.shutdown later joins.
		 */
		public void start() {
			thread = new Thread(this);
			thread.setName("UniplexingTunnel " + getConnectionID());
			thread.start();
		}
		
		public boolean isClosing() {
			return closing;
		}
		
		/**
		 * Synchronized so notifyAll can wake threads waiting on this tunnel's monitor.
		 */
		public synchronized void setClosing(boolean b) {
			closing = b;
			notifyAll();
		}
		
		public boolean isClosed() {
			return closed;
		}

		public void setClosed(boolean b) {
			closed = b;
		}

		/**
		 * Closing the external channel makes a read blocked in run throw
		 * AsynchronousCloseException, which ends the thread.
		 */
		public void shutdown() {
			closing = true;
			try {
				if (externalChannel.isOpen()) {
					externalChannel.close();
				}
			} catch (IOException e) {}
		}
	}

	public FrontendUniplexer() {}
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public Logger getLogger() {
		if (logger == null) {
			logger = Logger.getLogger(getClass().getName());
			logger.setLevel(Level.WARNING);
			logger.setFilter(new OpenFilter());
		}
		return logger;
	}
	
	/**
	 * The tunnel is stored and started only after its local connection succeeds; on failure it is
	 * neither stored nor started, and the other end gets a close notice for the ID.
	 */
	public void uniplexChannel(SocketChannel sourceChannel, Integer connectionID) {
		UniplexingTunnel tunnel = new UniplexingTunnel();
		tunnel.setConnectionID(connectionID);
		try {
			tunnel.connect();
			getTunnelStore().add(tunnel);
			tunnel.start();
		} catch (IOException e) {
			getLogger().warning("Unable to uniplex channel: " + e.getMessage());
			tunnel.propagateConnectionClose();
		}
	}
	
	private TunnelStore getTunnelStore() {
		if (tunnelStore == null) {
			tunnelStore = new TunnelStore();
		}
		return tunnelStore;
	}
	
	private void setTunnelStore(TunnelStore store) {
		tunnelStore = store;
	}

	/**
	 * A second call for the same ID finds nothing in the tunnel store and closes nothing. The
	 * channel is closed only when the tunnel was found and is neither closed nor closing, and
	 * closing is set first so the read loop stops.
	 */
	public void shutdownTunnel(Integer connectionID) {
		UniplexingTunnel tunnel = getTunnelStore().removeTunnel(connectionID);
		getChannelStore().remove(connectionID);
		if (tunnel != null && !tunnel.isClosed() && !tunnel.isClosing()) {
			tunnel.setClosing(true);
			try {
				getInternalChannelWriteToken().grab();
				tunnel.getExternalChannel().close();
			} catch (IOException e) {
				// ignored: the tunnel is being closed anyway
			} finally {
				getInternalChannelWriteToken().release();
			}
		}
	}

	public SocketChannel getInternalChannel() {
		return internalChannel;
	}

	public void setInternalChannel(SocketChannel channel) {
		internalChannel = channel;
	}

	/**
	 * Every tunnel is removed and closed before any thread is joined, so all tunnels begin closing
	 * before the method waits on the first.
	 */
	public void shutdown() {
		UniplexingTunnel tunnels[] = getTunnelStore().getTunnels();
		for (int i = 0; tunnels != null && i < tunnels.length; i++) {
			// Removed here first, so the thread's own shutdownTunnel finds no tunnel but still
			// clears the channel store entry.
			tunnelStore.removeTunnel(tunnels[i].connectionID);
			tunnels[i].shutdown();
		}
		for (int i = 0; tunnels != null && i < tunnels.length; i++) {
			try {
				// An interrupt is ignored and the loop moves on to join the next thread.
				tunnels[i].thread.join();
			} catch (InterruptedException e) {}
		}
	}

	public void setForwardedLocalPort(int forwardedLocalPort) {
		this.forwardedLocalPort = forwardedLocalPort;
	}

	public ChannelStore getChannelStore() {
		if (channelStore == null) {
			channelStore = new ChannelStore();
		}
		return channelStore;
	}

	public void setChannelStore(ChannelStore channelStore) {
		this.channelStore = channelStore;
	}

	public void setInternalChannelWriteToken(Token internalChannelWriteToken) {
		this.internalChannelWriteToken = internalChannelWriteToken;
	}

	public Token getInternalChannelWriteToken() {
		return internalChannelWriteToken;
	}
}
