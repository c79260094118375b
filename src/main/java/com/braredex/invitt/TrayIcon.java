/*
 * Wraps a WindowsTrayIcon together with the image and tooltip last given to it, and forwards
 * popup, listener and visibility calls to the wrapped icon. The first setIcon call with an image
 * creates the native icon, and later calls only change its image. The forwarding methods and
 * setToolTipText use the icon directly, so setIcon must run before them; the no-argument
 * constructor leaves the icon unset.
 */
package com.braredex.invitt;

import com.jeans.trayicon.SwingTrayPopup;
import com.jeans.trayicon.TrayBalloonListener;
import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.TrayIconPopup;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

class TrayIcon {
    private WindowsTrayIcon icon;
    private Image image;
    private String toolTipText;

    public TrayIcon() {
    }
    
    public TrayIcon(String name, Image image, int wd, int hi) 
    throws TrayIconException, InterruptedException {
        initialize(name, image, wd, hi);
    }
    
    /**
     * The icon is created before the tooltip is set because setToolTipText writes straight to it.
     */
    private void initialize(String name, Image image, int wd, int hi) 
    throws TrayIconException, InterruptedException {
        setIcon(image, wd, hi);
        setToolTipText(name);
    }
    
    public void setIcon(Image image, int wd, int hi) 
    throws TrayIconException, InterruptedException {
        // Reusing an existing native icon keeps its listeners and popup; only a first call builds
        // a new WindowsTrayIcon.
        if (getIcon() != null)
            getIcon().setImage(image, wd, hi);
        else 
            setIcon(new WindowsTrayIcon(image, wd, hi));
        setImage(image);
    }
    
    public void setSwingPopup(SwingTrayPopup popup) {
        popup.setTrayIcon(getIcon());
    }
    
    public void setPopup(TrayIconPopup popup) {
        getIcon().setPopup(popup);
    }
    
    public void addActionListener(ActionListener listener) {
        getIcon().addActionListener(listener);
    }
    
    public void addMouseListener(MouseListener mouse) {
        getIcon().addMouseListener(mouse);
    }
    
    public void addBalloonListener(TrayBalloonListener listener) {
        getIcon().addBalloonListener(listener);
    }

    public boolean testVisible() {
        return getIcon().isVisible();
    }

    private void setImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    public void setIcon(WindowsTrayIcon icon) {
        this.icon = icon;
    }

    public WindowsTrayIcon getIcon() {
        return icon;
    }

    public void setToolTipText(String tip) {
        icon.setToolTipText(tip);
        // The text is kept here so getToolTipText can return it; TrayIconButton reads it back for
        // its checkbox label.
        this.toolTipText = tip;
    }

    public String getToolTipText() {
        return toolTipText;
    }    
}
