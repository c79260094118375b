/*
 * Stand-in for the Windows tray icon library (JNI, not to be had here): its exception.
 */
package com.jeans.trayicon;

@SuppressWarnings("serial")
public class TrayIconException extends Exception {
	public TrayIconException(String message) {
		super(message);
	}
}
