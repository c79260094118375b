package com.braredex.invitt;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.text.DateFormatter;

public class InvittClient extends JFrame {
	private static String invokingURL = null;

	public static Color defaultBackgroundColor = Color.WHITE;

	/**
	 * Validates the chosen e-mails and languages and then connects.
	 */
	private class ConnectListener implements ActionListener {

		ConnectListener() {
		}

		public void actionPerformed(ActionEvent evt) {
			String[] emails = getCurrentEmailsChosen();
			String[] languages = getCurrentLanguagesChosen();

			// Nothing is sent unless every chosen e-mail and language passes validation.
			boolean dataOK = verifyDataValid(emails, languages);
			if (!dataOK) {
				return;
			}

			// Sharing of mouse and keyboard is read from the model at click time, so a change made
			// just before connecting still takes effect.
			boolean shareMouseAndKeyboard = getModel().getBooleanValue("ShareMouseAndKeyboard");
			doConnect(shareMouseAndKeyboard, emails, languages);
		}
	}

	public static class ConnectionURLExplanationMouseListener extends MouseAdapter {
		final InvittClient client;

		public ConnectionURLExplanationMouseListener(InvittClient client) {
			this.client = client;
		}

		public void mousePressed(MouseEvent evt) {
			if ((evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
				ConnectionURLExplanationBox box = new ConnectionURLExplanationBox(client, client.getInvittConnectionURL());
				centerDialog(box);
				box.setVisible(true);
			}
		}
	}

	public static class AddInviteeListener extends MouseAdapter {
		final InvittClient client;

		public AddInviteeListener(InvittClient client) {
			this.client = client;
		}

		public void mousePressed(MouseEvent evt) {
			// Only presses that include the left button act; other buttons are ignored.
			if ((evt.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
				return;
			}

			// The casts rely on the row layout built in createInviteePanel: the label sits in a
			// row panel, which sits in the container of all rows.
			JLabel label = (JLabel) evt.getSource();
			JPanel thisPanel = (JPanel) label.getParent();
			JPanel container = (JPanel) thisPanel.getParent();

			Component[] components = container.getComponents();
			ArrayList list = new ArrayList();
			for (int i = 0; i < components.length; i++) {
				list.add(components[i]);
			}

			// The container's child count is the number of invitee rows, so no row is added once
			// it reaches "MaximumGuests" (6 when the model has no value).
			if (list.size() >= client.getModel().getIntValue("MaximumGuests", 6)) {
				return;
			}

			// The new row goes directly below the clicked one, and its index also sets its slot in
			// the editor and language lists.
			int thisPanelIndex = list.indexOf(thisPanel);

			client.addInviteePanel(container, thisPanelIndex + 1);
			// Hiding and showing the container again makes Swing lay out and repaint it after a
			// child has been added or removed.
			container.setVisible(false);
			container.setVisible(true);
		}
	}

	public static class RemoveInviteeListener extends MouseAdapter {
		final InvittClient client;

		public RemoveInviteeListener(InvittClient client) {
			this.client = client;
		}

		public void mousePressed(MouseEvent evt) {
			if ((evt.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
				return;
			}

			JLabel label = (JLabel) evt.getSource();
			JPanel thisPanel = (JPanel) label.getParent();
			JPanel container = (JPanel) thisPanel.getParent();
			Component[] components = container.getComponents();
			ArrayList list = new ArrayList();
			for (int i = 0; i < components.length; i++) {
				list.add(components[i]);
			}

			// The last remaining row is never removed, so at least one e-mail field always exists.
			if (list.size() <= 1) {
				return;
			}

			int thisPanelIndex = list.indexOf(thisPanel);
			client.removeInviteePanel(container, thisPanelIndex);
			container.setVisible(false);
			container.setVisible(true);
		}
	}

	public class EnableWhenNotConnectedListener implements StatusEventListener {
		private JComponent component;

		public EnableWhenNotConnectedListener() {
		}

		public EnableWhenNotConnectedListener(JComponent component) {
			setComponent(component);
		}

		public void onStatusEvent(StatusEvent e) {
			InvittStatus status = e.getStatus();
			// Any status other than 0 counts as connected, so the component is disabled for the
			// whole session and re-enabled only at status 0.
			if (status.getStatus() != 0) {
				component.setEnabled(false);
			} else {
				component.setEnabled(true);
			}
		}

		public void setComponent(JComponent component) {
			this.component = component;
		}
	}

	public class RemoveUrlDisplayTextAtDisconnect implements StatusEventListener {
		public void onStatusEvent(StatusEvent e) {
			InvittStatus status = e.getStatus();
			// At status 0 the link, session ID and password are cleared together, so the details
			// fields never show values from an ended session.
			if (status.getStatus() == 0) {
				getModel().setValue("InvittConnectionURL", "");
				getModel().setValue("InvittConnectionID", "");
				getModel().setValue("InvittConnectionPassword", "");
			}
		}
	}

	private JRadioButton createDefaultRadioButton(JRadioButton radioButton, ButtonGroup bg, Box menu) {

		Icon radioIcon = new ImageIcon(loadImage("ButtonBackground.png"));
		radioButton.setIcon(radioIcon);
		radioButton.setSelectedIcon(new ImageIcon(loadImage("ButtonBackgroundSelected.png")));
		radioButton.setFocusPainted(false);
		radioButton.setBackground(defaultBackgroundColor);
		radioButton.setForeground(Color.WHITE);

		int borderWidth = 10;
		// A negative gap equal to the icon width minus 10 pulls the text back over the icon, so
		// the image acts as the button background with the label drawn 10 pixels in from its left
		// edge; e.g. a 120-pixel icon gives a gap of -110.
		radioButton.setIconTextGap(-(radioIcon.getIconWidth() - borderWidth));

		bg.add(radioButton);
		menu.add(radioButton);

		return radioButton;
	}

	private JPanel createPanel(Color color) {
		JPanel panel = new JPanel();

		if (color != null) {
			panel.setBackground(color);
		}

		return panel;
	}

	private JPanel createPanel() {
		return createPanel(defaultBackgroundColor);
	}

	private JPanel createPanel(int red, int green, int blue) {
		Color color = new Color(red, green, blue);
		return createPanel(color);
	}

	private JCheckBox createCheckBox(Color color) {
		JCheckBox cb = new JCheckBox();

		if (color != null) {
			cb.setBackground(color);
		}

		return cb;
	}

	private JCheckBox createCheckBox(String text, boolean selected) {
		JCheckBox cb = createCheckBox();
		cb.setSelected(selected);
		cb.setText(text);
		return cb;
	}

	private JCheckBox createCheckBox() {
		return createCheckBox(defaultBackgroundColor);
	}

	private void createAboutPanel() {
		JPanel panel = createPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JPanel aboutInvitt = createPanel();
		aboutInvitt.setLayout(new GridLayout(0, 2));
		aboutInvitt.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Invitt"));

		aboutInvitt.add(new JLabel(Messages.getString("AboutBox.INVITT_VERSION_PHRASE")));
		aboutInvitt.add(new JLabel("2.3.5"));

		String osVersionString = Messages.getString("AboutBox.OS_VERSION_PHRASE");
		aboutInvitt.add(new JLabel(osVersionString));
		aboutInvitt.add(new JLabel(WindowsTrayIcon.getWindowsVersionString()));

		String vendorString = Messages.getString("AboutBox.JAVA_VENDOR_PHRASE");
		aboutInvitt.add(new JLabel(vendorString));
		aboutInvitt.add(new JLabel(System.getProperty("java.vm.vendor")));

		String versionString = Messages.getString("AboutBox.JAVA_VERSION_PHRASE");
		aboutInvitt.add(new JLabel(versionString));
		aboutInvitt.add(new JLabel(System.getProperty("java.vm.version")));

		panel.add(aboutInvitt);

		JButton updater = new JButton();
		updater.setText(Messages.getString("Update.BUTTON_PHRASE"));
		updater.addActionListener(new UpdateInvittEventHandler());

		JPanel updaterPanel = new JPanel(new BorderLayout());
		updaterPanel.add(updater, BorderLayout.CENTER);
		panel.add(updaterPanel);

		panel.add(new JLabel(" "));

		JPanel aboutLicence = createPanel();
		aboutLicence.setLayout(new GridLayout(0, 2));
		aboutLicence.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("AboutBox.LICENCE")));

		String ownerString = Messages.getString("AboutBox.OWNER_PHRASE");
		// The download edition shows "---" in every licence field instead of reading the
		// properties.
		String owner = "---";

		if (!isDownloadEdition()) {
			owner = getInvittProperties().getProperty("InvittUsername");
		}

		aboutLicence.add(new JLabel(ownerString));
		aboutLicence.add(new JLabel(owner));

		String emailString = Messages.getString("AboutBox.OWNER_EMAIL_PHRASE");
		String email = "---";

		if (!isDownloadEdition()) {
			email = getInvittProperties().getProperty("LocalUserEmail");
		}

		aboutLicence.add(new JLabel(emailString));
		aboutLicence.add(new JLabel(email));

		String editionString = Messages.getString("AboutBox.INVITT_EDITION");
		String edition = "---";
		if (!isDownloadEdition()) {
			edition = getModel().getStringValue("InvittEdition");
		}

		aboutLicence.add(new JLabel(editionString));
		aboutLicence.add(new JLabel(edition));

		String expDateString = Messages.getString("AboutBox.EXPIRY_DATE_PHRASE");
		String expDateStrVal = "---";

		if (!isDownloadEdition()) {
			// The licence key property is read as milliseconds since the epoch and used directly
			// as the expiry date; a value that is not a number makes Long.parseLong throw.
			long expDateMs = Long.parseLong(getInvittProperties().getProperty("InvittLicenceKey"));

			Date expDate = new Date(expDateMs);
			String dateFormat = Messages.getString("LicenceExpiredBox.DATE_FORMAT");
			DateFormatter formatter = new DateFormatter();
			SimpleDateFormat df = new SimpleDateFormat();
			df.applyPattern(dateFormat);
			formatter.setFormat(df);

			// If formatting fails the expiry text stays "---".
			try {
				expDateStrVal = (String) formatter.valueToString(expDate);
			} catch (ParseException e) {
			}
		}

		aboutLicence.add(new JLabel(expDateString));
		aboutLicence.add(new JLabel(expDateStrVal));

		String daysLeftStr = new StringBuffer().append(Messages.getString("AboutBox.EXPIRY_PHRASE")).append("  ").toString();
		String daysLeftStrVal = "---";

		if (!isDownloadEdition()) {
			int daysLeft = getDaysLeft();
			daysLeftStrVal = Integer.toString(daysLeft);
		}

		JLabel dlLabString = new JLabel(daysLeftStr);
		JLabel dlLabAmount = new JLabel(daysLeftStrVal);
		// Days left are checked here even for the download edition; 10 or fewer turns both labels
		// red, and below 1 replaces the number with the expired text.
		if (getDaysLeft() <= 10) {
			dlLabString.setForeground(new Color(0xff, 0, 0));
			dlLabAmount.setForeground(new Color(0xff, 0, 0));
		}

		if (getDaysLeft() < 1) {
			dlLabAmount.setText(Messages.getString("AboutBox.EXPIRED_PHRASE"));
		}

		aboutLicence.add(dlLabString);
		aboutLicence.add(dlLabAmount);

		panel.add(aboutLicence);

		JPanel aboutWeb = createPanel();
		aboutWeb.setLayout(new GridLayout(0, 1));

		aboutWeb.add(new JLabel());

		String moreInfoString = Messages.getString("AboutBox.FOR_MORE_INFO");
		JLabel lab = createLinkLabel(moreInfoString);
		aboutWeb.add(lab);

		panel.add(aboutWeb);

		panel.setBorder(new EmptyBorder(4, 4, 4, 4));

		getModel().setValue("AboutPanelContainer", panel);
	}

	private JLabel createLinkLabel(String labelString) {
		String url = Messages.getString("AboutBox.INVITT_URL");
		labelString = Messages.replace(labelString, "INVITT_URL", url);
		JLabel lab = new JLabel(labelString);
		lab.setForeground(new Color(0, 0, 255));
		
		String unableToOpen = Messages.getString("AboutBox.UNABLE_TO_OPEN_BROWSER");
		unableToOpen = Messages.replace(unableToOpen, "URL", url);

		lab.addMouseListener(new HelpClickedMouseListener(this, url, unableToOpen));
		return lab;
	}

	private JPanel createDetailsPanel() {

		JPanel detailsPanel = createPanel();
		detailsPanel.setLayout(new BoxLayout(detailsPanel, BoxLayout.Y_AXIS));

		JPanel connectionURLPanel = createPanel();

		JLabel label = new JLabel(Messages.getString("InvittDetails.CONNECTION_LINK"));
		label.setPreferredSize(new Dimension(80, 20));
		connectionURLPanel.add(label);

		FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT);
		flowLayout.setHgap(5);
		flowLayout.setVgap(2);

		connectionURLPanel.setLayout(flowLayout);

		JTextField urlDisplayField = new JTextField("");
		urlDisplayField.setMaximumSize(new Dimension(230, 20));
		urlDisplayField.setPreferredSize(new Dimension(230, 20));
		urlDisplayField.setEditable(false);

		urlDisplayField.setBackground(getBackground());
		urlDisplayField.addMouseListener(new ClipboardJTextFieldHelper(urlDisplayField));

		// The listener registered here clears the connection values on disconnect, which empties
		// this field through its model listener.
		getStatus().addStatusEventListener(new RemoveUrlDisplayTextAtDisconnect());

		new InvittModelListenerUrlDisplayField(getModel(), urlDisplayField);

		connectionURLPanel.add(urlDisplayField);

		label = new JLabel();
		label.setText(Messages.getString("InvittDetails.COPY_TO_CLIPBOARD"));

		label.addMouseListener(new CopyToClipboardMouseListener(this));
		label.setForeground(new Color(0, 0, 255));
		connectionURLPanel.add(label);

		detailsPanel.add(connectionURLPanel);
		// All three detail rows share one FlowLayout instance, so they get the same gaps and left
		// alignment.
		connectionURLPanel = createPanel();
		connectionURLPanel.setLayout(flowLayout);

		label = new JLabel(Messages.getString("InvittDetails.SESSIONID"));
		label.setPreferredSize(new Dimension(80, 20));
		connectionURLPanel.add(label);

		JTextField urlIDField = new JTextField();
		urlIDField.setPreferredSize(new Dimension(100, 20));

		urlIDField.setEditable(false);
		new InvittModelListenerUrlIDField(getModel(), urlIDField);
		connectionURLPanel.add(urlIDField);

		JLabel explainIDAndPassword = new JLabel();
		explainIDAndPassword.setText(Messages.getString("InvittDetails.CLICK_FOR_EXPLANATION"));
		explainIDAndPassword.addMouseListener(new ConnectionURLExplanationMouseListener(this));
		explainIDAndPassword.setForeground(new Color(0, 0, 255));
		connectionURLPanel.add(explainIDAndPassword);

		detailsPanel.add(connectionURLPanel);

		connectionURLPanel = createPanel();

		connectionURLPanel.setLayout(flowLayout);

		label = new JLabel(Messages.getString("InvittDetails.PASSWORD"));
		label.setPreferredSize(new Dimension(80, 20));
		connectionURLPanel.add(label);

		JTextField urlPasswordField = new JTextField();
		urlPasswordField.setPreferredSize(new Dimension(100, 20));

		urlPasswordField.setEditable(false);
		new InvittModelListenerUrlPassword(getModel(), urlPasswordField);
		connectionURLPanel.add(urlPasswordField);

		detailsPanel.add(connectionURLPanel);

		new InvittModelListenerDetailsPanelVisibility(getModel(), detailsPanel);

		return detailsPanel;
	}

	private JPanel createInviteePanel(int index) {
		JPanel invittConnect = createPanel();
		invittConnect.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));

		// The add and remove labels appear only in the PRO, PRO trial and download editions; other
		// editions keep a single invitee row.
		if (isPROEdition() || isDownloadEdition()) {
			JLabel plus = new JLabel();
			plus.setText("+ ");
			plus.setForeground(new Color(0, 150, 0));
			plus.setFont(plus.getFont().deriveFont(Font.BOLD));
			plus.addMouseListener(new AddInviteeListener(this));
			invittConnect.add(plus);
		}
		
		invittConnect.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.anchor = GridBagConstraints.LINE_START;
		c.weightx = 1.0;
		invittConnect.add(new JLabel(Messages.getString("InvittClient.EMAIL_OF_INTERLOCUTOR")), c);

		JComboBox cb = new JComboBox(getEmailMRU().toArray());
		// The e-mail box follows the connection status from now on; the next line sets its state
		// for the current status, since the listener only reacts to later events.
		getStatus().addStatusEventListener(new EnableWhenNotConnectedListener(cb));
		cb.setEnabled(getStatus().getStatus() == 0);

		// Every row except the first starts with an empty entry selected, so only the first row
		// shows the most recent address.
		if (index > 0) {
			DefaultComboBoxModel m = (DefaultComboBoxModel) cb.getModel();
			m.insertElementAt("", 0);
			m.setSelectedItem("");
		}

		InvittComboboxEditor editor = new InvittComboboxEditor();

		// The editor is stored at the row's index, keeping the editor list in the same order as
		// the rows on screen.
		addEmailEditor(index, editor);

		editor.addMouseListener(new ClipboardJTextFieldHelper(editor));
		cb.setEditor(editor);
		// Pressing Enter in any e-mail editor starts the connect action.
		editor.addActionListener(new ConnectListener());

		cb.setEditable(true);
		
		// The first row's text is fully selected so typing replaces the suggested address.
		if (index == 0) 
			editor.select(0, editor.getText().length());


		Dimension dim = new Dimension(220, 22);
		cb.setSize(dim);
		cb.setPreferredSize(dim);
		cb.setMinimumSize(dim);

		invittConnect.add(cb);

		JComboBox languageChoice = new JComboBox();
		languageChoice.addItem(Messages.getString("InvittClient.LANGUAGE_NORWEGIAN"));
		languageChoice.addItem(Messages.getString("InvittClient.LANGUAGE_ENGLISH"));
		
		// The limited edition is fixed to English; the other editions restore the last language
		// used when one is saved.
		if (isLimitedEdition()) {
			languageChoice.setSelectedItem(Messages.getString("InvittClient.LANGUAGE_ENGLISH"));
			languageChoice.setEnabled(false);
		}
		else {
			String prevLanguage = (String) getModel().getValue("InviteLanguage");
			if (prevLanguage != null && prevLanguage.length() > 0) {
				languageChoice.setSelectedItem(prevLanguage);
			}
		}

		languageChoice.setEditable(false);
		languageChoice.setSize(100, 50);
		
		// Languages are kept in a list parallel to the editors, so the e-mail and language at the
		// same index belong to the same invitee.
		addEmailLanguageChoice(index, languageChoice);

		invittConnect.add(languageChoice);
		
		if (isPROEdition() || isDownloadEdition()) {
			JLabel remove = new JLabel();
			remove.setText(" -");
			remove.setFont(remove.getFont().deriveFont(Font.BOLD));
			remove.setForeground(new Color(150, 0, 0));
			remove.addMouseListener(new RemoveInviteeListener(this));
			invittConnect.add(remove);
		}
		
		return invittConnect;
	}

	private void addEmailLanguageChoice(int index, JComboBox languageChoice) {
		getEmailLanguageChoice().add(index, languageChoice);
	}
	
	private void removeEmailLanguageChoice(int index) {
		getEmailLanguageChoice().remove(index);
	}

	private JComboBox [] getEmailLanguageChoices() {
		JComboBox [] arr = new JComboBox [getEmailLanguageChoice().size()];
		return (JComboBox []) getEmailLanguageChoice().toArray(arr);
	}

	private void addEmailEditor(int index, InvittComboboxEditor editor) {
		getEmailEditorsArray().add(index, editor);
	}

	private void removeEmailEditor(int index) {
		getEmailEditorsArray().remove(index);
	}

	private InvittComboboxEditor [] getEmailEditors() {
		InvittComboboxEditor [] arr = new InvittComboboxEditor [getEmailEditorsArray().size()];
		return (InvittComboboxEditor []) getEmailEditorsArray().toArray(arr);
	}

	public boolean isLimitedEdition() {
		return "LE".equals(getModel().getStringValue("InvittEdition"));
	}

	public boolean isPROTrialEdition() {
		return "PROTrial".equals(getModel().getStringValue("InvittEdition"));
	}

	public boolean isPROEdition() {
		// The PRO trial edition counts as PRO here, so trial users also get the PRO row controls.
		if (!"PRO".equals(getModel().getStringValue("InvittEdition")) && !isPROTrialEdition())
			return false;

		return true;
	}

	public boolean isDownloadEdition() {
		return "DL".equals(getModel().getStringValue("InvittEdition"));
	}
	
	private void processInvokingURL() {
		String url = invokingURL;
		processInvittURL(url);
	}
}
