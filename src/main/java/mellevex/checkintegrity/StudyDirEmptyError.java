/*
 * Looks for data that still exists for a study after its directory is gone. The static check
 * probes three database tables, reference-counter files, cache and processed directories under
 * both repository and hashed paths, and a symbolic link. It adds one error to the ErrorList for
 * each finding. Each error carries a type tag, and for file findings also the path.
 * calcRecoveryMethod looks up a per-type setting whose only valid value is "delete". recover then
 * removes that one piece of data: database rows by study, cache and processed data through
 * RepositoryHandler, and other paths by recursive removal. compareTo orders errors by study, then
 * type, then file name.
 */
package mellevex.checkintegrity;

import mellevex.imsession.IMEnv;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

// The study directory does not exist, but other data of the study
// (database entries, reference counters, cache, processed, ...) still exists.
public class StudyDirEmptyError extends IntegrityError {

    /**
     * Study identifier; used as the key in every query and path built here.
     */
    String m_study;
    String m_type;         // kind of data found
    String m_fileName;     // file name for file checks

    /**
     * Both constructors are private, so check is the only place that creates these errors.
     */
    private StudyDirEmptyError(String study, String type, String fileName) {
        m_study = study;
        m_type = type;
        m_fileName = fileName;
    }


    private StudyDirEmptyError(String study, String type) {
        this(study, type, null);
    }


    public String toString() {
        // For study "S", type "Dir.Cache" and file "/c/S", the result ends "for S [Dir.Cache /
        // /c/S]"; without a file name the " / ..." part is omitted.
        String f = m_fileName == null ? "" : " / " + m_fileName;
        return "Study Directory is Empty but data exists for " + m_study
          + " [" + m_type + f + "]";
    }


    /**
     * Removes the given file or directory recursively.
     * @param fileName
     */
    private int delContent(String fileName) throws IOException {
        // Returns 0 whenever the removal call returns normally; it has no other result.
        Helper.removeDirectoryRecursively(fileName);
        return 0;
    }


    // Returns true if no study related data has been found
    public static boolean check(Writer debugOut, String study, 
                                ErrorList errorList)
      throws IOException, SQLException {
        // Progress lines go to debugOut; findings go only into errorList.
        debugOut.write(
          "No study directory has been found. Check if any study related "
          + "data exists\n");
        boolean ret = true;
        String filename = null;

        // The hashed form of the study name is computed once and reused for the OBJECTFILE, cache
        // and processed probes below.
        String hashed = DirHash.getHashed(study);

        debugOut.write("Checking database entries\n");
        // Checking database entries
        // DbEntry.Dcstudy
        PreparedStatement pst = IMEnv.getDB()
                         .prepareStatement(
                            "select FOLDER from " + IMEnv.getEnv("STUDYTBL")
                            + " where STYIUID=?");
        // pst is reassigned for each table; the first two statements are closed inline before
        // reassignment, and the finally closes whichever statement pst holds when it runs.
        try {
        pst.setString(1, study);
        ResultSet rs = pst.executeQuery();
        // Only existence matters: one row is enough. These findings carry no file name, which
        // sends recover to the database-delete branch.
        if (rs.next()) {
            errorList.add(new StudyDirEmptyError(study, "DbEntry.Dcstudy"));
            ret = false;
        }
        rs.close();
        pst.close();
        // DbEntry.Dcobject
        pst = IMEnv.getDB().prepareStatement("select FNAME from "
                     + IMEnv.getEnv("OBJECTTBL")
                     + " where STYIUID=?");
        pst.setString(1, study);
        rs = pst.executeQuery();
        if (rs.next()) {
            errorList.add(new StudyDirEmptyError(study, "DbEntry.Dcobject"));
            ret = false;
        }
        rs.close();
        pst.close();
        // DbEntry.Dcreport
        pst = IMEnv.getDB().prepareStatement(
                "select PBRIUID from " + IMEnv.getEnv("REPORTTBL")
                 + " where STYIUID=?");
        pst.setString(1, study);
        rs = pst.executeQuery();
        if (rs.next()) {
            errorList.add(new StudyDirEmptyError(study, "DbEntry.Dcreport"));
            ret = false;
        }
        rs.close();
        } finally {
            pst.close();
        }

        debugOut.write("Checking reference counters\n");
        // Refcount.STUDYDB
        filename = IMEnv.getEnv("REFCOUNT_VAR") + "/STUDYDB/" + study;
        // File-based findings store the probed path so recover can delete that exact path.
        if (new File(filename).exists()) {
            errorList.add(new StudyDirEmptyError(study, "Refcount.STUDYDB", 
                                                 filename));
            ret = false;
        }

        // Refcount.STUDYDIR
        filename = IMEnv.getEnv("REFCOUNT_VAR") + "/STUDYDIR/" + study;
        if (new File(filename).exists()) {
            errorList.add(new StudyDirEmptyError(study, "Refcount.STUDYDIR", 
                                                 filename));
            ret = false;
        }
        // OBJECTFILE - value and hashed OBJECTFILE
        filename = IMEnv.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + study;
        // OBJECTFILE counters are probed under both the plain study name and its hashed form.
        if (new File(filename).exists()) {
            errorList.add(new StudyDirEmptyError(study, "Refcount.OBJECTFILE", 
                                                 filename));
            ret = false;
        }
        
        // Hashed-form counter, reported with its own type tag so it gets a separate setting.
        filename = IMEnv.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + hashed;
        if (new File(filename).exists()) {
            errorList.add(new StudyDirEmptyError(study, 
                                                 "Refcount.Hashed.OBJECTFILE", 
                                                 filename));
            ret = false;
        }

        debugOut.write("Checking cache, processed, ...\n");
        // Dir.Cache
        filename = RepositoryHandler.getLocation(RepositoryHandler.CACHE, 
                                                 study);
        if (new File(filename).exists()) {
            errorList.add(new StudyDirEmptyError(study, "Dir.Cache", 
                                                 filename));
            ret = false;
        }

        // Dir.Hashed.Cache
        filename = IMEnv.getEnv("HASHED_CACHE") + "/" + hashed;
        if (new File(filename).exists()) {
            errorList.add(new StudyDirEmptyError(study, "Dir.Hashed.Cache", 
                                                 filename));
            ret = false;
        }
        
        // Dir.BadHashed.Cache - study directly under HASHED_CACHE
        filename = IMEnv.getEnv("HASHED_CACHE") + "/" + study;
        if (new File(filename).exists()) {
            errorList.add(new StudyDirEmptyError(study, "Dir.BadHashed.Cache",
                                                 filename));
            ret = false;
        }

        // Dir.Processed
        filename 
          = RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, study);
        // The location comes from RepositoryHandler, and recover removes it through
        // RepositoryHandler too.
        if (new File(filename).exists()) {
            errorList.add(new StudyDirEmptyError(study, "Dir.Processed",
                                                 filename));
            ret = false;
        }

        // Dir.Hashed.Processed
        filename = IMEnv.getEnv("HASHED_PROCESSED") + "/" + hashed;
        if (new File(filename).exists()) {
            errorList.add(new StudyDirEmptyError(study, "Dir.Hashed.Processed", 
                                                 filename));
            ret = false;
        }

        // Dir.BadHashed.Processed - study directly under HASHED_PROCESSED
        filename = IMEnv.getEnv("HASHED_PROCESSED") + "/" + study;
        // Same plain-name check as for the cache, this time under HASHED_PROCESSED.
        if (new File(filename).exists()) {
            errorList.add(new StudyDirEmptyError(study,
                                                 "Dir.BadHashed.Processed", 
                                                 filename));
            ret = false;
        }

        // LinkToHashed - symbolic link at DICOM_DATA/<STUDY>
        filename = IMEnv.getEnv("DICOM_DATA") + "/" + study;
        // "test -h" succeeds for a symbolic link even when its target is missing, whereas
        // File.exists follows the link; exit code 0 means the link is present.
        if (Helper.runCommandEx(new String[] {"test", "-h", filename}, 
                                null).getExitCode() == 0) {
            errorList.add(new StudyDirEmptyError(study, "LinkToHashed", 
                                                 filename));
            ret = false;
        }

        // Every probe runs regardless of earlier findings, so one call can add several errors;
        // true only when none were found.
        return ret;
    }


    public int calcRecoveryMethod(ErrorList currentErrors)
      throws IOException {
        // Each type gets its own setting; type "Dir.Cache" reads "EmptyStudyDir.Dir.Cache".
        m_settingName = "EmptyStudyDir." + m_type;
        m_validSettings.add("delete");
        m_settingValue = currentErrors.getSetting(m_settingName, 
                                                  m_validSettings);
        // The setting value is used directly as the recovery method; recover returns 2 for null or
        // anything other than "delete".
        m_recoveryMethod = m_settingValue;
        return 0;
    }


    public int recover() throws IOException, SQLException {
        DEBUG("Recovering StudyDirEmptyError started. Recovery method is "  
          + m_recoveryMethod);
        if (m_recoveryMethod == null) {
            return 2;
        }
        if ("delete".equals(m_recoveryMethod)) {
            // A stored file name marks a file-system finding. Cache and processed data are removed
            // by study through RepositoryHandler rather than by path; every other path, including
            // the link, goes to recursive removal.
            if (m_fileName != null) {
                if ("Dir.Cache".equals(m_type)) {
                    RepositoryHandler
                      .removeResource(RepositoryHandler.CACHE, m_study);
                    return 0;
                } 
                if ("Dir.Processed".equals(m_type)) {
                    RepositoryHandler
                      .removeResource(RepositoryHandler.PROCESSED, m_study);
                    return 0;
                } 
                return delContent(m_fileName);
            } 
            // else: m_fileName == null
            if ("DbEntry.Dcstudy".equals(m_type)) {
                DEBUG("Deleting Dcstudy entries");
                PreparedStatement pst = IMEnv.getDB()
                                 .prepareStatement(
                                    "delete from " + IMEnv.getEnv("STUDYTBL")
                                    + " where STYIUID=?");
                pst.setString(1, m_study);
                pst.executeUpdate();
                return 0;
            }
            if ("DbEntry.Dcobject".equals(m_type)) {
                DEBUG("Deleting Dcobject entries");
                PreparedStatement pst = IMEnv.getDB()
                                .prepareStatement("delete from " 
                                      + IMEnv.getEnv("OBJECTTBL")
                                      + " where STYIUID=?");
                pst.setString(1, m_study);
                pst.executeUpdate();
                return 0;
            }
            if ("DbEntry.Dcreport".equals(m_type)) {
                DEBUG("Deleting Dcreport entries");
                PreparedStatement pst = IMEnv.getDB()
                   .prepareStatement(
                      "delete from " + IMEnv.getEnv("REPORTTBL")
                      + " where STYIUID=?");
                pst.setString(1, m_study);
                pst.executeUpdate();
                return 0;
            }
            // Unknown types with no file name return 2 and change nothing.
            DEBUG("StudyDirEmptyError could not be recovered; unhandled type: " 
              + m_type);
            return 2;
        }
        DEBUG("Invalid recovery method for Study Directory Does Not Exist "
          + "Error: " + m_recoveryMethod);
        return 2;
    }


    public int compareTo(IntegrityError obj) throws ClassCastException {
        int comp = super.compareTo(obj);
        if (comp != 0) {
            return comp;
        }
        StudyDirEmptyError e = (StudyDirEmptyError) obj;
        if (!m_study.equals(e.m_study)) {
            return m_study.compareTo(e.m_study);
        }
        if (!m_type.equals(e.m_type)) {
            return m_type.compareTo(e.m_type);
        }
        // A null file name sorts before a non-null one; two nulls compare equal.
        if (m_fileName == null) {
            return e.m_fileName == null ? 0 : -1;
        } 
        return e.m_fileName == null 
                 ? 1 : m_fileName.compareTo(e.m_fileName);
    }


}
