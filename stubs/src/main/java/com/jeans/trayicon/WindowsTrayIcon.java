/*
 * Stand-in for the Windows tray icon library (JNI, not to be had here). A tray icon hands on to
 * java.awt.SystemTray where the desktop has a tray. Window messages between instances of one
 * application go over a loopback socket whose port is registered in a file named after the
 * application in the temporary folder.
 */
package com.jeans.trayicon;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class WindowsTrayIcon {
	private static TrayIconCallback callback;
	private static ServerSocket messageSocket;
	private static File portFile;
	private static int unicodeConversion;

	private final List<ActionListener> actionListeners = new ArrayList<ActionListener>();
	private final List<MouseListener> mouseListeners = new ArrayList<MouseListener>();
	private final List<TrayBalloonListener> balloonListeners = new ArrayList<TrayBalloonListener>();
	private Image image;
	private String toolTip;
	private SwingTrayPopup swingPopup;
	private TrayIcon awtIcon;

	public WindowsTrayIcon(Image image, int width, int height) throws TrayIconException, InterruptedException {
		setImage(image, width, height);
	}

	private static File portFile(String appName) {
		return new File(System.getProperty("java.io.tmpdir"), appName + ".trayicon.port");
	}

	/**
	 * Registers this process under appName, so that sendWindowsMessage from another process reaches
	 * the callback.
	 */
	public static synchronized void initTrayIcon(String appName) throws TrayIconException {
		try {
			messageSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			portFile = portFile(appName);
			Files.write(portFile.toPath(), String.valueOf(messageSocket.getLocalPort()).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new TrayIconException(e.getMessage());
		}
		final ServerSocket server = messageSocket;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try (Socket socket = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
						String line = in.readLine();
						TrayIconCallback answer = callback;
						int result = (line == null || answer == null) ? 0 : answer.callback(Integer.parseInt(line.trim()));
						PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
						out.println(result);
					} catch (IOException | RuntimeException e) {
						// a failed message is dropped; the next one is served
					}
				}
			}
		}, "WindowsMessages");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Sends param to the instance registered under appName and returns its callback's answer, or -1
	 * where none runs.
	 */
	public static long sendWindowsMessage(String appName, int param) {
		try {
			int port = Integer.parseInt(new String(Files.readAllBytes(portFile(appName).toPath()), StandardCharsets.UTF_8).trim());
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				out.println(param);
				String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
				return line == null ? -1 : Long.parseLong(line.trim());
			}
		} catch (IOException | NumberFormatException e) {
			return -1;
		}
	}

	public static void setWindowsMessageCallback(TrayIconCallback messageCallback) {
		callback = messageCallback;
	}

	public static synchronized void cleanUp() {
		try {
			if (messageSocket != null) {
				messageSocket.close();
			}
		} catch (IOException e) {
			// already closed
		}
		if (portFile != null) {
			portFile.delete();
		}
		messageSocket = null;
		portFile = null;
	}

	/**
	 * This stub always returns true, unlike the library, which asks Windows whether its shell can
	 * show balloons.
	 */
	public static boolean supportsBallonInfo() {
		return true;
	}

	public static boolean supportsBalloonMessages() {
		return true;
	}

	public static String getWindowsVersionString() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}

	/**
	 * This stub only brings the frame to the front, unlike the library, which flashes the window
	 * through Windows.
	 */
	public static void flashWindow(Frame frame) throws TrayIconException {
		frame.toFront();
	}

	public static boolean hasUnicodeConversion(int type) {
		return (unicodeConversion & type) != 0;
	}

	public static void enableUnicodeConversion(int type, boolean enable) {
		unicodeConversion = enable ? (unicodeConversion | type) : (unicodeConversion & ~type);
	}

	/**
	 * This stub ignores the width and height, unlike the library, which uses them to size the icon
	 * it builds from the image.
	 */
	public void setImage(Image image, int width, int height) throws TrayIconException, InterruptedException {
		this.image = image;
		if (awtIcon != null) {
			awtIcon.setImage(image);
		}
	}

	public void setToolTipText(String tip) {
		toolTip = tip;
		if (awtIcon != null) {
			awtIcon.setToolTip(tip);
		}
	}

	public void setPopup(TrayIconPopup popup) {
		// the native menu is not shown; the client links a SwingTrayPopup
	}

	void setSwingPopup(SwingTrayPopup popup) {
		swingPopup = popup;
	}

	public void addActionListener(ActionListener listener) {
		actionListeners.add(listener);
	}

	public void addMouseListener(MouseListener listener) {
		mouseListeners.add(listener);
	}

	public void addBalloonListener(TrayBalloonListener listener) {
		balloonListeners.add(listener);
	}

	/**
	 * True only while the icon stands in the desktop's tray.
	 */
	public boolean isVisible() {
		return awtIcon != null;
	}

	public void setVisible(boolean visible) {
		if (visible && awtIcon == null && SystemTray.isSupported() && image != null) {
			TrayIcon icon = new TrayIcon(image, toolTip);
			icon.setImageAutoSize(true);
			icon.addMouseListener(new ClickListener());
			try {
				SystemTray.getSystemTray().add(icon);
				awtIcon = icon;
			} catch (AWTException e) {
				// no tray on this desktop: the icon stays invisible
			}
		} else if (!visible && awtIcon != null) {
			SystemTray.getSystemTray().remove(awtIcon);
			awtIcon = null;
		}
	}

	public void showBalloon(String message, String title, int timeout, int flags) throws TrayIconException {
		if (awtIcon == null) {
			throw new TrayIconException("The icon is not in the tray");
		}
		// This stub ignores the timeout and flags and always shows an INFO message, unlike the
		// library, which hands them on to Windows.
		awtIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
		TrayBalloonEvent event = new TrayBalloonEvent(1);
		for (TrayBalloonListener listener : new ArrayList<TrayBalloonListener>(balloonListeners)) {
			listener.balloonChanged(event);
		}
	}

	private class ClickListener extends MouseAdapter {
		public void mouseClicked(MouseEvent evt) {
			if (SwingUtilities.isLeftMouseButton(evt)) {
				ActionEvent action = new ActionEvent(WindowsTrayIcon.this, ActionEvent.ACTION_PERFORMED, "Left");
				for (ActionListener listener : new ArrayList<ActionListener>(actionListeners)) {
					listener.actionPerformed(action);
				}
			}
		}

		public void mousePressed(MouseEvent evt) {
			for (MouseListener listener : new ArrayList<MouseListener>(mouseListeners)) {
				listener.mousePressed(evt);
			}
		}

		public void mouseReleased(MouseEvent evt) {
			if (evt.isPopupTrigger() || SwingUtilities.isRightMouseButton(evt)) {
				if (swingPopup != null) {
					swingPopup.showAt(evt.getXOnScreen(), evt.getYOnScreen());
				}
			}
		}
	}
}
