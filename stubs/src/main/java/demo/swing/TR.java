/*
 * Stand-in for the tray library's demo translation table: load reads a translation file of
 * key=value lines where one exists.
 */
package demo.swing;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class TR {
	private static final Properties translations = new Properties();

	public static void load(String file) {
		try (InputStream in = new FileInputStream(file)) {
			translations.load(in);
		} catch (IOException e) {
			// no translation file: the texts stay as they are
		}
	}
}
