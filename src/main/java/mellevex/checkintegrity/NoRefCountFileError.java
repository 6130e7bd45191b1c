/*
 * Represents a missing reference counter for a study. With an object name it is an OBJECTFILE
 * counter missing for that file; with a null object it is a STUDYDB counter missing while
 * study-table rows exist. calcRecoveryMethod() reads the study's ProcessMode and the configured
 * setting. Only OBJECTFILE errors on Deleted studies can reach 'remove', and only after
 * ArchiveChecker confirms the object is archived. recover() then deletes the file, its STUDYDIR
 * reference and its object-table rows, in that order.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class NoRefCountFileError extends IntegrityError
{
    /**
     * m_type is expected to be 'OBJECTFILE' or 'STUDYDB', since any other value makes
     * calcRecoveryMethod() throw. m_object is null for the STUDYDB case, which is the case
     * toString() and compareTo() branch on.
     */
    String m_study, m_object, m_type;

    public NoRefCountFileError(String type, String study, String object)
    {
        m_type = type;
        m_study = study;
        m_object = object;
    }

    public String toString()
    {
        if(m_object == null) {
            return  "There are database entries in the study table but no STUDYDB reference counter found for " + m_study;
        }
        else {
            return "No OBJECTFILE reference counter found for " + m_study + "/" + m_object;
        }
    }

    /**
     *  Based on m_type, this is either an OBJECTFILE or a STUDYDB inconsistency.
     *  Only OBJECTFILE errors on deleted studies are handled: the object file is
     *  removed if it is archived. STUDYDB errors are not yet handled.
     */
    public int calcRecoveryMethod(ErrorList errorList) throws IOException, SQLException, IMException
    {
        // The store state is loaded anew on each call, and its ProcessMode decides whether an
        // OBJECTFILE error can be handled.
        StoreState state = new StoreState(m_study);
        state.load();

        String processMode = state.getAttribute("ProcessMode");

        if("OBJECTFILE".equals(m_type)) {  // Object File error
            if(!"Deleted".equals(processMode))  {
                DEBUG("Study not Deleted: this case is not yet handled");
                return RECOVER_ERROR;
            }
            else {
                m_settingName = "ObjectFile.NoRefCount.Deleted";
            }
            m_validSettings.add("removeIfArchived");

            // Any value other than 'removeIfArchived', including null, is copied unchanged into
            // m_recoveryMethod below, and handle() judges it.
            m_settingValue = errorList.getSetting(m_settingName, m_validSettings);

            if("removeIfArchived".equals(m_settingValue)) {

                // Configuring removeIfArchived is not enough on its own: 'remove' is chosen only
                // if ArchiveChecker reports the object archived, and otherwise the error stays
                // unrecovered.
                ArchiveChecker archiveChecker = new ArchiveChecker(errorList, m_debugOut, m_study, m_object);
                if(!archiveChecker.isArchived()) {
                    DEBUG("The object file is not archived: " + m_object);
                    return RECOVER_ERROR;
                }
                else {
                    m_recoveryMethod = "remove";
                }
            }
            else {
                m_recoveryMethod = m_settingValue;
            }
        }
        else if("STUDYDB".equals(m_type)){    // Study table entry error!
            DEBUG("Study table entries without STUDYDB reference counter not yet handled");
            return RECOVER_ERROR;
        }
        else {   // There are no other m_type allowed
            throw new IMException("Invalid call: NoRefCountFileError with reference counter type " + m_type);
        }

        return RECOVER_OK;
    }

    public int recover() throws IOException, SQLException
    {
        DEBUG("Recovering NoRefCountFileError started. Recovery method is " + m_recoveryMethod);

        if(m_recoveryMethod == null) {
            return RECOVER_ERROR;
        }

        if("remove".equals(m_recoveryMethod)) {
            DEBUG("Removing " + m_study + "/" + m_object);
            // Deletes the file
            String  location = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study);
            File file = new File(location + "/" + m_object);

            // The reference and the database rows are cleaned up only after the file is actually
            // gone; if delete() fails, nothing else is touched.
            if(file.delete()) {
                DEBUG("File deleted Successfully. Removing STUDYDIR reference for the deleted file");
                // Deletes the STUDYDIR reference!
                ReferenceCounter.removeReference("STUDYDIR", m_study, m_object);
                // Removes the Object Table entries for the deleted file if any
                DEBUG("Removing object table entries, for deleted file if any");
                // Deletes every object-table row for this study and file name; finding no matching
                // rows is not treated as an error.
                PreparedStatement pstmt = IMEnv.getDB().prepareStatement("delete from " +
                                    IMEnv.getEnv("OBJECTTBL") +
                                    " where STYIUID=? and FNAME=?");
                pstmt.setString(1, m_study);
                pstmt.setString(2, m_object);
                pstmt.executeUpdate();

                return RECOVER_OK;
            }
            else {
                DEBUG("Error deleting file: " + file.getAbsolutePath());
                return RECOVER_ERROR;
            }
        }
        else if("removeDbEntry".equals(m_recoveryMethod)) {
            DEBUG("removeDbEntry error handler not yet implemented for NoRefCountFileError");
            return RECOVER_ERROR;
        }

        DEBUG("Invalid recovery method for No Reference Counter File Error: " + m_recoveryMethod);
        return RECOVER_ERROR;
   }

   public int compareTo(IntegrityError inc) throws ClassCastException
   {
       int diff = super.compareTo(inc);
       if(diff != 0) {
           return diff;
       }
       else {
           // This line is reached only when priority and device id tie, and the cast expects the
           // other error to be a NoRefCountFileError.
           NoRefCountFileError ncfr = (NoRefCountFileError)inc;

           if(!m_type.equals(ncfr.m_type)) {
               return m_type.compareTo(ncfr.m_type);
           }
           else if(!m_study.equals(ncfr.m_study)) {
               return m_study.compareTo(ncfr.m_study);
           }
           else {
               // A null object, the STUDYDB case, sorts before any named object of the same type
               // and study.
               if(m_object == null) {
                   return ((ncfr.m_object == null) ? 0 : -1);
               }
               else {
                   return ((ncfr.m_object == null) ? 1 : m_object.compareTo(ncfr.m_object));
               }
           }
       }
   }

}
