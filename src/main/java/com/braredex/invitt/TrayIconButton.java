/*
 * Shows a tray icon as a checkbox row in a Swing panel, with the icon's image beside its name.
 * Ticking or unticking the checkbox shows or hides the native tray icon and then asks the parent
 * client to refresh its balloon buttons. A button either builds its own TrayIcon from an image or
 * takes over an existing one, using that icon's tooltip and image for the label.
 */
package com.braredex.invitt;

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
    private TrayIcon trayIcon = null;
    InvittClient m_Parent;

    public TrayIconButton(String name, Image image, int wd, int hi, InvittClient parent) 
    throws TrayIconException, InterruptedException {
        // init runs first. getTrayIcon then creates an empty TrayIcon, and setIcon gives it a
        // native icon before setToolTipText writes to it.
        init(name, image, parent);
        getTrayIcon().setIcon(image, wd, hi);
        getTrayIcon().setToolTipText(name);
    }
    
    private void init(String name, Image image, InvittClient parent) {

        m_Parent = parent;

        setLayout(new BorderLayout(3,3));
        add(new JLabel(new ImageIcon(image)), BorderLayout.EAST);
        add(button = new JCheckBox(name), BorderLayout.CENTER);
        button.addItemListener(new ToggleListener());
    }
    
    public TrayIconButton(TrayIcon icon, InvittClient parent) {
        init(icon.getToolTipText(), icon.getImage(), parent);           
        setTrayIcon(icon);
    }
    
    public void selectIcon(boolean select)
    throws TrayIconException, InterruptedException {
        // A change of selection fires the ItemListener, so this also shows or hides the tray icon
        // and updates the parent; setting the state it already has fires nothing.
        button.setSelected(select);
    }
    
    public void setSwingPopup(SwingTrayPopup popup) {
        popup.setTrayIcon(getTrayIcon().getIcon());
    }
    public void setPopup(TrayIconPopup popup) {
        getTrayIcon().getIcon().setPopup(popup);
    }
    
    public void addActionListener(ActionListener listener) {
        getTrayIcon().getIcon().addActionListener(listener);
    }
    
    public void addMouseListener(MouseListener mouse) {
        getTrayIcon().getIcon().addMouseListener(mouse);
    }
    
    public void addBalloonListener(TrayBalloonListener listener) {
        getTrayIcon().getIcon().addBalloonListener(listener);
    }

    public boolean testVisible() {
        return getTrayIcon().getIcon().isVisible();
    }

    public WindowsTrayIcon getIcon() {
        return getTrayIcon().getIcon();
    }
    
    public Image getImage() {
        return getTrayIcon().getImage();
    }
    

    private class ToggleListener implements ItemListener {
        ToggleListener() {
        }
        public void itemStateChanged(ItemEvent evt) {
            // Example: a SELECTED state change makes the icon visible, and DESELECTED hides it.
            getTrayIcon().getIcon().setVisible(evt.getStateChange() == ItemEvent.SELECTED);
            m_Parent.updateBalloonButtons();
        }
    }
 
    void setTrayIcon(TrayIcon trayIcon) {
        this.trayIcon = trayIcon;
    }

    TrayIcon getTrayIcon() {
        // Creates a TrayIcon with no native icon on first use, so getIcon() returns null until
        // setIcon has run on it.
        if (trayIcon == null) 
            trayIcon = new TrayIcon();
        return trayIcon;
    }
    
}
