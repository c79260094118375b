/*
 * Tracks the state of an invitation session and mirrors it into a tray icon's image, tooltip and
 * balloon messages, then notifies registered listeners. Callers report events through
 * clientConnected, clientDisconnected, disconnected, clientNotificationSent and
 * clientNotificationSendFailed. These work out the next status from the connection count and the
 * remembered access mode, and hand it to setStatus. setImages has to be called before the first
 * setStatus, because init builds the tray icon lazily from images[CONNECTION_OFFLINE].
 */
package com.braredex.invitt;

import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Image;

public class InvittStatus {
    /**
     * Status codes 0 to 4 also index the images array and match the order of iconNames; codes 5
     * and 7 change only the tooltip and balloon and keep the current image.
     */
    public static final int CONNECTION_OFFLINE = 0;
    public static final int CONNECTION_FULL_ACCESS = 1;
    public static final int CONNECTION_VIEW_ONLY = 2;
    public static final int CONNECTION_WAITING_FULL_ACCESS = 3;
    public static final int CONNECTION_WAITING_VIEW_ONLY = 4;
    public static final int CONNECTION_INVITT_SENT = 5;
    public static final int CONNECTION_INVITT_FAILED = 7;

    /**
     * Access mode remembered across status changes, so that later connect and disconnect events
     * choose the full-access or view-only variant of a status.
     */
    private static final int MODUS_UNSPECIFIED = -1;
    private static final int MODUS_FULL_ACCESS = 0;
    private static final int MODUS_VIEW_ONLY = 1;

    /**
     * Icon resource names, listed in the same order as status codes 0 to 4.
     */
    public static final String [] iconNames = {
    	 Messages.getString("InvittStatus.OFFLINE_ICON"), //$NON-NLS-1$
         Messages.getString("InvittStatus.FULL_ACCESS_ICON"), //$NON-NLS-1$
         Messages.getString("InvittStatus.VIEW_ONLY_ICON"), //$NON-NLS-1$
         Messages.getString("InvittStatus.WAITING_FULL_ACCESS_ICON"), //$NON-NLS-1$
         Messages.getString("InvittStatus.WAITING_VIEW_ONLY_ICON"), //$NON-NLS-1$
    };

    //instansvariabler    
    private Image[] images = null; 
    
    /**
     * Once a balloon has been shown for a sent or failed invitation, later sent events no longer
     * show one.
     */
    private boolean firstTime = true;//the first notification message

    private TrayIcon trayIcon = null;

    /**
     * Stays -1 until a setStatus case completes, so getStatus returns -1 before that.
     */
    private int status = -1;

    /**
     * Set to true even when creating the tray icon throws, so init never retries.
     */
    private boolean inited;

    /**
     * Number of connected clients: raised by clientConnected, lowered by clientDisconnected but
     * never below zero, and reset to zero by disconnected.
     */
    private int connections = 0;

    private int modus = MODUS_UNSPECIFIED; // only meaningful while connected; reset when going offline

    /**
     * Set by CONNECTION_INVITT_SENT and cleared by CONNECTION_INVITT_FAILED; it chooses the text
     * of the two waiting statuses.
     */
    private boolean invittSent = false;

    /**
     * Grown by copying into an array one slot larger on each add.
     */
    private StatusEventListener [] listeners = null;

    private String currentTrayText = null;

    private Image currentTrayImage = null;
    
    /**
     * Changed only by setConnected and disconnected; setStatus neither reads nor writes it.
     */
    private boolean connected = false;

	public TrayIcon getTrayIcon() {
		return trayIcon;
	}
    
    public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setTrayIcon(TrayIcon trayIcon) {
		this.trayIcon = trayIcon;
	}

    /**
     * A code outside the listed cases runs only init. Each case updates the icon and text first,
     * then stores the status, then fires listeners, so listeners read the new text and status
     * through this object.
     */
    public void setStatus(int status) {
        init();
        try { // there are some checked exceptions, so I had to catch them
            String beskjed = ""; //$NON-NLS-1$
            switch (status) {
                case CONNECTION_OFFLINE :
                    currentTrayImage = this.images[status];
                    currentTrayText = Messages.getString("InvittStatus.DISCONNECTED_READY_FOR_NEW"); //$NON-NLS-1$
                    trayIcon.setIcon(currentTrayImage, 16, 16);
                    trayIcon.setToolTipText(currentTrayText);
                    modus = MODUS_UNSPECIFIED;
                    this.status = status;
                    fireStatusChanged();
                    break;
                case CONNECTION_FULL_ACCESS :
                    // With connections at 3, the placeholder becomes "3" and the plural
                    // denomination is used; only a count of exactly 1 takes the singular.
                    beskjed += Messages.getString("InvittStatus.NUMBER_OF_INTERLOCUTORS_CONNECTED"); //$NON-NLS-1$
                    beskjed = Messages.replace(beskjed, "NUMBER_OF_CONNECTIONS", connections + ""); //$NON-NLS-1$ //$NON-NLS-2$
                    if (connections == 1)
                        beskjed = Messages.replace(beskjed, "INTERLOCUTOR_DENOMINATION", Messages.getString("InvittStatus.INTERLOCUTOR_DENOMINATION_SINGULAR")); //$NON-NLS-1$ //$NON-NLS-2$
                    else
                        beskjed = Messages.replace(beskjed, "INTERLOCUTOR_DENOMINATION", Messages.getString("InvittStatus.INTERLOCUTOR_DENOMINATION_PLURAL")); //$NON-NLS-1$ //$NON-NLS-2$
                    currentTrayImage = this.images[status];
                    currentTrayText = beskjed;
                    trayIcon.setIcon(currentTrayImage, 16, 16);
                    trayIcon.setToolTipText(currentTrayText);
                    // A balloon is shown only if the library reports balloon support and the icon
                    // is currently visible.
                    if (WindowsTrayIcon.supportsBallonInfo() && WindowsTrayIcon.supportsBalloonMessages() && trayIcon.getIcon().isVisible()) {
                        trayIcon.getIcon().showBalloon(currentTrayText, "Status changed", 3, 1);
                    }
                    modus = MODUS_FULL_ACCESS;
                    this.status = status;
                    fireStatusChanged();
                    break;
                case CONNECTION_VIEW_ONLY :
                    beskjed += Messages.getString("InvittStatus.NUMBER_OF_INTERLOCUTORS_CONNECTED"); //$NON-NLS-1$
                    beskjed = Messages.replace(beskjed, "NUMBER_OF_CONNECTIONS", connections + ""); //$NON-NLS-1$ //$NON-NLS-2$
                    if (connections == 1)
                        beskjed = Messages.replace(beskjed, "INTERLOCUTOR_DENOMINATION", Messages.getString("InvittStatus.INTERLOCUTOR_DENOMINATION_SINGULAR")); //$NON-NLS-1$ //$NON-NLS-2$
                    else
                        beskjed = Messages.replace(beskjed, "INTERLOCUTOR_DENOMINATION", Messages.getString("InvittStatus.INTERLOCUTOR_DENOMINATION_PLURAL")); //$NON-NLS-1$ //$NON-NLS-2$
                    currentTrayImage = this.images[status];
                    currentTrayText = beskjed;
                    trayIcon.setIcon(currentTrayImage, 16, 16);
                    trayIcon.setToolTipText(currentTrayText);

                    // Unlike full access, view-only shows its balloon only while connections is
                    // above zero; a call with zero connections updates just the icon and tooltip.
                    if (connections > 0 && WindowsTrayIcon.supportsBallonInfo() && WindowsTrayIcon.supportsBalloonMessages() && trayIcon.getIcon().isVisible())
                        trayIcon.getIcon().showBalloon(currentTrayText, "Status changed", 3, 1);
                    modus = MODUS_VIEW_ONLY;
                    this.status = status;
                    fireStatusChanged();
                    break;
                case CONNECTION_WAITING_FULL_ACCESS :
                    // The waiting text depends on whether a sent-notification has already arrived.
                    beskjed = invittSent ? Messages.getString("InvittStatus.INVITATION_IS_SENT") : Messages.getString("InvittStatus.INVITATION_IS_BEING_SENT"); //$NON-NLS-1$ //$NON-NLS-2$
                    currentTrayImage = this.images[status];
                    currentTrayText = beskjed;
                    trayIcon.setIcon(currentTrayImage, 16, 16);
                    trayIcon.setToolTipText(currentTrayText);
                    // Keeping modus here makes the next clientConnected go to
                    // CONNECTION_FULL_ACCESS.
                    modus = MODUS_FULL_ACCESS;
                    this.status = status;
                    fireStatusChanged();
                    break;
                case CONNECTION_WAITING_VIEW_ONLY :
                    beskjed = invittSent ? Messages.getString("InvittStatus.INVITATION_IS_SENT") : Messages.getString("InvittStatus.INVITATION_IS_BEING_SENT"); //$NON-NLS-1$ //$NON-NLS-2$
                    currentTrayImage = this.images[status];
                    currentTrayText = beskjed;
                    trayIcon.setIcon(currentTrayImage, 16, 16);
                    trayIcon.setToolTipText(currentTrayText);
                    modus = MODUS_VIEW_ONLY;
                    this.status = status;
                    fireStatusChanged();
                    break;
                // Neither the image nor modus changes, so a later clientConnected still picks its
                // status from the mode set by the preceding waiting state.
                case CONNECTION_INVITT_SENT :
                    currentTrayText = Messages.getString("InvittStatus.INVITATION_IS_SENT"); //$NON-NLS-1$
                    trayIcon.setToolTipText(currentTrayText);
                    invittSent = true;
                    if (firstTime && WindowsTrayIcon.supportsBallonInfo() && WindowsTrayIcon.supportsBalloonMessages() && trayIcon.getIcon().isVisible()) {
                        trayIcon.getIcon().showBalloon(currentTrayText, "Status changed", 3, 1);
                        firstTime = false;
                    }
                    this.status = status;
                    fireStatusChanged();
                    break;
                // The failed balloon ignores firstTime but still clears it, so a later successful
                // send shows no balloon.
                case CONNECTION_INVITT_FAILED :
                    currentTrayText = Messages.getString("InvittStatus.INVITATION_NOT_SENT"); //$NON-NLS-1$
                    trayIcon.setToolTipText(currentTrayText);
                    if (WindowsTrayIcon.supportsBallonInfo() && WindowsTrayIcon.supportsBalloonMessages() && trayIcon.getIcon().isVisible()) {
                        trayIcon.getIcon().showBalloon(currentTrayText, "Status changed", 10, 1);
                        firstTime = false;
                    }
                    invittSent = false;
                    this.status = status;
                    fireStatusChanged();
                    break;
            }
        } catch (NullPointerException npe) {
        } catch (TrayIconException tie) {
        } catch (InterruptedException ie) {
        }

    }

    /**
     * Runs once, on the first setStatus. It replaces any tray icon given to setTrayIcon before
     * then, and its first text is the plain disconnected message, not the ready-for-new one used
     * by CONNECTION_OFFLINE. If images is null, the lookup throws before inited is set, outside
     * setStatus's try block.
     */
    private void init() {
        if (!inited) {
            try {
                currentTrayImage = images[CONNECTION_OFFLINE];
                currentTrayText = Messages.getString("InvittStatus.DISCONNECTED"); //$NON-NLS-1$
                trayIcon = new TrayIcon(currentTrayText, currentTrayImage, 16, 16);
            } catch (TrayIconException tie) {
                tie.printStackTrace();
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            inited = true;
        }
    }

    public Image[] getImages() {
		return images;
	}

	public void setImages(Image[] images) {
		this.images = images;
	}

	/**
	 * Null is ignored. A listener added twice is notified twice.
	 */
	public void addStatusEventListener(StatusEventListener listener) {
        if (listener != null) {
            if (listeners == null)
                listeners = new StatusEventListener [0];
            StatusEventListener[] tmpListeners = new StatusEventListener[listeners.length + 1];
            System.arraycopy(listeners, 0, tmpListeners, 0, listeners.length);
            listeners = tmpListeners;
            listeners[listeners.length - 1] = listener;
        }
    }
    
    public void removeStatusEventListener(StatusEventListener listener) {
    	throw new IllegalArgumentException(Messages.getString("InvittStatus.FUNCTION_NOT_IMPLEMENTED_EXCEPTION")); //ikke implementert enda
    }

    /**
     * One event referring to this object is passed to every listener, in the order they were
     * added, on the caller's thread.
     */
    protected void fireStatusChanged() {
        StatusEventImpl event = new StatusEventImpl();
        event.setStatus(this);
        for (int i = 0; listeners != null && i < listeners.length; i++) {
            listeners[i].onStatusEvent(event);
        }
    }

    /**
     * With modus unspecified, as after going offline, the else branch picks view-only. For
     * example, a first client in full-access waiting mode gives count 1 and
     * CONNECTION_FULL_ACCESS.
     */
    public void clientConnected() {
        connections++;
        if (modus == MODUS_FULL_ACCESS)
            setStatus(CONNECTION_FULL_ACCESS);
        else
            setStatus(CONNECTION_VIEW_ONLY);
    }

    /**
     * Does nothing at zero connections. Going from 2 to 1 keeps a connected status; going from 1
     * to 0 returns to the waiting status of the same mode.
     */
    public void clientDisconnected() {
        if (connections > 0) {
            connections--;
            if (connections > 0) {
                if (modus == MODUS_FULL_ACCESS)
                    setStatus(CONNECTION_FULL_ACCESS);
                else
                    setStatus(CONNECTION_VIEW_ONLY);
            } else {
                if (modus == MODUS_FULL_ACCESS)
                    setStatus(CONNECTION_WAITING_FULL_ACCESS);
                else
                    setStatus(CONNECTION_WAITING_VIEW_ONLY);
            }
        }
    }

    /**
     * The count and flag are reset before the check, so they change even when the status is
     * already offline; modus is reset only inside setStatus(CONNECTION_OFFLINE). Starting from -1,
     * the call still goes offline.
     */
    public void disconnected() {
        connections=0;
        connected = false;
        if (getStatus() != CONNECTION_OFFLINE) // to avoid duplicate actions
        	setStatus(CONNECTION_OFFLINE);
    }

    public void clientNotificationSent() {
        setStatus(CONNECTION_INVITT_SENT);
    }

    public void clientNotificationSendFailed() {
        setStatus(CONNECTION_INVITT_FAILED);
    }

    public String getCurrentTrayText() {
        return this.currentTrayText;
    }

    public Image getCurrentTrayImage() {
        return this.currentTrayImage;
    }

    /**
     * One of the CONNECTION_ codes, or -1 before any status was set.
     */
    public int getStatus() {
        return this.status;
    }
}
