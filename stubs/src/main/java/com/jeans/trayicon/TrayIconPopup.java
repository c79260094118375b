/*
 * Stand-in for the Windows tray icon library (JNI, not to be had here): the native tray menu. The
 * client opens the Swing menu, SwingTrayPopup, instead.
 */
package com.jeans.trayicon;

public class TrayIconPopup {
}
