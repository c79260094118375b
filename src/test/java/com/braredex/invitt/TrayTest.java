/*
 * Checks the tray-based client: a second start of the program must pass its invitation link to the
 * one already running and exit with 0, and the running client then shows the new invitee and
 * becomes visible. The other test checks that the tray menu's revoke and copy items follow the
 * status, and that the getting-started menu item stores its choice in the model.
 */
package com.braredex.invitt;

import static com.braredex.invitt.ClientTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.junit.Test;

import com.jeans.trayicon.SwingTrayPopup;

public class TrayTest {

	@Test
	public void aSecondStartHandsItsLinkToTheRunningClientAndEnds() throws Exception {
		InvittClient client = start("-url", "invitt:?email1=a@b.example");
		assertFalse(client.isVisible());
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The second JVM shares the first client's home folder, which lets it find the running
		// client instead of starting its own.
		Process second = new ProcessBuilder(java, "-Duser.home=" + home, "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"),
				"-cp", System.getProperty("java.class.path"), InvittClient.class.getName(),
				"-url", "invitt:?email1=c@d.example").redirectErrorStream(true).redirectOutput(new File(home, "second.log")).start();
		assertTrue(second.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, second.exitValue());
		JPanel rows = (JPanel) client.getModel().getValue("InviteePanelContainer");
		// The running client adds the invitee row asynchronously, so the panel's text is polled
		// for up to about five seconds.
		for (int i = 0; i < 100 && !texts(rows).contains("c@d.example"); i++) {
			Thread.sleep(50);
		}
		assertTrue(texts(rows).contains("c@d.example\n"));
		assertTrue(client.isVisible());
	}

	@Test
	public void theTrayMenuFollowsTheStatusAndStoresTheGettingStartedChoice() throws Exception {
		InvittClient client = start("-url", "invitt:?email1=a@b.example");
		SwingTrayPopup popup = (SwingTrayPopup) client.getModel().getValue("SwingPopupMenu");
		JMenuItem revoke = find(popup, JMenuItem.class, "Revoke access").get(0);
		InvittPopupMenu items = (InvittPopupMenu) field(client, "trayPopupMenuItems");
		JMenuItem copy = items.menuItemCopyToClipboard();
		assertFalse(revoke.isEnabled());
		assertFalse(copy.isEnabled());
		// Status 3 enables the revoke item and status 0 disables it again; the copy item stays
		// disabled throughout, since no link is stored.
		client.getStatus().setStatus(3);
		assertTrue(revoke.isEnabled());
		client.getStatus().setStatus(0);
		assertFalse(revoke.isEnabled());
		assertFalse(copy.isEnabled());

		JCheckBoxMenuItem gettingStarted = items.menuItemGettingStarted();
		assertEquals("Getting started at startup", gettingStarted.getText());
		// Each click flips the check box, and the model stores "1" when it is checked and "0" when
		// it is not.
		gettingStarted.doClick();
		assertEquals("1", client.getModel().getStringValue("ShowGettingStartedAtStartup"));
		gettingStarted.doClick();
		assertEquals("0", client.getModel().getStringValue("ShowGettingStartedAtStartup"));
	}
}
