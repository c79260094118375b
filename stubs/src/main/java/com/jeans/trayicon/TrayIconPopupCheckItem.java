/*
 * Stand-in for the Windows tray icon library (JNI, not to be had here): a check item of the native
 * tray menu, holding its state.
 */
package com.jeans.trayicon;

public class TrayIconPopupCheckItem {
	private boolean check;
	private boolean enabled = true;
	private boolean isDefault;

	public boolean getCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
