/*
 * Builds a modal dialog of explanatory text lines and four numbered steps, with the session id and
 * password shown in bold in steps 2 and 3. These two values come from the last two slash-separated
 * parts of the connection URL when it is a long enough http URL. Otherwise the bold text is the
 * quoted placeholder text. The constructor only lays out and packs the dialog, so showing it is
 * left to the caller.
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

class ConnectionURLExplanationBox extends JDialog {

    public ConnectionURLExplanationBox(JFrame parent, String connectionURL) {
        super(parent, Messages.getString("ConnectionURLExplanation.TITLE"),
                true);

        // First decide which sessionid/password to show in examples.
        String id = "'" + Messages.getString("InvittDetails.SESSIONID") + "'";
        String password = "'" + Messages.getString("InvittDetails.PASSWORD")
                + "'";

        // A null URL keeps the placeholders. The prefix test ignores case, but the split runs on
        // the original string, so the id and password keep their case.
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
        // Every label uses this font, which is three points larger than the panel default (for
        // example 12 becomes 15). The bold variants are derived from it and keep that size.
        ft = ft.deriveFont((float) (ft.getSize() + 3));

        panel.setLayout(new BorderLayout(3, 3));
        JPanel txt = new JPanel();
        // Zero rows and one column let the grid add a row per component. All cells share one
        // height, so the empty labels act as blank lines.
        txt.setLayout(new GridLayout(0, 1));

        addLabel(ft, txt, Messages.getString("URLExplanation.INTRO"));
        addLabel(ft, txt,
                Messages.getString("URLExplanation.VALID_UNTIL_REVOKE"));
        addLabel(ft, txt, "");
        addLabel(ft, txt,
                Messages.getString("URLExplanation.YOU_CAN_COPY_PASTE"));
        addLabel(ft, txt,
                Messages.getString("URLExplanation.TYPICAL_PROGRAMS"));
        addLabel(ft, txt, "");
        addLabel(ft, txt,
                Messages.getString("URLExplanation.IF_ONLY_PHONE_THEN"));

        // Build "ligne 1"
        JPanel text2 = new JPanel();
        // One left-aligned FlowLayout with no gaps is reused for every step row, so the plain and
        // bold labels of a row sit flush. Spacing comes only from the spaces inside the strings.
        FlowLayout l = new FlowLayout();
        l.setHgap(0);
        l.setVgap(0);
        l.setAlignment(FlowLayout.LEFT);
        text2.setLayout(l);
        addLabel(ft, text2, "  1) "
                + Messages.getString("ConnectionGuide.SPOKEN.GO_TO") + " ");
        addLabel(ft.deriveFont(Font.BOLD), text2,
                Messages.getString("InvittClient.DISPLAY_URL"));
        addLabel(ft, text2, " "
                + Messages.getString("ConnectionGuide.SPOKEN.WITH_YOUR_BROWSER"));
        txt.add(text2);

        // Ligne 2:
        text2 = new JPanel();
        text2.setLayout(l);
        addLabel(ft, text2, "  2) "
                + Messages.getString("ConnectinoGuide.SPOKEN.AT_TOP_OF_PAGE")
                + " ");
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

        // The close button and the window close box both dispose the dialog, instead of the
        // JDialog default of merely hiding it.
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
     * Adds one label in the given font to the panel; where it lands is decided by that panel's
     * layout.
     */
    private void addLabel(Font ft, JPanel txt, String string) {
        JLabel label = new JLabel(string);
        label.setFont(ft);
        txt.add(label);
    }

    /**
     * An inner class, so it can call the enclosing dialog's dispose directly.
     */
    private class CloseListener implements ActionListener {
        CloseListener() {}

        public void actionPerformed(ActionEvent evt) {
            dispose();
        }
    }

    /**
     * A static listener that keeps the dialog it disposes in owner.
     */
    private static class CloseWindowListener extends WindowAdapter {
        final ConnectionURLExplanationBox owner;

        CloseWindowListener(ConnectionURLExplanationBox owner) {
            this.owner = owner;
        }

        public void windowClosing(WindowEvent evt) {
            owner.dispose();
        }
    }
}
