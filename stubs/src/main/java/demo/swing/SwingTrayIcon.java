/*
 * Stand-in for the tray library's demo window, with the members that the demo's BalloonBox and
 * TrayIconButton call: its tray icons, the refresh of the balloon buttons, and image loading.
 */
package demo.swing;

import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

@SuppressWarnings("serial")
public class SwingTrayIcon extends JFrame {
	private final List<TrayIconButton> buttons = new ArrayList<TrayIconButton>();

	public WindowsTrayIcon getIcon(int index) {
		return buttons.get(index).getIcon();
	}

	public void updateBalloonButtons() {
		// the demo window's balloon box is not part of this stand-in
	}

	public static Image loadImage(String name) {
		URL url = SwingTrayIcon.class.getResource(name);
		return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
	}
}
