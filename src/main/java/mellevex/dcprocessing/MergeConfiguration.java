/*
 * Parses merge.cfg into two lists of field tags, hard and soft, and exposes them as arrays. Each
 * non-blank, non-comment line names one tag, optionally followed by a marker. The marker "S" puts
 * the tag in the soft list, and every other line goes to the hard list. Either array stays null
 * when the file supplies no tags of that kind.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.util.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

/**
 * Class that holds a representation of a merge.cfg.
 */
class MergeConfiguration implements Configuration
{
   public MergeConfiguration()
   {
   }
   
   
   /**
    * Returns false on any Throwable, including a missing or unreadable file, and leaves both
    * arrays unchanged in that case.
    */
   public boolean load(File file)
   {
      try
      {
         IMEnv.debugLog("MergeConfigReader::load() " + file.getAbsolutePath());
         Vector hardFields = new Vector();
         Vector softFields = new Vector();
         BufferedReader in = new BufferedReader(new FileReader(file));
         String line = null;
         
         while (null != (line = in.readLine()))
         {
            /* Anything beginning with a # is considered a comment */
            if ("".equals(line.trim()) || 
                line.trim().startsWith("#"))
            {
               continue;
            }
   

            // The space is searched on the untrimmed line, so the tag is everything before the
            // first space and the rest is the marker.
            int spi = line.indexOf(" ");
            
            // A bare tag such as "PAID" has no marker and defaults to hard.
            if (spi == -1)
            {
               hardFields.add(line.trim());
               continue;
            }

            String tagStr = line.substring(0, spi).trim();
            line = line.substring(spi).trim();
            
            // Only an exact "S" after trimming makes a field soft, so "PANM S" is soft while "PANM
            // H" or "PANM s" is hard.
            if ("S".equals(line))
            {
               softFields.add(tagStr);
               continue;
            }

            hardFields.add(tagStr);
         }
         
         // Arrays are only assigned when non-empty, so an empty list keeps the previous value,
         // which is null on a fresh instance.
         if (!hardFields.isEmpty())
         {
            IMEnv.debugLog("MergeConfigReader::load() has Hard fields");
            m_hardFields = (String[])hardFields.toArray(new String[0]);
         }

         if (!softFields.isEmpty())
         {
            IMEnv.debugLog("MergeConfigReader::load() has Soft fields");
            m_softFields = (String[])softFields.toArray(new String[0]);
         }
         return true;
      }
      catch(Throwable exc) 
      {
         IMEnv.debugLog("MergeConfigReader::load() EXCEPTION" + exc.toString());
         return false;
      }
   }
   
   /**
    * Callers must handle null, which means no hard fields were loaded.
    */
   public String[] getHardFields()
   {
      IMEnv.debugLog("MergeConfigReader::getHardFields() returns " + ((m_hardFields == null) ?
                                                                "NULL" : "NOT NULL"));
      return m_hardFields;
   }
   
   public String[] getSoftFields()
   {
      IMEnv.debugLog("MergeConfigReader::getSoftFields() returns " + ((m_softFields == null) ?
                                                                "NULL" : "NOT NULL"));
      return m_softFields;
   }
      
   
   /**
    * Both arrays stay null until load succeeds with at least one tag of that kind.
    */
   String m_hardFields[] = null;
   String m_softFields[] = null;
}
