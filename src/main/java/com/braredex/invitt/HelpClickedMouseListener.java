/*
 * Mouse listener that asks InvittClient to open a fixed URL, passing along the parent frame and
 * the failure message it was built with.
 */
package com.braredex.invitt;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;

/**
 * Opens the given URL when the component is clicked.
 */
public class HelpClickedMouseListener extends MouseAdapter {
	private JFrame frame = null;
	private String url = null;
	private String failMessage = null;
	
	private HelpClickedMouseListener() {}
	
	public HelpClickedMouseListener(JFrame parent, String url, String failMessage) {
		this.frame = parent;
		this.url = url;
		this.failMessage = failMessage;
	}
	
	/**
	 * Reacts on press rather than on a full click, so the URL opens as soon as the button goes
	 * down.
	 */
	public void mousePressed(MouseEvent evt) {
		InvittClient.openURL(url, frame, failMessage);
	}

}
