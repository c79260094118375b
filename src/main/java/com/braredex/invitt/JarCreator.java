package com.braredex.invitt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Class that can produce new JAR archives (input: User defined files, output:
 * JAR file).
 */

public class JarCreator {

  // Constants
  // buffer size
  public static int BUFFER_SIZE = 10240;
  // Debugging
  public static final boolean debugging = false;

  /**
   * Main routine. Running this method creates a new JAR archive file.
   * 
   * @param archiveFile  The JAR File to be created.
   * @param tobeJared    A list of files to be placed in the JAR archive.
   * @return  false if the archive could not be written or any file entry failed
   */
  public static boolean createJarArchive(File archiveFile, File[] tobeJared) {
    boolean success = true;
    // Open archive file
    try (FileOutputStream stream = new FileOutputStream(archiveFile);
        // Writes an empty manifest first; the entries follow in array order.
        JarOutputStream out = new JarOutputStream(stream, new Manifest())) {
      for (int i = 0; i < tobeJared.length; i++) {
        // Null, missing and directory entries are skipped. Entries are stored by file name only,
        // so two files with the same name collide.
        if (tobeJared[i] == null || !tobeJared[i].exists()
            || tobeJared[i].isDirectory())
          continue; // Skip in this case
        String name = tobeJared[i].getName();
        FileInputStream in = new FileInputStream(tobeJared[i]);
        long creationTime = tobeJared[i].lastModified();
        success = addJarEntry(out, name, in, creationTime) && success;
      }
    } catch (Exception e) {
      success = false;
    }
    return success;
  }

  /**
   * Returns false if the archive could not be written or any class entry failed.
   */
  public static boolean createJarArchive(File archiveFile, Class tobeJared) {
    return createJarArchive(archiveFile, new Class[] { tobeJared });
  }

  /**
   * Creates a new JAR archive file containing the class files of the given classes.
   * 
   * @param archiveFile  The JAR File to be created.
   * @param tobeJared    A list of classes to be placed in the JAR archive.
   * @return  flag determining if it was a success or a failure
   */
  public static boolean createJarArchive(File archiveFile, Class[] tobeJared) {
    boolean success = true;
    // Open archive file
    try (FileOutputStream stream = new FileOutputStream(archiveFile);
        JarOutputStream out = new JarOutputStream(stream, new Manifest())) {
      for (int i = 0; i < tobeJared.length; i++) {
        if (tobeJared[i] == null)
          continue; // Skip in this case
        // Converts a class name into its jar path; "a.b.C" becomes "a/b/C.class".
        String name = tobeJared[i].getName().replace('.','/')+".class";
        // The lookup uses the simple file name relative to the class's own package.
        InputStream in = tobeJared[i].getResourceAsStream(name.substring(name.lastIndexOf('/')+1));
        long creationTime = System.currentTimeMillis();

        // A failed entry makes the result false; the later classes still get their entries.
        success = addJarEntry(out, name, in, creationTime) && success;
      }
    } catch (Exception e) {
      success = false;
    }
    return success;
  }

  /**
   * Adds a new file to a given JarOutputStream.
   * @param out
   * @param name
   * @param in
   * @param creationTime
   * @return true if the entry was written
   * @throws IOException
   */
  private static boolean addJarEntry(JarOutputStream out, String name, InputStream in, long creationTime) throws IOException {
    // Returns false on any error, including a null stream when the class file resource is missing.
    boolean success = true;
    try
    {
      JarEntry jarAdd = new JarEntry(name);
      jarAdd.setTime(creationTime);
      out.putNextEntry(jarAdd);
      // Write file to archive
      final byte[] buffer = new byte[BUFFER_SIZE];
      while (true) {
        int nRead = in.read(buffer, 0, buffer.length);
        // A read of 0 also ends the copy.
        if (nRead <= 0)
          break;
        out.write(buffer, 0, nRead);
      }

    }
    catch (Exception ex){
      success = false;
    }
    finally {
      if (in != null)
        in.close();
    }
    return success;
  }

}
