package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;

/**
 * The process mode of a study (deleted or not) does not match the existence of its database reference (study table entry)
 * and its folder references.
 *
 */
public class ProcessModeStudyDBMismatch extends IntegrityError
{
    /** Study UID. */
    String m_study;
    /** Indicates if study is deleted. */
    boolean m_isDeleted;
    /** Indicates if there is a <i>database</i> reference. */
    boolean m_hasDatabaseReference;
    /** Indicates if there are folder references. */
    boolean m_hasFolderReferences;

    /**
     * Constructor.
     *
     * @param study Study UID.
     * @param isDeleted indicates if study is deleted.
     * @param hasDatabaseReference indicates if there is a <i>database</i> reference.
     * @param hasFolderReferences indicates if there are folder references.
     */
    public ProcessModeStudyDBMismatch(String study, boolean isDeleted, boolean hasDatabaseReference, boolean hasFolderReferences)
    {
        m_study = study;
        m_isDeleted = isDeleted;
        m_hasDatabaseReference = hasDatabaseReference;
        m_hasFolderReferences = hasFolderReferences;
    }

    /**
     * Returns the description of this error.
     *
     * @return error description.
     */
    public String toString()
    {
        String sMode = "";
        if (m_isDeleted) {
            sMode = "Deleted study";
        } else {
            sMode = "Not Deleted study";
        }

        String sDb = "";
        if (m_hasDatabaseReference) {
            sDb = " has database reference (study table entry)";
        } else {
            sDb = " has no database reference (study table entry)";
        }

        return "Process Mode - Study DB Mismatch: " + sMode + sDb;
    }

    /**
     *
     * Calculates the recovery method that should be carried out for this error.
     * <p> Only the case where the study has folder references but no database reference and is not flagged as deleted is handled:
     * then it gets the configuration value for the setting having name
     * <i>Reference.STUDYDB.database.MissingReference.NotDeleted.LinkedToFolder</i>
     * and sets it as recovery method of this error if it is one of the valid options.
     * <p> otherwise the recovery cannot be initiated.
     *
     * @param errorList error list containing errors found during the current checkIntegrity session
     * @return an integer code describing whether recovery can be initiated OR not
     * @throws IOException if writing on the debug output stream results in an error
     * @throws IMException if reading the settings file or reading parameters from configuration results in an error
     */
    public int calcRecoveryMethod(ErrorList errorList) throws IOException, IMException
    {
        DEBUG("ProcessModeStudyDBMismatch:: isDeleted: " + m_isDeleted + "; hasDatabaseReferences: " + m_hasDatabaseReference + "; hasFolderReferences: " + m_hasFolderReferences);

        if (m_hasFolderReferences && !m_hasDatabaseReference && !m_isDeleted) {
            m_settingName = "Reference.STUDYDB.database.MissingReference." + "NotDeleted.LinkedToFolder";
            m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
            m_recoveryMethod = m_settingValue;
            return 0;
        }

        DEBUG("This kind of Process Mode and Study Table Entry Mismatch error is not yet handled");
        return 2;
    }

    /**
     * Recover this type of error using the method contained in the <tt>m_recoveryMethod</tt> field.
     *
     * <p> No recovery method is currently supported for this error: if a recovery method is set,
     * an error message is written on the debug output stream and the recovery fails.
     *
     * @return an integer code describing the result of the error recovery action
     * @throws IOException if writing on the debug output stream results in an error
     */
    public int recover() throws IOException
    {
        DEBUG("Recovering ProcessModeStudyDBMismatch started. Recovery method is " + m_recoveryMethod);
        if (m_recoveryMethod == null) {
            return 2;
        }
        DEBUG("Invalid recovery method for Process Mode and Study Table Entry Mismatch Error: " + m_recoveryMethod);

        return 2;
    }

    /**
     * Compares this object with the specified object for order.
     * It returns a negative integer if this object is less than the passed object; 0 if they are equal; or a positive integer, if this object is greater than the specified object.
     * <p> First it compares this object's error discriminator with the one of the specified object,
     * then it compares in sequence the study UID, isDeleted value, database reference existence and folder reference existence of this object
     * to the ones of the specified object.
     *
     * @param object the object to be compared.
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
     * @throws java.lang.ClassCastException if the specified object is not a ProcessModeStudyDBMismatch instance.
     */
    public int compareTo(IntegrityError object) throws ClassCastException
    {
        int superResult = super.compareTo(object);
        if (superResult != 0) {
            return superResult;
        }
        ProcessModeStudyDBMismatch compareTo = (ProcessModeStudyDBMismatch) object;

        if (!m_study.equals(compareTo.m_study)) {
            return m_study.compareTo(compareTo.m_study);
        }
        if (m_isDeleted != compareTo.m_isDeleted) {
            return m_isDeleted ? 1 : -1;
        }
        if (m_hasDatabaseReference != compareTo.m_hasDatabaseReference) {
            return m_hasDatabaseReference ? 1 : -1;
        }
        if (m_hasFolderReferences != compareTo.m_hasFolderReferences) {
            return m_hasFolderReferences ? 1 : -1;
        }
        return 0;
    }

}
