package mellevex.archive;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

//*****************************************************************************
// DESCRIPTION: Common functionality for retrieving studies for l5 and l6 get
//*****************************************************************************
class StudyRetriever
{
  // storestate related data

  String m_study;
  String m_device;
  String m_target;
  String m_user;
  Vector<String> m_modStorestate;
  StoreState m_storestate;

  // storestate modification related data

  String  m_stagedReference;  // child_* reference if it should be added
  String  m_ownerReference;   // child_* reference if it should be added
  String  m_getReference;     // get reference
  boolean m_isStoreStateLocked;
  boolean m_isCompleted;

  //***************************************************************************
  //      NAME: StudyRetriever.StudyRetriever
  // DESCRIPTION: Constructor
  //          in: Study ID
  //          in: Device ID
  //          in: Target (if the transfer is only to an Application Entity)
  //          in: User
  //***************************************************************************
  StudyRetriever(String study, String device, String target, String user)
  {
    m_study = study;
    m_device = device;
    m_user = user;
    m_storestate = new StoreState(study);
    m_getReference = null;
    m_isStoreStateLocked = false;
    m_modStorestate = new Vector<String>();
    m_stagedReference = null;
    m_ownerReference = null;
    m_isCompleted = false;
    m_target = target;
  }

  //***************************************************************************
  //      NAME: StudyRetriever.getStudy
  //   RET_VAL: Study ID
  //***************************************************************************
  String getStudy()
  {
    return m_study;
  }

  //***************************************************************************
  //      NAME: StudyRetriever.getDevice
  //   RET_VAL: Device ID
  //***************************************************************************
  String getDevice()
  {
    return m_device;
  }

  //***************************************************************************
  //      NAME: StudyRetriever.initRetrieve
  // DESCRIPTION: Locks the storestate.rec file and creates a GET reference
  //   EXC_IOF: IMException
  //***************************************************************************
  void initRetrieve()
    throws IMException
  {
    IMEnv.debugLog("StudyRetriever:initRetrieve()"
      + " Study: " + m_study + " Device: " + m_device);

    if (m_target != null)
    {
      return;
    }

    // lock storestate.rec file
    try
    {
      if (m_storestate.lock() == false)
      {
        IMEnv.debugLog("StudyRetriever: storestate.rec file of study "
                       + m_study + " cannot be locked");
        throw new IMException("Could not get lock for study " + m_study);
      }
      m_isStoreStateLocked = true;
    }
    catch (Throwable e)
    {
      IMEnv.debugLog("StudyRetriever: storestate.rec file of study "
                     + m_study + " cannot be locked");
      throw new IMException("Could not get lock for study " + m_study);
    }

    // load storestate and keep a backup of it

    m_storestate.load();
    m_storestate.backup();

    // create get reference
    
    m_getReference = "archive_" + m_device + "_get";
    if (ReferenceCounter.createReference("STUDYDIR",
                                         m_study,
                                         m_getReference) == true)
    {
      IMEnv.debugLog("createReference(\"" + "STUDYDIR" + "\","
                     + m_study + ",\""
                     + m_getReference + "\") returned: " + "true");
    }
    else
    {
      IMEnv.debugLog("createReference(\"" + "STUDYDIR" + "\","
                     + m_study + ",\""
                     + m_getReference + "\") returned: " + "false");
      // study could not be locked
      m_getReference = null;
    }
  }

  //***************************************************************************
  //      NAME: StudyRetriever.peerDependentSettings
  // DESCRIPTION: Sets device dependent settings:
  //              StagedState in correct cases
  //              device dependent modifications in storestate.rec
  //          in: Properties.
  //***************************************************************************
  void peerDependentSettings(Properties peerProperties)
  {
    // CWL query related modifications

    if (m_target != null)
    {
      return;
    }

    if (peerProperties == null)
    {
      return;
    }

    String peerDevice = peerProperties.getProperty("ID");
    if (peerDevice == null)
    {
      return;
    }

    IMEnv.debugLog("StudyRetriever: Request from  " + peerDevice);
 
    // the study should be forwarded from child
    // if the owner device is not this device
    // so with this case the stage state should be set

    if (peerDevice.equals(m_storestate.getAttribute("OwnerDevice")) == false)
    {
      // set stage state to the child to
      // stage state modification requested in createStoreState()
      m_modStorestate.add("--setstaged");
      m_modStorestate.add(peerDevice);

      DotcomDevice device
        = IMEnv.getDotcomConfig().getDevice(peerDevice);

      if (device != null && device.isDbOnly() == false)
      {
        m_stagedReference = "child_" + peerDevice;
      }
    }
  }

  //***************************************************************************
  //      NAME: StudyRetriever.createOrUpdateStoreState
  // DESCRIPTION: Creates or updates storestate.rec, depending on previous state
  //          in: Owner device (can be null)
  //          in: Should study state value be checked
  //  RET_VAL: true - it has already been retrieved
  //  EXC_IOF: IMException
  //***************************************************************************
  boolean createOrUpdateStoreState(String ownerDevice,
                                   boolean checkStageState)
    throws IMException
  {
    if (m_target != null)
    {
      return true;
    }

    if ("Deleted".equals(m_storestate.getAttribute("ProcessMode", "Deleted")) &&
        "None".equals(m_storestate.getAttribute("StageState", "None")))
    {
      IMEnv.debugLog("StudyRetriever::createStoreState()"
        + " The study isn\'t here and didn\'t get from archive yet");

      // set the real ProcessMode

      String selfConf = IMEnv.getConfigProperty(IMEnv.getEnv("CONF")
                                                + "/self.rec",
                                                "ProcessMode",
                                                "Process");

      m_modStorestate.add("--processmode");
      m_modStorestate.add(selfConf);

      m_modStorestate.add("--stagestate");
      m_modStorestate.add("Staged");

      IMEnv.debugLog("StudyRetriever::createStoreState()"
        + " OwnerDevice in the storestate.rec: ["
        + m_storestate.getAttribute("OwnerDevice") + "]");
      IMEnv.debugLog("StudyRetriever::createStoreState()"
        + " ownerDevice parameter: [" + ownerDevice + "]");

      // no owner information present

      if (null == m_storestate.getAttribute("OwnerDevice"))
      {
        // set RetrievedState to "yes"

        m_modStorestate.add("--retrieved");
        m_modStorestate.add("yes");

        if (ownerDevice == null)
        {
          // set owner to self

          m_modStorestate.add("--owner");
          m_modStorestate.add("yes");
        }
        else
        {
          // this study is not owned by self

          m_modStorestate.add("--setowner");
          m_modStorestate.add(ownerDevice);

          // create reference to owner device

          m_ownerReference = "child_" + ownerDevice;

          IMEnv.debugLog("StudyRetriever::createStoreState()"
            + " ownerReference has been set for "
            + m_study + " :: " + m_ownerReference);
        }
      }

      // modify storestate.rec and insert reference to the staged device

      m_storestate.modify(m_modStorestate);
      if (m_stagedReference != null)
      {
        ReferenceCounter.createReference(
          "STUDYDIR", m_study, m_stagedReference);
      }
      
      m_storestate.unlock();
      m_isStoreStateLocked = false;

      // Store user id in .info directory
      // (needed for send to/from worklist in caseserver)

      Helper.writeTextFile(StudyToolbox.getStudyDir(m_study)
                           + "/.info/user", m_user);

      return false; // new get
    }
    else
    {
      IMEnv.debugLog("StudyRetriever::createStoreState()"
        + " The study is here, or someone already asked for it");

      // there is at least one of the following:
      // they study is here or
      // someone already asked for it
      // modify storestate.rec with appropriate information

      if ((m_modStorestate.isEmpty() == false))
      {
        m_storestate.modify(m_modStorestate);

        if (m_stagedReference != null)
        {
          ReferenceCounter.createReference(
            "STUDYDIR", m_study, m_stagedReference);
        }
      }

      m_storestate.unlock();
      m_isStoreStateLocked = false;

      m_isCompleted = !checkStageState
        || "None".equals(m_storestate.getAttribute(
                                      "StageState",
                                      "None"));
    }
    return true;
  }

  //***************************************************************************
  //      NAME: StudyRetriever.checkGetFromOwnerDevice
  // DESCRIPTION: Starts forwarding the study from its owner device,
  //              if another device owns it
  //          in: IMSession = the current sesssion
  //***************************************************************************
  void checkGetFromOwnerDevice(IMSession imSession)
    throws IMException
  {
    if (m_target != null)
    {
      return;
    }

    if (m_isCompleted)
    {
      IMEnv.debugLog("StudyRetriever::checkGetFromOwnerDevice()"
        + " " + m_study + " has already been completed ");
      return;
    }

    IMEnv.debugLog("StudyRetriever::checkGetFromOwnerDevice()"
      + " ownerReference for " + m_study 
      + " is " + m_ownerReference);

    // if the owner device has been modified due to this get.sh call
    
    if (m_ownerReference != null)
    {
      return;
    }

    // if the owner is not available (old style load)
    
    String ownerDevice = m_storestate.getAttribute("OwnerDevice");
    if (ownerDevice == null)
    {
      return;
    }

    IMEnv.debugLog("StudyRetriever::checkGetFromOwnerDevice()"
      + " ownerDevice in storestate.rec is " + ownerDevice);

    try
    {
      // get host of owner device

      String ownerDeviceHost = null;

      PreparedStatement selectStatement = IMEnv.getDB().prepareStatement(
        "select HOST from " + IMEnv.getEnv("TARGETTBL")
        + " where ID=? and (TYPE='C' or TYPE='P')");
      try
      {
        selectStatement.setString(1, ownerDevice);

        ResultSet result = selectStatement.executeQuery();

        if (result.next())
        {
          ownerDeviceHost = result.getString("HOST");
        }

        result.close();
      }
      finally
      {
        selectStatement.close();
      }

      // if ownerDevice is unknown

      if (ownerDeviceHost == null)
      {
        throw new IMException("Illegal owner device for study "
                              + m_study + " " + "(" + ownerDevice + ")");
      }

      // start get from owner, multidevice get is needed

      IMEnv.debugLog("StudyRetriever::checkOwnerDevice()"
        + " Study exist on child, forward it from there");

      String fwdParams = "/archive/fwd2parent.jsp?"
        + "study=" + Helper.URLEncode(m_study);

      String fwdRet = Dotcom.proxyURL(imSession, ownerDeviceHost,
                                      fwdParams, false, false);

      if (fwdRet == null || fwdRet.startsWith("OK") == false)
      {
        throw new IMException("Could not start forwarding study " + m_study
                              + " from owner device "
                              + "(" + ownerDevice + ")");
      }
    }
    catch (IMException e)
    {
      throw e;
    }
    catch (SQLException e)
    {
      throw new IMException("An SQL error occured "
                            + "while determining owner device: " + e.getMessage());
    }
    catch (Throwable e)
    {
      throw new IMException("An error occured "
                            + "while checking owner device: " + e.getMessage());
    }

    m_isCompleted = true;
  }  

  //***************************************************************************
  //      NAME: StudyRetriever.isCompleted
  //  RET_VAL: true if the retrieve has been completed
  //***************************************************************************
  boolean isCompleted()
  {
    return m_isCompleted;
  }  

  //***************************************************************************
  //      NAME: StudyRetriever.setCompleted
  // DESCRIPTION: Sets the completed state and drops the get reference
  //***************************************************************************
  void setCompleted(boolean isCompleted)
  {
    m_getReference = null;
    m_isCompleted = isCompleted;
  }  

  //***************************************************************************
  //      NAME: getFromLocalArchive
  // DESCRIPTION: Starts the task getting the study from the archive
  //   EXC_IOF: IMException
  //***************************************************************************
  void getFromLocalArchive()
    throws IMException
  {
    // "old" style of get

    IMEnv.debugLog("StudyRetriever::getFromLocalArchive()");

    try
    {
      String taskCallStr = "", calledTask = "0095", runMode = "sh";

      int pos = m_device.indexOf("@");

      if (pos == -1)
      {
        // start QR/CWL related get.sh
        
        taskCallStr += IMEnv.getEnv("ARCHIVE_HOME") + "/get.sh"
          + " " + shellQuote(m_study)
          + " >/dev/null 2>/dev/null"
          + "\n";
        
        Helper.startTask(taskCallStr, calledTask,
                         runMode, IMEnv.getEnv("TASKD_NET_QUEUE"));
      }
      else
      {
        // multi QR get: check the selected QR

        String selectedQr = m_device.substring(0, pos);

        if ("".equals(selectedQr))
        {
          throw new IMException("Invalid QR device ID");
        }

        // start L5 and L6 get.shs

        String text, cmd;

        text = " -d \"SELF\"";
        if (m_target != null)
        {
          text = " -a " + shellQuote(m_target);
        }

        cmd = IMEnv.getEnv("QR_HOME") + "/retrieve.sh"
          + " -h " + shellQuote(selectedQr)
          + text
          + " -s " + shellQuote(m_study);

        calledTask = "0210";
        if (m_user != null)
        {
          if (!"autoretriever".equals(m_user))
          {
            calledTask = "0193";
          }
          cmd += " -u " + shellQuote(m_user);
        }

        Helper.startTask(cmd, calledTask, runMode,
                         IMEnv.getEnv("TASKD_NET_QUEUE"));
      }
    }
    catch (Throwable e)
    {
      IMEnv.debugLog("StudyRetriever::getFromLocalArchive() "
        + "Error when getting study from archive "
        + "[" + e.getMessage()
        + "]");

      throw new IMException("Error when getting study from archive "
        + "[" + e.getMessage()
        + "]");
    }
    
    m_getReference = null;
    m_isCompleted = true;

  } // end of getFromLocalArchive

  //***************************************************************************
  //      NAME: StudyRetriever.shellQuote
  // DESCRIPTION: Quotes a value as a single shell word
  //***************************************************************************
  private static String shellQuote(String value)
  {
    return "'" + value.replace("'", "'\\''") + "'";
  }

  //***************************************************************************
  //      NAME: StudyRetriever.reindexAndForwardExistingObjects
  // DESCRIPTION: Reindexes the objects already present and forwards them
  //              to the requesting device
  //   EXC_IOF: IMException
  //***************************************************************************
  void reindexAndForwardExistingObjects(Properties peerProperties)
    throws IMException
  {
    // if the target is an attached viewer using a temp db
    // the existing objects don't must be reindexed and
    // the existing objects don't must be forwarded

    if (m_target != null)
    {
      return;
    }

    // for the subject there is no need to reindex and to
    // forward among devices, because the objects was
    // automatically indexed and modified

    File studyDir = new File(RepositoryHandler.getLocation(
                               RepositoryHandler.DATA, m_study));

    String[] studyDirContent = studyDir.list();

    if (studyDirContent != null)
    {
      boolean isAnythingInside = false;

      for (int i = 0; i < studyDirContent.length; i++)
      {
        if (".info".equals(studyDirContent[i]) == false)
        {
          isAnythingInside = true;
          break;
        }
      }

      // new study

      if (isAnythingInside == false)
      {
        return;
      }
    }

    try
    {
      // reindex existing objects

      IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects()"
        + " Reindex existing objects of " + m_study);

      String[] pars = new String[5];
      String[] envp = new String[1];

      pars[0] = IMEnv.getEnv("CASES_HOME") + "/reindexStudy.sh";
      pars[1] = "-b";
      pars[2] = "-m";  // the reindex will modify objects, if needed
      pars[3] = "-e";
      pars[4] = m_study;

      envp[0] = "HOME=" + IMEnv.getEnv("HOME");

      IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects()"
        + " start reindexing " + m_study + " in the background");

      // this runCommand doesn't wait for the end of the reindex

      Helper.runCommand(pars, envp);

      IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects()"
        + " reindex returned");

      if (m_getReference != null)
      {
        IMEnv.debugLog("removeReference("
          + "\"" + "STUDYDIR" + "\","
          + m_study + ",\""
          + m_getReference + "\")");

        // lock the study can be released

        ReferenceCounter.removeReference(
          "STUDYDIR",
          m_study, m_getReference);
      }
    }
    catch (Throwable e)
    {
      IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects()"
        + " Error when reindexing existing objects"
        + " [" + e.getMessage() + "]");
      throw new IMException("Error when reindexing existing objects "
        + "[" + e.getMessage() + "]");
    }

    // test if there is any assumption to forward the study

    if (peerProperties != null)
    {
      String peerDevice = peerProperties.getProperty("ID");
      DotcomDevice device = (peerDevice == null ? null
        : IMEnv.getDotcomConfig().getDevice(peerDevice));

      // an unknown peer is not forwarded to, as peerDependentSettings stages nothing for it
      if (device == null || device.isDbOnly())
      {
        IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects()"
          + " Retrieve is initiated from CWL parent;"
          + " do not forward existing objects of "
          + m_study + " to " + peerDevice);

        return;
      }

      try
      {
        // forward existing objects

        IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects()"
          + " Forward existing objects of " + m_study + " to " + peerDevice);

        String[] pars = new String[7];
        String[] envp = new String[1];

        pars[0] = IMEnv.getEnv("CASES_HOME") + "/dcfwd.sh";
        pars[1] = "-s";
        pars[2] = m_study;
        pars[3] = "-H";
        pars[4] = peerDevice;
        pars[5] = "-u";
        pars[6] = "retrieve" + (m_user == null ? "" : "/" + m_user);

        envp[0] = "HOME=" + IMEnv.getEnv("HOME");

        IMEnv.debugLog("StudyRetriever: start forwarding "
          + m_study + " to " + peerDevice);

        try
        {
          Runtime.getRuntime().exec(pars, envp);
        }
        catch (IOException e1)
        {
          IMEnv.debugLog("StudyRetriever: exception when forwarding "
            + m_study + " [" + e1.toString() + "]");
        }

        IMEnv.debugLog("StudyRetriever: forward returned");
      }
      catch (Throwable e1)
      {
        IMEnv.debugLog("StudyRetriever::reindexAndForwardExistingObjects()"
          + " Error when forward study to " + peerDevice
          + " [" + e1.getMessage() + "]");
        throw new IMException("Error when forward study to "
          + peerDevice + " [" + e1.getMessage() + "]");
      }
    }

  } // end of reindexAndForwardExistingObjects

  //***************************************************************************
  //      NAME: StudyRetriever.cleanup
  // DESCRIPTION: Reverts the changes on error and releases the lock
  //          in: true if an error happened
  //***************************************************************************
  void cleanup(boolean isErrorHappened)
  {
    if (m_target != null)
    {
      return;
    }

    // if error occurs we will revert the temporarily modified storestate.rec

    if (isErrorHappened && m_isCompleted == false)
    {
      // restore values of storestate for in case of error

      m_storestate.restore();

      // remove "stagedReference" if it has been added

      if (m_stagedReference != null)
      {
        ReferenceCounter.removeReference(
          "STUDYDIR",
          m_study, m_stagedReference);
      }

      // remove "ownerReference" if it has been added

      if (m_ownerReference != null)
      {
        ReferenceCounter.removeReference(
          "STUDYDIR",
          m_study, m_ownerReference);
      }

      if (m_getReference != null)
      {
        IMEnv.debugLog("removeReference("
          + "\"" + "STUDYDIR" + "\","
          + m_study + ",\"" + m_getReference + "\")");

        ReferenceCounter.removeReference(
          "STUDYDIR",
          m_study, m_getReference);
      }
    }

    // unlocking only if it is locked by this call of get.sh

    if (m_isStoreStateLocked)
    {
      m_storestate.unlock();
    }
  }
  //--------------- end of class StudyRetriever ---------------------
}
