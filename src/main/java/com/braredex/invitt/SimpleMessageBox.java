/*
 * Displays a modal dialog with a message and a single OK button, splitting the message on newlines
 * into one label per line. Both the OK button and the window's close box dispose the dialog. The
 * static show method builds the box, centers it on the screen and then blocks in setVisible until
 * the box is disposed, because the dialog is modal.
 */
package com.braredex.invitt;

import com.braredex.invitt.portforward.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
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

class SimpleMessageBox extends JDialog
{
    /**
     * Always returns 0, so callers get no sign of how the box was closed.
     */
    public static int show(JFrame parent, String heading, String message)
    {
        SimpleMessageBox mb = new SimpleMessageBox(parent, heading, message);
        //~ Center window on screen. It is already packed in createLayout, so its size is known.
        Dimension dialogSize = mb.getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Example: a 300x100 dialog on a 1920x1080 screen is placed at (810, 490), putting its
        // center on the screen's center.
        mb.setLocation(screenSize.width / 2 - dialogSize.width / 2,
                screenSize.height / 2 - dialogSize.height / 2);
        mb.pack();
        mb.setVisible(true);
        return 0;
    }

    public SimpleMessageBox(JFrame parent)
    {
        this(parent, "", "");
    }

    public SimpleMessageBox(JFrame parent, String heading, String message)
    {
        super(parent, heading, true);
        createLayout(message);
    }

    private void createLayout(String message)
    {
        JPanel panel = new JPanel();

        panel.setLayout(new BorderLayout(3, 3));
        JPanel txt = new JPanel();
        // GridLayout(0, 1) allows any number of rows in one column, so each line of the message
        // gets its own row; "a\nb" gives two labels.
        txt.setLayout(new GridLayout(0, 1));

        String[] messages = Util.split(message, "\n");
        for (int i = 0; i < messages.length; i++)
            txt.add(new JLabel(messages[i]));

        panel.add(txt, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        buttons.setLayout(new FlowLayout());
        JButton button = new JButton(Messages.getString("MessageBox.OK")); //$NON-NLS-1$
        buttons.add(button, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        button.addActionListener(new CloseListener());
        // Closing from the window frame disposes the box the same way the OK button does.
        addWindowListener(new CloseWindowListener(this));
        panel.setBorder(new EmptyBorder(4, 4, 4, 4));
        setContentPane(panel);
        pack();
    }

    private class CloseListener implements ActionListener
    {
        CloseListener()
        {

        }

        public void actionPerformed(ActionEvent evt)
        {
            dispose();
        }
    }

    private static class CloseWindowListener extends WindowAdapter
    {
        final SimpleMessageBox box;

        CloseWindowListener(SimpleMessageBox box)
        {
            this.box = box;
        }

        public void windowClosing(WindowEvent evt)
        {
            box.dispose();
        }
    }
}
