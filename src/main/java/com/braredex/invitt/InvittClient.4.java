package com.braredex.invitt;
import com.jeans.trayicon.SwingTrayPopup;
import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.WindowsTrayIcon;

import demo.swing.TR;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.CRC32;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 * Handles instantiation and startup of client applications.
 * 
 */
public class InvittClient extends JFrame {
	private static String programDir =  "";
	private static String userHome =  "";

	private static String ICON_SHOW = null;
	private static String ICON_ABOUT = null;
	private static String ICON_QUIT = null;
	private static String ICON_DISCONNECT = null;
	private static String[] invokingArguments = null;
	private static String invokingURL = null;

	protected TrayIconButton trayIconButton;

	protected BalloonBox balloonBox;
	
	private InvittPopupMenu trayPopupMenuItems = new InvittPopupMenu();

	private class ExitListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			doExit();
		}
	}

	private class DisconnectListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			doStop();
		}
	}

	private class AboutListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {
			getLogger().fine("[About selected].");
			AboutBox box = new AboutBox(InvittClient.this);

			centerDialog(box);
			box.setVisible(true);
		}
	}

	private class RestoreListener implements ActionListener {

		protected boolean from_menu;

		public RestoreListener(boolean fromMenu) {
			from_menu = fromMenu;
		}

		public void actionPerformed(ActionEvent evt) {
			if (from_menu) {
				doShow();
			} else {
				// Tray events that do not come from the menu toggle the window only for the "Left"
				// action command. All other commands are ignored.
				if (evt.getActionCommand().equals("Left")) {
					if (!isVisible()) {
						doShow();
					} else {
						doHide(false);
					}
				}
			}
		}
	}
	
	private class CopyURLToClipboardListener implements ActionListener{
		protected boolean from_menu;
		public CopyURLToClipboardListener(boolean fromMenu) {
			from_menu = fromMenu;
		}
		
		public void actionPerformed(ActionEvent evt) {
			StringSelection contents = new StringSelection(getInvittConnectionURL());
			JLabel box = new JLabel("");
			Toolkit tk = box.getToolkit();
			if( tk != null ){
				Clipboard clipboard = tk.getSystemClipboard();
				if(clipboard != null)
					clipboard.setContents(contents, null);
			}
		}
	}

	private class GettingStartedMenuItemListener implements ActionListener {
		GettingStartedMenuItemListener(){
			super();
		}
		public void actionPerformed(ActionEvent evt) {
			if( trayPopupMenuItems.menuItemGettingStarted().isSelected() ){
				getModel().setValue("ShowGettingStartedAtStartup", "1");
			} else {
				getModel().setValue("ShowGettingStartedAtStartup", "0");
			}
		}
	}

	public class SwingTrayPopupStatusChangeListener implements StatusEventListener{
		private InvittPopupMenu menuItems = null;
		public SwingTrayPopupStatusChangeListener() {
			super();
		}
		public void onStatusEvent(StatusEvent e){
			
			InvittStatus status = e.getStatus();
			// A status value of 0 disables both Revoke Access and Copy to Clipboard. Any other
			// value enables only Revoke Access, so the copy item is never re-enabled here.
			if(status.getStatus() == 0){
				menuItems.menuItemRevokeAccess().setEnabled( false );
				menuItems.menuItemCopyToClipboard().setEnabled( false );
			} else {
				menuItems.menuItemRevokeAccess().setEnabled( true );
			}
			
		}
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
		SwingTrayPopup popup = new SwingTrayPopup();

		javax.swing.JMenu advanced = new javax.swing.JMenu(Messages.getString("InvittClient.ADVANCED_FOLDER_INVITT_MENU"));

		trayPopupMenuItems.menuItemCopyToClipboard().setText(Messages.getString("InvittClient.COPY_TO_CLIPBOARD_INVITT_MENU"));
		trayPopupMenuItems.menuItemCopyToClipboard().setEnabled(false);
		trayPopupMenuItems.menuItemCopyToClipboard().addActionListener(new CopyURLToClipboardListener(true));
		advanced.add(trayPopupMenuItems.menuItemCopyToClipboard());

		trayPopupMenuItems.menuItemGettingStarted().setText(Messages.getString("InvittClient.SHOW_GETTING_STARTED_AT_STARTUP"));
		trayPopupMenuItems.menuItemGettingStarted().setEnabled( true );
		trayPopupMenuItems.menuItemGettingStarted().addActionListener(new GettingStartedMenuItemListener());
		
		// The checkbox state mirrors the stored "1"/"0" string. A missing or any other value shows
		// the box unchecked.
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
		// If loadImage returns null, this ImageIcon constructor gets a null image.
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
		
		// The menu items are attached before the listener is registered. onStatusEvent
		// dereferences menuItems without a null check.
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
			
			invokingArguments = args;
			JarUpgrader.cleanupRenameJarfile(InvittClient.class);
			
			HashMap arguments = Util.extractArguments(args);
			init(arguments);
			
			setLookAndFeel();

			StringBuffer pathBuffer = new StringBuffer(InvittClient.class
				.getPackage().getName().replace('.', File.separatorChar));
			// An empty programDir leaves the resource path relative to the working directory.
			if(programDir.length() > 0){
				pathBuffer.insert( 0, programDir + File.separator);
			}
			pathBuffer.append(File.separatorChar + "resources");
			
			/**
			 * loading menu translations
			 */
			TR.load(pathBuffer.toString() +  File.separator + "menu.no");
			
			final String appName = Messages.getString("InvittClient.APP_NAME");

			final long APPLICATION_ALREADY_RUNNING_UNIQUE_IDENTIFICATOR = 4321;
			ServerSocket serverSocket = null;


			// The loopback socket on an ephemeral port hands the invoking URL to an instance that
			// is already running. The pusher thread serves invokingURL on it while the port number
			// is sent by window message under the application name.
			serverSocket = new ServerSocket();
			StringPusher pusher = new StringPusher();
			Thread thread = new Thread(pusher);
			serverSocket.bind(new InetSocketAddress("127.0.0.1", 0));
			int localPort = serverSocket.getLocalPort();
			pusher.message = invokingURL;
			pusher.serverSocket = serverSocket;
			thread.start();
			// A result of -1 means no window with this name answered, so this process becomes the
			// running instance. Any other result means another instance handled the message, and
			// this process returns without creating a tray icon.
			long result = WindowsTrayIcon.sendWindowsMessage(appName,localPort);
			if (result != -1L) {
				// Only this reply value makes the process wait for the pusher thread. For any
				// other non -1 reply the socket is closed at once, which can cut off a pusher
				// still waiting on it.
				if (result == APPLICATION_ALREADY_RUNNING_UNIQUE_IDENTIFICATOR) {
					// The join waits until the other instance has fetched the URL from the pusher,
					// so the socket is not closed under it.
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

			// The tray icon is registered under appName, the same name sendWindowsMessage looks
			// for. A second launch therefore finds this instance only if both names match.
			WindowsTrayIcon.initTrayIcon(appName);

			InvittClient tray = new InvittClient();
			centerDialog(tray);

			boolean hasURL = hasURL();
			
			if( hasURL == false ){
					// Without -url, the window and the getting-started page open only if showGUI
					// reports the window as showing.
					boolean isShowing = tray.showGUI();
					if(isShowing == true){
						boolean showInvittAfterClose = true;
						tray.showGettingStarted( showInvittAfterClose );
					}

			}

			// The licence notice is also suppressed when launched with -url, even after expiry.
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
		boolean hasURL = false;
		try {
			// A null argument array throws inside the try and is treated as "no -url".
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

		// A missing key gives 0, which getDaysLeft turns into 0 days, shown in red.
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
		String[] cmd = { "rundll32", "url.dll,FileProtocolHandler", url };
		int exitValue = -1;
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			try {
		    	// The process gets five seconds before exitValue is read. If it is still running,
		    	// exitValue throws and the result counts as success.
		    	Thread.sleep(5000);
		    } catch (InterruptedException ie) {
		    }
			try {
				exitValue = p.exitValue();
			} catch (Exception e) {
				exitValue = 0;
			}
			
		} catch (IOException e) {
			// The message box is reached only when exec itself throws.
			if (exitValue != 0 && (parent != null) && (failMessage != null)) {
			    SimpleMessageBox.show(parent,
					Messages.getString("HelpClickedMouseListener.UNABLE_TO_OPEN"),
					failMessage);
			}
		}
	}

	/**
	 * Show a page with expiry information and links to the site for
	 * registering a new licence or adding functionality.
	 */
	private void showUpdateLicenseMessage() {
		// The locale prefix selects the page, for example a Locale of "en" with a valid download
		// edition reads "en-register-New.html". A null Locale gives a "null-" prefix.
		String locale = getInvittProperties().getProperty("Locale") + "-";
		String filename = locale;
		String options = getModel().getStringValue("RegistrationOptions");
		if (options == null) {
			options = "";
		}

		if (licenceIsValid()) {
			if (isDownloadEdition()) {
				filename += "register-New.html";
				// A stored RegistrationOptions value always wins. The edition only chooses the
				// default suffix added to the registration URL.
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

		// Lines are joined without line breaks. A missing file yields "" and the replacements then
		// act on an empty page.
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
		String result = null;
		java.io.BufferedWriter bw = null;
		try {
			java.io.File f = null;

			// Each call creates a new temp file that is never deleted here.
			f = File.createTempFile("tmphtml", ".html");

			bw = new java.io.BufferedWriter(new java.io.FileWriter(f));

			bw.write(content);

			bw.close();

			// On any IOException the result stays null, and that null is passed to
			// openInternalBrowser.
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
		final long nameCRC32 = getCRC32(name);
		final long emailCRC32 = getCRC32(email);
		final long invittTypeCRC32 = getCRC32(invittType);

		// The stored magic number is XORed with the expiry date and the CRC32 values of name,
		// email and edition. The result must equal validMAGIC. Changing any one of these fields,
		// or the UTF-8 encoding in getCRC32, changes the result.
		magicNumber ^= expiryDate;
		magicNumber ^= nameCRC32;
		magicNumber ^= emailCRC32;
		magicNumber ^= invittTypeCRC32;

		final long validMAGIC = 917263645019283L;
		// Empty or null fields give a CRC32 of 0, which could still balance the XOR. The explicit
		// non-empty checks rule those cases out.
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
		// Without a valid licence the expiry date is set one day in the past, so
		// licenceHasExpired() always reports true.
		return new Date(System.currentTimeMillis() - (24 * 60 * 60 * 1000));
	}

	/**
	 * Calculate and return the number of days left before expiry
	 * 
	 * @return int
	 */
	private int getDaysLeft() {
		// The property value is used as a key into the model, not as the expiry date itself.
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
		final long time = Calendar.getInstance().getTimeInMillis();
		// 86,400,000 fits in an int. The division at 636 is done in long before the cast.
		final int MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;

		long msLeft = expiryDate - time;
		if (msLeft > 0) {
			// The +1 counts a partial day as a full day. For example, 1 ms left gives 1, and
			// exactly 86,400,000 ms left gives 2. When no time is left, or the date has passed,
			// the result is 0.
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
		long result = 0;

		// Null and empty input both give 0, never a CRC. licenceIsValid depends on this together
		// with its own non-empty checks.
		if ((name == null) || (name.length() == 0)) {
			return result;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			// The writer is closed before the bytes are read so that its buffer is flushed into
			// bos. Reading earlier could hash an empty array.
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
		// The index is not used. There is a single tray icon.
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
		try {
			String packageName = InvittClient.class.getPackage()
				.getName().replace('.', File.separatorChar)
				+ File.separatorChar + "images" + File.separatorChar;
			// The resource name is built with File.separatorChar. On Windows that gives
			// backslashes, which a class loader lookup may not match, leaving the file fallback to
			// do the work.
			InputStream is = InvittClient.class.getClassLoader()
				.getResourceAsStream(packageName + fileName);

			// The class path is tried first, then the same relative path under programDir or the
			// working directory. A missing file there throws FileNotFoundException, which makes
			// the method return null.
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
			// The whole stream is buffered first because Toolkit.createImage takes a complete byte
			// array.
			while ((read = is.read(buff)) != -1) {
				bos.write(buff, 0, read);
			}
			is.close();
			bos.close();
			Image img;
			img = Toolkit.getDefaultToolkit().createImage(bos.toByteArray());
			return img;
		} catch (IOException ie) {
			return null;
		}
	}

}
