package com.braredex.invitt;
import com.braredex.invitt.portforward.frontend.ForwarderException;
import com.braredex.invitt.portforward.frontend.ListeningPortForwarder;
import com.braredex.invitt.portforward.frontend.Proxy;
import com.jeans.trayicon.WindowsTrayIcon;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class InvittClient extends JFrame {
	private class ShowGettingStartedCheckboxListener
			implements
				ActionListener {
		ShowGettingStartedCheckboxListener() {
			super();
		}
		public void actionPerformed(final ActionEvent evt) {
			if (evt.getSource() instanceof JCheckBox) {
				final JCheckBox checkBox = (JCheckBox) evt.getSource();
				getModel().setValue("ShowGettingStartedAtStartup",
						checkBox.isSelected());
			}
		}
	}
	private static String programDir = "";
	private static String userHome = "";
	private static String ICON_APP = null;
	private static String ICON_SHOW = null;
	private static String ICON_ABOUT = null;
	private static String ICON_QUIT = null;
	private static String ICON_DISCONNECT = null;
	private static String invokingURL = null;
	private static Logger logger;
	private boolean tunnelEstablished = false;
	protected TrayIconButton trayIconButton;
	private ListeningPortForwarder forwarder = null;
	private int engine = 2;
	/**
	 * Uses the system look and feel.
	 */
	public static void setLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (final Exception e) {
		}
	}
	private void showGettingStarted(final boolean setVisibleAfterClose) {
		final boolean showAtStartup = "1".equals(getModel()
				.getStringValue("ShowGettingStartedAtStartup"));
		final boolean firstTime = "0".equals(getModel().getStringValue(
				"GettingStartedDisplayedFirstTime"));
		if (showAtStartup || firstTime) {
			final JPanel gettingStartedBottom = createGettingStartedPanel();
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
	private static boolean init(final HashMap arguments) {
		boolean result = true;
		try {
			final String location = InvittClient.class.getProtectionDomain()
					.getCodeSource().getLocation().toString();
			// Only when running from a .jar is the program directory the jar's folder. A location
			// shorter than five characters, or one not ending in .JAR in any case, falls back to
			// the working directory.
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
					// A -startDir that is missing or not a directory aborts initialization, so
					// init returns false and nothing after this point is loaded.
					if (file.exists() && file.isDirectory()) {
						programDir = value;
					}
					else {
						throw new IOException(new StringBuffer("File ")
								.append(value).append(" is not accessible")
								.toString());
					}
				}
			}
			try {
				// The native libraries and properties must be loaded before Messages is used,
				// because the locale comes from the properties. The icon names are only read after
				// the bundle is loaded.
				loadLibrary("TrayIcon12.dll");
				loadLibrary("WinRegistry.dll");
				InvittProperties.setLogger(getLogger());
				loadProperties();
				Messages.loadBundle(getInvittProperties().getProperty("Locale"));
				// The "DL" edition shows the plain application name. Every other edition appends
				// its edition value, for example "Invitt X" for edition X.
				if (!"DL".equals(getInvittProperties().getProperty(
						"InvittClientEdition"))) {
					Messages.getFallbackReplaceTokens().put("APPNAME",
							new StringBuffer("Invitt ").append(
									getInvittProperties().getProperty(
											"InvittClientEdition")).toString());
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
		try {
			final InputStream inputStream = InvittClient.class.getResource(
					new StringBuffer("/").append(libraryName).toString())
					.openStream();
			// Splits the name at the first dot: "TrayIcon12.dll" gives prefix "TrayIcon12" and
			// suffix ".dll", so the temporary copy keeps the .dll extension that System.load
			// needs. A name without a dot throws, and the method returns false.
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
			// The file must be closed before System.load opens it.
			outputStream.close();
			// The copied library is deleted when the JVM exits; each run writes a fresh copy.
			temporaryDll.deleteOnExit();
			System.load(temporaryDll.getPath());
			return true;
		} catch (final Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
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
		// The window is hidden only when a tray icon is visible, so the application can still be
		// reached from the tray.
		setVisible(!trayIconButton.testVisible());
		if (!trayIconButton.testVisible()) {
			getLogger()
					.fine(
							"[Hide works only when there's an icon in the system tray].");
			// Without a tray icon the hidden window could not be restored, so callers may choose
			// to exit instead.
			if (exitOnFail) {
				doExit();
			}
		}
	}
	private void doShow() {
		getLogger().fine("[Show].");
		if (showGUI()) {
			setVisible(true);
			toFront();
			requestFocus();
		}
	}
	/**
	 * Tears down in this order: forwarder, then event handler, then VNC server. It also runs
	 * before every connect, so it must tolerate a state where nothing is running.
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
		if (engine == 1) {
			stopUltraVNCServer();
		}
		else if (engine == 2) {
			stopTightVNCServer();
		}
		// Read before disconnected() resets the state, so "DISCONNECTED" is only sent when a
		// session was actually active.
		final boolean isDisconnecting = getStatus().isConnected();
		getStatus().disconnected();
		final SocketManager manager = (SocketManager) getModel().getValue(
				"SocketManager");
		if (manager != null) {
			if (isDisconnecting) {
				manager.notifyEvent("DISCONNECTED");
			}
		}
		setInvittConnectionURL("");
	}
	private void stopUltraVNCServer() {
		final Process vncServer = (Process) getModel().getValue(
				"VNCServerProcess");
		if (vncServer != null) {
			// Destroys the started process and also runs the server's -kill command, so an
			// instance started outside this process is stopped too. waitFor blocks until that
			// command finishes.
			vncServer.destroy();
		}
		try {
			String vncServerCmd = "invittVNC\\WinVNC.exe -kill";
			if (programDir.length() > 0) {
				vncServerCmd = new StringBuffer(String.valueOf(programDir))
						.append(File.separator).append(vncServerCmd)
						.toString();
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
	private void stopTightVNCServer() {
		final Process vncServer = (Process) getModel().getValue(
				"VNCServerProcess");
		if (vncServer != null) {
			vncServer.destroy();
		}
		try {
			String vncServerCmd = "invittVNC\\winvnc.exe -kill";
			if (programDir.length() > 0) {
				vncServerCmd = new StringBuffer(String.valueOf(programDir))
						.append(File.separator).append(vncServerCmd)
						.toString();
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
	private static Logger getLogger() {
		// Created once and cached. Handlers already on the shared package logger are removed so
		// that log entries go only to the appended invitt.log file, placed in the user home when
		// it is known.
		if (InvittClient.logger == null) {
			final Logger logger = Logger.getLogger(InvittClient.class
					.getPackage().getName());
			// Only WARNING and above are written, so the fine and info calls in this class are
			// normally dropped.
			logger.setLevel(Level.WARNING);
			final Handler[] handlers = logger.getHandlers();
			for (int i = 0; handlers != null && i < handlers.length; i++) {
				logger.removeHandler(handlers[i]);
			}
			try {
				String logFilename = "invitt.log";
				if (userHome.length() > 0) {
					logFilename = new StringBuffer(String.valueOf(userHome))
							.append(File.separator).append(logFilename)
							.toString();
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
	public static void centerDialog(final Window frame) {
		// Determine the new location of the window
		final Dimension dialogSize = frame.getSize();
		final Dimension screenSize = Toolkit.getDefaultToolkit()
				.getScreenSize();
		// Move the window
		frame.setLocation(screenSize.width / 2 - dialogSize.width / 2,
				screenSize.height / 2 - dialogSize.height / 2);
	}
	private synchronized void doConnect(boolean fullAccess,
			final String[] emails, final String[] languages) {
		// This setting always overrides a full-access request, limiting the session to view-only.
		if (getModel().getBooleanValue("DisableFeatureMouseAndKeyboard")) {
			fullAccess = false;
		}
		// Any existing tunnel and VNC server are stopped before a new connection is attempted.
		doStop();
		tunnelEstablished = startConnection();
		if (tunnelEstablished) {
			final boolean connected = startScreenGrabber(fullAccess);
			getStatus().setConnected(connected);
			if (connected) {
				if (fullAccess) {
					// Status 3 is used for full access and 4 for view-only.
					getStatus().setStatus(3);
				}
				else {
					getStatus().setStatus(4);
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
	private void notifyClients(final boolean fullAccess,
			final String[] emails, final String[] languages) {
		if (emails != null && languages != null) {
			for (int i = 0; i < emails.length; i++) {
				// The address and language arrays are paired by index. If their lengths differ, no
				// client is notified and the MRU list is left unchanged.
				if (languages.length != emails.length) {
					break;
				}
				final String email = emails[i];
				final String language = languages[i];
				// Removes every earlier copy of the address so it appears exactly once, at the
				// front of the MRU list.
				while (getEmailMRU().remove(email)) {
					;
				}
				getEmailMRU().add(0, email);
				setEmailMRU(getEmailMRU());
				notifyClient(fullAccess, email, language);
			}
			// Stores the last language as the default. This runs even when the lengths differ, and
			// throws if the languages array is empty.
			getModel().setValue("InviteLanguage",
					languages[languages.length - 1]);
		}
	}
	private boolean startScreenGrabber(final boolean fullAccess) {
		boolean connected = false;
		if (engine == 1) {
			connected = startUltraVNCServer(fullAccess);
		}
		else if (engine == 2) {
			connected = startTightVNCServer();
		}
		return connected;
	}
	private boolean startConnection() {
		boolean connect = true;
		// Download editions and expired licences never open a tunnel.
		if (isDownloadEdition() || licenceHasExpired()) {
			if (showGUI()) {
				showUpdateLicenseMessage();
			}
			connect = false;
		}
		final boolean tunnelEstablished = connect && establishTunnel();
		if (tunnelEstablished) {
			sendIdentification();
			// establishTunnel returned true only with a non-null forwarder, so forwarder can be
			// dereferenced here.
			forwarder.requestUpdateProdServerList();
		}
		return tunnelEstablished;
	}
	private void sendIdentification() {
		final String invittEdition = getModel().getStringValue("InvittEdition");
		final String invittVersion = "2.3.5";
		forwarder.sendClientIdentification(invittEdition, invittVersion);
	}
	private boolean establishTunnel() {
		// An existing forwarder is reused as is; doStop nulls it so that connect builds a new one.
		if (forwarder == null) {
			final int invittPort = getModel().getIntValue("InvittServerPort", -1);
			final ProxyConfig[] proxiesConfiguration = (ProxyConfig[]) getModel()
					.getValue("ProxiesConfiguration");
			Proxy proxy = null;
			try {
				proxy = configureProxy(proxiesConfiguration);
			} catch (final Exception e) {
				if (showGUI()) {
					// If the proxy configuration cannot be parsed, the tunnel is still attempted
					// with no proxy; the user only sees a message box when a GUI is shown.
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
			// The handler is registered in the model before any forwarder is created, because
			// tryCreateForwarder reads it from the model and attaches it.
			final InvittNetworkEventHandler invittEventHandler = new InvittNetworkEventHandler();
			getModel().setValue("InvittNetworkEventHandler", invittEventHandler);
			// Port 0 lets the server choose the remote listening port; the chosen port is logged
			// after creation.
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
						"REMOTE_PORT", new StringBuffer().append(
								forwarder.getRemoteListeningPort()).toString());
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
		// One slot for the configured server plus one per production server. With two production
		// servers the array has 3 entries, and the configured server is always at index 0.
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

		// Tries each server in order, the configured server first and then any "ProdServers"
		// entries, and stops at the first forwarder created. Each server is tried without a proxy
		// first. On success the proxy configuration is cleared and the model is pointed at that
		// server.
		for (int i = 0; i < invittServers.length; i++) {
			if (fw == null) {
				fw = tryCreateForwarder(invittServers[i], invittPort,
						localListeningPort, requestedRemoteListeningPort,
						null);
				if (fw != null) {
					getModel().setValue("ProxiesConfiguration", null);
					getModel().setValue("InvittServerIPAddress",
							invittServers[i]);
				}
				else if (fw == null && oldProxy != null) {
					// The proxy attempts always target the originally configured server, not
					// invittServers[i]. After the old proxy succeeds, the model still records
					// invittServers[i] as the server address.
					fw = tryCreateForwarder(invittServer, invittPort,
							localListeningPort, requestedRemoteListeningPort,
							oldProxy);
					if (fw != null) {
						getModel().setValue("InvittServerIPAddress",
								invittServers[i]);
						getModel().setValue("ProxiesConfiguration",
								oldProxiesConfiguration);
					}
					else if (fw == null && newProxy != null) {
						// The proxy read from the Internet Explorer settings is used last. On
						// success it replaces the stored proxy configuration, and the model keeps
						// the configured server.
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
		}
		catch(final Exception e)
		{

		}
		return fw;
	}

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
			// A forwarder with incomplete properties is discarded without any connection attempt.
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
	private boolean startUltraVNCServer(final boolean fullAccess) {
		boolean connected = false;
		try {
			// Open Registry
			setUltraVNCRegistryProperties(fullAccess);
			getLogger().info("Starting InvittVNC");
			String vncServerCmd = "invittVNC\\winvnc.exe -fus";
			if (programDir.length() > 0) {
				vncServerCmd = new StringBuffer(String.valueOf(programDir))
						.append(File.separator).append(vncServerCmd)
						.toString();
			}
			final String message = vncServerCmd;
			getLogger().info(message);
			final Process vncServer = Runtime.getRuntime().exec(vncServerCmd);
			// Stored so that doStop can destroy the process later. Success here only means the
			// process was launched.
			getModel().setValue("VNCServerProcess", vncServer);
			connected = true;
		} catch (final IOException e1) {
			getLogger().logp(Level.INFO, getClass().getName(),
					"doStart(boolean)", "Exception while starting VNC", e1);
			// A failed launch also tears down the tunnel that was just established.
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
}
