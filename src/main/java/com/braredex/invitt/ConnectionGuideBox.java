/*
 * Shows a modal dialog with three buttons, each opening a guide that explains how to pass the
 * connection URL on by e-mail, instant messaging or phone. Each guide is a separate dialog built
 * from the stored parent frame and URL, then centred with InvittClient.centerDialog. Labels and
 * buttons share a font three points larger than the panel default and are stacked in a one-column
 * grid. The Close button and the title-bar close both dispose the dialog. start() can instead show
 * it on a new thread.
 */
package com.braredex.invitt;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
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
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * A dialog that lets the user pick a guide for passing on the connection URL by e-mail, instant messaging or
 * phone.
 * 
 */
class ConnectionGuideBox extends JDialog implements Runnable {

  /**
   * The guide dialogs use this frame as their owner, not this dialog.
   */
  private JFrame parent = null;
  /**
   * The inner listener classes read this field when they build a guide.
   */
  private String connectionURL = null;

  public ConnectionGuideBox(JFrame parent, final String connectionURL) {

    super(parent, Messages.getString("ConnectionGuide.TITLE"), true); //$NON-NLS-1$

    this.parent = parent;
    this.connectionURL = connectionURL;

    JPanel panel = new JPanel();
    panel.setBorder(new EmptyBorder(4, 4, 4, 4));

    Font ft = panel.getFont();

    // Example: a 12-point default font becomes 15 points.
    ft = ft.deriveFont(ft.getSize() + 3f);

    panel.setLayout(new BorderLayout(3, 3));
    JPanel txt = new JPanel();
    txt.setLayout(new GridLayout(0, 1));

    addLabel(ft, txt, Messages.getString("ConnectionGuide.OPTIONS_QUESTION")); //$NON-NLS-1$

    // Empty labels act as spacer rows, one grid row each.
    addLabel(ft, txt, ""); //$NON-NLS-1$

    // The order of the calls fixes the row order: e-mail, then IM, then phone.
    addButton(ft, txt, Messages.getString("ConnectionGuide.TITLE_EMAIL_GUIDE"), new EmailExplanationListener()); //$NON-NLS-1$

    addButton(ft, txt, Messages.getString("ConnectionGuide.TITLE_IM"), new IMExplanationListener()); //$NON-NLS-1$

    addButton(ft, txt, Messages.getString("ConnectionGuide.TITLE_SPOKEN"), new PhoneExplanationListener()); //$NON-NLS-1$

    addLabel(ft, txt, ""); //$NON-NLS-1$

    panel.add(txt, BorderLayout.CENTER);

    JPanel buttons = new JPanel();

    buttons.setLayout(new FlowLayout());
    JButton button = new JButton(Messages.getString("InvittClient.CLOSE_WINDOW")); //$NON-NLS-1$
    buttons.add(button, BorderLayout.CENTER);

    panel.add(buttons, BorderLayout.SOUTH);

    button.addActionListener(new CloseListener());
    addWindowListener(new CloseWindowListener(this));

    setContentPane(panel);
    pack();
  }

  /**
   * Applies the enlarged font and appends the button to the grid, so rows appear in call order.
   */
  private void addButton(Font ft, JPanel txt, String string, ActionListener listener) {
    JButton button = new JButton(string);
    button.addActionListener(listener);
    button.setFont(ft);
    txt.add(button);
  }

  private void addLabel(Font ft, JPanel txt, String string) {
    JLabel label = new JLabel(string);
    label.setFont(ft);
    txt.add(label);
  }

  /**
   * The field cannot be edited, but its text can still be selected.
   */
  private void addTextField(Font ft, JPanel txt, String string) {
    JTextField textField = new JTextField(string);
    textField.setFont(ft);
    textField.setEditable(false);
    txt.add(textField);
  }

  // ---- Event Listeners
  private static class CloseWindowListener extends WindowAdapter {

    final private ConnectionGuideBox box;

    CloseWindowListener(ConnectionGuideBox box) {

      this.box = box;
    }

    public void windowClosing(WindowEvent evt) {

      box.dispose();
    }
  }

  private class CloseListener implements ActionListener {

    CloseListener() {
    }

    public void actionPerformed(ActionEvent evt) {

      // Inside this inner class, dispose() acts on the enclosing dialog.
      dispose();
    }
  }

  public class IMExplanationListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      ExplanationBoxIM box = new ExplanationBoxIM(parent, connectionURL);

      // Centring happens before setVisible, since the dialog has to be placed before it appears.
      InvittClient.centerDialog(box);
      box.setVisible(true);
    }
  }

  public class PhoneExplanationListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      ExplanationBoxPhone box = new ExplanationBoxPhone(parent, connectionURL);
      InvittClient.centerDialog(box);
      box.setVisible(true);
    }
  }

  public class EmailExplanationListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      ExplanationBoxEmail box = new ExplanationBoxEmail(parent, connectionURL);
      InvittClient.centerDialog(box);
      box.setVisible(true);
    }
  }

  /* Methods required by the Runnable interface */
  public void run() {
    // Because the dialog is modal, show() blocks the thread that runs it until the dialog closes;
    // with start(), that is the new thread rather than the caller.
    show();
  }

  public void start() {
    // A new thread is created on each call, so calling start() again runs show() again on another
    // thread.
    Thread th = new Thread(this);
    th.start();
  }
}
