package com.braredex.invitt;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * A helper class for J2SE clipboard functionality. This baby is more complex than it might look in the first
 * place. It is a subclass of JPopupMenu, it listens to its own events, so it is also an ActionListener. It
 * listens to mouse events as well, thus it is also a MouseListener. As a clipboard owner it is also a
 * ClipboardOwner.
 * 
 */
public class ClipboardJTextFieldHelper extends JPopupMenu implements ActionListener, ClipboardOwner, MouseListener {

  /**
   * These icons are still null when the constructor builds the menu items, so the items appear
   * without icons.
   */
  ImageIcon ICON_EDTCUT = null;
  ImageIcon ICON_EDTCOPY = null;
  ImageIcon ICON_EDTPASTE = null;
  private JMenuItem cut; // The three menu items in the pop up menu
  private JMenuItem copy;
  private JMenuItem paste;
  private Clipboard clipboard; // A clipboard to work with
  private JTextField tf; // The text field, which has mouseclicks
  private Component component;

  /**
   * 
   * @param component -
   *        The component that dispatches the mouse events (what text field to cut, copy or paste?)
   */
  public ClipboardJTextFieldHelper(Component component) {

    this.component = component;

    // The accelerators only display the shortcut in the menu; keyboard shortcuts are handled by
    // the text field itself.
    add(cut = new JMenuItem(Messages.getString("ClipboardJTextFieldHelper.CUT"), ICON_EDTCUT)); //$NON-NLS-1$
    cut.addActionListener(this);
    cut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));

    add(copy = new JMenuItem(Messages.getString("ClipboardJTextFieldHelper.COPY"), ICON_EDTCOPY)); //$NON-NLS-1$
    copy.addActionListener(this);
    copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));

    add(paste = new JMenuItem(Messages.getString("ClipboardJTextFieldHelper.PASTE"), ICON_EDTPASTE)); //$NON-NLS-1$
    paste.addActionListener(this);
    paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    // The popup only appears on a click with the third mouse button, not on press or release.
    if (e.getButton() == MouseEvent.BUTTON3) {
      show(component, e);
    }
  }

  @Override
  public void mouseEntered(MouseEvent e) {}

  @Override
  public void mouseExited(MouseEvent e) {}

  @Override
  public void mousePressed(MouseEvent e) {}

  @Override
  public void mouseReleased(MouseEvent e) {}

  @Override
  public void actionPerformed(ActionEvent e) {

    if (e.getSource() == cut) {

      // Copies the selection even for read-only fields; only the text removal depends on
      // editability.
      setClip(tf.getSelectedText());
      if (tf.isEditable()) {
        String str = tf.getText(); // Make a backup of the text before we cut

        int start = tf.getSelectionStart(); // Get the start position of the selection
        int end = tf.getSelectionEnd(); // Get the end position of the selection
        // Removing the range between start and end and putting the caret at start matches a normal
        // cut; with no selection start equals end and the text stays the same.
        tf.setText(str.substring(0, start) + str.substring(end, str.length()));

        // Set the text to be everything outside selection area
        tf.setCaretPosition( // Make the caret position set on
        start); // the start of the selection

      }
    } else if (e.getSource() == copy) {
      setClip(tf.getSelectedText());
    } else if (e.getSource() == paste) {
      if (tf.isEditable()) {
        String clip = getClip(); // Get text from clipboard
        if (clip != null && clip.length() > 0) {
          String str = tf.getText(); // Backup original text

          int start = 0;
          int end = 0;
          // Without a selection, the clip is inserted at the caret; otherwise it replaces the
          // selected range.
          if (tf.getSelectedText() == null || tf.getSelectedText().length() <= 0) {
            start = tf.getCaretPosition();
            // No selected text, use caret position
            end = start;
          } else {
            start = tf.getSelectionStart();
            end = tf.getSelectionEnd();
          }
          // The caret goes right after the inserted text, e.g. pasting "xy" at position 3 puts it
          // at 5.
          int newPos = (str.substring(0, start) + clip).length();
          str = str.substring(0, start) + clip + str.substring(end);
          tf.setText(str);

          tf.setCaretPosition( // set caret after pasted text
          newPos);
        }
      }
    } else {
      // Only the three menu items register this listener, so any other source is unexpected.
      throw new IllegalArgumentException();
    }
  }

  /**
   * Shows the clipboard popup using the text field under mouse as data supplier. Don't forget to enable
   * mouseclicks on the component using ClipboardJTextFieldHelper by calling <code>addMouseListener</code>.
   * 
   * @param cx -
   *        The component the popup is shown for; only text fields are handled.
   * @param e -
   *        The mouse event you get in <code>mouseClicked</code> method.
   */
  public void show(Component cx, MouseEvent e) {

    // Anything other than a text field is ignored, so tf stays pointing at the last field shown.
    if ((cx instanceof JTextField)) {
      Toolkit tk = cx.getToolkit(); // Take toolkit
      if (tk != null) {
        tf = (JTextField) cx; // Make a reference to text field

        clipboard = tk.getSystemClipboard();
        if (clipboard != null) { // If clipboard is OK

          cut.setEnabled(tf.getSelectionEnd() > tf.getSelectionStart()); // Enable or disable
          copy.setEnabled(tf.getSelectionEnd() > tf.getSelectionStart()); // each menu item
          paste.setEnabled(getClip() != null && getClip().length() > 0); // depending on contents
          // Cut and paste also need an editable field.
          cut.setEnabled(cut.isEnabled() && tf.isEditable());
          paste.setEnabled(paste.isEnabled() && tf.isEditable());

          show(cx, e.getX(), e.getY()); // Show the pop up menu
        } // Using component's toolkit and pointer position
      } // One may override this for stuff like JTextPane or JEditorPane
    }
  }

  /**
   * Transfer a string to system clipboard.
   */
  void setClip(String s) {

    // A null selection leaves the clipboard untouched.
    if (s != null) {
      StringSelection contents = new StringSelection(s);
      clipboard.setContents(contents, this);
    }
  }

  @Override
  public void lostOwnership(Clipboard clipboard, Transferable contents) {
    // Only implement this in order to become a clipboard owner
  }

  /**
   * Return a string fetched from system clipboard. If there is an error, this method returns <code>null</code>
   */
  String getClip() {

    try {
      try {
        // Returns null when the clipboard holds no text flavor or reading it fails.
        Transferable contents = clipboard.getContents(this);
        if (contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
          return (String) contents.getTransferData(DataFlavor.stringFlavor);
        }
      } catch (UnsupportedFlavorException e) {}
    } catch (IOException e) {}
    return null;
  }

  /**
   * Unused private constructor; every helper needs the component whose mouse events it serves.
   */
  private ClipboardJTextFieldHelper() {}
}
