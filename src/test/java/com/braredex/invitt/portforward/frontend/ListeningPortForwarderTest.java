package com.braredex.invitt.portforward.frontend;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.braredex.invitt.portforward.NetworkEvent;
import com.braredex.invitt.portforward.NetworkEventListener;

import relay.RelayServer;

public class ListeningPortForwarderTest {
	private RelayServer relay;
	private ServerSocket local;
	private ListeningPortForwarder forwarder;
	/**
	 * Filled from the forwarder's threads and read by the test thread, so it must be thread safe;
	 * events are checked in arrival order.
	 */
	private final BlockingQueue<NetworkEvent> events = new LinkedBlockingQueue<NetworkEvent>();
	/**
	 * Opened when the local server sees its connection closed by the tunnel after it sent "bye".
	 */
	private final CountDownLatch closedByTheTunnel = new CountDownLatch(1);
	/**
	 * Ends any test after 30 seconds, so a lost event or a blocked read cannot hang the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	/**
	 * The local server answers each line with "echo:" and the line, and hangs up on "bye": it
	 * closes its side and waits for the tunnel to close the other.
	 */
	@Before
	public void setUp() throws Exception {
		relay = new RelayServer(0);
		relay.start();
		local = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Accepts connections until the socket is closed in tearDown, and serves each one on its
		// own daemon thread.
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket connection = local.accept();
						daemon(new Runnable() {
							public void run() {
								try {
									InputStream in = connection.getInputStream();
									byte[] data = new byte[1024];
									int read;
									while ((read = in.read(data)) != -1) {
										String text = new String(data, 0, read, "UTF-8");
										// Assumes "bye" arrives alone in one read, which holds
										// when the guest writes it as one short write.
										if (text.equals("bye")) {
											// Closes only the sending side, so the next read can
											// still see the tunnel close the receiving side.
											connection.shutdownOutput();
											if (in.read() == -1) {
												closedByTheTunnel.countDown();
											}
											break;
										}
										connection.getOutputStream().write(("echo:" + text).getBytes("UTF-8"));
									}
									connection.close();
								} catch (IOException e) {
									// the tunnel closed it
								}
							}
						});
					}
				} catch (IOException e) {
					// closed at the end of the test
				}
			}
		});
		forwarder = new ListeningPortForwarder();
		forwarder.addEventListener(new NetworkEventListener() {
			public void networkEvent(NetworkEvent event) {
				events.add(event);
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		forwarder.shutdown();
		relay.close();
		local.close();
	}

	/**
	 * Daemon threads do not keep the JVM alive when a test ends with a thread still blocked.
	 */
	static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Waits up to ten seconds for the next event and fails if none comes.
	 */
	private NetworkEvent event() throws InterruptedException {
		NetworkEvent event = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no event", event);
		return event;
	}

	private static String exchange(Socket guest, String text) throws IOException {
		guest.getOutputStream().write(text.getBytes("UTF-8"));
		// The answer is "echo:" plus the text, so it is 5 bytes longer; "one" gives 8 bytes. This
		// holds for ASCII text, where chars and bytes match.
		byte[] answer = new byte[5 + text.length()];
		new DataInputStream(guest.getInputStream()).readFully(answer);
		return new String(answer, "UTF-8");
	}

	/**
	 * Port 0 lets the forwarder pick the guest port; the returned port is the one guests use.
	 */
	private int bind() throws ForwarderException {
		return forwarder.forwardListeningPort(local.getLocalPort(), "127.0.0.1", relay.getPort(), 0);
	}

	@Test
	public void guestsReachTheLocalServerThroughTheRelayAndTheirLeavingIsTold() throws Exception {
		int port = bind();
		Socket first = new Socket("127.0.0.1", port);
		Socket second = new Socket("127.0.0.1", port);
		// Each new guest is told by one message 7 event, so two guests give two.
		assertEquals(7, event().getMessage());
		assertEquals(7, event().getMessage());
		assertEquals("echo:one", exchange(first, "one"));
		assertEquals("echo:two", exchange(second, "two"));
		assertEquals("echo:again", exchange(first, "again"));

		first.close();
		NetworkEvent left = event();
		// A guest closing its socket gives message 8 with the detail "1".
		assertEquals(8, left.getMessage());
		assertEquals("1", left.getDetailMessage());

		second.getOutputStream().write("bye".getBytes("UTF-8"));
		second.setSoTimeout(10000);
		// Reading -1 shows the tunnel passed on the local server's half-close to the guest.
		assertEquals(-1, second.getInputStream().read());
		assertTrue(closedByTheTunnel.await(10, TimeUnit.SECONDS));
		second.close();
	}

	@Test
	public void requestsToTheRelayComeBackAsEvents() throws Exception {
		int port = bind();
		// Identification and invitation are accepted by the forwarder; the invitation is answered
		// with message 9.
		assertTrue(forwarder.sendClientIdentification("DL", "2.3.5"));
		assertTrue(forwarder.sendInviteRequest("guest@b.example", "secret", "Host", "host@b.example", "en-EN"));
		assertEquals(9, event().getMessage());
		// The relay stores the invitation as lines of host name, host address, password, guest
		// address and language.
		assertEquals("Host\nhost@b.example\nsecret\nguest@b.example\nen-EN\n", relay.getInvitations().get(0));

		// An empty guest address comes back as error 7 and is not stored, so the count stays at
		// one.
		forwarder.sendInviteRequest("", "secret", "Host", "host@b.example", "en-EN");
		NetworkEvent refused = event();
		assertEquals(NetworkEvent.MSG_ERROR, refused.getMessage());
		assertEquals(7, refused.getError());
		assertEquals(1, relay.getInvitations().size());

		forwarder.requestInvittConnectionURL();
		NetworkEvent link = event();
		assertEquals(12, link.getMessage());
		// The link holds the guest port and two word-character parts.
		assertTrue(link.getDetailMessage(), link.getDetailMessage().matches("http://127\\.0\\.0\\.1:" + port + "/\\w+/\\w+"));

		forwarder.requestUpdateProdServerList();
		NetworkEvent servers = event();
		assertEquals(11, servers.getMessage());
		assertEquals("127.0.0.1\n", servers.getDetailMessage());

		forwarder.requestLatestVersion();
		NetworkEvent latest = event();
		assertEquals(16, latest.getMessage());
		assertEquals("2.3.5", latest.getDetailMessage());
	}

	@Test(expected = ForwarderException.class)
	public void aRefusedBindThrows() throws Exception {
		ServerSocket taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		try {
			forwarder.forwardListeningPort(local.getLocalPort(), "127.0.0.1", relay.getPort(), taken.getLocalPort());
		} finally {
			taken.close();
		}
	}

	@Test
	public void relayErrorCodesBecomeErrorEvents() throws Exception {
		// Stands in for the relay and writes raw frames; each frame has a short type, a short
		// length and four more bytes.
		final ServerSocket fake = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(new Runnable() {
			public void run() {
				try {
					Socket frontend = fake.accept();
					// Reads the forwarder's first 8-byte frame and ignores it.
					new DataInputStream(frontend.getInputStream()).readFully(new byte[8]);
					OutputStream out = frontend.getOutputStream();
					// Type 5 carries the port 4321, which forwardListeningPort returns.
					out.write(ByteBuffer.allocate(8).putShort((short) 5).putShort((short) 0).putInt(4321).array());
					// data for a tunnel that is not open is dropped, also when it is larger than the buffer
					out.write(ByteBuffer.allocate(8 + 20000).putShort((short) 3).putShort((short) 20000).putInt(99).array());
					// Type 4 frames carry an error code in their last two bytes; codes 1, 2, 3, 4
					// and 9 become error events 4, 4, 4, 7 and 8.
					for (short code : new short[] { 1, 2, 3, 4, 9 }) {
						out.write(ByteBuffer.allocate(8).putShort((short) 4).putShort((short) 0).putShort((short) 0)
								.putShort(code).array());
					}
					// a guest whose data ends before its announced length ends the connection
					out.write(ByteBuffer.allocate(8).putShort((short) 1).putShort((short) 0).putInt(1).array());
					// Type 3 announces 100 bytes for guest 1, but only the 10 zero bytes after the
					// header follow before the socket closes, which ends the proxy connection.
					out.write(ByteBuffer.allocate(18).putShort((short) 3).putShort((short) 100).putInt(1).array());
					frontend.close();
				} catch (IOException e) {
					// the test fails on the missing events
				}
			}
		});
		assertEquals(4321, forwarder.forwardListeningPort(local.getLocalPort(), "127.0.0.1", fake.getLocalPort(), 0));
		for (int error : new int[] { 4, 4, 4, 7, 8 }) {
			NetworkEvent event = event();
			assertEquals(NetworkEvent.MSG_ERROR, event.getMessage());
			assertEquals(error, event.getError());
		}
		assertEquals(NetworkEvent.MSG_REMOTE_CLIENT_CONNECTED, event().getMessage());
		assertEquals(NetworkEvent.MSG_DISCONNECTED_FROM_PROXY, event().getMessage());
		fake.close();
	}

	@Test
	public void theTunnelRunsThroughChainedProxies() throws Exception {
		// The forwarder dials the SOCKS proxy directly and asks it for the HTTP proxy's address.
		// Through that link it sends the HTTP CONNECT for the relay, so each fake records the next
		// hop.
		FakeProxy http = new FakeProxy(false);
		FakeProxy socks = new FakeProxy(true);
		ProxyHTTPCONNECT viaHttp = new ProxyHTTPCONNECT("127.0.0.1", http.getPort());
		viaHttp.setUserPasswd("user", "pass");
		ProxySOCKS5 viaSocks = new ProxySOCKS5("127.0.0.1", socks.getPort());
		viaSocks.setUnderlyingProxy(new ProxyDirectConnect(null));
		viaHttp.setUnderlyingProxy(viaSocks);
		forwarder.setProxy(viaHttp);

		int port = bind();
		assertTrue(http.request.startsWith("CONNECT 127.0.0.1:" + relay.getPort() + " HTTP/1.0\r\n"));
		// The header holds the Basic credentials built from user and pass.
		assertTrue(http.request.contains("Proxy-Authorization: Basic dXNlcjpwYXNz\r\n"));
		assertEquals("127.0.0.1:" + http.getPort(), socks.request);
		Socket guest = new Socket("127.0.0.1", port);
		assertEquals("echo:through", exchange(guest, "through"));
		guest.close();
	}

	@Test
	public void theTunnelRunsThroughAnHttpsConnectProxy() throws Exception {
		FakeProxy https = new FakeProxy(false);
		// The fake proxy speaks plain HTTP CONNECT here too; the exchange must still pass through
		// it.
		forwarder.setProxy(new ProxyHTTPSCONNECT("127.0.0.1", https.getPort()));
		int port = bind();
		Socket guest = new Socket("127.0.0.1", port);
		assertEquals("echo:secure", exchange(guest, "secure"));
		guest.close();
	}

	/** A proxy that takes one HTTP CONNECT or SOCKS5 request, then relays bytes both ways. */
	static class FakeProxy {
		/**
		 * Accepts one connection only; the fake proxy handles a single request.
		 */
		private final ServerSocket server;
		/**
		 * Written by the proxy thread and read by the test thread, hence volatile.
		 */
		volatile String request;

		FakeProxy(final boolean socks) throws IOException {
			server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			daemon(new Runnable() {
				public void run() {
					try {
						Socket client = server.accept();
						DataInputStream in = new DataInputStream(client.getInputStream());
						OutputStream out = client.getOutputStream();
						Socket target;
						if (socks) {
							// SOCKS5 greeting: the version byte, a method count and that many
							// methods; the reply 5, 0 picks no authentication.
							in.readUnsignedByte();
							in.readFully(new byte[in.readUnsignedByte()]);
							out.write(new byte[] { 5, 0 });
							// Version, command, reserved, address type and name length; head[4]
							// gives the length of the host name that follows.
							byte[] head = new byte[5];
							in.readFully(head);
							byte[] host = new byte[head[4]];
							in.readFully(host);
							int port = in.readUnsignedShort();
							request = new String(host, "UTF-8") + ":" + port;
							target = new Socket(new String(host, "UTF-8"), port);
							out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 0 });
						} else {
							StringBuilder text = new StringBuilder();
							// Reads the request byte by byte up to the blank line, so nothing
							// after it is consumed.
							while (!text.toString().endsWith("\r\n\r\n")) {
								text.append((char) in.readUnsignedByte());
							}
							request = text.toString();
							// The host and port come from the second word of the CONNECT line.
							String[] hostAndPort = request.split(" ")[1].split(":");
							target = new Socket(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
							out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("UTF-8"));
						}
						// Each direction is copied on its own daemon thread.
						pipe(in, target.getOutputStream());
						pipe(target.getInputStream(), out);
					} catch (IOException e) {
						// the test fails on the missing tunnel
					}
				}
			});
		}

		int getPort() {
			return server.getLocalPort();
		}

		private static void pipe(final InputStream in, final OutputStream out) {
			daemon(new Runnable() {
				public void run() {
					byte[] data = new byte[8192];
					int read;
					try {
						while ((read = in.read(data)) != -1) {
							out.write(data, 0, read);
						}
						// Closing the output passes end of stream on to the other side.
						out.close();
					} catch (IOException e) {
						// one side closed
					}
				}
			});
		}
	}
}
