package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Objects provide integrity check and error processing for individual objects.
 *
 * <p> ObjectIntegrity objects load OBJECTFILE reference counter for a given object, and check object database entries and object references. 
 * <p> They perform checks for multiple database references and missing database references. Then the reference counter is checked and references expected to have no related tasks are processed.
 * <p> They process these references by creating errors and adding them to the given error list.
 *
 */
public class ObjectIntegrity
{
    /** Study UID */
    String m_study;
    /** StudyInstanceUID + "/" + SOPInstanceUID */
    String m_object;
    /** Reference counters of the given object. */
    Map<String, Integer> m_referrers;
    /** ErrorList where this kind of errors will be collected. */
    ErrorList m_errors;
    /** Debug output stream. */
    Writer m_debugOutput;

    /**
     * Constructor.
     *
     * @param study Study UID.
     * @param object StudyInstanceUID + "/" + SOPInstanceUID
     * @param errors where this kind of errors will be collected
     * @param debug debug output stream
     */
    public ObjectIntegrity(String study, String object, ErrorList errors, Writer debug)
    {
        m_study = study;
        m_object = object;
        m_referrers = null;
        m_errors = errors;
        // A null list is replaced by a private ErrorList, so check() can always add errors, but
        // the caller then has no handle to read them.
        if (m_errors == null) {
            m_errors = new ErrorList(debug);
        }
        m_debugOutput = debug;
    }

    /**
     * Writes the message passed as a parameter - adding "\n" to the end of it - to the output stream.
     *
     * @param s string passed as parameter.
     * @throws IOException if writing on output stream results in an error.
     */
    void DEBUG(String s) throws IOException
    {
        // A null writer turns logging off. Each line is flushed at once so output is kept if a
        // later step throws.
        if (m_debugOutput != null) {
            m_debugOutput.write(s);
            m_debugOutput.write("\n");
            m_debugOutput.flush();
        }
    }

    /**
     * Checks if reference counts already has been loaded. If the reference counts is not loaded yet, it loads OBJECTFILE reference counter and copies references into the
     * <tt>m_referrers</tt> field.
     *
     * @return true
     * @throws IOException if checking already loaded references or writing on debug output stream results in an error.
     */
    boolean checkAndLoadRefs() throws IOException
    {
        DEBUG("Check if OBJECTFILE references have already been loaded");
        // References are loaded only once per instance, and later calls reuse the cached copy even
        // if the counter file changes.
        if (m_referrers == null) {
            DEBUG("Load OBJECTFILE references");
            // The counter key is study + "/" + object, the same key used for every Reference built
            // below.
            ReferenceCounter objectFileReferenceCounter = new ReferenceCounter("OBJECTFILE", m_study + "/" + m_object);
            objectFileReferenceCounter.load();
            m_referrers = objectFileReferenceCounter.copyReferrers();
        }
        return true;
    }

    /**
     * Checks database references.
     *
     * <p> Gets the number of <i>database</i> references from the OBJECTFILE reference counter and the number of object table entries from the database, and compares them.
     * <p> If there is more than one <i>database</i> reference, it adds a MultipleDatabaseReferences error and counts them as one.
     * <p> If they are equal, the check terminates.
     * <p> If the number of object table entries is higher than the number of <i>database</i> references,
     * then it adds an OTEntryWithoutDBRefError error to the list of errors.
     * <p> If the number of <i>database</i> references is higher than the number of object table entries,
     * then it adds an UnRegisteredObjectError object error to the list of errors.
     *
     * @throws IOException if checking already loaded reference counts or writing on the debug output stream results in an error
     * @throws SQLException if preparing or executing the query to the database results in an error
     * @throws IMException if reading the database connection parameters results in an error
     */
    void checkDatabaseRefs() throws IOException, SQLException, IMException
    {
        int fromRefCounter = 0;
        int fromDBRecords = 0;
        DEBUG("Check 'database' references");

        // m_referrers must already be loaded by checkAndLoadRefs. A missing "database" entry
        // counts as zero references.
        Integer fromRefCounterI = m_referrers.get("database");
        if (fromRefCounterI != null) {
            fromRefCounter = fromRefCounterI.intValue();
        }
        // Study and object are bound as parameters, and only the table name comes from the
        // environment. count(*) returns one row, so fromDBRecords stays 0 only if that row is
        // missing.
        PreparedStatement pstmt = IMEnv.getDB().prepareStatement("select count(*) as N from " + IMEnv.getEnv("OBJECTTBL") + " where STYIUID=? AND FNAME=?");
        try {
            pstmt.setString(1, m_study);
            pstmt.setString(2, m_object);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                fromDBRecords = rs.getInt("N");
            }
            rs.close();
        } finally {
            // The statement is closed even when the query throws.
            pstmt.close();
        }
        DEBUG("Number of 'database' references: " + fromRefCounter + "; Number of database entries: " + fromDBRecords);

        // Several 'database' references are reported once with their real count, then counted as
        // one for the comparison below. For example, 3 references and 1 entry give only
        // MultipleDatabaseReferences, while 3 references and 2 entries also give
        // OTEntryWithoutDBRefError with 2 entries and 1 reference.
        if (fromRefCounter>1) { // multiple database references
            Reference multipleDatabaseReferences = new Reference("OBJECTFILE", m_study + "/" + m_object, "database", fromRefCounter);
            m_errors.add(new MultipleDatabaseReferences(m_study, m_object, multipleDatabaseReferences));
            fromRefCounter = 1;
        }
        
        if (fromRefCounter == fromDBRecords) { // db refs==db entries
            return;
        }
        if (fromRefCounter < fromDBRecords) {
            DEBUG("ERROR added: Object table entry/entries without 'database' reference");
            m_errors.add(new OTEntryWithoutDBRefError(m_study, m_object, fromDBRecords, fromRefCounter));
        } else { // db refs>db entries
            DEBUG("ERROR added: 'database' reference(s) without object table entry");
            // After the clamp above, this branch is reached only with one reference and zero
            // entries, which is why the count here is 1.
            Reference unRegisteredObjectReference = new Reference("OBJECTFILE", m_study + "/" + m_object, "database", 1);
            m_errors.add(new UnRegisteredObjectError(m_study, m_object, unRegisteredObjectReference));
        }
    }

    /**
     * Checks object errors.
     *
     * <p> First load the object file reference counts (referrers).
     * <p> After loading the object file reference counts, check the database references:
     * <p> - If the number of object table entries is higher than the number of <i>database</i> references then add the corresponding error to the list of errors;
     * <p> - If the number of <i>database</i> references is higher than the number of object table entries then add the corresponding error to the list of errors;
     * <p>
     * If the OBJECTFILE references could not be loaded, add NoRefCountFileError to the list of errors (and return).
     * <p> For the remaining references:
     * <p> - If the reference is <i>database</i> then log it (this has been already checked);
     * <p> - If the reference is <i>archive</i> then add ArchiveReferenceError error to the list of errors;
     * <p> - If the reference is <i>storescp_reg </i> then add StorescpRegReferenceError error to the list of errors;
     * <p> - If the reference is <i>dcreg </i> then add DcRegReferenceError error to the list of errors;
     * <p> - If the reference is <i>fwd_</i>... then add FwdReferenceError error to the list of errors;
     * <p> - If the reference is <i>forward_</i>... then add ForwardReferenceError error to the list of errors;
     * <p> - If the reference is <i>commit_dev_</i>, or <i>commit_</i>...(excluded <i>commit_dev_</i>...) then add CommitReferenceError error to the list of errors;
     * <p> - If the reference is <i>autofwd</i> then add an AutoFwdReferenceError error to the list of errors;
     * <p> - If the current configuration is for consolidaton worklist server (ProcessMode = <i>Database</i>),
            then log that no studyDB references for the given object are needed;
     * <p> - otherwise add UnknownReferenceError error to the list of errors.
     * <p> .
     * At the end logs that the object integrity check is finished.
     *
     * @throws IOException if loading the references or writing on debug output stream results in an error
     * @throws SQLException if preparing or executing the query to the database results in an error
     * @throws IMException if reading the database connection parameters results in an error
     */
    public void check() throws IOException, SQLException, IMException
    {
        DEBUG("Check object " + m_study + "/" + m_object + " started.");
        if (!checkAndLoadRefs()) {
            String referrerFile="OBJECTFILE";
            m_errors.add(new NoRefCountFileError(referrerFile, m_study, m_object));
        } else {

            checkDatabaseRefs();

            DEBUG("Check references");
            for (String referrer : m_referrers.keySet())
            {
                int refn = m_referrers.get(referrer).intValue();
                // The Reference carries the raw count from the counter, not the clamped value used
                // in checkDatabaseRefs.
                Reference reference = new Reference("OBJECTFILE", m_study + "/" + m_object, referrer, refn);

                DEBUG("REFERRER: " + referrer + " (" + refn +")");
                // 'database' references were already compared against the object table in
                // checkDatabaseRefs.
                if ("database".equals(referrer)) {
                    continue;
                }

                if ("archive".equals(referrer)) {
                    DEBUG("ERROR added: archive reference error");
                    m_errors.add(new ArchiveReferenceError(m_study, m_object, reference));
                    continue;
                }

                if ("storescp_reg".equals(referrer)) {
                    DEBUG("ERROR added: storescp_reg reference requires task");
                    m_errors.add(new StorescpRegReferenceError(m_study, m_object, reference));
                    continue;
                }

                if ("dcreg".equals(referrer)) {
                    DEBUG("ERROR added: dcreg reference requires task");
                    m_errors.add(new DcRegReferenceError(m_study, m_object, reference));
                    continue;
                }

                if (referrer.startsWith("fwd_")) {
                    DEBUG("ERROR added: fwd reference requires task");
                    m_errors.add(new FwdReferenceError(m_study, m_object, reference));
                    continue;
                }

                if (referrer.startsWith("forward_")) {
                    DEBUG("ERROR added: forward reference requires task");
                    m_errors.add(new ForwardReferenceError(m_study, m_object, reference));
                    continue;
                }

                // commit_dev_ must be tested before commit_, since those names also start with
                // commit_. Both prefixes map to CommitReferenceError.
                if (referrer.startsWith("commit_dev_")) {
                    DEBUG("ERROR added, commit_dev reference requires task");
                    m_errors.add(new CommitReferenceError(m_study, m_object, reference));
                    continue;
                }

                if (referrer.startsWith("commit_") && !referrer.startsWith("commit_dev_")) {
                    DEBUG("ERROR added: commit reference requires task");
                    m_errors.add(new CommitReferenceError(m_study, m_object, reference));
                    continue;
                }

                // Only this referrer name is matched ignoring case; all other names are
                // case-sensitive.
                if ("autofwd".equalsIgnoreCase(referrer)){
                    DEBUG("ERROR added: autofwd reference requires task");
                    m_errors.add(new AutoFwdReferenceError(m_study, m_object, reference));
                    continue;
                }

                // This is the server-wide ProcessMode from self.rec, read again for each unmatched
                // referrer, not the per-study StoreState value. In Database mode unknown referrers
                // are skipped without an error.
                String configfile = IMEnv.getEnv("CONF")+"/self.rec";
                String processMode = IMEnv.getConfigProperty(configfile, "ProcessMode");

                if ("Database".equals(processMode)) {
                    DEBUG("This is a consolidation worklist server, and no studyDB references are needed");
                    continue;
                }

                /** Unknown reference type error*/
                DEBUG("ERROR added: unhandled reference");
                // Any referrer not matched above is reported as unknown.
                m_errors.add(new UnknownReferenceError(m_study, m_object, reference));
            }
            DEBUG("Check object " + m_study + "/" + m_object + " finished.");

        }

    }

}
