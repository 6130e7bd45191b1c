/*
 * Checks that one study is consistent across its repository directory, its STUDYDIR and STUDYDB
 * reference counter files, the SQL study, object and report tables, its store state record and the
 * neighbouring dotcom devices. Findings go into the shared ErrorList; only a few hard failures
 * throw. check() loads the store state, then checks the directory, and stops early if the
 * directory is missing. It then checks database references, the neighbouring devices and the
 * ownership attributes. m_storestate must be loaded before any attribute is read. The STUDYDIR
 * reference map is loaded lazily, and entries are removed from it as they are matched, so whatever
 * remains is reported.
 */
package mellevex.checkintegrity;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.DirHash;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instance checks one study; the STUDYDIR map is loaded only while null, so a second check()
 * works on the map already reduced by the first run.
 */
public class StudyIntegrity
 {
  /**
   * These four values map one-to-one to the strings OWNER, STAGED, NONE and UNKNOWN through
   * string2OwnerStatus and ownerStatus2String, which is the form exchanged with peers.
   */
  public final static int OWNER_STATUS_UNKNOWN=0;
  public final static int OWNER_STATUS_OWNER=1;
  public final static int OWNER_STATUS_STAGED=2;
  public final static int OWNER_STATUS_NONE=3;
  String m_study;
  /**
   * Maps each STUDYDIR referrer name to its count. It stays null until checkAndLoadStudyDirRefs
   * runs, and checkStudyDirectory(File) removes entries as they are matched.
   */
  Hashtable<String, Integer> m_studyDirRefs;
  /**
   * Maps each STUDYDB referrer name to its count. It stays null while the STUDYDB refcount file is
   * absent.
   */
  Hashtable<String, Integer> m_studyDbRefs;
  ErrorList m_errors;
  Writer m_debugOutput;
  StoreState m_storestate;

  /**
   * Device that requested this check. When null, calcOwnershipStatus returns UNKNOWN and
   * checkOwnership skips its mismatch test; checkStudyOnDotcomDevices never contacts this device.
   */
  String m_peer;
  String m_selfID;
  /**
   * Ownership status that the peer believes this server has; checkOwnership compares it with
   * calcOwnershipStatus.
   */
  int m_ownerStatus;
  /**
   * "partial" makes neighbour checks query ownership only; "full" runs the remote study check. Any
   * other value makes checkStudyOnDevice throw once a neighbour is reached.
   */
  String m_mode;

  public StudyIntegrity(final String study, final ErrorList errors, final Writer debugOutput,
    final String peer, final int ownerStatus, final String mode)
   {
    m_study=study;
    m_studyDirRefs=null;
    m_studyDbRefs=null;
    m_errors=errors;
    m_debugOutput=debugOutput;
    m_storestate=new StoreState(m_study);
    m_peer=peer;
    m_ownerStatus=ownerStatus;
    m_mode=mode;
    // The self ID is read from the dotcom config once, when the object is constructed.
    m_selfID=IMEnv.getDotcomConfig().getSelfId();
   }

  /**
   * Has no debug output and a status of 0 (UNKNOWN), so checkOwnership never reports an ownership
   * mismatch; the mode is fixed to partial.
   */
  public StudyIntegrity(final String study, final ErrorList errors, final String peer)
   {
    m_study=study;
    m_studyDirRefs=null;
    m_studyDbRefs=null;
    m_errors=errors;
    m_debugOutput=null;
    m_storestate=new StoreState(m_study);
    m_peer=peer;
    m_ownerStatus=0;
    m_mode="partial";
    m_selfID=IMEnv.getDotcomConfig().getSelfId();
   }

  void DEBUG(final String msg) throws IOException
   {
    // Without a writer, debug messages cost nothing; each line is flushed so output appears even
    // if a later step throws.
    if (m_debugOutput!=null)
     {
      m_debugOutput.write(msg);
      m_debugOutput.write("\n");
      m_debugOutput.flush();
     }
   }

  /**
   * Returns the ownership status of the study on the current server.
   * <BR>UNKNOWN: Ownership status can not be determined.
   * <BR>OWNER: Current server is the StudyOwner of the study.
   * <BR>STAGED: Current server is a StagedDevice of the study, but not the StudyOwner.
   * <BR>NONE: Study does not belong to current server.
   * @return The ownership status of the study on the current server.
   */
  public int getOwnershipStatus() throws IMException, IOException, SQLException
   {
    // Loading the store state here is what gives calcOwnershipStatus the attributes it reads.
    m_storestate.load();
    // Passing false only tests for the directory, without running integrity checks or adding
    // errors for its contents.
    if (!checkStudyDirectory(false))
     {
      DEBUG("STUDY does not exist on this server");
      return OWNER_STATUS_NONE;
     }

    return calcOwnershipStatus();
   }

  /**
   * Decides this server's ownership from the StudyOwner and OwnerDevice attributes. If OwnerDevice
   * names the peer, the result is STAGED; if both attributes are unset or both are set, it is
   * UNKNOWN. Otherwise exactly one is set, and the result is OWNER. For example, StudyOwner=yes
   * with OwnerDevice missing gives OWNER.
   */
  int calcOwnershipStatus()
   {
    if (m_peer==null)
      return OWNER_STATUS_UNKNOWN;
    String studyOwner=m_storestate.getAttribute("StudyOwner");
    // "NULL" is the default that stands for a missing OwnerDevice, and the whole class tests
    // against it.
    String ownerDevice=m_storestate.getAttribute("OwnerDevice", "NULL");
    if (m_peer.equals(ownerDevice))
      return OWNER_STATUS_STAGED;
    if ("NULL".equals(ownerDevice) && !"yes".equals(studyOwner))
      return OWNER_STATUS_UNKNOWN;
    else if (!"NULL".equals(ownerDevice) && "yes".equals(studyOwner))
      return OWNER_STATUS_UNKNOWN;

    return OWNER_STATUS_OWNER;
   }

  /**
   * Checks:<BR>
   * If a study entry exists in the studytable.<BR>
   * In what folder the study resides.<BR>
   * If the study directory exists in the repository.<BR>
   * If a refcount file for STUDYDIR exists.<BR>
   * If the file order is consistent with the database and STUDYDIR refcount file.<BR>
   * If there are inconsistencies in the references.<BR>
   * @throws IMException When Primary key is not unique in study table.
   */
  public void check() throws IOException, SQLException, IMException
   {
    DEBUG("Check "+m_study+" started. Mode: "+m_mode);
    DEBUG("Peer ID:"+m_peer);
    // Every later step reads attributes from this load, so it must come first.
    m_storestate.load();
    // Passing true makes the directory contents and STUDYDIR references be checked as well; if no
    // directory exists, the database, device and ownership checks are all skipped.
    if (!checkStudyDirectory(true))
     {
      DEBUG("STUDY does not exist on this server");
      return;
     }
    checkStudyDatabase();
    checkStudyOnDotcomDevices();
    checkOwnership();
    DEBUG("Check "+m_study+" finished.");
   }

  /**
   * Compares the STUDYDB referrers with the study table FOLDER rows. Each row must be matched by
   * one reference: 'database' for the main entry or for the copy folder, and the folder name
   * otherwise. Matched rows are removed from a set, so unmatched rows and references remain and
   * are reported.
   */
  void checkStudyDatabase() throws IOException, SQLException, IMException
   {
    DEBUG("checkStudyDatabase started");
    // Without a STUDYDB refcount file, a server whose self.rec ProcessMode is Database needs none.
    // Otherwise, any study table row is reported as a missing refcount file, and only when there
    // is none are object table rows reported.
    if (!checkAndLoadStudyDbRefs())
     {
      if ("Database".equals(IMEnv.getConfigProperty(IMEnv.getEnv("CONF")+"/self.rec", "ProcessMode")))
       DEBUG("This is a consolidation worklist server, and no studyDB references are needed");
      else
       {
        // Only whether a row exists matters; the selected columns are not read.
        PreparedStatement pstmt=IMEnv.getDB().prepareStatement("select FOLDER,MAINST from "
         +IMEnv.getEnv("STUDYTBL")+" where STYIUID=?");
        pstmt.setString(1, m_study);
        ResultSet rs=pstmt.executeQuery();
        if (rs.next())
         {
          rs.close();
          m_errors.add(new NoRefCountFileError("STUDYDB", m_study, null));
          return;
         }
        rs.close();
        pstmt=IMEnv.getDB().prepareStatement("select FNAME from "+IMEnv.getEnv("OBJECTTBL")
         +" where STYIUID=?");
        pstmt.setString(1, m_study);
        rs=pstmt.executeQuery();
        if (rs.next())
         m_errors.add(new ObjectEntryWithoutStudyEntry(m_study));
        rs.close();
       }
      DEBUG("checkStudyDatabase finished (reference counter file does not exist)");
      return;
     }
    // A Database-mode study that is not an order must hold no STUDYDB references; each one found
    // is reported, and the folder matching is skipped.
    if (m_storestate.getAttribute("ProcessMode", "Process").equals("Database") && !ArchiveChecker.isOrder(m_study))
     {
      if (!m_studyDbRefs.isEmpty())
       {
        Enumeration<String> enu=m_studyDbRefs.keys();
        while (enu.hasMoreElements())
         {
          String reference=enu.nextElement();
          int count=m_studyDbRefs.get(reference).intValue();
          DEBUG("ERROR added: STUDYDB reference"+reference+" found on 'Database' study "+m_study);
          m_errors.add(new CWLDatabaseReferenceError(m_study, new Reference("STUDYDB", m_study, reference, count)));
         }
       }
      return;
     }
    // Collects the FOLDER values of the study's table rows. A repeated value throws, because the
    // checks below assume study/folder pairs are unique.
    HashSet<String> folders=new HashSet<String>();
    PreparedStatement pstmt=IMEnv.getDB().prepareStatement("select FOLDER from "+IMEnv.getEnv("STUDYTBL")
       +" where STYIUID=?");
    pstmt.setString(1, m_study);
    ResultSet rs=pstmt.executeQuery();
    while (rs.next())
     {
      String folder=rs.getString("FOLDER");
      if (folders.contains(folder))
        throw new IMException("Multiple entries for study/folder pairs in Study table - the MySQL database should be checked");
      DEBUG("  Study table entry with folder: "+folder);
      folders.add(folder);
     }
    rs.close();
    // A non-empty Folder attribute marks this study as a copy, so its 'database' reference stands
    // for that folder instead of the empty-folder main entry.
    String folder=m_storestate.getAttribute("Folder", "");
    if (!"".equals(folder))
     {
      DEBUG("  Study is a copy in folder "+folder);
      if (!folders.contains(folder))
        m_errors.add(new UnhandledIntegrityError("Study copied to folder ("+folder+") has no proper study table entry"));
     }
    DEBUG("Check references");
    boolean databaseReference=false;
    boolean folderReference=false;
    Enumeration<String> enu=m_studyDbRefs.keys();
    while (enu.hasMoreElements())
     {
      String reference=enu.nextElement();
      int count=m_studyDbRefs.get(reference).intValue();
      Reference ref=new Reference("STUDYDB", m_study, reference, count);
      DEBUG("REFERRER: "+reference+" ("+count+")");
      // For example, 'database' with count 2 is reported as multiple references. With no copy
      // folder, it consumes the row whose FOLDER is ""; if that row is missing,
      // DBAndStudyTableReferencesDiff(1,0) is added.
      if ("database".equals(reference))
       {
        databaseReference=true;
        if (count>1)
         {
          DEBUG("ERROR added: more than one 'database' reference");
          m_errors.add(new MultipleDatabaseReferences(m_study, null, ref));
         }
        if (!"".equals(folder))
          folders.remove(folder);
        else
         {
          if (!folders.contains(""))
           {
            m_errors.add(new DBAndStudyTableReferencesDiff(m_study, 1, 0));
           }
          else
           folders.remove("");
         }
       }
      else if ("autoretrieve".equals(reference))
       {
        m_errors.add(new AutoRetrieveReferenceError(m_study, ref));
       }
      else
       {
        DEBUG("   Folder reference");
        // A folder reference must match a remaining study table row; the matched row is removed so
        // it is not reported as unreferenced below.
        if (!folders.contains(reference))
         {
          m_errors.add(new UnknownReferenceError(m_study, null, ref));
         }
        else
         {
          folderReference=true;
          folders.remove(reference);
         }
       }
     }
    // The database reference and the Deleted mode must exclude each other. A 'database' reference
    // on a Deleted study is a mismatch, and so is a study that is neither Deleted nor has the
    // reference.
    boolean deleted="Deleted".equals(m_storestate.getAttribute("ProcessMode", "Process"));
    if (databaseReference)
     {
      if (deleted)
       m_errors.add(new ProcessModeStudyDBMismatch(m_study, deleted, databaseReference, folderReference));
     }
    else if (!deleted)
     m_errors.add(new ProcessModeStudyDBMismatch(m_study, deleted, databaseReference, folderReference));
    // Rows left in the set had no matching reference. The empty folder is reported as
    // DBAndStudyTableReferencesDiff(0,1), and any other folder as an entry without a reference.
    Iterator<String> it=folders.iterator();
    while (it.hasNext())
     {
      String f=it.next();
      DEBUG("Study table entry without reference ["+f+"]");
      if ("".equals(f))
        m_errors.add(new DBAndStudyTableReferencesDiff(m_study, 0, 1));
      else
        m_errors.add(new FolderEntryWithoutReference(m_study, f));
     }
    DEBUG("checkStudyDatabase finished");
   }

  // return value:
  // true: the study directory exists
  // false: the study directory does not exist (any more)
  boolean checkStudyDirectory(boolean checkIntegrity) throws IOException, SQLException, IMException
   {
    DEBUG("checkStudyDirectory started");
    // A null location returns false without adding any error.
    String studyDirName=RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
    if (studyDirName==null)
      return false;
    File studyDir=new File(studyDirName);
    if (studyDir.exists())
     {
      DEBUG("Study directory exists in repository");
      if (checkIntegrity)
        checkStudyDirectory(studyDir);
     }
    else
     {
      // A directory found only at the old DICOM_DATA or HASHED_DICOM_DATA location adds an error
      // but still returns true. Later checks then run, without the directory integrity check.
      if (new File(IMEnv.getEnv("DICOM_DATA")+"/"+m_study).exists())
          m_errors.add(new UnhandledIntegrityError("Study directory exists in DICOM_DATA"));
      else
       {
        if (new File(IMEnv.getEnv("HASHED_DICOM_DATA")+"/"+DirHash.getHashed(m_study)).exists())
          m_errors.add(new UnhandledIntegrityError("Study directory exists in HASHED_DICOM_DATA"));
        else
         {
          DEBUG("No study directory exists");
          StudyDirEmptyError.check(m_debugOutput, m_study, m_errors);
          return false;
         }
       }
     }
    return true;
   }

  /**
   * The file is loaded only on the first call; later calls reuse the map, including any entries
   * already removed from it.
   */
  void checkAndLoadStudyDirRefs() throws IOException
   {
    DEBUG("Check if STUDYDIR references have already been loaded");
    if (m_studyDirRefs==null)
     {
      DEBUG("Load STUDYDIR references");
      ReferenceCounter refcounter=new ReferenceCounter("STUDYDIR", m_study);
      refcounter.load();
      m_studyDirRefs=refcounter.copyReferrers();
     }

   }

  /**
   * Returns false only while nothing is loaded and REFCOUNT_VAR/STUDYDB/<study> does not exist.
   * The field then stays null, so a later call looks for the file again.
   */
  boolean checkAndLoadStudyDbRefs() throws IOException
   {
    DEBUG("Check if STUDYDB references have already been loaded");
    if (m_studyDbRefs==null)
     {
      if (!new File(IMEnv.getEnv("REFCOUNT_VAR")+"/STUDYDB/"+m_study).exists())
        return false;

      DEBUG("Load STUDYDB references");
      ReferenceCounter refcounter=new ReferenceCounter("STUDYDB", m_study);
      refcounter.load();
      m_studyDbRefs=refcounter.copyReferrers();
     }
    return true;
   }

  /**
   * First checks staged, owner, archive and parent device settings. Neighbours that should hold a
   * child_ reference are collected into childDevices. Next, each directory entry is matched
   * against the STUDYDIR referrers, and matched referrers are removed. The remaining referrers are
   * then classified according to ProcessMode. Neighbours that still have no child_ reference are
   * reported last.
   */
  void checkStudyDirectory(File studyDir) throws IOException, SQLException, IMException
   {
    DEBUG("Check study directory integrity");
    checkAndLoadStudyDirRefs();
    if (m_studyDirRefs.isEmpty())
      m_errors.add(new StudyDirReferenceEmpty(m_study, studyDir));
    // list() returns null for a non-directory or an I/O error. That is checked only after the
    // device checks, so device errors are recorded either way.
    String[] childrenFiles=studyDir.list();

    // check stagedDevices:
    Set<String> childDevices=new HashSet<String>();
    DotcomDevice selfdev=IMEnv.getDotcomConfig().getSelfDevice();
    Set<String> stagedDevices=m_storestate.getStagedDevices();
    Iterator<String> it=stagedDevices.iterator();
    while (it.hasNext())
     {
      String deviceID=it.next();
      // A staged device unknown to the dotcom config is an error, and so is a known device that is
      // neither a child nor the parent of this server. Direct neighbours are expected to have a
      // child_ reference.
      if (IMEnv.getDotcomConfig().getDevice(deviceID)==null)
       {
        m_errors.add(new DeviceReferenceError(m_study, deviceID, 0, 1));
       }
      else
       {
        if (selfdev.isChild(deviceID) || selfdev.isParent(deviceID))
          childDevices.add(deviceID);
        else
         {
          m_errors.add(new DeviceReferenceError(m_study, deviceID, 1, 1));
         }
       }
     }

    // check ownerDevice:
    String owner=m_storestate.getAttribute("OwnerDevice", "NULL");
    // A neighbour owner device that is DB-only is an error unless the study is an order; any other
    // neighbour owner is expected to have a child_ reference.
    if (!"NULL".equals(owner))
     {
      DotcomDevice ownerDev=IMEnv.getDotcomConfig().getDevice(owner);
      if (ownerDev==null)
       {
        m_errors.add(new DeviceReferenceError(m_study, owner, 0, 0));
       }
      else
       {
        if (selfdev.isChild(owner) || selfdev.isParent(owner))
         {
          if (ownerDev.isDbOnly())
           {
            if (!ArchiveChecker.isOrder(m_study))
             {
              m_errors.add(new DeviceReferenceError(m_study, owner, 3, 0));
             }
           }
          else
            childDevices.add(owner);
         }
        else
         {
          m_errors.add(new DeviceReferenceError(m_study, owner, 1, 0));
         }
       }
     }

    // check archive server:
    String archiveSrv=m_storestate.getArchiveServer();
    // "@TOP" is exempt; any other archive server reached through a DB-only server is reported.
    if (archiveSrv!=null && !"@TOP".equals(archiveSrv) && IMEnv.getDotcomConfig().isDbOnlyServerOnRouteTo(archiveSrv))
     {
      m_errors.add(new UnhandledIntegrityError("Archive Server set for "+m_study+" is on a different HUB: "+archiveSrv));
     }

    // check connected parent device in DB_Only setup:
    if (DotcomConfig.isParentDbOnly() && !stagedDevices.contains(selfdev.getParent()) && !ArchiveChecker.isOrder(m_study))
     {
      m_errors.add(new DeviceReferenceError(m_study, selfdev.getParent(), 4, 1));
     }

    // The neighbour on the path to the study's top is not expected to hold a child_ reference;
    // such a reference is reported later with code 3.
    String topdev=m_storestate.getNextToStudyTop(selfdev);
    if (topdev!=null)
      childDevices.remove(topdev);

    if (childrenFiles==null)
     {
      DEBUG("ERROR added: studyDir is not a Directory or an IO Error occured");
      m_errors.add(new UnhandledIntegrityError(studyDir.getPath()+" is not a directory"));
      return;
     }
    boolean isempty=true;
    // Entries whose names start with a dot are ignored. Each other entry is checked by
    // ObjectIntegrity, and its referrer is removed, so afterwards the map holds only referrers
    // that are not files.
    for (int i=0; i<childrenFiles.length; i++)
      if (!childrenFiles[i].startsWith("."))
       {
        isempty=false;
        DEBUG("Check object: "+childrenFiles[i]);
        if (!m_studyDirRefs.containsKey(childrenFiles[i]))
         {
          DEBUG("ERROR added: There is no reference counter entry for "+childrenFiles[i]);
          m_errors.add(new NoStudyDirRefCountEntry(m_study, childrenFiles[i]));
         }
        new ObjectIntegrity(m_study, childrenFiles[i], m_errors, m_debugOutput).check();
        m_studyDirRefs.remove(childrenFiles[i]);
       }
    // In Database mode the directory must be empty. Every FNAME, FOLDER and PBRIUID row must have
    // a prefixed referrer; for example, FNAME abc must match the key FNAME_abc. remove() returns
    // null when the key is absent.
    if (m_storestate.getAttribute("ProcessMode", "Process").equals("Database"))
     {
      if (!isempty)
       {
        DEBUG("ERROR added: studyDir is not empty");
        m_errors.add(new UnhandledIntegrityError(studyDir.getPath()+" is not empty for 'Database'"));
       }
      PreparedStatement pstmt=IMEnv.getDB().prepareStatement("SELECT FNAME FROM "+IMEnv.getEnv("OBJECTTBL")
        +" WHERE STYIUID=?");
      pstmt.setString(1, m_study);
      ResultSet rs=pstmt.executeQuery();
      while (rs.next())
       {
        if (null==m_studyDirRefs.remove("FNAME_"+rs.getString("FNAME")))
         {
          DEBUG("ERROR added, FNAME: "+rs.getString("FNAME")+" exists in sql tables, but has no entry in the studyDirRefs");
          m_errors.add(new UnhandledIntegrityError("FNAME: "+rs.getString("FNAME")
            +" exists in sql tables, but has no entry in the studyDirRefs"));
         }
       }
      rs.close();
      pstmt=IMEnv.getDB().prepareStatement("SELECT FOLDER FROM "+IMEnv.getEnv("STUDYTBL")
        +" WHERE STYIUID=?");
      pstmt.setString(1, m_study);
      rs=pstmt.executeQuery();
      while (rs.next())
       {
        if (null==m_studyDirRefs.remove("FOLDER_"+rs.getString("FOLDER")))
         {
          DEBUG("ERROR added, FOLDER: "+rs.getString("FOLDER")+" exists in sql tables, but has no entry in the studyDirRefs");
          m_errors.add(new UnhandledIntegrityError("FOLDER: "+rs.getString("FOLDER")
            +" exists in sql tables, but has no entry in the studyDirRefs"));
         }
        DEBUG("No errors for "+rs.getString("FOLDER"));
       }
      rs.close();
      pstmt=IMEnv.getDB().prepareStatement("SELECT PBRIUID FROM "+IMEnv.getEnv("REPORTTBL")
        +" WHERE STYIUID=?");
      pstmt.setString(1, m_study);
      rs=pstmt.executeQuery();
      while (rs.next())
       {
        if (null==m_studyDirRefs.remove("PBRIUID_"+rs.getString("PBRIUID")))
         {
          DEBUG("ERROR added, PBRIUID: "+rs.getString("PBRIUID")+" exists in sql tables, but has no entry in the studyDirRefs");
          m_errors.add(new UnhandledIntegrityError("PBRIUID: "+rs.getString("PBRIUID")
            +" exists in sql tables, but has no entry in the studyDirRefs"));
         }
       }
      rs.close();
      // The remaining referrers are all errors here. Prefixed keys have no table row, child_
      // references are not allowed, and anything else is unknown.
      Enumeration<String> enu=m_studyDirRefs.keys();
      while (enu.hasMoreElements())
       {
        String reference=enu.nextElement();
        int count=m_studyDirRefs.get(reference).intValue();
        DEBUG("REFERRER: "+reference+" ("+count+")");
        Reference ref=new Reference("STUDYDIR", m_study, reference, count);
        if (reference.startsWith("FNAME_") || reference.startsWith("FOLDER_") || reference.startsWith("PBRIUID_"))
         {
          m_errors.add(new UnhandledIntegrityError("Reference without database table entry: "+ref.toString()));
         }
        else if (reference.startsWith("child_"))
         {
          m_errors.add(new ChildReferenceError(m_study, ref, 5));
         }
        else
         {
          m_errors.add(new UnknownReferenceError(m_study, null, ref));
         }
       }
     }
    else
     {
      // In other modes, leftover referrers mark pending work: archive_get or archive_*_get,
      // qr_*_get, and storescp_reg are each reported as needing a task. child_ references are
      // checked against the device layout.
      DEBUG("Check non file or unhandled references");
      Enumeration<String> enu=m_studyDirRefs.keys();
      while (enu.hasMoreElements())
       {
        String reference=enu.nextElement();
        int count=m_studyDirRefs.get(reference).intValue();
        DEBUG("REFERRER: "+reference+" ("+count+")");
        Reference ref=new Reference("STUDYDIR", m_study, reference, count);

        if ("archive_get".equals(reference) || (reference.startsWith("archive_") && reference.endsWith("_get")))
         {
          DEBUG("ERROR added: archive_get referenece requires task(s)");
          m_errors.add(new ArchiveGetReferenceError(m_study, ref));
         }
        else if (reference.startsWith("qr_") && reference.endsWith("_get"))
         {
          DEBUG("ERROR added: "+reference+" reference requires task");
          m_errors.add(new QrGetReferenceError(m_study, ref));
         }
        else if ("storescp_reg".equals(reference))
         {
          DEBUG("ERROR added: storescp_reg reference requires task");
          m_errors.add(new StorescpRegReferenceError(m_study, null, ref));
         }
        else if (reference.startsWith("child_"))
         {
          // Strips the six-character "child_" prefix; for example, "child_hubA" gives "hubA".
          String devname=reference.substring(6);
          DEBUG("Device in child reference: "+devname);
          DotcomDevice dev=IMEnv.getDotcomConfig().getDevice(devname);
          if (dev==null)
           {
            DEBUG("Device in child reference: "+devname+" IS NOT A DOTCOM DEVICE");
            m_errors.add(new ChildReferenceError(m_study, ref, 0));
           }
          else
           {
            // A DB-only neighbour is reported and no longer expected. The top device is reported
            // with code 3. An expected device is consumed, and is reported as code 5 only if this
            // server is DB-only and the study is not an order. Any other neighbour is reported
            // with code 2.
            if (selfdev.isChild(devname) || selfdev.isParent(devname))
             {
              if (dev.isDbOnly())
               {
                m_errors.add(new ChildReferenceError(m_study, ref, 4));
                childDevices.remove(devname); // do not complain as missing child reference in this case
               }
              else
               {
                if (devname.equals(topdev))
                 m_errors.add(new ChildReferenceError(m_study, ref, 3));
                else if (childDevices.contains(devname))
                 {
                  if (selfdev.isDbOnly() && !ArchiveChecker.isOrder(m_study))
                   m_errors.add(new ChildReferenceError(m_study, ref, 5));
                  childDevices.remove(devname);
                 }
                else
                  m_errors.add(new ChildReferenceError(m_study, ref, 2));
               }
             }
            else
              m_errors.add(new ChildReferenceError(m_study, ref, 1));
           }
         }
        else
         {
          DEBUG("ERROR added: unhandled STUDYDIR reference");
          m_errors.add(new UnhandledIntegrityError("Unhandled STUDYDIR reference "+reference
            +" ["+count+"] on "+m_study));
         }
       }
     }

    // Expected neighbours without a child_ reference are reported with code 6, unless DB-only
    // errors already cover the case. getDevice is never null here, because only configured devices
    // were added.
    if (!childDevices.isEmpty())
     {
      Iterator<String> it2=childDevices.iterator();
      while (it2.hasNext())
       {
        String deviceID=it2.next();
        if ((selfdev.isDbOnly() && !ArchiveChecker.isOrder(m_study)) // we'll get source_is_db_only_device errors in this case
          || IMEnv.getDotcomConfig().getDevice(deviceID).isDbOnly()) // we'll get dest_is_db_only_device errors in this case
          continue;
        m_errors.add(new ChildReferenceError(m_study, new Reference("STUDYDIR", m_study, "child_"+deviceID, 1),
          6));
       }
     }

    // ForwardDevices is split on whitespace. Unknown device names are ignored; DB-only devices are
    // reported.
    String forwardDevices=m_storestate.getAttribute("ForwardDevices");
    if (forwardDevices!=null)
     {
      StringTokenizer st=new StringTokenizer(forwardDevices);
      while (st.hasMoreTokens())
       {
        String deviceName=st.nextToken();
        DotcomDevice dev=IMEnv.getDotcomConfig().getDevice(deviceName);
        if (dev!=null && dev.isDbOnly())
         {
          DEBUG("Add Forward Device reference to "+deviceName+" error");
          m_errors.add(new DeviceReferenceError(m_study, deviceName, 3,
            2));
         }
       }
     }

    DEBUG("Check study directory integrity finished");
   }

  /**
   * Visits every child and the parent, but never the requesting peer. For each device, it derives
   * the status that this server believes the device has: OWNER if it is the OwnerDevice, STAGED if
   * it is a staged device, and NONE otherwise. That status is then verified remotely in the way
   * m_mode selects.
   */
  void checkStudyOnDotcomDevices() throws IOException, SQLException, IMException
   {
    Set<String> stagedDevices=m_storestate.getStagedDevices();
    String owner=m_storestate.getAttribute("OwnerDevice", "NULL");
    DEBUG("Staged Devices in checkStudyOnDotcomDevices(): "+stagedDevices.size());
    DotcomDevice selfdev=IMEnv.getDotcomConfig().getSelfDevice();
    Vector<String> relatives=new Vector<String>(Arrays.asList(selfdev.getChildren()));
    if (selfdev.getParent()!=null)
      relatives.add(selfdev.getParent());
    Iterator<String> it=relatives.iterator();
    String device;
    while (it.hasNext())
     {
      device=it.next();
      if (device.equals(m_peer))
        continue;
      DEBUG("Staged Devices: "+stagedDevices.size());
      // This loop only writes debug lines and changes no state.
      Iterator<String> it2=stagedDevices.iterator();
      while (it2.hasNext())
       {
        String staged=it2.next();
        DEBUG("   "+staged+" <-> "+device+" :: "+staged.equals(device));
       }
      int ownerstatus=OWNER_STATUS_NONE;
      if (device.equals(owner))
       {
        DEBUG("Device "+device+" is the OwnerDevice");
        ownerstatus=OWNER_STATUS_OWNER;
       }
      else if (stagedDevices.contains(device))
       {
        DEBUG("Device "+device+" is a StagedDevice");
        ownerstatus=OWNER_STATUS_STAGED;
       }
      if ("partial".equals(m_mode))
       {
        DEBUG("Check ownership on "+device+" for "+ownerStatus2String(ownerstatus));
        checkOwnershipOnDevice(device, ownerstatus);
       }
      else
       {
        DEBUG("Check study and study ownership on "+device+" for "+ownerStatus2String(ownerstatus));
        checkStudyOnDevice(device, ownerstatus);
       }
     }
   }

  /**
   * Reads the value after the 14-character marker "#STUDY_OWNER: " up to a newline or the end of
   * the reply. For example, "#STUDY_OWNER: STAGED\n" gives STAGED. An unrecognised value parses as
   * UNKNOWN and so is reported as a mismatch. A reply without the marker throws.
   */
  void checkOwnershipOnDevice(final String deviceID, final int ownerstatusOnThisServer)
      throws IOException, SQLException, IMException
   {
    if (!"partial".equals(m_mode))
        throw new IMException("checkOwnershipOnDevice() has been called in non partial mode");
    DEBUG("Getting study ownership status from "+deviceID);
    String reply=getHttpPage(deviceID, "/checkintegrity/getOwnerStatus.jsp", "cStudy="+m_study);
    DEBUG("Peer returned ["+reply+"]");
    int pos=reply.indexOf("#STUDY_OWNER: ");
    if (pos==-1)
        throw new IMException("Error getting study ownership information from "+deviceID);
    int endpos=reply.indexOf("\n", pos);
    int paramStatus;
    if (endpos==-1)
        paramStatus=string2OwnerStatus(reply.substring(pos+14));
    else
        paramStatus=string2OwnerStatus(reply.substring(pos+14, endpos));
    if (paramStatus==ownerstatusOnThisServer)
     {
      DEBUG("Study ownership consistency between current device and "+deviceID+" is OK");
     }
    else
     {
      m_errors.add(new OwnershipConsistencyError(m_study, deviceID, paramStatus, ownerstatusOnThisServer));
     }
   }

  /**
   * The remote result is only written to the debug output; no errors are added here.
   */
  void checkStudyOnDevice(final String deviceID, final int ownerstatusOnThisServer)
      throws IOException, SQLException, IMException
   {
    if (!"full".equals(m_mode))
        throw new IMException("checkStudyOnDevice() has been called in non full mode");
    String reply=getHttpPage(deviceID, "/checkintegrity/checkStudy.jsp",
           "cStudy="+m_study+"&cOwner="+ownerStatus2String(ownerstatusOnThisServer)+"&cMode=full");
    DEBUG("BEGIN RESULT of checking study on "+deviceID);
    DEBUG("===================================");
    DEBUG(reply);
    DEBUG("===================================");
    DEBUG("END RESULT of checking study on "+deviceID);
   }

  /**
   * Exactly one of StudyOwner=yes and an OwnerDevice must be set. Database mode, tested
   * case-insensitively here, forbids StudyOwner=yes and skips the peer comparison. Otherwise the
   * status computed here is compared with the one given at construction.
   */
  void checkOwnership() throws IOException, SQLException
   {
    if ("yes".equals(m_storestate.getAttribute("StudyOwner")))
     {
      if (!"NULL".equals(m_storestate.getAttribute("OwnerDevice", "NULL")))
          m_errors.add(new UnhandledIntegrityError("Ownership inconsistency in storestate.rec: both StudyOwner and "
          +"OwnerDevice attributes are set"));
     }
    else
     {
      if ("NULL".equals(m_storestate.getAttribute("OwnerDevice", "NULL")))
          m_errors.add(new UnhandledIntegrityError("Ownership inconsistency in storestate.rec: None of the "
            +"StudyOwner and OwnerDevice attributes is set"));
     }
    if (m_storestate.getAttribute("ProcessMode", "Process").equalsIgnoreCase("Database"))
     {
      if ("yes".equals(m_storestate.getAttribute("StudyOwner")))
          m_errors.add(new UnhandledIntegrityError("When Processmode is 'Database', the StudyOwner attribute cannot "
            +"be 'yes', for study "+m_study));
      return;
     }
    if (m_peer==null || m_ownerStatus==OWNER_STATUS_UNKNOWN)
        return;
    int ownerStat=calcOwnershipStatus();
    if (ownerStat!=m_ownerStatus)
      m_errors.add(new UnhandledIntegrityError("Ownership Mismatch: "+ownerStatus2String(m_ownerStatus)+" <==> "
          +ownerStatus2String(ownerStat)));
   }

  /**
   * null or any unrecognised text maps to UNKNOWN, because equals is called on the literal.
   */
  public static int string2OwnerStatus(final String stat)
   {
    if ("OWNER".equals(stat))
        return OWNER_STATUS_OWNER;
    if ("STAGED".equals(stat))
        return OWNER_STATUS_STAGED;
    if ("NONE".equals(stat))
        return OWNER_STATUS_NONE;
    return OWNER_STATUS_UNKNOWN;
   }

  public static String ownerStatus2String(final int stat)
   {
    if (stat==OWNER_STATUS_OWNER)
        return "OWNER";
    if (stat==OWNER_STATUS_STAGED)
        return "STAGED";
    if (stat==OWNER_STATUS_NONE)
        return "NONE";
    return "UNKNOWN";
   }

  /**
   * Posts to the peer with empty properties; a null result becomes an IMException, which aborts
   * the calling check.
   */
  public static String getHttpPage(final String peer, final String page, final String postParams)
      throws SQLException, IOException, IMException
   {
    String res=Dotcom.getHttpPage(peer, page, postParams, new Properties(), null);
    if (res==null)
      throw new IMException("HTTP page could not be retrieved from "+peer);
    return res;
   }
 }
