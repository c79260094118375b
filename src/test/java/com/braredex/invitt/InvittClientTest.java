/*
 * Drives the whole client window through ClientTestSupport. Each test starts main in a fresh user
 * home and temporary folder, finds components by their text, clicks them and reads and closes the
 * modal dialogs they open. Results are checked through the shared model, the saved settings file
 * and private fields read by reflection. Two tests answer network calls locally: a raw socket
 * proxy serves the update check and an HttpServer serves a licence link. The download edition's
 * registration page shows at first start, at the licence check and behind the register button.
 */
package com.braredex.invitt;

import static com.braredex.invitt.ClientTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Dialog;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class InvittClientTest {

	/**
	 * The panel with one child per invitee row, taken from the model, so the row count is its
	 * component count.
	 */
	private static JPanel rows(InvittClient client) {
		return (JPanel) client.getModel().getValue("InviteePanelContainer");
	}

	/**
	 * The text filter is null, so any e-mail editor in the row matches and the first one is taken.
	 */
	private static InvittComboboxEditor editor(InvittClient client, int row) {
		return find(rows(client).getComponent(row), InvittComboboxEditor.class, null).get(0);
	}

	/**
	 * The first button in the window whose own text is exactly text, since find matches a text
	 * followed by a newline.
	 */
	private static JButton button(InvittClient client, String text) {
		return find(client, JButton.class, text).get(0);
	}

	@Test
	public void firstStartBuildsTheWindowCopiesTheSettingsAndShowsTheGettingStartedAndRegistrationPages() throws Exception {
		// Started asynchronously because both first-start dialogs are modal: getting started comes
		// first and registration second, and each must be read and closed before main can return.
		Thread main = startAsync();
		assertTrue(awaitDialog().contains("Start Invitt"));
		String registration = awaitDialog();
		assertTrue(registration.contains("licence of this Invitt"));
		assertTrue(registration.contains("http://www.vendor.example/register?options=PRO"));
		// main is joined only after both dialogs are closed, because it waits on them.
		main.join(20000);

		InvittClient client = client();
		String window = texts(client);
		for (String text : new String[] { "Invite guests", "Preferences", "About Invitt", "Exit",
				"Offline - ready for a new session", "Show screen", "Revoke access", "Help: remote-help.example" }) {
			assertTrue(text, window.contains(text + "\n"));
		}
		// Without a -url argument the window starts with a single invitee row.
		assertEquals(1, rows(client).getComponentCount());
		assertFalse(button(client, "Revoke access").isEnabled());
		// The first start copies the program folder's settings, hence edition DL, and records that
		// the getting-started page was shown.
		assertTrue(settings().contains("InvittClientEdition=DL"));
		assertTrue(settings().contains("GettingStartedDisplayedFirstTime=1"));
	}

	@Test
	public void enterInAnInvalidAddressShowsAMessageAndOpensNoTunnel() throws Exception {
		final InvittClient client = start("-url", "invitt:?email1=a@b.example");
		final InvittComboboxEditor editor = editor(client, 0);
		onEdt(new Runnable() {
			public void run() {
				editor.setText("not-an-address");
			}
		});
		// Posted with invokeLater, not invokeAndWait, because the action opens a modal dialog and
		// the test thread would wait until it closed.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				editor.postActionEvent();
			}
		});
		String message = awaitDialog();
		assertTrue(message.contains("This e-mail address is not valid:"));
		assertTrue(message.contains("not-an-address"));
		// The private forwarder field stays null, so no tunnel was opened.
		assertNull(field(client, "forwarder"));
	}

	@Test
	public void theDownloadEditionIsRefusedAtTheLicenceCheckWithTheRegistrationPage() throws Exception {
		InvittClient client = start("-url", "invitt:?email1=a@b.example");
		click(button(client, "Show screen"));
		assertTrue(awaitDialog().contains("http://www.vendor.example/register?options=PRO"));
		assertNull(field(client, "forwarder"));
		// Status 0 is the offline state, the same one that revoking access returns to.
		assertEquals(0, client.getStatus().getStatus());
		assertFalse(client.getStatus().isConnected());
	}

	@Test
	public void plusAddsARowUnderTheClickedOneUpToTheMaximumAndMinusNeverRemovesTheLast() throws Exception {
		InvittClient client = start("-url", "invitt:?email1=a@b.example&email2=c@d.example");
		assertEquals(2, rows(client).getComponentCount());
		// The plus label of row 0 inserts an empty row directly under it, so the second address
		// moves from row 1 to row 2.
		press(find(rows(client).getComponent(0), JLabel.class, "+ ").get(0));
		assertEquals(3, rows(client).getComponentCount());
		assertEquals("a@b.example", editor(client, 0).getText());
		assertEquals("", editor(client, 1).getText());
		assertEquals("c@d.example", editor(client, 2).getText());
		// Five more presses from three rows would make eight, but the count stops at six, which is
		// the maximum.
		for (int i = 0; i < 5; i++) {
			press(find(rows(client).getComponent(0), JLabel.class, "+ ").get(0));
		}
		assertEquals(6, rows(client).getComponentCount());

		// The minus label of the last row removes only that row.
		press(find(rows(client).getComponent(5), JLabel.class, " -").get(0));
		assertEquals(5, rows(client).getComponentCount());
		assertEquals("a@b.example", editor(client, 0).getText());
		// Five presses with five rows could remove at most four; the last row stays, and the
		// private editor list shrinks with the rows.
		for (int i = 0; i < 5; i++) {
			press(find(rows(client).getComponent(0), JLabel.class, " -").get(0));
		}
		assertEquals(1, rows(client).getComponentCount());
		assertEquals(1, ((List<?>) field(client, "emailEditorsArray")).size());
	}

	@Test
	public void theMenuSwitchesPanelsAndThePreferencesAreSaved() throws Exception {
		InvittClient client = start("-url", "invitt:?email1=a@b.example");
		JPanel preferences = (JPanel) client.getModel().getValue("PreferencesPanelContainer");
		JPanel about = (JPanel) client.getModel().getValue("AboutPanelContainer");
		// A panel is shown by adding it to the window, so the shown one has a parent and the
		// hidden one has none.
		find(client, JRadioButton.class, "Preferences").get(0).doClick();
		assertNotNull(preferences.getParent());
		// Each check box click saves the file at once, so both toggles appear without an explicit
		// save.
		find(preferences, JCheckBox.class, "Getting started page").get(0).doClick();
		find(preferences, JCheckBox.class, "Connection guide").get(0).doClick();
		assertTrue(settings().contains("ShowGettingStartedAtStartup=1"));
		assertTrue(settings().contains("ShowConnectionGuide=0"));

		find(client, JRadioButton.class, "About Invitt").get(0).doClick();
		assertNotNull(about.getParent());
		assertNull(preferences.getParent());
		String text = texts(about);
		// The caption and the version are separate texts, and no literal VERSION is left in the
		// panel.
		assertTrue(text.contains("Invitt version\n2.3.5\n"));
		assertFalse(text.contains("VERSION"));
		assertTrue(text.contains("Check for updates\n"));
		// The running JVM's version is listed as a text of its own.
		assertTrue(text.contains(System.getProperty("java.vm.version") + "\n"));
	}

	@Test
	public void showDetailsTogglesTheDetailsAndADisconnectClearsThem() throws Exception {
		InvittClient client = start("-url", "invitt:?email1=a@b.example");
		JButton details = button(client, "Show details");
		// The button toggles the model's DetailsPanelVisible flag and its own caption.
		details.doClick();
		assertTrue(client.getModel().getBooleanValue("DetailsPanelVisible"));
		assertEquals("Hide details", details.getText());
		String link = "http://127.0.0.1:8080/ID42/PASS42";
		// The values are set directly in the model, and the details panel shows whatever the model
		// holds.
		client.getModel().setValue("InvittConnectionURL", link);
		client.getModel().setValue("InvittConnectionID", "ID42");
		client.getModel().setValue("InvittConnectionPassword", "PASS42");
		assertTrue(texts(client).contains(link + "\n"));
		// Going to status 0 clears the connection URL, and the password disappears from the
		// window.
		client.getStatus().setStatus(0);
		assertEquals("", client.getModel().getStringValue("InvittConnectionURL"));
		assertFalse(texts(client).contains("PASS42"));
		details.doClick();
		assertFalse(client.getModel().getBooleanValue("DetailsPanelVisible"));
		assertEquals("Show details", details.getText());
	}

	@Test
	public void theDetailsCopyTheLinkAndExplainIt() throws Exception {
		InvittClient client = start("-url", "invitt:?email1=a@b.example");
		String link = "http://127.0.0.1:8080/ID42/PASS42";
		client.getModel().setValue("InvittConnectionURL", link);
		// Pressing the Copy label puts the model's link on the system clipboard.
		press(find(client, JLabel.class, "Copy").get(0));
		assertEquals(link, java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
				.getData(java.awt.datatransfer.DataFlavor.stringFlavor));
		// The explanation dialog lists the ID and the password as texts of their own.
		press(find(client, JLabel.class, "What is this?").get(0));
		String explanation = awaitDialog();
		assertTrue(explanation.contains("ID42\n"));
		assertTrue(explanation.contains("PASS42\n"));
	}

	@Test
	public void theRegisterButtonShowsTheRegistrationPage() throws Exception {
		InvittClient client = start("-url", "invitt:?email1=a@b.example");
		// click, not doClick, because the registration page opens modally.
		click(button(client, "Not registered - register now"));
		assertTrue(awaitDialog().contains("http://www.vendor.example/register?options=PRO"));
	}

	@Test
	public void theUpdateCheckWithoutAnUpdateServerReportsTheLatestVersion() throws Exception {
		InvittClient client = start("-url", "invitt:?email1=a@b.example");
		JPanel about = (JPanel) client.getModel().getValue("AboutPanelContainer");
		// No update server answers in this test, so the check ends with the latest-version
		// message.
		click(find(about, JButton.class, "Check for updates").get(0));
		assertTrue(awaitDialog().contains("You are running the latest version."));
	}

	/**
	 * Returns the first showing dialog whose collected texts contain text, or null; unlike
	 * awaitDialog it neither waits nor closes anything.
	 */
	private static Window showing(String text) {
		for (Window window : Window.getWindows()) {
			if (window instanceof Dialog && window.isShowing() && texts(window).contains(text)) {
				return window;
			}
		}
		return null;
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds, and then fails with text as the message.
	 */
	private static Window awaitShowing(String text) throws Exception {
		for (int i = 0; i < 200 && showing(text) == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull(text, showing(text));
		return showing(text);
	}

	/** An update is offered through a proxy that refuses the download: the progress closes. */
	@Test
	public void anUpdateWhoseDownloadFailsClosesItsProgressAndSaysSo() throws Exception {
		// Port 0 lets the system pick a free port, bound to loopback with a backlog of 50.
		final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread server = new Thread(() -> {
			// one connection that fails leaves the proxy serving the next
			while (!proxy.isClosed()) {
				try (Socket socket = proxy.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					// The request line decides the answer; the header lines are read up to the
					// blank line so that the reply follows the whole request.
					String request = in.readLine();
					while (!in.readLine().isEmpty()) {
					}
					// A plain request gets the body 9.9.9, which the client offers as the new
					// version.
					String answer = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\n9.9.9";
					// A CONNECT is the tunnelled download: it waits until the progress dialog
					// shows and then refuses with 403, so the failure happens while the progress
					// is visible.
					if (request.startsWith("CONNECT")) {
						awaitShowing("Downloading the update...");
						answer = "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n";
					}
					socket.getOutputStream().write(answer.getBytes("UTF-8"));
				} catch (Exception e) {
				}
			}
		});
		server.start();
		// Both schemes point at the local proxy, so the plain check and the tunnelled download
		// both reach it.
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(proxy.getLocalPort()));
		}
		try {
			InvittClient client = start("-url", "invitt:?email1=a@b.example");
			JPanel about = (JPanel) client.getModel().getValue("AboutPanelContainer");
			click(find(about, JButton.class, "Check for updates").get(0));
			Window question = awaitShowing("A new version is available.");
			assertTrue(texts(question).contains("9.9.9\n"));
			click(find(question, JButton.class, "Yes").get(0));
			Window failed = awaitShowing("The update failed.");
			// The progress dialog must be gone once the failure is reported.
			assertNull(showing("Downloading the update..."));
			onEdt(() -> failed.dispose());
		} finally {
			// Proxy properties are global to the JVM, so they are cleared for later tests; closing
			// the socket makes accept fail and ends the server loop.
			for (String scheme : new String[] { "http", "https" }) {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
			proxy.close();
		}
	}

	@Test
	public void theHelpLinkSaysWhereToGoWhereNoBrowserCanBeStarted() throws Exception {
		InvittClient client = start("-url", "invitt:?email1=a@b.example");
		// No browser can be started here, so the fallback message names the manual's address.
		press(find(client, JLabel.class, "Help: remote-help.example").get(0));
		String message = awaitDialog();
		assertTrue(message.contains("Unable to open a browser. Please go to http://remote-help.example/manual/"));
	}

	@Test
	public void fullAccessIsSetByTheCheckBoxAndRefusedInTheLimitedEdition() throws Exception {
		InvittClient client = start("-url", "invitt:?email1=a@b.example");
		JCheckBox fullAccess = find(client, JCheckBox.class, "Full access").get(0);
		// In the download edition the box just sets ShareMouseAndKeyboard in the model.
		fullAccess.doClick();
		assertTrue(client.getModel().getBooleanValue("ShareMouseAndKeyboard"));

		// With the edition set to LE the next click is refused with a modal message, and the flag
		// ends false.
		client.getModel().setValue("InvittEdition", "LE");
		click(fullAccess);
		assertTrue(awaitDialog().contains("Professional Edition only"));
		assertFalse(client.getModel().getBooleanValue("ShareMouseAndKeyboard"));
	}

	@Test
	public void revokeAccessStopsAndReturnsToOffline() throws Exception {
		InvittClient client = start("-url", "invitt:?email1=a@b.example");
		// Setting status 3 enables Revoke access; revoking returns to status 0 and disables the
		// button again.
		client.getStatus().setStatus(3);
		JButton revoke = button(client, "Revoke access");
		assertTrue(revoke.isEnabled());
		revoke.doClick();
		assertEquals(0, client.getStatus().getStatus());
		assertFalse(revoke.isEnabled());
		assertTrue(texts(client).contains("Offline - ready for a new session\n"));
	}

	@Test
	public void aLicenceLinkThatFailsTheCheckIsRefusedAndNothingIsMerged() throws Exception {
		// Port 0 picks a free port; the handler serves a settings body that claims the PRO
		// edition.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/x.cfg", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] body = ("InvittClientEdition=PRO\nInvittLicenceKey=4102444800000\nLicenceMagicNumber=12345\n"
						+ "InvittUsername=Someone\nLocalUserEmail=someone@b.example\n").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			// The link names the path and the server; the refusal dialog is modal, so it is read
			// before main is joined.
			Thread main = startAsync("-url", "invitt:?license=1&path=/x.cfg&server=127.0.0.1:" + server.getAddress().getPort());
			assertTrue(awaitDialog().contains("The licence is not valid and was not imported."));
			main.join(20000);
			InvittClient client = client();
			// The edition stays DL and no PRO text reaches the saved file.
			assertEquals("DL", client.getModel().getStringValue("InvittEdition"));
			assertFalse(settings().contains("PRO"));
		} finally {
			server.stop(0);
		}
	}
}
