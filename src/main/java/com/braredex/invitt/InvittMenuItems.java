/*
 * String keys naming the menu items. InvittPopupMenu uses them to look up, and on first use
 * create, the single component kept for each key.
 */
package com.braredex.invitt;

/**
 * Names of the menu items.
 */
public interface InvittMenuItems {
	public static final String revokeAccess = "RevokeAccess";
	public static final String aboutInvitt = "AboutInvitt";
	public static final String exitInvitt = "ExitInvitt";
	public static final String openInvitt = "OpenInvitt";
	public static final String advanced = "AdvancedMenu";
	public static final String copyToClipboard = "CopyToClipboard";
	public static final String gettingStarted = "GettingStarted";
	public static final String update = "Update";
}
