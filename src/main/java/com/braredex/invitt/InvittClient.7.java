package com.braredex.invitt;

import com.braredex.invitt.model.InvittModelElementImpl;
import com.braredex.invitt.portforward.ProtocolVersion;
import com.jeans.trayicon.TrayBalloonEvent;
import com.jeans.trayicon.TrayBalloonListener;
import com.jeans.trayicon.TrayIconCallback;
import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.WindowsTrayIcon;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class InvittClient extends JFrame {
	/**
	 * The location on the file system where the program files are.
	 */
	private static String programDir = "";

	/**
	 * The arguments used when starting the current running version of the
	 * application, reused when restarting after an update.
	 */
	private static String[] invokingArguments = null;

	/**
	 * A thread that shows a modal dialog, so that the thread that starts it
	 * is not blocked while the dialog is visible.
	 */
	private class DialogThread implements Runnable {
		Thread thread = null;
		JDialog dialog = null;

		public DialogThread(Frame owner,String title,String text,Icon iconImage) {
			dialog = new JDialog(owner,title,true);
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			dialog.setResizable(false);
			JPanel panel = new JPanel();
			JLabel icon = new JLabel();
			icon.setIcon(iconImage);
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
			dialog.setVisible(true);
		}
		public void pack() {
			dialog.pack();
		}

		public void setVisible(boolean b) {
			dialog.setVisible(b);
		}

		public void stop() {
			thread.stop();
		}
		public void toFront() {
			dialog.toFront();
		}
	}
	private static InvittProperties invittProperties;
	
	/**
	 * Creates a simple browser that can be used to read and navigate web pages
	 *
	 * @param url if this string is null or has length 0, then no browser is created.  If it is not empty, then the parameter must show a valid URL, e.g. "http://www.site.example/pagewanted")
	 * @param widthStr the width of the browser window.  If the value is null or not a number a default width is used
	 * @param heightStr the height of the browser window.  If the value is null or not a number a default height is used
	 * @param setVisibleAfterClose if set to true, then the parent window is set to visible again after the window is closed.
	 * @param closingOptions if not null, it is passed to the browser as its closing options.
	 *
	 * @returns a reference to the dialog box. Null is returned if no dialog box was created
	 */
	private SimpleBrowser createInternalBrowser(String url, String widthStr, String heightStr,
			boolean setVisibleAfterClose, Component closingOptions) {
		SimpleBrowser browser = null;
		if ((url != null) && (url.length() > 0)) {
			int width = 500, height = 300;
			if ((widthStr != null) && (heightStr != null)) {
				try {
					width = Integer.parseInt(widthStr);
					height = Integer.parseInt(heightStr);
				} catch (Exception e) {
				}
			}
			String heading = Messages.getString("InvittClient.APP_NAME");
			try {
				browser = new SimpleBrowser(this, heading, url);
				if (closingOptions != null) {
					browser.changeClosingOptions(closingOptions);
				}
				browser.setSize(width, height);
				centerDialog(browser);
				if (setVisibleAfterClose) {
					browser.addWindowListener(new BrowserClosedListener());
				}
			} catch (Exception e) {
			}
		}
		return browser;
	}


	private String[] getCurrentEmailsChosen() {
		InvittComboboxEditor[] editors = getEmailEditors();
		String[] emails = new String[editors != null ? editors.length : 0];
		for (int i = 0; editors != null && i < editors.length; i++) {
			String tmp = editors[i].getText();
			emails[i] = tmp != null ? tmp.trim() : null;
		}
		return emails;
	}

	private String[] getCurrentLanguagesChosen() {
		JComboBox[] languageChoices = getEmailLanguageChoices();
		String[] languages = (String[]) null;
		languages = new String[languageChoices != null ? languageChoices.length : 0];
		for (int i = 0; (languageChoices != null) && (i < languageChoices.length); i++) {
			languages[i] = (String) languageChoices[i].getSelectedItem();
		}
		return languages;
	}


	private void setUrlToDisplayAfterDisconnect(String urlToDisplayAfterDisconnect,
			String width,String height) {
		getModel().setValue("URLToDisplayAfterDisconnect", urlToDisplayAfterDisconnect);
		getModel().setValue("URLToDisplayAfterDisconnectWidth", width);
		getModel().setValue("URLToDisplayAfterDisconnectHeight", height);
	}
	private void setEmailEditorsArray(ArrayList emailArray) {
		emailEditorsArray = emailArray;
	}
	private ArrayList emailEditorsArray = null;
	private ArrayList getEmailEditorsArray() {
		if (emailEditorsArray == null) {
			emailEditorsArray = new ArrayList();
		}
		return emailEditorsArray;
	}
	private void setEmailLanguageChoice(ArrayList emailLanguageChoice) {
		this.emailLanguageChoice = emailLanguageChoice;
	}
	private ArrayList emailLanguageChoice;
	private ArrayList getEmailLanguageChoice() {
		if (emailLanguageChoice == null) {
			emailLanguageChoice = new ArrayList();
		}
		return emailLanguageChoice;
	}

	private boolean verifyDataValid(String[] emails, String[] languages) {
		boolean dataOK = true;
		if ((emails.length == 0) || (languages.length == 0)) {
			if (showGUI()) {
				SimpleMessageBox.show(this,"Assert failed","Obligatory connect information is removed. Please report to support.example (although you should never see this).");
			}
			dataOK = false;
		} else {
			for (int i = 0; i < emails.length; i++) {
				if (!isValidEmail(emails[i])) {
					String messageBoxTitle = Messages.getString("InvittClient.EMAIL_ADDRESS");
					String messageBoxBody = new StringBuffer(String.valueOf(Messages.getString("InvittClient.INVALID_EMAIL_ADDRESS"))).append("\n")
							.append(emails[i]).toString();
					if (showGUI()) {
						SimpleMessageBox.show(this,messageBoxTitle,messageBoxBody);
					}
					doShow();
					dataOK = false;
					break;
				}
			}
		}
		return dataOK;
	}

	private void adjustSize() {
		setSize(getPreferredSize());
		int height = 600;
		height = (getHeight() > height) ? getHeight() : height;
		setSize(700,height);
	}
	private JTextField getUrlIDField() {
		JTextField urlIDField = new JTextField();
		urlIDField.setPreferredSize(new Dimension(100,20));
		urlIDField.setEditable(false);
		new InvittModelListenerUrlIDField(getModel(), urlIDField);
		return urlIDField;
	}


	private void addInviteePanel(JPanel container, int thisPanelIndex) {
		if (container.getComponentCount() == thisPanelIndex) {
			container.add(createInviteePanel(thisPanelIndex));
		} else {
			container.add(createInviteePanel(thisPanelIndex), thisPanelIndex);
		}
	}

	private void removeInviteePanel(JPanel container, int thisPanelIndex) {
		container.remove(thisPanelIndex);
		removeEmailEditor(thisPanelIndex);
		removeEmailLanguageChoice(thisPanelIndex);
	}

	private JPanel getInviteePanelContainer() {
		JPanel inviteePanelContainer = (JPanel) getModel().getValue("InviteePanelContainer");
		if (inviteePanelContainer == null) {
			inviteePanelContainer = createPanel();
			inviteePanelContainer.setLayout(new BoxLayout(inviteePanelContainer, BoxLayout.Y_AXIS));
			inviteePanelContainer.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
			getModel().setValue("InviteePanelContainer", inviteePanelContainer);
		}
		return inviteePanelContainer;
	}

	private InvittModelElementImpl model;
	protected InvittModelElementImpl getModel() {
		if (model == null) {
			model = new InvittModelElementImpl("invitt");
		}
		return model;
	}

	private static void setInvittProperties(InvittProperties invittProperties) {
		InvittClient.invittProperties = invittProperties;
	}
	private static InvittProperties getInvittProperties() {
		return InvittClient.invittProperties;
	}

	private class WindowsMessageCallback implements TrayIconCallback {
		public int callback(int param) {
			if (showGUI()) {
				setVisible(true);
				requestFocus();
				toFront();
			}
			if (getModel().getValue("URLToProcess") != null) {
				// the current model has a URL stored which still has not been
				// taken care of.
				return 432;
			}
			try {
				InetSocketAddress isa = new InetSocketAddress("127.0.0.1", param);
				Socket socket = new Socket();
				socket.connect(isa);
				BufferedReader reader = null;
				reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String url = reader.readLine();
				if ((url != null) && (url.length() > 0)
							&& (url.toUpperCase().startsWith("INVITT:"))) {
					getModel().setValue("URLToProcess", url);
				}
				reader.close();
			} catch (Exception e) {
			}
			String otherInstanceStarted = "[Other instance started (parameter: PARAMETER)].";
			otherInstanceStarted = Messages.replace(otherInstanceStarted, "PARAMETER",String.valueOf(param));
			getLogger().info(otherInstanceStarted);
			return 4321;
		}
	}

	private class BrowserClosedListener implements WindowListener {
		public void windowActivated(WindowEvent e) {
		}

		public void windowClosed(WindowEvent e) {
			// the browser window is closed by user
			setEnabled(true);
			InvittClient.this.show();
			requestFocus();
			toFront();
		}

		public void windowClosing(WindowEvent e) {
		}

		public void windowDeactivated(WindowEvent e) {
		}

		public void windowDeiconified(WindowEvent e) {
		}

		public void windowIconified(WindowEvent e) {
		}

		public void windowOpened(WindowEvent e) {
		}
	}

	private class ExitListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			doExit();
		}
	}

	/**
	 * The listener interface for receiving windowClosing events.
	 * The windowClosing method therein is called whenever the user
	 * has clicked the X in the top-right corner.
	 */
	public static class WindowClosingListener extends WindowAdapter {
		final InvittClient client;
		public WindowClosingListener(InvittClient client) {
			this.client = client;
		}
		/**
		 * Gets called when the window is to be closed; hides the client,
		 * exiting if hiding fails.
		 * @param event the window event object which can be ignored
		 */
		public void windowClosing(WindowEvent event) {
			client.doHide(true);
		}
	}

	private class HideListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			doHide(false);
		}
	}

	/**
	 * Listener that is called when the disconnect button is clicked.
	 */
	private class DisconnectListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			doStop();
		}
	}

	/**
	 * Listener that is called when the connect button is clicked.
	 */
	private class ConnectListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			String[] emails = getCurrentEmailsChosen();
			String[] languages = getCurrentLanguagesChosen();
			boolean dataOK = verifyDataValid(emails, languages);
			if (!dataOK) {
				return;
			}
			boolean shareMouseAndKeyboard = getModel().getBooleanValue("ShareMouseAndKeyboard");
			doConnect(shareMouseAndKeyboard, emails, languages);
		}
	}

	/**
	 * Listener that is called when the show connection guide at startup check-button is clicked.
	 * The only action taken by the listener is that the model is updated.
	 */
	private class ShowConnectionGuideCheckboxListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			if (evt.getSource() instanceof JCheckBox) {
				if (isPROEdition() || isDownloadEdition()) {
					JCheckBox checkBox = (JCheckBox) evt.getSource();
					getModel().setValue("ShowConnectionGuide", checkBox.isSelected());
				}
			}
		}
	}

	/**
	 * Listener that is called when the show "Getting Started" manual at startup check-button is clicked.
	 * The only action taken by the listener is that the model is updated.
	 */
	private class ShowGettingStartedCheckboxListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			if (evt.getSource() instanceof JCheckBox) {
				JCheckBox checkBox = (JCheckBox) evt.getSource();
				getModel().setValue("ShowGettingStartedAtStartup", checkBox.isSelected());
			}
		}
	}

	/**
	 * Listener that is called when the "collaborate with full access" checkbox is clicked.
	 * If the licence is only the Limited Edition, then a popup is shown informing the user
	 * this is a functionality available only to the Professional Edition.
	 */
	private class WantFullAccessCheckboxListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			if (evt.getSource() instanceof JCheckBox) {
				if (isLimitedEdition()) {
					String title = Messages.getString("InvittClient.MESSAGE_BOX_TITLE_INVITT_PRO_FUNCTIONALITY");
					String message = Messages.getString("InvittClient.MESSAGE_BOX_BODY_INVITT_PRO_FUNCTIONALITY");
					if (showGUI()) {
						SimpleMessageBox.show(InvittClient.this,title,message);
					}
					JCheckBox checkbox = (JCheckBox) evt.getSource();
					checkbox.setSelected(false);
					getModel().setValue("ShareMouseAndKeyboard", false);
				} else {
					JCheckBox checkbox = (JCheckBox) evt.getSource();
					getModel().setValue("ShareMouseAndKeyboard", checkbox.isSelected());
				}
			}
		}
	}

	/**
	 * Shows the "about box" when user selects the about menu item.
	 */
	private class AboutListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			getLogger().fine("[About selected].");
			AboutBox box = new AboutBox(InvittClient.this);
			centerDialog(box);
			box.setVisible(true);
		}
	}

	protected BalloonBox balloonBox;

	private class BalloonListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			getLogger().fine("[Balloon selected].");
			if (balloonBox == null) {
				balloonBox = new BalloonBox(InvittClient.this);
				centerDialog(balloonBox);
			}
			balloonBox.updateButtons();
			balloonBox.setVisible(true);
		}
	}

	private class FlashListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			getLogger().fine("[Flash window].");
			try {
				WindowsTrayIcon.flashWindow(InvittClient.this);
			} catch (TrayIconException e) {
				getLogger().warning("Flash window not supprted.");
				getLogger().warning("Are you running windows 95?");
			}
		}
	}

	private class BalloonMessageListener implements TrayBalloonListener {
		public void balloonChanged(TrayBalloonEvent e) {
			// mask bits: 1 shown, 2 hidden, 8 timed out, 4 clicked
			if ((e.getMask() & 1) != 0) {
				getLogger().fine(
							"Balloon shown");
			}
			if ((e.getMask() & 2) != 0) {
				getLogger().fine("Balloon hidden");
			}
			if ((e.getMask() & 8) != 0) {
				getLogger().fine("Balloon time out");
			}
			if ((e.getMask() & 4) != 0) {
				getLogger().fine("Balloon clicked by user");
			}
		}
	}

	private class RestoreListener implements ActionListener {
		protected boolean from_menu;

		public RestoreListener(boolean from_menu) {
			this.from_menu = from_menu;
		}

		public void actionPerformed(ActionEvent evt) {
			if (from_menu) {
				doShow();
			} else {
				if (evt.getActionCommand().equals("Left") == true) {
					if (isVisible() == false) {
						doShow();
					} else {
						doHide(false);
					}
				}
			}
		}
	}

	public class ShowDetailsActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			JButton showDetailsButton = (JButton) e.getSource();
			if (showDetailsButton != null) {
				if (getModel().getBooleanValue("DetailsPanelVisible")) {
					getModel().setValue("DetailsPanelVisible",false);
					showDetailsButton.setText(Messages.getString("InvittClient.SHOW_DETAILS"));
				} else {
					getModel().setValue("DetailsPanelVisible",true);
					showDetailsButton.setText(Messages.getString("InvittClient.HIDE_DETAILS"));
				}
			}
		}
	}


	private class CopyURLToClipboardListener implements ActionListener {
		protected boolean from_menu;

		public CopyURLToClipboardListener(boolean from_menu) {
			this.from_menu = from_menu;
		}

		public void actionPerformed(ActionEvent evt) {
			StringSelection contents = new StringSelection(getInvittConnectionURL());
			JLabel label = new JLabel("");
			Toolkit tk = label.getToolkit();
			if (tk != null) {
				Clipboard clipboard = tk.getSystemClipboard();
				if (clipboard != null) {
					clipboard.setContents(contents, null);
				}
			}
		}
	}


	private class UpdateInvittEventHandler implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			if (evt != null) {
				ProtocolVersion latest = new ProtocolVersion(getURLContent("http://dist.updates.example/latest.version.txt"));
				ProtocolVersion current = new ProtocolVersion("2.3.5");
				String appname = Messages.getString("InvittClient.APP_NAME");
				String title = "APPNAME updater";
				title = Messages.replace(title,"APPNAME",appname);
		        if (!latest.greaterThan(current)) {
	        		JOptionPane.showMessageDialog(InvittClient.this, Messages.getString("Update.RUNNINNG_LATEST_VERSION"), 
	        				title,JOptionPane.INFORMATION_MESSAGE);
		        } else {
		        	JPanel messagePanel = new JPanel();
		        	messagePanel.setLayout(new GridLayout(0,1));

		        	String message;
		        	String version;
		        	message = Messages.getString("Update.NEW_VERSION_AVAILABLE");
		        	JLabel newVersionLabel = new JLabel(message);
		        	Font font = new Font(newVersionLabel.getFont().getName(),Font.BOLD, newVersionLabel.getFont().getSize());
		        	newVersionLabel.setFont(font);
		        	messagePanel.add(newVersionLabel);

		        	JPanel versionInfo = new JPanel();
		        	versionInfo.setLayout(new GridLayout(0,2));

		        	message = Messages.getString("Update.CURRENT_VERSION_PHRASE");
		        	version = current.toString();
		        	versionInfo.add(new JLabel(message));
		        	versionInfo.add(new JLabel(version));

		        	message = Messages.getString("Update.AVAILABLE_VERSION_PHRASE");
		        	version = latest.toString();
		        	versionInfo.add(new JLabel(message));
		        	versionInfo.add(new JLabel(version));

		        	messagePanel.add(versionInfo);

		        	message = Messages.getString("Update.UPDATE_QUESTION");
		        	messagePanel.add(new JLabel(message));
		        	String [] options = { Messages.getString("YES"), Messages.getString("NO") };
		            int answer = JOptionPane.showOptionDialog(InvittClient.this,
		                messagePanel, Messages.getString("LicenceImport.IMPORT_TITLE"),
		                JOptionPane.YES_NO_OPTION,
		                JOptionPane.INFORMATION_MESSAGE,
		                null, options, options[0]);
		            DialogThread dialog = null;
		            if (answer == JOptionPane.YES_OPTION) {
		            	String downloadURL = "http://dist.updates.example/update-current.zip";
		            	try {
							URL zipFileURL = new URL(downloadURL);

			            	doStop(); 
							dialog = new DialogThread(InvittClient.this,Messages.getString("LicenceImport.UPDATING"),Messages.getString("Update.DOWNLOADING_UPDATE"),UIManager.getIcon("OptionPane.informationIcon"));
							dialog.start();
							
							Unzip.unzipStream(programDir,zipFileURL.openStream());
							prepareExit();
							JarUpgrader.restartAndUpdateJarfileIfAvailable(InvittClient.class, invokingArguments);
						} catch (Exception e) {
							dialog.stop(); 
			            	JOptionPane.showMessageDialog(InvittClient.this,
			            			Messages.getString("Update.UPDATE_FAILED_PHRASE_PT1")
			            			+ Messages.getString("Update.UPDATE_FAILED_PHRASE_PT2"), 
			            			Messages.getString("Update.UPDATE_FAILED_TITLE"), JOptionPane.ERROR_MESSAGE);
						}
		            }
		        }
			}
		}
		private String getURLContent(String string) {
			String content = null;
			try {
				URL latestVersionURL;
				latestVersionURL = new URL(string);
				InputStream is = latestVersionURL.openStream();
				byte[] buffer = new byte[1000];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int len;
				while ((len = is.read(buffer,0,buffer.length)) >= 0) {
					bos.write(buffer,0,len);
				}
				is.close();
				bos.close();
				content = bos.toString("UTF-8");
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
			return content;
		}
	}
}
