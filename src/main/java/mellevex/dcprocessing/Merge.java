package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;

public class Merge
{
   /** 
    * Constructs the Merge Object and the source is obtained
    * from the $CONF/merge.cfg file.
    */
   public Merge()
   {
      // The no-argument form reads hard and soft fields from merge.cfg through the shared config
      // reader each time they are needed.
      m_useDefaultConfig = true;
      m_hardFields = null;
      m_softFields = null;
      m_tmpHardTagFile = null;
      m_tmpSoftTagFile = null;
   }
   
   /**
    * Constructs the Merge Object based on the field passed
    * into it.
    * @param   fields source of the hard fields
    */
   public Merge(String[] fields)
   {
      m_useDefaultConfig = false;
      // Soft fields stay null here, so the only soft fields are those that checkAndAddNullFields
      // adds for empty database values.
      m_softFields = null;
      m_hardFields = fields;
      m_tmpHardTagFile = null;
      m_tmpSoftTagFile = null;
   } // Merge(String[])
  
   
   /**
    * Return the file location of the Report for study.
    *
    * @return  NULL if not found
    */
   private String getReportFileName(String studyUid)
   {
      // SQL errors are swallowed and give null, which mergeStudies treats as a missing report.
      // Only the first matching row is used.
      String result = null;
      
      try
      {
         String sql = "select FNAME from " + IMEnv.getEnv("OBJECTTBL") + " where STYIUID=?" +
                      " AND SOPCLUID='" +
                      IMEnv.getEnv("PBREPORT_SOPCLASS") + "'";
         PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql);
         stmt.setString(1, studyUid);
         ResultSet rs = stmt.executeQuery();

         if (rs.next())
         {
            result = rs.getString("FNAME");
         }

         rs.close();
      }
      catch (SQLException e)
      {
      }
      return result;
   }
   
   private IMProperties runMerge(String[] reports,
                                 String taglets)
   {
      IMProperties result = new IMProperties();
      
      try 
      {
         // Copy everything for the merge command:
         int cmdArraySize = reports.length + 1;
         // The size computed here must use the same conditions as the filling below, or the array
         // ends with null slots or overflows. Example: two reports, an existing hard tag file and
         // taglets give 1 + 2 + 2 + 2 = 7.
         if (m_tmpHardTagFile != null &&
             (new File(m_tmpHardTagFile)).exists())
         {
            cmdArraySize += 2;
         }
         if (m_tmpSoftTagFile != null &&
             (new File(m_tmpSoftTagFile)).exists())
         {
            cmdArraySize += 2;
         }
         if (taglets != null)
         {
            cmdArraySize += 2;
         }

         String cmdArray[] = new String[cmdArraySize];

         int i = 0; // cumulator

         cmdArray[i++] = IMEnv.getEnv("DCVIEWER_HOME") + "/merge";

         if (m_tmpHardTagFile != null &&
             (new File(m_tmpHardTagFile)).exists())
         {
            cmdArray[i++] = "-h";
            cmdArray[i++] = m_tmpHardTagFile;
         }

         if (m_tmpSoftTagFile != null &&
             (new File(m_tmpSoftTagFile)).exists())
         {
            cmdArray[i++] = "-s";
            cmdArray[i++] = m_tmpSoftTagFile;
         }

         if (taglets != null)
         {
            cmdArray[i++] = "-m";
            cmdArray[i++] = taglets;
         }

         for (int r = 0; r < reports.length; r++)
         {
            cmdArray[i++] = reports[r];
         }

         Process proc = Runtime.getRuntime().exec(cmdArray, m_env);
          
         // Output is loaded before waiting for the exit code; a non-zero exit discards it and
         // returns null.
         result.recLoad(proc.getInputStream());
         if (0 == proc.waitFor())
         {
            return result;
         }
         return null;
      }
      catch (Throwable exc)
      {
         // Unlike a non-zero exit, a thrown exception yields a non-null result carrying an
         // EXCEPTION property.
         IMEnv.debugLog("runMerge Exception: " + exc.toString());
         result.setProperty("EXCEPTION",exc.toString());
         return result;
      }
   } // runMerge(String[], String)
   
   private IMProperties mergeReportFiles(String studyUid,
                                         String reportFileName,
                                         String[] reports,
                                         String taglets)
   {
      IMProperties result = runMerge(reports,taglets);

      // These two properties are added only when the destination report file does not exist yet.
      if (result != null && !(new File(reportFileName)).exists())
      {
        result.setProperty("s(0020,000d)", studyUid);
        result.setProperty("s(f215,1002)", "0");
      }
      return result;
   } // mergeReportFiles(String, String, String[], String)
      
   /**
    * This method will remove the order for a source
    * Study being merged.
    *
    * @param sourceStudyUid    the Study Uid.
    */
   private void removeOrder(String sourceStudyUid)
   {
      try
      {
         String cmdArray[] = new String[5];

         // Time plus counter keeps concurrent cancellations from sharing a file.
         String s = IMEnv.getEnv("TMP") + "/cancelorder." +
                    System.currentTimeMillis() + "." +
                    Helper.getCounter();

         // Set the status of the order to -5.
         String buff = "-t \"(f215,1044)\" -r SQ\n" +
                       "-t \"(0020,000d)\" -s \"(f215,1044)\" "+
                       "-r UI -v \"" + sourceStudyUid + "\"\n" +
                       "-t \"(f215,1002)\" -s \"(f215,1044)\" " +
                       "-r IS -v \"-5\"\n";

         Helper.writeTextFile(s, buff);

         cmdArray[0] = IMEnv.getEnv("IFACE_HOME") + "/processorder.sh";
         cmdArray[1] = "-f";
         cmdArray[2] = s;
         cmdArray[3] = "-u";
         cmdArray[4] = "SYSTEM" + "_MERGE";

         Helper.runCommand(cmdArray, m_env);
         Helper.writeTextFile(s, null);
      }
      catch (Throwable exc) {}
      // Failures are swallowed, so one failing source does not stop removeOrders from handling the
      // rest.
      return;
   }
   
   /** 
    * Removes the order of each source studyuid.
    *
    * @param studyUids array of studyUids whose orders are removed.
    */
   private void removeOrders(String[] studyUids)
   {
      if (studyUids == null) return;
    
      for (int i = 0; i < studyUids.length; i++)
      {
         removeOrder(studyUids[i]);
      }
   } // removeOrders(String[])

   /**
    * Moves the special correction Properties section
    * into the merge Properties section.
    */
   private void moveProp(IMProperties src, IMProperties dest)
   {
      try
      {
         // For each key, the "s" and "h" variants of the same name are dropped from dest first. A
         // key starting with "d" only removes them: "dXYZ" removes "sXYZ" and "hXYZ" and is not
         // copied. An exception stops the loop, and keys already moved stay moved.
         Enumeration enumeration = src.propertyNames();
         while (enumeration.hasMoreElements())
         {
            String key = (String)enumeration.nextElement();
            dest.remove("s"+key.substring(1));
            dest.remove("h"+key.substring(1));
            if (!key.startsWith("d"))
            {
               dest.setProperty(key, src.getProperty(key));
            }
         }
      }
      catch(Throwable exc) {}
      return;
   }

   public boolean mergeStudies(String destStudyUid,
                               String[] sourceStudyUids,
                               IMFieldManager fieldMgr,
                               Syslog log)
   throws SQLException
   {
     // A null session makes the full overload build a system session.
     return this.mergeStudies(destStudyUid, sourceStudyUids, fieldMgr, log, null, null);
   }

   public boolean mergeStudies(String destStudyUid,
                               String[] sourceStudyUids,
                               IMFieldManager fieldMgr,
                               Syslog log,
                               IMProperties editProperties)
   throws SQLException
   {
     return this.mergeStudies(destStudyUid, sourceStudyUids, fieldMgr, log, editProperties, null);
   }
   
   /**
    * Performs the action of merging each of the Source studies
    * individual report into the main report using the merge
    * command.  
    *
    * @return  TRUE if the merge succeeded, FALSE otherwise
    */
   public boolean mergeStudies(String destStudyUid,
                               String[] sourceStudyUids,
                               IMFieldManager fieldMgr,
                               Syslog log,
                               IMProperties editProperties,
                               IMSession imSession)
   throws SQLException
   {
      // Every early return before the lock leaves the destination untouched: no report row or no
      // report file for any source aborts the merge.
      if (sourceStudyUids == null || sourceStudyUids.length == 0)
      {
         return false;
      }
      
      String srcReportFiles[] = new String[sourceStudyUids.length];
      String srcReports[] = new String[sourceStudyUids.length];
      String srcStudies = "";
      
      for (int i = 0; i < sourceStudyUids.length; i++)
      {
         srcReportFiles[i] = getReportFileName(sourceStudyUids[i]);
         
         if (null == srcReportFiles[i])
         {
            return false;
         }
         
         srcReports[i] = RepositoryHandler.getLocation(RepositoryHandler.DATA,sourceStudyUids[i]) +
                         "/" + srcReportFiles[i];

         if (!(new File(srcReports[i])).exists())
         {
            return false;
         }

         // Each UID gets a leading comma, removed later by substring(1). Example: "A" and "B" give
         // ",A,B" and then "A,B".
         srcStudies += "," + sourceStudyUids[i];
      }
      
      // if the destination study has destReportFile then use that name
      // else use the first file name of source reports
      String destReportFile = getReportFileName(destStudyUid);
      if (null == destReportFile)
      {
        // The first source's report file name is used when the destination has none.
        destReportFile = srcReportFiles[0];
      }
      
      String destReport = RepositoryHandler.getLocation(RepositoryHandler.DATA, destStudyUid) + 
                          "/" + destReportFile;

      // Lock the destination study before doing the merge.
      if (imSession == null)
      {
        imSession = new IMSession();
        imSession.regID = "system";
        imSession.regGroup = "System";
        imSession.regRights = "ER";
        imSession.COOKIE = new Properties();
        // The session ID is built from time and counter so each system session differs.
        imSession.COOKIE.setProperty("sessionid", "00" + System.currentTimeMillis() + Helper.getCounter());
      }

      String imLock = IMLock.lockStudy(imSession, destStudyUid, "Lock", new Properties());
      
      // If the lock cannot be obtained, nothing is merged.
      if (imLock == null)
      {
        return false;
      }
      else
      {
        if (imSession.sessionVariables == null)
        {
          imSession.sessionVariables = new Properties();
        }
        imSession.sessionVariables.setProperty("IMLockID", imLock);
      }
	  
      // This path is passed to the merge command with "-m" and also to EditStudy.
      String mergeFile = IMEnv.getEnv("TMP") + "/merge." + sourceStudyUids[0] + "_" + destStudyUid;

      // Every failure path from here on releases the lock. The success path returns without the
      // unlock call.
      try
      {
      // Must run before merging so runMerge sees the current tag files.
      checkTmpTagFiles(destStudyUid);

      IMProperties prop = mergeReportFiles(destStudyUid,
                                           destReport,
                                           srcReports,
                                           mergeFile);

      if (null == prop)
      {
        IMLock.lockStudy(imSession, destStudyUid, "Unlock", new Properties());
        return false;
      }

      if (editProperties != null) moveProp(editProperties, prop);

      EditStudy es = new EditStudy(destStudyUid, log);
      Properties editResult = new Properties();
      
      Properties result = es.edit(prop, 
       fieldMgr, 
       srcStudies.substring(1), 
       imSession,
       editResult,
       mergeFile,
       null
       );

      if (null == result)
      {
        IMLock.lockStudy(imSession, destStudyUid, "Unlock", new Properties());
        return false;
      }

	  // EditStudy can report failure through these properties rather than a null result.
	  if (null != result.getProperty("ERROR") || null != result.getProperty("EXCEPTION"))
      {
        IMLock.lockStudy(imSession, destStudyUid, "Unlock", new Properties());
      	log.syslog(7, "MERGE::Editstudy returns Error [" + result.getProperty("ERROR") + "] or EXCEPTION [" + result.getProperty("EXCEPTION") + "]");
        return false;
      }

      // Orders are cancelled only after the edit succeeded.
      removeOrders(sourceStudyUids);
      return true;
      }
      catch (SQLException exc)
      {
        IMLock.lockStudy(imSession, destStudyUid, "Unlock", new Properties());
        throw exc;
      }
      catch (RuntimeException exc)
      {
        IMLock.lockStudy(imSession, destStudyUid, "Unlock", new Properties());
        throw exc;
      }
   }
   
   /**
    * Determines the hard and soft fields (from merge.cfg when
    * m_useDefaultConfig is set) and writes them into the temporary
    * tag files m_tmpHardTagFile and m_tmpSoftTagFile.
    *
    * @param   destStudyUid   destination study IUID
    *
    * @throws  SQLException   Database error 
    */
   
   private void checkTmpTagFiles(String destStudyUid)
   throws SQLException
   {
      String[] hardFields = m_hardFields;
      String[] softFields = m_softFields;

      if (m_useDefaultConfig)
      {
         // If the configuration does not load, the tag file fields keep their previous values.
         if (1 != m_mergeConfigReader.checkAndLoad())
         {
            return;
         }
         
         MergeConfiguration conf = (MergeConfiguration)m_mergeConfigReader.getConfiguration();
         hardFields = conf.getHardFields();
         softFields = conf.getSoftFields();
      }
      
      // Only soft fields grow; hard fields go to the tag file unchanged.
      softFields = checkAndAddNullFields(softFields, hardFields, destStudyUid);
      String hardString = getTags(hardFields);
      String softString = getTags(softFields);
      long time = System.currentTimeMillis();

      if (hardString != null)
      {
         // Both files share one time stamp, and the counter keeps their names apart.
         m_tmpHardTagFile = IMEnv.getEnv("TMP") + "/hard." + time + "." + Helper.getCounter();
         Helper.writeTextFile(m_tmpHardTagFile, hardString);
      }
      else
      {
         m_tmpHardTagFile = null;
      }
      
      if (softString != null)
      {
         m_tmpSoftTagFile = IMEnv.getEnv("TMP") + "/soft." + time + "." + Helper.getCounter();
         Helper.writeTextFile(m_tmpSoftTagFile, softString);
      }
      else
      {
         m_tmpSoftTagFile = null;
      }
   } // checkTmpTagFiles(String)
   

   /** 
    * Return a String[] with the soft values added for Null Values
    * excluding any field in hardFields parameter.
    *
    * @param  softFields  user provided fields to check
    * @param  hardFields  user provided hard fields to check
    * @param  destStudyUid for the destination study
    *
    * @return String[] if there are either user provided values or
    *         null ones
    * @return null if none
    *
    * @throws SQLException   Database problem
    */
   private static String[] checkAndAddNullFields(String softFields[],
                                                 String hardFields[],
                                                 String destStudyUid)
   throws SQLException
   {
      HashSet soft = (softFields == null) ? new HashSet() : new HashSet(Arrays.asList(softFields));
      HashSet hard = (hardFields == null) ? new HashSet() : new HashSet(Arrays.asList(hardFields));
      
     
      // Only the first row of the destination study with an empty FOLDER is checked.
      String sql = m_queryPrefix +
                   " where STYIUID=?"
                   + " and FOLDER=''";

      PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql.toString());
      stmt.setString(1, destStudyUid);
      ResultSet rs = stmt.executeQuery();
      String testVal;
   
      if (rs.next())
      {
         Enumeration enumeration = m_db2field.propertyNames();
      
         while (enumeration.hasMoreElements())
         {
            String dbField = (String)enumeration.nextElement();
            String fieldName = m_db2field.getProperty(dbField);
            
            // Fields already named hard or soft are never re-added, so a hard field cannot also
            // become soft.
            if (soft.contains(fieldName) || hard.contains(fieldName))
            {
               continue;
            }
            
            testVal = rs.getString(dbField);
            
            // Example: soft ["PANM"], hard ["PAID"] and an empty PSEX column give soft {PANM,
            // PSEX}. The HashSet does not keep the original order.
            if (testVal == null || "".equals(testVal))
            {
               soft.add(fieldName);
            } 
         }
      }

      rs.close();
      // Returns null rather than an empty array, so getTags then yields no soft tag file.
      return (soft.isEmpty() ? (String[])null : (String[])soft.toArray(new String[0]));
   }

   
   /**
    * Returns the actual tags value of the field from the Field Manager.
    * This String is the exact string to be set into the file by the
    * merge command.
    * 
    * @param   fields    field names to be in the returned String
    *
    * @returns String, or null if there are no tags
    */
   private static String getTags(String[] fields)
   {
      String result = "";
      if (fields == null) return null;

      for (int i = 0; i < fields.length; i++)
      {
         String tagStr = m_fm.getDicomTag(fields[i]);
         // Fields without a DICOM tag are skipped; if none has one, null is returned.
         if (tagStr == null || "".equals(tagStr)) continue;
         
         // A tag string may hold several tags joined by "_": "A_B" gives "(A)\n(B)\n".
         StringTokenizer st = new StringTokenizer(tagStr, "_");
         
         while (st.hasMoreTokens())
         {
            result += "(" + st.nextToken() + ")\n";
         }
      }
      
      return ("".equals(result) ? (String)null : result);
   }
   
   /**
    * Returns the hard fields, from merge.cfg when the default
    * configuration is used.
    * 
    * @return  String[]
    */
   public String[] getHardFields()
   {
      if (!m_useDefaultConfig)
      {
         return m_hardFields;
      }

      // Unlike checkTmpTagFiles, this reads the configuration without calling checkAndLoad first.
      MergeConfiguration conf = (MergeConfiguration)m_mergeConfigReader.getConfiguration();
      return conf.getHardFields();
   } // getHardFields()
   
   
   /**
    * Returns the soft fields, from merge.cfg when the default
    * configuration is used.
    * 
    * @return  String[]
    */
   public String[] getSoftFields()
   {
      if (!m_useDefaultConfig)
      {
         return m_softFields;
      }

      MergeConfiguration conf = (MergeConfiguration)m_mergeConfigReader.getConfiguration();
      return conf.getSoftFields();
   } // getSoftFields()

   
   public boolean isSoftField(String fieldName)
   {
      String[] softFields = getSoftFields();
      if (softFields == null ||
          fieldName  == null)
      {
         return false;
      }
      
      for (int i = 0; i < softFields.length; i++)
      {
         if (fieldName.equals(softFields[i]))
         {
            return true;
         }
      }
      return false;
   }

   public boolean isHardField(String fieldName)
   {
      String[] hardFields = getHardFields();
      if (hardFields == null ||
          fieldName  == null)
      {
         return false;
      }

      for (int i = 0; i < hardFields.length; i++)
      {
         if (fieldName.equals(hardFields[i]))
         {
            return true;
         }
      }
      return false;
   }

   public boolean isMergeField(String fieldName)
   {
      return (isSoftField(fieldName) ||
              isHardField(fieldName));
   }
   
   /**
    * Check to see if there are Hard Fields set
    * 
    * @return boolean
    */
   public boolean hasHardFields()
   {
      String[] hardFields = getHardFields();
      
      return (hardFields != null &&
              hardFields.length > 0);
   }


   /**
    * Fields whose database value is checked for being empty;
    * the database column of MODY is mapped to the field MODA.
    */
   private static String[] NO_NULL_FIELDS =
   {"PAID",
    "PANM",
    "PDOB",
    "PSEX",
    "ACCN",
    "MODY", 
    "PHRF",
    "PHRD",
    "PHPR",
    "PHRR",
    "BDYP",
    "DSCR"
   };

   /**
    * Must stay declared before the static block below, because Java runs static initializers in
    * textual order and that block calls m_fm.getDbName.
    */
   private static IMFieldManager m_fm = new IMFieldManager(IMEnv.getEnv("FIELDSTBL"),
                                                           IMEnv.getEnv("TYPESTBL"));
   
   
   /**
    * Query selecting the database columns of NO_NULL_FIELDS from the
    * study table, and the mapping from each database column to its
    * field name.
    */
   private static String m_queryPrefix;
   private static Properties m_db2field;
   static
   {
      m_db2field = new Properties();

      StringBuffer queryPrefix = new StringBuffer(256);

      queryPrefix.append("select ");
      
      // bld the query
      for (int i = 0; i < NO_NULL_FIELDS.length; i++)
      {
         String dbField = m_fm.getDbName(NO_NULL_FIELDS[i]);
         // A database name may list several columns separated by commas; only the first column is
         // selected and mapped.
         int indexOf = dbField.indexOf(",");
         
         if (indexOf != -1)
         {
            dbField = dbField.substring(0, indexOf);
         }

         queryPrefix.append(dbField).append(",");
         
         if ("MODY".equals(NO_NULL_FIELDS[i]))
         {
           m_db2field.setProperty(dbField, "MODA");
         }
         else
         {
           m_db2field.setProperty(dbField, NO_NULL_FIELDS[i]);
         }
      }
      
      // Take off last "," and then add the " from " + study table
      queryPrefix.setLength(queryPrefix.length() - 1);
      // Gives "select C1,C2,... from <STUDYTBL>"; callers append their own where clause.
      queryPrefix.append(" from ").append(IMEnv.getEnv("STUDYTBL"));
      m_queryPrefix = queryPrefix.toString();
   }
   
   
   String m_hardFields[];
   String m_softFields[];
   String m_tmpHardTagFile;
   String m_tmpSoftTagFile; 

   boolean m_useDefaultConfig;
   static MergeConfigReader m_mergeConfigReader = new MergeConfigReader();

   static String m_env[] = new String[1];
   static
   {
      // Child processes get only this one variable, because exec with an environment array
      // replaces the inherited environment.
      m_env[0] = "HOME=" + IMEnv.getEnv("HOME");
   }
}
