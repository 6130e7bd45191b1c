/*
 * Registers one received DICOM object of a study in the database and writes the operator log lines
 * for it. registerDicomFile drives the whole sequence: a nuked-study check, parsing the file from
 * the study's data directory, an optional background report conversion, a per-file lock, building
 * column fragments from the field-definition tables, inserting or updating the object and study
 * rows, recomputing study statistics from the object table, and adjusting the changed state. After
 * the unlock it writes log entries, may complete a waiting order, runs type-specific
 * post-processing, auto-correction and synchronization. The parsed DicomFile, the lock and the
 * loaded StoreState are per-instance state. The loggers and the per-table column exclusion map are
 * static and shared. Several static helpers recompute study rows without an instance.
 */
package mellevex.dicom;

import mellevex.dcprocessing.AutoCorrection;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.StudyToolbox;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeBRDS;
import mellevex.types.enumeration.IMTypeni;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.Lock;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * One instance handles one file of one study; the constructor loads the study's store state, and
 * registerDicomFile then runs the registration, calling cleanup only on its successful path.
 */
public class RegisterDicomFile {
  /**
   * Study instance UID; it also locates the data directory and must equal the Study UID inside the
   * file.
   */
  String m_study;
  /**
   * File name relative to the study data directory; also used in the lock name and stored in the
   * FNAME column.
   */
  String m_file;
  /**
   * Sender in "ip:ae" form as split by isImport; the whole string is also the ID looked up in the
   * target table.
   */
  String m_receivedFrom;
  /**
   * TYPE of the sender from the target table, "D" when unknown; only "D" enables auto-correction.
   */
  String m_ipType;
  String m_user;
  /**
   * These three flags choose the log action, with reindex taking precedence over retrieve, and
   * retrieve over import.
   */
  boolean m_isReindex;
  boolean m_isImport;
  boolean m_isRetrieve;
  /**
   * Set by parseDicomFile; its runtime subclass selects every type-specific branch below.
   */
  DicomFile m_dicomFile;
  StoreState m_storestate;
  /**
   * Held only around the database phase of registerDicomFile.
   */
  Lock m_lock;
  public static Syslog m_genLogger       = null;
  public static Syslog m_operLogger      = null;
  /**
   * Makes parseDicomFile run at most once per instance.
   */
  private boolean      m_isParsed;
  /**
   * Duplicate-key error code; the insert paths treat it as "row already exists" and fall back to
   * an update or ignore it.
   */
  static final int    ER_DUP_ENTRY = 1062;

  /**
   * Per-table DBNAME columns that createQueries never emits, whoever the caller is; tables without
   * an entry exclude nothing.
   */
  static Map<String,Set<String>> m_hashDontSet = null;

  static
  {
    m_hashDontSet = new Hashtable<String, Set<String>>();

    // These study columns are written explicitly by insertStudy, updateStudy or updateMainStatus,
    // so the generated fragments must not carry them too; a column listed twice in the study
    // INSERT would make it fail.
    Set<String> hashSetDontS4tudy = new HashSet<String>();
    hashSetDontS4tudy.add("MAINST");
    hashSetDontS4tudy.add("RETRIEVED");
    hashSetDontS4tudy.add("REPORTST");
    hashSetDontS4tudy.add("MINSOPIUID");
    hashSetDontS4tudy.add("NUMOFOBJ");
    hashSetDontS4tudy.add("NUMOFIMG");
    hashSetDontS4tudy.add("SUMSIZE");
    hashSetDontS4tudy.add("NUMOFSER");
    hashSetDontS4tudy.add("MODALITY");
    hashSetDontS4tudy.add("FOLDER");
    hashSetDontS4tudy.add("FOLDERLF");
    hashSetDontS4tudy.add("NORMALST");
    hashSetDontS4tudy.add("THERAD");
    hashSetDontS4tudy.add("SBIRADS");

    HashSet<String> hashSetDontSetObject = new HashSet<String>();
    // FNAME is placed first by insertUpdateObject itself, so it must not also come from the field
    // table.
    hashSetDontSetObject.add("FNAME");

    m_hashDontSet.put("Dcstudy", hashSetDontS4tudy);
    m_hashDontSet.put("Dcobject", hashSetDontSetObject);

    // Both loggers are created at class load, with facilities taken from the environment, and
    // serve every instance and static method.
    m_genLogger = new Syslog("dcreg", 0, IMEnv.getEnv("LOG_FACILITY"));
    m_operLogger = new Syslog("dcreg", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
  }

  /**
   * Looks the column up in the table's exclusion set; e.g. isDontSet("Dcstudy","MODALITY") is
   * true, while any column of "Dcreport" gives false because that table has no entry.
   */
  private static boolean isDontSet(String table, String dbname)
  {
    Set<String> hashSet = m_hashDontSet.get(table);
    if (null != hashSet)
    {
      return hashSet.contains(dbname);
    }
    return false;
  }

  /**
   * Returns true only for the call that actually creates the .info/logged marker in the study's
   * data directory; every later call for the same study gets false, so the caller logs a study
   * once. The method is synchronized on the class, so callers in this JVM run it one at a time.
   */
  private static synchronized boolean needLog
    (String studyUid) throws IOException
  {
     String storedInfoDir =
        RepositoryHandler.getLocation(RepositoryHandler.DATA,studyUid);
     String infoDir = storedInfoDir + "/.info";
     File infoDirFile = new File(infoDir);
     // The mkdir result is not checked; if the directory is still missing, createNewFile throws
     // IOException, which createLogEntries treats as "no log".
     if (!infoDirFile.exists()) infoDirFile.mkdir();
     File needLogFile = new File(infoDir + "/logged");
     return needLogFile.createNewFile();
  }

  /**
   * May throw SQLException from getIpType, which is resolved at construction.
   */
  public RegisterDicomFile(String study, String file, String receivedFrom,
                           String userName, boolean reindex)
    throws SQLException, IMException
  {
    m_study = study;
    m_file = file;
    m_receivedFrom = receivedFrom;
    // A missing user name becomes "system", which checkAndReadUserFile later treats as a request
    // to read the study's user file.
    m_user = (userName == null ? "system" : userName);
    m_isReindex = reindex;
    m_dicomFile = null;
    m_lock = null;
    /*
     * This will set m_isImport m_ipType m_isRetrieve
     */
    m_storestate = new StoreState(m_study);
    // The store state must be loaded before the Retrieved attribute is read below.
    m_storestate.load();
    m_isImport = isImport();
    m_ipType = getIpType();
    // Only the exact value "yes" marks a retrieve; any other value or absence counts as not
    // retrieved.
    m_isRetrieve = "yes".equals(m_storestate.getAttribute("Retrieved"));
    m_isParsed = false;
  }

  /**
   * True only when the sender is this server's own address combined with its own configured AE
   * title, e.g. "<SERVERIP>:<AE_TITLE>". The AE title is read from pb-scp.cfg, falling back to
   * DICOM_AE_TITLE. A null sender or one without a colon gives false.
   */
  boolean isImport()
  {
    if (m_receivedFrom == null)
      return false;

    try
    {
      // Splits at the first colon, so any further colons stay in the AE part.
      int pos = m_receivedFrom.indexOf(":");
      if (pos == -1)
        return false;

      String ip = m_receivedFrom.substring(0, pos);
      String ae = m_receivedFrom.substring(pos + 1);
      String propsfile = IMEnv.getEnv("DICOM_VAR") + "/pb-scp.cfg";
      String curae = IMEnv.getConfigProperty(propsfile, "AE_TITLE",
        IMEnv.getEnv("DICOM_AE_TITLE"));
      return ip.equals(IMEnv.getEnv("SERVERIP")) && ae.equals(curae);
    }
    catch (Throwable t)
    {
      // Any failure, such as a missing configuration value, is treated as "not an import" instead
      // of aborting registration.
      return false;
    }
  }

  /**
   * Looks the complete sender string up by ID in the target table; when there is no sender or no
   * matching row, the onsite default "D" is kept.
   */
  String getIpType()
    throws SQLException
  {
    String ret = "D";  // Default onsite
    if (m_receivedFrom == null)
      return ret;

    PreparedStatement s = IMEnv.getDB()
      .prepareStatement
      ("select TYPE from " + IMEnv.getEnv("TARGETTBL") + " where ID=?");
    s.setString(1, m_receivedFrom);
    ResultSet rs = s.executeQuery();
    if (rs.next())
    {
      ret = rs.getString("TYPE");
    }
    rs.close();
    s.close();
    return ret;
  } // getIpType

  /**
   * Releases the lock before the parser resources and nulls both references, so a second call does
   * nothing.
   */
  void cleanup()
  {
    if (m_lock != null)
    {
      m_lock.unlock();
      m_lock = null;
    }
    if (m_dicomFile != null)
    {
      m_dicomFile.cleanup();
      m_dicomFile = null;
    }
  } // cleanup

  /**
   * Resolves the process mode, checks that the file exists, parses it, validates the key UIDs and
   * builds the typed DicomFile. Only mode "Process" gives the parser an output directory. Every
   * validation failure removes that directory before throwing, so no temporary output is left
   * behind. The error codes are -4 for a missing SOP instance UID or SOP class UID, -5 for a
   * missing Study UID and -6 for a Study UID mismatch, all sent to the operator log.
   */
  void parseDicomFile()
    throws RegisterException
  {
    if (m_isParsed)
      return;

    String propsfile = IMEnv.getEnv("CONF") + "/self.rec";
    String processModeStudy = IMEnv.getConfigProperty(propsfile, "ProcessMode",
        "Process");
    // A ProcessMode in the study's store state overrides the one in self.rec, which itself
    // defaults to "Process".
    String processMode = m_storestate.getAttribute("ProcessMode",
        processModeStudy);

    boolean doProcess = "Process".equals(processMode);

    String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA,
        m_study);
    String fullfile = studyDir + "/" + m_file;
    if (!new File(studyDir).exists())
      throw new RegisterException
        (-1, m_genLogger, "Study directory does not exist: " + m_study);
    if (!new File(fullfile).exists())
      throw new RegisterException
        (-1, m_genLogger, "DICOM object does not exist: " + m_file);

    String outDir = null;

    if (doProcess)
    {
      // Combining the time in milliseconds with a counter gives each registration its own
      // temporary directory, even when two start in the same millisecond.
      outDir = IMEnv.getEnv("IMAGE_TMP") + "/" +
        System.currentTimeMillis() + "." + Helper.getCounter();
      new File(outDir).mkdir();
    }

    DicomParser dicomParser = new DicomParser(fullfile);
    boolean ok = false;

    try
    {
      // The parser writes its processed output into outDir; for images, postRegister later moves
      // that directory via getOutputDirectory.
      ok = dicomParser.parse(outDir);
    }
    catch (Throwable t)
    {
      Helper.removeDirectoryRecursively(outDir);
      throw new RegisterException
        (1, m_genLogger, "Error parsing DICOM file: " +
         fullfile + " outdir: " + outDir +
         "[" + t.toString() + "]");
    }

    if (!ok)
    {
      Helper.removeDirectoryRecursively(outDir);
      throw new RegisterException
        (1, m_genLogger, "Error reading DICOM file: " + fullfile +
         " outdir: " + outDir);
    }

    // (0008,0018) is the SOP Instance UID.
    String objUid = dicomParser.getDataset().getElementValue(0x08, 0x18);
    if (null == objUid)
    {
      Helper.removeDirectoryRecursively(outDir);
      throw new RegisterException(-4, m_operLogger, "ERROR OBJECT dcreg system " +
        m_file +
        " " + m_study + " "
        + "- - - - - - - - - SOP_IUID_is_missing");
    }
    // (0020,000D) is the Study Instance UID.
    String objStudyUid = dicomParser.getDataset().getElementValue(0x20, 0x0d);
    if (null == objStudyUid)
    {
      Helper.removeDirectoryRecursively(outDir);
      throw new RegisterException(-5, m_operLogger, "ERROR OBJECT dcreg system " +
            m_file + " " + m_study + " " +
            "- - - - - - - - - Study_IUID_is_missing");
    }
    // A file whose Study UID differs from the study it was stored under is rejected, keeping rows
    // from ending up under the wrong study.
    if (!objStudyUid.equals(m_study))
    {
      Helper.removeDirectoryRecursively(outDir);
      throw new RegisterException(-6, m_operLogger, "ERROR OBJECT dcreg system " +
            m_file + " " + m_study + " " +
            "- - - - - - - - - Study_IUID_mismatch_" + objStudyUid);
    }
    // (0008,0016) is the SOP Class UID.
    String objSopClass = dicomParser.getDataset().getElementValue(0x08, 0x16);
    if (null == objSopClass)
    {
      Helper.removeDirectoryRecursively(outDir);
      throw new RegisterException(-4, m_operLogger, "ERROR OBJECT dcreg system " +
            m_file + " " + m_study + " " +
            "- - - - - - - - - SOP_CLASS_UID_is_missing");
    }

    /*
     * Determine object type and get subclasses
     */
    m_dicomFile = DicomFile.createDicomFile(dicomParser);
    m_isParsed = true;
  }

  /*
   * Check whether a report conversion/anonymisation is needed.
   * Return true if so. The report is converted in the background.
   */

  boolean checkAndStartConversion()
  {
    // Only PbR and PbD objects are candidates. When PBR_CURRENT_VERSION is unset, no conversion
    // runs. An object without the version element reads as "---", which differs from any real
    // version, so conversion starts. The command is convertreport.sh -S <study> -d, plus -f for
    // PbD, which makes 5 arguments instead of 4. It is launched with only HOME in its environment.
    // A true result makes registerDicomFile stop with code 0 without storing the object.
    boolean pbr = (m_dicomFile instanceof PbRDicomFile);
    boolean pbd = (m_dicomFile instanceof PbDDicomFile);
    if (!pbr && !pbd)
      return false;

    String curVersion = IMEnv.getEnv("PBR_CURRENT_VERSION");
    if (curVersion == null)
      return false;
    String objVersion = m_dicomFile
      .getDicomParser()
      .getDataset()
      .getElementValue(0xf215, 0x1010, "---");

    /*
     * Report of newest version?
     */
    if (objVersion.equals(curVersion))
      return false;

    /*
     * Start conversion in background
     */
    int dim = 4;
    if (pbd)
      ++dim;

    String[] cmd = new String[dim];
    String[] env = new String[1];

    cmd[0] = IMEnv.getEnv("SR_HOME") + "/convertreport.sh";
    cmd[1] = "-S";
    cmd[2] = m_study;
    cmd[3] = "-d";
    if (pbd)
      cmd[4] = "-f";

    env[0] = "HOME=" + IMEnv.getEnv("HOME");

    // Logs the study UID and the argument count, e.g. "[ 5 ]" for a PbD object.
    m_genLogger.syslog
      (7, "convertreport.sh " + cmd[2] + "[ " + cmd.length + " ]");

    Helper.runCommandEx(cmd, env);

    return true;
  }

  /**
   * Returns query properties for store/insert
   *
   * @param extractor the source of data
   * @param considerTables tables to consider
   * @param dontSet these columns are not used. May be null
   * @return Properties 
   * @throws SQLException   
   */
  static Properties createQueries
    (DataExtractor extractor,Set<String> considerTables,Set<String> dontSet)
    throws SQLException
  {
    // Builds three comma-prefixed fragments per table from the field-definition rows: Set<table>
    // holds ",COL=val", Val<table> holds ",val" and Key<table> holds ",COL". For a CHAR column
    // PNAME in Dcstudy with the value a'b, this yields SetDcstudy ",PNAME='a\'b'", ValDcstudy
    // ",'a\'b'" and KeyDcstudy ",PNAME". Since every row appends to all three at once, columns and
    // values stay in the same order. Rows from tables outside considerTables, or excluded by the
    // static map or by dontSet, are skipped.
    Properties qp = new Properties();

    // Called once, before any of the per-column value lookups below.
    extractor.calcTheDateTime();

    String query = "SELECT f.DBNAME, f.MAXLEN, f.VR, t.LEN, t.DBTYPE, "
                 + "TABLENAME from " + IMEnv.getEnv("FIELDSTBL") + " as f "
                 + "natural join Dctables, Dctypes"
                 + " as t WHERE f.VR=t.VR";
    PreparedStatement stmnt = IMEnv.getDB().prepareStatement(query);
    ResultSet rs = stmnt.executeQuery();
    while (rs.next())
    {
      String dbname = rs.getString("DBNAME");
      String dbtype = rs.getString("DBTYPE");
      String vr = rs.getString("VR");
      String tablename = rs.getString("TABLENAME");

      if (considerTables.contains(tablename) == false)
        continue;
      if (isDontSet(tablename, dbname))
        continue;
      if ((dontSet != null) && (dontSet.contains(dbname) == true))
        continue;

      int len = rs.getInt("LEN");
      int maxlen = rs.getInt("MAXLEN");
      // MAXLEN only narrows the type length: with LEN 64, a MAXLEN of 16 gives 16, while a MAXLEN
      // of 0 or 80 keeps 64.
      if (maxlen > 0 && maxlen < len)
        len = maxlen;

      String value = extractor.getValueForDbName(dbname);
      if (null == value)
        value = (dbtype.indexOf("CHAR") > -1 ? "" : "0");

      IMType type = IMType.getTypeFor(vr);
      String sql = type.convertSQL(value);
      String quote = "";
      if (dbtype.indexOf("CHAR") > -1)
      {
        quote = "'";
        // Truncation happens before escaping, so the escaped text can be longer than len by the
        // added backslashes.
        if (sql.length() > len)
          sql = sql.substring(0, len);
        // Backslashes are doubled first; escaping quotes first would have their new backslashes
        // doubled as well.
        sql = Helper.replace(sql, "\\", "\\\\");
        sql = Helper.replace(sql, "'", "\\'");
      }

      String setq = qp.getProperty("Set" + tablename, "");
      setq += "," + dbname + "=" + quote + sql + quote;
      String valq = qp.getProperty("Val" + tablename, "");
      valq += "," + quote + sql + quote;
      String keyq = qp.getProperty("Key" + tablename, "");
      keyq += "," + dbname;

      qp.setProperty("Set" + tablename, setq);
      qp.setProperty("Val" + tablename, valq);
      qp.setProperty("Key" + tablename, keyq);
    }
    rs.close();
    stmnt.close();
    return qp;
  }

  /**
   * Inserts into or updates the "object" table.
   * @param qp Properties
   * @return boolean true for a clean insert of object
   * @throws RegisterException indicating fatal errors
   */

  private boolean insertUpdateObject(Properties qp)
    throws RegisterException
  {
    // Tries the INSERT first. When it reports 0 rows, or fails with a duplicate key, the row is
    // updated by SOPIUID and STYIUID instead. Returns true only for a fresh insert, and only then
    // is a database reference added for the file. Fails with code 1 when SOPIUID is missing, 11
    // when the fallback update fails, and 10 for other insert errors.
    String sopIuid = m_dicomFile.getValueForDbName("SOPIUID");
    if (sopIuid == null)
        throw new RegisterException(1);
    String objectTbl = IMEnv.getEnv("OBJECTTBL");
    // The Key and Val fragments begin with a comma, so they attach directly after the FNAME column
    // and its value.
    String insertQuery = "INSERT INTO " + objectTbl + " (FNAME" +
        qp.getProperty("Key" + objectTbl, "") + ") " +
        "VALUES ('" + m_file + "'" +
        qp.getProperty("Val" + objectTbl, "") + ")";
    // The Set fragment also begins with a comma, following the FNAME assignment.
    String updateQuery = "UPDATE " + IMEnv.getEnv("OBJECTTBL") +
        " SET FNAME='" + m_file + "' " +
        qp.getProperty("Set" + objectTbl, "") +
        " WHERE SOPIUID='" +
        Helper.sqlEncode(m_dicomFile.getValueForDbName("SOPIUID")) +
        "' " +
        "and STYIUID='" + m_study + "'";

    try {
        PreparedStatement stmnt;
        stmnt = IMEnv.getDB().prepareStatement(insertQuery);
        int nrows = stmnt.executeUpdate();
        stmnt.close();
        if (nrows == 0) {
            stmnt = IMEnv.getDB().prepareStatement(updateQuery);
            stmnt.executeUpdate();
            stmnt.close();
            return false;
        }
        else {
            // Counted only on insert, so re-sending the same object does not add a second
            // reference.
            ReferenceCounter.addReference
                ("OBJECTFILE",m_study + "/" + m_file,"database");
            return true;
        }
    }
    catch (SQLException e)
    {
        // A duplicate SOP instance means the object was received again; the update refreshes its
        // row instead of failing.
        if (e.getErrorCode() == ER_DUP_ENTRY) {
            // Try update, even if the insert is failing
            try {
                m_genLogger.syslog(7, updateQuery);
                PreparedStatement s =
                    IMEnv.getDB().prepareStatement(updateQuery);
                s.executeUpdate();
                s.close();
                return false;
            }
            catch (SQLException ue) {
                throw new RegisterException
                    (11, m_genLogger,
                     "EXCEPTION (update object): " +
                     Helper.throwable2String(ue));
            }
        }
        else
            throw new RegisterException
                (10, m_genLogger,"EXCEPTION (insert object): " +
                 Helper.throwable2String(e));
    }
  }

  /**
   * Register the file specified at construction time
   *
   * @throws RegisterException with value 0 for an ok return or
   * an error code for a specific reason.
   */

  public int registerDicomFile()
    throws RegisterException
  {
    // Never changes from 0 on the normal path; code 0 is also used in the RegisterException thrown
    // for the early exits (nuked study, conversion started).
    int ret = 0;

    m_genLogger.syslog(7, "NEW RegisterDicomfile started");

    // Check if the study has been nuked
    File f = new File(IMEnv.getEnv("TMP") + "/nuked." + m_study);
    if (f.exists())
    {
      throw new RegisterException
        (0, m_genLogger, "The study has been nuked/obsoleted [" +
         m_study + "/" + m_file + "]");
    }

    //
    // Parse the DICOM file and create DicomFile object
    //
    parseDicomFile();

    if (m_dicomFile == null)
    {
      throw new RegisterException(1, m_genLogger, "0 The dicomfile object is null");
    }

    //
    // If conversion/anonymisation of report is needed, start that now
    // and retry registration the report will not be stored at this point.
    //
    if (checkAndStartConversion())
    {
      m_genLogger.syslog
        (6,
         "Conversion started [" + m_study + "/" + m_file + "]");
      // Code 0 signals a non-error stop; the converted report is registered later.
      throw new RegisterException(0);
    }

    //
    // Lock file o_<sopiuid>
    //
    m_lock = new Lock("o_" + m_file,
                      "dcreg" + Helper.getCounter());
    String lockword = m_lock.lock(50);
    // A null lock word means the lock could not be obtained; registration stops with code 6
    // without touching the database.
    if (lockword == null)
    {
      throw new RegisterException
        (6, m_genLogger, "Could not lock o_" + m_file);
    }
    boolean studyInserted;
    //
    // Create all queries
    //
    try
    {
      // Tables to consider for insert/update

      Object updateQueries = null;
      if (m_dicomFile == null)
      {
        m_lock.unlock();
        m_lock = null;
        throw new RegisterException(1, m_genLogger, "2 The dicomfile object is null");
      }

      try
      {

        // Only the study and object tables are built here; report rows are written in postRegister
        // through updateInterpretation.
        Set<String> hashSetConsider = new HashSet<String>();
        hashSetConsider.add("Dcstudy");
        hashSetConsider.add("Dcobject");

        updateQueries = createQueries
          (new SingleFileDataExtractor(m_dicomFile), hashSetConsider, null);

        if (updateQueries == null)
        {
          m_lock.unlock();
          m_lock = null;
          throw new RegisterException(8);
        }
      }
      catch (SQLException ex)
      {
        m_lock.unlock();
        m_lock = null;
        throw new RegisterException
          (10, m_genLogger, "EXCEPTION: " + ex.toString());
      }
      //
      // Insert/update the object
      //
      insertUpdateObject((Properties)updateQueries);
      //
      // Insert the study
      //
      studyInserted = insertStudy((Properties)updateQueries);

      //
      // Update the other stuff
      //
      try
      {
        // Any RegisterException from updateStudy is replaced by a bare code 13, and SQL failures
        // become code 14.
        updateStudy();
      }
      catch (RegisterException ex)
      {
        m_lock.unlock();
        m_lock = null;
        throw new RegisterException(13);
      }
      catch (SQLException ex)
      {
        m_lock.unlock();
        m_lock = null;
        throw new RegisterException
          (14, m_genLogger, "EXCEPTION (update study): " + ex.toString());
      }

      // update changed state
      try {
        // The file's STYIUID equals m_study at this point, since parseDicomFile rejects
        // mismatches.
        StudyToolbox.adjustChangedState (m_dicomFile.getValueForDbName("STYIUID"));
      }
      catch (SQLException ex)
      {
        m_lock.unlock();
        m_lock = null;
        throw new RegisterException
          (15, m_genLogger, "EXCEPTION (update study state): " + ex.toString());
      }
    }
    catch (RegisterException rex)
    {
      if (m_lock != null)
      {
        m_lock.unlock();
        m_lock = null;
      }
      throw rex;
    }
    catch (Throwable t)
    {
      if (m_lock != null)
      {
        m_lock.unlock();
        m_lock = null;
      }
      throw new RegisterException(16, m_genLogger, "Uncought EXCEPTION: " +
          Helper.throwable2String(t));
    }
    // The lock is released before logging and post-processing, which run unlocked.
    if (m_lock != null)
      m_lock.unlock();
    //
    // And now create log entries
    //
    if (createLogEntries(studyInserted))
    {
      //
      // empty study? sync!
      //
      try
      {
        checkCompleted();
      }
      catch (RegisterException ex1)
      {
        throw new RegisterException
          (101, m_genLogger, "EXCEPTION in checkCompleted():" + ex1.toString());
      }
    }
    //
    // Let the DICOM file object do something after the
    // registering has happened
    //
    postRegister();

    //
    // Onsite, no objects in the order table and in autocorrection currently
    //
    if (studyInserted)
    {

      // Auto-correction runs only for a newly inserted study from an onsite sender and never for
      // order objects; its OMODALITY (or "-") is copied into MODALITY first. A failure here is
      // logged at level 3, and registration still completes.
      if ("D".equals(m_ipType)
          && !(m_dicomFile instanceof OrderDicomFile)
          && "D".equals(m_ipType))
      {
        m_genLogger.syslog(7, " getMatchingStudy ");
        try
        {
          Properties p = m_dicomFile.toProperties();
          p.setProperty("MODALITY", p.getProperty("OMODALITY", "-"));
          AutoCorrection.correctStudy(p);
        }
        catch (Throwable t)
        {
          // Bad if this happen, but registering has happened normally
          m_genLogger.syslog(3, "EXCEPTION: " + t.toString());
        }
      }

    }
    //
    // Sync the files here if onsite db mode only was started
    //
    try
    {
      boolean isOrderFile = m_dicomFile instanceof OrderDicomFile;

      // Synchronization starts only in parent-database-only mode; order files are synchronized
      // only when there are multiple clusters.
      if (0 == ret
          && DotcomConfig.isParentDbOnly()
          && (!isOrderFile || DotcomConfig.hasMultipleClusters()))
      {
        StudySynchronizer.startTask(m_study, false);
      }

    }
    catch (IMException e)
    {
      throw new RegisterException
        (102, m_genLogger, "IMException in DotcomConfig: " + e.toString());
    }

    // Resources are released only on this successful path.
    cleanup();

    m_genLogger.syslog(7, "NEW RegisterDicomfile finished");
    return ret;

  }

  /**
   * Updates the study main status from this object and the report table.
   * The report status is only set for report objects.
   *
   * @return true on success
   */

  boolean updateMainStatus()
  {
    // A missing or non-numeric MAINST leaves 0, and only report objects pass a report status; -1
    // leaves REPORTST unchanged.
    int mainst = 0;
    try
    {
      mainst = Integer.parseInt(m_dicomFile.getValueForDbName("MAINST"));
    }
    catch (Throwable t)
    {
    }
    int reportst = -1;
    if (m_dicomFile instanceof ReportDicomFile)
      reportst = ((ReportDicomFile) m_dicomFile).getReportStatus();
    return updateMainStatus(m_study, reportst, mainst);
  }

  /**
   * Update main status on the study table based on the report table
   *
   * @param studyUid the study instance uid
   * @return true on success
   */

  public static boolean updateStudyOnReportTable(String studyUid)
  {
    // -1 leaves REPORTST unchanged and 0 is the fallback main status when no report status
    // applies.
    return updateMainStatus(studyUid, -1, 0);
  }

  /**
   * Sets the correct entries in the study main table (study status,
   * report status) based on the report table
   *
   * @param studyiuid String study instance uid
   * @param reportstatus int normally -1 but may be set when a report has
   * been inserted/updated
   * @param st_layer int is the default status for the status layer
   * @return boolean true on success
   */

  private static synchronized boolean updateMainStatus
    (String studyiuid, int reportstatus, int st_layer)
  {
    // Recomputes MAINST, NORMALST, SBIRADS and optionally REPORTST on the study row from all of
    // the study's report rows. It is synchronized on the class, so concurrent recomputations in
    // this JVM run one after another. On any SQL failure it logs at level 3 and returns false.
    try
    {
      int mainst = 0;
      PreparedStatement stmnt = IMEnv.getDB().prepareStatement(
        "select distinct ISTATUS from " +
        IMEnv.getEnv("REPORTTBL") +
        " where STYIUID='" + studyiuid + "'");
      ResultSet rs = stmnt.executeQuery();
      while (rs.next())
      {
        String istatus = rs.getString("ISTATUS");
        int istatus_int = ReportDicomFile.convertStatusId(istatus);
        // The first status is taken as it is, and later ones replace it only when positive and
        // smaller. Converted statuses 3, 1, 5 give 3, then 1, then stay at 1. A first value of -1
        // followed by 2 stays -1, and when no row gives a non-zero value, st_layer is used.
        if (mainst == 0)
          mainst = istatus_int;
        else if (0 < istatus_int && istatus_int < mainst)
          mainst = istatus_int;
      }
      rs.close();
      stmnt.close();
      if (mainst == 0)
        mainst = st_layer;

      // Calculate normality status
      String normalst = "UNKNOWN";
      PreparedStatement s2 =
          IMEnv.getDB().prepareStatement(
              "select distinct INORMALST from " +
              IMEnv.getEnv("REPORTTBL") +
              " where STYIUID='" + studyiuid + "'");

      ResultSet rs2 = s2.executeQuery();
      if (rs2.first()) {
          normalst = rs2.getString("INORMALST");
      }
      while(rs2.next()) {
          normalst = IMTypeni.getMinNormalityStatus
              (normalst,rs2.getString("INORMALST"));
      }
      rs2.close();
      // The column stores the numeric form of the combined normality as text.
      String simpleNormalst = IMTypeni.getNumeric(normalst) + "";
      
      // Get birads values  - propagate current birads value
      Vector<String> birads = new Vector<String>();
      PreparedStatement s3 =
          IMEnv.getDB().prepareStatement
          ("select RBIRADS from " +
           IMEnv.getEnv("REPORTTBL") +
           " where STYIUID='" + studyiuid  +
           "' order by ITYPE desc, SOPIUID");           
      ResultSet rs3 = s3.executeQuery();
      while (rs3.next()) {
          String value = rs3.getString("RBIRADS");
          if (value == null) value = "-";
          birads.add(value);
      }
      rs3.close();
      
      // Construct the statements
      StringBuffer querypart = new StringBuffer();
      querypart.append(" set MAINST=").append(mainst);
      querypart.append(",NORMALST='").append(simpleNormalst).append("'");
      // REPORTST is written only when a report status was passed in, so updateStudyOnReportTable
      // never changes it.
      if (-1 != reportstatus)
      {
          querypart.append(",REPORTST=").append(reportstatus);
      }
      querypart.append(",SBIRADS='");
      querypart.append(Helper.sqlEncode(IMTypeBRDS.cummulate(birads)));
      querypart.append("'");
      m_genLogger.syslog
          (7, "Report Update query: " +
           "UPDATE " + IMEnv.getEnv("STUDYTBL") + querypart.toString() +
           " where STYIUID='" + studyiuid + "'");
      PreparedStatement s = IMEnv.getDB().
          prepareStatement("UPDATE " + IMEnv.getEnv("STUDYTBL") +
                           querypart.toString() +
                           " where STYIUID='" + studyiuid + "'");
      s.executeUpdate();
      s.close();
    }
    catch (SQLException e)
    {
      m_genLogger.syslog(3, "EXCEPTION in updateMainStatus(): " +
                         Helper.throwable2String(e));
      return false;
    }
    return true;
  }

  /**
   * Inserts into or updates the "report" table with a new object
   *
   * @throws RegisterException
   * @throws ClassCastException object not ReportFicomFile
   */

  private void updateReportTable() throws RegisterException, ClassCastException
  {
    // Writes one report row per interpretation and restores the current item afterwards. When
    // there are no interpretations but the result item has a SOPIUID, level 0 is still stored, and
    // no delete follows. With one or more interpretations and a result UID, the RESULTS rows that
    // refer to that UID are deleted afterwards; a failure of that delete is ignored.
    ReportDicomFile dicomFile = (ReportDicomFile) m_dicomFile;
    int levels = dicomFile.getNumberOfInterpretations();

    // Old version, just to get all reports, start with 1
    int savePos = dicomFile.setCurrentItem(1);
    // Read while item 1 is selected, so this is the result item's SOPIUID.
    String resultUid = dicomFile.getValueForDbName("SOPIUID");
    boolean hadPbrItem = true;

    if (resultUid != null && levels == 0) {
        updateInterpretation (0);
        // If there are no levels, there can't be a PBR item
        hadPbrItem = false;
    }

    for (int i = 0; i < levels; ++i)
    {
      updateInterpretation (i);
    }

    // savePos comes from the first setCurrentItem call and brings the file back to the item
    // selected before this method.
    dicomFile.setCurrentItem(savePos);

    if (resultUid != null && hadPbrItem == true) {
        try {
            PreparedStatement s = IMEnv.getDB().
                prepareStatement("delete from " +
                                 IMEnv.getEnv("REPORTTBL") +
                                 " where ITYPE='RESULTS'" +
                                 " and RESIUID='" + Helper.sqlEncode(resultUid) + "'");
            s.executeUpdate();
            s.close();
        }
        catch (SQLException ex) {
            // Sloppy: we always try to remove the old event
            // even if there has never been some
        }
    }
  }

  /**
   * updateInterpretation - put an interpretation into the report table
   * @param level int current multiframe
   * @throws RegisterException
   * @throws ClassCastException
   */

  private void updateInterpretation(int level)
    throws RegisterException, ClassCastException
  {
    // Selects interpretation number level under item 2, then builds fragments for Dcreport only, a
    // table that has no exclusions. After a successful INSERT, the UPDATE runs as well. When the
    // INSERT fails with a duplicate key, only the UPDATE runs, and its failure gives code 17. Any
    // other error gives code 16.
    ReportDicomFile dicomFile = (ReportDicomFile) m_dicomFile;
    dicomFile.setCurrentItem(2, level);

    String reportUid = dicomFile.getValueForDbName("SOPIUID");
    Properties qp = null;
    try
    {
      Set<String> hashSet = new HashSet<String>();
      hashSet.add("Dcreport");
      qp = createQueries
        (new SingleFileDataExtractor(dicomFile), hashSet, null);
    }
    catch (SQLException ex)
    {
      throw new RegisterException
        (15, m_genLogger, "SQL Exception in createQueries: " + ex.toString());
    }
    if (qp == null)
      throw new RegisterException(15, m_genLogger, "interpretation Queries are null");
    // The fragments start with a comma, which is removed before they are placed in the column
    // list, value list and SET clause.
    String vallist = qp.getProperty("KeyDcreport", "");
    String valvals = qp.getProperty("ValDcreport", "");
    String setlist = qp.getProperty("SetDcreport", "");
    if (vallist.length() > 0)
      vallist = vallist.substring(1);
    if (valvals.length() > 0)
      valvals = valvals.substring(1);
    // Key and Set fragments grow together, so the key list's length tells whether the set list
    // still has its leading comma.
    if (vallist.length() > 0)
      setlist = setlist.substring(1);

    String insertQuery = "INSERT INTO " + IMEnv.getEnv("REPORTTBL") +
        " (" + vallist + ") VALUES (" + valvals + ")";
    String updateQuery = "UPDATE " + IMEnv.getEnv("REPORTTBL") +
        " SET " + setlist + " WHERE SOPIUID='" + Helper.sqlEncode(reportUid) +
        "'";

    // Stays true until both statements succeed; the duplicate-key handler retries the update only
    // while it is true.
    boolean needUpdate = true;
    PreparedStatement stmnt;

    try
    {
      stmnt = IMEnv.getDB().prepareStatement(insertQuery);
      stmnt.executeUpdate();
      stmnt.close();
      stmnt = IMEnv.getDB().prepareStatement(updateQuery);
      stmnt.executeUpdate();
      stmnt.close();
      needUpdate = false;
    }
    catch (SQLException se)
    {
      if (se.getErrorCode() == ER_DUP_ENTRY)
      {
        if (needUpdate)
        {
          try
          {
            stmnt = IMEnv.getDB().prepareStatement(updateQuery);
            stmnt.executeUpdate();
            stmnt.close();
          }
          catch (SQLException ue)
          {
            throw new RegisterException
              (17, m_genLogger, "EXCEPTION (report insert/update)" + ue.toString());
          }
        }
      }
      else
      {
        throw new RegisterException
          (16, m_genLogger, "EXCEPTION (report insert/update)" + se.toString());
      }
    }
  }

  /**
   * Perform postprocessing on this file.
   *
   * @throws RegisterException a caught SQLException
   */
  private void postRegister()
    throws RegisterException
  {
    File dir;

    // PbR is tested first, so a PbR object never reaches the report branch, even if it is also a
    // ReportDicomFile.
    if (m_dicomFile instanceof PbRDicomFile)
    {
      boolean model_ok = updateMainStatus();
      if (!model_ok)
        throw new RegisterException(16);
    }
    else if (m_dicomFile instanceof ReportDicomFile)
    {
      // The report rows must be written before updateMainStatus, which derives the study status
      // from those rows.
      updateReportTable();
      boolean model_ok = updateMainStatus();
      if (!model_ok)
        throw new RegisterException(16);
      // Remove ima and jpg files
      dir = new File(RepositoryHandler.createDirectory
                     (RepositoryHandler.PROCESSED,m_study,false));
      File cache_dir = new File(RepositoryHandler.createDirectory
                                (RepositoryHandler.CACHE,m_study,false));
      // After a report changes, processed .ima files and cached .jpg files whose name contains "r"
      // are deleted; a null listing (no directory) skips the loop.
      File map[] = dir.listFiles(new FilterNames
                                 (".ima",0));
      if (map != null)
        for (int i = 0; i < map.length; ++i) {
          map[i].delete();
        }
      map = cache_dir.listFiles(new FilterNames
                                (".jpg",2));
      if (map != null)
        for (int i = 0; i < map.length; ++i) {
          if (-1 != map[i].getName().indexOf("r"))
            {
              map[i].delete();
            }
        }

    }
    else if (m_dicomFile instanceof ImageDicomFile)
    {
        // Moves the parser's output directory, the temporary one created in parseDicomFile, into
        // the study's processed area.
        ImageDicomFile.moveTemp2Processed
            (m_study,m_file,
             new File(m_dicomFile.getDicomParser().
                      getOutputDirectory()));
    }
  } // postRegister

  /**
   * Returns "-" for a missing value, so space-separated log fields never collapse.
   */
  private String getValue(String dbname)
  {
    String ret = m_dicomFile.getValueForDbName(dbname);
    if (null == ret)
      ret = "-";
    return ret;
  }

  /**
   * Builds one comma-joined study update from the object-table statistics, from DICOM fields (for
   * PbM, PbR or the image with the study's smallest SOP UID), from the receive date and time (only
   * for that image) and from the store-state folder. The leading comma is dropped before the
   * update runs. Afterwards, PbM and PbR objects set the receive date and time only when the study
   * has none yet. A null study or SOPIUID gives code 40.
   */
  private synchronized void updateStudy()
    throws SQLException,
    RegisterException
  {
    String sopiuid = m_dicomFile.getValueForDbName("SOPIUID");
    if (m_study == null || sopiuid == null)
    {
      throw new RegisterException(40, m_genLogger, "BAD dataset");
    }

    // Filled by createUpdateStudyOnObjectTbl with the study's smallest SOP instance UID.
    StringBuffer minsopiuid = new StringBuffer();

    String updateq = "";
    /*
     * Study update from the object table
     */
    String objectUpdate = createUpdateStudyOnObjectTbl(m_study, minsopiuid);
    if (null != objectUpdate && !"".equals(objectUpdate))
    {
      // The statistics fragment has no leading comma, so one is added to fit the comma-joined
      // scheme.
      updateq = updateq + ("," + objectUpdate);
    }

    m_genLogger.syslog(7, "MIN SOP I UID='" + minsopiuid.toString() + "'");
    // True only when this image is the study's representative image, i.e. the one with the
    // smallest SOP UID.
    boolean isMinsopiuid =
        (m_dicomFile instanceof ImageDicomFile) &&
        minsopiuid.toString().equals(sopiuid);

    if ((m_dicomFile instanceof PbMDicomFile) ||
        (m_dicomFile instanceof PbRDicomFile) ||
        isMinsopiuid)
    {
      m_genLogger.syslog(7, "createStudyUpdateFromDicom() : " +
                         isMinsopiuid);
      updateq = updateq + (createStudyUpdateFromDicom());
    }
    /*
     * Receive date/time:
     * - Use object date/time whenever available
     * - Change date/time only for first .pbm or .pbr object
     */
    String dateTimeUpd = "";
    String rcvdate = m_dicomFile.getValueForDbName("RCVDATE");
    String rcvtime = m_dicomFile.getValueForDbName("RCVTIME");
    if (null != rcvdate && !"".equals(rcvdate))
    {
      // A receive date without a time is written with an empty RCVTIME.
      if (rcvtime == null)
      {
        rcvtime = "";
      }
      dateTimeUpd = ",RCVDATE='" + rcvdate + "', RCVTIME='" + rcvtime + "'";

    }

    if (isMinsopiuid)
    {
      updateq = updateq + dateTimeUpd;
    }
    /*
     * Update study folder, if defined
     */

    String folder = m_storestate.getAttribute("Folder", "");
    // The folder recorded for the study at import is written on every registration, not only on
    // insert.
    if (!"".equals(folder))
    {
      updateq = updateq + (",FOLDER='" + folder + "'");
    }
    /*
     * Peform study update
     */
    if (!"".equals(updateq))
    {

      PreparedStatement stmnt;
      String query = "update " + IMEnv.getEnv("STUDYTBL")
          + " set " + updateq.substring(1)
          + " where STYIUID='" + m_study + "'";
      stmnt = IMEnv.getDB().prepareStatement(query);
      stmnt.executeUpdate();
      stmnt.close();
    }
    /*
     * Set receive date/time to date/time of first .pbm or .pbr
     * (only if receive date is not yet set)
     */
    if (((m_dicomFile instanceof PbMDicomFile) ||
        (m_dicomFile instanceof PbRDicomFile)) && !"".equals(dateTimeUpd))
    {

      PreparedStatement stmnt;
      String query = "update " + IMEnv.getEnv("STUDYTBL")
          + " set " + dateTimeUpd.substring(1)
          + " where STYIUID='" + m_study + "'"
          + " and (RCVDATE='' OR RCVDATE IS NULL)";
      stmnt = IMEnv.getDB().prepareStatement(query);
      stmnt.executeUpdate();
      stmnt.close();
    }
  }

  /**
   * Insert a study
   *
   * @return ok
   * @throws RegisterException
   */
  boolean insertStudy(Properties p)
      throws RegisterException
  {
    // Inserts the study row with the generated Dcstudy columns plus explicit MAINST, MINSOPIUID,
    // zeroed counters, RETRIEVED and FOLDER; updateStudy fills in the counters. A duplicate key
    // returns false without error, and other SQL errors give code 12. A database reference is
    // added only for a new row.
    boolean ok = false;
    // Both a retrieve and a query/retrieve origin mark the study as retrieved ("yes").
    int retrieved =
        ("yes".equals(m_storestate.getAttribute("Retrieved")) ||
         "yes".equals(m_storestate.getAttribute("FromQR"))) ? 1 : 0;
    String mainst = m_dicomFile.getValueForDbName("MAINST");
    String minsopiuid = m_dicomFile.getValueForDbName("MINSOPIUID");
    /*
     * check for default folder if set at import
     */
    String folder = m_storestate.getAttribute("Folder", "");

    String studyTable = IMEnv.getEnv("STUDYTBL");
    String insertQuery = "INSERT INTO " + studyTable +
        " (" +
        p.getProperty("Key" + studyTable, "").substring(1) +
        ",MAINST,MINSOPIUID,NUMOFOBJ,NUMOFIMG,SUMSIZE,NUMOFSER,"
        + "RETRIEVED,FOLDER"
        + ")"
        + " VALUES (" +
        p.getProperty("Val" + studyTable, "").substring(1) +
        "," + mainst + ",'" + minsopiuid + "'"
        + ",0,0,0,0,'" + (retrieved != 0 ? "yes" : "no") + "'"
        + ",'" + folder + "'"
        + ")";

    m_genLogger.syslog(7, "STUDY insert query was: " + insertQuery);

    /*
     * Insert new study. If the study already exists, the insert is skipped.
     */
    try
    {
      PreparedStatement stmnt = null;
      stmnt = IMEnv.getDB().prepareStatement(insertQuery);
      // ok is true only when exactly one row was inserted.
      ok = (1 == stmnt.executeUpdate());
      stmnt.close();
      if (ok)
        ReferenceCounter.addReference
          ("STUDYDB",m_study,"database");
    }
    catch (SQLException ex)
    {
      if (ex.getErrorCode() != ER_DUP_ENTRY)
        throw new RegisterException
          (12, m_genLogger,
           "EXCEPTION (insert study): " + ex.toString() + insertQuery);
    }

    return ok;
  } // insertStudy

  /**
   * URL-encoding keeps spaces out of each field of the space-separated log line, and an empty
   * result becomes "-".
   */
  private String logEscape(String t)
  {
    String ret = Helper.URLEncode(t);
    return ("".equals(ret) ? "-" : ret);
  }

  /**
   * Writes the operator log lines for this object and returns true only when the first image of a
   * study that was not retrieved was logged. For non-retrieved objects, a STUDY line is written
   * once per study, on its first image. For retrieved objects, a STUDY line is written when the
   * study row was just inserted; otherwise the class, author and main status are set for reports,
   * and the class for PbR and PbD objects. One OBJECT line is always written.
   */
  private boolean createLogEntries(boolean studyInserted)
  {
    boolean retVal = false;
    String action = "acquire";
    if (m_isReindex)
      action = "reindex";
    else if (m_isRetrieve)
      action = "retrieve";
    else if (m_isImport)
      action = "import";

    // The patient name only has spaces turned into underscores and is not URL-encoded.
    String pname = getValue("PNAME").replace(' ', '_');
    String size = getValue("SIZE");
    String ph_id = "-";
    String mainst = "-";
    String class_id = "image";

    String modality = logEscape(getValue("OMODALITY"));
    String user = m_user;
    if (user == null || user.length() == 0)
      user = "system";
    String pid = logEscape(getValue("PID"));
    String accno = logEscape(getValue("ACCNO"));
    String thedate = logEscape(getValue("THEDATE"));
    String instName = logEscape(getValue("INSTNAME"));
    String description = logEscape(getValue("STYDESCR"));

    if (!m_isRetrieve)
    {
      if (m_dicomFile instanceof ImageDicomFile)
      {
        boolean doLog = false;
        try
        {
          doLog = needLog(m_study);
        }
        catch (IOException ex)
        {
        }
        if (doLog)
        {
          // the study's first image: an order waiting for it is completed
          retVal = true;

          String logAction = (m_isReindex ? "reindex" : m_isImport ? "import" :
              "acquire");
          // For the system user, the name may come from the study's user file, which is consumed
          // by this call.
          String useForLog = checkAndReadUserFile(m_study, user);
          m_operLogger.syslog(6, "INFO STUDY " +
                              logAction + " " +
                              useForLog + " " +
                              m_file + " " +
                              m_study + " " +
                              pname + " " +
                              modality + " " +
                              "- - - - - - - " + "study_inserted" + " " +
                              pid + " " +
                              accno + " " +
                              thedate + " " +
                              instName + " " +
                              description);
        }
      }
    }
    else
    {
      if (studyInserted)
      {
        m_operLogger.syslog(6, "INFO STUDY " +
                            "retrieve " +
                            m_user + " " +
                            m_file + " " +
                            m_study + " " +
                            pname + " " +
                            modality + " " +
                            "- - - - - - - " + "study_inserted" + " " +
                            pid + " " +
                            accno + " " +
                            thedate + " " +
                            instName + " " +
                            description);
      }
      else if (m_dicomFile instanceof ReportDicomFile)
      {
        // Item 2 supplies the interpretation author and item 0 the main status; the saved position
        // is restored afterwards.
        int savePos = ((ReportDicomFile) m_dicomFile).setCurrentItem(2); // Interp;
        ph_id = Helper.URLEncode(getValue("AUTHOR"));
        ((ReportDicomFile) m_dicomFile).setCurrentItem(0);
        mainst = Helper.URLEncode(getValue("MAINST"));
        ((ReportDicomFile) m_dicomFile).setCurrentItem(savePos);
        class_id = "report";
      }
      else if (m_dicomFile instanceof PbRDicomFile)
      {
        class_id = "pbr";
      }
      else if (m_dicomFile instanceof PbDDicomFile)
      {
        class_id = "dictation";
      }
    }

    // Fixed field positions, with "-" filling the unused fields, keep the line parseable by
    // position.
    m_operLogger.syslog(6, "INFO OBJECT " +
                        action + " " +
                        m_user + " " +
                        m_file + " " +
                        m_study + " " +
                        pname + " " +
                        modality + " - " +
                        size + " " +
                        "- - - - - " + class_id + " " +
                        ph_id + " " + mainst);

    return retVal;
  }

  /**
   * creates the study table update according to the object table
   *
   * @param studyUid String - study instance uid
   * @param minsopiuid StringBuffer - the minimal sop instance uid
   * will be found and returned in this argument (if the argument
   * is non-null
   *
   * @return String the update query without 'UPDATE <table> SET'
   * @throws SQLException
   */

  private static String createUpdateStudyOnObjectTbl(String studyUid, StringBuffer minsopiuid)
      throws SQLException
  {
    // Recomputes study statistics from the object table and returns a SET fragment without a
    // leading comma, covering SUMSIZE, NUMOFOBJ, NUMOFIMG, NUMOFSER, MINSOPIUID, MODALITY and
    // THERAD. Only rows with non-zero IROWS and ICOLUMNS count as images for the frame total, the
    // smallest SOP UID, the series count and the modalities. The smallest SOP UID is also appended
    // to minsopiuid when it is non-null.
    PreparedStatement pstmt;
    ResultSet rs;
    int noofobj = 0;
    int noofimg = 0;
    int noofser = 0;
    int sumsize = 0;
    String minslinkimg = null;
    Connection con = IMEnv.getDB();
    String query = "select sum(SIZE) as SUMSIZE, count(*) as NUMOBJS from " +
        IMEnv.getEnv("OBJECTTBL") + " where STYIUID='" +
        studyUid + "'";
    pstmt = con.prepareStatement(query);
    rs = pstmt.executeQuery();
    if (rs.next())
    {
      sumsize = rs.getInt("SUMSIZE");
    }
    noofobj = rs.getInt("NUMOBJS");
    rs.close();
    pstmt.close();

    // NUMOFIMG adds up NOOFFRAMES, so a single 30-frame object counts as 30 images.
    String query0 = "select sum(NOOFFRAMES) as NUMIMGS, MIN(SOPIUID) as MSOP from " +
        IMEnv.getEnv("OBJECTTBL") + " where STYIUID='" +
        studyUid + "' AND IROWS<>0 AND ICOLUMNS<>0";
    pstmt = con.prepareStatement(query0);
    rs = pstmt.executeQuery();
    if (rs.next())
    {
      noofimg = rs.getInt("NUMIMGS");
      minslinkimg = rs.getString("MSOP");
    }
    rs.close();
    pstmt.close();

    // At older databases there are no images and therefore
    // no pictures (minsopiuid
    // cannot be found then)

    if (minslinkimg == null)
    {
      // Falls back to the smallest SOP UID over all of the study's objects, and to the fixed
      // string below when the query yields no row.
      String queryOldMSOP = "select MIN(SOPIUID) as MSOP from " +
          IMEnv.getEnv("OBJECTTBL") + " where STYIUID='" +
          studyUid + "'";
      pstmt = con.prepareStatement(queryOldMSOP);
      rs = pstmt.executeQuery();
      if (rs.next())
      {
        minslinkimg = rs.getString("MSOP");
      }
      else
      {
        minslinkimg = "ZZZZZZZ";
      }
      rs.close();
      pstmt.close();
    }
    //
    // If necessary insert sop instance uid into resultset
    //
    if (minsopiuid != null)
      minsopiuid.append(minslinkimg);

    query = "select DISTINCT SERIUID from " +
        IMEnv.getEnv("OBJECTTBL") + " where STYIUID='" +
        studyUid + "' AND IROWS<>0 AND ICOLUMNS<>0";
    pstmt = con.prepareStatement(query);
    rs = pstmt.executeQuery();
    // Each distinct SERIUID row adds one series.
    while (rs.next())
    {
      ++noofser;
    }
    rs.close();
    pstmt.close();

    query = "select DISTINCT OMODALITY from " +
        IMEnv.getEnv("OBJECTTBL") + " where STYIUID='" +
        studyUid + "' AND OMODALITY is not NULL" +
        " AND IROWS<>0 AND ICOLUMNS<>0" +
        " order by OMODALITY desc";
    pstmt = con.prepareStatement(query);
    rs = pstmt.executeQuery();
    String modlist = "";
    while (rs.next())
    {
      String tmp = rs.getString("OMODALITY");
      if (tmp != null && !"".equals(tmp))
        modlist = modlist + "\\" + tmp;
    }
    rs.close();
    pstmt.close();
    // -- try again!
    if ("".equals(modlist))
    {
      // When no image has a modality, the modality of the first PB report object is used instead.
      query = "select OMODALITY from " +
          IMEnv.getEnv("OBJECTTBL") + " where STYIUID='" +
          studyUid + "' AND OMODALITY is not NULL" +
          " AND SOPCLUID='" + IMEnv.getEnv("PBREPORT_SOPCLASS") + "'";
      pstmt = con.prepareStatement(query);
      rs = pstmt.executeQuery();
      if (rs.next())
      {
        String tmp = rs.getString("OMODALITY");
        if (tmp != null && !"".equals(tmp))
          modlist = modlist + "\\" + tmp;
      }
      rs.close();
      pstmt.close();
    }
    if (!"".equals(modlist))
      modlist = modlist.substring(1);

    String encoded = Helper.sqlEncode(modlist);

    /*
     * Ph_id from best report
     */

    String ph_id = null;
    String query2 = "select IAUTHOR from " +
        IMEnv.getEnv("REPORTTBL") + " where STYIUID='" +
        studyUid +
        "' ORDER BY ITYPE='REPORT', INTID desc";
    pstmt = con.prepareStatement(query2);
    rs = pstmt.executeQuery();

    if (rs.next())
    {
      ph_id = rs.getString("IAUTHOR");
    }
    rs.close();
    pstmt.close();

    if (null == ph_id || "".equals(ph_id))
    {
      // Without a report author, the reading physician name already stored on the study row is
      // kept.
      query2 = "select NAMEOFPHREAD from " +
          IMEnv.getEnv("STUDYTBL") + " where STYIUID='" +
          studyUid + "'";
      pstmt = con.prepareStatement(query2);
      rs = pstmt.executeQuery();
      if (rs.next())
      {
        ph_id = rs.getString("NAMEOFPHREAD");
      }
      rs.close();
      pstmt.close();
    }

    if (null == ph_id)
    {
      ph_id = "";
    }

    // The fragment starts with SUMSIZE and has no leading comma; callers add one as needed.
    return "SUMSIZE=" + sumsize + ", " + "NUMOFOBJ=" + noofobj
        + ", NUMOFIMG=" + noofimg + ", NUMOFSER=" + noofser
        + ", MINSOPIUID='" + Helper.sqlEncode(minslinkimg) + "'"
        + ", MODALITY='" + encoded + "'"
        + ", THERAD='" + Helper.sqlEncode(ph_id) + "'"
        ;
  }

  /**
   * rebuilds a studys statistics from the objects table
   * @param studyUid String
   * @return boolean
   */
  public static boolean updateStudyOnObjectTable(String studyUid)
  {
    // Applies the recomputed statistics to the study row; any failure is written to the debug log
    // and gives false.
    try
    {
      String updateQuery =
          createUpdateStudyOnObjectTbl(studyUid, new StringBuffer());
      if (null == updateQuery || "".equals(updateQuery))
      {
        return true;
      }
      String query = "update " + IMEnv.getEnv("STUDYTBL")
          + " set " + updateQuery
          + " where STYIUID='" + studyUid + "'";
      PreparedStatement stmnt = IMEnv.getDB().prepareStatement(query);
      stmnt.executeUpdate();
    }
    catch (Throwable t)
    {
      IMEnv.debugLog("RegisterDicomFile::updateStudyOnObjectTable() Exception: " +
                     Helper.throwable2String(t));
      return false;
    }
    return true;
  }

  /**
   * Create a query for updating a few study table fields like
   * NAMEOFXXX etc from the first image/report for this study
   *
   * @return String update query, starting with , (comma)
   * @throws RegisterException
   * @throws SQLException
   */
  private String createStudyUpdateFromDicom()
      throws RegisterException, SQLException
  {
    // The image side is the current object when it is an image, otherwise the file of the study's
    // MINSOPIUID row. The report side is the current object when it is a PbR, otherwise the
    // study's first object of the PB report SOP class. When the current object is neither, it
    // returns "". Either side may stay null when no row is found. RCVDATE and RCVTIME are excluded
    // because updateStudy sets them itself. The result is the comma-prefixed SetDcstudy fragment.
    DicomFile imageFile = (m_dicomFile instanceof ImageDicomFile) ?
        m_dicomFile : (DicomFile) null;
    DicomFile reportFile = (m_dicomFile instanceof PbRDicomFile) ?
        m_dicomFile : (DicomFile) null;
    String updateq;
    if (imageFile == null && reportFile == null)
    {
      return "";
    }
    else
    {
      if (imageFile == null)
      {
        PreparedStatement s = IMEnv.getDB().prepareStatement(
            "select FNAME from " +
            IMEnv.getEnv("OBJECTTBL") + " as o, " +
            IMEnv.getEnv("STUDYTBL") + " as s" +
            " where s.STYIUID='" + m_study +
            "' AND s.MINSOPIUID=o.SOPIUID");
        ResultSet rs = s.executeQuery();
        if (rs.next())
        {
          imageFile = readDicomFile(rs.getString("FNAME"));
        }
        rs.close();
        s.close();
      }
      if (reportFile == null)
      {
        PreparedStatement s = IMEnv.getDB().prepareStatement(
            "select FNAME from " +
            IMEnv.getEnv("OBJECTTBL") +
            " where STYIUID='" + m_study +
            "' AND SOPCLUID='" + IMEnv.getEnv("PBREPORT_SOPCLASS") + "'");
        ResultSet rs = s.executeQuery();
        if (rs.next())
          reportFile = readDicomFile(rs.getString("FNAME"));
        rs.close();
        s.close();
      }

      HashSet<String> hashSet = new HashSet<String>();
      hashSet.add("RCVDATE");
      hashSet.add("RCVTIME");

      Set<String> considerSet = new HashSet<String>();
      considerSet.add("Dcstudy");

      Properties qp = createQueries
        (new MultiFileDataExtractor(reportFile, imageFile), 
         considerSet, hashSet);

      updateq = qp.getProperty("SetDcstudy");
    }
    return updateq;
  }

  /**
   *
   * @param filename String
   * @return DicomFile
   * @throws RegisterException
   */

  private DicomFile readDicomFile(String filename) throws RegisterException
  {
    // Parses a stored file of this study without an output directory; any failure, including a
    // failed parse, gives code 1 naming the file.
    DicomFile file = null;
    DicomParser parser = null;
    try
    {
      String fullname = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study) +
                        "/" + filename;
      parser = new DicomParser(fullname);
      if (!parser.parse())
        throw new Throwable("parse failed");
      file = DicomFile.createDicomFile(parser);
    }
    catch (Throwable t)
    {
      throw new RegisterException
        (1, m_genLogger, "Error reading DICOM file for study (" + m_study + "): " + filename);
    }
    return file;
  }

  /**
   * Users other than "system" are returned unchanged. For "system", the study's .info/user file is
   * read: if it is missing, the result is "system"; if it is empty, "system" is returned and the
   * file is kept. Otherwise its content is returned and the file is deleted, so it is used only
   * once.
   */
  private String checkAndReadUserFile(String study, String user)
  {
    if (!"system".equals(user))
      return user;

    File f = new File(StudyToolbox.getStudyDir(study) + "/.info/user");

    if (!f.exists())
      return user;
    m_genLogger.syslog(7, "Read " + f.getPath());
    String s = Helper.readTextFile(f.getPath());
    m_genLogger.syslog(7, "User Read :" + s);
    if (s == null || s.length() == 0)
      return "system";
    f.delete();
    return s;
  }

  /**
   * Check if an empty order is comleted and synchronize with
   * outside world (mpps complete)
   *
   * @throws RegisterException
   */
  private void checkCompleted()
      throws RegisterException
  {
    // A negative MAINST marks a study created from an order that is still waiting. For such a
    // study, a temporary command file naming the Study UID and a private element set to 0 is
    // written and passed to processorder.sh as user SYSTEM_MERGE; the file is then removed. The
    // study is then modified in mode 1 with --dontedit no and --dontdelete no. SQL errors give
    // code 101 and IMException gives 102.
    try
    {
      PreparedStatement stmnt = IMEnv.getDB().prepareStatement(
          "select MAINST from "
          +
          IMEnv.getEnv("STUDYTBL") +
          " where STYIUID='" + m_study + "'");
      ResultSet rs = stmnt.executeQuery();
      if (rs.next())
      {
        int mainst = rs.getInt("MAINST");
        /*
         * Every study with corresponding order is started with
         * an order mainst of -1. (Update Worklist)
         */

        if (mainst < 0)
        {
          // Complete this order
          String[] cmd = new String[5];
          String[] env = new String[1];

          // Milliseconds plus a counter keep concurrent completions from sharing a command file.
          String commandfile = IMEnv.getEnv("TMP") + "/completeorder." +
                               System.currentTimeMillis() + "." +
                               Helper.getCounter();
          String completeCommand = "" +
              "-t \"(0020,000d)\" -r UI -v \"" +
              m_study + "\"\n" +
              "-t \"(f215,ba02)\" -r IS -v \"0\"\n";
          Helper.writeTextFile(commandfile, completeCommand);
          cmd[0] = IMEnv.getEnv("IFACE_HOME") + "/processorder.sh";
          cmd[1] = "-f";
          cmd[2] = commandfile;
          cmd[3] = "-u";
          cmd[4] = "SYSTEM_MERGE";

          env[0] = "HOME=" + IMEnv.getEnv("HOME");

          Helper.runCommand(cmd, env);

          // Passing null content removes the command file after the command has run.
          Helper.writeTextFile(commandfile, null); // Remove file
          // now perform study modify (undelete)
          StoreState ss = new StoreState(m_study);
          Vector<String> options = new Vector<String>();
          options.add("--dontedit");
          options.add("no");
          options.add("--dontdelete");
          options.add("no");
          ss.setMode(1);
          ss.modify(options);
        } // merge order
      } // study
      rs.close();
      stmnt.close();
    }
    catch (SQLException ex)
    {
      throw new RegisterException
        (101, m_genLogger, "EXCEPTION in checkCompleted():" +
         Helper.throwable2String(ex));
    }
    catch (IMException ex1)
    {
      throw new RegisterException
        (102, m_genLogger, "EXCEPTION in checkCompleted():" +
         Helper.throwable2String(ex1));
    }
  }
}
