package com.braredex.invitt;

import com.braredex.invitt.controller.InvittModelListenerJCheckBox;
import com.braredex.invitt.model.InvittModelElementImpl;
import com.braredex.invitt.portforward.frontend.ListeningPortForwarder;
import com.jeans.trayicon.SwingTrayPopup;
import com.jeans.trayicon.TrayBalloonEvent;
import com.jeans.trayicon.TrayBalloonListener;
import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.MatteBorder;

@SuppressWarnings("serial")
public class InvittClient extends JFrame {
	private static final int MAX_GUESTS_DEFAULT = 6;
	public static final String VERSION = "2.3.5";
	private static String programDir = "";
	private static String userHome = "";
	private static String ICON_APP = null;
	private static String ICON_SHOW = null;
	private static String ICON_ABOUT = null;
	private static String ICON_QUIT = null;
	private static String ICON_DISCONNECT = null;
	public static final int MENUITEM_ENABLE = 0;
	public static final int MENUITEM_BOLD = 1;
	public static final int MENUITEM_CHECK = 2;
	public static final int TRAYICON_INACTIVE = 0;
	public static final int TRAYICON_WAITING = 1;
	public static final int TRAYICON_CONNECTED = 2;

	private static final int GENERATED_PASSWORD_LENGTH = 15;
	private static final int ENGINE_ULTRA_VNC = 1;
	private static final int ENGINE_TIGHT_VNC = 2;

	private static final boolean debugging = false;
	
	private static String[] invokingArguments = null;
	private static String invokingURL = null;
	private static InvittProperties invittProperties;
	private static Logger logger;
	private boolean tunnelEstablished = false;
	
	public static Color defaultBackgroundColor = Color.WHITE;
			
	protected TrayIconButton trayIconButton;
	protected BalloonBox balloonBox;
	private ListeningPortForwarder forwarder = null;
	private int engine = 2;
	private InvittPopupMenu trayPopupMenuItems = new InvittPopupMenu();
	private ArrayList emailEditorsArray = null;
	private ArrayList emailLanguageChoice;

	private InvittModelElementImpl model;

	/**
	 * The model must be filled before createGUI, because the GUI reads flags such as
	 * DisableFeatureMouseAndKeyboard and ShowConnectionGuide from it while it is being built.
	 */
	public InvittClient() throws TrayIconException, InterruptedException {
		super(Messages.getString("InvittClient.INVITT_TITLE")); //$NON-NLS-1$
		initModel();
		createGUI();
	}

	private void initModel() {
		InvittProperties props = getInvittProperties();

		InvittModelElementImpl model = getModel();
		
		props.createModel(model);

		// The URL is cleared before its listener is registered. createGUI sets it to the invoking
		// URL only once the window exists, so the listener never handles a URL before the GUI has
		// been built.
		getModel().setValue("URLToProcess", null); //$NON-NLS-1$
		new InvittModelListenerProcessURL(getModel(), this);
	}

	public boolean showGUI() {
		boolean show = !getModel().getBooleanValue("ShowGUI"); //$NON-NLS-1$
		return show;
	}
	
	public void displayTrayIcon(boolean display) {
		trayIconButton.getIcon().setVisible(display);
	}
	
	public void displayPopUp(boolean display) {
		if (display) {
			trayIconButton.setSwingPopup((SwingTrayPopup)getModel().getValue("SwingPopupMenu"));
		} else {
			trayIconButton.setSwingPopup(null);			
		}
	}

	public void createGUI() throws TrayIconException, InterruptedException {
		// The Windows message callback is installed before any tray icon is created, so the icon
		// exists only after the callback is in place.
		WindowsTrayIcon.setWindowsMessageCallback(new WindowsMessageCallback());

		setIconImage(loadImage(ICON_APP));

		String[] iconNames = InvittStatus.iconNames;
		Image[] images = new Image[iconNames.length];
		// The images array keeps the order of InvittStatus.iconNames, so each image is found at
		// the same index as its name.
		for (int i = 0; i < iconNames.length; i++) {
			String numberedName = iconNames[i];
			images[i] = loadImage(numberedName);
		}
		// The images are handed over before disconnected(), so the status has images when it is
		// switched to the disconnected state.
		getStatus().setImages(images);
		getStatus().disconnected();
		trayIconButton = new TrayIconButton(getStatus().getTrayIcon(), this);

		RestoreListener listener = new RestoreListener(false);
    	TestMouseListener mouse = new TestMouseListener(InvittClient.this);
    	BalloonMessageListener balloon = new BalloonMessageListener();
		trayIconButton.addActionListener(listener);
		trayIconButton.addMouseListener(mouse);
		trayIconButton.addBalloonListener(balloon);

		SwingTrayPopup popupMenu = makeSwingPopup();
		// The popup is also stored in the model, because displayPopUp(true) reads it back from
		// there after it has been detached with null.
		getModel().setValue("SwingPopupMenu", popupMenu);
		trayIconButton.setSwingPopup(popupMenu);
		trayIconButton.selectIcon(true);

		JPanel main = createPanel();
		main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
				
		JPanel banner = createPanel();
		banner.setLayout(new BoxLayout(banner, BoxLayout.X_AXIS));
		banner.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JLabel topIcon = new JLabel(new ImageIcon(loadImage(Messages.getString("InvittClient.LOGO"))));
		banner.add(topIcon);
		
		JPanel belowBanner = createPanel();
		belowBanner.setLayout(new BoxLayout(belowBanner, BoxLayout.X_AXIS));
		belowBanner.setBorder(new MatteBorder(10, 10, 10, 10, defaultBackgroundColor));
		
		JPanel contentPanel = createPanel();
		contentPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("InvittClient.INVITE_GUESTS"))); //$NON-NLS-1$
		Box menu = Box.createVerticalBox();
		menu.setMaximumSize(new Dimension(80, 600));

		ButtonGroup bg = new ButtonGroup();
		JRadioButton button = createDefaultRadioButton(new JRadioButton(), bg, menu);
		button.setText(Messages.getString("InvittClient.INVITE_GUESTS")); //$NON-NLS-1$
		button.setSelected(true);
		button.addActionListener(new ShowInvitePanelListener(getModel(), contentPanel));

		button = createDefaultRadioButton(new JRadioButton(), bg, menu);
		button.setText(Messages.getString("InvittClient.PREFERENCES")); //$NON-NLS-1$
		button.addActionListener(new ShowPreferencesPanelListener(getModel(), contentPanel));

		button = createDefaultRadioButton(new JRadioButton(), bg, menu);
		button.setText(Messages.getString("AboutBox.ABOUT_INVITT")); //$NON-NLS-1$
		button.addActionListener(new ShowAboutPanelListener(getModel(), contentPanel));

		button = createDefaultRadioButton(new JRadioButton(), bg, menu);

		button.setText(Messages.getString("InvittClient.EXIT")); //$NON-NLS-1$

		button.addActionListener(new ExitListener());
		menu.setSize(100, menu.getHeight());
		menu.add(Box.createGlue());
		menu.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("InvittClient.MENU"))); //$NON-NLS-1$

		belowBanner.add(menu);
		belowBanner.add(contentPanel);
		
		main.add(banner);
	      
		JPanel statusPanel = createPanel();
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));

		JLabel label = new JLabel(new ImageIcon(getStatus().getCurrentTrayImage()));
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
		statusPanel.add(label);
		
		label = new JLabel(getStatus().getCurrentTrayText());
		Font font = new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize());
		label.setFont(font);		
		statusPanel.add(label);
		
		main.add(statusPanel);

		main.add(belowBanner);

		JPanel content = createPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBorder(new EmptyBorder(10, 10, 10, 10));

		JPanelStatusChangedListener statusPanelChangedListener = new JPanelStatusChangedListener();
		statusPanelChangedListener.statusPanel = statusPanel;
		getStatus().addStatusEventListener(statusPanelChangedListener);

		getInviteePanelContainer().add(createInviteePanel(0));
		
		content.add(getInviteePanelContainer());
		
		JPanel invittConnectOptions = createPanel();
		invittConnectOptions.setBorder(BorderFactory.createEmptyBorder(2,0,2,0));

		GridBagLayout invittConnectOptionsLayout = new GridBagLayout();
		invittConnectOptions.setLayout(invittConnectOptionsLayout);

		GridBagConstraints invittConnectOptionsConstraints = new GridBagConstraints();
		invittConnectOptionsConstraints.fill = GridBagConstraints.BOTH;
		invittConnectOptionsConstraints.weightx = 1.0;		
		invittConnectOptionsConstraints.anchor = GridBagConstraints.LINE_START;

		// An empty panel takes the checkbox's grid slot, so the Show Details button keeps its
		// place at the end of the row when the feature is disabled.
		if (getModel().getBooleanValue("DisableFeatureMouseAndKeyboard")) {
			JPanel emptySpace = createPanel();
			invittConnectOptionsLayout.setConstraints(emptySpace, invittConnectOptionsConstraints);
			invittConnectOptions.add(emptySpace);			
		} else {
			JCheckBox fullAccessCheckbox = createCheckBox(Messages.getString("InvittClient.ACCEPT_CONTROL_OF_INPUT_DEVICES"), false);//$NON-NLS-1$	
			fullAccessCheckbox.addActionListener(new WantFullAccessCheckboxListener());
			// The checkbox follows the connection status, so it can be changed only while no
			// connection is made.
			getStatus().addStatusEventListener(new EnableWhenNotConnectedListener(fullAccessCheckbox));
	
			new InvittModelListenerJCheckBox(getModel(),fullAccessCheckbox);
			invittConnectOptionsLayout.setConstraints(fullAccessCheckbox, invittConnectOptionsConstraints);
			invittConnectOptions.add(fullAccessCheckbox);			
		}

		if (isPROEdition() || isDownloadEdition()) {
			invittConnectOptionsConstraints = new GridBagConstraints();
			invittConnectOptionsConstraints.anchor = GridBagConstraints.LINE_END;
			
			JButton showDetails = new JButton(Messages.getString("InvittClient.SHOW_DETAILS"));
			invittConnectOptionsLayout.setConstraints(showDetails, invittConnectOptionsConstraints);
			showDetails.addActionListener(new ShowDetailsActionListener());
			invittConnectOptions.add(showDetails);
		}
		
		content.add(invittConnectOptions);

		// The details panel is added for the same editions that get the Show Details button, and
		// it starts hidden. This matches the button's initial SHOW_DETAILS text.
		if (isPROEdition() || isDownloadEdition()) {			
			JPanel detailsPanel = createDetailsPanel();
			content.add(detailsPanel);	
			getModel().setValue("DetailsPanelVisible", false);

		}


		JPanel invittConnectButtons = createPanel();
		invittConnectButtons.setBorder(BorderFactory.createEmptyBorder(2,0,2,0));
		
		invittConnectButtons.setLayout(new FlowLayout());
		JButton showScreenButton = new JButton(Messages.getString("InvittClient.SHOW_SCREEN_BUTTON"));
		showScreenButton.addActionListener(new ConnectListener());
		invittConnectButtons.add(showScreenButton);
		EnableWhenNotConnectedListener showDesktopButtonChangeListener = new EnableWhenNotConnectedListener();
		showDesktopButtonChangeListener.setComponent(showScreenButton);
		getStatus().addStatusEventListener(showDesktopButtonChangeListener);
		JButton stopButton = new JButton(Messages.getString("InvittClient.REVOKE_ACCESS_BUTTON"));
		stopButton.addActionListener(new DisconnectListener());
		// The stop button starts disabled because status was set to disconnected above. After
		// that, EnableWhenConnectedListener alone controls it.
		stopButton.setEnabled(false);
		EnableWhenConnectedListener stopButtonChangeListener = new EnableWhenConnectedListener();
		stopButtonChangeListener.setComponent(stopButton);
		getStatus().addStatusEventListener(stopButtonChangeListener);
		invittConnectButtons.add(stopButton);
		
		if (!isPROEdition() && !isDownloadEdition()) {
			content.add(invittConnectButtons);						
		} else {		
			GridBagConstraints gc = new GridBagConstraints();

			JPanel invittConnectContainer = createPanel();
			GridBagLayout invittConnectContainerLayout = new GridBagLayout();
			invittConnectContainer.setLayout(invittConnectContainerLayout);

			// The left filler and the right checkbox both have weight 1.0, while the buttons have
			// 0.0. Extra width is therefore split evenly on both sides and the buttons stay
			// centred.
			gc.weightx = 1.0;
			gc.gridwidth = 1;		
			gc.anchor = GridBagConstraints.WEST;

			// Empty label as wide as the checkbox, so the buttons stay centred
			JLabel asdf = new JLabel("");
			
			boolean showGuide = getModel().getBooleanValue("ShowConnectionGuide");  
			JCheckBox showConnectionGuideCheckbox = createCheckBox(Messages.getString("InvittClient.SHOW_GUIDE"), showGuide);//$NON-NLS-1$
			showConnectionGuideCheckbox.addActionListener(new ShowConnectionGuideCheckboxListener());
			new InvittModelListenerShowConnectionGuide(getModel(),showConnectionGuideCheckbox);
			
			// This runs after the checkbox is created, because the filler copies its size. If the
			// checkbox text changes, the filler follows it.
			asdf.setSize(showConnectionGuideCheckbox.getSize());
			asdf.setPreferredSize(showConnectionGuideCheckbox.getPreferredSize());
			
			invittConnectContainerLayout.setConstraints(asdf, gc);
			invittConnectContainer.add(asdf);
			
			gc.weightx = 0.0;
			gc.gridwidth = 2;
			gc.anchor = GridBagConstraints.CENTER;
			invittConnectContainerLayout.setConstraints(invittConnectButtons, gc);
			invittConnectContainer.add(invittConnectButtons);

			// REMAINDER overrides the gridwidth of 1 set just above, which makes the checkbox the
			// last cell in the row.
			gc.gridwidth = 1;
			gc.weightx = 1.0;						
			gc.anchor = GridBagConstraints.EAST;			
			gc.gridwidth = GridBagConstraints.REMAINDER;
			invittConnectContainerLayout.setConstraints(showConnectionGuideCheckbox, gc);
			invittConnectContainer.add(showConnectionGuideCheckbox);
			content.add(invittConnectContainer);
		}

		JPanel tail = createPanel();
		tail.setLayout(new GridLayout(0, 1));
		String displayURL = Messages.getString("InvittClient.DISPLAY_URL"); //$NON-NLS-1$
		final String helpURL = Messages.getString("InvittClient.INVITT_MANUAL_URL"); //$NON-NLS-1$
		String forHelpString = Messages.getString("InvittClient.FOR_HELP_GO_TO"); //$NON-NLS-1$
		forHelpString =  Messages.replace(forHelpString, "DISPLAY_URL", displayURL); //$NON-NLS-1$
		JLabel lab = new JLabel(forHelpString, SwingConstants.RIGHT);
		lab.setForeground(new Color(0,0,255));
		
		String unableToStart = Messages.getString("InvittClient.UNABLE_TO_START_BROWSER"); //$NON-NLS-1$
		unableToStart = Messages.replace(unableToStart, "HELP_URL", helpURL); //$NON-NLS-1$
		lab.addMouseListener(new HelpClickedMouseListener(this, helpURL, unableToStart));
		tail.add(lab);
		JPanel panel;
		if (isDownloadEdition()) {
			panel = createPanel();
			JButton registerButton = new JButton();
			registerButton.setText(Messages.getString("InvittClient.NOT_REGISTRED"));
			registerButton.setForeground(Color.RED);
			registerButton.addActionListener(new RegisterButtonListener());
			panel.add(registerButton);
			tail.add(panel);
		}
		content.add(tail);
		
		// The invite content is stored in the model so the menu listeners can put it back into
		// contentPanel. The About and Preferences panels are registered the same way below.
		getModel().setValue("GuestEntryPanelContainer",content);
		
		contentPanel.add(content);
		createAboutPanel();
		createPreferencesPanel();

		setResizable(false);
		setContentPane(main);
		addWindowListener(new WindowClosingListener(this));

		// pack computes the preferred sizes first, and adjustSize then works on the packed frame.
		pack();
		adjustSize();
		// This must stay after pack and adjustSize. Setting the value here hands the invoking URL
		// to InvittModelListenerProcessURL, which was registered in initModel, once the frame is
		// complete.
		getModel().setValue("URLToProcess", invokingURL); //$NON-NLS-1$

		// This listener is registered last, so it runs only on status changes that happen after
		// the GUI is complete.
		getStatus().addStatusEventListener(new DisplayURLAfterDisconnectListener());
	}

	private void createPreferencesPanel() {
		JPanel panel = createPanel();
		panel.setLayout(new BorderLayout(3, 3));
		JPanel txt = createPanel();
		txt.setLayout(new GridLayout(0, 2));

		// The connection guide preference exists only in the PRO and download editions. The empty
		// label fills the second column of the two-column grid.
		if (isPROEdition() || isDownloadEdition()) {
			boolean showGuideSelect = getModel().getBooleanValue("ShowConnectionGuide");  
			JCheckBox showGuide = createCheckBox(Messages.getString("InvittPrefs.SHOW_CONNECTION_GUIDE"), showGuideSelect);//$NON-NLS-1$
			showGuide.addActionListener(new ShowConnectionGuideCheckboxListener());
			new InvittModelListenerShowConnectionGuide(getModel(),showGuide);
			
			txt.add(showGuide);		
			txt.add(new JLabel(""));
		}

		boolean showGettingStartedSelect = getModel().getBooleanValue("ShowGettingStartedAtStartup");  
		JCheckBox showGettingStarted = createCheckBox(Messages.getString("InvittPrefs.SHOW_GETTING_STARTED"), showGettingStartedSelect);//$NON-NLS-1$
		showGettingStarted.addActionListener(new ShowGettingStartedCheckboxListener());
		new InvittModelListenerShowGettingStarted(getModel(),showGettingStarted);
		
		txt.add(showGettingStarted);
		// These empty labels pad the two-column grid so the link label starts on a new row in the
		// first column.
		txt.add(new JLabel(""));
		txt.add(new JLabel());
		txt.add(new JLabel());

		String moreInfoString = Messages.getString("AboutBox.FOR_MORE_INFO"); //$NON-NLS-1$
		JLabel lab = createLinkLabel(moreInfoString);
		txt.add(lab);

		panel.add(txt, BorderLayout.CENTER);

		panel.setBorder(new EmptyBorder(4, 4, 4, 4));
		getModel().setValue("PreferencesPanelContainer",panel);
	}


	private class BalloonMessageListener implements TrayBalloonListener {
		BalloonMessageListener() {
		}

		@Override
		public void balloonChanged(TrayBalloonEvent evt) {
			// The balloon event mask is tested bit by bit. Bits 1, 2, 8 and 4 are logged as shown,
			// hidden, timed out and clicked, and several can be set in one event.
			if ((evt.getMask() & 1) != 0) {
				getLogger().fine("Balloon shown");
			}
			if ((evt.getMask() & 2) != 0) {
				getLogger().fine("Balloon hidden");
			}
			if ((evt.getMask() & 8) != 0) {
				getLogger().fine("Balloon time out");
			}
			if ((evt.getMask() & 4) != 0) {
				getLogger().fine("Balloon clicked by user");
			}
		}
	}

	private class RestoreListener implements ActionListener {
		protected boolean from_menu;

		public RestoreListener(boolean fromMenu) {
			from_menu = fromMenu;
		}

		/**
		 * When opened from the menu, the window is always shown. From the tray icon, only the
		 * "Left" action command toggles visibility, and every other command is ignored.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (from_menu) {
				doShow();
			} else {
				if (evt.getActionCommand().equals("Left")) { //$NON-NLS-1$
					if (isVisible() == false) {
						doShow();
					} else {
						doHide(false);
					}
				}
			}
		}
	}

	private class ExitListener implements ActionListener {
		ExitListener() {
		}

		public void actionPerformed(ActionEvent evt) {
			doExit();
		}
	}

	private class DisconnectListener implements ActionListener {
		DisconnectListener() {
		}

		public void actionPerformed(ActionEvent evt) {
			doStop();
		}
	}

	private class ShowConnectionGuideCheckboxListener implements ActionListener {
		ShowConnectionGuideCheckboxListener() {
		}

		public void actionPerformed(ActionEvent evt) {
			if (evt.getSource() instanceof javax.swing.JCheckBox) {
				// The preference is written only in the PRO and download editions, even if some
				// other checkbox triggers this listener.
				if (isPROEdition() || isDownloadEdition()) {
					JCheckBox checkBox = (JCheckBox)evt.getSource();		
					InvittClient.this.getModel().setValue("ShowConnectionGuide", checkBox.isSelected());
				}
			}
		}
	}
	
	private class ConnectListener implements ActionListener {
		ConnectListener() {
		}

		public void actionPerformed(ActionEvent evt) {
			String[] emails = getCurrentEmailsChosen();
			String[] languages = getCurrentLanguagesChosen();

			// If verifyDataValid rejects the data, no connection is started. The emails and
			// languages arrays are used only after they pass that check.
			boolean dataOK = verifyDataValid(emails, languages);
			if (dataOK == false) {
				return;
			}

			// Mouse and keyboard sharing is read from the model, which the full-access checkbox
			// keeps up to date through InvittModelListenerJCheckBox.
			boolean shareMouseAndKeyboard = getModel().getBooleanValue("ShareMouseAndKeyboard");

			doConnect(shareMouseAndKeyboard, emails, languages);
		}
	}

    public class ShowDetailsActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The event source is cast to JButton, so this listener must be attached only to
			// buttons. The button text is switched to match the new DetailsPanelVisible value.
			JButton showDetailsButton = (JButton)e.getSource();
			if (showDetailsButton != null) {
				if (getModel().getBooleanValue("DetailsPanelVisible")) {
					getModel().setValue("DetailsPanelVisible", false);
					showDetailsButton.setText(Messages.getString("InvittClient.SHOW_DETAILS"));					
				} else {
					getModel().setValue("DetailsPanelVisible", true);
					showDetailsButton.setText(Messages.getString("InvittClient.HIDE_DETAILS"));					
				}
			}
		}
	}

	public static class TestMouseListener extends MouseAdapter {
		final InvittClient client;

		public TestMouseListener(InvittClient invittClient) {
			this.client = invittClient;
		}

		public void mousePressed(MouseEvent evt) {
			// Only a double press of the first mouse button is logged, and nothing else is done
			// with it.
			if ((evt.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
				if (evt.getClickCount() == 2) {
					getLogger().fine("[Tray icon double clicked].");
				}
			}
		}
	}

	public static class WindowClosingListener extends WindowAdapter {
		final InvittClient client;

		public WindowClosingListener(InvittClient invittClient) {
			this.client = invittClient;
		}

		/**
		 * Closing the window only hides it, so the program keeps running in the tray. ExitListener
		 * is the path that quits.
		 */
		public void windowClosing(WindowEvent e) {
			client.doHide(true);
		}
	}

	public class EnableWhenConnectedListener implements StatusEventListener {
		private JComponent component;
	
		public EnableWhenConnectedListener() {
		}
	
		/**
		 * This constructor sets the component right away. With the no-argument constructor,
		 * setComponent must be called before the first status event, or onStatusEvent has no
		 * component to update.
		 */
		public EnableWhenConnectedListener(JComponent component) {
		    setComponent(component);
		}
		
		public void onStatusEvent(StatusEvent e) {
		    InvittStatus status = e.getStatus();
		    // Status 0 disables the component, and any other value enables it.
		    if (status.getStatus() == 0) {
			component.setEnabled(false);
		    } else {
			component.setEnabled(true);
		    }
		}
	
		public void setComponent(JComponent component) {
			this.component = component;
		}
		
	    }

	private class RegisterButtonListener implements ActionListener {
		RegisterButtonListener(){
		}
		
		public void actionPerformed(ActionEvent e) {
			showUpdateLicenseMessage();
		}
		
	}

}
