/*
 * Tunnels a TCP connection to a target host and port through an HTTP proxy using the CONNECT
 * method, either directly or over the channel of an underlying Proxy. connect opens or borrows the
 * channel, writes the request into the caller's buffer, reads one reply and accepts only a 2xx
 * status. getHeaderFromBuffer strips the reply header so that any bytes received after it stay
 * readable in that same buffer. The channel, host and port fields persist between calls, and close
 * resets them.
 */
package com.braredex.invitt.portforward.frontend;

import com.braredex.invitt.portforward.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class ProxyHTTPSCONNECT implements Proxy {
	private Proxy underlyingProxy = null;
	private static int DEFAULTPORT = 80;
	private String proxy_host;
	private int proxy_port;
	private String host;
	private int port;
	private Socket socket;
	private SocketChannel channel = null;
	private String user;
	private String passwd;

	/**
	 * Accepts "host" or "host:port". If there is no colon, or the text after the first colon is
	 * not an integer, the port stays DEFAULTPORT; for example "proxy:abc" gives host "proxy" and
	 * port 80.
	 */
	public ProxyHTTPSCONNECT(String proxy_host) {
		int port = DEFAULTPORT;
		int i = proxy_host.indexOf(':');
		String host = proxy_host;
		if (i != -1) {
			try {
				host = proxy_host.substring(0, proxy_host.indexOf(':'));
				port = Integer.parseInt(proxy_host.substring(proxy_host
						.indexOf(':') + 1));
			} catch (Exception e) {
			}
		}
		this.proxy_host = host;
		this.proxy_port = port;
	}

	public ProxyHTTPSCONNECT(String proxy_host, int proxy_port) {
		this.proxy_host = proxy_host;
		this.proxy_port = proxy_port;
	}

	public void setUserPasswd(String user, String passwd) {
		this.user = user;
		this.passwd = passwd;
	}

	/**
	 * Opens a tunnel to host:port through the proxy using HTTP CONNECT.
	 * Fails unless the proxy answers with a 2xx status.
	 */
	public void connect(String host, int port, ByteBuffer buff)
			throws Exception {
		// The open tunnel is reused only when it leads to the same target. this.host is assigned
		// before any channel is set, so it is non-null whenever this test reads it.
		if (getChannel() != null && getChannel().isConnected()
				&& this.host.equals(host) && this.port == port) {
			return;
		}
		this.host = host;
		this.port = port;
		try {
			if (getUnderlyingProxy() == null) {
				InetSocketAddress isa = new InetSocketAddress(
						InetAddress.getByName(proxy_host), proxy_port);
				setChannel(SocketChannel.open());
				getChannel().connect(isa);
				socket = getChannel().socket();
				socket.setTcpNoDelay(false);
				socket.setKeepAlive(true);
			} else {
				// With a chained proxy, the underlying proxy is asked to reach this proxy's own
				// address, and its channel becomes this object's channel, so close here closes
				// that shared channel.
				getUnderlyingProxy().connect(proxy_host, proxy_port, buff);
				setChannel(getUnderlyingProxy().getChannel());
			}
			buff.clear();
			buff.put(("CONNECT " + host + ":" + port + " HTTP/1.0\r\n").getBytes());
			buff.put("User-agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)\r\n"
					.getBytes());
			// Proxy-Authorization is added only when both user and passwd are non-empty, as the
			// Base64 of "user:passwd".
			if (user != null && user.length() > 0 && passwd != null
					&& passwd.length() > 0) {
				byte[] code = (user + ":" + passwd).getBytes();
				code = Util.toBase64(code, 0, code.length);
				buff.put("Proxy-Authorization: Basic ".getBytes());
				buff.put(code);
				buff.put("\r\n".getBytes());
			}
			buff.put("\r\n".getBytes());
			buff.flip();
			getChannel().write(buff);
			buff.clear();
			// The check below uses only this one read. If it holds no blank line ending the
			// header, header is null and connect fails.
			getChannel().read(buff);
			CharSequence header = getHeaderFromBuffer(buff);
			// getHeaderFromBuffer compacted the leftover bytes, and this flip makes them readable
			// from index 0. For example, 50 bytes read with a 39-byte header leave 11 bytes at
			// positions 0 to 10 for the caller.
			buff.flip();

			// Index 9 is the first status digit in a line such as "HTTP/1.0 200 OK", so any 2xx
			// status passes.
			if (header == null || header.length() < 10 || header.charAt(9) != '2') {
				throw new IOException("Connection failed: \n" + header);
			}

		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			close();
			throw new Exception("ProxyHTTP: " + e.toString(), e);
		}
	}

	public void close() {
		try {
			if (getChannel() != null)
				getChannel().close();
		} catch (Exception e2) {
		}
		try {
			if (this.socket != null)
				this.socket.close();
		} catch (Exception e2) {
		}
		setChannel(null);
		socket = null;
	}

	public static int getDefaultPort() {
		return DEFAULTPORT;
	}

	/**
	* Extracts the response header from the bytes read into the buffer and
	* advances past it.
	* 
	* @param buffer holds the bytes read from the channel
	* @return the received header, or null if no complete header was found
	*/
	private CharSequence getHeaderFromBuffer(ByteBuffer buffer) {
		// Switches from the filled state, where position equals the bytes read, to reading from
		// index 0.
		buffer.flip();
		try {
			CharsetDecoder decoder = Charset.forName("ISO-8859-1").newDecoder();
			// slice starts at the buffer's current position, so indexes in cbuff count from the
			// first byte read.
			CharBuffer cbuff = decoder.decode(buffer.slice().asReadOnlyBuffer());
			int start = cbuff.position();
			int end = cbuff.limit();
			// Tries the CRLF terminator first and falls back to a bare LF pair. The returned index
			// points just past the blank line.
			int afterHeaderPosition = afterFirstIndexOf(cbuff, start, end, "\r\n\r\n");
			if(afterHeaderPosition < 0) {
				afterHeaderPosition = afterFirstIndexOf(cbuff, start, end, "\n\n");
			}
			// A found terminator always yields at least its own length, so a value above 0 means
			// one was found.
			if (afterHeaderPosition > 0) {
				// position advance
				buffer.position(buffer.position() + afterHeaderPosition);
				return cbuff.subSequence(start, afterHeaderPosition);
			} else
				return null;
		} catch (CharacterCodingException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path. It moves the unconsumed bytes to the buffer start and leaves the
			// buffer ready for writing, so when no header is found all read bytes are kept.
			buffer.compact();
		}

	}

	/**
	* Returns the index just after the first occurrence of the sequence, or a
	* negative value if it is not found.
	*/
	private int afterFirstIndexOf(CharBuffer cbuff, int start, int end, CharSequence sequence)
	{
		int index = firstIndexOf(cbuff, start, end, sequence);
		if(index >= 0) {
			return index + sequence.length();
		}
		return index;
	}

	private int firstIndexOf(CharBuffer cbuff, int start, int end, CharSequence sequence) {
		int firstIndex = -1;
		// For example, end 6 with a 4-char sequence gives 2, the last start where all four chars
		// fit. Searching "ab\r\n\r\n" returns 2, and afterFirstIndexOf then returns 6.
		int lastIndexToSearch = end - sequence.length(); // set to check only enough bytes left to search
		// The outer loop stops at the first full match, so the earliest occurrence wins.
		for (int i = start; firstIndex < 0 && i <= lastIndexToSearch; ++i) {
			for (int j = 0; j < sequence.length(); ++j) {
				if (cbuff.get(i + j) != sequence.charAt(j)) {
					break;
				} else if (j == sequence.length() - 1) {
					firstIndex = i;
					break;
				}
			}

		}
		return firstIndex;
	}

	public Proxy getUnderlyingProxy() {
		return underlyingProxy;
	}

	public void setUnderlyingProxy(Proxy proxy) {
		underlyingProxy = proxy;
	}

	private void setChannel(SocketChannel channel) {
		this.channel = channel;
	}

	public SocketChannel getChannel() {
		return channel;
	}
}
