/*
 * Decides what to do with a study directory that still exists when no STUDYDIR reference-counter
 * entry does. calcRecoveryMethod lists the directory and fails if it cannot be read. It then
 * checks two things: whether any file other than a dot-name is present, and whether the shared
 * ErrorList holds an OwnershipConsistencyError for this study on one of the study's stored devices
 * with an owner status other than 3. Only when neither is found does it offer "releaseDir" and
 * read the configured choice. recover carries that choice out by running an external release
 * script for the study.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class StudyDirReferenceEmpty extends IntegrityError {

    String m_study;
    /**
     * The existing study directory; its contents decide whether a release may be offered.
     */
    File   m_studyDir;

    StudyDirReferenceEmpty(String study, File studyDir) {
        m_study = study;
        m_studyDir = studyDir;
    }


    public String toString() {
        return "There is no STUDYDIR reference counter entry, but "
          + "study directory still exists";
    }


    public int calcRecoveryMethod(ErrorList currentErrors) 
      throws IOException, IMException {
        boolean thereAreFiles = false;
        boolean activeRefsOnDevice = false;
        String [] files = m_studyDir.list();
        // File.list returns null when the path is not a readable directory, so this case fails
        // with 2.
        if (files == null) {
            DEBUG("Cannot list files in study directory: " + m_studyDir.getPath() + " - fail");
            return 2;
        }
        for (int i = 0; i < files.length; i++) {
            // Names starting with "." are ignored, so a directory holding only ".x" counts as
            // having no files.
            if (!files[i].startsWith(".")) {
                DEBUG("Study directory contains file(s); first one is: " 
                  + files[i]);
                thereAreFiles = true;
                break;
            }
        }
        
        // check if the study is referenced on the current node 
        // by any OwnershipConsistencyErrors.

        StoreState storeState = new StoreState(m_study);
        // The state must be loaded before its device list is read.
        storeState.load();
        String[] devs = storeState.getDotcomDevices();
        // With no device list, no ownership check happens and activeRefsOnDevice stays false.
        if (devs != null) {
            for (int i = 0; i < devs.length; i++) {
                DEBUG("Checking relationship errors for " + devs[i]);

                for (Iterator it = currentErrors.iterator(); it.hasNext(); ) {
                    Object o = it.next();
                    if (o instanceof OwnershipConsistencyError) {
                        OwnershipConsistencyError oown = (OwnershipConsistencyError) o;
                        if (m_study.equals(oown.getStudy())) {
                            if (devs[i].equals(oown.getDevice())) {
                                // Any owner status other than 3 counts as an active reference on
                                // that device.
                                if (oown.getDeviceOwnerStatus() != 3) {
                                    DEBUG("There is a reference to current device on "
                                        + devs[i] 
                                        + " [" + StudyIntegrity.ownerStatus2String(
                                           oown.getDeviceOwnerStatus()) + "]");
                                    // No break: the scan goes on over the remaining errors and
                                    // devices, which only adds debug lines.
                                    activeRefsOnDevice = true;
                                }
                            }
                        }
                    }
                }
            } // for devices
        } // if there are devices
        
        
        // Files or active references leave the error unrecovered: 2 is returned and
        // m_recoveryMethod stays unset.
        if (!thereAreFiles && !activeRefsOnDevice) {
            m_validSettings.add("releaseDir");
            m_settingName = "StudyDirRef.Empty.NoFiles.NoValidOwnerStaged";
            m_settingValue 
              = currentErrors.getSetting(m_settingName, m_validSettings);
            m_recoveryMethod = m_settingValue;
            return 0;
        } 
        return 2;
    }


    public int recover() throws IOException {
        DEBUG("Recovering StudyDirReferenceEmpty started. Recovery method is "  
            + m_recoveryMethod);
        if (m_recoveryMethod == null) {
            return 2;
        }
        if ("releaseDir".equals(m_recoveryMethod)) {
            // Runs onStudydirReleased.sh from CASES_HOME with type STUDYDIR, event RELEASED and
            // the study as id.
            String[] com = new String[] {IMEnv.getEnv("CASES_HOME") 
                                         + "/onStudydirReleased.sh",
                                 "-t", "STUDYDIR", "-e", "RELEASED",
                                 "-i", m_study};
            // The environment array passed holds only a HOME entry.
            String[] env = new String[] { "HOME=" + IMEnv.getEnv("HOME") };
            int exitcode 
               = Helper.runCommandEx(com, env).getExitCode();
            // The script's exit code decides the result: 0 maps to 0, anything else to 2.
            if (exitcode == 0) {
                DEBUG("Study directory has been released");
                return 0;
            } else {
                DEBUG("Releasing study directory failed");
                return 2;
            }
        }
        DEBUG("Invalid recovery method for STUDYDIR Reference Empty Error: " 
            + m_recoveryMethod);
        return 2;
    }


    public int compareTo(IntegrityError obj) throws ClassCastException {
        int comp = super.compareTo(obj);
        if (comp != 0) {
            return comp;
        }
        StudyDirReferenceEmpty e = (StudyDirReferenceEmpty) obj;
        if (!m_study.equals(e.m_study)) {
            return m_study.compareTo(e.m_study);
        }
        // Study names being equal, ordering falls to File.compareTo, which compares the pathnames
        // lexicographically.
        return m_studyDir.compareTo(e.m_studyDir);
    }

}
