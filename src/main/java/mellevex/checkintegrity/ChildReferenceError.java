/*
 * Represents a child_ reference in a STUDYDIR reference counter that breaks a placement rule,
 * tagged with one of seven error codes. The constructor hands the study and reference to
 * ReferenceError and then records the code. checkReference rejects references that are not
 * STUDYDIR typed or do not start with child_. calcRecoveryMethod maps the code to a setting-name
 * suffix and asks the ErrorList for the configured recovery. compareTo orders by the base ordering
 * and then by code.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;

public class ChildReferenceError extends ReferenceError {

  /**
   * Holds one of the constants below; it selects both the message text and the setting suffix.
   */
  int m_errorType;

  public static final int NON_DOTCOM = 0;
  public static final int NON_NEIGHBOR = 1;
  public static final int NO_RELATION = 2;
  public static final int TO_STUDY_TOP = 3;
  public static final int TO_DB_ONLY = 4;
  public static final int ON_DB_ONLY = 5;
  public static final int MISSING_REFERENCE_ERROR = 6;

  static public String errorCode2String (int code) {
    if (code == NON_DOTCOM)    return "Reference to a non dotcom device";
    if (code == NON_NEIGHBOR)  return "Reference to a device neither parent nor child";
    if (code == NO_RELATION)   return "Reference to a device neither Owner nor Staged";
    if (code == TO_STUDY_TOP)  return "Reference toward study top (archive) server";
    if (code == TO_DB_ONLY)    return "Reference toward consolidation worklist (database only) server";
    if (code == ON_DB_ONLY)    return "Reference found on consolidation worklist (database only) server to HUB server for non order study";
    if (code == MISSING_REFERENCE_ERROR)  return "Reference is missing toward non study top server";
    // Any code outside 0 to 6 gets this generic text.
    return "Unhandled child_ reference error";
  }
  
  public ChildReferenceError (String studyUID, Reference ref, int errorType) throws IMException {
    super (studyUID, ref);
    m_reference = ref;
    m_errorType = errorType;
  }
  
  void checkReference () throws IMException {
    if (!"STUDYDIR".equals (m_reference.getType())) {
      throw new IMException ("Invalid reference counter type was passed to Child Reference Error: " +
			     m_reference.getType ());
    }
    String reference = m_reference.getReference ();
    if (reference == null || !reference.startsWith ("child_")) {
      throw new IMException ("Invalid reference was passed to Child Reference Error: " + 
			     m_reference.getReference ());
    }
  }


  public String toString () {
    return "Child reference error: " + m_reference + " (" + errorCode2String (m_errorType) + ") on " + m_study;
  }

  public int calcRecoveryMethod (ErrorList errorList)  throws IOException {
    // For example, code 1 yields the reference's config prefix plus .NonNeighbor.
    // MISSING_REFERENCE_ERROR and unknown codes have no suffix, so they return 2 and no setting is
    // looked up. A return of 0 means a recovery value was read.
    m_settingName = m_reference.getConfigPrefix ();
    
    if (m_errorType == NON_DOTCOM) {
      m_settingName += ".NonDotcom";
    }
    else if (m_errorType == NON_NEIGHBOR) {
      m_settingName +=  ".NonNeighbor";
    }
    else if (m_errorType == NO_RELATION) {
      m_settingName +=  ".NoRelation";
    }
    else if (m_errorType == TO_STUDY_TOP) {
      m_settingName +=  ".ToStudyTop";
    }
    else if (m_errorType == TO_DB_ONLY) {
      m_settingName +=  ".ToDbOnly";
    }
    else if (m_errorType == ON_DB_ONLY) {
      m_settingName +=  ".OnDbOnly";
    }
    else {
      DEBUG ("This kind of Child Reference Error is not yet handled, the error could not be recovered");
      return 2;
    }
    // removeReference is the only recovery offered for every handled code, and it is passed to
    // ErrorList.getSetting together with the setting name.
    m_validSettings.add("removeReference");
    m_settingValue = errorList.getSetting (m_settingName, m_validSettings);
    m_recoveryMethod = m_settingValue;
    return 0;
  }

  /**
   * compareTo
   *
   * compare two IntegrityError objects using the ordering of the base class,
   * then the error type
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
    if ( superRetVal != 0) return superRetVal;
    // This is reached only when the base ordering ties. If o is then not a ChildReferenceError,
    // the cast throws ClassCastException. Codes are subtracted, so code 1 sorts before code 4.
    ChildReferenceError p = (ChildReferenceError) o;
    return m_errorType - p.m_errorType;
  }

}
