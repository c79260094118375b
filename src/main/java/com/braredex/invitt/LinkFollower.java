package com.braredex.invitt;

import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens an activated link in the editor pane that shows it.
 */
public class LinkFollower implements HyperlinkListener {
	private JEditorPane pane;

	public LinkFollower(JEditorPane pane) {
		this.pane = pane;
	}

	public void hyperlinkUpdate(HyperlinkEvent evt) {
		// Hover events are ignored; only an activated link is loaded.
		if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			try {
				// The target replaces the page in this same pane.
				pane.setPage(evt.getURL());
			} catch (IOException e) {
				// the page stays as it is if the link cannot be loaded
			}
		}
	}
}
