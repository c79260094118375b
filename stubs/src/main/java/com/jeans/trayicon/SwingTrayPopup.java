/*
 * Stand-in for the Windows tray icon library (JNI, not to be had here): the Swing menu that a right
 * click on the linked tray icon opens.
 */
package com.jeans.trayicon;

import javax.swing.JPopupMenu;

@SuppressWarnings("serial")
public class SwingTrayPopup extends JPopupMenu {

	public void setTrayIcon(WindowsTrayIcon icon) {
		if (icon != null) {
			icon.setSwingPopup(this);
		}
	}

	void showAt(int x, int y) {
		setLocation(x, y);
		setInvoker(this);
		setVisible(true);
	}
}
