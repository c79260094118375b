/*
 * Checks the update helpers: the renamer that swaps in a new jar, the jar creator, the upgrader's
 * start-up and the unzipper that unpacks an update. The renamer and the upgrader run in separate
 * JVMs, as they would during a real update, and the test inspects the files they leave behind. The
 * unzip test checks that a settings file already present is kept. It also checks that the jar
 * arrives under a .new name and that an entry pointing outside the target folder is refused.
 */
package com.braredex.invitt;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class UpdaterTest {

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Takes alternating entry names and texts, so an odd count fails on the missing text; the
	 * result is a whole zip in memory.
	 */
	private static byte[] zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
			zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	@Test
	public void theRenamerSwapsInTheNewJarKeepsABackupAndRunsTheCommand() throws Exception {
		File dir = Files.createTempDirectory("renamer").toFile();
		File jar = new File(dir, "invitt.jar");
		write(jar, "old");
		write(new File(dir, "invitt.jar.new"), "new");
		File restarted = new File(dir, "restarted");
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The renamer gets the jar path and then a command with its arguments, and runs in the
		// jar's folder; here the command is touch, so the restarted file shows that it ran.
		Process renamer = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), JarRenamer.class.getName(),
				jar.getPath(), "touch", restarted.getPath()).directory(dir).start();
		assertTrue(renamer.waitFor(30, TimeUnit.SECONDS));
		assertEquals("new", read(jar));
		assertFalse(new File(dir, "invitt.jar.new").exists());
		// The old jar is kept once, under a name that starts with the jar name and ".bcu-".
		File[] backups = dir.listFiles((d, name) -> name.startsWith("invitt.jar.bcu-"));
		assertEquals(1, backups.length);
		assertEquals("old", read(backups[0]));
		// The command may still be starting when the renamer exits, so the marker file is polled
		// for up to about five seconds.
		for (int i = 0; i < 50 && !restarted.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(restarted.exists());
	}

	@Test
	public void theJarCreatorPacksFilesAndClasses() throws Exception {
		File dir = Files.createTempDirectory("jar").toFile();
		File text = new File(dir, "notes.txt");
		write(text, "notes");
		File files = new File(dir, "files.jar");
		// The list holds a null and the folder itself next to the text file; the jar still ends up
		// with exactly two entries, notes.txt among them.
		JarCreator.createJarArchive(files, new File[] { text, null, dir });
		JarFile jar = new JarFile(files);
		assertNotNull(jar.getEntry("notes.txt"));
		assertEquals(2, jar.size());
		jar.close();

		// A target whose parent folder does not exist makes the method return false instead of
		// throwing.
		assertFalse(JarCreator.createJarArchive(new File(dir, "missing/files.jar"), new File[] { text }));

		File classes = new File(dir, "classes.jar");
		// The class overload stores each class file under its package path.
		assertTrue(JarCreator.createJarArchive(classes, JarRenamer.class));
		jar = new JarFile(classes);
		assertNotNull(jar.getEntry("com/braredex/invitt/JarRenamer.class"));
		jar.close();
	}

	@Test
	public void theUpgraderWithoutANewJarLaunchesNoRenamer() throws Exception {
		// The compiled classes folder of the code under test; a rename.jar next to it would mean
		// the upgrader had prepared a renamer.
		File classes = new File(JarUpgrader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File renameJar = new File(classes.getParentFile(), "rename.jar");
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Only the classes folder is on the class path and no new jar is present, so the upgrader
		// should find nothing to install.
		Process upgrader = new ProcessBuilder(java, "-cp", classes.getPath(), JarUpgrader.class.getName()).start();
		assertTrue(upgrader.waitFor(30, TimeUnit.SECONDS));
		assertFalse(renameJar.exists());
	}

	@Test
	public void unzipWritesTheUpdateButNeverTheSettings() throws Exception {
		File dir = Files.createTempDirectory("update").toFile();
		write(new File(dir, "invitt.cfg"), "mine");
		// The settings entry is skipped because the file already exists. The jar entry is written
		// as INVITT.JAR.new beside the running one, and other entries keep their paths, creating
		// subfolders.
		Unzip.unzipStream(dir.getPath(), new ByteArrayInputStream(
				zip("invitt.cfg", "theirs", "INVITT.JAR", "jar", "pages/help.html", "help")));
		assertEquals("mine", read(new File(dir, "invitt.cfg")));
		assertEquals("jar", read(new File(dir, "INVITT.JAR.new")));
		assertFalse(new File(dir, "INVITT.JAR").exists());
		assertEquals("help", read(new File(dir, "pages/help.html")));

		try {
			// "../outside.txt" resolves to the target's parent folder; unzipping must throw
			// IOException and write nothing there.
			Unzip.unzipStream(dir.getPath(), new ByteArrayInputStream(zip("../outside.txt", "x")));
			fail("an entry outside the folder was written");
		} catch (IOException e) {
			assertFalse(new File(dir.getParentFile(), "outside.txt").exists());
		}
	}
}
