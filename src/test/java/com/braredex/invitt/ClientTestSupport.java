package com.braredex.invitt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.jeans.trayicon.WindowsTrayIcon;

/**
 * Starts the client as its main does, in a fresh user home and temporary folder, and reads and
 * closes the dialogs it opens.
 */
class ClientTestSupport {
	static File home;
	/**
	 * Frames from earlier starts stay in Frame.getFrames after dispose; client skips them.
	 */
	private static final List<Frame> earlier = new ArrayList<Frame>();
	/** Waiting for it lets what the event thread has queued before it run first. */
	private static final Runnable NOTHING = new Runnable() {
		public void run() {
		}
	};

	/** Runs main on its own thread, so that a modal dialog it opens can be read and closed. */
	static Thread startAsync(final String... args) throws Exception {
		// Disposes earlier windows so their dialogs and frames are not taken for the new ones.
		for (Frame frame : Frame.getFrames()) {
			earlier.add(frame);
			frame.dispose();
		}
		WindowsTrayIcon.cleanUp();
		home = Files.createTempDirectory("home").toFile();
		// Points the settings file into the fresh folder that settings reads from.
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.io.tmpdir", Files.createTempDirectory("tmp").toString());
		Thread thread = new Thread(new Runnable() {
			public void run() {
				InvittClient.main(args);
			}
		});
		thread.start();
		return thread;
	}

	static InvittClient start(String... args) throws Exception {
		Thread thread = startAsync(args);
		// If main blocks, the join gives up after 20 seconds and the test goes on.
		thread.join(20000);
		InvittClient client = client();
		// the invoking link is processed on a thread of its own
		for (int i = 0; i < 200 && client.getModel().getValue("URLToProcess") != null; i++) {
			Thread.sleep(50);
		}
		return client;
	}

	static InvittClient client() {
		InvittClient found = null;
		for (Frame frame : Frame.getFrames()) {
			// When several frames match, the last one wins.
			if (frame instanceof InvittClient && !earlier.contains(frame)) {
				found = (InvittClient) frame;
			}
		}
		return found;
	}

	/** Waits for a dialog to show, returns all its texts and closes it. */
	static String awaitDialog() throws Exception {
		// Polls for at most 200 x 50 ms = 10 seconds.
		for (int i = 0; i < 200; i++) {
			for (final Window window : Window.getWindows()) {
				if (window instanceof Dialog && window.isShowing()) {
					// a page in the dialog loads in the background
					Thread.sleep(500);
					final String[] text = new String[1];
					// Reading and disposing run on the event thread, where Swing components must
					// be touched.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							text[0] = texts(window);
						}
					});
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							window.dispose();
						}
					});
					// lets the code that opened the dialog go on before the test looks again
					Thread.sleep(300);
					// Waits until events queued by the dispose have run.
					onEdt(NOTHING);
					return text[0];
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog was shown");
	}

	static String texts(Component component) {
		StringBuilder text = new StringBuilder();
		// A null text is appended as "null"; other components add no text but their children are
		// still walked.
		if (component instanceof JLabel) {
			text.append(((JLabel) component).getText()).append('\n');
		} else if (component instanceof AbstractButton) {
			text.append(((AbstractButton) component).getText()).append('\n');
		} else if (component instanceof JTextComponent) {
			text.append(((JTextComponent) component).getText()).append('\n');
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				text.append(texts(child));
			}
		}
		return text.toString();
	}

	/** All components of the given type under root whose text is the given one. */
	static <T extends Component> List<T> find(Component root, Class<T> type, String text) {
		List<T> found = new ArrayList<T>();
		// Matches only when the component's first line is exactly text; a container of the type
		// also matches when its first descendant carries it.
		if (type.isInstance(root) && (text == null || texts(root).startsWith(text + "\n"))) {
			found.add(type.cast(root));
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				found.addAll(find(child, type, text));
			}
		}
		return found;
	}

	/** Runs a click on the event thread without waiting, since it may open a modal dialog. */
	static void click(final AbstractButton button) {
		// The test thread must not block on a modal dialog doClick may open.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/** Presses the first mouse button on a component; a modal dialog it opens stays open. */
	static void press(final Component component) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
						InputEvent.BUTTON1_DOWN_MASK, 1, 1, 1, false, MouseEvent.BUTTON1));
			}
		});
		// Returns after the press has been handled; an opened modal dialog keeps serving the
		// queue, so this does not hang.
		onEdt(NOTHING);
	}

	static void onEdt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	static Object field(Object owner, String name) throws Exception {
		// Only fields declared on the runtime class itself, not inherited ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static String settings() throws Exception {
		// Throws if the settings file has not been written yet.
		return new String(Files.readAllBytes(new File(home, "invitt.cfg").toPath()), "UTF-8");
	}
}
