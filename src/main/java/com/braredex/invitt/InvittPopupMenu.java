/*
 * Hands out one Swing menu item per InvittMenuItems name. Each item is created on first request,
 * and later requests return the same instance.
 */
package com.braredex.invitt;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * Provides quick (and fairly cheap) access to menu items
 */
public class InvittPopupMenu {
	private Map menuItems = null;
	
	public JMenuItem menuItemRevokeAccess() {
		return getMenuItem(InvittMenuItems.revokeAccess);
	}

	public JMenuItem menuItemUpdate() {
		return getMenuItem(InvittMenuItems.update);
	}
	
	public JCheckBoxMenuItem menuItemGettingStarted() {
		return getCheckBox(InvittMenuItems.gettingStarted);
	}
	
	public JMenuItem menuItemAboutInvitt() {
		return getMenuItem(InvittMenuItems.aboutInvitt);
	}

	public JMenuItem menuItemCopyToClipboard() {
		return getMenuItem(InvittMenuItems.copyToClipboard);
	}

	public JMenuItem menuItemOpenInvitt() {
		return getMenuItem(InvittMenuItems.openInvitt);
	}
	
	public JMenuItem menuItemExitInvitt() {
		return getMenuItem(InvittMenuItems.exitInvitt);
	}
	
	/**
	 * Shares the map with getMenuItem, so a name first created there as a plain JMenuItem makes
	 * this cast throw ClassCastException.
	 */
	private JCheckBoxMenuItem getCheckBox(String itemName) {
		JCheckBoxMenuItem item = (JCheckBoxMenuItem)getMenuItems().get(itemName);
		
		if (item == null) {
			item = new JCheckBoxMenuItem();
			getMenuItems().put(itemName, item);
		}
		return item;
	}
	
	/**
	 * A name first created by getCheckBox comes back here as that JCheckBoxMenuItem, since it is
	 * also a JMenuItem.
	 */
	private JMenuItem getMenuItem(String itemName) {
		JMenuItem item = (JMenuItem)getMenuItems().get(itemName);
		
		if (item == null) {
			item = new JMenuItem();
			getMenuItems().put(itemName, item);
		}
		return item;
	}
	
	/**
	 * Created on first use. The synchronized wrapper makes each single get or put atomic.
	 */
	private Map getMenuItems() {
		if (menuItems == null) {
			menuItems = Collections.synchronizedMap(new HashMap());
		}
		return menuItems;
	}

}
