/*
 * Builds a window that sends a balloon message from one of the parent's tray icons. Radio groups
 * choose which of four icons to use and the message type. Check boxes set sound and Unicode
 * conversion, and text fields hold the title, the message and the display time. Pressing the
 * button makes BalloonListener read these controls, turn them into an icon index, a flag value and
 * a timeout, and call showBalloon on that icon. updateButtons enables each icon choice only while
 * the matching tray icon is visible, and closing the window only hides it.
 */
package demo.swing;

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

class BalloonBox extends JFrame {

	SwingTrayIcon m_Parent;
	JRadioButton m_Duke, m_Printer, m_MSDOS, m_France;
	JRadioButton m_Info, m_Warning, m_Error, m_None;
	JTextField m_Title, m_Message, m_Time;
	JCheckBox m_Sound, m_Unicode;

	public BalloonBox(SwingTrayIcon parent) {

		super("TrayIcon Balloon");

		m_Parent = parent;

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(3, 3));

		JPanel select = new JPanel();
		select.setLayout(new BorderLayout(3, 3));

		// Add icons
		JPanel p1 = new JPanel();
		ButtonGroup g1 = new ButtonGroup();
		p1.setLayout(new GridLayout(0, 1));
		p1.add(m_Duke = new JRadioButton("Duke"));
		p1.add(m_Printer = new JRadioButton("Printer"));
		p1.add(m_MSDOS = new JRadioButton("MS-DOS"));
		p1.add(m_France = new JRadioButton("France"));
		m_Duke.setSelected(true);
		g1.add(m_Duke);
		g1.add(m_Printer);
		g1.add(m_MSDOS);
		g1.add(m_France);
		select.add(p1, BorderLayout.WEST);

		// Add type
		JPanel p2 = new JPanel();
		ButtonGroup g2 = new ButtonGroup();
		p2.setLayout(new GridLayout(0, 1));
		p2.add(m_Info = new JRadioButton("Info"));
		p2.add(m_Warning = new JRadioButton("Warning"));
		p2.add(m_Error = new JRadioButton("Error"));
		p2.add(m_None = new JRadioButton("None"));
		m_Info.setSelected(true);
		g2.add(m_Info);
		g2.add(m_Warning);
		g2.add(m_Error);
		g2.add(m_None);
		select.add(p2, BorderLayout.EAST);
		select.add(m_Sound = new JCheckBox("Sound"), BorderLayout.NORTH);
	    select.add(m_Unicode = new JCheckBox("Unicode Conversion"), BorderLayout.SOUTH);
		// The initial tick comes from the query with argument 2, the same argument the listener
		// later passes to enableUnicodeConversion; whether the box can be changed at all comes
		// from the query with argument 1.
		m_Unicode.setSelected(WindowsTrayIcon.hasUnicodeConversion(2));
		m_Unicode.setEnabled(WindowsTrayIcon.hasUnicodeConversion(1));
		m_Sound.setSelected(true);

		// Add message information
		JPanel p3 = new JPanel();
		p3.setLayout(new GridLayout(0, 1));
		p3.add(new JLabel("Title:"));
		p3.add(new JLabel("Message:"));
		p3.add(new JLabel("Time:"));
		JPanel p4 = new JPanel();
		p4.setLayout(new GridLayout(0, 1));
		p4.add(m_Title = new JTextField(25));
		p4.add(m_Message = new JTextField(25));
		p4.add(m_Time = new JTextField(25));
		m_Title.setText("WindowsTrayIcon");
		m_Message.setText("Hello World!");
		m_Time.setText("10000");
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
		JButton button = new JButton("Show Balloon", new ImageIcon(SwingTrayIcon.loadImage("Balloon.gif")));
		buttons.add(button, BorderLayout.CENTER);
		p6.add(buttons, BorderLayout.SOUTH);
		panel.add(p6, BorderLayout.SOUTH);
		button.addActionListener(new BalloonListener());

		addWindowListener(new CloseWindowListener(this));

		panel.setBorder(new EmptyBorder(4, 4, 4, 4));
		setContentPane(panel);
		pack();
	}

	public void updateButtons() {

		// Indices 0 to 3 here must match the icon numbers BalloonListener assigns to the same
		// radio buttons.
		m_Duke.setEnabled(m_Parent.getIcon(0).isVisible());
		m_Printer.setEnabled(m_Parent.getIcon(1).isVisible());
		m_MSDOS.setEnabled(m_Parent.getIcon(2).isVisible());
		m_France.setEnabled(m_Parent.getIcon(3).isVisible());
	}

	private class BalloonListener implements ActionListener {

		BalloonListener() {
		}

		public void actionPerformed(ActionEvent evt) {

			// Each default holds until a selected radio button overrides it: Duke keeps icon 0 and
			// None keeps flags 0.
			int icon = 0;
			int flags = 0;
			int timeout = 10000;
            boolean unicode_cnv = false;

			// Add the corresponding information
			if (m_Printer.isSelected())
				icon = 1;
			if (m_MSDOS.isSelected())
				icon = 2;
			if (m_France.isSelected())
				icon = 3;
			if (m_Info.isSelected())
				flags = 1;
			if (m_Warning.isSelected())
				flags = 2;
			if (m_Error.isSelected())
				flags = 3;
			// Sound off ORs an extra bit onto the type, so Warning without sound gives 2 | 0x10 =
			// 0x12.
			if (!m_Sound.isSelected())
				flags |= 0x10;
			if (m_Unicode.isSelected())
				unicode_cnv = true;
			// If the field does not parse, the exception is ignored and timeout stays 10000; for
			// example "abc" gives 10000 and "5000" gives 5000.
			try {
				timeout = Integer.parseInt(m_Time.getText());
			} catch (NumberFormatException e) {
			}
			// Show the balloon
			String title = m_Title.getText();
			String message = m_Message.getText();
			WindowsTrayIcon ticon = m_Parent.getIcon(icon);
			try {
				// The conversion setting is applied again before every balloon, so it follows the
				// box as it is when the button is pressed.
				WindowsTrayIcon.enableUnicodeConversion(2, unicode_cnv);
				ticon.showBalloon(message, title, timeout, flags);
			} catch (TrayIconException e) {
				// A failure is only printed and the dialog stays open.
				System.out.println("Error showing balloon message");
			}
		}

	}

	/**
	 * The class is static, so it keeps its own reference to the window it hides.
	 */
	private static class CloseWindowListener extends WindowAdapter {

		final BalloonBox owner;

		CloseWindowListener(BalloonBox balloon) {
			owner = balloon;
		}

		public void windowClosing(WindowEvent evt) {
			// Hiding instead of disposing keeps the fields and selections for the next time the
			// window is shown.
			owner.setVisible(false);
		}

	}

}
