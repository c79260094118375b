/*
 * Checks that the view's invite and dismiss buttons switch each other: invite starts enabled and
 * dismiss disabled, and each click swaps the two.
 */
package com.braredex.invitt.mvc;

import static org.junit.Assert.*;

import javax.swing.JButton;

import org.junit.Test;

public class InvittViewTest {

	/**
	 * Searches the component tree depth first and returns the first button with exactly this text,
	 * or null if there is none.
	 */
	private static JButton button(java.awt.Container root, String text) {
		for (java.awt.Component child : root.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText())) {
				return (JButton) child;
			}
			if (child instanceof java.awt.Container) {
				JButton found = button((java.awt.Container) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void inviteAndDismissEnableEachOther() throws Exception {
		InvittView view = new InvittView();
		view.createGUI();
		JButton invite = button(view.getContentPane(), "Invite guests");
		JButton dismiss = button(view.getContentPane(), "Dismiss guests");
		assertTrue(invite.isEnabled());
		assertFalse(dismiss.isEnabled());
		invite.doClick();
		assertFalse(invite.isEnabled());
		assertTrue(dismiss.isEnabled());
		dismiss.doClick();
		assertTrue(invite.isEnabled());
		assertFalse(dismiss.isEnabled());
		view.dispose();
	}
}
