/*
 * Opens a connection to a target host and port through a SOCKS5 server, either directly or over a
 * channel from an underlying Proxy. connect runs the exchange in a fixed order: method greeting,
 * optional username/password subnegotiation, a CONNECT request naming the target as a domain name,
 * then reading and discarding the server's reply. After that the channel carries only tunneled
 * data. Checked failures close the channel and surface as an IOException.
 */
package com.braredex.invitt.portforward.frontend;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class ProxySOCKS5 implements Proxy {
	private Proxy underlyingProxy = null;
	private static int DEFAULTPORT = 1080;
	private String proxy_host;
	private int proxy_port;
	private String host;
	private int port;
	private Socket socket;
	private String user;
	private String passwd;
	private SocketChannel channel;

	public ProxySOCKS5(String proxy_host) {
		int port = DEFAULTPORT;
		int i = proxy_host.indexOf(':');
		String host = proxy_host;
		if (i != -1) {
			try {
				host = proxy_host.substring(0, proxy_host.indexOf(':'));
				port = Integer.parseInt(proxy_host.substring(proxy_host.indexOf(':') + 1));
			} catch (Exception e) {
			}
		}
		this.proxy_host = host;
		this.proxy_port = port;
	}

	public ProxySOCKS5(String proxy_host, int proxy_port) {
		this.proxy_host = proxy_host;
		this.proxy_port = proxy_port;
	}

	public void setUserPasswd(String user, String passwd) {
		this.user = user;
		this.passwd = passwd;
	}

	/**
	 * The buffer argument is only passed on to an underlying proxy. The SOCKS exchange uses its
	 * own 1024-byte buffer.
	 */
	public void connect(String host, int port, ByteBuffer notUsedBuff) throws IOException {
		if (getChannel() != null && getChannel().isConnected() && this.host.equals(host) && this.port == port) {
			return;
		}
		this.host = host;
		this.port = port;
		try {
			if (getUnderlyingProxy() == null) {
				InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName(proxy_host), proxy_port);
				setChannel(SocketChannel.open());
				getChannel().connect(isa);

				socket = getChannel().socket();
				socket.setTcpNoDelay(false);
				socket.setKeepAlive(true);
			} else {
				getUnderlyingProxy().connect(proxy_host, proxy_port, notUsedBuff);
				setChannel(getUnderlyingProxy().getChannel());
			}
			ByteBuffer buff = ByteBuffer.allocate(1024);
			// The greeting is version 5 with two methods offered: 0 (no authentication) and 2
			// (username/password).
			buff.put((byte) 5);
			buff.put((byte) 2);
			buff.put((byte) 0);
			buff.put((byte) 2);

			buff.flip();// make buffer ready to read
			getChannel().write(buff);
			buff.clear(); // ready to write

			// A limit of 2 reads only the version byte and the method the server chose.
			buff.limit(2);
			channel.read(buff);

			// 1-byte VER & 1-byte status
			int status = buff.get(1) & 0xff; // we compare to unsigned byte
			// check becomes true only when the server picks no authentication, or picks
			// username/password and then accepts the credentials sent.
			boolean check = false;
			switch (status) {
			case 0:
				check = true;
				break;// no authentication
			case 2:// password authentication
				if (user != null && passwd != null) {
					buff.clear();
					// Subnegotiation version 1 sends the user and password, each prefixed by a
					// one-byte length taken from String.length.
					buff.put((byte) 1);
					buff.put((byte) user.length());
					buff.put(user.getBytes());
					buff.put((byte) passwd.length());
					buff.put(passwd.getBytes());
					buff.flip();// make buffer ready to read

					channel.write(buff);

					buff.clear();

					buff.limit(2);
					channel.read(buff);
					// A second reply byte of 0 means the credentials were accepted.
					if (buff.get(1) == 0)
						check = true;
				}
				break;
			default:
				break;
			}
			if (!check) {
				close();
				throw new IOException("fail in SOCKS5 proxy. Wrong username or password.");
			}

			byte[] hostb = host.getBytes();
			// field length is 8bit for SOCKS5
			// Maximum length is 255 and minimum length is 1
			int len = hostb.length;

			buff.clear(); // ready to write
			// The request is version 5, command 1 (CONNECT), reserved 0, and address type 3
			// (domain name), followed by the name's length and bytes.
			buff.put((byte) 5);
			buff.put((byte) 1);
			buff.put((byte) 0); // reserved
			buff.put((byte) 3);
			buff.put((byte) len);
			buff.put(hostb);
			// The port is sent in network byte order; for example, 443 gives 0x01 then 0xBB.
			buff.put((byte) (port >>> 8));
			buff.put((byte) (port & 0xff));

			buff.flip(); // ready to read
			channel.write(buff);
			buff.clear(); // ready to write

			// 1-byte VER & 1-byte status & 1-byte reserved
			// 1-byte address type & X-byte addr & 2-bytes port
			buff.limit(4);
			channel.read(buff);

			// Any reply code other than 0 is a refusal. The channel is closed before the message
			// is built, and the catch below wraps the thrown exception again.
			if (buff.get(1) != 0) {
				close();
				String errorMessage = "ProxySOCKS5: Unable to connect : ";
				switch (buff.get(1)) {
				case 1:
					errorMessage += "General SOCKS server failure.";
					break;
				case 2:
					errorMessage += "Connection not allowed by ruleset.";
					break;
				case 3:
					errorMessage += "Network unreachable.";
					break;
				case 4:
					errorMessage += "Host unreachable.";
					break;
				case 5:
					errorMessage += "Connection refused.";
					break;
				case 6:
					errorMessage += "TTL expired.";
					break;
				case 7:
					errorMessage += "Command not supported.";
					break;
				case 8:
					errorMessage += "Address type not supported.";
					break;
				default:
					errorMessage += "Unknown failure.";
					break;
				}
				throw new IOException(errorMessage);

			}
			// Drains the bound address and port so they are not taken for tunneled data. Type 1 is
			// 4 address bytes plus 2 port bytes, type 4 is 16 plus 2, and type 3 is a length byte
			// then that many bytes plus 2 (a length of 11 reads 13 more).
			switch (buff.get(3) & 0xff) {
			case 1:
				buff.clear();
				buff.limit(6);
				channel.read(buff);
				break;
			case 3:
				buff.clear();
				buff.limit(1);
				channel.read(buff);

				byte length = buff.get(0);

				buff.clear();
				buff.limit((length & 0xff) + 2);
				channel.read(buff);

				break;
			case 4:
				buff.clear();
				buff.limit(18);
				channel.read(buff);
				break;
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			close();
			throw new IOException("ProxySOCKS5: " + e.toString());
		}
	}

	/**
	 * Closes the channel and socket, ignoring errors, and clears both fields so a later connect
	 * cannot reuse them.
	 */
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

	public SocketChannel getChannel() {
		return channel;
	}

	private Proxy getUnderlyingProxy() {
		return underlyingProxy;
	}

	public void setUnderlyingProxy(Proxy proxy) {
		underlyingProxy = proxy;
	}

	private void setChannel(SocketChannel channel) {
		this.channel = channel;
	}
}
