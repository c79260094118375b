/*
 * Builds a modal dialog of instruction lines followed by the connection URL in a read-only text
 * field, so the link can be selected and copied. When no URL is given, the field holds a message
 * text instead. The constructor lays out and packs the dialog without showing it. The close button
 * and the window close box both dispose it.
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

class ExplanationBoxIM extends JDialog {

    public ExplanationBoxIM(JFrame parent, String connectionURL) {
        super(parent, Messages.getString("ConnectionGuide.TITLE_IM"), true);

        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(4, 4, 4, 4));

        Font ft = panel.getFont();
        // The text is three points above the panel default, for example 12 becomes 15. The same
        // font is used for the labels and the link field.
        ft = ft.deriveFont((float) (ft.getSize() + 3));

        panel.setLayout(new BorderLayout(3, 3));
        JPanel txt = new JPanel();
        // A single column that grows by one row per component. Empty labels give blank rows of
        // equal height around the link field.
        txt.setLayout(new GridLayout(0, 1));

        addLabel(ft, txt, Messages.getString("ConnectionGuide.EMAIL_SENT"));
        addLabel(ft, txt, "");
        addLabel(ft, txt,
                Messages.getString("ConnectionGuide.IM.COPY_LINK_BELOW_PT1"));
        addLabel(ft, txt,
                Messages.getString("ConnectionGuide.IM.COPY_LINK_BELOW_PT2"));
        addLabel(ft, txt,
                Messages.getString("ConnectionGuide.IM.COPY_LINK_BELOW_PT3"));
        addLabel(ft, txt, "");
        // Only null triggers the fallback message; an empty string is placed in the field as it
        // is.
        if (connectionURL != null)
            addTextField(ft, txt, connectionURL);
        else
            addTextField(ft, txt,
                    Messages.getString("ConnectionGuide.IM.NO_ACTIVE_LINK"));
        addLabel(ft, txt, "");
        addLabel(ft, txt,
                Messages.getString("ConnectionGuide.IM.WHEN_CONTACT_CLICKS_LINK"));
        addLabel(ft, txt, "");

        panel.add(txt, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.setLayout(new FlowLayout());

        JButton b = new JButton(Messages.getString("InvittClient.CLOSE_WINDOW"));
        buttons.add(b, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        b.addActionListener(new CloseListener());
        addWindowListener(new CloseWindowListener(this));
        setContentPane(panel);
        pack();
    }

    private void addLabel(Font ft, JPanel txt, String string) {
        JLabel label = new JLabel(string);
        label.setFont(ft);
        txt.add(label);
    }

    /**
     * The field is set read-only so its text can be selected but not altered. It is also handed to
     * a ClipboardJTextFieldHelper registered as its mouse listener. Like each label, it fills one
     * full-width grid row.
     */
    private void addTextField(Font ft, JPanel txt, String string) {
        JTextField textField = new JTextField(string);
        textField.addMouseListener(new ClipboardJTextFieldHelper(textField));
        textField.setFont(ft);
        textField.setEditable(false);
        txt.add(textField);
    }

    /**
     * An inner class, so dispose acts on the enclosing dialog.
     */
    private class CloseListener implements ActionListener {
        CloseListener() {}

        public void actionPerformed(ActionEvent evt) {
            dispose();
        }
    }

    /**
     * A static listener holding in owner the dialog to dispose on a window-close request,
     * replacing the JDialog default of hiding.
     */
    private static class CloseWindowListener extends WindowAdapter {
        final ExplanationBoxIM owner;

        CloseWindowListener(ExplanationBoxIM owner) {
            this.owner = owner;
        }

        public void windowClosing(WindowEvent evt) {
            owner.dispose();
        }
    }
}
