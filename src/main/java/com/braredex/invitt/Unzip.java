/*
 * Downloads a zip archive and unpacks it entry by entry into a target directory, or into the
 * working directory when none is given. main opens the archive's stream and hands it to
 * unzipStream, which walks the entries in order. For each file entry it checks through
 * isInsideDirectory that the file lands under the base directory, then copies its bytes out
 * through one static buffer. Entries whose path ends in INVITT.CFG, in any letter case, are
 * skipped, and an entry ending in INVITT.JAR is written under its own name plus ".new".
 */
package com.braredex.invitt;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip {

    /**
     * One copy buffer shared by every call of unzipStream; each read fills at most 50000 bytes of
     * it.
     */
    private static byte[] buffer = new byte[50000];

       public static final void main(String[] args){
            try{

               URL url = new URL("https://dist.updates.example/app-current-update.zip");
               try(InputStream is = url.openStream()){
                  // A null directory makes unzipStream write relative to the working directory.
                  unzipStream(null, is);
               }

            }catch (MalformedURLException e) {
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }
       }

       public static void unzipStream(String directory, InputStream is) throws IOException, FileNotFoundException{

            String basedir  = "";
            // Null and empty both mean no prefix; otherwise "out" becomes "out" plus the
            // separator, so entry "a/b.txt" goes to "out/a/b.txt".
            if(directory !=null && directory.length() > 0){
               basedir = directory +File.separator;
            }

            // The "." fallback gives isInsideDirectory a base it can canonicalise when there is no
            // prefix.
            File baseFile = new File(basedir.length() > 0 ? basedir : ".");

            ZipInputStream zis = new ZipInputStream(is);

            ZipEntry entry = zis.getNextEntry();
            while(entry !=null){

               File outFile = new File(basedir +entry.getName());
               // Directory entries write nothing themselves; their folders come from mkdirs on
               // each file's parent.
               if(entry.isDirectory() == false) {
                   // Runs on the path the entry names, before any rename; an entry such as
                   // "../x.txt" resolves outside the base and aborts the whole unpack with an
                   // IOException.
                   if(!isInsideDirectory(baseFile, outFile)){
                       throw new IOException("Zip entry outside target directory: " + entry.getName());
                   }
                   // Case-insensitive suffix test on the whole path, so "conf/invitt.cfg" and
                   // "myInvitt.cfg" both match.
                   if(outFile.toString().toUpperCase().endsWith("INVITT.CFG")==false){

                       if(outFile.toString().toUpperCase().endsWith("INVITT.JAR")){
                           // getName drops any folders, so "lib/Invitt.jar" is written as basedir
                           // plus "Invitt.jar.new".
                           outFile=new File(basedir +outFile.getName()+".new");
                       }

                        if(outFile.exists()){
                          // If delete fails, the user is told, and the write below is still
                          // attempted.
                          if(outFile.delete()==false){
                             SimpleMessageBox.show(null,"Unable to delete", "Unable to delete file: "+ outFile.getName());
                          }
                       }

                      if(outFile.getParentFile() !=null){
                         outFile.getParentFile().mkdirs();
                      }

                      try(BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(outFile))){
                         int len = 0;
                         // ZipInputStream returns -1 at the end of the current entry, which ends
                         // the copy.
                         while((len=zis.read(buffer))>=0){
                            ostream.write(buffer, 0, len);
                         }
                      }
                   } else {
                      // the configuration file is never overwritten
                      while (zis.skip(2000) > 0)
                      ;
                   }
               }

               zis.closeEntry();
               entry = zis.getNextEntry();
            }
       }

       private static boolean isInsideDirectory(File base, File file) throws IOException{
            String basePath = base.getCanonicalPath();
            // The trailing separator stops a sibling from passing: base "/tmp/out" becomes
            // "/tmp/out/", so "/tmp/outer/f" no longer starts with it.
            if(!basePath.endsWith(File.separator)){
               basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
       }
}
