/*
 * Reads two semicolon-separated text files from the SDK data directory. The first maps each access
 * point BSSID to a numeric ID, and the second is searched for the running device's brand and model
 * to get a terminal index. Both methods read line by line through an 8 KB buffered reader, and
 * they log missing files or malformed lines instead of throwing.
 */
package com.ralnono.location.embedded;

import android.os.Build;

import com.ralnono.common.utils.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for read embedded SDK data files
 * 
 * 
 */
public class EmbeddedFileParser {

   private static final String TAG = "Embedded"; //$NON-NLS-1$

   private static final int BUFFER_SIZE = 8192;
   
   /**
    * Read all access points and return the association between : Key (BSSID) -> Value (ID)
    */
   public static Map<String, Integer> readAccessPoints(String filePath) {
      // Stays null when the file cannot be opened, so callers get null rather than an empty map.
      // Once reading starts, it holds every entry parsed before any failure.
      Map<String, Integer> aps = null;
      try {
         FileInputStream stream = new FileInputStream(filePath);

         try {
            String strLine;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream), BUFFER_SIZE);

            aps = new HashMap<String, Integer>();

            while ((strLine = reader.readLine()) != null) {

               // Lines shorter than three characters, such as blank lines, are skipped. A line
               // like "12;aa:bb:cc:dd:ee:ff" stores key "AA:BB:CC:DD:EE:FF" with value 12, and a
               // later line with the same BSSID overwrites that ID. A line without a semicolon or
               // with a non-numeric ID throws, which ends the loop and keeps the entries already
               // read.
               if (strLine.length() >= 3) {
                  String[] args = strLine.split(";"); //$NON-NLS-1$
                  aps.put(args[1].toUpperCase().trim(), Integer.parseInt(args[0]));
               }
            }
         } catch (Exception ex) {
            Log.d("LocInit", "Exception while parsing aps", ex);
         }

         stream.close();
      } catch (FileNotFoundException ex) {
         Log.d(TAG, "Could not find APs file", ex); //$NON-NLS-1$
      } catch (IOException ex) {
         Log.d(TAG, "Could not close APs file", ex); //$NON-NLS-1$
      }

      return aps;
   }

   /**
    * Read terminals.csv and get the appropriate terminal index
    */
   public static int readTerminalIndex (String filePath) {
      // Returned as 0 when the file is missing, when no line matches the device, or when parsing
      // fails before a match.
      int iTerminalIndex = 0;
      try {
         FileInputStream stream = new FileInputStream(filePath);

         try {
            String strLine;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream), BUFFER_SIZE);

            boolean bFound = false;

            // The loop stops at the first line whose brand and model match Build.BRAND and
            // Build.MODEL, ignoring case, so an earlier line wins over a later duplicate.
            while (!bFound &&  ((strLine = reader.readLine()) != null)) {

               // Lines under five characters and lines with fewer than three fields are skipped. A
               // non-numeric index throws and ends the search.
               if (strLine.length() >= 5) {
                  String[] args = strLine.split(";"); //$NON-NLS-1$
                  if (args.length >= 3) {
                     // line format: index;brand;model
                     String sBrand = args[1].trim();
                     String sModel = args[2].trim();
                     Integer iIndex = Integer.parseInt(args[0]);
                     if (Build.BRAND.equalsIgnoreCase(sBrand) && Build.MODEL.equalsIgnoreCase(sModel)) {
                        bFound = true;
                        iTerminalIndex = iIndex;
                     }
                  }
               }
            }
         } catch (Exception ex) {
            Log.d("LocInit", "Exception while parsing terminals", ex);
         }

         stream.close();
      } catch (FileNotFoundException ex) {
         Log.d(TAG, "Could not find Terminals file", ex); //$NON-NLS-1$
      } catch (IOException ex) {
         Log.d(TAG, "Could not close Terminals file", ex); //$NON-NLS-1$
      }
      return iTerminalIndex;
   }


}
