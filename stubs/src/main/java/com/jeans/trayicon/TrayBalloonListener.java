/*
 * Stand-in for the Windows tray icon library (JNI, not to be had here): told when a balloon changes.
 */
package com.jeans.trayicon;

public interface TrayBalloonListener {
	void balloonChanged(TrayBalloonEvent evt);
}
