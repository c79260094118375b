/*
 * Provides a non-modal frame for composing a balloon message and showing it from one of four tray
 * icons owned by InvittClient. The fields hold the input controls. When the button is clicked, the
 * listener reads them into an icon index, a flag word and a timeout, then calls showBalloon on the
 * icon that getTrayIcon returns. updateButtons greys out icon choices whose tray icon is not
 * visible. Closing only hides the frame, so the same instance keeps its entries for the next time
 * it is shown.
 */
package com.braredex.invitt;

import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * A window to show balloon messages. Demonstrates how to show a balloon message with icons and title.
 * 
 */
class BalloonBox extends JFrame {

  /**
   * Source of the tray icons, looked up by index 0 to 3 both here and in the listener.
   */
  InvittClient m_Parent;
  JRadioButton m_Duke;
  JRadioButton m_Printer;
  JRadioButton m_MSDOS;
  JRadioButton m_France;
  JRadioButton m_Info;
  JRadioButton m_Warning;
  JRadioButton m_Error;
  JRadioButton m_None;
  JTextField m_Title;
  JTextField m_Message;
  JTextField m_Time;
  JCheckBox m_Sound;
  JCheckBox m_Unicode;

  public BalloonBox(InvittClient parent) {

    super("TrayIcon Balloon"); //$NON-NLS-1$
    m_Parent = parent;
    JPanel panel = new JPanel();

    panel.setLayout(new BorderLayout(3, 3));
    JPanel select = new JPanel();

    select.setLayout(new BorderLayout(3, 3));

    JPanel p1 = new JPanel();
    ButtonGroup g1 = new ButtonGroup();

    p1.setLayout(new GridLayout(0, 1));
    // The order Duke, Printer, MS-DOS, France matches the tray icon indices 0, 1, 2 and 3 used in
    // updateButtons and actionPerformed.
    p1.add(m_Duke = new JRadioButton("Duke")); //$NON-NLS-1$
    p1.add(m_Printer = new JRadioButton("Printer")); //$NON-NLS-1$
    p1.add(m_MSDOS = new JRadioButton("MS-DOS")); //$NON-NLS-1$
    p1.add(m_France = new JRadioButton("France")); //$NON-NLS-1$
    // Preselecting one button in each group means every group has a selection from the start.
    m_Duke.setSelected(true);
    g1.add(m_Duke);
    g1.add(m_Printer);
    g1.add(m_MSDOS);
    g1.add(m_France);
    select.add(p1, BorderLayout.WEST);

    JPanel p2 = new JPanel();
    ButtonGroup g2 = new ButtonGroup();

    p2.setLayout(new GridLayout(0, 1));
    p2.add(m_Info = new JRadioButton("Info")); //$NON-NLS-1$
    p2.add(m_Warning = new JRadioButton("Warning")); //$NON-NLS-1$
    p2.add(m_Error = new JRadioButton("Error")); //$NON-NLS-1$
    p2.add(m_None = new JRadioButton("None")); //$NON-NLS-1$
    m_Info.setSelected(true);
    g2.add(m_Info);
    g2.add(m_Warning);
    g2.add(m_Error);
    g2.add(m_None);
    select.add(p2, BorderLayout.EAST);

    select.add(m_Sound = new JCheckBox("Sound"), BorderLayout.NORTH); //$NON-NLS-1$
    select.add(m_Unicode = new JCheckBox("Unicode Conversion"), BorderLayout.SOUTH); //$NON-NLS-1$
    // The checkbox's initial tick and whether it can be changed both come from library queries;
    // its value is later passed to enableUnicodeConversion(2, ...).
    m_Unicode.setSelected(WindowsTrayIcon.hasUnicodeConversion(2));
    m_Unicode.setEnabled(WindowsTrayIcon.hasUnicodeConversion(1));
    m_Sound.setSelected(true);

    JPanel p3 = new JPanel();

    p3.setLayout(new GridLayout(0, 1));
    p3.add(new JLabel("Title:")); //$NON-NLS-1$
    p3.add(new JLabel("Message:")); //$NON-NLS-1$
    p3.add(new JLabel("Time:")); //$NON-NLS-1$
    JPanel p4 = new JPanel();

    p4.setLayout(new GridLayout(0, 1));
    p4.add(m_Title = new JTextField(25));
    p4.add(m_Message = new JTextField(25));
    p4.add(m_Time = new JTextField(25));
    m_Title.setText("WindowsTrayIcon"); //$NON-NLS-1$
    m_Message.setText("Hello World!"); //$NON-NLS-1$
    // This default matches the 10000 fallback the listener uses when the text does not parse.
    m_Time.setText("10000"); //$NON-NLS-1$
    JPanel p5 = new JPanel();

    p5.setLayout(new BorderLayout(3, 3));
    p5.add(p3, BorderLayout.WEST);
    p5.add(p4, BorderLayout.EAST);
    panel.add(p5, BorderLayout.NORTH);

    JPanel p6 = new JPanel();

    p6.setLayout(new BorderLayout(3, 3));

    p6.add(select, BorderLayout.NORTH);

    JPanel buttons = new JPanel();

    buttons.setLayout(new FlowLayout());
    JButton button = new JButton("Show Balloon", new ImageIcon(InvittClient.loadImage("Balloon.gif"))); //$NON-NLS-1$ //$NON-NLS-2$
    buttons.add(button, BorderLayout.CENTER);
    p6.add(buttons, BorderLayout.SOUTH);
    panel.add(p6, BorderLayout.SOUTH);

    button.addActionListener(new BalloonListener());
    addWindowListener(new CloseWindowListener(this));
    panel.setBorder(new EmptyBorder(4, 4, 4, 4));
    setContentPane(panel);
    pack();
  }

  /**
   * Call after showing or hiding tray icons; each radio button is enabled only while the icon at
   * its index is visible.
   */
  public void updateButtons() {

    m_Duke.setEnabled(m_Parent.getTrayIcon(0).isVisible());
    m_Printer.setEnabled(m_Parent.getTrayIcon(1).isVisible());
    m_MSDOS.setEnabled(m_Parent.getTrayIcon(2).isVisible());
    m_France.setEnabled(m_Parent.getTrayIcon(3).isVisible());
  }

  // ---- Event Listeners
  private class BalloonListener implements ActionListener {

    BalloonListener() {

    }

    @Override
    public void actionPerformed(ActionEvent evt) {

      // These defaults apply when no later branch matches: icon 0 and flag 0. For example, with
      // None selected the flag word starts at 0.
      int icon = 0;
      int flags = 0;
      int timeout = 10000;
      boolean unicode_cnv = false;

      // The checks are independent ifs; because each ButtonGroup is exclusive, at most one of them
      // matches.
      if (m_Printer.isSelected()) {
        icon = 1;
      }
      if (m_MSDOS.isSelected()) {
        icon = 2;
      }
      if (m_France.isSelected()) {
        icon = 3;
      }
      // balloon icon flags: 1 = info, 2 = warning, 3 = error
      if (m_Info.isSelected()) {
        flags = 1;
      }
      if (m_Warning.isSelected()) {
        flags = 2;
      }
      if (m_Error.isSelected()) {
        flags = 3;
      }
      // 0x10 suppresses the balloon sound
      if (!m_Sound.isSelected()) {
        // Example: Warning with Sound unticked gives 2 | 0x10 = 0x12.
        flags |= 0x10;
      }
      if (m_Unicode.isSelected()) {
        unicode_cnv = true;
      }
      try {
        // Text that does not parse, such as "abc" or an empty field, leaves timeout at 10000; any
        // integer that does parse is used unchanged.
        timeout = Integer.parseInt(m_Time.getText());
      } catch (NumberFormatException e) {}
      String title = m_Title.getText();
      String message = m_Message.getText();
      WindowsTrayIcon ticon = m_Parent.getTrayIcon(icon);

      try {
        // The Unicode setting is applied just before each balloon, so it always follows the
        // current checkbox state.
        WindowsTrayIcon.enableUnicodeConversion(2, unicode_cnv);
        ticon.showBalloon(message, title, timeout, flags);
      } catch (TrayIconException e) {
        // A failure is only printed to the console, and the frame stays open for another try.
        System.out.println("Error showing balloon message"); //$NON-NLS-1$
      }
    }
  }

  // ---- Event Listeners
  private static class CloseWindowListener extends WindowAdapter {

    final private BalloonBox box;

    CloseWindowListener(BalloonBox box) {

      this.box = box;
    }

    @Override
    public void windowClosing(WindowEvent evt) {

      // Hiding instead of disposing keeps this instance and its field values ready to be shown
      // again.
      box.setVisible(false);
    }
  }
}
