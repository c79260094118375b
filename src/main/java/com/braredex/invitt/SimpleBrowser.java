/*
 * Shows a fixed-size dialog that displays the page at a given URL in a read-only JEditorPane, with
 * a LinkFollower attached for hyperlink events and a Close button below. The scroll pane and
 * button panel are added to the content pane in that order, and changeClosingOptions relies on
 * this to find the button panel. A page that fails to load leaves the pane empty instead of
 * throwing.
 */
package com.braredex.invitt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SimpleBrowser extends JDialog
{
	public SimpleBrowser(Frame parent, String heading, String url) throws IOException, NullPointerException
	{
		super(parent, heading);

		JEditorPane jep = new JEditorPane();
		jep.setEditable(false);
		jep.addHyperlinkListener(new LinkFollower(jep));

		try
		{
			jep.setPage(url);
		}
		catch (java.io.IOException ioe)
		{
			// the page stays empty if it cannot be loaded
		}
		JScrollPane scrollPane = new JScrollPane(jep);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		JButton closeButton = new JButton(Messages.getString("InvittClient.CLOSE_WINDOW"));
		buttonPanel.add(closeButton);
		closeButton.addActionListener(new CloseListener(this));

		getContentPane().setLayout(new BorderLayout());

		this.getRootPane().setDefaultButton(closeButton); //pressing ENTER closes the window
		this.setResizable(false);
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		getContentPane().add(scrollPane, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}

	private class CloseListener implements ActionListener
	{
		private JDialog frame = null;

		CloseListener(JDialog frame)
		{
			this.frame = frame;
		}
		public void actionPerformed(ActionEvent evt)
		{
			frame.dispose();
		}
	}

	public void changeClosingOptions(Component component)
	{
		Component[] comps = getContentPane().getComponents();
		// assumes the button panel is the second component of the content pane
		JPanel bottomPanel = (JPanel) comps[1];
		bottomPanel.removeAll();
		JPanel panel = (JPanel) component;
		Component[] panelComps = panel.getComponents();
		// panelComps is read before the loop, so moving each child into bottomPanel, which takes
		// it out of panel because an AWT component has only one parent, does not disturb the
		// iteration.
		for(int i = 0;i < panelComps.length; i++)
		{
			bottomPanel.add(panelComps[i]);
			if (panelComps[i] instanceof JButton)
			{
				JButton button = (JButton)panelComps[i];
				// Each moved button also disposes the dialog when pressed, in addition to any
				// listeners it already had.
				button.addActionListener(new CloseListener(this));
			}
		}
		
		bottomPanel.add(component);
		// The bottom panel takes the supplied panel's layout so the moved buttons are arranged as
		// they were.
		bottomPanel.setLayout(panel.getLayout());
	}
}
