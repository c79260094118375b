/*
 * Checks that a relay tunnel's network events reach the client and move its status, tray text,
 * model fields and tray menu. The test builds the client's private event handler by reflection and
 * registers it on a forwarder made here. It then stores that forwarder into the client's private
 * field, so the client sees the tunnel as its own. A second test fakes a Windows proxy setting
 * through a registry properties file and points the client at a host that cannot resolve. That
 * test expects the forwarder to be built through the browser's proxy.
 */
package com.braredex.invitt;

import static com.braredex.invitt.ClientTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.braredex.invitt.portforward.NetworkEvent;
import com.braredex.invitt.portforward.NetworkEventListener;
import com.braredex.invitt.portforward.frontend.ListeningPortForwarder;

import relay.RelayServer;

/**
 * The events of a tunnel to the relay stand-in reach the client as its own tunnel's would: the
 * licence check that guards the tunnel is passed by handing the client a forwarder made here.
 */
public class RelayEventsTest {

	/**
	 * Polls the condition up to 200 times with 50 ms pauses, about ten seconds in all, then
	 * asserts it once more so a timeout fails with the condition's final value.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	@Test
	public void relayEventsMoveTheStatusTheFieldsAndTheTrayMenu() throws Exception {
		final InvittClient client = start("-url", "invitt:?email1=a@b.example");
		RelayServer relay = new RelayServer(0);
		relay.start();
		ServerSocket vnc = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The handler is a nested class that is not public, so it is reached by its binary name
		// and its constructor is opened by reflection; it takes the enclosing client as its only
		// argument.
		Class<?> type = Class.forName(InvittClient.class.getName() + "$InvittNetworkEventHandler");
		Constructor<?> constructor = type.getDeclaredConstructor(InvittClient.class);
		constructor.setAccessible(true);
		NetworkEventListener handler = (NetworkEventListener) constructor.newInstance(client);
		// The handler is also stored in the model under its class name, so client code that looks
		// it up there finds the same instance that gets the events.
		client.getModel().setValue("InvittNetworkEventHandler", handler);
		final ListeningPortForwarder forwarder = new ListeningPortForwarder();
		forwarder.addEventListener(handler);
		// Counts link events separately from the handler, so the test knows how many links came
		// back without depending on the handler's own state.
		final AtomicInteger links = new AtomicInteger();
		forwarder.addEventListener(event -> {
			if (event.getMessage() == NetworkEvent.MSG_INVITT_CONNECTION_URL)
				links.incrementAndGet();
		});
		// Passing 0 as the last argument lets the forwarder choose the guest port; the returned
		// port is the one guests connect to and the one that appears in the link.
		int port = forwarder.forwardListeningPort(vnc.getLocalPort(), "127.0.0.1", relay.getPort(), 0);
		Field field = InvittClient.class.getDeclaredField("forwarder");
		field.setAccessible(true);
		// Writing the private field makes the client treat this forwarder as its open tunnel; the
		// handler's reactions below depend on that field being set.
		field.set(client, forwarder);
		final InvittStatus status = client.getStatus();
		status.setConnected(true);
		// The status starts as connected and waiting for guests, which is the state the invitation
		// and guest events move away from.
		status.setStatus(InvittStatus.CONNECTION_WAITING_FULL_ACCESS);

		// Two invitations back to back: both reach the relay, and the link that the handler asks for
		// after each of them still comes back, so the tunnel stayed open.
		forwarder.sendInviteRequest("guest@b.example", "secret", "Host", "host@b.example", "en-EN");
		forwarder.sendInviteRequest("other@b.example", "secret", "Host", "host@b.example", "en-EN");
		// Waiting for two link events before counting invitations proves the second request went
		// out over the same tunnel after the first one was answered.
		await(() -> links.get() == 2);
		assertEquals(2, relay.getInvitations().size());
		await(() -> status.getStatus() == InvittStatus.CONNECTION_INVITT_SENT);
		assertEquals("Invitation sent", status.getCurrentTrayText());
		// The ID and the password are taken from the last link.
		await(() -> ("http://127.0.0.1:" + port + "/" + client.getModel().getStringValue("InvittConnectionID") + "/"
				+ client.getModel().getStringValue("InvittConnectionPassword"))
				.equals(client.getModel().getStringValue("InvittConnectionURL")));
		// The copy-to-clipboard item becomes enabled once a link is stored.
		InvittPopupMenu menu = (InvittPopupMenu) field(client, "trayPopupMenuItems");
		assertTrue(menu.menuItemCopyToClipboard().isEnabled());

		// An empty guest address is refused by the relay, and the handler turns that refusal into
		// the failed-invitation status and tray text.
		forwarder.sendInviteRequest("", "secret", "Host", "host@b.example", "en-EN");
		await(() -> status.getStatus() == InvittStatus.CONNECTION_INVITT_FAILED);
		assertEquals("The invitation was not sent", status.getCurrentTrayText());

		// The server list reply is stored in the model as an array; the relay here answers with
		// the single address 127.0.0.1.
		forwarder.requestUpdateProdServerList();
		await(() -> client.getModel().getValue("ProdServers") != null);
		assertArrayEquals(new String[] { "127.0.0.1" }, (String[]) client.getModel().getValue("ProdServers"));

		// A raw socket to the guest port counts as one guest; closing it brings the status back to
		// waiting.
		Socket guest = new Socket("127.0.0.1", port);
		await(() -> status.getStatus() == InvittStatus.CONNECTION_FULL_ACCESS);
		assertEquals("1 guest connected", status.getCurrentTrayText());
		assertTrue(texts(client).contains("1 guest connected\n"));
		guest.close();
		await(() -> status.getStatus() == InvittStatus.CONNECTION_WAITING_FULL_ACCESS);

		// Shutting the forwarder down makes the handler clear the client's forwarder field and the
		// stored link, go offline and disable the revoke item.
		forwarder.shutdown();
		await(() -> status.getStatus() == InvittStatus.CONNECTION_OFFLINE);
		assertNull(field(client, "forwarder"));
		assertEquals("", client.getModel().getStringValue("InvittConnectionURL"));
		assertFalse(menu.menuItemRevokeAccess().isEnabled());

		// A failed invitation told while the client has no tunnel leaves a handler running.
		NetworkEventListener next = (NetworkEventListener) constructor.newInstance(client);
		// A handler built while the client has no tunnel still applies a sent notification, so the
		// status reaches invitation-sent; an error event given before it does not stop this.
		next.networkEvent(NetworkEvent.errorMessage(NetworkEvent.ERR_UNABLE_TO_SEND_REMOTE_CLIENT_NOTIFICATION, "late"));
		next.networkEvent(NetworkEvent.message(NetworkEvent.MSG_REMOTE_CLIENT_NOTIFICATION_SENT, "later"));
		await(() -> status.getStatus() == InvittStatus.CONNECTION_INVITT_SENT);
		// The handler is stopped through its private stop method so its work does not outlive the
		// test.
		Method stop = type.getDeclaredMethod("stop");
		stop.setAccessible(true);
		stop.invoke(next);
		relay.close();
		vnc.close();
	}

	/** With no proxy stored and the server out of direct reach, the browser's proxy is tried. */
	@Test
	public void theBrowserProxyIsTriedWithoutAStoredProxy() throws Exception {
		final InvittClient client = start("-url", "invitt:?email1=a@b.example");
		RelayServer relay = new RelayServer(0);
		relay.start();
		// takes one CONNECT request and carries it to the relay
		final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The fake browser proxy serves a single connection: it reads the CONNECT header up to the
		// blank line, opens the relay, answers 200 and then pipes both ways; IO errors simply end
		// the thread.
		new Thread(() -> {
			try {
				Socket browser = proxy.accept();
				InputStream in = browser.getInputStream();
				StringBuilder request = new StringBuilder();
				while (!request.toString().endsWith("\r\n\r\n")) {
					request.append((char) in.read());
				}
				Socket target = new Socket("127.0.0.1", relay.getPort());
				browser.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("UTF-8"));
				// One direction runs on a new thread and the other on this one, so each pipe
				// blocks only on its own read.
				new Thread(() -> pipe(target, browser)).start();
				pipe(browser, target);
			} catch (IOException e) {
			}
		}).start();
		// The client reads the Windows proxy settings from this properties file in the test home,
		// keyed by the registry path, instead of from a real registry.
		File registry = new File(home, "registry.properties");
		String key = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\";
		Files.write(registry.toPath(), (key + "ProxyEnable=1\n" + key + "ProxyServer=127.0.0.1:" + proxy.getLocalPort() + "\n")
				.getBytes("UTF-8"));
		// A host under the reserved .invalid top-level domain never resolves, so a direct
		// connection fails and the proxy path is taken.
		client.getModel().setValue("InvittServerIPAddress", "relay.invalid");
		client.getModel().setValue("InvittServerPort", String.valueOf(relay.getPort()));
		Method create = InvittClient.class.getDeclaredMethod("reconfigureAndCreateForwarder");
		create.setAccessible(true);
		// The private factory is called by reflection; a non-null forwarder means the tunnel was
		// opened through the proxy.
		ListeningPortForwarder forwarder = (ListeningPortForwarder) create.invoke(client);
		assertNotNull(forwarder);
		// The proxy that worked is stored in the model, and its port matches the fake proxy's.
		assertEquals(proxy.getLocalPort(), ((ProxyConfig) client.getModel().getValue("ProxiesConfiguration")).getPort());
		forwarder.shutdown();
		proxy.close();
		relay.close();
	}

	/**
	 * Copies bytes until end of stream or an IO error, in 8 KB reads, and does not close either
	 * socket.
	 */
	private static void pipe(Socket from, Socket to) {
		byte[] data = new byte[8192];
		try {
			for (int read; (read = from.getInputStream().read(data)) != -1;) {
				to.getOutputStream().write(data, 0, read);
			}
		} catch (IOException e) {
		}
	}
}
