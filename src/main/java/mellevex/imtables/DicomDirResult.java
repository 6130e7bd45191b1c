/*
 * Builds a film table from a DICOMDIR path by running the dd2txtrec.sh script found under CD_HOME
 * and saving its text output as this result's content file. The path is stored before objectInit
 * runs, and createTextFile reports failure as false instead of throwing, so a missing path or
 * failed script leaves no content file.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

/**
 * Use dd2txtrec to convert a given DICOMDIR-file-name
 * to a film-table.
 */
public class DicomDirResult extends TextFileResult {
    String m_dicom_dir;

    /**
     * Constructor for DicomDirResult.
     * @param descriptor
     * @param dicom_dir
     */
    public DicomDirResult(TableDescriptor descriptor, String dicom_dir) {
        super(descriptor);
        m_dicom_dir= dicom_dir;
        objectInit();
    }

    /**
     * @see mellevex.imtables.TextFileResult#createTextFile()
     */
    protected boolean createTextFile() {
        // A null path is rejected before any process is started.
        if (null== m_dicom_dir) {
            DEBUG("DICOMDIR has not mounted or invalid path.");
            return false;
        }
        String rString;
        // The environment array carries just HOME, read from IMEnv.
        String []envA= new String[1];
        envA[0]= "HOME="+IMEnv.getEnv("HOME");
        String[] cmdA= new String[2];
        cmdA[0]= IMEnv.getEnv("CD_HOME")+"/dd2txtrec.sh";
        cmdA[1]= m_dicom_dir;
        try {
            rString= Helper.runCommand(cmdA, envA);
        } catch (Throwable ti) {
            DEBUG(ti.getMessage());
            return false;
        }
        Helper.writeTextFile(IMEnv.getEnv("TMP")+"/txt."+m_resultID+".content", rString);
        // Column order must match the script's output; getIDFields names SYUI, the first column,
        // as the key.
        m_metaData.setFields(new String[] {"SYUI", "SYID", "ACCN", "DSCR", "SYDT", "MODY", "PANM", "PAID"});
        writeContentMeta();
        return true;
    }


    /**
     * @see mellevex.imtables.TextFileResult#getIDFields()
     */
    public String[] getIDFields() {
        String []sA= {"SYUI"};
        return sA;
    }
}
