/*
 * Stand-in for the vendor's relay server, which can't be had here. It speaks the 8-byte-header
 * protocol of FrontendToBackendHeader and BackendToFrontendHeader (short type at 0, short payload
 * size at 2, int at 4; for errors a short code at 6) on 127.0.0.1, and records each invitation
 * instead of sending mail.
 *
 *   java -cp target/classes relay.RelayServer [port]     (default port 10100)
 */
package relay;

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
				byte[] header = new byte[8];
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
			case 2:
				bind(value);
				break;
			case 4:
				invite(new String(payload, StandardCharsets.UTF_8));
				break;
			case 5:
				Socket guest = guests.get(value);
				if (guest != null) {
					guest.getOutputStream().write(payload);
				}
				break;
			case 7:
				Socket leaving = guests.remove(value);
				if (leaving != null) {
					closeQuietly(leaving);
				}
				break;
			case 9:
				send(9, 0, null);
				break;
			case 10:
				send(10, new ProtocolVersion(LATEST_VERSION).toInt(), null);
				break;
			case 11:
				send(7, 0, null);
				break;
			case 12:
				send(11, 0, "127.0.0.1\n");
				break;
			case 14:
				send(13, 0, "http://127.0.0.1:" + (guestPort == null ? 0 : guestPort.getLocalPort()) + "/"
						+ code(8) + "/" + code(8));
				break;
			default:
				// 15, the client's edition, needs no answer
				break;
			}
		}

		private void bind(int requestedPort) throws IOException {
			try {
				guestPort = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
			} catch (IOException e) {
				sendError(1);
				return;
			}
			send(5, guestPort.getLocalPort(), null);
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
					send(1, id, null);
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
					send(3, id, chunk);
				}
			} catch (IOException e) {
				// the guest is gone
			}
			// a guest that the client closed with 7 is no longer in the map
			if (guests.remove(id) != null) {
				closeQuietly(guest);
				try {
					send(2, id, null);
				} catch (IOException e) {
					// the client is gone too
				}
			}
		}

		private void invite(String request) throws IOException {
			String[] lines = request.split("\n", -1);
			if (lines.length < 4 || lines[3].trim().length() == 0 || "null".equals(lines[3])) {
				sendError(4);
				return;
			}
			invitations.add(request);
			send(6, 0, null);
		}

		private void sendError(int code) throws IOException {
			ByteBuffer header = ByteBuffer.allocate(8);
			header.putShort(0, (short) 4);
			header.putShort(6, (short) code);
			write(header.array());
		}

		private void send(int type, int value, Object payload) throws IOException {
			byte[] bytes = payload == null ? new byte[0]
					: payload instanceof String ? ((String) payload).getBytes(StandardCharsets.UTF_8) : (byte[]) payload;
			ByteBuffer message = ByteBuffer.allocate(8 + bytes.length);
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
