/*
 * String keys for GUI elements, reachable through InvConst.GUIComponents.
 */
package com.braredex.invitt.model;

public interface GUIComponents {
   //Some elements:
   public static final String SwingPopupMenu = "SwingPopupMenu";
}
