package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * There are entries in the object table for a given study, but there is no study table entry and no STUDYDB reference counter for it.
 */
public class ObjectEntryWithoutStudyEntry extends IntegrityError
{
    String m_study;

    /**
     * Constructor.
     *
     * @param study study UID.
     */
    ObjectEntryWithoutStudyEntry(String study)
    {
        m_study = study;
    }

    /**
     * Returns the description of this error.
     *
     * @return error description.
     */
    public String toString()
    {
        return "There are entries in the Dcobject table but no entries in the Dcstudy table. No STUDYDB reference counter exists.";
    }

    /**
     * Calculates the recovery method that should be carried out for this error.
     * <p> Valid recovery methods for this error are:
     * <p> - <i>releaseDBIfArchived</i>: this requires that all the objects in the study are properly archived.
     * In this case add <i>releaseDB</i> as recovery method.
     * <p> - <i>releaseDB</i>: release the study database.
     *
     * <p>
     * Adds valid alternatives for the setting that describes this kind of error,
     * then reads the value of the specific setting and stores it in the <tt>m_settingValue</tt> field. If one of the valid options is specified as recovery method
     * for the corresponding error type in the configuration properties loaded from the settings file, then it sets this kind of option as
     * recovery method of this error.
     * <p> In case the recovery action is <i>releaseDBIfArchived</i> and all the files are properly archived, the method sets <i>releaseDB</i> as recovery method.
     * <p> In case the recovery action is <i>releaseDBIfArchived</i> otherwise, the recovery cannot be initiated.
     *
     * @param errorList error list containing errors found during the current checkIntegrity session
     * @return an integer code describing whether recovery can be initiated OR not
     * @throws IOException if writing on the debug output stream or checking files in study data folder results in an error
     * @throws SQLException if checking archived files in data directory results in an error
     * @throws IMException if checking archived files in data directory results in an error
     */
    public int calcRecoveryMethod(ErrorList errorList) throws IOException, SQLException, IMException
    {
        StoreState ss = new StoreState(m_study);
        ss.load();

        // The setting key depends on the study's stored ProcessMode, falling back to "Deleted"
        // when that attribute is absent, giving "ObjectEntryWithoutStudyEntry.Deleted".
        m_settingName = "ObjectEntryWithoutStudyEntry." + ss.getAttribute("ProcessMode", "Deleted");

        m_validSettings.add("releaseDBIfArchived");
        m_validSettings.add("releaseDB");

        m_settingValue = errorList.getSetting(m_settingName, m_validSettings);

        if ("releaseDBIfArchived".equals(m_settingValue)) {
            File studyFolder = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study));
            // File.list returns null when the folder does not exist, is not a directory or cannot
            // be read, and recovery is then refused with code 2.
            String[] files = studyFolder.list();
            if (files == null) {
                DEBUG("Cannot list files in study data folder: " + studyFolder.getPath() + " - fail");
                return 2;
            }

            boolean properlyArchive = true;
            for (int i=0; i < files.length; i++) {
                // Names starting with "." are not checked, so they never block the release.
                if (!files[i].startsWith(".")) {
                    DEBUG("Check if file is archived: " + files[i]);
                    ArchiveChecker archiveChecker = new ArchiveChecker(errorList, m_debugOut, m_study, files[i]);
                    // The loop does not stop at the first unarchived file, so every such file is
                    // logged. An empty folder leaves properlyArchive true and leads to releaseDB.
                    if (!archiveChecker.isArchived()) {
                        DEBUG("File is not properly archived: " + files[i]);
                        properlyArchive = false;
                    }
                }
            }

            if (properlyArchive) {
                DEBUG("All files in the study archived properly: releasing study database");
                // The stored method is releaseDB rather than releaseDBIfArchived, so recover()
                // only has to handle releaseDB.
                m_recoveryMethod = "releaseDB";
            } else {
                DEBUG("There are objects not properly archived - fail");
                return 2;
            }
        } else {
            // Any other setting value is used as it is; recover() refuses null or any value other
            // than releaseDB.
            m_recoveryMethod = m_settingValue;
        }

        return 0;
    }

    /**
     * Recover this type of error using the method contained in the <tt>m_recoveryMethod</tt> field.
     *
     * <p> If the recovery method is <i>releaseDB</i> then it runs the onStudydbReleased.sh command on the study, to release the STUDYDB reference for the study.
     *
     * @return an integer code describing the result of the error recovery action
     * @throws IOException if the recovery fails because of a problem writing on output stream or executing tasks
     */
    public int recover() throws IOException
    {
        DEBUG("Recovering ObjectEntryWithoutStudyEntry started. Recovery method is " + m_recoveryMethod);
        // Stays null if calcRecoveryMethod has not set a method.
        if (m_recoveryMethod == null) {
            return 2;
        }

        if ("releaseDB".equals(m_recoveryMethod)) {
            /** Release study DB */
            String[] cmd = new String[7];
            cmd[0] = IMEnv.getEnv("CASES_HOME") + "/onStudydbReleased.sh";
            cmd[1] = "-t";
            cmd[2] = "STUDYDB";
            cmd[3] = "-e";
            cmd[4] = "RELEASED";
            cmd[5] = "-i";
            cmd[6] = m_study;

            // The environment array passed to the command holds only HOME.
            String [] env = new String[1];
            env[0]= "HOME=" + IMEnv.getEnv("HOME");

            // Only exit code 0 counts as a released study database; any other code returns 2.
            if (Helper.runCommandEx(cmd, env).getExitCode() == 0) {
                DEBUG("Study database has been released");
                return 0;
            } else {
                DEBUG("Releasing study database failed");
                return 2;
            }
        } else {
            DEBUG("Invalid recovery method for Object Table Entry Without Study Table Entry Error: " + m_recoveryMethod);
        }

        return 2;
    }

    /**
     * Compares this object with the specified object for order.
     * It returns a negative integer if this object is less than the passed object; 0 if they are equal; or a positive integer, if this object is greater than the specified object.
     * <p> First it compares this objects with error discriminators of the specified object,
     * than it compares study UID of this object with the study UID of the specified object.
     *
     * @param object the object to be compared.
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
     * @throws ClassCastException if the specified object is not a ObjectEntryWithoutStudyEntry instance.
     */
    public int compareTo(IntegrityError object) throws ClassCastException
    {
        int superResult = super.compareTo(object);
        if (superResult != 0) {
            return superResult;
        }

        // Reached only when the inherited comparison finds no difference; an object of another
        // class then throws ClassCastException.
        ObjectEntryWithoutStudyEntry compareTo = (ObjectEntryWithoutStudyEntry) object;

        // Errors of this type are ordered by study UID alone, and a null m_study throws
        // NullPointerException.
        return (m_study.compareTo(compareTo.m_study));
    }
}
