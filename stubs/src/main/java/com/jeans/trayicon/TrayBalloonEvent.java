/*
 * Stand-in for the Windows tray icon library (JNI, not to be had here): a balloon change, its mask
 * bits 1 shown, 2 hidden, 4 clicked, 8 timed out.
 */
package com.jeans.trayicon;

public class TrayBalloonEvent {
	private final int mask;

	public TrayBalloonEvent(int mask) {
		this.mask = mask;
	}

	public int getMask() {
		return mask;
	}
}
