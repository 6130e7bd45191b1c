package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/* Used when an object has an entry in the Object table but no
 * 'database' reference in its OBJECTFILE reference counter. The
 * reference is added back if the study has a Study Table entry,
 * otherwise the Object table entry is removed.
 */
public class OTEntryWithoutDBRefError extends IntegrityError
{
    String m_study, m_object;
    int m_numOTEntries, m_numDBReferences;

    public OTEntryWithoutDBRefError(String study, String objectName, int numOTEntries, int numDBReferences) {
        m_study = study;
        m_object = objectName;
        m_numOTEntries = numOTEntries;
        m_numDBReferences = numDBReferences;
    }

    public String toString() {
        return "Object table entry (" + m_numOTEntries + ") without database reference (" +
               m_numDBReferences + ") on " + m_study + "/" + m_object;
    }


    public int calcRecoveryMethod(ErrorList errorList) throws IOException, SQLException, IMException
    {
        ResultSet resultSet;

        // Together these checks leave one case: one object table entry and no database reference.
        // The messages name the error types meant for other counts.
        if((m_numDBReferences < 0) || (m_numDBReferences > 1)) {
            throw new IMException("Invalid number of database references (" + m_numDBReferences +
                        "). MultipleDatabaseReferences should have been called.");
        }
        else if(m_numOTEntries <= m_numDBReferences) {
            throw new IMException("Number of object table entries is less than the number of database references. UnregisteredObjectError should have been called.");
        }
        else if(m_numOTEntries != 1) {
            throw new IMException("Invalid number of object table entries (" + m_numOTEntries +
                        "); only one entry may exist per object.");
        }
        else {
            // Checks if there is a Study Table entry!
            DEBUG("Check if there is a Study Table Entry for the study");

            // The table name comes from the environment; only the study UID is bound as a
            // parameter.
            String studyEntriesQuery = "SELECT FOLDER FROM " + IMEnv.getEnv("STUDYTBL") +
                                       " WHERE STYIUID=?";

            PreparedStatement pstmt = IMEnv.getDB().prepareStatement(studyEntriesQuery);
            // The finally closes the statement even when the query throws. The result set is
            // closed only on the normal path.
            try {
            pstmt.setString(1, m_study);
            resultSet = pstmt.executeQuery();

            // If a study table entry is found, the "database" reference may be added
            // back to the object file, otherwise its object table entry may be removed.
            if(resultSet.next()) {
                DEBUG("Study Table Entry found for the study");
                // The setting name depends on whether the study entry exists, so each case is
                // configured separately.
                m_validSettings.add("addReference");
                m_settingName = "Reference.OBJECTFILE.database.MissingReference.HasStudyEntry";
            }
            else {                 // For cases without Study table entry.
                DEBUG("Study Table Entry was not found for the study");
                m_validSettings.add("removeTableEntry");
                m_settingName = "Reference.OBJECTFILE.database.MissingReference.NoStudyEntry";
            }

            resultSet.close();
            } finally {
                pstmt.close();
            }
            // The setting value is looked up with the allowed options and becomes the method that
            // recover() acts on.
            m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
            m_recoveryMethod = m_settingValue;

            return RECOVER_OK;
        }
    }


    public int recover() throws IOException, SQLException, IMException
    {
        DEBUG("Recovering OTEntryWithoutDBRefError started. Recovery method is " + m_recoveryMethod);

        // The method is null when calcRecoveryMethod has not set it.
        if(m_recoveryMethod == null) {
            return RECOVER_ERROR;
        }

        if("addReference".equals(m_recoveryMethod)) {

            // The number of database references that object file will have is equal to the
            // number of object table entries for it.
            for(int numDBReferences = m_numDBReferences; numDBReferences < m_numOTEntries; numDBReferences++) {
                DEBUG("Adding 'database' reference to " + m_study + "/" + m_object);
                // Given the counts enforced in calcRecoveryMethod, this loop runs once. A failed
                // add stops it and leaves any earlier additions in place.
                if(!ReferenceCounter.addReference("OBJECTFILE", m_study + "/" + m_object, "database")) {
                    DEBUG("Adding 'database' reference failed");
                    return RECOVER_ERROR;
                }
            }

            return RECOVER_OK;
        }
        else if("removeTableEntry".equals(m_recoveryMethod)) {
            DEBUG("Removing object table entry for " + m_study + "/" + m_object);
            // The delete matches on study and file name, so every object table row for the object
            // is removed.
            PreparedStatement pstmt = IMEnv.getDB().prepareStatement("delete from " + IMEnv.getEnv("OBJECTTBL") +
                                " where STYIUID=? AND FNAME=?");
            pstmt.setString(1, m_study);
            pstmt.setString(2, m_object);
            pstmt.executeUpdate();

            return RECOVER_OK;
        }

        // Any other setting value leaves the object unchanged.
        DEBUG("Invalid recovery method for Object Table Entry Without 'database' Reference Error: " + m_recoveryMethod);
        return RECOVER_ERROR;
    }


    /**
     * Orders by the base comparison first, then by study, then by object name.
     */
    public int compareTo(IntegrityError inc) throws ClassCastException
    {
        int diff = super.compareTo(inc);
        if(diff != 0) {
            return diff;
        }
        else {
            // This is reached only on a tie in the base comparison. An argument of another class
            // throws ClassCastException here.
            OTEntryWithoutDBRefError otwo = (OTEntryWithoutDBRefError)inc;

            if(!m_study.equals(otwo.m_study)) {
                return m_study.compareTo(otwo.m_study);
            }
            else {
                return m_object.compareTo(otwo.m_object);
            }
        }
    }
}
