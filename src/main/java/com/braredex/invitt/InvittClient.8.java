package com.braredex.invitt;
import com.braredex.invitt.portforward.NetworkEvent;
import com.braredex.invitt.portforward.NetworkEventListener;
import com.braredex.invitt.portforward.frontend.ListeningPortForwarder;
import com.jeans.trayicon.TrayIconPopupCheckItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class InvittClient extends JFrame {

	private ListeningPortForwarder forwarder = null;
	
	private InvittPopupMenu trayPopupMenuItems = new InvittPopupMenu();
	

	private class GettingStartedMenuItemListener implements ActionListener {

		GettingStartedMenuItemListener() {
		}

		public void actionPerformed(ActionEvent evt) {
			// The menu check state is saved as "1" or "0" so the startup choice persists.
			if (trayPopupMenuItems.menuItemGettingStarted().isSelected())
				getModel().setValue("ShowGettingStartedAtStartup", "1");
			else
				getModel().setValue("ShowGettingStartedAtStartup", "0");
		}
	}

	private class ChangeMenuListener implements ActionListener {

		protected TrayIconPopupCheckItem m_Item;
		protected int m_Change;

		public ChangeMenuListener(TrayIconPopupCheckItem item, int change) {
			m_Item = item;
			m_Change = change;
		}

		public void actionPerformed(ActionEvent evt) {
			TrayIconPopupCheckItem source = (TrayIconPopupCheckItem) evt
					.getSource();
			boolean value = source.getCheck();
			// 0: enabled, 1: default, 2: checked
			switch (m_Change) {
			case 0:
				m_Item.setEnabled(value);
				break;
			case 1:
				m_Item.setDefault(value);
				break;
			case 2:
				m_Item.setCheck(value);
				break;
			default:
				break;
			}
		}
	}

	private class SwingChangeMListener implements ItemListener {

		protected JCheckBoxMenuItem m_Item;
		protected int m_Change;

		public SwingChangeMListener(JCheckBoxMenuItem item, int change) {
			m_Item = item;
			m_Change = change;
		}

		public void itemStateChanged(ItemEvent e) {
			boolean value = e.getStateChange() == ItemEvent.SELECTED;

			// 0: enabled, 2: checked
			switch (m_Change) {
			case 0:
				m_Item.setEnabled(value);
				break;
			case 2:
				m_Item.setState(value);
				break;
			default:
				break;
			}
		}
	}

	
	private interface Worker {
		void perform();
	}
	
	
	private class ComponentForegroundSetter implements Worker {
		private Component component;
		private Color color;
		
		ComponentForegroundSetter() {
			
		}

		public void perform() {
			component.setForeground(color);
			component = null;
			color = null;
		}

		public void setComponent(Component component) {
			this.component = component;
		}

		public void setColor(Color color) {
			this.color = color;
		}

	}
	
	
	private class Timer implements Runnable {

		private int delay;
		private Worker worker = null;

		public Timer(int delay, Worker worker) {
			setDelay(delay);
			setWorker(worker);
		}

		/**
		 * An interrupt ends the delay early, and the worker still runs.
		 */
		public void run() {
			try {
				Thread.sleep(getDelay());
			} catch (InterruptedException e) {
			}

			worker.perform();
		}

		private void setDelay(int delay) {
			this.delay = delay;
		}

		private int getDelay() {
			return delay;
		}

		public Worker getWorker() {
			return worker;
		}

		public void setWorker(Worker worker) {
			this.worker = worker;
		}

		public void start() {
			Thread th = new Thread(this);
			th.start();
		}
	}
	
	
	private class DialogThread implements Runnable {
		Thread thread = null;
		JDialog dialog = null;
		
		public DialogThread(Frame owner, String title, String text, Icon i) {
			// Closing from the window frame is ignored, so the dialog goes away only when
			// setVisible(false) is called.
			dialog = new JDialog(owner, title, true);
			dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			dialog.setResizable(false);
			JPanel panel = new JPanel();
			JLabel icon = new JLabel();
			
			icon.setIcon(i);
			
			JLabel textLabel = new JLabel(text);
			
			panel.add(icon);
			panel.add(textLabel);
			
			dialog.getContentPane().add(panel);
			
			dialog.pack();
			
			dialog.setLocationRelativeTo(null);
		}
		
		public void start() {
			thread = new Thread(this);
			thread.start();
		}
		
		public void run() {
			// The dialog is modal, so setVisible(true) blocks. That is why it runs on its own
			// thread and the caller can continue.
			dialog.setVisible(true);
		}
		
		public void pack() {
			dialog.pack();
		}
		
		public void setVisible(boolean b) {
			dialog.setVisible(b);
		}
		
		@SuppressWarnings("deprecation")
		public void stop() {
			thread.stop();
		}
		
		public void toFront() {
			dialog.toFront();
		}
	}
	
	
	private static class CopyToClipboardMouseListener extends MouseAdapter {
		final InvittClient client;
		
		CopyToClipboardMouseListener(InvittClient client) {
			this.client = client;
		}

		public void mousePressed(MouseEvent evt) {
			JLabel source = (JLabel)evt.getSource();
			
			Color prev = new Color(0, 0, 255);
			source.setForeground(new Color(80, 0, 150));
			
			// A static nested class needs the enclosing instance to create inner classes, which is
			// why client.new is used.
			ComponentForegroundSetter setter = client.new ComponentForegroundSetter();
			setter.setComponent(source);
			setter.setColor(prev);
			
			// This restores the link colour after 2 seconds on a separate thread. The setter
			// clears its fields after it runs, so each setter can be used only once.
			Timer timer = client.new Timer(2000, setter);
			timer.start();
			
	        // The colour flash happens for any button, but only a left press copies the connection
	        // URL.
	        if( (evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0 )
	        {
	            StringSelection contents = new StringSelection( client.getInvittConnectionURL() );
	            JLabel label = new JLabel( "" );
	            Toolkit tk = label.getToolkit();
	            if( tk != null )
	            {
	                Clipboard clipboard = tk.getSystemClipboard();
	                if( clipboard != null )
	                    clipboard.setContents( contents, null );
	            }
	        }			
		}
	}

	/**
	 * Use this class as a test member to get the double clicked mouse event of the tray icon.
	 */
	public static class TestMouseListener extends MouseAdapter {
		final InvittClient client;

		public TestMouseListener(InvittClient client) {
			this.client = client;
		}

		public void mousePressed(MouseEvent evt) {
			if (((evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
					&& (evt.getClickCount() == 2))
				getLogger().fine("[Tray icon double clicked].");
		}
	}
	
	
	/**
	 * Use this class to show the explanation box for the connection URL.
	 */
	public static class ConnectionURLExplanationMouseListener extends MouseAdapter {
		final InvittClient client;

		public ConnectionURLExplanationMouseListener(InvittClient client) {
			this.client = client;
		}
		
		
		public void mousePressed(MouseEvent evt) {
			if (((evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0)){
				ConnectionURLExplanationBox box = new ConnectionURLExplanationBox(client, client.getInvittConnectionURL());
				InvittClient.centerDialog(box);
				
				box.setVisible(true);
			}
		}
	}
	
	
	/**
	 * Use this to add a new guest to the invitation dialog.
	 */
	public static class AddInviteeListener extends MouseAdapter {
		final InvittClient client;
		
		public AddInviteeListener(InvittClient client) {
			this.client = client;
		}
		
		public void mousePressed(MouseEvent evt) {
			if (((evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0)){
				JLabel label = (JLabel) evt.getSource();
				JPanel thisPanel = (JPanel)label.getParent();
				JPanel container = (JPanel)thisPanel.getParent();
				
				Component[] components = container.getComponents();
				
				ArrayList list = new ArrayList();
				for (int i = 0; i < components.length; i++) {
					list.add(components[i]);
				}
				
				// The count includes every child of the container, so MaximumGuests (default 6)
				// limits the number of rows. The new row is inserted directly after the row that
				// was clicked.
				if(list.size() < client.getModel().getIntValue("MaximumGuests", 6)) {					
					int thisPanelIndex = list.indexOf(thisPanel);
					
					client.addInviteePanel(container, thisPanelIndex + 1);
					
					// Hiding and then showing the container forces it to lay out and repaint with
					// the changed children.
					container.setVisible(false);
					container.setVisible(true);
				}
			}
		}
	}
	
	
	/**
	 * Use this to remove a guest from the invitation dialog.
	 */
	public static class RemoveInviteeListener extends MouseAdapter {
		final InvittClient client;
		
		public RemoveInviteeListener(InvittClient client) {
			this.client = client;
		}
		
		public void mousePressed(MouseEvent evt) {
			if (((evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0)){
				JLabel label = (JLabel) evt.getSource();
				JPanel thisPanel = (JPanel)label.getParent();
				JPanel container = (JPanel)thisPanel.getParent();
				
				Component[] components = container.getComponents();
				
				ArrayList list = new ArrayList();
				for (int i = 0; i < components.length; i++) {
					list.add(components[i]);
				}
				
				// At least one invitee row is always kept.
				if(list.size() > 1) {					
					int thisPanelIndex = list.indexOf(thisPanel);
					
					client.removeInviteePanel(container, thisPanelIndex);
					
					container.setVisible(false);
					container.setVisible(true);
				}
			}
		}
	}
	
	
	/**
	 * Listener to update the tray pop up menu items when the status changes.
	 */
	public class SwingTrayPopupStatusChangeListener implements StatusEventListener
	{
		private InvittPopupMenu menuItems = null;
		
		public void onStatusEvent(StatusEvent e) {
			InvittStatus status = e.getStatus();
			
			// status 0: disconnected
			if(status.getStatus() == 0) {
				menuItems.menuItemRevokeAccess().setEnabled(false);
				menuItems.menuItemCopyToClipboard().setEnabled(false);
			} else{
				menuItems.menuItemRevokeAccess().setEnabled(true);
			}
		}
		
		public void setMenuItems(InvittPopupMenu menuItems) {
			this.menuItems = menuItems;
		}
		
	}
	
	
	public class EnableWhenConnectedListener implements StatusEventListener
	{
		private JComponent component;
		
		public EnableWhenConnectedListener(){		
		}
		
		public EnableWhenConnectedListener(JComponent component) {
			setComponent(component);
		}
		
		public void onStatusEvent(StatusEvent e) {
			InvittStatus status = e.getStatus();
			
			if(status.getStatus() == 0) {
				component.setEnabled(false);
			} else{
				component.setEnabled(true);
			}
		}
		
		public void setComponent(JComponent component) {
			this.component = component;
		}		
	}
	
	public class EnableWhenNotConnectedListener implements StatusEventListener
	{
		private JComponent component;
		
		public EnableWhenNotConnectedListener(){		
		}
		
		public EnableWhenNotConnectedListener(JComponent component) {
			setComponent(component);
		}
		
		public void onStatusEvent(StatusEvent e) {
			InvittStatus status = e.getStatus();
			
			if(status.getStatus() != 0) {
				component.setEnabled(false);
			} else{
				component.setEnabled(true);
			}
		}
		
		public void setComponent(JComponent component) {
			this.component = component;
		}		
	}
	
	
	public class DisplayURLAfterDisconnectListener implements StatusEventListener
	{
		public void onStatusEvent(StatusEvent e)
		{
			InvittStatus status = e.getStatus();
			
			if(status.getStatus() == 0)
			{
				// The width value is passed for both the width and the height arguments. The
				// stored URL is cleared afterwards, so it is shown only once.
				openInternalBrowser(getModel().getStringValue("URLToDisplayAfterDisconnect"), getModel().getStringValue("URLToDisplayAfterDisconnectWidth"), getModel().getStringValue("URLToDisplayAfterDisconnectWidth"));
				setUrlToDisplayAfterDisconnect(null, null, null);
			}
		}
	}
	
	
	public class RemoveUrlDisplayTextAtDisconnect implements StatusEventListener
	{
		public void onStatusEvent(StatusEvent e)
		{
			InvittStatus status = e.getStatus();
			
			if(status.getStatus() == 0)
			{
				// These are cleared on disconnect so that old credentials are not displayed or
				// copied.
				getModel().setValue("InvittConnectionURL", "");
				getModel().setValue("InvittConnectionID", "");
				getModel().setValue("InvittConnectionPassword", "");
			}
		}
	}
	
	
	/**
	 * Swing status change listener for updating the main frame Status Panel when the status changes.
	 */
	public class JPanelStatusChangedListener implements StatusEventListener
	{
		private JPanel statusPanel = null;
		
		public void onStatusEvent(StatusEvent e) {
			statusPanel.removeAll();
			
			JLabel label = new JLabel(new ImageIcon(e.getStatus().getCurrentTrayImage()));
			label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
			statusPanel.add(label);
			
			label = new JLabel(e.getStatus().getCurrentTrayText());
			Font font = new Font(label.getFont().getName(),
			        Font.BOLD,
		            label.getFont().getSize());
			label.setFont(font);
			statusPanel.add(label);
			
			// The parent is validated because the labels were replaced and the layout has to be
			// recalculated.
			statusPanel.getParent().validate();
		}
	}
	
	
	private class RegisterButtonListener implements ActionListener {
		
		RegisterButtonListener() {
			
		}

		public void actionPerformed(ActionEvent e) {
			showUpdateLicenseMessage();
		}
	}
	
	
	private class InvittNetworkEventHandler implements NetworkEventListener, Runnable
	{
		private InvittEventMessageQueue networkMessageQueue = null;
		private boolean stopRunning;
		
		private Thread thread = new Thread(this);
		
		public InvittNetworkEventHandler()
		{
			thread.setName("Invitt event handler");
			thread.start();
		}
		
		public void networkEvent(NetworkEvent event) {
			getNetworkMessageQueue().appendEvent(new InvittEventImpl(event));
			
			thread.interrupt();
		}

		private InvittEventMessageQueue getNetworkMessageQueue() {
			if(networkMessageQueue == null)
				networkMessageQueue = new InvittEventMessageQueue();
			return networkMessageQueue;
		}

		private void setNetworkMessageQueue(
				InvittEventMessageQueue networkMessageQueue) {
			this.networkMessageQueue = networkMessageQueue;
		}
		
		public void stop()
		{
			stopRunning = true;
			thread.interrupt();
		}

		/**
		 * Runs on its own thread and drains the queue; networkEvent interrupts the thread to wake
		 * it, and that interrupt is caught to leave wait(). An event appended while the queue is
		 * being drained is still handled, because the inner loop only breaks once the queue is
		 * empty.
		 */
		public synchronized void run()
		{
			// This clears any stop() that ran before the thread reached run(), so an early stop is
			// lost.
			stopRunning = false;
			while(true)
			{
				try
				{
					wait();
				} catch (InterruptedException e)
				{}
				while(true)
				{
					// The stop flag is checked only once the queue is empty, so every event queued
					// before stop() is still processed before the thread ends.
					if(getNetworkMessageQueue().isEmpty())
					{
						if(stopRunning)
							return;
						break;
					}
					InvittEvent event = getNetworkMessageQueue().popEvent();
					
					// The manager is read again for each event. It may be null, so each
					// notifyEvent call below is guarded.
					SocketManager manager = (SocketManager)getModel().getValue("SocketManager");

					// Handle the events from the client network library.
					switch(event.getMessage())
					{
						case 0:
						{
							// Error 7 means the remote notification could not be sent. The status
							// is marked failed and a new connection URL is requested so that
							// another try can be made.
							if(event.getError() == 7)
							{
								String unableToSendNotification = "Unable to send remote client notification: EVENT_MESSAGE"; //$NON-NLS-1$
								unableToSendNotification = Messages.replace(unableToSendNotification, "EVENT_MESSAGE", event.getDetailMessage()); //$NON-NLS-1$
								getStatus().clientNotificationSendFailed();
								getLogger().info(unableToSendNotification);
								
								// request the Invitt URL again
								forwarder.requestInvittConnectionURL();
							} else
							{
								String errorMessage = "Error message: EVENT_MESSAGE"; //$NON-NLS-1$
								errorMessage = Messages.replace(errorMessage, "EVENT_MESSAGE", event.getDetailMessage()); //$NON-NLS-1$
								getLogger().info(errorMessage);
							}
							break;
						}
						// Message 2 stops forwarding before the status turns to disconnected, so
						// status listeners see the forwarder already stopped.
						case 2:
							doStop();
							getStatus().disconnected();
							if(manager != null)
								manager.notifyEvent("DISCONNECTED");
							break;
						case 7:
						{
							String clientConnected = "Client connected: EVENT_MESSAGE"; //$NON-NLS-1$
							clientConnected = Messages.replace(clientConnected, "EVENT_MESSAGE", event.getDetailMessage()); //$NON-NLS-1$
							getStatus().clientConnected();
							getLogger().info(clientConnected);
							
							if(manager != null)
								manager.notifyEvent("NEW CLIENT CONNECTED");
							break;
						}
						case 8:
						{
							String clientDisconnect = "Client disconnected: EVENT_MESSAGE"; //$NON-NLS-1$
							clientDisconnect = Messages.replace(clientDisconnect, "EVENT_MESSAGE", event.getDetailMessage()); //$NON-NLS-1$
							getStatus().clientDisconnected();
							getLogger().info(clientDisconnect);
							
							if(manager != null)
								manager.notifyEvent("CLIENT DISCONNECTED");
							break;
						}
						case 9:
						{
							String invittSent = "Invitt sent: EVENT_MESSAGE"; //$NON-NLS-1$
							invittSent = Messages.replace(invittSent, "EVENT_MESSAGE", event.getDetailMessage()); //$NON-NLS-1$
							getStatus().clientNotificationSent();
							getLogger().info(invittSent);
							
							// request a new connection URL
							try {
								forwarder.requestInvittConnectionURL();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							if(manager != null)
								manager.notifyEvent("INVITT SENT");
							break;
						}
						case 11:
						{
							String prodServers = event.getDetailMessage();
							
							if(prodServers != null && prodServers.length() > 0)
							{
								// The server list arrives as a single newline-separated string. An
								// empty or null message leaves the stored list unchanged.
								String[] servers = prodServers.split("\n");
								
								getModel().setValue("ProdServers", servers);
							}
							break;
						}
						case 12:
						{
							String invittConnectionURL = event.getDetailMessage();
							
							if(invittConnectionURL != null && invittConnectionURL.length() > 0)
							{
								setInvittConnectionURL(invittConnectionURL);
								getTrayPopupMenuItems().menuItemCopyToClipboard().setEnabled(true);
								
								String id = "";
								String password = "";
								
								if(invittConnectionURL.toLowerCase().startsWith("http://")) {
									String[] betweenSlashes = invittConnectionURL.split("/");
									
									if(betweenSlashes != null && betweenSlashes.length > 2) {
										id = betweenSlashes[betweenSlashes.length - 2];
										password = betweenSlashes[betweenSlashes.length - 1];
									}
								}
								
								getModel().setValue("InvittConnectionID", id);
								getModel().setValue("InvittConnectionPassword", password);
								
								if(manager != null)
								{
									manager.notifyEvent(invittConnectionURL);
								}

								// The connection guide is shown only in the PRO edition, only when
								// the ShowConnectionGuide setting is on, and only when the GUI is
								// enabled.
								if(isPROEdition() && getModel().getBooleanValue("ShowConnectionGuide")&& showGUI())
								{
									ConnectionGuideBox box = new ConnectionGuideBox(InvittClient.this, getInvittConnectionURL());
									centerDialog(box);
									box.start();
								}
							}
							break;
						}
						case 13:
						{
							String url = event.getDetailMessage();
							if(url != null && showGUI())
							{
								// The payload is the URL, the width and the height on separate
								// lines. With fewer than three lines only the URL is used.
								String[] displayParams = url.split("\n");
								if(displayParams != null && displayParams.length >= 3)
								{
									openInternalBrowser(displayParams[0], displayParams[1], displayParams[2]);
								} else if(displayParams != null && displayParams.length >= 1)
								{
									openInternalBrowser(displayParams[0]);
								}
							}
							break;
						}
						case 14:
						{
							String url = event.getDetailMessage();
							if(url != null)
							{
								String[] displayParams = url.split("\n");
								if(displayParams != null && displayParams.length >= 3)
								{
									// With three lines, the URL and its size are stored together.
									// With fewer, only the URL is stored and any earlier size
									// values stay in place.
									setUrlToDisplayAfterDisconnect(displayParams[0], displayParams[1], displayParams[2]);
								} else if(displayParams != null && displayParams.length >= 1)
								{
									getModel().setValue("URLToDisplayAfterDisconnect", displayParams[0]);
								}
							}
							break;
						}
						case 15:
						{
							// The URL is stored before doStop() so it is available when the
							// disconnect is handled.
							getModel().setValue("URLToDisplayAfterDisconnect", event.getDetailMessage());
							doStop();
							break;
						}
						default:
						{
							String notification = "Got notification: EVENT_MESSAGE"; //$NON-NLS-1$
							notification = Messages.replace(notification, "EVENT_MESSAGE", event.getDetailMessage()); //$NON-NLS-1$
							getLogger().warning(notification);
							break;
						}
					}
				}
			}
		}
		
	}
}
