/*
 * Opens a SocketChannel straight to the target host and port, or hands the connect to an
 * underlying proxy when one is set, and keeps the resulting channel for getChannel. The
 * constructors accept only a null proxy host and store nothing. The user name and password are
 * stored but not used by connect.
 */
package com.braredex.invitt.portforward.frontend;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * This class implements a proxy that directly connects to the specified host and port.
 * 
 */
public class ProxyDirectConnect implements Proxy {
	
	private Proxy underlyingProxy = null;
	/**
	 * Used only by getDefaultPort.
	 */
	private static int DEFAULTPORT = 80;
	private String proxy_host;
	private int proxy_port;
	private String host;
	private int port;
	private Socket socket;
	private SocketChannel channel = null;
	private String user;
	private String passwd;

	public ProxyDirectConnect(String proxy_host){
	    if(proxy_host!=null)
		throw new IllegalArgumentException("Direct connection does not use proxy");
	}
	public ProxyDirectConnect(String proxy_host, int proxy_port){
	    if(proxy_host!=null)
		throw new IllegalArgumentException("Direct connection does not use proxy");
	}

	public void setUserPasswd(String user, String passwd){
	    this.user=user;
	    this.passwd=passwd;
	}

	/* (non-Javadoc)
	 * @see com.braredex.invitt.portforward.frontend.Proxy#connect(java.lang.String, int, java.nio.ByteBuffer)
	 */
	public void connect(String host, int port, ByteBuffer buff) throws Exception {
	    // Reuse check: calling connect("h", 1) twice returns early the second time while the
	    // channel is still connected, without reopening.
	    if(getChannel()!=null && 
		getChannel().isConnected() && 
		this.host.equals(host) && 
		this.port==port){return;}

	    // Set before the try, so a failed attempt still records the new host and port.
	    this.host=host;
	    this.port=port;
	    try{
		if (getUnderlyingProxy() == null) {
			InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName(host), port);
			setChannel(SocketChannel.open());
			getChannel().connect(isa);
			socket=getChannel().socket();			
			// Nagle's algorithm stays on and TCP keep-alive is turned on for the direct channel.
			socket.setTcpNoDelay(false);
            socket.setKeepAlive(true);
		} else {
			getUnderlyingProxy().connect(host, port, buff);
			// With an underlying proxy, its channel becomes this object's channel, and the socket
			// field is not updated.
			setChannel(getUnderlyingProxy().getChannel());
		}
	    }
	    catch(RuntimeException e){ throw e; }
	    catch(Exception e){
		// Checked failures close everything and are rethrown with a "ProxyDirect: " prefix and the
		// cause kept; RuntimeExceptions pass through unchanged without closing.
		close();
		throw new Exception("ProxyDirect: "+e.toString(), e);
	    }
	}
	/* (non-Javadoc)
	 * @see com.braredex.invitt.portforward.frontend.Proxy#close()
	 */
	public void close(){
	    // Each close step catches its own exception, so a failed channel close still closes the
	    // socket and clears both fields.
	    try{ 
		if(getChannel()!=null) {
			getChannel().close(); 
		}
	    }catch(Exception e){}
	    try{ 
	    	if (socket != null) {
	    		socket.close(); 
	    	}
	    }catch(Exception e){}
	    // With the channel cleared, the reuse check fails and the next connect opens a fresh
	    // channel.
	    setChannel(null);
	    socket=null;
	}

	/**
	 * Getter for property DEFAULTPORT.
	 * @return Value of property DEFAULTPORT.
	 */
	public static int getDefaultPort() {
		return DEFAULTPORT;
	}
	public Proxy getUnderlyingProxy() {
		return underlyingProxy;
	}
	/* (non-Javadoc)
	 * @see com.braredex.invitt.portforward.frontend.Proxy#setUnderlyingProxy(com.braredex.invitt.portforward.frontend.Proxy)
	 */
	public void setUnderlyingProxy(Proxy proxy) {
		this.underlyingProxy = proxy;
	}

	private void setChannel(SocketChannel channel) {
		this.channel = channel;
	}

	/* (non-Javadoc)
	 * @see com.braredex.invitt.portforward.frontend.Proxy#getChannel()
	 */
	public SocketChannel getChannel() {
		return channel;
	}	
}
