/*
 * Represents a mismatch between the database reference in a study's STUDYDB reference counter and
 * the study's row in the study table. calcRecoveryMethod checks that exactly one side exists and
 * reads the study's ProcessMode from StoreState. It then picks a setting name with a single
 * allowed recovery and asks the ErrorList for the configured value. recover applies the value held
 * in m_recoveryMethod, which calcRecoveryMethod sets. It either adjusts the reference counter or
 * deletes the table row.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DBAndStudyTableReferencesDiff extends IntegrityError  {
  String m_study;
  /**
   * These are the counts of database references and study-table entries. Only the pairs (0,1) and
   * (1,0) get past the checks in calcRecoveryMethod; any other pair throws IMException.
   */
  int    m_numDBRefs;
  int    m_numDBEntries;

  public DBAndStudyTableReferencesDiff (String study, int numDBRefs, int numDBEntries) {
    m_study = study;
    m_numDBRefs = numDBRefs;
    m_numDBEntries = numDBEntries;
  }

  public String toString () {
    return "Number of 'database' references (" + m_numDBRefs + ") and study table entries (" +
      m_numDBEntries + ") are mismatch for " + m_study;
  }

  public int calcRecoveryMethod (ErrorList errorList) 
    throws IOException, IMException {
    if (m_numDBRefs == 0) {
      if (m_numDBEntries != 1) {
	throw  new IMException ("Invalid number of DB entries (" + m_numDBEntries + 
				") has been passed to DBAndStudyTableReferencesDiff when number of database references is 0");
      }
    }
    else if (m_numDBRefs == 1) {
      if (m_numDBEntries != 0) {
	throw  new IMException ("Invalid number of DB entries (" + m_numDBEntries + 
				") has been passed to DBAndStudyTableReferencesDiff when number of database references is 1");
      }
    }
    else {
      throw  new IMException ("Invalid number of database references (" + m_numDBRefs + 
			      ") has been passed to DBAndStudyTableReferencesDiff");
    }

    StoreState state = new StoreState (m_study);
    state.load ();
    String processMode = state.getAttribute ("ProcessMode");
    // With a reference but no entry, only a study whose ProcessMode is Deleted gets a setting name
    // here. Any other mode leaves m_settingName unset by this method, and the null check below
    // then returns 2.
    if (0 != m_numDBRefs) {
      DEBUG ("There is a database reference, but no study table entry");
      if ("Deleted".equals (processMode)) {
	m_settingName = "Reference.STUDYDB.database.NoDbEntry.Deleted";
	m_validSettings.add ("removeReference");
      }
    }
    else {
      DEBUG ("There is no database reference, but study table entry exists");
      // With an entry but no reference, a Deleted study has its table row dropped. Any other mode,
      // including a missing ProcessMode, has the reference restored.
      if ("Deleted".equals (processMode)) {
	m_settingName = "Reference.STUDYDB.database.Missing.Deleted";
	m_validSettings.add ("removeDbEntry");
      }
      else {
	m_settingName = "Reference.STUDYDB.database.Missing.NotDeleted";
	m_validSettings.add ("addReference");
      }
    }

    if (null == m_settingName) {
      DEBUG ("This kind of DBAndStudyTableReferencesDiff error could not be recovered");
      return 2;
    }

    m_settingValue = errorList.getSetting (m_settingName, m_validSettings);
    m_recoveryMethod = m_settingValue;
    return 0;
  }

  public int recover () throws IOException, java.sql.SQLException {
    DEBUG ("Recovering DBAndStudyTableReferencesDiff started. Recovery method is " + m_recoveryMethod);

    if (null == m_recoveryMethod) {
      return 2;
    }
    // recover returns 0 after a successful change. It returns 2 when no method is set, when the
    // counter update reports failure, or when the method is not one of the three names.
    if ("removeReference".equals (m_recoveryMethod)) {
      DEBUG ("Removing database reference from STUDYDB reference counter");
      if (!ReferenceCounter.removeReference ("STUDYDB", m_study, 
					     "database")) {
	DEBUG ("STUDYDB/database reference could not be removed");
	return 2;
      }
    }
    else if ("addReference".equals (m_recoveryMethod)) {
      DEBUG ("Adding database reference to STUDYDB reference counter");
      if (!ReferenceCounter.addReference ("STUDYDB", m_study, 
					      "database")) {
	DEBUG ("STUDYDB/database reference could not be added");
	return 2;
      }
    }
    else if ("removeDbEntry".equals (m_recoveryMethod)) {
      DEBUG ("Deleting Dcstudy entry for " + m_study);
      // The delete touches only rows for this study whose FOLDER is empty. The table name comes
      // from the STUDYTBL environment entry, and the study UID is bound as a parameter. The update
      // count is not examined, so deleting zero rows still returns 0.
      PreparedStatement stmt = IMEnv.getDB().prepareStatement ("delete from " + IMEnv.getEnv("STUDYTBL") + 
				      " where STYIUID=?" +
				      " AND FOLDER=''");
      stmt.setString (1, m_study);
      stmt.executeUpdate();
    }
    else {
      DEBUG ("Invalid recovery method for Database Reference and Study Table Entry Mismatch Error: " + m_recoveryMethod);
      return 2;
    }
    return 0;
  }



 
  /**
   * compareTo
   *
   * compare two IntegrityError objects using the ordering of the base class,
   * then the study UID, the number of database references and the number
   * of study table entries
   *
   * The returned value is:
   * - negative if this < o
   * - zero if this == o
   * - positive if this > o
   * gives a deterministic ordering for integrityError objects
   * @see java.lang.Comparable
   * @param o IntegrityError
   * @return differenc as described above
   * @exception ClassCastException if the specified object's type prevents it from being compared to this Object
   */
  public int compareTo(IntegrityError o) throws ClassCastException {
    int superRetVal = super.compareTo (o); 
    if ( superRetVal != 0) {return superRetVal;}
    // Study UIDs sort in ascending order, but the reference and entry counts are subtracted in
    // reverse. So for the same study, the (1 reference, 0 entries) error sorts before the (0
    // references, 1 entry) error.
    DBAndStudyTableReferencesDiff d = (DBAndStudyTableReferencesDiff)o;
    if (!m_study.equals(d.m_study)) return m_study.compareTo(d.m_study);
    if (m_numDBRefs != d.m_numDBRefs) return d.m_numDBRefs - m_numDBRefs;
    return d.m_numDBEntries - m_numDBEntries;
  }


}
