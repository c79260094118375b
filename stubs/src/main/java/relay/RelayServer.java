/*
 * Stand-in for the vendor's relay server, which can't be had here. It speaks the 8-byte-header
 * protocol of FrontendToBackendHeader and BackendToFrontendHeader (short type at 0, short payload
 * size at 2, int at 4; for errors a short code at 6) on 127.0.0.1, and records each invitation
 * instead of sending mail.
 *
 *   java -cp target/classes relay.RelayServer [port]     (default port 10100)
 */
package relay;

import com.braredex.invitt.portforward.BackendToFrontendHeader;
import com.braredex.invitt.portforward.FrontendToBackendHeader;
import com.braredex.invitt.portforward.ProtocolVersion;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RelayServer {
	public static final String LATEST_VERSION = "2.3.5";
	private static final int MAX_DATA = 8192;

	private final ServerSocket server;
	private final List<String> invitations = Collections.synchronizedList(new ArrayList<String>());
	private final SecureRandom random = new SecureRandom();

	public RelayServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		RelayServer relay = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 10100);
		System.out.println("Relay listening on 127.0.0.1:" + relay.getPort());
		relay.serve();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Each invitation as its payload lines: name, e-mail, VNC password, guest e-mail, locale. */
	public List<String> getInvitations() {
		return new ArrayList<String>(invitations);
	}

	public void start() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "Relay");
		thread.setDaemon(true);
		thread.start();
	}

	public void close() throws IOException {
		server.close();
	}

	private void serve() {
		while (!server.isClosed()) {
			try {
				final Socket frontend = server.accept();
				Thread session = new Thread(new Runnable() {
					public void run() {
						new Session(frontend).run();
					}
				}, "Relay session");
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				// the server was closed
			}
		}
	}

	/** One client's tunnel: its requests, its bound guest port and its guests. */
	private class Session {
		private final Socket frontend;
		private OutputStream out;
		private ServerSocket guestPort;
		private final Map<Integer, Socket> guests = new ConcurrentHashMap<Integer, Socket>();
		private final AtomicInteger nextGuest = new AtomicInteger(1);

		Session(Socket frontend) {
			this.frontend = frontend;
		}

		void run() {
			try {
				out = frontend.getOutputStream();
				DataInputStream in = new DataInputStream(frontend.getInputStream());
				byte[] header = new byte[FrontendToBackendHeader.HEADER_SIZE];
				while (true) {
					in.readFully(header);
					ByteBuffer fields = ByteBuffer.wrap(header);
					byte[] payload = new byte[fields.getShort(2)];
					in.readFully(payload);
					handle(fields.getShort(0), fields.getInt(4), payload);
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				closeQuietly(frontend);
				if (guestPort != null) {
					closeQuietly(guestPort);
				}
				for (Socket guest : guests.values()) {
					closeQuietly(guest);
				}
			}
		}

		private void handle(short type, int value, byte[] payload) throws IOException {
			switch (type) {
			case FrontendToBackendHeader.TYPE_BIND:
				bind(value);
				break;
			case FrontendToBackendHeader.TYPE_INVITE:
				invite(new String(payload, StandardCharsets.UTF_8));
				break;
			case FrontendToBackendHeader.TYPE_DATA_SEND:
				Socket guest = guests.get(value);
				if (guest != null) {
					guest.getOutputStream().write(payload);
				}
				break;
			case FrontendToBackendHeader.TYPE_CLOSE_UNIPLEXER_TUNNEL:
				Socket leaving = guests.remove(value);
				if (leaving != null) {
					closeQuietly(leaving);
				}
				break;
			case FrontendToBackendHeader.TYPE_PING:
				send(BackendToFrontendHeader.TYPE_PING_REPLY, 0, null);
				break;
			case FrontendToBackendHeader.TYPE_LATEST_VERSION:
				send(BackendToFrontendHeader.TYPE_LATEST_VERSION, new ProtocolVersion(LATEST_VERSION).toInt(), null);
				break;
			case FrontendToBackendHeader.TYPE_HANDSHAKE:
				send(BackendToFrontendHeader.TYPE_PROTOCOL_VERSION_ACCEPTED, 0, null);
				break;
			case FrontendToBackendHeader.TYPE_INVITT_SERVER_IP_LIST:
				send(BackendToFrontendHeader.TYPE_INVITT_SERVER_IP_LIST, 0, "127.0.0.1\n");
				break;
			case FrontendToBackendHeader.TYPE_INVITT_CONNECTION_URL:
				send(BackendToFrontendHeader.TYPE_INVITT_CONNECTION_URL, 0, "http://127.0.0.1:"
						+ (guestPort == null ? 0 : guestPort.getLocalPort()) + "/" + code(8) + "/" + code(8));
				break;
			default:
				// the client's edition needs no answer
				break;
			}
		}

		private void bind(int requestedPort) throws IOException {
			try {
				guestPort = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
			} catch (IOException e) {
				sendError(BackendToFrontendHeader.ERROR_BIND);
				return;
			}
			send(BackendToFrontendHeader.TYPE_BIND_SUCCESSFULL, guestPort.getLocalPort(), null);
			Thread acceptor = new Thread(new Runnable() {
				public void run() {
					acceptGuests();
				}
			}, "Relay guests");
			acceptor.setDaemon(true);
			acceptor.start();
		}

		private void acceptGuests() {
			try {
				while (true) {
					final Socket guest = guestPort.accept();
					final int id = nextGuest.getAndIncrement();
					guests.put(id, guest);
					send(BackendToFrontendHeader.TYPE_ACCEPT, id, null);
					Thread reader = new Thread(new Runnable() {
						public void run() {
							readGuest(id, guest);
						}
					}, "Relay guest " + id);
					reader.setDaemon(true);
					reader.start();
				}
			} catch (IOException e) {
				// the tunnel was closed
			}
		}

		private void readGuest(int id, Socket guest) {
			byte[] data = new byte[MAX_DATA];
			try {
				InputStream in = guest.getInputStream();
				int read;
				while ((read = in.read(data)) != -1) {
					byte[] chunk = new byte[read];
					System.arraycopy(data, 0, chunk, 0, read);
					send(BackendToFrontendHeader.TYPE_DATA, id, chunk);
				}
			} catch (IOException e) {
				// the guest is gone
			}
			// a guest whose tunnel the client closed is no longer in the map
			if (guests.remove(id) != null) {
				closeQuietly(guest);
				try {
					send(BackendToFrontendHeader.TYPE_DISCONNECT, id, null);
				} catch (IOException e) {
					// the client is gone too
				}
			}
		}

		private void invite(String request) throws IOException {
			String[] lines = request.split("\n", -1);
			if (lines.length < 4 || lines[3].trim().length() == 0 || "null".equals(lines[3])) {
				sendError(BackendToFrontendHeader.ERROR_SEND_INVITT_FAILED);
				return;
			}
			invitations.add(request);
			send(BackendToFrontendHeader.TYPE_INVITT_REPLY, 0, null);
		}

		private void sendError(int code) throws IOException {
			ByteBuffer header = ByteBuffer.allocate(BackendToFrontendHeader.HEADER_SIZE);
			header.putShort(0, BackendToFrontendHeader.TYPE_ERROR);
			header.putShort(6, (short) code);
			write(header.array());
		}

		private void send(int type, int value, Object payload) throws IOException {
			byte[] bytes = payload == null ? new byte[0]
					: payload instanceof String ? ((String) payload).getBytes(StandardCharsets.UTF_8) : (byte[]) payload;
			ByteBuffer message = ByteBuffer.allocate(BackendToFrontendHeader.HEADER_SIZE + bytes.length);
			message.putShort((short) type).putShort((short) bytes.length).putInt(value).put(bytes);
			write(message.array());
		}

		private synchronized void write(byte[] message) throws IOException {
			out.write(message);
			out.flush();
		}

		private String code(int length) {
			String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
			StringBuilder code = new StringBuilder();
			for (int i = 0; i < length; i++) {
				code.append(letters.charAt(random.nextInt(letters.length())));
			}
			return code.toString();
		}
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
