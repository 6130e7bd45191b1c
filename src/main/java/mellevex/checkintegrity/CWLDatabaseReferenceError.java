/*
 * Represents a reference error for a study whose reference must have type "STUDYDB" and value
 * "database", and chooses and carries out its recovery. calcRecoveryMethod loads the study's
 * stored state and gives up with 2 unless ProcessMode is "Database". Otherwise it reads the
 * configured setting and, for a resync, the owning device. recover then acts on the stored
 * m_recoveryMethod, so calcRecoveryMethod must run first or recover returns 2.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.SQLException;

public class CWLDatabaseReferenceError extends ReferenceError {
  /**
   * Owning device of the study; set only when the resync method is chosen, and used by recover as
   * the host for the resync request.
   */
  String m_resyncFrom = null;

  public CWLDatabaseReferenceError (String studyUID, Reference ref) throws IMException {
    super (studyUID, ref);
  }
  
  public String toString () {
    return "Reference [" + m_reference.toString () +
      "] found on study " + m_study + " on a Consolidation Worklist server";
  }

  /**
   * Throws for any reference not of type "STUDYDB" with value "database".
   */
  void checkReference () throws IMException {
    if (!"STUDYDB".equals (m_reference.getType())) {
      throw new IMException ("Invalid reference counter type was passed to CWL Database Reference Error: " +
			     m_reference.getType ());
    }

    if (!"database".equals (m_reference.getReference ())) {
      throw new IMException ("Invalid reference was passed to CWL Database Reference Error: " + 
			     m_reference.getReference ());
    }
  }
  
  public int calcRecoveryMethod (ErrorList errorList) 
    throws IOException, IMException {
    StoreState state = new StoreState (m_study);
    state.load ();
    String processMode = state.getAttribute ("ProcessMode");
    if (!"Database".equals(processMode)) {
      DEBUG ("ProcessMode is not database");
      return 2;
    }

    m_settingName = m_reference.getConfigPrefix() + ".ForDatabaseOnlyStudy";
    m_validSettings.add ("removeReference");
    m_validSettings.add ("removeReferenceAndResyncStudy");
    m_settingValue = errorList.getSetting (m_settingName, m_validSettings);
    if ("removeReferenceAndResyncStudy".equals (m_settingValue)) {
      // "NULL" is the fallback when the study has no OwnerDevice; in that case the method returns
      // 2 and leaves m_recoveryMethod unset, so recover also returns 2.
      m_resyncFrom = state.getAttribute ("OwnerDevice", "NULL");
      if ("NULL".equals (m_resyncFrom)) {
	DEBUG ("No OwnerDevice set for the study");
	return 2;
      }
      m_recoveryMethod = m_settingValue;
    }
    else {
      m_recoveryMethod = m_settingValue;
    }

    return 0;
  }


  public int recover () throws IOException, java.sql.SQLException, IMException {
    DEBUG ("Recovering CWLDatabaseReferenceError started. Recovery method is " + m_recoveryMethod);

    if (null == m_recoveryMethod) {
      return 2;
    }
    if ("removeReference".equals (m_recoveryMethod)) {
      return removeReference ();
    }
    if ("removeReferenceAndResyncStudy".equals (m_recoveryMethod)) {
      // The reference is removed before the resync starts, and the resync is skipped if removal
      // returns 2.
      if (removeReference () == 2 ) {
	return 2;
      }

      String msg = StudyIntegrity.getHttpPage 
	(m_resyncFrom, "/checkintegrity/resyncStudy.jsp?cStudy=" + Helper.URLEncode (m_study), null);
      // The resync counts as started only if the page returned by the owner device contains
      // "#RESULT: OK".
      if (-1 == msg.indexOf ("#RESULT: OK")) {
	DEBUG ("Could not start resynchronizing study from " + m_resyncFrom + ":[" + msg + "]");
	return 2;
      }
      else return 0;
    }
    DEBUG ("Invalid recovery method for Reference Error: " + m_recoveryMethod);
    return 2;
  } 

}
