/*
 * Runs a Windows tray client that invites guests by e-mail to view or control this desktop. It
 * builds the Swing window and tray menu, keeps its shared state in one InvittModelElementImpl
 * under string keys, and reacts to InvittStatus changes through StatusEventListener objects. A
 * connection goes through doConnect, then startConnection (licence check, then a tunnel through a
 * ListeningPortForwarder with proxy fallbacks), then a local VNC server configured by a regedit
 * import, and finally invitations sent over the forwarder. Network events are handled on
 * InvittNetworkEventHandler's own thread, and a loopback text protocol served by SocketManager
 * lets other programs drive the client. doStop is the common teardown used by disconnects, exits
 * and updates.
 */
package com.braredex.invitt;

import com.braredex.invitt.controller.InvittModelListenerJCheckBox;
import com.braredex.invitt.model.InvittModelElementImpl;
import com.braredex.invitt.portforward.NetworkEvent;
import com.braredex.invitt.portforward.NetworkEventListener;
import com.braredex.invitt.portforward.ProtocolVersion;
import com.braredex.invitt.portforward.Util;
import com.braredex.invitt.portforward.frontend.ForwarderException;
import com.braredex.invitt.portforward.frontend.ListeningPortForwarder;
import com.braredex.invitt.portforward.frontend.Proxy;
import com.braredex.invitt.portforward.frontend.ProxyHTTPCONNECT;
import com.jeans.trayicon.SwingTrayPopup;
import com.jeans.trayicon.TrayBalloonEvent;
import com.jeans.trayicon.TrayBalloonListener;
import com.jeans.trayicon.TrayIconCallback;
import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.TrayIconPopupCheckItem;
import com.jeans.trayicon.WindowsTrayIcon;
import demo.swing.TR;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.CRC32;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.MatteBorder;
import javax.swing.text.DateFormatter;

/**
 * Handles instantiation and startup of client applications.
 * 
 */
@SuppressWarnings("serial")
public class InvittClient extends JFrame {
	/**
	 * Cap on invitee rows when the model has no MaximumGuests value; AddInviteeListener and
	 * processInvittURL both read MaximumGuests with this as the default.
	 */
	private static final int MAX_GUESTS_DEFAULT = 6;
	/**
	 * Sent to the server by sendIdentification, compared with the downloaded latest version by
	 * UpdateInvittEventHandler, and shown on the about page.
	 */
	public static final String VERSION = "2.3.5";
	/**
	 * The location on the file system where the program files are.
	 */
	private static String programDir = "";
	/**
	 * Filled from the user.home system property in init, then passed to loadProperties; getLogger
	 * also places invitt.log there.
	 */
	private static String userHome = "";
	/**
	 * The ICON_* names are filled from the message bundle in init, so createGUI and
	 * makeSwingPopup, which load images by these names, must run after init.
	 */
	private static String ICON_APP = null;
	private static String ICON_SHOW = null;
	private static String ICON_ABOUT = null;
	private static String ICON_QUIT = null;
	private static String ICON_DISCONNECT = null;
	/**
	 * Selectors for ChangeMenuListener and SwingChangeMListener: they say which property of the
	 * target item follows the source item's check state.
	 */
	public static final int MENUITEM_ENABLE = 0;
	public static final int MENUITEM_BOLD = 1;
	public static final int MENUITEM_CHECK = 2;
	public static final int TRAYICON_INACTIVE = 0;
	public static final int TRAYICON_WAITING = 1;
	public static final int TRAYICON_CONNECTED = 2;
	/**
	 * Length of each random password generated before a VNC server start.
	 */
	private static final int GENERATED_PASSWORD_LENGTH = 15;
	/**
	 * Values of the engine field; doStop and startScreenGrabber choose the stop and start routines
	 * by it.
	 */
	private static final int ENGINE_ULTRA_VNC = 1;
	private static final int ENGINE_TIGHT_VNC = 2;
	private static final boolean debugging = false;
	/**
	 * The arguments used when starting the current running version of the
	 * application, reused when restarting after an update.
	 */
	private static String[] invokingArguments = null;
	/**
	 * The value following -url on the command line, set by init; main hands it to an instance that
	 * is already running, and createGUI stores it for processing once the window exists.
	 */
	private static String invokingURL = null;
	/**
	 * Loaded once by loadProperties during init and shared by all instances; initModel copies it
	 * into the model.
	 */
	private static InvittProperties invittProperties;
	private static Logger logger;
	/**
	 * Result of the last startConnection; SocketTaskThread reads it right after doConnect returns
	 * to answer a CONNECT command.
	 */
	private boolean tunnelEstablished = false;
	/**
	 * Background used by createPanel and createCheckBox when they are called without a colour.
	 */
	public static Color defaultBackgroundColor = Color.WHITE;
	protected TrayIconButton trayIconButton;
	protected BalloonBox balloonBox;
	/**
	 * Non-null only while a tunnel is up: establishTunnel sets it, doStop shuts it down and clears
	 * it, and startConnection, notifyClient and the network handler call through it.
	 */
	private ListeningPortForwarder forwarder = null;
	private int engine = ENGINE_TIGHT_VNC;
	/**
	 * One shared set of tray menu items: makeSwingPopup configures them,
	 * SwingTrayPopupStatusChangeListener enables and disables them, and the network handler
	 * enables the copy item.
	 */
	private InvittPopupMenu trayPopupMenuItems = new InvittPopupMenu();
	/**
	 * Parallel lists: entry i of the e-mail editors and entry i of the language combos belong to
	 * row i of the invitee container; addInviteePanel and removeInviteePanel keep the three in
	 * step.
	 */
	private ArrayList emailEditorsArray = null;
	private ArrayList emailLanguageChoice;
	/**
	 * Created lazily by getModel; every panel, listener and worker thread shares this one model.
	 */
	private InvittModelElementImpl model;

	/**
	 * initModel runs before createGUI because createGUI reads the edition and the user's
	 * preferences from the model.
	 */
	public InvittClient() throws TrayIconException, InterruptedException {
		super(Messages.getString("InvittClient.INVITT_TITLE")); //$NON-NLS-1$
		initModel();
		createGUI();
	}

	/**
	 * Fills the model from the loaded properties, clears URLToProcess, and attaches an
	 * InvittModelListenerProcessURL to the model and this client.
	 */
	private void initModel() {
		InvittProperties props = getInvittProperties();

		InvittModelElementImpl model = getModel();
		
		props.createModel(model);

		// URLToProcess starts empty, so WindowsMessageCallback gives its normal answer until
		// createGUI stores the command-line URL.
		getModel().setValue("URLToProcess", null); //$NON-NLS-1$
		new InvittModelListenerProcessURL(getModel(), this);
	}

	/**
	 * Returns true when the model's ShowGUI flag is false. The command branch of processInvittURL
	 * stores its noGUI flag under ShowGUI, so when a command URL came from the command line this
	 * returns false and message boxes, the internal browser and doShow are suppressed.
	 */
	public boolean showGUI() {
		return !getModel().getBooleanValue("ShowGUI"); //$NON-NLS-1$
	}

	public void displayTrayIcon(boolean display) {
		trayIconButton.getIcon().setVisible(display);
	}

	/**
	 * false removes the tray popup; true restores the SwingPopupMenu that createGUI stored in the
	 * model.
	 */
	public void displayPopUp(boolean display) {
		if (display) {
			trayIconButton.setSwingPopup((SwingTrayPopup)getModel().getValue("SwingPopupMenu"));
		} else {
			trayIconButton.setSwingPopup(null);			
		}
	}

	public void createGUI() throws TrayIconException, InterruptedException {
		// WindowsMessageCallback answers the Windows message that a second instance sends from
		// main.
		WindowsTrayIcon.setWindowsMessageCallback(new WindowsMessageCallback());

		setIconImage(loadImage(ICON_APP));

		// One image per InvittStatus.iconNames entry, loaded and handed to the status in the same
		// order as the names.
		String[] iconNames = InvittStatus.iconNames;
		Image[] images = new Image[iconNames.length];
		for (int i = 0; i < iconNames.length; i++) {
			images[i] = loadImage(iconNames[i]);
		}
		getStatus().setImages(images);
		// The status is set to disconnected before the tray button is built from
		// getStatus().getTrayIcon().
		getStatus().disconnected();
		trayIconButton = new TrayIconButton(getStatus().getTrayIcon(), this);

		// false makes the listener toggle the window on a left click of the tray icon rather than
		// always showing it.
		RestoreListener listener = new RestoreListener(false);
    	TrayIconMouseListener mouse = new TrayIconMouseListener(InvittClient.this);
    	BalloonMessageListener balloon = new BalloonMessageListener();
		trayIconButton.addActionListener(listener);
		trayIconButton.addMouseListener(mouse);
		trayIconButton.addBalloonListener(balloon);

		// The popup is also stored as SwingPopupMenu so displayPopUp(true) can put it back later.
		SwingTrayPopup popupMenu = makeSwingPopup();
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
		// A MatteBorder in the background colour gives a 10-pixel margin that blends into the
		// panels.
		belowBanner.setBorder(new MatteBorder(10, 10, 10, 10, defaultBackgroundColor));
		
		JPanel contentPanel = createPanel();
		contentPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), Messages.getString("InvittClient.INVITE_GUESTS"))); //$NON-NLS-1$
		Box menu = Box.createVerticalBox();
		menu.setMaximumSize(new Dimension(80, 600));

		// All four menu radio buttons, Exit included, share one ButtonGroup, so only one is
		// selected at a time.
		ButtonGroup bg = new ButtonGroup();
		JRadioButton button = createDefaultRadioButton(new JRadioButton(), bg, menu);
		button.setText(Messages.getString("InvittClient.INVITE_GUESTS")); //$NON-NLS-1$
		button.setSelected(true);
		// The three page listeners each receive the model and contentPanel, the titled panel that
		// holds the page being shown.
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
	      
		// The status row starts with the current tray image and text; JPanelStatusChangedListener
		// rebuilds the same two labels on every status change.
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

		// statusPanel must be assigned before the listener is registered, as onStatusEvent uses it
		// without a check.
		JPanelStatusChangedListener statusPanelChangedListener = new JPanelStatusChangedListener();
		statusPanelChangedListener.statusPanel = statusPanel;
		getStatus().addStatusEventListener(statusPanelChangedListener);

		// The first invitee row uses index 0, which selects its editor text and gets no blank
		// entry prepended.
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

		// When the input-sharing feature is disabled, an empty panel takes the checkbox's grid
		// cell so the row keeps its layout.
		if (getModel().getBooleanValue("DisableFeatureMouseAndKeyboard")) {
			JPanel emptySpace = createPanel();
			invittConnectOptionsLayout.setConstraints(emptySpace, invittConnectOptionsConstraints);
			invittConnectOptions.add(emptySpace);			
		} else {
			// The checkbox starts unselected; the action listener writes ShareMouseAndKeyboard, an
			// InvittModelListenerJCheckBox is attached to the model and checkbox, and
			// EnableWhenNotConnectedListener disables it whenever the status is not offline.
			JCheckBox fullAccessCheckbox = createCheckBox(Messages.getString("InvittClient.ACCEPT_CONTROL_OF_INPUT_DEVICES"), false);//$NON-NLS-1$	
			fullAccessCheckbox.addActionListener(new WantFullAccessCheckboxListener());
			getStatus().addStatusEventListener(new EnableWhenNotConnectedListener(fullAccessCheckbox));
	
			new InvittModelListenerJCheckBox(getModel(),fullAccessCheckbox);
			invittConnectOptionsLayout.setConstraints(fullAccessCheckbox, invittConnectOptionsConstraints);
			invittConnectOptions.add(fullAccessCheckbox);			
		}

		// Only the PRO, PROTrial and DL editions get the details button, the details panel, the
		// add and remove row labels and the connection guide checkbox.
		if (isPROEdition() || isDownloadEdition()) {
			invittConnectOptionsConstraints = new GridBagConstraints();
			invittConnectOptionsConstraints.anchor = GridBagConstraints.LINE_END;
			
			JButton showDetails = new JButton(Messages.getString("InvittClient.SHOW_DETAILS"));
			invittConnectOptionsLayout.setConstraints(showDetails, invittConnectOptionsConstraints);
			showDetails.addActionListener(new ShowDetailsActionListener());
			invittConnectOptions.add(showDetails);
		}
		
		content.add(invittConnectOptions);

		if (isPROEdition() || isDownloadEdition()) {			
			JPanel detailsPanel = createDetailsPanel();
			content.add(detailsPanel);	
			// The details panel starts hidden; ShowDetailsActionListener flips this flag.
			getModel().setValue("DetailsPanelVisible", false);

		}


		JPanel invittConnectButtons = createPanel();
		invittConnectButtons.setBorder(BorderFactory.createEmptyBorder(2,0,2,0));
		
		invittConnectButtons.setLayout(new FlowLayout());
		JButton showScreenButton = new JButton(Messages.getString("InvittClient.SHOW_SCREEN_BUTTON"));
		showScreenButton.addActionListener(new ConnectListener());
		invittConnectButtons.add(showScreenButton);
		// Show Screen is enabled only while offline and Revoke Access only while not offline. The
		// stop button starts disabled to match the disconnected status set above.
		EnableWhenNotConnectedListener showDesktopButtonChangeListener = new EnableWhenNotConnectedListener();
		showDesktopButtonChangeListener.setComponent(showScreenButton);
		getStatus().addStatusEventListener(showDesktopButtonChangeListener);
		JButton stopButton = new JButton(Messages.getString("InvittClient.REVOKE_ACCESS_BUTTON"));
		stopButton.addActionListener(new DisconnectListener());
		stopButton.setEnabled(false);
		EnableWhenConnectedListener stopButtonChangeListener = new EnableWhenConnectedListener();
		stopButtonChangeListener.setComponent(stopButton);
		getStatus().addStatusEventListener(stopButtonChangeListener);
		invittConnectButtons.add(stopButton);
		
		// Editions without the extra features add the button row directly; the others wrap it in a
		// grid with a filler on the left and the guide checkbox on the right.
		if (!isPROEdition() && !isDownloadEdition()) {
			content.add(invittConnectButtons);						
		} else {		
			GridBagConstraints gc = new GridBagConstraints();

			JPanel invittConnectContainer = createPanel();
			GridBagLayout invittConnectContainerLayout = new GridBagLayout();
			invittConnectContainer.setLayout(invittConnectContainerLayout);

			gc.weightx = 1.0;
			gc.gridwidth = 1;		
			gc.anchor = GridBagConstraints.WEST;

			// Empty label as wide as the checkbox, so the buttons stay centred
			JLabel filler = new JLabel("");
			
			boolean showGuide = getModel().getBooleanValue("ShowConnectionGuide");  
			JCheckBox showConnectionGuideCheckbox = createCheckBox(Messages.getString("InvittClient.SHOW_GUIDE"), showGuide);//$NON-NLS-1$
			showConnectionGuideCheckbox.addActionListener(new ShowConnectionGuideCheckboxListener());
			new InvittModelListenerShowConnectionGuide(getModel(),showConnectionGuideCheckbox);
			
			filler.setSize(showConnectionGuideCheckbox.getSize());
			filler.setPreferredSize(showConnectionGuideCheckbox.getPreferredSize());
			
			invittConnectContainerLayout.setConstraints(filler, gc);
			invittConnectContainer.add(filler);
			
			// Spanning two columns with no weight keeps the buttons at their preferred width in
			// the middle while the filler and checkbox columns share the spare width.
			gc.weightx = 0.0;
			gc.gridwidth = 2;
			gc.anchor = GridBagConstraints.CENTER;
			invittConnectContainerLayout.setConstraints(invittConnectButtons, gc);
			invittConnectContainer.add(invittConnectButtons);

			gc.gridwidth = 1;
			gc.weightx = 1.0;						
			gc.anchor = GridBagConstraints.EAST;			
			// REMAINDER replaces the width of 1 set just above and ends the grid row with the
			// checkbox.
			gc.gridwidth = GridBagConstraints.REMAINDER;
			invittConnectContainerLayout.setConstraints(showConnectionGuideCheckbox, gc);
			invittConnectContainer.add(showConnectionGuideCheckbox);
			content.add(invittConnectContainer);
		}

		JPanel tail = createPanel();
		tail.setLayout(new GridLayout(0, 1));
		// The label shows the DISPLAY_URL text, while a click opens the separate manual URL, which
		// the failure message also names.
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
		// Only the DL edition shows the red register button, which opens the registration page
		// through showUpdateLicenseMessage.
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
		
		// The invite page is both stored under GuestEntryPanelContainer and added to contentPanel;
		// the about and preferences pages built next are only stored in the model.
		getModel().setValue("GuestEntryPanelContainer",content);
		
		contentPanel.add(content);
		createAboutPanel();
		createPreferencesPanel();

		// Resizing is off; adjustSize below fixes the width at 700.
		setResizable(false);
		setContentPane(main);
		addWindowListener(new WindowClosingListener(this));

		// pack must come before adjustSize, which starts from the preferred size.
		pack();
		adjustSize();
		// URLToProcess is set only after the window is built and sized, so whatever reacts to this
		// key finds the invitee rows in place.
		getModel().setValue("URLToProcess", invokingURL); //$NON-NLS-1$

		// Registered after all status listeners created above.
		getStatus().addStatusEventListener(new DisplayURLAfterDisconnectListener());
	}

	/**
	 * Builds the preferences page in a two-column grid. The connection guide checkbox exists only
	 * for PRO, PROTrial and DL. Each checkbox writes its setting to the model through an action
	 * listener, and a model listener object is attached to the model and the checkbox. The page is
	 * only stored in the model, not shown here.
	 */
	private void createPreferencesPanel() {
		JPanel panel = createPanel();
		panel.setLayout(new BorderLayout(3, 3));
		JPanel txt = createPanel();
		txt.setLayout(new GridLayout(0, 2));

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
		// The blank labels fill the second column and add an empty row before the link label.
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
			// One event can carry several bits, each logged on its own: 1 shown, 2 hidden, 8
			// time-out, 4 clicked.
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
		 * From the tray menu the window is always shown. From the tray button only the "Left"
		 * action command counts: it shows a hidden window and hides a visible one, without exiting
		 * if hiding fails. Other commands are ignored.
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

	/**
	 * Listener that is called when the disconnect button is clicked.
	 */
	private class DisconnectListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			doStop();
		}
	}

	/**
	 * Listener that is called when the show connection guide at startup check-button is clicked.
	 * The only action taken by the listener is that the model is updated.
	 */
	private class ShowConnectionGuideCheckboxListener implements ActionListener {
		/**
		 * Ignored for sources that are not checkboxes and for editions other than PRO, PROTrial
		 * and DL.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (evt.getSource() instanceof JCheckBox) {
				if (isPROEdition() || isDownloadEdition()) {
					JCheckBox checkBox = (JCheckBox) evt.getSource();
					getModel().setValue("ShowConnectionGuide", checkBox.isSelected());
				}
			}
		}
	}

	private class ConnectListener implements ActionListener {
		ConnectListener() {
		}

		/**
		 * Collects one e-mail and one language per row, in row order, and does nothing if
		 * verifyDataValid rejects them. The listener is also added to each e-mail editor, so
		 * pressing Enter in a row connects.
		 */
		public void actionPerformed(ActionEvent evt) {
			String[] emails = getCurrentEmailsChosen();
			String[] languages = getCurrentLanguagesChosen();

			boolean dataOK = verifyDataValid(emails, languages);
			if (dataOK == false) {
				return;
			}

			// The sharing flag comes from the model, not from the checkbox, and doConnect still
			// turns it off when the feature is disabled.
			boolean shareMouseAndKeyboard = getModel().getBooleanValue("ShareMouseAndKeyboard");

			doConnect(shareMouseAndKeyboard, emails, languages);
		}
	}

    public class ShowDetailsActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Flips DetailsPanelVisible and relabels the button to match the new state.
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

	public static class TrayIconMouseListener extends MouseAdapter {
		final InvittClient client;

		public TrayIconMouseListener(InvittClient invittClient) {
			this.client = invittClient;
		}

		/**
		 * Only a left double click is noticed, and it is logged at FINE, below the WARNING level
		 * that getLogger sets.
		 */
		public void mousePressed(MouseEvent evt) {
			if ((evt.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
				if (evt.getClickCount() == 2) {
					getLogger().fine("[Tray icon double clicked].");
				}
			}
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
			// true: if the tray icon is not visible, closing the window exits the program instead
			// of hiding it.
			client.doHide(true);
		}
	}

	public class EnableWhenConnectedListener implements StatusEventListener {
		private JComponent component;
	
		public EnableWhenConnectedListener() {
		}
	
		public EnableWhenConnectedListener(JComponent component) {
		    setComponent(component);
		}
		
		public void onStatusEvent(StatusEvent e) {
		    InvittStatus status = e.getStatus();
		    // Offline disables the component, and any other status enables it.
		    if (status.getStatus() == InvittStatus.CONNECTION_OFFLINE) {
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
		
		/**
		 * Opens the registration page chosen for the current edition and licence.
		 */
		public void actionPerformed(ActionEvent e) {
			showUpdateLicenseMessage();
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
		
		
		/**
		 * Left button only; the box shows the current connection URL and is centred before it is
		 * made visible.
		 */
		public void mousePressed(MouseEvent evt) {
			if (((evt.getModifiers() & InputEvent.BUTTON1_MASK) != 0)){
				ConnectionURLExplanationBox box = new ConnectionURLExplanationBox(client, client.getInvittConnectionURL());
				InvittClient.centerDialog(box);
				
				box.setVisible(true);
			}
		}
	}

	public static class AddInviteeListener extends MouseAdapter {
		final InvittClient client;

		public AddInviteeListener(InvittClient client) {
			this.client = client;
		}

		/**
		 * Walks from the clicked "+" label up to its row panel and then to the container holding
		 * all rows.
		 */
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

			// Example: with the default of 6, a click is ignored once six rows exist, so a seventh
			// row is never added.
			if (list.size() >= client.getModel().getIntValue("MaximumGuests", MAX_GUESTS_DEFAULT)) {
				return;
			}

			int thisPanelIndex = list.indexOf(thisPanel);

			// The new row goes right after the clicked one: clicking "+" on row 1 of 3 inserts a
			// row at index 2, and the editor and language lists get their new entry at the same
			// index.
			client.addInviteePanel(container, thisPanelIndex + 1);
			// Hiding and showing the container makes it lay out the new row.
			container.setVisible(false);
			container.setVisible(true);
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
				
				// The last remaining row is never removed, so at least one editor is always there
				// to read.
				if(list.size() > 1) {					
					int thisPanelIndex = list.indexOf(thisPanel);
					
					// Removes the row together with the editor and language combo at the same
					// index, keeping the parallel lists aligned with the container.
					client.removeInviteePanel(container, thisPanelIndex);
					
					container.setVisible(false);
					container.setVisible(true);
				}
			}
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
			// Any status other than offline counts as connected, so the component is disabled for
			// the whole session and re-enabled only when offline.
			if (status.getStatus() != InvittStatus.CONNECTION_OFFLINE) {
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
			// When offline the link, session ID and password are cleared together, so the details
			// fields never show values from an ended session.
			if (status.getStatus() == InvittStatus.CONNECTION_OFFLINE) {
				getModel().setValue("InvittConnectionURL", "");
				getModel().setValue("InvittConnectionID", "");
				getModel().setValue("InvittConnectionPassword", "");
			}
		}
	}

	/**
	 * Both icons are loaded from the images resources; the selected icon marks the page being
	 * shown.
	 */
	private JRadioButton createDefaultRadioButton(JRadioButton radioButton, ButtonGroup bg, Box menu) {

		Icon radioIcon = new ImageIcon(loadImage("ButtonBackground.png"));
		radioButton.setIcon(radioIcon);
		radioButton.setSelectedIcon(new ImageIcon(loadImage("ButtonBackgroundSelected.png")));
		radioButton.setFocusPainted(false);
		radioButton.setBackground(defaultBackgroundColor);
		radioButton.setForeground(Color.WHITE);

		int borderWidth = 10;
		// A negative gap moves the text back over the icon, so it is drawn on the button image.
		// Example: an icon 80 pixels wide gives a gap of -70, so the text starts 10 pixels into
		// the icon.
		radioButton.setIconTextGap(-(radioIcon.getIconWidth() - borderWidth));

		bg.add(radioButton);
		menu.add(radioButton);

		return radioButton;
	}

	private JPanel createPanel(Color color) {
		JPanel panel = new JPanel();

		// A null colour keeps the look-and-feel background, which createPropertiesInfo relies on
		// for the option dialog.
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

	/**
	 * Builds the about page: program and platform versions, an update button, then the licence
	 * owner, e-mail, edition, expiry date and days left, then a web link. The DL edition shows
	 * "---" for every licence value. The page is only stored in the model.
	 */
	private void createAboutPanel() {
		JPanel panel = createPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JPanel aboutInvitt = createPanel();
		aboutInvitt.setLayout(new GridLayout(0, 2));
		aboutInvitt.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Invitt"));

		// The VERSION token is replaced by nothing and trimmed, leaving just the label text; the
		// version goes in the second column.
		aboutInvitt.add(new JLabel(Messages.replace(Messages.getString("AboutBox.INVITT_VERSION_PHRASE"), "VERSION", "").trim()));
		aboutInvitt.add(new JLabel(VERSION));

		String osVersionString = Messages.replace(Messages.getString("AboutBox.OS_VERSION_PHRASE"), "OS_VERSION", "").trim();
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
			// InvittLicenceKey holds the expiry time in milliseconds, the same value
			// licenceIsValid checks; for editions other than DL it must be a decimal number or
			// parseLong throws.
			long expDateMs = Long.parseLong(getInvittProperties().getProperty("InvittLicenceKey"));

			Date expDate = new Date(expDateMs);
			String dateFormat = Messages.getString("LicenceExpiredBox.DATE_FORMAT");
			DateFormatter formatter = new DateFormatter();
			SimpleDateFormat df = new SimpleDateFormat();
			df.applyPattern(dateFormat);
			formatter.setFormat(df);

			// If formatting fails the value stays "---".
			try {
				expDateStrVal = formatter.valueToString(expDate);
			} catch (ParseException e) {
			}
		}

		aboutLicence.add(new JLabel(expDateString));
		aboutLicence.add(new JLabel(expDateStrVal));

		String daysLeftStr = Messages.getString("AboutBox.EXPIRY_PHRASE") + "  ";
		String daysLeftStrVal = "---";

		if (!isDownloadEdition()) {
			int daysLeft = getDaysLeft();
			daysLeftStrVal = Integer.toString(daysLeft);
		}

		JLabel dlLabString = new JLabel(daysLeftStr);
		JLabel dlLabAmount = new JLabel(daysLeftStrVal);
		// These checks also run for the DL edition, whose value column shows "---". Example: 10
		// days left turns both labels red; 0 days left also replaces the number with the expired
		// phrase.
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

	/**
	 * Fills the INVITT_URL token in both the label text and the failure message, and opens that
	 * URL on click through HelpClickedMouseListener.
	 */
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

	/**
	 * Builds three rows: the connection link with a copy label, the session ID with an explanation
	 * link, and the password. The read-only fields are attached through model listener objects for
	 * the link, ID and password, the keys the network handler sets from each new connection URL.
	 */
	private JPanel createDetailsPanel() {

		JPanel detailsPanel = createPanel();
		detailsPanel.setLayout(new BoxLayout(detailsPanel, BoxLayout.Y_AXIS));

		JPanel connectionURLPanel = createPanel();

		JLabel label = new JLabel(Messages.getString("InvittDetails.CONNECTION_LINK"));
		label.setPreferredSize(new Dimension(80, 20));
		connectionURLPanel.add(label);

		// This one FlowLayout instance is shared by all three rows.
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

		// Clears the link, ID and password on each offline status; one such listener is registered
		// each time a details panel is built.
		getStatus().addStatusEventListener(new RemoveUrlDisplayTextAtDisconnect());

		new InvittModelListenerUrlDisplayField(getModel(), urlDisplayField);

		connectionURLPanel.add(urlDisplayField);

		label = new JLabel();
		label.setText(Messages.getString("InvittDetails.COPY_TO_CLIPBOARD"));

		label.addMouseListener(new CopyToClipboardMouseListener(this));
		label.setForeground(new Color(0, 0, 255));
		connectionURLPanel.add(label);

		detailsPanel.add(connectionURLPanel);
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

		// The panel's visibility is tied to DetailsPanelVisible through this listener.
		new InvittModelListenerDetailsPanelVisibility(getModel(), detailsPanel);

		return detailsPanel;
	}

	/**
	 * Builds one invitee row: optional "+" label, prompt, editable e-mail combo filled from the
	 * most-recently-used list, language combo, optional "-" label. The editor and combo are
	 * inserted into the parallel lists at index, so index must be the row's position in the
	 * container.
	 */
	private JPanel createInviteePanel(int index) {
		JPanel invittConnect = createPanel();
		invittConnect.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));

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
		// The combo is disabled during a session, and its first state follows the current status
		// because a row added mid-session would otherwise start enabled.
		getStatus().addStatusEventListener(new EnableWhenNotConnectedListener(cb));
		cb.setEnabled(getStatus().getStatus() == InvittStatus.CONNECTION_OFFLINE);

		// Rows after the first start blank: an empty first entry is inserted and selected, while
		// the first row shows the most recent address.
		if (index > 0) {
			DefaultComboBoxModel m = (DefaultComboBoxModel) cb.getModel();
			m.insertElementAt("", 0);
			m.setSelectedItem("");
		}

		InvittComboboxEditor editor = new InvittComboboxEditor();

		addEmailEditor(index, editor);

		editor.addMouseListener(new ClipboardJTextFieldHelper(editor));
		cb.setEditor(editor);
		editor.addActionListener(new ConnectListener());

		cb.setEditable(true);
		
		// In the first row all text is selected so typing replaces the suggested address.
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
		
		// The Limited edition is fixed to English. Otherwise the last language used, stored as
		// InviteLanguage, is selected; a value that matches neither entry leaves the first entry
		// selected.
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

	/**
	 * index may be at most the current list size, as List.add requires.
	 */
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

	/**
	 * Each edition check reads InvittEdition afresh: "LE" is Limited, "PROTrial" the trial, "DL"
	 * the download edition.
	 */
	public boolean isLimitedEdition() {
		return "LE".equals(getModel().getStringValue("InvittEdition"));
	}

	public boolean isPROTrialEdition() {
		return "PROTrial".equals(getModel().getStringValue("InvittEdition"));
	}

	/**
	 * Accepts both "PRO" and "PROTrial".
	 */
	public boolean isPROEdition() {
		if (!"PRO".equals(getModel().getStringValue("InvittEdition")) && !isPROTrialEdition())
			return false;

		return true;
	}

	public boolean isDownloadEdition() {
		return "DL".equals(getModel().getStringValue("InvittEdition"));
	}

	private void processInvokingURL() {
		processInvittURL(invokingURL);
	}

    /**
        Processes invitt: URLs that carry invitee e-mail addresses (email1, lang1, ...),
        a licence location (license, path, server, protocol) or a command (command, port).
    */
    void processInvittURL(String url) {

        // Only strings starting with INVITT: in any case are handled; null, empty and other URLs
        // are ignored.
        if(null!=url && url.length()>0 && url.toUpperCase().startsWith("INVITT:")) {

            String content = url.substring(url.indexOf('?')+1);
            String[] pieces = content.split("&");
            HashMap params = new HashMap();

            for(int i=0; null!=pieces && i<pieces.length; i++) {
                String piece = pieces[i];
                int equalsSignIndex = piece.indexOf('=');

                // Pieces without '=' or starting with '=' are dropped. Keys are lower-cased,
                // values kept as given, and a repeated key keeps its last value.
                if(equalsSignIndex > 0) {
                    String key = piece.substring(0, equalsSignIndex);
                    String value = piece.substring(equalsSignIndex+1);

                    params.put(key.toLowerCase(), value);
                }
            }

	    // Three kinds of URL: license, no command (an invitee list) and command (the socket
	    // server); license wins when license and command both appear.
	    if(null!=params.get("license")) {
		if(null!=invokingArguments) {
		    boolean stopProgramIfNo = false;

		    // stopProgramIfNo becomes true when invokingURL is one of the command-line arguments;
		    // processLicenseURL then exits on a No answer.
		    for(int i=0; !stopProgramIfNo && i<invokingArguments.length; i++) stopProgramIfNo = invokingArguments[i].equals(invokingURL);

		    processLicenseURL(params, stopProgramIfNo);
		}
	    } else if(null==params.get("command")) {
                JPanel container = getInviteePanelContainer();
                // The Limited edition processes at most one address, whatever MaximumGuests says.
                int maximumGuestsToProcess = getModel().getIntValue("MaximumGuests", MAX_GUESTS_DEFAULT);

                if(isLimitedEdition()) maximumGuestsToProcess = 1;

                for(int i=0; i<maximumGuestsToProcess; i++) {
                    String email = (String) params.get("email"+(i+1));
                    String lang = (String) params.get("lang"+(i+1));

                    // Rows are filled in order from email1. The first missing or invalid address
                    // ends the list and removes every row from that position on, though never the
                    // last row. Example: three rows and only email1 leaves one row holding that
                    // address.
                    if(null!=email && isValidEmail(email)) {
                        // A row is created only when the container has exactly i rows; existing
                        // rows are reused.
                        if(container.getComponentCount()==i) {
                            addInviteePanel(container, i);
                        }

                        JTextField emailField = (JTextField) getEmailEditorsArray().get(i);

                        emailField.setText(email);
                        // Clearing the selection keeps the filled address from being replaced by
                        // the next keystroke.
                        emailField.setSelectionStart(0);
                        emailField.setSelectionEnd(0);
                    } else {
                        while(container.getComponentCount()>i && container.getComponentCount()>1) {
                            removeInviteePanel(container, i);
                        }

                        break;
                    }
                }

                if(isPROEdition() || isDownloadEdition()) {
                    String allowRemoteControl = (String) params.get("allowremotecontrol");

                    // Any non-empty value except "0" or "no" in any case turns sharing on; the URL
                    // never turns it off.
                    if(null!=allowRemoteControl && allowRemoteControl.length() > 0 && !"0".equals(allowRemoteControl) && !"no".equals(allowRemoteControl.toLowerCase()) && (isPROEdition() || isDownloadEdition())) {
                        getModel().setValue("ShareMouseAndKeyboard", "1");
                    }
                }

                adjustSize();
            } else {
                // Command branch: serves the local command protocol instead of filling invitee
                // rows.
                boolean noGUI = false;

                if(null!=invokingArguments) for(int i=0; !noGUI && i<invokingArguments.length; i++) noGUI = invokingArguments[i].equals(invokingURL);

                // Clearing URLToProcess makes WindowsMessageCallback answer later instances
                // normally again. noGUI, stored as ShowGUI, makes showGUI return false when the
                // command URL came from the command line.
                getModel().setValue("URLToProcess", null);
                getModel().setValue("ShowGUI", noGUI);
                // The tray icon stays hidden while commands are served and returns only if the
                // server cannot start.
                displayTrayIcon(false);

                // Used when the URL has no port parameter.
                int port = 1350; // default port

                try {
                    if(params.get("port") !=null)
                        port = Integer.parseInt((String)params.get("port"));

                    SocketManager manager = new SocketManager(port);
                    getModel().setValue("SocketManager", manager);
                    // start loops accepting clients until a SHUTDOWN command, then exits the
                    // program through doExit.
                    manager.start(new String[0]);
                } catch(IOException | NumberFormatException e) {
                    // without a command socket the tray icon stays the way to the program
                    getLogger().severe("Unable to serve commands on port " + params.get("port") + ": " + e);
                    displayTrayIcon(true);
                }
            }
        }
    }

    /**
     * Reads one client's lines on the loopback command socket. SHUTDOWN, QUIT, START LISTEN and
     * STOP LISTEN are handled here; any other non-empty line runs on its own SocketTaskThread, so
     * replies to successive commands can arrive out of order and the numeric code prefix ties each
     * reply to its request.
     */
    private static class SocketReadThread extends Thread {
        private boolean debug;
        private boolean shutdown;
        private Socket connection;
        private java.io.BufferedReader connectionReader;
        private SocketManager manager;
        /**
         * Code from the last START or STOP LISTEN; SocketManager.notifyEvent prefixes pushed
         * events with it.
         */
        private int eventCode;
        private boolean listening;

        final private InvittClient client;

        public SocketReadThread(InvittClient client, Socket connection, SocketManager manager) {
            this.client = client;
            debug = false;
            shutdown = false;
            eventCode = -1;
            listening = false;
            this.manager = manager;
            this.connection = connection;
        }

        private void setReaders() throws IOException {
            java.io.InputStreamReader cis = new java.io.InputStreamReader(connection.getInputStream());
            connectionReader = new java.io.BufferedReader(cis);
            log("Readers set");
        }

        private String readLine() throws IOException {
            log("Reading from socket...");
            log("Connection value: " + connection);
            String newLine = connectionReader.readLine();
            log(newLine);
            return newLine;
        }

        public void newTask(Task task) {
            SocketTaskThread newThread = new SocketTaskThread(client, connection);
            log("New task: " + task.getTask());
            newThread.specifyTask(task);
            newThread.start();
        }

        /**
         * Called from run's finally block and by SocketManager.listClients for finished threads.
         * Only after a SHUTDOWN does it also end the manager's accept loop.
         */
        public void quit() {
            try {
                connectionReader.close();
                connection.close();
                if (shutdown) {
                    manager.shutdown();
                }
            } catch(IOException ioe) {
                log("Shutdown in ServerReadThread() failed");
                ioe.printStackTrace();
            }
        }

        /**
         * A new PrintWriter is wrapped round the socket stream on every call and flushed at once;
         * SocketManager also calls this from its own thread to send QUIT on shutdown.
         */
        public void writeLine(String s) throws IOException {
            log("Sending immediate message: " + s);
            java.io.PrintWriter connectionWriter = new java.io.PrintWriter(connection.getOutputStream());
            connectionWriter.println(s);
            connectionWriter.flush();
        }

        public boolean isListening() {
            return listening;
        }

        public int getListeningCode() {
            return eventCode;
        }

        public void run() {
            try {
                setReaders();
                // Greeting sent before any command is read.
                writeLine("Invitt is ready.");
                while(true) {
                    String readLine = readLine();
                    // null means the client closed its side.
                    if(null==readLine) {
                        break;
                    }
                    // The line is upper-cased before parsing, so arguments such as e-mail
                    // addresses and languages reach SocketTaskThread in upper case.
                    Task task = client.new Task(readLine.toUpperCase());
                    // SHUTDOWN stops any session, confirms with QUIT and sets shutdown so quit
                    // ends the manager.
                    if("SHUTDOWN".equalsIgnoreCase(task.getTask())) {
                        log("Shutdown message received!");
                        client.doStop();
                        writeLine("QUIT");
                        shutdown = true;
                        break;
                    } else if("QUIT".equalsIgnoreCase(task.getTask())) {
                        log("Quit message received!");
                        writeLine("QUIT");
                        break;
                    } else if("START LISTEN".equalsIgnoreCase(task.getTask())) {
                        log("Start listen received...");
                        // Example: "7:START LISTEN" sets eventCode to 7 and, through a task thread
                        // that strips the EVENT keyword, replies "7: 200 STARTED LISTENING"; later
                        // pushed events also carry the prefix 7.
                        eventCode = task.getCode();
                        if (!listening) {
                            listening = true;
                            newTask(client.new Task(task.getCode(), "EVENT 200 STARTED LISTENING"));
                        } else {
                            newTask(client.new Task(task.getCode(), "EVENT 300 ALREADY LISTENING"));
                        }
                    } else if("STOP LISTEN".equalsIgnoreCase(task.getTask())) {
                        log("Stop listen received...");
                        eventCode = task.getCode();
                        if (listening) {
                            listening = false;
                            newTask(client.new Task(task.getCode(), "EVENT 200 STOPPED LISTENING"));
                        } else {
                            newTask(client.new Task(task.getCode(), "EVENT 300 NOT CURRENTLY LISTENING"));
                        }
                    } else if (!"".equals(task.getTask())) {
                        newTask(task);
                    }
                }
            } catch(IOException ioe) {
                log("IOException in run() ServerReadThread " + ioe.getMessage());
                ioe.printStackTrace();
            } finally {
                quit();
            }
        }

        private void log(String s) {
            if(debug) System.out.println(new java.util.Date().toString() + ": " + s);
        }
    }

    /**
     * Non-static, so other classes create it through client.new Task.
     */
    private class Task {
        private boolean debug;
        private int code;
        private String task;

        /**
         * Parses "code:command". Example: "12:GET LINK" gives code 12 and task "GET LINK"; "X:GET
         * LINK" leaves code -1 with task "GET LINK"; a line without ':' is kept whole with code
         * -1.
         */
        public Task(String task) {
            debug = false;
            code = -1;
            log("New task created");
            int breakPoint = task.indexOf(':');
            if (breakPoint >= 0) {
                String preface = task.substring(0, breakPoint);
                // A prefix that is not a whole number, including an empty one, is dropped, but the
                // text after the colon is still used.
                if(isNumerical(preface)) {
                    code = Integer.parseInt(preface);
                    log("Code: " + code);
                }
                this.task = task.substring(breakPoint + 1).trim();
                log("Task: " + this.task);
            } else {
                this.task = task;
                log("Task: " + this.task);
            }
        }

        public Task(int code, String task) {
            this.code = code;
            this.task = task;
        }

        public String getTask() {
            return task;
        }

        public int getCode() {
            return code;
        }

        private boolean isNumerical(String test) {
            try {
                Integer.parseInt(test);
            } catch(NumberFormatException nfe) {
                return false;
            }
            return true;
        }

        private void log(String s) {
            if(debug) System.out.println(new java.util.Date().toString() + ": " + s);
        }
    }

    /**
     * Runs one command on its own thread and writes the answer to the client's connection.
     */
    private static class SocketTaskThread extends Thread {
        private boolean debug;
        private Socket connection;
        private java.io.PrintWriter connectionWriter;
        private int code;
        private String task;
        final private InvittClient client;

        public SocketTaskThread(InvittClient client, Socket connection) {
            this.client = client;
            debug = false;
            code = -1;
            this.connection = connection;
        }

        /**
         * A task without a code (-1) leaves the thread's code at -1, so its replies carry no
         * prefix.
         */
        public void specifyTask(Task task) {
            int tempCode = task.getCode();
            if (tempCode != -1) {
                code = tempCode;
            }
            this.task = task.getTask();
        }

        /**
         * A multi-line answer is split, and each non-blank line is sent on its own with the same
         * prefix.
         */
        private void writeAnswer(String answer) throws SocketException {
            if (null!=answer) {
                String lines[] = answer.split("\n");
                for (int i=0; i < lines.length; i++) {
                    String part = lines[i].trim();
                    if (!"".equals(part)) {
                        writeLine(part);
                    }
                }
            } else {
                writeLine(answer);
            }
        }

        private void executeTask() throws SocketException {
            if(task.startsWith("CONNECT")) {
                    String url = client.getModel().getStringValue("InvittConnectionURL");
                    if(null!=url && !"".equals(url.trim())) {
                        writeAnswer("300 ALREADY CONNECTED");
                    } else {
                        String email = task.substring("CONNECT".length()).trim();
                        if (client.isValidEmail(email)) {
                            String language = (String) client.getModel().getValue("InviteLanguage");
                            String emails[] = { email };
                            String languages[] = { language };
                            client.doConnect(client.getModel().getBooleanValue("ShareMouseAndKeyboard"), emails, languages);
                            if(client.tunnelEstablished) {
                            writeAnswer("200 CONNECT OK");
                            } else {
                            writeAnswer("400 UNABLE TO CONNECT. INVALID LICENCE OR UNABLE TO REACH OUR SERVERS.");
                            }
                        } else {
                            writeAnswer("400 VALID EMAIL MISSING");
                        }
                    }
            } else if("DISCONNECT".equals(task)) {
                String url = client.getModel().getStringValue("InvittConnectionURL");
                if(null == url || "".equals(url.trim())) {
                    writeAnswer("300 NO ACTIVE CONNECTIONS");
                } else {
                    client.doStop();
                    url = client.getModel().getStringValue("InvittConnectionURL");
                    if(null != url && !"".equals(url.trim())) {
                        writeAnswer("400 DISCONNECT FAILED");
                    } else {
                        writeAnswer("200 DISCONNECT OK");
                    }
                }
            } else if("GET LINK".equals(task)) {
                String message = queryModel("LINK", "InvittConnectionURL");
                writeAnswer(message);
            } else if("GET ID".equals(task)) {
                String message = queryModel("ID", "InvittConnectionID");
                writeAnswer(message);
            } else if("GET PASSWORD".equals(task)) {
                String message = queryModel("PASSWORD", "InvittConnectionPassword");
                writeAnswer(message);
            } else if(task.startsWith("GET LANGUAGE")) {
                String message = queryModel("LANGUAGE", "InviteLanguage");
                writeAnswer(message);
            } else if(task.startsWith("SET LANGUAGE")) {
                String language = task.substring("SET LANGUAGE".length());
                client.getModel().setValue("InviteLanguage", language.trim());
                writeAnswer("200 LANGUAGE SET");
            } else if("GET SHARING".equals(task)) {
                boolean shared = client.getModel().getBooleanValue("ShareMouseAndKeyboard");
                String answerBasis = "200 KEYBOARD AND MOUSE";
                if (shared) {
                    writeAnswer(answerBasis + " ENABLED");
                } else {
                    writeAnswer(answerBasis + " DISABLED");
                }
            } else if("ENABLE SHARING".equals(task)) {
                // Sharing cannot be enabled when DisableFeatureMouseAndKeyboard is set; disabling
                // is always accepted.
                if(client.getModel().getBooleanValue("DisableFeatureMouseAndKeyboard")) {
                    writeAnswer("300 SHARING IS NOT SUPPORTED");
                } else {
                    client.getModel().setValue("ShareMouseAndKeyboard", true);
                    writeAnswer("200 SHARING ENABLED");
                }
            } else if("DISABLE SHARING".equals(task)) {
                client.getModel().setValue("ShareMouseAndKeyboard", false);
                writeAnswer("200 SHARING DISABLED");
            } else if(task.startsWith("EVENT")) {
                String event = task.substring("EVENT".length());
                writeAnswer(event.trim());
            } else {
                writeAnswer("400 COMMAND (" + task + ") UNKNOWN");
            }
        }

        /**
         * Returns "200 " plus a non-empty model value, otherwise for example "400 NO LINK
         * AVAILABLE".
         */
        private String queryModel(String elementDesc, String element) {
            String answer = client.getModel().getStringValue(element);
            if(null!=answer && !"".equals(answer)) {
                answer = "200 " + answer;
            } else {
                answer = "400 NO " + elementDesc + " AVAILABLE";
            }
            return answer;
        }

        /**
         * Example: code 12 and "200 SHARING ENABLED" send "12: 200 SHARING ENABLED". A closed
         * socket raises SocketException, which run catches.
         */
        private void writeLine(String s) throws SocketException {
            if (code != -1) {
                s = code + ": " + s;
            }
            if (!connection.isClosed()) {
                connectionWriter.println(s);
                connectionWriter.flush();
            } else {
                throw new SocketException("Connection has been lost.");
            }
        }

        private void setWriter() throws IOException {
            connectionWriter = new java.io.PrintWriter(connection.getOutputStream());
            log("Writer set");
        }

        private void log(String s) {
            if(debug) System.out.println(new java.util.Date().toString() + ": " + s);
        }

        /**
         * The writer must exist before executeTask, since every answer goes through writeLine.
         */
        public void run() {
            try {
                setWriter();
                executeTask();
            } catch(SocketException se) {
                log("SocketException in ServerTaskThread: " + se.getMessage());
            } catch(IOException ioe) {
                log("IOException in run() ServerTaskThread");
                ioe.getMessage();
            }
        }
    }

    /**
     * Accepts loopback clients and keeps one SocketReadThread per client; notifyEvent pushes
     * events to the clients that asked to listen.
     */
    private class SocketManager {
        private boolean debug;
        private boolean active;
        private ServerSocket ssocket;
        private java.util.ArrayList clients;

        public SocketManager(int port) throws IOException {
            debug = false;
            active = true;
            clients = new java.util.ArrayList();
            ssocket = new ServerSocket();
            // The 5000 ms accept timeout lets start check isActive at least every five seconds
            // even when no client connects.
            ssocket.setSoTimeout(5000);
            // Bind to the loopback address so that only connections from
            // localhost are accepted and not over a network
            SocketAddress address = new InetSocketAddress("127.0.0.1", port);
            // Binding fails with an IOException when the port is taken; processInvittURL catches
            // it and shows the tray icon again.
            ssocket.bind(address);
            log("Constructor initiated...");
        }

        public Socket listenForClient() throws IOException {
            log("Listening for accept...");
            return ssocket.accept();
        }

        public void newClient(SocketReadThread t) {
            log("Adding new client...");
            clients.add(t);
        }

        /**
         * Removes finished threads, closing each; the index advances only past live threads, so no
         * entry is skipped after a removal.
         */
        public void listClients() {
            int i=0;
            if(clients.size() != 0) {
                do {
                    SocketReadThread st = (SocketReadThread)clients.get(i);
                    if (st.isAlive()) {
                        i++;
                    } else {
                        st.quit();
                        clients.remove(i);
                    }
                } while(i < clients.size());
                log("Number of clients connected: " + clients.size());
            }
        }

        /**
         * Sends QUIT to every live client before the program exits and drops dead threads.
         */
        private void notifyShutdown() {
            int i = 0;
            do {
                SocketReadThread st = (SocketReadThread)clients.get(i);
                log("Thread found!");
                if (st.isAlive()) {
                    log("Shutting down thread");
                    try {
                        st.writeLine("QUIT");
                    } catch (IOException ioe) {
                        log("IOException occured while notifying clients of shutdown.");
                    }
                    i++;
                } else {
                    clients.remove(i);
                }
            } while(i < clients.size());
        }

        /**
         * Only live threads that sent START LISTEN get the event, each through a new task thread
         * with that listener's code, for example "7: NEW CLIENT CONNECTED"; dead threads are
         * dropped.
         */
        public void notifyEvent(String event) {
            int i=0;
            while (i < clients.size()) {
                SocketReadThread st = (SocketReadThread)clients.get(i);
                log("Thread found!");
                if (st.isAlive() && st.isListening()) {
                    Task eventTask = new Task(st.getListeningCode(), "EVENT " + event);
                    st.newTask(eventTask);
                    i++;
                } else if (st.isAlive()) {
                    i++;
                } else {
                    clients.remove(i);
                }
            }
        }

        private void log(String s) {
            if(debug) System.out.println(new java.util.Date().toString() + " SocketManager " + ": " + s);
        }

        public boolean isActive() {
            return active;
        }

        public void shutdown() {
            active = false;
        }

        /**
         * Each pass waits up to the timeout for a client, starts and records a reader for it,
         * prunes finished clients, then checks isActive. A timeout or failed accept is ignored and
         * the loop goes on. After shutdown every client is told QUIT and the program exits.
         */
        public void start(String[] args) {
            try {
                do {
                    try {
                        Socket newClient = listenForClient();
                        SocketReadThread newThread = new SocketReadThread(InvittClient.this, newClient, this);
                        newThread.start();
                        newClient(newThread);
                    } catch(IOException ioe) {
                        // suppress exceptions
                    }
                    // Pruning runs after every accept attempt, timeouts included.
                    listClients();
                } while(isActive());
                notifyShutdown();
                log("Shutting down SocketManager");
            } catch(Exception ee) {
            }
            log("Shutting down Invitt...");
            // Reached even when the loop throws, so the program exits whenever the command server
            // ends.
            doExit();
        }
    }

    private void flashWindow() {
        // Flash taskbar window
        try {
            WindowsTrayIcon.flashWindow(this);
        } catch(TrayIconException te) {
            getLogger().warning("Flash window not supprted.");
            getLogger().warning("Are you running windows 95?");
        }
    }

  private void processLicenseURL(HashMap params, boolean stopProgramIfNo) {
		toFront();
		String path = (String) params.get("path");

		if(null!=path) {
			String server = (String) params.get("server");
			String protocol = (String) params.get("protocol");
			URL url;

			if(null==server) server = "dist.vendor.example";
			if(null==protocol) protocol = "http";

			String newLicenseURL = protocol+"://"+server+path;

			try {
				url = new URL(newLicenseURL);

				InputStream instream = url.openStream();
				InvittProperties props = new InvittProperties();

				props.load(instream);
				instream.close();

				// A missing key or magic number reads as 0, and an expiry of 0 always fails
				// validation.
				long licenceKey = props.getProperty("InvittLicenceKey", 0L);
				long magicNumber = props.getProperty("LicenceMagicNumber", 0L);
				String ownerName = props.getProperty("InvittUsername");
				String ownerEmail = props.getProperty("LocalUserEmail");
				String clientEdition = props.getProperty("InvittClientEdition");
				boolean newLicenseIsValid = licenceIsValid(licenceKey, magicNumber, ownerName, ownerEmail, clientEdition);
				int answer = -1;

								flashWindow();

				if(newLicenseIsValid) {
										JPanel propsInfoString = createPropertiesInfo(props);

										JOptionPane.setRootFrame(this);
										String[] options = { Messages.getString("YES"), Messages.getString("NO") };
										// With the custom options the answer is 0 for Yes and 1
										// for No, matching OK_OPTION and NO_OPTION; closing the
										// dialog gives -1 and nothing happens.
										answer = JOptionPane.showOptionDialog(this, propsInfoString , Messages.getString("LicenceImport.IMPORT_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

										if(answer == JOptionPane.OK_OPTION) {
											props.mergePropertiesWithModel(getModel());

									// The modal notice runs on its own thread so this method can
									// go on to prepareExit and the restart while it is shown.
									DialogThread dialog = new DialogThread(this, Messages.getString("LicenceImport.UPDATING"), Messages.getString("LicenceImport.BE_PATIENT_PHRASE"), UIManager.getIcon("OptionPane.informationIcon"));

									dialog.start();
											prepareExit();
								}

								// No exits only when the licence URL came from the command line.
								if(answer == JOptionPane.NO_OPTION && stopProgramIfNo)
										doExit();
				} else {
					JOptionPane.showMessageDialog(this, Messages.getString("LicenceImport.CORRUPT_LICENCE_PHRASE"), Messages.getString("LicenceImport.CORRUPT_LICENCE_TITLE"), JOptionPane.ERROR_MESSAGE);
				}

								// Reached with OK_OPTION only after a Yes; an invalid licence
								// leaves answer at -1.
								if(answer==JOptionPane.OK_OPTION)
										JarUpgrader.restartAndUpdateJarfileIfAvailable(InvittClient.class, invokingArguments);

			} catch(MalformedURLException e) {
			} catch(IOException e) {
			}
		}
	}

	/**
	 * Shows a modal notice from a separate thread, because a modal dialog's setVisible(true)
	 * blocks until the dialog closes. The close button does nothing; only stop or the program's
	 * exit removes it.
	 */
	private class DialogThread implements Runnable {
		Thread thread = null;
		JDialog dialog = null;
		
		public DialogThread(Frame owner, String title, String text, Icon i) {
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
			dialog.setVisible(true);
		}
		
		public void pack() {
			dialog.pack();
		}
		
		public void setVisible(boolean b) {
			dialog.setVisible(b);
		}
		
		/** Closes the dialog, so that the thread blocked in setVisible(true) ends. */
		public void stop() {
			dialog.dispose();
		}
		
		public void toFront() {
			dialog.toFront();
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

	/**
	 * A throwaway label supplies the Toolkit for the system clipboard; the current connection URL,
	 * or an empty string, is copied.
	 */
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

	private class GettingStartedMenuItemListener implements ActionListener {

		GettingStartedMenuItemListener() {
		}

		/**
		 * The menu stores "1" or "0" as strings, the values makeSwingPopup and showGettingStarted
		 * compare against.
		 */
		public void actionPerformed(ActionEvent evt) {
			if (trayPopupMenuItems.menuItemGettingStarted().isSelected())
				getModel().setValue("ShowGettingStartedAtStartup", "1");
			else
				getModel().setValue("ShowGettingStartedAtStartup", "0");
		}
	}

	public class SwingTrayPopupStatusChangeListener implements StatusEventListener{
		private InvittPopupMenu menuItems = null;
		public SwingTrayPopupStatusChangeListener() {
			super();
		}
		public void onStatusEvent(StatusEvent e){
			
			InvittStatus status = e.getStatus();
			// Offline disables both Revoke Access and Copy to Clipboard. Any other status
			// enables only Revoke Access, so the copy item is never re-enabled here.
			if(status.getStatus() == InvittStatus.CONNECTION_OFFLINE){
				menuItems.menuItemRevokeAccess().setEnabled( false );
				menuItems.menuItemCopyToClipboard().setEnabled( false );
			} else {
				menuItems.menuItemRevokeAccess().setEnabled( true );
			}
			
		}
		/**
		 * Must be called before the listener receives an event, as onStatusEvent uses the items
		 * without a check.
		 */
		public void setMenuItems(InvittPopupMenu menuItems){
			this.menuItems = menuItems;
		}
	}

	/**
	 * Create and configure AWT/Swing menu item's for local user tray icon
	 * 
	 * @return SwingTrayPopup
	 */
	public SwingTrayPopup makeSwingPopup() {
		// Builds the tray menu: an Advanced submenu with copy link, getting-started toggle and
		// update, then Open, Exit and About, then Revoke Access. Copy and Revoke start disabled
		// because no session exists yet; the status listener added at the end updates them, and
		// the network handler enables Copy once a connection URL arrives.
		SwingTrayPopup popup = new SwingTrayPopup();

		javax.swing.JMenu advanced = new javax.swing.JMenu(Messages.getString("InvittClient.ADVANCED_FOLDER_INVITT_MENU"));

		trayPopupMenuItems.menuItemCopyToClipboard().setText(Messages.getString("InvittClient.COPY_TO_CLIPBOARD_INVITT_MENU"));
		trayPopupMenuItems.menuItemCopyToClipboard().setEnabled(false);
		trayPopupMenuItems.menuItemCopyToClipboard().addActionListener(new CopyURLToClipboardListener(true));
		advanced.add(trayPopupMenuItems.menuItemCopyToClipboard());

		trayPopupMenuItems.menuItemGettingStarted().setText(Messages.getString("InvittClient.SHOW_GETTING_STARTED_AT_STARTUP"));
		trayPopupMenuItems.menuItemGettingStarted().setEnabled( true );
		trayPopupMenuItems.menuItemGettingStarted().addActionListener(new GettingStartedMenuItemListener());
		
		if("1".equals(getModel().getStringValue("ShowGettingStartedAtStartup"))){
			trayPopupMenuItems.menuItemGettingStarted().setSelected(true);
		} else {
			trayPopupMenuItems.menuItemGettingStarted().setSelected(false);
		}
		advanced.add(trayPopupMenuItems.menuItemGettingStarted());

		trayPopupMenuItems.menuItemUpdate().setText(Messages.getString("InvittClient.UPDATE"));
		trayPopupMenuItems.menuItemUpdate().addActionListener(new UpdateInvittEventHandler());
		advanced.add(trayPopupMenuItems.menuItemUpdate());

		popup.add(advanced);
		
		popup.addSeparator();

		trayPopupMenuItems.menuItemOpenInvitt().setText(Messages.getString("InvittClient.OPEN_INVITT_MENU"));
		trayPopupMenuItems.menuItemOpenInvitt().setIcon(new ImageIcon(loadImage(ICON_SHOW)));
		trayPopupMenuItems.menuItemOpenInvitt().addActionListener(new RestoreListener(true));
		popup.add(trayPopupMenuItems.menuItemOpenInvitt());

		trayPopupMenuItems.menuItemExitInvitt().setText(Messages.getString("InvittClient.EXIT_INVITT_MENU"));
		trayPopupMenuItems.menuItemExitInvitt().setIcon(new ImageIcon(loadImage(ICON_QUIT)));
		trayPopupMenuItems.menuItemExitInvitt().addActionListener(new ExitListener());
		popup.add(trayPopupMenuItems.menuItemExitInvitt());

		trayPopupMenuItems.menuItemAboutInvitt().setText(Messages.getString("InvittClient.ABOUT_INVITT"));
		trayPopupMenuItems.menuItemAboutInvitt().setIcon(new ImageIcon(loadImage(ICON_ABOUT)));
		trayPopupMenuItems.menuItemAboutInvitt().addActionListener(new AboutListener());
		popup.add(trayPopupMenuItems.menuItemAboutInvitt());

		popup.addSeparator();

		trayPopupMenuItems.menuItemRevokeAccess().setText(Messages.getString("InvittClient.REVOKE_ACCESS_MENU"));
		trayPopupMenuItems.menuItemRevokeAccess().setIcon(new ImageIcon(loadImage(ICON_DISCONNECT)));
		trayPopupMenuItems.menuItemRevokeAccess().setEnabled(false);
		trayPopupMenuItems.menuItemRevokeAccess().addActionListener(new DisconnectListener());
		popup.add(trayPopupMenuItems.menuItemRevokeAccess());
		
		SwingTrayPopupStatusChangeListener listener = new SwingTrayPopupStatusChangeListener();
		listener.setMenuItems(trayPopupMenuItems);
		getStatus().addStatusEventListener(listener);
		return popup;
	}

	/**
	 * Entry point: starts the tray client, or hands over to an instance that
	 * is already running.
	 * 
	 * @param args
	 *            cmd arguments
	 */
	public static void main(String args[]) {
		try {
			
			// Kept for hasURL, processInvittURL and the restart after an update.
			invokingArguments = args;
			JarUpgrader.cleanupRenameJarfile(InvittClient.class);
			
			HashMap arguments = Util.extractArguments(args);
			// init sets programDir, userHome and invokingURL, loads the native libraries,
			// properties and message bundle, and fills the ICON_* names; everything below depends
			// on it.
			init(arguments);
			
			setLookAndFeel();

			// Builds programDir/com/braredex/invitt/resources with the platform separator; the
			// menu translations are loaded from there.
			StringBuffer pathBuffer = new StringBuffer(InvittClient.class
				.getPackage().getName().replace('.', File.separatorChar));
			if(programDir.length() > 0){
				pathBuffer.insert( 0, programDir + File.separator);
			}
			pathBuffer.append(File.separatorChar + "resources");
			
			/**
			 * loading menu translations
			 */
			TR.load(pathBuffer.toString() +  File.separator + "menu.no");
			
			final String appName = Messages.getString("InvittClient.APP_NAME");

			// The value WindowsMessageCallback returns after it has tried to read a handed-over
			// URL.
			final long APPLICATION_ALREADY_RUNNING_UNIQUE_IDENTIFICATOR = 4321;

			// Single-instance handshake: a loopback socket on a free port is given the invoking
			// URL, the port number is sent to a running instance by Windows message, and that
			// instance's callback connects to the port and reads one line. A result of -1 lets
			// startup continue; any other result ends this process.
			ServerSocket serverSocket = new ServerSocket();
			StringPusher pusher = new StringPusher();
			Thread thread = new Thread(pusher);
			serverSocket.bind(new InetSocketAddress("127.0.0.1", 0));
			int localPort = serverSocket.getLocalPort();
			pusher.message = invokingURL;
			pusher.serverSocket = serverSocket;
			thread.start();
			long result = WindowsTrayIcon.sendWindowsMessage(appName,localPort);
			if (result != -1L) {
				// 4321 comes back once the running instance has tried to read the URL, so this
				// process waits for the pusher thread before closing. Any other answer, such as
				// 432 when the running instance still has an unprocessed URL, closes the socket
				// and returns without waiting.
				if (result == APPLICATION_ALREADY_RUNNING_UNIQUE_IDENTIFICATOR) {
					thread.join();

					String alreadyRunning = "[Already running other instance of APPNAME (returns: RESULT)].";
					alreadyRunning = Messages.replace(alreadyRunning, "APPNAME",
						appName);
					alreadyRunning = Messages.replace(alreadyRunning, "RESULT", result
						+ "");
					getLogger().info(alreadyRunning);
				}
				try {
					serverSocket.close();
				} catch (Exception e) {
					// ignore
				}
				return;
			} else {
				try {
					serverSocket.close();
				} catch (Exception e) {
					// ignore
				}
			}

			// Reached only when sendWindowsMessage returned -1.
			WindowsTrayIcon.initTrayIcon(appName);

			InvittClient tray = new InvittClient();
			// Centred using the size adjustSize set in the constructor.
			centerDialog(tray);

			boolean hasURL = hasURL();
			
			// Without a -url argument the getting-started page may open first; the window is made
			// visible after it closes, or at once if the page is not due.
			if( hasURL == false ){
					boolean isShowing = tray.showGUI();
					if(isShowing == true){
						boolean showInvittAfterClose = true;
						tray.showGettingStarted( showInvittAfterClose );
					}

			}

			// An expired or invalid licence opens the registration page at startup, unless a -url
			// argument was given or the GUI is suppressed.
			if (tray.licenceHasExpired() && hasURL == false) {

				boolean isShowing = tray.showGUI();
				if( isShowing == true){
					tray.showUpdateLicenseMessage();
				}

			}
		} catch (TrayIconException e) {
			String error = Messages.getString("InvittClient.ERROR_TRAY_ICON");
			error = Messages.replace(error, "ERROR_MESSAGE", e.getMessage());
			getLogger().severe(error);
			System.err.println("Tray error" + e);
		} catch (IOException ioe) {
			String error = Messages.getString("InvittClient.ERROR_IO");
			error = Messages.replace(error, "ERROR_MESSAGE", ioe.getMessage());
			getLogger().severe(error);
			System.err.println("Error" + ioe);
		} catch (InterruptedException ie) {
			System.err.println("Error" + ie);
		}
	}

	/**
	 * Check whether the program was invoked with a -url argument
	 * 
	 * @return boolean
	 */
	public static boolean hasURL() {
		// Any "-url" argument counts, whatever follows it.
		boolean hasURL = false;
		try {
			for (int i = 0; i < invokingArguments.length; i++) {
				if (invokingArguments[i].equals("-url")) {
					hasURL = true;
				}
			}
			return hasURL;
		} catch (Exception e) {
			// no invoking arguments
		}
		return hasURL;
	}

	/**
	 * Summarises a downloaded licence for the import dialog: owner, e-mail, edition and days left,
	 * shown in red when none remain. The panels use a null colour so they keep the dialog's own
	 * background.
	 */
	public JPanel createPropertiesInfo(InvittProperties props) {
		JPanel info = createPanel(null);
		info.setLayout(new BorderLayout(3, 3));

		JPanel intro = createPanel(null);
		intro.setLayout(new GridLayout(0, 1));
		intro.add(new JLabel(Messages.getString("LicenceImport.IMPORT_INTRO_PHRASE")),
			BorderLayout.NORTH);
		intro.add(new JLabel(""));
		info.add(intro, BorderLayout.NORTH);

		JPanel newConfig = createPanel(null);
		newConfig.setLayout(new GridLayout(0, 2));
		newConfig.setBorder(BorderFactory.createTitledBorder(BorderFactory
			.createEtchedBorder(EtchedBorder.LOWERED), Messages
			.getString("LicenceImport.NEW_REGISTRATION")));

		newConfig.add(new JLabel(Messages.getString("AboutBox.OWNER_PHRASE")));
		newConfig.add(new JLabel(props.getProperty("InvittUsername")));
		newConfig.add(new JLabel(Messages.getString("AboutBox.OWNER_EMAIL_PHRASE")));
		newConfig.add(new JLabel(props.getProperty("LocalUserEmail")));
		newConfig.add(new JLabel(Messages.getString("AboutBox.INVITT_EDITION")));
		newConfig.add(new JLabel(props.getProperty("InvittClientEdition")));

		long licenceExpiry = props.getProperty("InvittLicenceKey", 0L);
		int daysLeft = getDaysLeft(licenceExpiry);

		JLabel daysLeftPhraseLabel = new JLabel(Messages.getString("AboutBox.EXPIRY_PHRASE"));
		JLabel daysLeftLabel = new JLabel(Integer.toString(daysLeft));
		if (daysLeft <= 0) {
			daysLeftPhraseLabel.setForeground(new java.awt.Color(255, 0, 0));
			daysLeftLabel.setForeground(new java.awt.Color(255, 0, 0));
		}
		newConfig.add(daysLeftPhraseLabel);
		newConfig.add(daysLeftLabel);

		info.add(newConfig, BorderLayout.CENTER);

		JPanel end = createPanel(null);
		end.setLayout(new GridLayout(0, 1));
		end.add(new JLabel(Messages.getString("LicenceImport.CONFIRM_IMPORT_PHRASE")));
		end.add(new JLabel(""));
		info.add(end, BorderLayout.SOUTH);

		return info;
	}

	/**
	 * Replaces the shared properties with a new InvittProperties loaded from the program directory
	 * and the user's home.
	 */
	public static void loadProperties() {
		setInvittProperties(new InvittProperties());
		getInvittProperties().loadProperties(programDir,userHome);
	}

	/**
	 * Open a specified URL
	 * 
	 * @param url
	 * @param parent
	 * @param failMessage
	 */
	public static void openURL(String url,JFrame parent,String failMessage) {
		// Opens the URL with the Windows default handler through rundll32.
		String[] cmd = { "rundll32", "url.dll,FileProtocolHandler", url };
		int exitValue = -1;
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			// Waits five seconds, then asks for the exit code. A handler still running throws,
			// which counts as success (0); a failed exec leaves -1. Example: an exit code of 1 or
			// a failed exec shows the failure box when parent and message are given.
			try {
		    	Thread.sleep(5000);
		    } catch (InterruptedException ie) {
		    }
			try {
				exitValue = p.exitValue();
			} catch (Exception e) {
				exitValue = 0;
			}
			
		} catch (IOException e) {
		}
		// The message box is shown when exec throws or the opener ends with an error.
		if (exitValue != 0 && (parent != null) && (failMessage != null)) {
		    SimpleMessageBox.show(parent,
				Messages.getString("HelpClickedMouseListener.UNABLE_TO_OPEN"),
				failMessage);
		}
	}

	/**
	 * Show a page with expiry information and links to the site for
	 * registering a new licence or adding functionality.
	 */
	private void showUpdateLicenseMessage() {
		// Picks a locale-prefixed page read relative to the working directory, for example Locale
		// "no" with a PRO licence gives "no-register-Expand.html". An empty RegistrationOptions is
		// replaced by the edition's default and appended to the registration URL, and the page is
		// written to a temporary file and opened at 500 by 350.
		String locale = getInvittProperties().getProperty("Locale") + "-";
		String filename = locale;
		String options = getModel().getStringValue("RegistrationOptions");
		if (options == null) {
			options = "";
		}

		// DL gets the new-registration page; PRO, PROTrial and Limited the expansion page; an
		// invalid licence the invalid page. A valid licence of any other edition leaves only the
		// locale prefix as the file name.
		if (licenceIsValid()) {
			if (isDownloadEdition()) {
				filename += "register-New.html";
				options = ("".equals(options) ? "PROTrial" : options);
			} else if (isPROEdition() || isPROTrialEdition()) {
				filename += "register-Expand.html";
				options = ("".equals(options) ? "PRO" : options);
			} else if (isLimitedEdition()) {
				filename += "register-Expand.html";
				options = ("".equals(options) ? "LETrialPRO" : options);
			}
		} else {
			filename += "register-Invalid.html";
			options = ("".equals(options) ? "PRO" : options);
		}

		// A missing file reads as an empty string, so an empty page is still written and opened.
		String content = readFileAsString(filename);
		content = Messages.replace(content, "APPNAME", Messages
			.getString("APPNAME"));
		content = Messages.replace(content, "NEW_REGISTRATION_URL",
			Messages.getString("registrationHTML.NEW_REGISTRATION_URL")
				+ options);
		String url = writeTemporaryFile(content);
		openInternalBrowser(url, "500", "350");
	}

	/**
	 * storing content in a temporary file
	 * 
	 * @param content
	 *            html content need to store
	 * @return file url
	 */
	private String writeTemporaryFile(String content) {
		// Returns the file: URL of the written file, or null on failure; openInternalBrowser
		// creates no browser for null.
		String result = null;
		java.io.BufferedWriter bw = null;
		try {
			java.io.File f = File.createTempFile("tmphtml", ".html");

			bw = new java.io.BufferedWriter(new java.io.FileWriter(f));

			bw.write(content);

			bw.close();

			result = f.toURI().toURL().toString();

		} catch (IOException ioe) {

		} catch (java.lang.NullPointerException nullPointer) {

		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException ioe2) {

				}
			}
		}

		return result;
	}

	/**
	 * Read all file content into a String
	 * 
	 * @param filename
	 *            filename
	 * @return file content as a string
	 */
	private String readFileAsString(String filename) {
		// Lines are joined without separators. A missing or unreadable file gives an empty string
		// or the part read before the error.
		String result = "";

		java.io.BufferedReader br = null;

		try {
			br = new java.io.BufferedReader(new java.io.InputStreamReader(
				new java.io.FileInputStream(filename)));
			String tmp = null;
			while ((tmp = br.readLine()) != null) {
				result += tmp;
			}
			br.close();
			return result;
		} catch (java.io.FileNotFoundException fe) {
		} catch (java.io.IOException ioe) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (java.io.IOException ioe2) {
				}
			}
		}
		return result;
	}

	/**
	 * Verify the licence
	 * 
	 * @return true if the licence is valid
	 */
	private boolean licenceIsValid() {
		// Reads the five licence fields from the model; missing numbers default to 0, which fails
		// validation.
		final long expiryDate = getModel().getLongValue("InvittLicenceKey", 0L);
		final long magicNumber = getModel().getLongValue("LicenceMagicNumber", 0L);
		final String name = getModel().getStringValue("InvittUsername");
		final String email = getModel().getStringValue("LocalUserEmail");
		final String invittType = getModel().getStringValue("InvittEdition");

		return licenceIsValid(expiryDate, magicNumber, name, email, invittType);
	}

	/**
	 * Verify the specified licence (expiry date, MagicNumber, username, email and
	 * edition)
	 * 
	 * @param expiryDate
	 * @param magicNumber
	 * @param name
	 * @param email
	 * @param invittType
	 * @return boolean
	 */
	private boolean licenceIsValid(final long expiryDate, long magicNumber,
		String name, String email, String invittType) {
		// A null or empty string has CRC 0; the checks below also reject empty strings.
		final long nameCRC32 = getCRC32(name);
		final long emailCRC32 = getCRC32(email);
		final long invittTypeCRC32 = getCRC32(invittType);

		// XORing the stored magic number with the expiry and the three CRCs must give the fixed
		// constant, the expiry must be non-zero, and name, e-mail and edition must be non-empty.
		// Changing any field, such as the edition, changes its part of the XOR and fails the
		// check.
		magicNumber ^= expiryDate;
		magicNumber ^= nameCRC32;
		magicNumber ^= emailCRC32;
		magicNumber ^= invittTypeCRC32;

		final long validMAGIC = 917263645019283L;
		if ((expiryDate != 0) && (magicNumber == validMAGIC) && (name != null)
			&& (name.length() != 0) && (email != null) && (email.length() != 0)
			&& (invittType != null) && (invittType.length() != 0)) {
			return true;
		}

		return false;
	}

	/**
	 * Check for an expired licence
	 * 
	 * @return boolean
	 */
	private boolean licenceHasExpired() {
		// An invalid licence yields a date one day in the past, so it always counts as expired.
		Date expiryDate = getExpiryDate();
		Date now = new Date();
		return now.after(expiryDate);
	}

	/**
	 * Get expiry date
	 * 
	 * @return Date
	 */
	private Date getExpiryDate() {
		if (licenceIsValid()) {
			final long expiryDate = getModel().getLongValue("InvittLicenceKey", 0L);
			return new Date(expiryDate);
		}
		return new Date(System.currentTimeMillis() - (24 * 60 * 60 * 1000));
	}

	/**
	 * Calculate and return the number of days left before expiry
	 * 
	 * @return int
	 */
	private int getDaysLeft() {
		// The model root holds no value of its own, so the property value comes back as the default.
		long expiryDate = getModel().getLongValue( getInvittProperties().getProperty("InvittLicenceKey", 0L) );
		return getDaysLeft(expiryDate);
	}

	/**
	 * Calculate the number of days left before expiry
	 * 
	 * @param expiryDate
	 * @return int
	 */
	private int getDaysLeft(long expiryDate) {
		// Example: an expiry 36 hours ahead leaves 129,600,000 ms, which divides to 1 whole day,
		// plus one gives 2; one millisecond ahead gives 1; any time at or past the expiry gives 0.
		final long time = Calendar.getInstance().getTimeInMillis();
		// 86,400,000 fits in an int. The division below is done in long before the cast.
		final int MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;

		long msLeft = expiryDate - time;
		if (msLeft > 0) {
			return (int) (msLeft / MILLISECONDS_PER_DAY) + 1;
		}
		return 0;
	}

	/**
	 * Calculate CRC32 for specified username
	 * 
	 * @param name
	 * @return long
	 */
	private long getCRC32(String name) {
		// CRC32 of the UTF-8 bytes, between 0 and 4,294,967,295 since getValue returns the
		// unsigned 32-bit value in a long; null, empty input or an IO failure gives 0.
		long result = 0;

		if ((name == null) || (name.length() == 0)) {
			return result;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
				bos, "UTF-8"));
			writer.write(name);
			writer.close();

			CRC32 crc = new CRC32();
			crc.update(bos.toByteArray());
			result = crc.getValue();
		} catch (IOException ioe) {
		}

		return result;
	}

	/**
	 * Get WindowsTrayIcon using index
	 */
	public WindowsTrayIcon getTrayIcon(int i) {
		return trayIconButton.getIcon();
	}

	public void updateBalloonButtons() {
		if (balloonBox != null) {
			 balloonBox.updateButtons();
		}
	}

	/**
	 * read a inputStream and load it into img
	 * 
	 * @param fileName
	 *            String fileName
	 * @return Image image
	 */
	public static Image loadImage(String fileName) {
		// Looks the image up as com/braredex/invitt/images/ plus the name on the class path first,
		// then as a file under programDir, or relative to the working directory when programDir is
		// empty. Returns null when neither exists or reading fails.
		try {
			String packageName = InvittClient.class.getPackage()
				.getName().replace('.', '/')
				+ "/images/";
			// The resource name is built with '/', as class loader lookups need; the file fallback
			// takes it as well.
			InputStream is = InvittClient.class.getClassLoader()
				.getResourceAsStream(packageName + fileName);

			if (is == null) {
				// resources might be copied to programDir
				String resources_dir = packageName;
				if(programDir.length() > 0){
					resources_dir = programDir + File.separator + resources_dir;
				}
				
				is = new FileInputStream(resources_dir + fileName);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buff = new byte[5000];
			int read = 0;
			// Reads in 5000-byte chunks into memory and builds the image from the whole byte
			// array.
			while ((read = is.read(buff)) != -1) {
				bos.write(buff, 0, read);
			}
			is.close();
			bos.close();
			return Toolkit.getDefaultToolkit().createImage(bos.toByteArray());
		} catch (IOException ie) {
			return null;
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
	 * Uses the system look and feel.
	 */
	public static void setLookAndFeel() {
		// On failure the default look and feel stays.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (final Exception e) {
		}
	}

	private void showGettingStarted(final boolean setVisibleAfterClose) {
		// The page is shown when the preference is "1" or GettingStartedDisplayedFirstTime is "0";
		// the first-time flag is then set to "1", so that route opens it once. Otherwise the
		// window is shown directly when setVisibleAfterClose is set.
		final boolean showAtStartup = "1".equals(getModel()
				.getStringValue("ShowGettingStartedAtStartup"));
		final boolean firstTime = "0".equals(getModel().getStringValue(
				"GettingStartedDisplayedFirstTime"));
		if (showAtStartup || firstTime) {
			final JPanel gettingStartedBottom = createGettingStartedPanel();
			// The panel becomes the browser's closing options; with setVisibleAfterClose a
			// BrowserClosedListener shows the main window when the page closes.
			openInternalBrowser("http://remote-help.example/GettingStarted/", "600",
					"400", setVisibleAfterClose, gettingStartedBottom);
			if (firstTime) {
				getModel().setValue("GettingStartedDisplayedFirstTime", "1");
			}
		}
		else {
			if (setVisibleAfterClose) {
				show();
				requestFocus();
			}
		}
	}

	private JPanel createGettingStartedPanel() {
		final JPanel panel = new JPanel();
		final JButton closeButton = new JButton(
				Messages.getString("InvittClient.START_INVITT"));
		panel.add(closeButton);
		final boolean showGettingStartedSelect = getModel().getBooleanValue(
				"ShowGettingStartedAtStartup");
		final JCheckBox gettingStartedChkB = new JCheckBox(
				Messages.getString("InvittClient.SHOW_GETTING_STARTED"),
				showGettingStartedSelect);
		gettingStartedChkB
				.addActionListener(new InvittClient.ShowGettingStartedCheckboxListener());
		new InvittModelListenerShowGettingStarted(getModel(),
				gettingStartedChkB);
		panel.add(gettingStartedChkB);
		return panel;
	}

	/**
	 * Sets programDir to the folder of the running jar, or to the working directory when not run
	 * from a jar, and sets userHome; then reads -url and -startDir. A -startDir that is not an
	 * existing directory throws, which is caught, skips library and property loading and makes the
	 * result false.
	 */
	private static boolean init(final HashMap arguments) {
		boolean result = true;
		try {
			final String location = InvittClient.class.getProtectionDomain()
					.getCodeSource().getLocation().toString();
			// Example: a location ending in invitt.JAR matches without regard to case and gives
			// the jar's canonical parent folder.
			if (location.length() > 4
					&& ".JAR".equals(location.toUpperCase()
							.substring(location.length() - 4))) {
				programDir = new File(new URI(InvittClient.class
						.getProtectionDomain().getCodeSource()
						.getLocation().toString())).getParentFile()
						.getCanonicalPath();
			}
			else {
				programDir = System.getProperty("user.dir");
			}
		} catch (final IOException e) {
		} catch (final URISyntaxException e) {
		}
		userHome = System.getProperty("user.home");
		try {
			for (final Iterator keys = arguments.keySet().iterator(); keys
					.hasNext();) {
				final String key = (String) keys.next();
				final String value = (String) arguments.get(key);
				if (key.equalsIgnoreCase("-url")) {
					invokingURL = value;
				}
				else if (key.equalsIgnoreCase("-startDir")) {
					final File file = new File(value);
					if (file.exists() && file.isDirectory()) {
						programDir = value;
					}
					else {
						throw new IOException("File " + value + " is not accessible");
					}
				}
			}
			try {
				// The native tray and registry libraries are loaded first; loadLibrary prints its
				// own failures and returns false rather than throwing.
				loadLibrary("TrayIcon12.dll");
				loadLibrary("WinRegistry.dll");
				InvittProperties.setLogger(getLogger());
				loadProperties();
				Messages.loadBundle(getInvittProperties().getProperty("Locale"));
				// The APPNAME fallback becomes "Invitt" plus the edition for editions other than
				// DL, and plain "Invitt" for DL.
				if (!"DL".equals(getInvittProperties().getProperty(
						"InvittClientEdition"))) {
					Messages.getFallbackReplaceTokens().put("APPNAME",
							"Invitt " + getInvittProperties().getProperty(
									"InvittClientEdition"));
				}
				else {
					Messages.getFallbackReplaceTokens().put("APPNAME",
							"Invitt");
				}
				ICON_APP = Messages.getString("InvittClient.INVITT_ICON");
				ICON_SHOW = Messages.getString("InvittClient.SHOWAPP_ICON");
				ICON_ABOUT = Messages.getString("InvittClient.ABOUT_ICON");
				ICON_QUIT = Messages.getString("InvittClient.QUIT_ICON");
				ICON_DISCONNECT = Messages
						.getString("InvittClient.DISCONNECT_ICON");
			} catch (final Exception ex) {
				result = false;
			}
		} catch (final Exception ex) {
			result = false;
		}
		return result;
	}

	/**
	 * Copies the bundled native library to a temporary file and loads it.
	 */
	private static boolean loadLibrary(final String libraryName) {
		// Copies the library from the class-path root to a temporary file, so TrayIcon12.dll
		// becomes TrayIcon12 plus random digits plus .dll, loads it and marks it for deletion on
		// exit. Any failure, a missing resource included, is printed and returns false.
		try {
			final InputStream inputStream = InvittClient.class.getResource(
					"/" + libraryName).openStream();
			final String prefix = libraryName.substring(0, libraryName
					.indexOf("."));
			final String suffix = libraryName.substring(prefix.length());
			final File temporaryDll = File.createTempFile(prefix, suffix);
			final FileOutputStream outputStream = new FileOutputStream(
					temporaryDll);
			byte[] array = new byte[8192];
			for (int i = inputStream.read(array); i != -1; i = inputStream
					.read(array)) {
				outputStream.write(array, 0, i);
			}
			outputStream.close();
			inputStream.close();
			temporaryDll.deleteOnExit();
			System.load(temporaryDll.getPath());
			return true;
		} catch (final Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * prepareExit stops the session and cleans up the tray icon before the JVM exits.
	 */
	public void doExit() {
		getLogger().fine("[Exit selected / Close requested].");
		prepareExit();
		System.exit(0);
	}

	private void prepareExit() {
		doStop();
		WindowsTrayIcon.cleanUp();
	}

	public void doHide(final boolean exitOnFail) {
		getLogger().fine("[Hide selected].");
		// The window hides only when the tray icon is visible, so it can be reopened from there;
		// without one it stays visible and, with exitOnFail, the program exits.
		setVisible(!trayIconButton.testVisible());
		if (!trayIconButton.testVisible()) {
			getLogger()
					.fine(
							"[Hide works only when there's an icon in the system tray].");
			if (exitOnFail) {
				doExit();
			}
		}
	}

	private void doShow() {
		getLogger().fine("[Show].");
		// Does nothing while the GUI is suppressed.
		if (showGUI()) {
			setVisible(true);
			toFront();
			requestFocus();
		}
	}

	/**
	 * Common teardown: shuts down the forwarder and stops its event handler, stops the VNC server,
	 * sets the status to disconnected, tells listening command clients only if a connection was
	 * up, and clears the connection URL. With no forwarder the tunnel steps are skipped and the
	 * rest still runs. Synchronized with doConnect on this client.
	 */
	public synchronized void doStop() {
		getLogger().fine("[Stop selected].");
		if (forwarder != null) {
			forwarder.shutdown();
			final InvittNetworkEventHandler invittEventHandler = (InvittNetworkEventHandler) getModel()
					.getValue("InvittNetworkEventHandler");
			if (invittEventHandler != null) {
				invittEventHandler.stop();
				getModel().setValue("InvittNetworkEventHandler", null);
			}
			forwarder = null;
		}
		if (engine == ENGINE_ULTRA_VNC) {
			stopUltraVNCServer();
		}
		else if (engine == ENGINE_TIGHT_VNC) {
			stopTightVNCServer();
		}
		// Read before disconnected() so DISCONNECTED is sent only when a session existed.
		final boolean isDisconnecting = getStatus().isConnected();
		getStatus().disconnected();
		final SocketManager manager = (SocketManager) getModel().getValue(
				"SocketManager");
		if (manager != null) {
			if (isDisconnecting) {
				manager.notifyEvent("DISCONNECTED");
			}
		}
		// DISCONNECT and CONNECT in SocketTaskThread check this URL to tell whether a session
		// exists.
		setInvittConnectionURL("");
	}

	/**
	 * Destroys the stored server process, then runs the bundled server with -kill and waits for it
	 * to end; errors are printed and ignored.
	 */
	private void stopUltraVNCServer() {
		final Process vncServer = (Process) getModel().getValue(
				"VNCServerProcess");
		if (vncServer != null) {
			vncServer.destroy();
		}
		try {
			// Resolved against programDir when set, otherwise against the working directory.
			String vncServerCmd = "invittVNC\\WinVNC.exe -kill";
			if (programDir.length() > 0) {
				vncServerCmd = programDir + File.separator + vncServerCmd;
			}
			getLogger().info(vncServerCmd);
			final Runtime runtime = Runtime.getRuntime();
			final Process vncStopServer = runtime.exec(vncServerCmd);
			vncStopServer.waitFor();
		} catch (final IOException e1) {
			e1.printStackTrace();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as stopUltraVNCServer with the lower-case executable name.
	 */
	private void stopTightVNCServer() {
		final Process vncServer = (Process) getModel().getValue(
				"VNCServerProcess");
		if (vncServer != null) {
			vncServer.destroy();
		}
		try {
			String vncServerCmd = "invittVNC\\winvnc.exe -kill";
			if (programDir.length() > 0) {
				vncServerCmd = programDir + File.separator + vncServerCmd;
			}
			getLogger().info(vncServerCmd);
			Runtime runtime = Runtime.getRuntime();
			Process vncStopServer = runtime.exec(vncServerCmd);
			vncStopServer.waitFor();
		} catch (final IOException e1) {
			e1.printStackTrace();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created once: the package logger at WARNING level, its handlers replaced by an appending
	 * file handler on invitt.log in userHome, or in the working directory if userHome is still
	 * empty at the first call. FINE and INFO messages are dropped at this level. If the handler
	 * cannot be made the error is printed and the logger has no file.
	 */
	private static Logger getLogger() {
		if (InvittClient.logger == null) {
			final Logger logger = Logger.getLogger(InvittClient.class
					.getPackage().getName());
			logger.setLevel(Level.WARNING);
			final Handler[] handlers = logger.getHandlers();
			for (int i = 0; handlers != null && i < handlers.length; i++) {
				logger.removeHandler(handlers[i]);
			}
			try {
				String logFilename = "invitt.log";
				if (userHome.length() > 0) {
					logFilename = userHome + File.separator + logFilename;
				}
				final FileHandler handler = new FileHandler(logFilename, true);
				handler.setFormatter(new SimpleFormatter());
				logger.addHandler(handler);
			} catch (final SecurityException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			}
			InvittClient.logger = logger;
		}
		return InvittClient.logger;
	}

	/**
	 * Uses the window's current size, so size or pack it first. Example: 700 by 600 on a 1920 by
	 * 1080 screen gives the location 610, 240.
	 */
	public static void centerDialog(final Window frame) {
		// Determine the new location of the window
		final Dimension dialogSize = frame.getSize();
		final Dimension screenSize = Toolkit.getDefaultToolkit()
				.getScreenSize();
		// Move the window
		frame.setLocation(screenSize.width / 2 - dialogSize.width / 2,
				screenSize.height / 2 - dialogSize.height / 2);
	}

	/**
	 * Order: tear down any session, open the tunnel, start the VNC server, set the status to
	 * waiting for full or view-only access, tell command listeners, then send the invitations. If
	 * the tunnel or the server fails, no invitation is sent. DisableFeatureMouseAndKeyboard forces
	 * view-only whatever was asked.
	 */
	private synchronized void doConnect(boolean fullAccess,
			final String[] emails, final String[] languages) {
		if (getModel().getBooleanValue("DisableFeatureMouseAndKeyboard")) {
			fullAccess = false;
		}
		doStop();
		// Kept in the field so a CONNECT command can report the outcome.
		tunnelEstablished = startConnection();
		if (tunnelEstablished) {
			final boolean connected = startScreenGrabber(fullAccess);
			getStatus().setConnected(connected);
			if (connected) {
				if (fullAccess) {
					getStatus().setStatus(InvittStatus.CONNECTION_WAITING_FULL_ACCESS);
				}
				else {
					getStatus().setStatus(InvittStatus.CONNECTION_WAITING_VIEW_ONLY);
				}
				final SocketManager manager = (SocketManager) getModel()
						.getValue("SocketManager");
				if (manager != null) {
					manager.notifyEvent("INVITT READY FOR CLIENTS");
				}
				notifyClients(fullAccess, emails, languages);
			}
		}
	}

	/**
	 * Sends one invitation per address; when the arrays differ in length no invitation is sent.
	 * Each address is moved to the front of the most-recently-used list after all older copies are
	 * removed, so [b, a] becomes [a, b] when a is invited. The last language is kept as
	 * InviteLanguage.
	 */
	private void notifyClients(final boolean fullAccess,
			final String[] emails, final String[] languages) {
		if (emails != null && languages != null) {
			for (int i = 0; i < emails.length; i++) {
				if (languages.length != emails.length) {
					break;
				}
				final String email = emails[i];
				final String language = languages[i];
				while (getEmailMRU().remove(email)) {
					;
				}
				getEmailMRU().add(0, email);
				setEmailMRU(getEmailMRU());
				notifyClient(fullAccess, email, language);
			}
			getModel().setValue("InviteLanguage",
					languages[languages.length - 1]);
		}
	}

	/**
	 * true only if the selected engine's server process was launched.
	 */
	private boolean startScreenGrabber(final boolean fullAccess) {
		boolean connected = false;
		if (engine == ENGINE_ULTRA_VNC) {
			connected = startUltraVNCServer(fullAccess);
		}
		else if (engine == ENGINE_TIGHT_VNC) {
			connected = startTightVNCServer();
		}
		return connected;
	}

	/**
	 * The DL edition and expired or invalid licences never connect; the registration page opens
	 * when the GUI is allowed. Once a tunnel is up the client identifies itself and asks for the
	 * server list that reconfigureAndCreateForwarder later tries.
	 */
	private boolean startConnection() {
		boolean connect = true;
		if (isDownloadEdition() || licenceHasExpired()) {
			if (showGUI()) {
				showUpdateLicenseMessage();
			}
			connect = false;
		}
		final boolean tunnelEstablished = connect && establishTunnel();
		if (tunnelEstablished) {
			sendIdentification();
			forwarder.requestUpdateProdServerList();
		}
		return tunnelEstablished;
	}

	private void sendIdentification() {
		final String invittEdition = getModel().getStringValue("InvittEdition");
		final String invittVersion = VERSION;
		forwarder.sendClientIdentification(invittEdition, invittVersion);
	}

	/**
	 * Keeps an existing forwarder. Otherwise tries the configured server through the stored proxy
	 * chain, then reconfigureAndCreateForwarder. A new InvittNetworkEventHandler is stored in the
	 * model before any attempt, because tryCreateForwarder registers whatever handler it finds
	 * there. Returns whether a forwarder exists afterwards.
	 */
	private boolean establishTunnel() {
		if (forwarder == null) {
			final int invittPort = getModel().getIntValue("InvittServerPort", -1);
			final ProxyConfig[] proxiesConfiguration = (ProxyConfig[]) getModel()
					.getValue("ProxiesConfiguration");
			Proxy proxy = null;
			try {
				// An unreadable proxy setting is reported and the first attempt goes without a
				// proxy.
				proxy = configureProxy(proxiesConfiguration);
			} catch (final Exception e) {
				if (showGUI()) {
					SimpleMessageBox
							.show(
									this,
									Messages
											.getString("InvittClient.PROXY_CONFIGURATION"),
									Messages
											.getString("InvittClient.PROXY_CONFIGURATION_UNINTELLIGIBLE"));
				}
			}
			final String invittServer = getModel().getStringValue(
					"InvittServerIPAddress");
			final int localListeningPort = getModel().getIntValue(
					"VNCServerPort", -1);
			final InvittNetworkEventHandler invittEventHandler = new InvittNetworkEventHandler();
			getModel().setValue("InvittNetworkEventHandler", invittEventHandler);
			// 0 lets the server choose the remote port; the chosen port is logged below.
			final int requestedRemoteListeningPort = 0;
			ListeningPortForwarder tmpForwarder = tryCreateForwarder(
					invittServer, invittPort, localListeningPort,
					requestedRemoteListeningPort, proxy);
			if (tmpForwarder == null) {
				tmpForwarder = reconfigureAndCreateForwarder();
			}
			if (tmpForwarder != null) {
				forwarder = tmpForwarder;
				forwarder.setLogger(getLogger());
				String remotePortListen = "Listening to remote port: REMOTE_PORT";
				remotePortListen = Messages.replace(remotePortListen,
						"REMOTE_PORT", String.valueOf(forwarder.getRemoteListeningPort()));
				getLogger().log(Level.INFO, remotePortListen);
			}
			else {
				getLogger().severe(
						Messages.getString("InvittClient.EXCEPTION_UNABLE_TO_ESTABLISH_TUNNEL"));
				if (showGUI()) {
					SimpleMessageBox
							.show(
									this,
									Messages
											.getString("InvittClient.OUTBOUND_CONNECTION"),
									Messages
											.getString("InvittClient.UNABLE_TO_CONNECT_TO_INVITT_SERVER"));
				}
			}
		}
		if (forwarder != null) {
			return true;
		}
		return false;
	}

	/**
	 * Fallback search over the configured server followed by ProdServers. For each candidate,
	 * until one works: a direct connection to it, then the stored proxy to the configured server,
	 * then the proxy read from the system settings to the configured server. Example: server A and
	 * ProdServers [B] try A direct, A through stored, A through read, then B direct and so on.
	 * What works is written back to InvittServerIPAddress and ProxiesConfiguration; any exception
	 * returns null.
	 */
	private ListeningPortForwarder reconfigureAndCreateForwarder()
	{
		ListeningPortForwarder fw = null;
		try{
		// Create the tunnel
		final int invittPort = getModel().getIntValue("InvittServerPort", -1);
		final ProxyConfig[] oldProxiesConfiguration = (ProxyConfig[]) getModel()
				.getValue("ProxiesConfiguration");
		Proxy oldProxy = null;
		try {
			oldProxy = configureProxy(oldProxiesConfiguration);
		} catch (final Exception e) {
			if (showGUI()) {
				SimpleMessageBox
						.show(
								this,
								Messages
										.getString("InvittClient.PROXY_CONFIGURATION"),
								Messages
										.getString("InvittClient.PROXY_CONFIGURATION_UNINTELLIGIBLE"));
			}
		}
		final ReadIEProxySettings reader = new ReadIEProxySettings();
		final ProxyConfig newProxyConfig = reader.getProxyConfiguration();
		final Proxy newProxy = configureProxy(newProxyConfig);
		final String invittServer = getModel().getStringValue(
				"InvittServerIPAddress");
		final String[] invittProdServers = (String[]) getModel().getValue(
				"ProdServers");
		final String[] invittServers = new String[invittProdServers != null
				? invittProdServers.length + 1
				: 1];
		invittServers[0] = invittServer;
		if (invittProdServers != null && invittProdServers.length > 0) {
			System.arraycopy(invittProdServers, 0, invittServers, 1,
					invittProdServers.length);
		}
		final int localListeningPort = getModel().getIntValue("VNCServerPort",
				-1);
		final int requestedRemoteListeningPort = 0;

		for (int i = 0; i < invittServers.length; i++) {
			if (fw == null) {
				fw = tryCreateForwarder(invittServers[i], invittPort,
						localListeningPort, requestedRemoteListeningPort,
						null);
				if (fw != null) {
					// A direct connection drops the stored proxy settings.
					getModel().setValue("ProxiesConfiguration", null);
					getModel().setValue("InvittServerIPAddress",
							invittServers[i]);
				}
				else if (fw == null && oldProxy != null) {
					// The proxy attempts always target the originally configured server, not
					// invittServers[i], and the model keeps that server.
					fw = tryCreateForwarder(invittServer, invittPort,
							localListeningPort, requestedRemoteListeningPort,
							oldProxy);
					if (fw != null) {
						getModel().setValue("InvittServerIPAddress",
								invittServer);
						getModel().setValue("ProxiesConfiguration",
								oldProxiesConfiguration);
					}
				}
				if (fw == null && newProxy != null) {
					// The proxy read from the Internet Explorer settings is used last, also
					// when no proxy is stored. On success it replaces the stored proxy
					// configuration, and the model keeps the configured server.
					fw = tryCreateForwarder(invittServer, invittPort,
							localListeningPort,
							requestedRemoteListeningPort, newProxy);
					if (fw != null) {
						getModel().setValue("InvittServerIPAddress",
								invittServer);
						getModel().setValue("ProxiesConfiguration",
								newProxyConfig);
					}
				}
			}
		}
		}
		catch(final Exception e)
		{

		}
		return fw;
	}

	/**
	 * Registers the model's current event handler, sets the optional proxy and forwards
	 * localListeningPort to the remote server. Returns null when the forwarder reports incomplete
	 * settings or forwarding throws ForwarderException.
	 */
	private ListeningPortForwarder tryCreateForwarder(final String host,
			final int port, final int localListeningPort,
			final int requestedRemoteListeningPort, final Proxy proxy) {
		ListeningPortForwarder fwTmp = new ListeningPortForwarder();
		final InvittNetworkEventHandler invittEventHandler = (InvittNetworkEventHandler) getModel()
				.getValue("InvittNetworkEventHandler");
		fwTmp.addEventListener(invittEventHandler);
		try {
			if (proxy != null) {
				fwTmp.setProxy(proxy);
			}
			if (!fwTmp.hasValidProperties()) {
				getLogger()
						.severe(
								"Unable to establish tunnel due to incomplete configuration.");
				fwTmp = null;
			}
			else {
				fwTmp.forwardListeningPort(localListeningPort, host, port,
						requestedRemoteListeningPort);
			}
		} catch (final ForwarderException e) {
			fwTmp = null;
		}
		return fwTmp;
	}

	/**
	 * Writes the server settings into the registry, starts the bundled server with -fus and stores
	 * the process as VNCServerProcess. Any IOException, a failed registry import included, tears
	 * down with doStop, is reported when the GUI is allowed, and gives false; true only means the
	 * process was launched.
	 */
	private boolean startUltraVNCServer(final boolean fullAccess) {
		boolean connected = false;
		try {
			// Open Registry; a server started without the keys would not take the model's password
			if (!setUltraVNCRegistryProperties(fullAccess))
				throw new IOException("Unable to write registry keys");
			getLogger().info("Starting InvittVNC");
			String vncServerCmd = "invittVNC\\winvnc.exe -fus";
			if (programDir.length() > 0) {
				vncServerCmd = programDir + File.separator + vncServerCmd;
			}
			getLogger().info(vncServerCmd);
			final Process vncServer = Runtime.getRuntime().exec(vncServerCmd);
			getModel().setValue("VNCServerProcess", vncServer);
			connected = true;
		} catch (final IOException e1) {
			getLogger().logp(Level.INFO, getClass().getName(),
					"doStart(boolean)", "Exception while starting VNC", e1);
			doStop();
			if (showGUI()) {
				SimpleMessageBox
						.show(
								this,
								Messages
										.getString("InvittClient.SCREEN_VIEWER"),
								Messages
										.getString("InvittClient.UNABLE_TO_START_SCREEN_VIEWER"));
			}
			connected = false;
		}
		return connected;
	}

  /**
   * Same flow as startUltraVNCServer, with separate full and view-only passwords and the -run
   * option.
   */
  private boolean startTightVNCServer(){

    boolean connected = false;

    try
    {
      if (!setTightVNCRegistryProperties())
        throw new IOException("Unable to write registry keys");

      getLogger().info("Starting tightvnc");

      String runTightVNCCMD = "invittvnc\\WinVNC.exe -run";

      if(programDir.length() > 0) {
          runTightVNCCMD = programDir + File.separator + runTightVNCCMD;
      }

      getLogger().info(runTightVNCCMD);

      Process vncServer = Runtime.getRuntime().exec(runTightVNCCMD);
      getModel().setValue("VNCServerProcess", vncServer);

      connected = true;
    }
    catch (IOException e1)
    {
      getLogger().logp(Level.INFO,this.getClass().getName(),"startTightVNCServer(boolean)", "Exception while starting VNC", e1);

      doStop();

      if (showGUI())
      {
        SimpleMessageBox.show(InvittClient.this,Messages.getString("InvittClient.SCREEN_VIEWER"), Messages.getString("InvittClient.UNABLE_TO_START_SCREEN_VIEWER"));
      }
      connected = false;
    }
    return connected;
  }

  /**
   * Wraps one configuration as a chain of one.
   */
  private Proxy configureProxy(ProxyConfig proxyConfig)
  {
    ProxyConfig[] proxiesConfig = new ProxyConfig[]
      { proxyConfig };
    return this.configureProxy(proxiesConfig);
  }

  /**
   * Example: [P1, P2] builds P2 with P1 as its underlying proxy, so the connection reaches P2
   * through P1. Null or empty input gives null, meaning a direct connection.
   */
  private Proxy configureProxy(ProxyConfig[] proxiesConfig)
  {
    Proxy proxy = null;

    if (proxiesConfig != null && proxiesConfig.length > 0)
    {
      // Chain the proxies, each one tunnelling through the previous one
      for (int i = 0; i < proxiesConfig.length; i++)
      {
        ProxyHTTPCONNECT httpProxy = new ProxyHTTPCONNECT(proxiesConfig[i].getHost(), proxiesConfig[i].getPort());
        httpProxy.setUserPasswd(proxiesConfig[i].getUser(), proxiesConfig[i].getPassword());
        httpProxy.setUnderlyingProxy(proxy);
        proxy = httpProxy;
      }


    }
    return  proxy;
  }

  /**
   * Throws IllegalArgumentException when proxies is positive and proxyHosts is null or shorter
   * than proxies.
   */
  private void verifyLength(String[] proxyHosts, int proxies){
    if ( (proxies > 0) && ((proxyHosts == null) || proxyHosts.length < proxies) ){ // Make sure the config is coherent...
      throw new IllegalArgumentException(Messages.getString(
          "InvittClient.EXCEPTION_INVALID_PROXY_CONFIGURATION"));
    }
  }

  /**
   * Chooses the full or view-only password by access level and a locale by language: "English" or
   * "Engelsk" in any case give en-EN, anything else no-NO. Needs an open forwarder.
   */
  private void notifyClient(boolean fullAccess, String emailTo, String language) {
    getModel().getStringValue("InvittServerIPAddress");
    getModel().getStringValue("InvittServerPort");
    String nameFrom = getModel().getStringValue("InvittUsername");
    String emailFrom = getModel().getStringValue("LocalUserEmail");
    String password = null;

    if (fullAccess) {
      password = getModel().getStringValue("VNCServerFullPassword");
    } else {
      password = getModel().getStringValue("VNCServerViewOnlyPassword");
    }

    String locale = "no-NO";
    if ("English".equalsIgnoreCase(language) || "Engelsk".equalsIgnoreCase(language)) {
      locale = "en-EN";
    }

    forwarder.sendInviteRequest(emailTo, password, nameFrom, emailFrom, locale);
  }

  private boolean setUltraVNCRegistryProperties(boolean fullAccess){
    String endl = "\r\n";
    // VNCServerPort must hold a decimal number; it is written in hex, so 5900 becomes 170c.
    String portNumber = getModel().getStringValue("VNCServerPort");
    String portNumberHex = Integer.toString(Integer.parseInt(portNumber), 16);
    // One password serves both full and view-only access here, so the invitation carries the same
    // password either way.
    String genPass = RandomString.getRandomString(GENERATED_PASSWORD_LENGTH);
    boolean useDriver = getModel().getBooleanValue("UseVNCMirrorDriver");

    // The same password is used for full and view-only access
    getModel().setValue("VNCServerFullPassword", genPass);
    getModel().setValue("VNCServerViewOnlyPassword", genPass);
    byte[] pass = encryptPassword(genPass);

    String hkeyCurrentUser = getUltraVNCRegistryCurrentUser(endl, portNumberHex, pass, fullAccess, useDriver);
    String hkeyLocalMachine = getUltraVNCRegistryLocalMachine(endl);
    // REGEDIT4 header, then the current-user keys, a blank line, then the local-machine keys.
    String regText = "REGEDIT4" + endl + hkeyCurrentUser + endl + hkeyLocalMachine;

    return saveRegistryFile(regText);
  }

  private boolean setTightVNCRegistryProperties(){
    String endl = "\r\n";
    String portNumber = getModel().getStringValue("VNCServerPort");
    String portNumberHex = Integer.toString(Integer.parseInt(portNumber), 16);

    // Two different passwords: the invitation carries the full one with full access and the
    // view-only one otherwise.
    String genPass = RandomString.getRandomString(GENERATED_PASSWORD_LENGTH);
    getModel().setValue("VNCServerFullPassword", genPass);
    byte[] encPass = encryptPassword(genPass);

    String genViewPass = RandomString.getRandomString(GENERATED_PASSWORD_LENGTH);
    getModel().setValue("VNCServerViewOnlyPassword", genViewPass);

    boolean useDriver = getModel().getBooleanValue("UseVNCMirrorDriver");
    byte[] encViewPass = encryptPassword(genViewPass);

    String hkeyCurrentUser = getTightVNCRegistryCurrentUser(endl, portNumberHex, encPass, encViewPass, useDriver);
    String hkeyLocalMachine = getTightVNCRegistryLocalMachine(endl);
    // No blank line is added between the two key blocks here.
    String regText = "REGEDIT4" + endl + hkeyCurrentUser + hkeyLocalMachine;

    return saveRegistryFile(regText);
  }

  /**
   * Writes the registry text to a temporary file and imports it silently with regedit.
   */
  private boolean saveRegistryFile(String regText){
    boolean success = false;
    File file = null;

    try
    {
      // The suffix has no dot, so names look like invitt12345reg; the file is removed when the JVM
      // exits.
      file = File.createTempFile("invitt", "reg");
      file.deleteOnExit();
      FileWriter writer = new FileWriter(file);
      writer.write(regText);
      writer.close();
      success = true;
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
      success = false;
    }

    if(success){
      try
      {
        String filename = file.getCanonicalPath();
        // regedit /s imports without prompting, with the path quoted for spaces. A positive exit
        // code, an exec failure or an interrupt all give false.
        Process regedit = Runtime.getRuntime().exec("regedit /s \"" + filename + "\"");
        int result = regedit.waitFor();
        if(result > 0){
          String unableToWrite = "Unable to write registry keys. Return value was: RESULT";
          unableToWrite = Messages.replace(unableToWrite, "RESULT", "" + result);
          getLogger().warning(unableToWrite);
          success = false;
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
        success = false;
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
        success = false;
      }
    }

    return success;
  }

  /**
   * Builds the current-user block; InputsEnabled follows fullView and EnableDriver follows
   * useDriver.
   */
  private String getUltraVNCRegistryCurrentUser(String eol, String portNumberHex, byte[] encPass, boolean fullView, boolean useDriver){
    // dword values are written with eight hex digits
    String leadingZeroes = "00000000";
    // Example: "170c" has four digits, so four zeroes are kept in front, giving 0000170c.
    String portNumberHexRegString = leadingZeroes.substring(portNumberHex.length()) + portNumberHex;

    String hkeyCurrentUser = "[HKEY_CURRENT_USER\\Software\\Invitt]" + eol + eol
        + "[HKEY_CURRENT_USER\\Software\\Invitt\\WinVNC3]" + eol
        + "\"FileTransferEnabled\"=dword:00000000" + eol
        + "\"FTUserImpersonation\"=dword:00000001" + eol
        + "\"BlankMonitorEnabled\"=dword:00000000" + eol
        + "\"CaptureAlphaBlending\"=dword:00000000" + eol
        + "\"BlackAlphaBlending\"=dword:00000000" + eol
        + "\"DefaultScale\"=dword:00000001" + eol
        + "\"UseDSMPlugin\"=dword:00000000" + eol
        + "\"DSMPlugin\"=hex:00,00,40,00,e0,29,48,00,fc,fd,12,00,00,00,00,00,00,00,00,00,37,\\" + eol
        + "  29,91,7c,99,2c,91,7c,03,00,00,00,8c,fd,12,00,00,00,00,00,00,00,00,00,f4,fd,\\" + eol
        + "  12,00,1c,fe,12,00,b7,2c,91,7c,b8,cb,03,00,e0,29,48,00,fc,fd,12,00,00,00,00,\\" + eol
        + "  00,8e,a0,80,7c,00,00,00,00,68,2f,3d,00,fc,fd,12,00,a5,a0,80,7c,18,00,00,00,\\" + eol
        + "  5c,a0,00,00,00,00,3d,00,f0,52,75,6e,6e,69,6e,67,00,fe,12,00,18,ee,90,7c,f0,\\" + eol
        + "  06,91,7c,ff,ff,ff,ff,c8,56,3d,00,00,00,00,00,00,00,00,00,00,00,00,00,00,ad,\\" + eol
        + "  44,00,00,00,00,00,68,11,46,00,00,e0,fd,7f,5c,fe,12,00,24,fe,12,00,00,00,00,\\" + eol
        + "  00,b0,ff,12,00,00,a6,44,00,40,65,46,00,ff,ff,ff,ff,44,ad,44,00,61,ad,44,00,\\" + eol
        + "  0b,00,00,00,8c,ad,44,00,0b,00,00,00,01,00,00,00,00,00,00,00,00,00,00,00,cc,\\" + eol
        + "  5a,40,00,a8,61,f0,50,b0,ff,12,00,b7,76,45,00,01,00,00,00,22,7c,43,00,c0,ff,\\" + eol
        + "  12,00,00,e0,fd,7f,29,b5,80,7c" + eol
        + "\"SocketConnect\"=dword:00000001" + eol
        + "\"HTTPConnect\"=dword:00000000" + eol
        + "\"XDMCPConnect\"=dword:00000000" + eol
        + "\"AutoPortSelect\"=dword:00000000" + eol
        + "\"PortNumber\"=dword:" + portNumberHexRegString + eol
        + "\"HTTPPortNumber\"=dword:000016a8" + eol
        + "\"InputsEnabled\"=dword:" + (fullView ? "00000001" : "00000000") + eol
        + "\"LocalInputsDisabled\"=dword:00000000" + eol
        + "\"IdleTimeout\"=dword:00000000" + eol
        + "\"QuerySetting\"=dword:00000002" + eol
        + "\"QueryTimeout\"=dword:0000000a" + eol
        + "\"QueryAccept\"=dword:00000000" + eol
        + "\"LockSetting\"=dword:00000000" + eol
        + "\"RemoveWallpaper\"=dword:00000000" + eol
        + "\"Password\"=hex:" + bytesToRegString(encPass) + eol
        + "\"TurboMode\"=dword:00000000" + eol
        + "\"PollUnderCursor\"=dword:00000001" + eol
        + "\"PollForeground\"=dword:00000001" + eol
        + "\"PollFullScreen\"=dword:00000001" + eol
        + "\"OnlyPollConsole\"=dword:00000000" + eol
        + "\"OnlyPollOnEvent\"=dword:00000000" + eol
        + "\"EnableDriver\"=dword:" + (useDriver ? "00000001" : "00000000") + eol
        + "\"EnableHook\"=dword:00000001" + eol
        + "\"EnableVirtual\"=dword:00000000" + eol + eol;

    return hkeyCurrentUser;
  }

  /**
   * The port is written without padding, for example dword:170c; DontUseDriver is the inverse of
   * useDriver.
   */
  private String getTightVNCRegistryCurrentUser(String endl, String portNumberHex, byte[] encPass, byte[] encViewPass, boolean useDriver){
    String hkeyCurrentUser = "[HKEY_CURRENT_USER\\Software\\Invitt]" + endl
        + "[HKEY_CURRENT_USER\\Software\\Invitt\\VNCHooks]" + endl
        + "[HKEY_CURRENT_USER\\Software\\Invitt\\VNCHooks\\Application_Prefs]" + endl
        + "[HKEY_CURRENT_USER\\Software\\Invitt\\WinVNC3]" + endl
        + "\"SocketConnect\"=dword:00000001" + endl
        + "\"AutoPortSelect\"=dword:00000000" + endl
        + "\"PortNumber\"=dword:" + portNumberHex + endl
        + "\"HTTPPortNumber\"=dword:00001770" + endl
        + "\"InputsEnabled\"=dword:00000001" + endl
        + "\"LocalInputsDisabled\"=dword:00000000" + endl
        + "\"IdleTimeout\"=dword:00000000" + endl
        + "\"LocalInputsPriorityTime\"=dword:00000003" + endl
        + "\"QuerySetting\"=dword:00000002" + endl
        + "\"QueryTimeout\"=dword:0000001e" + endl
        + "\"QueryAccept\"=dword:00000000" + endl
        + "\"QueryAllowNoPass\"=dword:00000000" + endl
        + "\"LockSetting\"=dword:00000000" + endl
        + "\"RemoveWallpaper\"=dword:00000000" + endl
        + "\"EnableFileTransfers\"=dword:00000000" + endl
        + "\"Password\"=hex:" + bytesToRegString(encPass) + endl
        + "\"PasswordViewOnly\"=hex:" + bytesToRegString(encViewPass) + endl
        + "\"PollUnderCursor\"=dword:00000000" + endl
        + "\"PollForeground\"=dword:00000001" + endl
        + "\"PollFullScreen\"=dword:00000000" + endl
        + "\"OnlyPollConsole\"=dword:00000001" + endl
        + "\"OnlyPollOnEvent\"=dword:00000000" + endl
        + "\"PollingCycle\"=dword:0000012c" + endl
        + "\"DontSetHooks\"=dword:00000000" + endl
        + "\"DontUseDriver\"=dword:" + (useDriver ? "00000000" : "00000001") + endl
        + "\"LocalInputsPriority\"=dword:00000001" + endl;

    return hkeyCurrentUser;
  }

  private String getUltraVNCRegistryLocalMachine(String eol){
    String hkeyLocalMachine = "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Invitt]" + eol + eol
        + "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Invitt\\WinVNC3]" + eol
        + "\"DebugMode\"=dword:00000000" + eol
        + "\"DebugLevel\"=dword:00000000" + eol
        + "\"AllowLoopback\"=dword:00000001" + eol
        + "\"LoopbackOnly\"=dword:00000001" + eol
        + "\"DisableTrayIcon\"=dword:00000001" + eol
        + "\"MSLogonRequired\"=dword:00000000" + eol
        + "\"NewMSLogon\"=dword:00000000" + eol
        + "\"UseDSMPlugin\"=dword:00000000" + eol
        + "\"ConnectPriority\"=dword:00000001" + eol
        + "\"DSMPlugin\"=hex:00,00,40,00,e0,29,48,00,fc,fd,12,00,00,00,00,00,00,00,00,00,37,\\" + eol
        + "  29,91,7c,99,2c,91,7c,03,00,00,00,8c,fd,12,00,00,00,00,00,00,00,00,00,f4,fd,\\" + eol
        + "  12,00,1c,fe,12,00,b7,2c,91,7c,b8,cb,03,00,e0,29,48,00,fc,fd,12,00,00,00,00,\\" + eol
        + "  00,8e,a0,80,7c,00,00,00,00,68,2f,3d,00,fc,fd,12,00,a5,a0,80,7c,18,00,00,00,\\" + eol
        + "  5c,a0,00,00,00,00,3d,00,f0,52,75,6e,6e,69,6e,67,00,fe,12,00,18,ee,90,7c,f0,\\" + eol
        + "  06,91,7c,ff,ff,ff,ff,c8,56,3d,00,00,00,00,00,00,00,00,00,00,00,00,00,00,ad,\\" + eol
        + "  44,00,00,00,00,00,68,11,46,00,00,e0,fd,7f,5c,fe,12,00,24,fe,12,00,00,00,00,\\" + eol
        + "  00,b0,ff,12,00,00,a6,44,00,40,65,46,00,ff,ff,ff,ff,44,ad,44,00,61,ad,44,00,\\" + eol
        + "  0b,00,00,00,8c,ad,44,00,0b,00,00,00,01,00,00,00,00,00,00,00,00,00,00,00,cc,\\" + eol
        + "  5a,40,00,a8,61,f0,50,b0,ff,12,00,b7,76,45,00,01,00,00,00,22,7c,43,00,c0,ff,\\" + eol
        + "  12,00,00,e0,fd,7f,29,b5,80,7c" + eol + eol
        + "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Invitt\\WinVNC3\\Default]" + eol
        + "\"AllowShutdown\"=dword:00000000" + eol
        + "\"AllowProperties\"=dword:00000001" + eol
        + "\"AllowEditClients\"=dword:00000000" + eol;

    return hkeyLocalMachine;
  }

  private String getTightVNCRegistryLocalMachine(String endl){
    String hkeyLocalMachine = "[HKEY_LOCAL_MACHINE\\Software\\Invitt]" + endl
        + "[HKEY_LOCAL_MACHINE\\Software\\Invitt\\WinVNC3]" + endl
        + "\"DisableTrayIcon\"=dword:00000001" + endl
        + "\"AllowLoopback\"=dword:00000001" + endl
        + "\"AuthRequired\"=dword:00000001" + endl
        + "\"EnableHTTPDaemon\"=dword:00000000" + endl
        + "\"LoopbackOnly\"=dword:00000000" + endl;

    return hkeyLocalMachine;
  }

  /**
   * Formats the bytes as comma separated unsigned hex values for a registry file.
   */
  private String bytesToRegString(byte[] encPass){
    // Example: byte -1 is inverted to 0 and XORed with 0xff to give 255, written "ff"; byte -128
    // gives 128, "80"; byte 10 gives "a" with no leading zero. A null array gives an empty string.
    String str = "";
    for(int i = 0; encPass != null && i < encPass.length; i++){
      byte byteToShiftUp = encPass[i];
      int intToDisplay = 0;
      if(byteToShiftUp < 0){
        byteToShiftUp ^= 0xffffffff;
        intToDisplay = byteToShiftUp;
        intToDisplay ^= 0xff;
      }
      else{
        intToDisplay |= byteToShiftUp;
      }
      str = str + Integer.toString(intToDisplay, 16);
      if(i < encPass.length - 1){
        str = str + ",";
      }
    }
    return str;
  }

  /**
   * DES-encrypts the first eight bytes of the password, as VNC stores it.
   */
  private byte[] encryptPassword(String string){
    // null gives an empty array, which bytesToRegString turns into an empty string.
    if(string == null){
      return new byte[0];
    }

    // Takes the first eight bytes of the platform-default encoding and pads shorter passwords with
    // zero bytes; a 15-character password contributes only its first eight bytes.
    byte[] stringBytes = new byte[8];
    for(int i = 0; i < stringBytes.length; i++){
      if(string.getBytes().length > i){
        stringBytes[i] = string.getBytes()[i];
      }
    }

    byte[] pw = new byte[8];
    // VNC password key (placeholder)
    byte[] key = {0, 0, 0, 0, 0, 0, 0, 0};
    DesCipher des = new DesCipher(key);
    // Encrypts one eight-byte block into pw.
    des.encrypt(stringBytes, 0, pw, 0);
    return pw;
  }

  /**
   * Created lazily and stored as a model child, so every caller shares one InvittStatus.
   */
  public InvittStatus getStatus(){
    if(getModel().getValue("InvittStatus") == null) getModel().setChild("InvittStatus",new InvittStatus());
    return (InvittStatus)getModel().getValue("InvittStatus");
  }

  /**
   * Created lazily and stored under EmailMRU; callers change this same list in place.
   */
  public LinkedList getEmailMRU(){
    LinkedList emailMRU = (LinkedList)getModel().getValue("EmailMRU");
    if(emailMRU == null){
      emailMRU = new LinkedList();
      getModel().setValue("EmailMRU",emailMRU);
    }
    return emailMRU;
  }

  public void setEmailMRU(LinkedList emailMRU){
    getModel().setValue("EmailMRU",emailMRU);
  }

  /**
   * A null URL is stored back as "" so later reads see an empty string.
   */
  public String getInvittConnectionURL(){
    String url = getModel().getStringValue("InvittConnectionURL");
    if(url == null){
      url =  "";
      setInvittConnectionURL(url);
    }

    return url;
  }

  public void setInvittConnectionURL(String invittConnectionURL){    
    getModel().setValue("InvittConnectionURL",invittConnectionURL);
  }

  private boolean isValidEmail(String email){
    boolean valid = false;
    if(email != null && email.length() > 0){
      int i = email.indexOf("@");
      if( i > 0 && email.indexOf(".",i) > 0 && !email.endsWith(".") ){
        valid = true;
      }
    }
    return valid;
  }

  public InvittPopupMenu getTrayPopupMenuItems(){
    return trayPopupMenuItems;
  }

  private void openInternalBrowser(String url){
    openInternalBrowser(url, null, null);
  }

  private void openInternalBrowser(String url, boolean setVisibleAfterClose){
    openInternalBrowser(url, null, null, setVisibleAfterClose);
  }

  private void openInternalBrowser(String url, String widthStr, String heightStr){
    openInternalBrowser(url, widthStr, heightStr, false);
  }

  private void openInternalBrowser(String url, String widthStr, String heightStr, boolean setVisibleAfterClose){
    openInternalBrowser(url, widthStr, heightStr, setVisibleAfterClose, null);
  }

  /**
   * Does nothing while the GUI is suppressed or when the URL is null or empty; otherwise the
   * browser is made modal before it is shown.
   */
  private void openInternalBrowser(String url, String widthStr, String heightStr, boolean setVisibleAfterClose, Component closingOptions){
    if(showGUI()){
      SimpleBrowser browser = createInternalBrowser(url, widthStr, heightStr, setVisibleAfterClose, closingOptions);

      if(browser != null){
        browser.setModal(true);
        browser.setVisible(true);
        browser.toFront();
      }
    }
  }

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
			// Defaults to 500 by 300, and both strings are needed. If only the width parses, the
			// height keeps its default: "600" and "x" give 600 by 300.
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

	/**
	 * Trimmed editor text per row, in row order; a null text stays null.
	 */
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
		String[] languages = new String[languageChoices != null ? languageChoices.length : 0];
		for (int i = 0; (languageChoices != null) && (i < languageChoices.length); i++) {
			languages[i] = (String) languageChoices[i].getSelectedItem();
		}
		return languages;
	}

	/**
	 * A null URL means nothing opens at the next disconnect.
	 */
	private void setUrlToDisplayAfterDisconnect(String urlToDisplayAfterDisconnect,
			String width,String height) {
		getModel().setValue("URLToDisplayAfterDisconnect", urlToDisplayAfterDisconnect);
		getModel().setValue("URLToDisplayAfterDisconnectWidth", width);
		getModel().setValue("URLToDisplayAfterDisconnectHeight", height);
	}

	private void setEmailEditorsArray(ArrayList emailArray) {
		emailEditorsArray = emailArray;
	}

	private ArrayList getEmailEditorsArray() {
		if (emailEditorsArray == null) {
			emailEditorsArray = new ArrayList();
		}
		return emailEditorsArray;
	}

	private void setEmailLanguageChoice(ArrayList emailLanguageChoice) {
		this.emailLanguageChoice = emailLanguageChoice;
	}

	private ArrayList getEmailLanguageChoice() {
		if (emailLanguageChoice == null) {
			emailLanguageChoice = new ArrayList();
		}
		return emailLanguageChoice;
	}

	/**
	 * Stops at the first invalid address, reports it when the GUI is allowed and shows the window.
	 * The GUI always keeps at least one row, so empty arrays do not come from it.
	 */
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
					String messageBoxBody = Messages.getString("InvittClient.INVALID_EMAIL_ADDRESS") + "\n" + emails[i];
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

	/**
	 * Width is fixed at 700; height is the preferred height but at least 600. Example: preferred
	 * 650 gives 700 by 650, preferred 480 gives 700 by 600.
	 */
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

	/**
	 * Appends when the index equals the row count, otherwise inserts at the index; either way
	 * createInviteePanel puts the editor and combo into the parallel lists at the same index.
	 */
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

	/**
	 * Created once and stored under InviteePanelContainer, so createGUI, processInvittURL and the
	 * add and remove listeners all work on the same container.
	 */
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

	/**
	 * Runs in the instance that is already running when another instance sends its Windows
	 * message; param is the loopback port the other instance listens on.
	 */
	private class WindowsMessageCallback implements TrayIconCallback {
		public int callback(int param) {
			if (showGUI()) {
				setVisible(true);
				requestFocus();
				toFront();
			}
			// 432 tells the other instance a URL is still waiting here; no connection to it is
			// made.
			if (getModel().getValue("URLToProcess") != null) {
				// the current model has a URL stored which still has not been
				// taken care of.
				return 432;
			}
			// Reads one UTF-8 line; only INVITT: URLs are stored for processing, and anything else
			// or a failed connection is ignored.
			try (Socket socket = new Socket()) {
				InetSocketAddress isa = new InetSocketAddress("127.0.0.1", param);
				socket.connect(isa);
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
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
			// main compares this with APPLICATION_ALREADY_RUNNING_UNIQUE_IDENTIFICATOR.
			return 4321;
		}
	}

	private class BrowserClosedListener implements WindowListener {
		public void windowActivated(WindowEvent e) {
		}

		/**
		 * Re-enables and shows the main window when a browser opened with setVisibleAfterClose
		 * closes.
		 */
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

	private class HideListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			doHide(false);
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

	private class BalloonListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			getLogger().fine("[Balloon selected].");
			// One BalloonBox is made on first use and then reused.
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

	/**
	 * Downloads the latest version number and compares it with VERSION. On Yes it stops any
	 * session, shows a notice, unpacks the downloaded archive into programDir, cleans up and
	 * restarts; any failure closes the notice and shows an error.
	 */
	private class UpdateInvittEventHandler implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			if (evt != null) {
				ProtocolVersion latest = new ProtocolVersion(getURLContent("http://dist.updates.example/latest.version.txt"));
				ProtocolVersion current = new ProtocolVersion(VERSION);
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
		                messagePanel, title,
		                JOptionPane.YES_NO_OPTION,
		                JOptionPane.INFORMATION_MESSAGE,
		                null, options, options[0]);
		            DialogThread dialog = null;
		            if (answer == JOptionPane.YES_OPTION) {
		            	String downloadURL = "https://dist.updates.example/update-current.zip";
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
		/**
		 * Reads the whole resource in 1000-byte chunks and decodes it as UTF-8; null on a bad URL
		 * or a read error.
		 */
		private String getURLContent(String string) {
			String content = null;
			try {
				URL latestVersionURL = new URL(string);
				try (InputStream is = latestVersionURL.openStream()) {
					byte[] buffer = new byte[1000];
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int len;
					while ((len = is.read(buffer,0,buffer.length)) >= 0) {
						bos.write(buffer,0,len);
					}
					bos.close();
					content = bos.toString("UTF-8");
				}
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
			return content;
		}
	}

	private class ChangeMenuListener implements ActionListener {

		protected TrayIconPopupCheckItem m_Item;
		protected int m_Change;

		public ChangeMenuListener(TrayIconPopupCheckItem item, int change) {
			m_Item = item;
			m_Change = change;
		}

		/**
		 * Copies the source item's check state into the target item's enabled, default (bold) or
		 * check property, as chosen by m_Change.
		 */
		public void actionPerformed(ActionEvent evt) {
			TrayIconPopupCheckItem source = (TrayIconPopupCheckItem) evt
					.getSource();
			boolean value = source.getCheck();
			switch (m_Change) {
			case MENUITEM_ENABLE:
				m_Item.setEnabled(value);
				break;
			case MENUITEM_BOLD:
				m_Item.setDefault(value);
				break;
			case MENUITEM_CHECK:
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
			// Only enable and check are handled; MENUITEM_BOLD falls to default and does nothing.
			boolean value = e.getStateChange() == ItemEvent.SELECTED;

			switch (m_Change) {
			case MENUITEM_ENABLE:
				m_Item.setEnabled(value);
				break;
			case MENUITEM_CHECK:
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

		/**
		 * The references are cleared after use, so a setter acts only once.
		 */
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
		 * Sleeps delay milliseconds on its own thread, then runs the worker; an interrupt only
		 * cuts the wait short.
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

	private static class CopyToClipboardMouseListener extends MouseAdapter {
		final InvittClient client;
		
		CopyToClipboardMouseListener(InvittClient client) {
			this.client = client;
		}

		/**
		 * Any button press turns the label purple for 2000 ms; only a left press copies the
		 * connection URL.
		 */
		public void mousePressed(MouseEvent evt) {
			JLabel source = (JLabel)evt.getSource();
			
			Color prev = new Color(0, 0, 255);
			source.setForeground(new Color(80, 0, 150));
			
			ComponentForegroundSetter setter = client.new ComponentForegroundSetter();
			setter.setComponent(source);
			setter.setColor(prev);
			
			Timer timer = client.new Timer(2000, setter);
			timer.start();
			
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

	public class DisplayURLAfterDisconnectListener implements StatusEventListener
	{
		public void onStatusEvent(StatusEvent e)
		{
			InvittStatus status = e.getStatus();
			
			if(status.getStatus() == InvittStatus.CONNECTION_OFFLINE)
			{
				// The stored URL is cleared afterwards, so it is shown only once.
				openInternalBrowser(getModel().getStringValue("URLToDisplayAfterDisconnect"), getModel().getStringValue("URLToDisplayAfterDisconnectWidth"), getModel().getStringValue("URLToDisplayAfterDisconnectHeight"));
				setUrlToDisplayAfterDisconnect(null, null, null);
			}
		}
	}

	/**
	 * Swing status change listener for updating the main frame Status Panel when the status changes.
	 */
	public class JPanelStatusChangedListener implements StatusEventListener
	{
		private JPanel statusPanel = null;
		
		/**
		 * Replaces both labels with the new status image and text, then validates the parent so
		 * the row is laid out again.
		 */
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
			
			statusPanel.getParent().validate();
		}
	}

	/**
	 * Receives network events from the forwarder on the caller's thread, queues them and handles
	 * them on its own thread, which starts in the constructor. doStop calls stop when the
	 * forwarder is shut down.
	 */
	private class InvittNetworkEventHandler implements NetworkEventListener, Runnable
	{
		private InvittEventMessageQueue networkMessageQueue = null;
		private boolean stopRunning;
		
		private Thread thread = new Thread(this);
		
		public InvittNetworkEventHandler()
		{
			thread.setName("Invitt event handler");
			stopRunning = false;
			thread.start();
		}
		
		/**
		 * Appends and wakes run while holding the handler's monitor, the same one run waits on.
		 */
		public void networkEvent(NetworkEvent event) {
			synchronized(this) {
				getNetworkMessageQueue().appendEvent(new InvittEventImpl(event));
				notify();
			}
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
		
		/**
		 * After stop, run finishes the events still queued and then returns.
		 */
		public synchronized void stop()
		{
			stopRunning = true;
			notify();
		}

		/**
		 * Runs on its own thread and drains the queue; networkEvent and stop() notify the handler
		 * to wake it. The thread is never interrupted, since an interrupt would close the tunnel's
		 * channel while this thread writes to it. The monitor is held only while waiting, not while
		 * events are handled. An event appended while the queue is being drained is still handled,
		 * because the inner loop only breaks once the queue is empty.
		 */
		public void run()
		{
			while(true)
			{
				synchronized(this)
				{
					while(getNetworkMessageQueue().isEmpty() && !stopRunning)
					{
						try
						{
							wait();
						} catch (InterruptedException e)
						{}
					}
				}
				while(true)
				{
					if(getNetworkMessageQueue().isEmpty())
					{
						if(stopRunning)
							return;
						break;
					}
					InvittEvent event = getNetworkMessageQueue().popEvent();
					
					// Read for each event because the command server may start after the handler.
					SocketManager manager = (SocketManager)getModel().getValue("SocketManager");

					// Handle the events from the client network library.
					switch(event.getMessage())
					{
						case NetworkEvent.MSG_ERROR:
						{
							// The remote notification could not be sent. The status
							// is marked failed and a new connection URL is requested so that
							// another try can be made.
							if(event.getError() == NetworkEvent.ERR_UNABLE_TO_SEND_REMOTE_CLIENT_NOTIFICATION)
							{
								String unableToSendNotification = "Unable to send remote client notification: EVENT_MESSAGE"; //$NON-NLS-1$
								unableToSendNotification = Messages.replace(unableToSendNotification, "EVENT_MESSAGE", event.getDetailMessage()); //$NON-NLS-1$
								getStatus().clientNotificationSendFailed();
								getLogger().info(unableToSendNotification);
								
								// request the Invitt URL again
								try {
									forwarder.requestInvittConnectionURL();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else
							{
								String errorMessage = "Error message: EVENT_MESSAGE"; //$NON-NLS-1$
								errorMessage = Messages.replace(errorMessage, "EVENT_MESSAGE", event.getDetailMessage()); //$NON-NLS-1$
								getLogger().info(errorMessage);
							}
							break;
						}
						// A disconnect from the relay stops forwarding before the status turns to disconnected, so
						// status listeners see the forwarder already stopped.
						case NetworkEvent.MSG_DISCONNECTED_FROM_PROXY:
							// On this thread doStop also stops this handler, so run returns once
							// the queue is empty.
							doStop();
							getStatus().disconnected();
							if(manager != null)
								manager.notifyEvent("DISCONNECTED");
							break;
						case NetworkEvent.MSG_REMOTE_CLIENT_CONNECTED:
						{
							String clientConnected = "Client connected: EVENT_MESSAGE"; //$NON-NLS-1$
							clientConnected = Messages.replace(clientConnected, "EVENT_MESSAGE", event.getDetailMessage()); //$NON-NLS-1$
							getStatus().clientConnected();
							getLogger().info(clientConnected);
							
							if(manager != null)
								manager.notifyEvent("NEW CLIENT CONNECTED");
							break;
						}
						case NetworkEvent.MSG_REMOTE_CLIENT_DISCONNECTED:
						{
							String clientDisconnect = "Client disconnected: EVENT_MESSAGE"; //$NON-NLS-1$
							clientDisconnect = Messages.replace(clientDisconnect, "EVENT_MESSAGE", event.getDetailMessage()); //$NON-NLS-1$
							getStatus().clientDisconnected();
							getLogger().info(clientDisconnect);
							
							if(manager != null)
								manager.notifyEvent("CLIENT DISCONNECTED");
							break;
						}
						case NetworkEvent.MSG_REMOTE_CLIENT_NOTIFICATION_SENT:
						{
							String invittSent = "Invitt sent: EVENT_MESSAGE"; //$NON-NLS-1$
							invittSent = Messages.replace(invittSent, "EVENT_MESSAGE", event.getDetailMessage()); //$NON-NLS-1$
							// Each sent invitation asks for a new connection URL, which arrives
							// later as MSG_INVITT_CONNECTION_URL.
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
						case NetworkEvent.MSG_PROD_SERVER_LIST:
						{
							String prodServers = event.getDetailMessage();
							
							if(prodServers != null && prodServers.length() > 0)
							{
								// The newline-separated list becomes ProdServers, the extra
								// candidates reconfigureAndCreateForwarder tries.
								String[] servers = prodServers.split("\n");
								
								getModel().setValue("ProdServers", servers);
							}
							break;
						}
						case NetworkEvent.MSG_INVITT_CONNECTION_URL:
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
									
									if(betweenSlashes != null && betweenSlashes.length > 4) {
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

								// The guide opens only for PRO and PROTrial, not DL, when it is
								// enabled and the GUI is allowed.
								if(isPROEdition() && getModel().getBooleanValue("ShowConnectionGuide")&& showGUI())
								{
									ConnectionGuideBox box = new ConnectionGuideBox(InvittClient.this, getInvittConnectionURL());
									centerDialog(box);
									box.start();
								}
							}
							break;
						}
						case NetworkEvent.MSG_URL_TO_DISPLAY:
						{
							String url = event.getDetailMessage();
							if(url != null && showGUI())
							{
								// The detail is newline-separated: URL, width, height; with fewer
								// than three lines only the URL is used, at the default size.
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
						case NetworkEvent.MSG_URL_TO_DISPLAY_AT_DISCONNECT:
						{
							String url = event.getDetailMessage();
							if(url != null)
							{
								String[] displayParams = url.split("\n");
								if(displayParams != null && displayParams.length >= 3)
								{
									setUrlToDisplayAfterDisconnect(displayParams[0], displayParams[1], displayParams[2]);
								} else if(displayParams != null && displayParams.length >= 1)
								{
									getModel().setValue("URLToDisplayAfterDisconnect", displayParams[0]);
								}
							}
							break;
						}
						case NetworkEvent.MSG_DISCONNECT_AND_DISPLAY_URL:
						{
							// The whole detail is stored as the URL; doStop then sets the status
							// to disconnected, and DisplayURLAfterDisconnectListener opens the
							// stored URL when it gets an offline status.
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
