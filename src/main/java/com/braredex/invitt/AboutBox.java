/*
 * Builds a modal About dialog that stacks four lines of localized text: the program version, the
 * Windows version reported by the tray library, the tray library version, and a blue "more info"
 * link to a URL. Each line is a bundle phrase with a placeholder token filled in through
 * Messages.replace. The OK button and the title-bar close both dispose the dialog.
 */
package com.braredex.invitt;

import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A very simple about box that shows version information.
 * 
 */
class AboutBox extends JDialog {

  public AboutBox(JFrame parent) {

    // Passing true makes the dialog modal, so a caller's setVisible(true) blocks until the dialog
    // is closed.
    super(parent, Messages.getString("AboutBox.ABOUT_INVITT"), true); //$NON-NLS-1$
    JPanel panel = new JPanel();

    panel.setLayout(new BorderLayout(3, 3));
    JPanel txt = new JPanel();

    // Zero rows with one column lets the grid grow one row per added label, in the order the
    // labels are added.
    txt.setLayout(new GridLayout(0, 1));

    String invittVersionString = Messages.getString("AboutBox.INVITT_VERSION_PHRASE"); //$NON-NLS-1$
    invittVersionString = Messages.replace(invittVersionString, "VERSION", InvittClient.VERSION); //$NON-NLS-1$ //$NON-NLS-2$
    txt.add(new JLabel(invittVersionString));

    String osVersion = Messages.getString("AboutBox.OS_VERSION_PHRASE"); //$NON-NLS-1$
    osVersion = Messages.replace(osVersion, "OS_VERSION", WindowsTrayIcon.getWindowsVersionString()); //$NON-NLS-1$
    txt.add(new JLabel(osVersion));

    String iconTrayVersion = Messages.getString("AboutBox.ICON_VERSION_PHRASE"); //$NON-NLS-1$
    // This version is a fixed literal rather than a value queried from the library, so it has to
    // be kept in step by hand.
    iconTrayVersion = Messages.replace(iconTrayVersion, "ICON_VERSION", "1.7.9b"); //$NON-NLS-1$ //$NON-NLS-2$
    txt.add(new JLabel(iconTrayVersion));

    String moreInfoString = Messages.getString("AboutBox.FOR_MORE_INFO"); //$NON-NLS-1$
    String url = Messages.getString("AboutBox.INVITT_URL"); //$NON-NLS-1$
    moreInfoString = Messages.replace(moreInfoString, "INVITT_URL", url); //$NON-NLS-1$
    JLabel lab = new JLabel(moreInfoString);

    // The blue text only marks the label as a link; the clicks are handled by the listener added
    // below.
    lab.setForeground(new Color(0, 0, 255));

    String unableToOpen = Messages.getString("AboutBox.UNABLE_TO_OPEN_BROWSER"); //$NON-NLS-1$
    // The failure text is built here with the same URL and handed to the listener, together with
    // the parent frame, for use when the link is clicked.
    unableToOpen = Messages.replace(unableToOpen, "URL", url); //$NON-NLS-1$
    lab.addMouseListener(new HelpClickedMouseListener(parent, url, unableToOpen));

    txt.add(lab);
    panel.add(txt, BorderLayout.CENTER);

    JPanel buttons = new JPanel();

    buttons.setLayout(new FlowLayout());
    JButton button = new JButton(Messages.getString("AboutBox.OK")); //$NON-NLS-1$
    // FlowLayout ignores the constraint argument, so the button just sits centred in its row.
    buttons.add(button, BorderLayout.CENTER);
    panel.add(buttons, BorderLayout.SOUTH);

    button.addActionListener(new CloseListener());
    // Without this listener the dialog would only be hidden on a title-bar close rather than
    // disposed like it is on OK.
    addWindowListener(new CloseWindowListener(this));
    panel.setBorder(new EmptyBorder(4, 4, 4, 4));
    setContentPane(panel);
    // pack sizes the dialog to its contents; positioning and showing are left to the caller.
    pack();
  }

  // ---- Event Listeners
  private static class CloseWindowListener extends WindowAdapter {

    final private AboutBox box;

    CloseWindowListener(AboutBox box) {

      this.box = box;
    }

    @Override
    public void windowClosing(WindowEvent evt) {

      box.dispose();
    }
  }

  private class CloseListener implements ActionListener {

    CloseListener() {
    }

    @Override
    public void actionPerformed(ActionEvent evt) {

      // Inside this inner class, dispose() acts on the enclosing AboutBox.
      dispose();
    }
  }
}
