/*
 * Stand-in for the Windows tray icon library (JNI, not to be had here): the answer to a window
 * message that another instance sends.
 */
package com.jeans.trayicon;

public interface TrayIconCallback {
	int callback(int param);
}
