/*
 * Builds a modal dialog of instruction lines, an intro row, and four numbered steps. Each step
 * mixes plain and bold labels: an address text, the session id, the password and a button name.
 * The id and password come from the last two slash-separated parts of an http connection URL with
 * enough parts, and otherwise from quoted placeholder text. The constructor lays out and packs the
 * dialog without showing it.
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

class ExplanationBoxPhone extends JDialog {

    public ExplanationBoxPhone(JFrame parent, String connectionURL) {
        super(parent, Messages.getString("ConnectionGuide.TITLE_SPOKEN"), true);

        // First decide which sessionid/password to show in examples.
        String id = "'" + Messages.getString("InvittDetails.SESSIONID") + "'";
        String password = "'" + Messages.getString("InvittDetails.PASSWORD")
                + "'";

        // A null URL keeps the placeholders. The prefix test is case-insensitive, but the split
        // uses the unchanged string, so case is kept.
        if (connectionURL != null
                && connectionURL.toLowerCase().startsWith("http://")) {
            String[] betweenSlashes = connectionURL.split("/");
            if (betweenSlashes != null && betweenSlashes.length > 4) {
                id = betweenSlashes[betweenSlashes.length - 2];
                password = betweenSlashes[betweenSlashes.length - 1];
            }
        }

        // Now do remaining varying info.
        JPanel panel = new JPanel();
        Font ft = panel.getFont();
        // Three points above the panel default, for example 12 becomes 15. The bold fonts below
        // are derived from this one and keep its size.
        ft = ft.deriveFont((float) (ft.getSize() + 3));

        panel.setLayout(new BorderLayout(3, 3));
        JPanel txt = new JPanel();
        // One column with a row per component. The grid gives every row equal height, so empty
        // labels make blank lines and each FlowLayout row gets one line of height.
        txt.setLayout(new GridLayout(0, 1));

        addLabel(ft, txt, Messages.getString("ConnectionGuide.EMAIL_SENT"));
        addLabel(ft, txt, "");
        addLabel(ft, txt,
                Messages.getString("ConnectionGuide.SPOKEN.TELL_HOW_TO_PT1"));
        addLabel(ft, txt,
                Messages.getString("ConnectionGuide.SPOKEN.TELL_HOW_TO_PT2"));
        addLabel(ft, txt, "");

        // Intro line before the numbered steps
        JPanel text2 = new JPanel();
        // This single FlowLayout, left-aligned with zero gaps, is reused by the intro row and all
        // four step rows. Labels in a row therefore touch, and spacing comes from the spaces added
        // to the strings.
        FlowLayout l = new FlowLayout();
        l.setHgap(0);
        l.setVgap(0);
        l.setAlignment(FlowLayout.LEFT);
        text2.setLayout(l);
        addLabel(ft, text2, Messages
                .getString("ConnectionGuide.SPOKEN.SAY_THE_FOLLOWING")
                + " ");
        addLabel(ft, text2, Messages
                .getString("ConnectionGuide.SPOKEN.TO_YOUR_CONTACT"));
        txt.add(text2);

        // Ligne 1:
        text2 = new JPanel();
        text2.setLayout(l);
        addLabel(ft, text2, "  1) "
                + Messages.getString("ConnectionGuide.SPOKEN.GO_TO"));
        // The bold address text is padded with a space on each side here. The labels around it
        // carry no spaces of their own, so this padding is what separates the words.
        addLabel(ft.deriveFont(Font.BOLD), text2, " "
                + Messages.getString("AboutBox.INVITT_URL") + " ");
        addLabel(ft, text2,
                Messages.getString("ConnectionGuide.SPOKEN.WITH_YOUR_BROWSER"));
        txt.add(text2);

        // Ligne 2:
        text2 = new JPanel();
        text2.setLayout(l);
        addLabel(ft, text2, "  2) "
                + Messages.getString("ConnectinoGuide.SPOKEN.AT_TOP_OF_PAGE")
                + " ");
        // The id is bold and unquoted when it came from the URL, or quoted when it is the
        // placeholder.
        addLabel(ft.deriveFont(Font.BOLD), text2, id);
        addLabel(ft, text2, " "
                + Messages.getString("ConnectionGuide.SPOKEN.INTO_THE_ID_FIELD"));
        txt.add(text2);

        // Ligne 3:
        text2 = new JPanel();
        text2.setLayout(l);
        addLabel(ft, text2, "  3) "
                + Messages.getString("ConnectionGuide.SPOKEN.WRITE") + " ");
        addLabel(ft.deriveFont(Font.BOLD), text2, password);
        addLabel(ft, text2, " "
                + Messages.getString("ConnectionGuide.SPOKEN.IN_THE_PASSWORD_FIELD"));
        txt.add(text2);

        // Ligne 4:
        text2 = new JPanel();
        text2.setLayout(l);
        addLabel(ft, text2, "  4) "
                + Messages.getString("ConnectionGuide.SPOKEN.CLICK_THE") + " ");
        addLabel(ft.deriveFont(Font.BOLD), text2,
                Messages.getString("ConnectionGuide.SPOKEN.LOGIN"));
        addLabel(ft, text2, " "
                + Messages.getString("ConnectionGuide.SPOKEN.BUTTON"));
        txt.add(text2);

        addLabel(ft, txt, "");
        addLabel(ft, txt,
                Messages.getString("ConnectionGuide.SPOKEN_WHEN_CONTACT_CLICK_LOGIN"));
        addLabel(ft, txt, "");

        panel.add(txt, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.setLayout(new FlowLayout());

        // The button and the window close box both dispose the dialog, instead of the JDialog
        // default of hiding it.
        JButton b = new JButton(Messages.getString("InvittClient.CLOSE_WINDOW"));
        buttons.add(b, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        b.addActionListener(new CloseListener());
        addWindowListener(new CloseWindowListener(this));
        panel.setBorder(new EmptyBorder(4, 4, 4, 4));
        setContentPane(panel);
        pack();
    }

    /**
     * Adds one label in the given font to the panel, placed by that panel's layout.
     */
    private void addLabel(Font ft, JPanel txt, String string) {
        JLabel label = new JLabel(string);
        label.setFont(ft);
        txt.add(label);
    }

    /**
     * An inner class, so it can dispose the enclosing dialog directly.
     */
    private class CloseListener implements ActionListener {
        CloseListener() {}

        public void actionPerformed(ActionEvent evt) {
            dispose();
        }
    }

    /**
     * A static listener that keeps in owner the dialog it disposes when the window is closed.
     */
    private static class CloseWindowListener extends WindowAdapter {
        final ExplanationBoxPhone owner;

        CloseWindowListener(ExplanationBoxPhone owner) {
            this.owner = owner;
        }

        public void windowClosing(WindowEvent evt) {
            owner.dispose();
        }
    }

}
