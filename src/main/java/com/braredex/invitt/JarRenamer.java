/*
 * Runs as a separate helper process that swaps a jar for its ".new" replacement and then starts
 * the calling program again. args[0] is the jar path, and the remaining arguments form the command
 * to relaunch. It waits a second, backs up the original under a time-stamped name, moves the new
 * file into place, runs the command without waiting for it, and always ends with System.exit.
 */
package com.braredex.invitt;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class JarRenamer {

  /**
   * When false, nothing is logged and no log file is created.
   */
  private static boolean debug = false;
  public static Logger logger = null;

  public static void main(String[] args) {
    try {       
      String message = "Rename - "; //$NON-NLS-1$
      for (int i = 0; i < args.length; i++) {
        message += args[i];
        message += " "; //$NON-NLS-1$
      }      
      if (debug)
        getLogger().warning(message);
      // With no arguments, neither a rename nor a restart happens.
      if (args.length > 0) {
        // The timestamp gives each run its own backup name, for example app.jar becomes
        // app.jar.bcu- followed by the current milliseconds.
        String suffix = ".bcu-" + System.currentTimeMillis(); //$NON-NLS-1$
        String suffixNew = ".new"; //$NON-NLS-1$
        giveCallingProcessTimeToDie();
        File newFile = new File(args[0] + suffixNew);
        // Without app.jar.new, the old jar is left in place, but the restart still happens.
        if (newFile.exists()) { // kanskje overkill-sjekk         
          performRename(args, suffix, newFile);
        }
        restartCallingProgram(args);
      } else {
        if (debug)
          getLogger().warning("Illegal arguments supplied"); //$NON-NLS-1$
      }
    } finally {
      // Placed in finally so the process exits even when a step throws.
      System.exit(0);
    }
  }

  private static void giveCallingProcessTimeToDie() {
    try {
      Thread.sleep(1000);
    } catch (InterruptedException ie) {
      // godtar feil
    }
  }

  /**
   * Drops args[0] and passes the rest to exec as the command and its arguments.
   */
  private static void restartCallingProgram(String[] args) {
    try {
      String argsArray[] = new String[args.length - 1];
      System.arraycopy(args, 1, argsArray, 0, args.length - 1);
      Runtime.getRuntime().exec(argsArray);
    } catch (IOException ee) {
    }
  }

  private static void performRename(String[] args, String suffix,
                                    File newFile) {
    File originalFile = new File(args[0]);
    if (originalFile.exists() && debug) {
      getLogger().warning("Now trying to rename " + originalFile.getName()); //$NON-NLS-1$
    }
    String backupName = originalFile.getAbsolutePath() + suffix;
    // The new jar is moved into place only after the original is backed up. If the backup fails,
    // the original stays put; if the move fails, the backup is put back.
    if (originalFile.renameTo(new File(backupName))) {
      if (debug)
        getLogger().warning("Rename successful"); //$NON-NLS-1$
      if (newFile.exists()) {
        if (!newFile.renameTo(new File(args[0])))
          new File(backupName).renameTo(originalFile);
      }
    } else {
      if (debug)
        getLogger().warning("Unable to rename " + originalFile.getName() + " to " + backupName); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * Cached in the static field, so only the first call configures it. Existing handlers are
   * removed so that output goes only to renamer.log, opened for appending in the working
   * directory. If the file cannot be opened, the logger is left without handlers.
   */
  public static Logger getLogger() {
    if (JarRenamer.logger == null) {
      Logger logger = Logger.getLogger(JarRenamer.class.getPackage().getName());
      logger.setLevel(Level.WARNING);
      Handler[] handlers = logger.getHandlers();
      for (int i = 0; handlers != null && i < handlers.length; i++) {
        logger.removeHandler(handlers[i]);
      }
      try {
        String logFilename = "renamer.log";
        FileHandler handler = new FileHandler(logFilename,true); // litt farlig lokalisering...
        handler.setFormatter(new SimpleFormatter());
        logger.addHandler(handler);
      }
      catch (SecurityException e) {}
      catch (IOException e) {}
      JarRenamer.logger = logger;
    }
    return JarRenamer.logger;
  }

  /**
   * Replaces the cached logger; a later getLogger returns it without reconfiguring it.
   */
  public static void setLogger(Logger logger) {
    JarRenamer.logger = logger;
  }

}
