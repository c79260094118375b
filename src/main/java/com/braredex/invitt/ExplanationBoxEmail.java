/*
 * Builds a modal dialog of plain text lines, looked up through Messages, with one button at the
 * bottom that closes it. The constructor lays out and packs the dialog but does not show it. Both
 * the button and the window close box dispose the dialog.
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
import javax.swing.border.EmptyBorder;

class ExplanationBoxEmail extends JDialog {

    public ExplanationBoxEmail(JFrame parent, String connectionURL) {
        super(parent, Messages.getString("ConnectionGuide.TITLE_EMAIL_GUIDE"), true);

        JPanel panel = new JPanel();
        Font ft = panel.getFont();
        // Every line uses this font, three points above the panel default, so a size of 12 becomes
        // 15.
        ft = ft.deriveFont((float) (ft.getSize() + 3));

        panel.setLayout(new BorderLayout(3, 3));
        JPanel txt = new JPanel();
        // One column with as many rows as labels. Every row gets the same height, so the
        // empty-string labels become blank lines between the paragraphs.
        txt.setLayout(new GridLayout(0, 1));

        addLabel(ft, txt, Messages.getString("ConnectionGuide.EMAIL_SENT"));
        addLabel(ft, txt, "");
        addLabel(ft, txt,
                Messages.getString("ConnectionGuide.EMAIL.ASK_CLICK_SCREEN"));
        addLabel(ft, txt, "");
        addLabel(
                ft,
                txt,
                Messages.getString("ConnectionGuide.EMAIL.IF_EMAIL_FAILS_PHRASE_PT1"));
        addLabel(
                ft,
                txt,
                Messages.getString("ConnectionGuide.EMAIL.IF_EMAIL_FAILS_PHRASE_PT2"));
        addLabel(ft, txt, "");

        panel.add(txt, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.setLayout(new FlowLayout());

        // The button sits in its own FlowLayout panel in the south region, centred in that row.
        JButton b = new JButton(Messages.getString("InvittClient.CLOSE_WINDOW"));
        buttons.add(b, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        b.addActionListener(new CloseListener());
        // Without this listener the window close box would only hide the dialog, as JDialog does
        // by default.
        addWindowListener(new CloseWindowListener(this));
        panel.setBorder(new EmptyBorder(4, 4, 4, 4));
        setContentPane(panel);
        pack();
    }

    /**
     * Adds one label in the given font as the next row of the panel.
     */
    private void addLabel(Font ft, JPanel txt, String string) {
        JLabel label = new JLabel(string);
        label.setFont(ft);
        txt.add(label);
    }

    private class CloseListener implements ActionListener {
        CloseListener() {}

        public void actionPerformed(ActionEvent evt) {
            dispose();
        }
    }

    /**
     * A static listener that keeps in owner the dialog it disposes when the window is closed from
     * its frame.
     */
    private static class CloseWindowListener extends WindowAdapter {
        final ExplanationBoxEmail owner;

        CloseWindowListener(ExplanationBoxEmail owner) {
            this.owner = owner;
        }

        public void windowClosing(WindowEvent evt) {
            owner.dispose();
        }
    }
}
