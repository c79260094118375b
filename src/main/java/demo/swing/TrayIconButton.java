/*
 * Panel that pairs a check box and an image label with one WindowsTrayIcon built from the same
 * image. Ticking the box shows the tray icon and unticking it hides it, and after each change the
 * parent refreshes its balloon buttons. The other methods pass popups and listeners through to
 * that icon.
 */
package demo.swing;

import com.jeans.trayicon.SwingTrayPopup;
import com.jeans.trayicon.TrayBalloonListener;
import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.TrayIconPopup;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

class TrayIconButton extends JPanel {

	JCheckBox button;
	WindowsTrayIcon icon;
	Image m_Image;
	SwingTrayIcon m_Parent;

	public TrayIconButton(String name, Image image, int wd, int hi, SwingTrayIcon parent) throws TrayIconException, InterruptedException {
		
		m_Parent = parent;
		setLayout(new BorderLayout(3, 3));
		add(new JLabel(new ImageIcon(image)), BorderLayout.EAST);
		add(button = new JCheckBox(name), BorderLayout.CENTER);
		button.addItemListener(new ToggleListener());
		icon = new WindowsTrayIcon(image, wd, hi);
		icon.setToolTipText(name);
		m_Image = image;
	}

	public void selectIcon(boolean select) {
		// The change goes through the check box, so ToggleListener runs and the tray icon follows;
		// Swing fires the item event only when the selection actually changes.
		button.setSelected(select);
	}

	/**
	 * The popup is given the icon here, while setPopup hands the popup to the icon.
	 */
	public void setSwingPopup(SwingTrayPopup popup) {
		popup.setTrayIcon(icon);
	}

	public void setPopup(TrayIconPopup popup) {
		icon.setPopup(popup);
	}

	public void addActionListener(ActionListener listener) {
		icon.addActionListener(listener);
	}

	public void addMouseListener(MouseListener mouse) {
		icon.addMouseListener(mouse);
	}

	public void addBalloonListener(TrayBalloonListener listener) {
		icon.addBalloonListener(listener);
	}

	public boolean testVisible() {
		return icon.isVisible();
	}

	public WindowsTrayIcon getIcon() {
		return icon;
	}

	public Image getImage() {
		return m_Image;
	}

	private class ToggleListener implements ItemListener {

		ToggleListener() {
		}

		public void itemStateChanged(ItemEvent evt) {

			// SELECTED shows the icon and DESELECTED hides it, and the parent then updates the
			// balloon choices to match.
			icon.setVisible(evt.getStateChange() == ItemEvent.SELECTED);
			m_Parent.updateBalloonButtons();
		}

	}

}
