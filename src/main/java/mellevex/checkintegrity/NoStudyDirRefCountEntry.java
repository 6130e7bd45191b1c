/*
 * Represents an object file whose study's STUDYDIR reference counter has no entry for it. The
 * study's ProcessMode picks the configuration key. For a Deleted study the file may be removed
 * once ArchiveChecker confirms it is archived; otherwise the missing reference can be added back.
 * recover() carries out whichever of these two actions calcRecoveryMethod() chose.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * This represents an object file entry in the queue without the correspondent STUDYDIR
 * reference.
 *
 * @see NoRefCountFileError
 */
public class NoStudyDirRefCountEntry extends IntegrityError {

    String m_study;
    String m_object;

    public NoStudyDirRefCountEntry(String study, String object)
    {
        m_study = study;
        m_object = object;
    }

    public String toString()
    {
        return "Missing STUDYDIR reference for object file: " + m_study + "/" + m_object;
    }

    public int calcRecoveryMethod(ErrorList errorList) throws IOException, SQLException, IMException
    {
        StoreState storeState = new StoreState(m_study);
        storeState.load();

        // Each branch offers exactly one valid value, so both the setting name and the possible
        // choice depend only on whether the study is Deleted.
        if("Deleted".equals(storeState.getAttribute("ProcessMode"))) {
            m_settingName = "Reference.STUDYDIR.MissingObjectReference.Deleted";
            m_validSettings.add("removeObjectIfArchived");
        }
        else {
            m_settingName = "Reference.STUDYDIR.MissingObjectReference.NotDeleted";
            m_validSettings.add("addReference");
        }

        m_settingValue = errorList.getSetting(m_settingName, m_validSettings);

        // Only the Deleted setting value is translated, into 'removeObject'; 'addReference' is
        // used as the method name just as it stands.
        if("removeObjectIfArchived".equals(m_settingValue)) {

            ArchiveChecker archiveChecker = new ArchiveChecker(errorList, m_debugOut, m_study, m_object);
            if(!archiveChecker.isArchived()) {
                DEBUG("Object is not archived, doing nothing.");
                return RECOVER_ERROR;
            }
            else {
                m_recoveryMethod = "removeObject";
            }
        }
        else {
            m_recoveryMethod = m_settingValue;
        }

        return RECOVER_OK;
    }

    public int recover() throws IOException
    {
        DEBUG("Recovering NoStudyDirRefCountEntry started. Recovery method is " + m_recoveryMethod);

        if(m_recoveryMethod == null) {
            return RECOVER_ERROR;
        }

        if("removeObject".equals(m_recoveryMethod)) {

            String  location = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
            // Only the file is deleted here; unlike NoRefCountFileError.recover(), no reference
            // counter or object-table entry is touched.
            File file = new File(location + "/" + m_object);
            DEBUG("Removing object file: " + file.getAbsolutePath());

            if(!file.delete()) {
                DEBUG("Object file could not be removed");
                return RECOVER_ERROR;
            }

            return RECOVER_OK;
        }
        else if("addReference".equals(m_recoveryMethod)) {
            DEBUG("Adding " + m_object + " reference to STUDYDIR reference counter of " + m_study);
            // addReference() reports failure by returning false, which becomes RECOVER_ERROR.
            if(!ReferenceCounter.addReference("STUDYDIR", m_study, m_object)) {
                DEBUG("Adding object reference to STUDYDIR reference counter failed");
                return RECOVER_ERROR;
            }
            return RECOVER_OK;
        }
        else {
            DEBUG("Invalid recovery method for Missing STUDYDIR reference for object file: " + m_recoveryMethod);
            return RECOVER_ERROR;
        }

    }

    public int compareTo(IntegrityError inc) throws ClassCastException
    {
        int diff = super.compareTo(inc);
        if(diff != 0) {
            return diff;
        }
        else {
            NoStudyDirRefCountEntry ncfr = (NoStudyDirRefCountEntry)inc;

            if(!m_study.equals(ncfr.m_study)) {
                return m_study.compareTo(ncfr.m_study);
            }
            else {
                // Within one study, errors are ordered by object file name.
                return m_object.compareTo(ncfr.m_object);
            }
        }
    }

}
