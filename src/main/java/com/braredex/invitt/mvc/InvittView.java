/*
 * Builds and shows a Swing window for inviting and dismissing guests, with its buttons wired to a
 * shared model tree. createGUI lays out a banner above a row holding a menu and a content area,
 * and asks createFunctionControlPanel for the panel with the status text and the buttons. That
 * method creates the model's status element, which the connect and disconnect listeners set on
 * click, and registers listeners on it that enable or disable the two buttons. It also stores the
 * invite button in the model, so that createGUI can fetch it back and place it in the banner.
 */
package com.braredex.invitt.mvc;

import com.braredex.invitt.HelpClickedMouseListener;
import com.braredex.invitt.Messages;
import com.braredex.invitt.model.InvittModelElementImpl;
import com.jeans.trayicon.TrayIconException;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class InvittView extends JFrame
{
	/**
	 * A failure in createGUI is only printed, and the window is shown either way.
	 */
	public static void main(String[] args) {
		InvittView invittWindow = new InvittView();
		try {
			invittWindow.createGUI();
		} catch (TrayIconException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		invittWindow.setVisible(true);
	}
	
	/**
	 * Builds the whole window. The model's "Invite guests" child must exist before the banner reads
	 * it, so createFunctionControlPanel has to run first.
	 */
	public void createGUI() throws TrayIconException, InterruptedException
	{
		// Root of the model tree; the status element and the invite button are stored as its
		// children.
		InvittModelElementImpl model = new InvittModelElementImpl("topp");
		
        final JPanel main = new JPanel();
        main.setLayout(new BoxLayout(main,BoxLayout.Y_AXIS));
        main.setBorder(new MatteBorder(10,10,10,10,Color.blue));
        
        // The banner
        final JPanel banner = new JPanel();
        banner.setLayout(new BoxLayout(banner,BoxLayout.X_AXIS));
        // Only a malformed URL is caught here; an image that cannot be loaded does not throw and
        // just leaves an empty icon.
        try
    	{
        	JLabel icon = new JLabel(new ImageIcon(new URL("http://www.vendor.example/css/images/logo.gif")));
        	banner.add(icon);
    	}
    	catch(MalformedURLException me)
    	{ //Just move on
    	}
        
        banner.add(new JLabel("This is the banner! Wooo! See how long this banner is!"));
        
        final JPanel belowBanner = new JPanel();
        belowBanner.setLayout(new BoxLayout(belowBanner,BoxLayout.X_AXIS));
        belowBanner.setBorder(new MatteBorder(2,2,2,2,Color.RED));
        
        final JPanel menu = new JPanel();
        menu.add(new JButton("Hi there! I'm the menu!"));
        menu.setSize(100, 500);
        menu.setBorder(new MatteBorder(2,2,2,2,Color.GREEN));

        final JPanel content = new JPanel();
        content.setBorder(new MatteBorder(2,2,2,2,Color.ORANGE));

        belowBanner.add(menu);
        belowBanner.add(content);
        
        main.add(banner);
        main.add(belowBanner);
        
        JPanel panel = createFunctionControlPanel(model);

        // A Swing component can have only one parent, so adding the stored button here moves it
        // out of the invittConnectButtons row and into the banner.
        banner.add((JButton)model.getValue("Invite guests"));
        content.add(panel);

		setContentPane(main);
		pack();
		adjustSize();
	}
	
    private JPanel createFunctionControlPanel(InvittModelElementImpl model)
    {
    	JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(new EmptyBorder(10,10,10,10));
		

		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
		statusPanel.setBorder(BorderFactory.createEmptyBorder(0,10,10,10));
		
		// Empty label used only as a spacer, with a 10-pixel right border; the variable is then
		// reused for the bold text label.
		JLabel label = new JLabel();

		label.setBorder(BorderFactory.createEmptyBorder(0,0,0,10));
	    statusPanel.add(label);

	    label = new JLabel("Hei!, her er jeg!");
	    Font font = new Font(label.getFont().getName(), Font.BOLD,label.getFont().getSize());
	    label.setFont(font);

	    statusPanel.add(label);
	    panel.add(statusPanel);

	    // Status element that both click listeners update and both enable listeners observe.
	    InvittModelElementImpl invittStatus = model.setChild("InvittStatus");
	    
		JPanel invittConnectButtons = new JPanel();
		invittConnectButtons.setBorder(BorderFactory.createEmptyBorder(2,0,2,0));
		invittConnectButtons.setLayout(new FlowLayout());

		
	
		final JButton showDesktopButton = new JButton("Invite guests");
		
		// Stored under its own text so that createGUI can retrieve it with getValue and cast it
		// back to JButton.
		model.setChild("Invite guests",showDesktopButton);
		
		showDesktopButton.addActionListener(new ConnectListener(invittStatus));
		
		invittConnectButtons.add(showDesktopButton);
		// Enables the invite button when a changed status value is "Disconnected" and disables it
		// for any other changed value, for example after a click sets "Connected".
		EnableButtonIfOfflineListener showDesktopButtonChangeListener = new EnableButtonIfOfflineListener();
		showDesktopButtonChangeListener.setButton(showDesktopButton);
		invittStatus.addListener(showDesktopButtonChangeListener);
		
		final JButton stopButton = new JButton("Dismiss guests");
		
		stopButton.addActionListener(new DisconnectListener(invittStatus));
		// Dismiss starts disabled and invite starts enabled, until a status change event arrives.
		stopButton.setEnabled(false);
		EnableButtonIfOnlineListener stopButtonChangeListener = new EnableButtonIfOnlineListener();
		stopButtonChangeListener.setButton(stopButton);
		invittStatus.addListener(stopButtonChangeListener);
		
		invittConnectButtons.add(stopButton);
		
		panel.add(invittConnectButtons);
		
		JPanel tail = new JPanel();
	   	tail.setLayout(new GridLayout(0, 1, 0, 0));

	    String displayURL = "http://www.vendor.example";
	    String helpURL = "http://www.vendor.example";

	    String forHelpString = "For help, go to DISPLAY_URL";
	    forHelpString = Messages.replace(forHelpString, "DISPLAY_URL", displayURL);

	    JLabel lab = new JLabel(forHelpString, SwingConstants.RIGHT );
	    lab.setForeground(new Color( 0, 0, 255 ));
	   	String unableToStart = "Unable to start browser.";
	   	unableToStart = Messages.replace( unableToStart, "HELP_URL", helpURL);
	    // A click on the help label is handled by HelpClickedMouseListener, which is given this
	    // frame, the help URL and the failure text.
	    lab.addMouseListener(new HelpClickedMouseListener(this, helpURL, unableToStart));
	    tail.add(lab);
	    
	    panel.add(tail);
	    
	    return panel;
    }
    
	private void adjustSize()
	{
		// Keeps the preferred height and forces the width to 470 pixels, for example a preferred
		// size of 620x300 becomes 470x300; the first setSize is what makes getHeight return that
		// preferred height.
		setSize(getPreferredSize());
		setSize(470, getHeight());
	}	
}
