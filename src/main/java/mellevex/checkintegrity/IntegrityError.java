/*
 * Represents one detected inconsistency and decides how it is handled. Each instance takes, at
 * construction, a priority looked up by its class name and the device id of this node; compareTo()
 * uses the two to order errors. handle() is the entry point: it calls the subclass's
 * calcRecoveryMethod(), which reads a configuration setting and fills the setting fields and
 * m_recoveryMethod. It then ignores the error, stops in check-only mode, or calls the subclass's
 * recover(). print() reports whatever calcRecoveryMethod() left in those fields, so its output
 * depends on whether handle() has already run.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;

/**
* Abstract class for integrity errors
 */
public abstract class IntegrityError
    extends CIObject
    implements Comparable<IntegrityError> {

    /** Map of (Inconsistency) class name to priority. */
    protected static Properties m_PRIORITIES = new Properties();

    /** Map inconsistency names to Priorities. */
    static {
        // Keys are fully qualified class names, matched exactly against getClass().getName() in
        // the constructor, so a class that is not listed falls back to 999. Values are decimal
        // strings parsed with Integer.parseInt, and lower numbers sort earlier.
        m_PRIORITIES.setProperty("mellevex.checkintegrity.OwnershipConsistencyError",                "100");

        m_PRIORITIES.setProperty("mellevex.checkintegrity.CommitReferenceError",                     "200");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.FwdReferenceError",                        "210");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.ArchiveGetReferenceError",                 "220");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.QrGetReferenceError",                      "230");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.ArchiveReferenceError",                    "240");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.DeviceReferenceError",                     "250");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.ChildReferenceError",                     "260");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.ForwardReferenceError",                    "270");

        m_PRIORITIES.setProperty("mellevex.checkintegrity.AutoRetrieveReferenceError",               "290");

        m_PRIORITIES.setProperty("mellevex.checkintegrity.TaskNotFoundForReferenceError",            "300");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.TaskFoundError",                           "310");

        m_PRIORITIES.setProperty("mellevex.checkintegrity.ObjectEntryWithoutStudyEntry",             "350");

        m_PRIORITIES.setProperty("mellevex.checkintegrity.UnRegisteredObjectError",                  "400");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.DcRegReferenceError",                      "410");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.AutoFwdReferenceError",                    "420");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.OTEntryWithoutDBRefError",                 "430");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.StudyDirEmptyError",                       "440");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.NoStudyDirRefCountEntry",               "450");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.NoRefCountFileError",                            "460");

        m_PRIORITIES.setProperty("mellevex.checkintegrity.StorescpRegReferenceError",                "510");

        m_PRIORITIES.setProperty("mellevex.checkintegrity.MultipleDatabaseReferences",               "530");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.StudyDirReferenceEmpty",                   "540");

        m_PRIORITIES.setProperty("mellevex.checkintegrity.FolderEntryWithoutReference",              "600");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.DBAndStudyTableReferencesDiff",            "620");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.ProcessModeStudyDBMismatch",               "640");

        m_PRIORITIES.setProperty("mellevex.checkintegrity.CWLDatabaseReferenceError",                "700");

        m_PRIORITIES.setProperty("mellevex.checkintegrity.UnknownReferenceError",                    "900");
        m_PRIORITIES.setProperty("mellevex.checkintegrity.ArchiveError",                             "950");

        // The value 1000 places this class after every unlisted subclass, since those get the 999
        // default.
        m_PRIORITIES.setProperty("mellevex.checkintegrity.UnhandledIntegrityError",                 "1000");
    }

    // Error priorities
    protected static final int CHECK_IN_ARCHIVE              = 280;
    protected static final int DB_AND_STUDY_TABLE_REFERENCES_DIFF = 620;

    // Return codes of calcRecoveryMethod(), recover() and handle().
    public static final int RECOVER_OK     = 0;
    /**
     * RECOVER_LATER means another error's recovery is expected to resolve this one; handle()
     * passes it on unchanged.
     */
    public static final int RECOVER_LATER  = 1;
    public static final int RECOVER_ERROR  = 2;

	/**
	 * Set once in the constructor from m_PRIORITIES, and used as the primary key in compareTo().
	 */
	protected int m_priority;
    /**
     * The self device Id is used to implicit preffix the ERROR 
     * string in the list of inconsistencies.
     */
    protected String m_deviceId;

    /**
     * In this code it becomes true only through ignore().
     */
    protected boolean m_isWarning;

    // Parameters used for user interaction
    protected String m_settingName;
    /**
     * Accepted values for m_settingName, filled by calcRecoveryMethod() and passed to
     * ErrorList.getSetting(); print() lists them and adds 'ignore' as a further choice.
     */
    protected HashSet<String> m_validSettings;
    protected String m_settingValue;
    /**
     * Chosen by calcRecoveryMethod(); handle() treats null as RECOVER_ERROR and 'ignore' as a
     * warning without calling recover().
     */
    protected String m_recoveryMethod;

    public IntegrityError()
    {
        // Subclass constructors call this one implicitly, so they run with a null Writer.
        this(null);
    }

    IntegrityError(Writer out)
    {
        super(out);
        // Read from the configuration for every instance; print() prefixes each line with it, and
        // it is the second sort key.
        m_deviceId = IMEnv.getDotcomConfig().getSelfId();

		// For example, a NoStudyDirRefCountEntry gets 450 and a NoRefCountFileError gets 460, so
		// the first sorts ahead of the second.
		m_priority = Integer.parseInt(m_PRIORITIES.getProperty(this.getClass().getName(),"999"));
        m_isWarning = false;
        m_recoveryMethod = null;

        m_settingName = null;
        m_validSettings = new HashSet<>();
        m_settingValue = null;
    }

    protected boolean isWarning() { return m_isWarning; }

    protected int ignore()
    {
        m_isWarning = true;
        return IntegrityError.RECOVER_OK;
    }

    /* Methods to be implemented by the descendants object */
    public abstract String toString();

    /**
     * Called by the ErrorList to print the error array information.
     */
    public final void print(Writer out) throws IOException
    {
        // For example, "<selfId>: Missing STUDYDIR reference for object file: <study>/<object>",
        // followed by the bracketed setting details below.
        out.write(m_deviceId + ": " + this.toString() + "\n");

        // A null setting name means calcRecoveryMethod() chose no configuration key, for example
        // because it returned before setting one or has not run yet.
        if(m_settingName!=null) {
            out.write("    [Configuration setting: '" + m_settingName +  "'. Valid values: " +
                       m_validSettings.toString() + " or 'ignore']\n");

            out.write("    [");
            if(m_settingValue == null) {
                out.write("No value set for this setting in the config file.");
            }
            else {
                out.write("Configured value: '" + m_settingValue + "'.");
            }

            if(m_recoveryMethod != null) {
                out.write(" Recovery method is '" + m_recoveryMethod + "'.");
            }
            out.write("]\n");
        }
        else {
            out.write("    [No configuration setting for this inconsistency]\n");
            if(m_recoveryMethod != null) {
                // Unlike the branch above, this line carries no newline of its own; the write
                // after the if/else ends it.
                out.write("    [Recovery method is '" + m_recoveryMethod + "']");
            }
        }

        out.write("\n");
    }

    /**
     *  This method manages, the calculate of the recovery method and the real recovering. If errorList
     *  is being run in check mode, only the calcRecoveryMethod() is called.
     */
    public final int handle(ErrorList errorList) throws IOException, SQLException, IMException
    {
        // This call must come first, because it fills m_settingName, m_settingValue and
        // m_recoveryMethod, which the checks below and print() rely on.
        int returnValue = calcRecoveryMethod(errorList);

        if(returnValue == IntegrityError.RECOVER_ERROR) {
            DEBUG("calcRecoveryMethod() returned error");
            return IntegrityError.RECOVER_ERROR;
        }
        else if(returnValue == IntegrityError.RECOVER_LATER) {
            DEBUG("calcRecoveryMethod() returned this inconsistency to be recovered by other error");
            return IntegrityError.RECOVER_LATER;
        }
        else if(returnValue != IntegrityError.RECOVER_OK) {
            // Any code other than the three constants is treated as an error.
            DEBUG("calcRecoveryMethod() returned invalid code");
            return IntegrityError.RECOVER_ERROR;
        }
        else if(m_recoveryMethod == null) {
            // An OK result counts only when a method was chosen; for example, a subclass that
            // copies a missing (null) setting value into m_recoveryMethod ends here.
            DEBUG("calcRecoveryMethod() returned OK, but no recovery method was set");
            return IntegrityError.RECOVER_ERROR;
        }

        // 'ignore' takes effect even in check-only mode, since it changes nothing but m_isWarning.
        if("ignore".equals(m_recoveryMethod)) {
            DEBUG("Ignoring error");
            return ignore();
        }
        else if(errorList.isCheckOnly()) {
            DEBUG("Recovery method would be used in recovery mode is: " + m_recoveryMethod);
            return IntegrityError.RECOVER_ERROR;
        }
        else {
            return recover();
        }
    }

    /**
     * Pure-virtual calcRecoveryMethod(). Should only be called from handle() method. If
     * not sure about the correctness of a recovery method or the correctness of
     * data gotten from the configuration file, calcRecoveryMethod() should return
     * RECOVER_ERROR, otherwise return RECOVER_OK.
     */
    public abstract int calcRecoveryMethod(ErrorList errorList) throws IOException, SQLException, IMException;

	/** Pure-virtual recover(). Should only be called from handle() method and
	 *  only if a valid recovery method is set. */
	public abstract int recover() throws IOException, SQLException, IMException;


	/**
     * Compare priority and device id to get an order for this inconsistency.
     */
    public int compareTo(IntegrityError inc)
    {
        // Lower priority numbers sort first; for example, 450 minus 460 gives -10.
        if(m_priority != inc.m_priority) {
            return m_priority - inc.m_priority;
        }
        else {
            // A null device id sorts before any non-null one, and two null ids compare equal.
            if(m_deviceId == null) {
                return (inc.m_deviceId == null) ? 0 : -1;
            }
            else {
                return (inc.m_deviceId == null) ? 1 : m_deviceId.compareTo(inc.m_deviceId);
            }
        }
    }
}
