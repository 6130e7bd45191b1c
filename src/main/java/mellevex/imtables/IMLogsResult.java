/*
 * Turns the output of the viewlog.sh script into a filtered, sorted and paged table of log
 * entries. generateResult builds the script's command line from the descriptor's TaskDT, ACTN and
 * TLVL filters and runs it. It then passes each output line through parseLine, keeps the rows that
 * match the remaining filters, sorts them by the descriptor's sort keys and fixes the window for
 * the requested page. parseLine splits a space-separated log line into named fields, maps them to
 * table columns and builds a readable Message for each action. nextRow walks the window and
 * generates the result on its first call, and getFieldValue reads the current row; rows,
 * m_currentRow, m_firstRow and m_endRow are the state these methods share.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.filters.IMFilterString;
import mellevex.imsession.IMEnv;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDate;
import mellevex.types.enumeration.IMTypeACTN;
import mellevex.types.enumeration.IMTypeTLVL;
import mellevex.types.enumeration.IMTypest;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Holds the whole filtered result in memory as one Properties per log line, keyed by column names
 * such as TaskDT, ACTN and Message; only the page window is exposed through nextRow.
 */
public class IMLogsResult extends Result {
    /**
     * Null until the first generateResult; after that the list is reused and cleared, so a failed
     * command leaves it empty but non-null.
     */
    private List<Properties> rows;
    /**
     * -1 means before the first row; nextRow then jumps to m_firstRow instead of incrementing.
     */
    int    m_currentRow;
    /**
     * Start of the page window in rows, inclusive; set at the end of generateResult.
     */
    int    m_firstRow;
    /**
     * End of the page window in rows, exclusive, never beyond rows.size() after a successful
     * generateResult.
     */
    int    m_endRow;

    @Override
    public String[] getIDFields() {
        // A row is identified by TaskDT, the compact time value built by logTime.
        return new String[]{"TaskDT"};
    }

    /**
     * When true, generateResult ignores the page settings and the window covers every row.
     */
    boolean m_wholeTable = false;

    /**
     * Called from the generateResult() if a sort was requested. Sorts the rows
     * on a single field, compared as strings.
     */
    private void sort(String s) {
        // Buisness logic: if the sortCode in the table descriptor starts with
        // "d_" this means descending, else ascending

        boolean aON = !s.startsWith("d_");
        // Any sort code whose second character is '_' loses its two-character prefix, so
        // 'd_TaskDT' sorts TaskDT descending and 'a_TaskDT' ascending; a code without the prefix
        // is used whole as the field name and sorts ascending.
        if (s.charAt(1) == '_') {
            // skip the leading characters
            s = s.substring(2);

        }
        // Simple insertion sort
        for (int i = 1; i < rows.size(); i++) {
            // A missing field compares as an empty string, so it sorts before any non-empty value
            // when the order is ascending.
            String av = rows.get(i).getProperty(s, "");
            for (int j = i; j > 0; j--) {
                int v = av.compareTo(rows.get(j - 1).getProperty(s, ""));
                // Stopping on equal values keeps equal rows in their current order, which makes
                // this sort stable; generateResult relies on that when it applies several keys.
                if (v == 0) {
                    break;
                }
                // Ascending stops once the row is greater than its predecessor and descending once
                // it is smaller; otherwise the row moves one place back. Example, ascending, with
                // rows B then A: A compares below B, so the two are swapped to A, B.
                if (aON == (v > 0)) {
                    break;
                }
                Properties tmp = rows.get(j);
                rows.set(j, rows.get(j - 1));
                rows.set(j - 1, tmp);
            }
        }
    }

    /**
     * wholeTable makes generateResult put every row in the window, whatever the page settings are.
     */
    public IMLogsResult(TableDescriptor descriptor, boolean wholeTable) {
        super(descriptor);
        m_wholeTable = wholeTable;
    }

    /**
     * Maps the three-letter English month abbreviations found in log lines to two-digit month
     * numbers for logTime.
     */
    static final Properties prpMonths             = new Properties();
    static {
        prpMonths.setProperty("Jan", "01");
        prpMonths.setProperty("Feb", "02");
        prpMonths.setProperty("Mar", "03");
        prpMonths.setProperty("Apr", "04");
        prpMonths.setProperty("May", "05");
        prpMonths.setProperty("Jun", "06");
        prpMonths.setProperty("Jul", "07");
        prpMonths.setProperty("Aug", "08");
        prpMonths.setProperty("Sep", "09");
        prpMonths.setProperty("Oct", "10");
        prpMonths.setProperty("Nov", "11");
        prpMonths.setProperty("Dec", "12");
    }
    /**
     * Field names for the space-separated tokens of a log line, by position; parseLine reads only
     * as many tokens as there are names here.
     */
    static final String[] LOG_LINE_FIELDS = new String[]{"Year", "Month", "Day", "Time", "Machine", "Prog", "Type",
                                                         "Level", "Action", "User", "FileName", "Study", "Patient",
                                                         "Modality", "Host", "Size", "Reserved1", "Reserved2",
                                                         "Reserved3", "Reserved4", "Changes", "Message", "field22",
                                                         "field23", "field24", "field25", "field26", "field27",
                                                         "field28", "field29", "field30", "field31", "field32",
                                                         "field33", "field34", "field35", "field36", "field37",
                                                         "field38", "field39", "field40", "field41", "field42",
                                                         "field43", "filed44", "field45"};
    static final IMTypePN         dctypePN                = new IMTypePN();
    static final IMTypest         dctypest                = new IMTypest();

    /**
     * Builds the sortable TaskDT value as year, month number, two-digit day, '_' and the time
     * without colons; 'Mar' becomes '03'.
     */
    static String logTime(String year, String month, String day, String time) {
        String mnth = prpMonths.getProperty(month);
        // The day is padded by prefixing '0' and keeping the last two characters: '5' gives '05',
        // and '12' gives '012' cut to '12'.
        String day2digits = ("0" + day).substring(day.length() - 1);
        return year + mnth + day2digits + "_" + Helper.replace(time, ":", "");

    }

    /**
     * The central method of this class: parse a log line and produce the
     * resulting fields.
     *
     * @param line
     *            A log line
     * @return the contents of the line, organized into pairs {field name, field
     *         value}
     */
    public static Properties parseLine(String line) {
        // tmp holds the raw tokens under their positional names; result holds only the table
        // columns plus Message.
        Properties tmp = new Properties();
        Properties result = new Properties();
        // StringTokenizer merges runs of spaces, so an empty token cannot occur and a value that
        // contains a space would be split across fields; several fields below are URL-decoded or
        // unescaped after being read.
        StringTokenizer st = new StringTokenizer(line, " ");
        // pos is the total number of tokens, which caps the loop together with the number of known
        // field names.
        int pos = st.countTokens();
        // tokens beyond the known field names are ignored
        for (int i = 0; i < Math.min(LOG_LINE_FIELDS.length, pos); i++) {
            String val = st.nextToken();
            tmp.setProperty(LOG_LINE_FIELDS[i], val);
        }
        // TaskDT is assembled from the first four tokens; see logTime.
        result.setProperty("TaskDT", logTime(tmp.getProperty("Year"),
                                             tmp.getProperty("Month"), tmp.getProperty("Day"),
                                             tmp.getProperty("Time")));

        // Action, Level and Type are copied unchanged into ACTN, TLVL and TTYP.
        String actn = tmp.getProperty("Action");
        result.setProperty("ACTN", actn);

        String lvl = tmp.getProperty("Level");
        result.setProperty("TLVL", lvl);

        result.setProperty("TTYP", tmp.getProperty("Type"));

        // User, FileName, Patient, Study and Modality default to '-' when the line is too short;
        // '-' is the placeholder for an empty value that the branches below test for.
        String user = tmp.getProperty("User", "-");
        result.setProperty("USID", user);

        String filen = tmp.getProperty("FileName", "-");
        result.setProperty("FNAM", filen);

        Object ty = null;
        String pnam = tmp.getProperty("Patient", "-");
        // PANM is set only for a real patient name. Quickview and unfinal lines carry the name
        // fully URL-encoded, while other actions only escape quote characters as %27, %60 and %22.
        if (!"-".equals(pnam)) {
            if (("quickview".equals(actn)) || ("unfinal".equals(actn))) {
                pnam = Helper.URLDecode(pnam);
            } else {
                pnam = Helper.replace(pnam, "%27", "'");
                pnam = Helper.replace(pnam, "%60", "`");
                pnam = Helper.replace(pnam, "%22", "\"");

            }
            result.setProperty("PANM", pnam);

        }
        // display form of the patient name; the raw value is reused by the device actions
        String pnDisplay = IMType.getTypeFor("PN").display(pnam);
        // Modality is stored and used in messages in its URL-encoded form, not as the raw token.
        String modality = Helper.URLEncode(tmp.getProperty("Modality", "-"));
        result.setProperty("MODA", modality);
        String uid = tmp.getProperty("Study", "-");
        result.setProperty("SYUI", uid);
        String host = tmp.getProperty("Host");
        // A Host of one character, such as '-', is treated as absent and is not stored.
        if ((host != null) && (host.length() > 1)) {
            result.setProperty("Host", host);
        }
        String ms;
        // Each branch below builds the readable Message for one action and may add, rewrite or
        // remove columns; ms is assigned on every branch, including the final fallback.
        if ("delete".equals(actn)) {
            ms = user + " deleted " + pnDisplay;
        } else if ("open".equals(actn)) {
            // fields: User, Host, Modality, Patient
            ms = user + " opened " + pnDisplay + " [" + modality + "]";

            // The redirect note is added only when Host holds more than one character.
            if ((host != null) && (host.length() > 1)) {
                ms += " redirected to " + host;
            }

        } else if ("prefetch".equals(actn)) {
            // fields: User, Modality, Patient
            ms = user + " prefetched " + pnDisplay + " [" + modality + "]";

        } else if ("put_to_archive".equals(actn)) {
            // fields: Reserved1..Reserved4, Size
            ms = "Archiving object. PID:" + tmp.getProperty("Reserved1", "-") + ", " + "AccNo:"
                + tmp.getProperty("Reserved2", "-") + ", " + tmp.getProperty("Reserved3", "-") + ", "
                + "StyDateTime:" + tmp.getProperty("Reserved4", "-");
            // OSIZ carries the Size token only for archiving; the message itself is built from the
            // four reserved fields.
            result.setProperty("OSIZ", tmp.getProperty("Size"));

        } else if (("acquire".equals(actn)) || ("retreive".equals(actn)) || ("import".equals(actn))) {
            // The past tense is formed by a suffix: 'import' plus 'ed ' gives 'imported', and
            // 'acquire' plus 'd ' gives 'acquired'.
            String what = "STUDY".equals(lvl) ? "study" : "object";
            String finished = "import".equals(actn) ? "ed " : "d ";
            ms = actn + finished + what + ": " + pnDisplay + " [" + modality + "]";

        } else if ("mainst".equals(actn)) {
            String changes = tmp.getProperty("Changes", "");
            String news = null;
            // Changes is read as key=value, and the part after the first '=' is shown through the
            // 'st' type. If there is no '=', or the display gives null, the Message token is shown
            // instead, and Changes is rewritten as 'mainst=' followed by the shown value.
            int ind = changes.indexOf("=");
            if (ind != -1) {
                news = IMType.getTypeFor("st").display(changes.substring(ind + 1));
            }
            if (null == news) {
                String message = tmp.getProperty("Message");
                news = IMType.getTypeFor("st").display(message);
            }
            result.setProperty("Changes", "mainst=" + news);

            // fields: User, Modality, Patient, Changes, Message
            ms = user + " changed the status of " + pnDisplay + " [" + modality + "]" + " to " + news;
        } else if ("status".equals(actn)) {
            // Message is operation_status_row
            String ro = "-";
            String news = "";
            String operation = "updated";
            String add = "";
            // Message has the form operation_status_row. The tokens are read in order and any
            // failure, including a null Message, is swallowed, so a short message keeps the
            // defaults for the parts it never reached: 'set+backward_x' reads only the operation
            // and the status, and the row stays '-'.
            String message = tmp.getProperty("Message");
            try {
                StringTokenizer sto = new StringTokenizer(message, "_");
                operation = sto.nextToken();
                news = sto.nextToken();
                ro = sto.nextToken();
            } catch (Throwable ignore) {
            }
            // Only 'set+backward' is rephrased, and it appends 'backward' after the row; any other
            // operation text is used verbatim.
            if ("set+backward".equals(operation)) {
                operation = "set the status of ";
                add = "backward";
            }
            news = IMType.getTypeFor("st").display(news);
            ms = user + " " + operation + " the report or addendum of " + pnDisplay + " [" + modality + "] " + "(" + ro
                 + ") " + add + " [" + news + "]";
            // Changes records the row and the shown status, for example 'stat[2]=' followed by the
            // status text.
            result.setProperty("Changes", "stat[" + ro + "]=" + news);

        } else if ("unfinal".equals(actn)) {

            // fields: User, Modality, Patient, FileName, Message
            ms = user + " set the final report or addendum of " + pnDisplay + " [" + modality + "] " + "(" + filen
                 + ") to preliminary " + "(" + Helper.URLDecode(tmp.getProperty("Message", "-")) + ")";
            // The raw Changes token is copied only when it is not the '-' placeholder.
            String chngs = tmp.getProperty("Changes");
            if (!"-".equals(chngs)) {
                result.setProperty("Changes", chngs);
            }

        } else if ("report".equals(actn)) {
            // For report, the Message is shown through the 'st' type instead of being URL-decoded
            // as in viewreport and editreport.
            String message = tmp.getProperty("Message");
            String news = "";
            news = IMType.getTypeFor("st").display(message);
            ms = user + " changed the report of " + pnDisplay + " [" + modality + "]" + " [" + news + "]";
        } else if ("viewreport".equals(actn)) {

            // fields: User, Modality, Patient, Message
            String message = Helper.URLDecode(tmp.getProperty("Message", "-"));
            ms = user + " accessed the report of " + pnDisplay + " [" + modality + "]" + " [" + message + "]";
        } else if ("editreport".equals(actn)) {

            // fields: User, Modality, Patient, Message
            String message = Helper.URLDecode(tmp.getProperty("Message", "-"));
            ms = user + " edited the report of " + pnDisplay + " [" + modality + "]" + " [" + message + "]";
        } else if ("quickview".equals(actn)) {

            // fields: User, Modality, Patient, Message
            String message = Helper.URLDecode(tmp.getProperty("Message", "-"));
            ms = user + " opened a quickview of " + pnDisplay + " [" + modality + "]" + " [" + message + "]";
        } else if ("order".equals(actn)) {

            // fields: User, Modality, Patient, Message
            String message = tmp.getProperty("Message");
            String news = "";
            news = IMType.getTypeFor("st").display(message);
            ms = user + " changed the order of " + pnDisplay + " [" + modality + "]" + " [" + news + "]";
        } else if ("edit".equals(actn)) {
            // fields: User, Modality, Patient, Changes
            String changes = tmp.getProperty("Changes", "");
            // A Changes value that fails to decode is kept in its raw form.
            try {
                changes = Helper.URLDecode(changes);
            } catch (Throwable ignore) {
            }
            result.setProperty("Changes", changes);
            ms = user + " edited " + pnDisplay + " [" + modality + "]";
        } else if ("fwd".equals(actn)) {
            // fields: "User", "Modality", "Patient","Host"
            ms = user + " forwarded " + pnDisplay + " [" + modality + "]";
            // Unlike the general Host rule above, Host is stored here without the length check.
            result.setProperty("Host", host);
        } else if ("reportfwd".equals(actn)) {
            // fields: "User", "Modality", "Patient","Host" (host.port.AETitle)
            String port = null;
            String AETitle = null;
            String temphost = "";
            String rawHost = host;
            try {
                // Host is split on its last two dots into host, port and AE title:
                // 'hostA.104.STORE' gives 'hostA', '104' and 'STORE', stored as 'hostA:104
                // [AEtitle: STORE]'. With fewer than two dots a substring call fails before host
                // is reassigned; the failure is swallowed and the raw value is kept.
                int lpIdx = rawHost.lastIndexOf(".");
                int llpIdx = rawHost.lastIndexOf(".", lpIdx - 1);
                host = rawHost.substring(0, llpIdx);
                port = rawHost.substring(llpIdx + 1, lpIdx);
                AETitle = rawHost.substring(lpIdx + 1);
            } catch (Throwable ignore) {
            }
            if (host != null) {
                temphost = host;
            }
            if ((port != null) && (!"".equals(port))) {
                temphost += ":" + port;
            }
            if ((AETitle != null) && (!"".equals(AETitle))) {
                temphost += " [AEtitle: " + AETitle + "]";
            }
            ms = user + " forwarded the report of " + pnDisplay + " [" + modality + "]";
            // Falls back to host when nothing was assembled.
            result.setProperty("Host", ((temphost.length() > 0) ? temphost : host));
        } else if (actn.startsWith("sign")) {
            // 'signon' is reported as signed on; every other action starting with 'sign' is
            // reported as signed off, followed by the Message token.
            ms = user
                 + ("signon".equals(actn) ? " signed on" : " signed off "
                                                           + (tmp.getProperty("Message", "-")));

        } else if (("start".equals(actn)) || ("stop".equals(actn))) {
            ms = "System " + ("start".equals(actn) ? "started" : "stopped");

        } else if ("qrarmove".equals(actn) || "qrwlmove".equals(actn)) {
            String from = "-";
            String to = "-";
            String message = tmp.getProperty("Message", "-");
            // Message holds 'from/to' and is split at the first '/'. Without a slash the whole
            // message is the requester and the destination stays '-'.
            if (!"-".equals(message)) {
                int ind;
                if ((ind = message.indexOf("/")) != -1) {
                    from = message.substring(0, ind);

                    to = message.substring(ind + 1);
                } else {
                    from = message;
                }
            }
            String mlist = "qrarmove".equals(actn) ? "Archive" : "Work List";

            ms = pnDisplay + " [" + modality + "]" + "  QR moved from " + mlist + " to " + to + " [requested from: "
                 + from + "]";
            // Host stores the destination and the requester joined by a backslash.
            result.setProperty("Host", to + "\\" + from);

        } else if ("componentrestart".equals(actn)) {
            // A FileName of 'error' marks a failed restart. Otherwise FileName names the restarted
            // component, and the FNAM column is removed.
            if ("error".equals(tmp.getProperty("FileName"))) {
                ms = user + " error occured during restarting a component";
            } else {
                ms = user + " restarted: " + tmp.getProperty("FileName");
                result.remove("FNAM");
            }

        } else if ("mergeautocorrectionchanged".equals(actn)) {
            // fields: User, field34
            ms = user + " has changed Autocorrection Matching Criteria: " + Helper.URLDecode(tmp.getProperty(
                                                                                                            "field34"));
        } else if ("mergecorrectionchanged".equals(actn)) {
            // fields: User, field35
            ms = user + " has changed Correction List Criteria: " + Helper.URLDecode(tmp.getProperty("field35"));
        } else if ("mergepatient".equals(actn)) {
            // fields: User, field36
            ms = user + " has changed Patient Matching Criteria to: " + Helper.URLDecode(tmp.getProperty("field36"));
        } else if (actn.equals("mergesources")) {
            ms = user + " has changed the Default Correction Sources";
        } else if (actn.equals("serverdicom")) {
            ms = user + " has changed the DICOM Server Settings";
        } else if ("serverpriors".equals(actn)) {
            // fields: User, Changes
            ms = user + " " + ("-".equals(tmp.getProperty("Changes")) ? "not checked" : "checked")
                 + " local-only version of priors page";
            // A Changes token of '-' means the option was not checked; Changes records the result
            // as 'true' or 'false'.
            result.setProperty("Changes",
                               "enable localonly version of prior page=" + !"-".equals(tmp.getProperty("Changes")));

        } else if ("serverhl7".equals(actn)) {
            // fields: User, Message, field22, field23, field24, field43
            if ("-".equals(tmp.getProperty("field43"))) {
                // For the server settings actions, a field43 of '-' means success; any other value
                // is a URL-encoded error text that is shown in the message instead.
                ms = user + " has changed HL7 server settings (" + tmp.getProperty("Message") + " port:"
                     + tmp.getProperty("field22") + " AppID/FacID: " + Helper.URLDecode(tmp.getProperty("field23"))
                     + "/" + Helper.URLDecode(tmp.getProperty("field24")) + ")";

            } else {
                ms = user + " tried to change HL7 server settings but an error occured:"
                     + Helper.URLDecode(tmp.getProperty("field43"));

            }
        } else if ("serverinstiution".equals(actn)) {
            ms = user + " has changed Institution Info";
        } else if ("serverlocalip".equals(actn)) {
            ms = user + " has changed Local IP settings";
        } else if ("serversecurity".equals(actn)) {
            // fields: User, field26, field27
            ms = user + " has changed Security Settings";
            result.setProperty("Changes", "secure connection=" + tmp.getProperty("field26") + ", " + "timeout="
                                          + tmp.getProperty("field27"));
        } else if ("serverdisk".equals(actn)) {
            // fields: User, field29, field30, field43
            if ("-".equals(tmp.getProperty("field43"))) {
                ms = user + " has set Disk Limit Settings";
                result.setProperty("Changes", "safety free limit=" + tmp.getProperty("field29") + ", "
                                              + "min. cache size=" + tmp.getProperty("field30"));
            } else {
                ms = user + " tried to change Disk Limit Settings but an error occured: "
                     + Helper.URLDecode(tmp.getProperty("field43"));
            }
        } else if ("serverproduct".equals(actn)) {
            // fields: User, field31
            ms = user + " has changed Product Type Settings";
            // The product type in field31 is URL-decoded before it is recorded.
            result.setProperty("Changes", "Product type=" + Helper.URLDecode(tmp.getProperty("field31")));
        } else if ("servernormality".equals(actn)) {
            // fields: User, field32, field33, field34
            ms = user + " has changed Normality Settings";
            // field33 and field34 are recorded as true only when the token is exactly 'true'.
            result.setProperty("Changes", "displayed label=" + Helper.URLDecode(tmp.getProperty("field32")) + ", "
                                          + "show normality status on report edit panel="
                                          + ("true".equals(tmp.getProperty("field33"))) + ", "
                                          + "default state of the normality field is Normal="
                                          + ("true".equals(tmp.getProperty("field34"))));
        } else if ("serverregular".equals(actn)) {
            // fields: User, field35, field36, field37, field43
            if ("-".equals(tmp.getProperty("field43"))) {
                ms = user + " has changed Regular Tasks settings";
                result.setProperty("Changes",
                                   "purge regular study=" + tmp.getProperty("field35") + ", " + "final="
                                                                + tmp.getProperty("field36") + ", " + "regular="
                                                                + tmp.getProperty("field37"));
                                   
            } else {
                ms = user + " tried to change Regular Tasks but an error occured:"
                     + Helper.URLDecode(tmp.getProperty("field43"));
            }
        } else if ("serverfiltered".equals(actn)) {
            // fields: User, field38
            ms = user + " has changed Filtered List Settings";
            // A field38 of '-1' is shown as 'full list', '0' as 'no list', and any other value as
            // given.
            result.setProperty("Changes", "limit of options in Select box="
                                          + ("-1".equals(tmp.getProperty("field38")) ? "full list"
                                             : ("0".equals(tmp.getProperty("field38")) ? "no list"

                                                    : tmp.getProperty("field38"))));
        } else if ("servertimer".equals(actn)) {
            // fields: User, field39, field40, field43
            if ("-".equals(tmp.getProperty("field43"))) {
                ms = user + " has changed Timer Settings";
                result.setProperty("Changes",
                                   "lock timeout=" + tmp.getProperty("field39") + ", " + "curl timeout="
                                                                                       + tmp.getProperty("field40"));
            } else {
                ms = user + " tried to change Timer Settings but an error occured:"
                     + Helper.URLDecode(tmp.getProperty("field43"));
            }
        } else if ("servercorrection".equals(actn)) {
            // fields: User, field41, field42, field43
            if ("-".equals(tmp.getProperty("field43"))) {
                ms = user + " has changed Edit/Correction Settings";
                result.setProperty("Changes", "default edit mode=" + Helper.URLDecode(tmp.getProperty("field41"))
                                              + ", " + "correction mode="
                                                  + Helper.URLDecode(tmp.getProperty("field42")));
            } else {
                ms = user + " tried to change Edit/Correction Settings but an error occured:"
                     + Helper.URLDecode(tmp.getProperty("field43"));
            }
        } else if (("devicedelete".equals(actn)) || ("deviceadd".equals(actn))) {

            // fields: User, FileName,Study,Patient,Modality,Host
            if ("-".equals(tmp.getProperty("field22"))) {
                // Device actions reuse the log columns: FileName holds the device ID, Study the
                // IP, Patient the port, Modality the protocol and Host the type. A field22 of '-'
                // means success; otherwise field22 holds a URL-encoded error.
                ms = user + (actn.endsWith("delete") ? " has deleted a device" : " has added a new device");
                result.setProperty("Changes", "ID=" + filen + "," + "IP=" + uid + ", " + "Port=" + pnam + ", "
                                              + "Protocol=" + modality + ", " + "Type=" + host);
                
            } else {
                ms = user + " tried to " + (actn.endsWith("delete") ? "delete a device " : "add a new device ")
                     + "but an error occured:" + Helper.URLDecode(tmp.getProperty("field22"));
            }
            // Host is set to the device ID in both outcomes, and the patient-oriented columns are
            // removed, so the row shows only device data.
            result.setProperty("Host", filen);
            result.remove("FNAM");
            result.remove("SYUI");
            result.remove("PANM");
            result.remove("MODA");
            


        } else if ("deviceservices".equals(actn)) {
            // fields: User, Reserved1, Reserved2, Reserved3
            ms = user + " has changed DICOM Services settings";
            // Reserved2 is the new worklist check period and Reserved1 the previous one; a
            // Reserved3 of 'true' maps to on and anything else to off.
            result.setProperty("Changes", "modality worklist check=" + tmp.getProperty("Reserved2") + " day (was "
                                          + tmp.getProperty("Reserved1") + " day), "
                                          + "promiscuous mode="
                                          + ("true".equals(tmp.getProperty("Reserved3")) ? "on" : "off"));

        } else if ("deviceqrsettings".equals(actn)) {
            // fields: User, FileName, field22, Reserved4
            if ("-".equals(tmp.getProperty("field22"))) {
                // On success FileName is the default QR device; it moves into Host, and FNAM is
                // removed.
                ms = user + " has changed Query/Retrieve Settings";
                result.setProperty("Changes", "default QR device=" + filen + ", " + "limitation to QR queries="
                                              + tmp.getProperty("Reserved4"));
                result.setProperty("Host", filen);
                result.remove("FNAM");
            } else {
                ms = user + " tired to change Query/Retrieve Settings but an error occured:"
                     + (tmp.getProperty("field22"));
            }
        } else if ("devicehl7".equals(actn)) {
            // fields: User, field22
            if ("-".equals(tmp.getProperty("field22"))) {
                ms = user + " has changed  HL7 Messages (Sorter VDM has benn uploaded)";

            } else {
                ms = user + " tried to change  HL7 Messages settings but an error occured:"
                     + Helper.URLDecode(tmp.getProperty("field22"));

            }
        } else if ("deviceprintercfg".equals(actn)) {
            ms = user + " has changed  DICOM printer config file";
        } else if ("deviceedit".equals(actn)) {
            // fields: User, FileName, Study,Patient,Modality,Host
            if ("-".equals(tmp.getProperty("field45"))) {
                // deviceedit uses field45 as its error marker and the same column reuse as
                // deviceadd, but it sets Host only on success.
                ms = user + " has edited a device";
                result.setProperty("Host", filen);
                result.setProperty("Changes", "IP=" + uid + ", " + "Port=" + pnam + ",  " + "Protocol=" + modality
                                              + ", " + "Type=" + host);

            } else {
                ms = user + " tried to edit " + filen + " but an error occured: "
                     + Helper.URLDecode(tmp.getProperty("field45"));
            }
            // These columns are removed in both outcomes.
            result.remove("FNAM");
            result.remove("SYUI");
            result.remove("PANM");
            result.remove("MODA");
            
        } else if ("importusers".equals(actn)) {
            // fields: Modality

            String fn = tmp.getProperty("Modality");

            // Modality holds an underscore-joined status. The cut positions 7 and 9 are the
            // lengths of 'Adding_' and of 'Updating_' or 'Skipping_', so 'Adding_name1' gives the
            // user 'name1'. Any other value is shown with its underscores turned into spaces.
            if (fn.startsWith("Adding_")) {
                result.setProperty("Changes", "User added: " + fn.substring(7));
                ms = "Adding user " + fn.substring(7);
            } else if (fn.startsWith("Updating_")) {
                result.setProperty("Changes", "User updated: " + fn.substring(9));
                ms = "Updating user " + fn.substring(9);
            } else if (fn.startsWith("Skipping_")) {
                ms = "Skipping existing user " + fn.substring(9);
            } else {
                ms = fn.replace('_', ' ');

            }
            // Import rows keep no user, file, study, patient or modality columns.
            result.remove("USID");
            result.remove("FNAM");
            result.remove("SYUI");
            result.remove("PANM");
            result.remove("MODA");

        } else if ("userDELETE".equals(actn)) {

            // For user administration actions, FileName holds the object kind, which is
            // lower-cased in the message, and Study holds the identifier printed after it; FNAM
            // and SYUI are dropped.
            ms = user + " has deleted the " + filen.toLowerCase() + " " + uid + ".";
            result.remove("FNAM");
            result.remove("SYUI");
        } else if ("userCREATE".equals(actn)) {
            ms = user + " has created the " + filen.toLowerCase() + " " + uid + ".";
            result.remove("FNAM");
            result.remove("SYUI");
        } else if ("userMODIFY".equals(actn)) {
            ms = user + " has modified the " + filen.toLowerCase() + " " + uid + "'s data.";
            String f = tmp.getProperty("Modality");
            String s = "";
            // Changes is built in two parts. The first part says what changed and is chosen by
            // Modality: LIST uses Reserved1 as the kind and Reserved2 as the name, FILE uses
            // Reserved2, and anything else is a table field with the old value in Host and the new
            // one in Size, both URL-decoded.
            if ("LIST".equals(f)) {
                s += "A " + tmp.getProperty("Reserved1").toLowerCase() + " named '" + tmp.getProperty("Reserved2")
                     + "' was ";
            } else if ("FILE".equals(f)) {
                s += "A file named '" + tmp.getProperty("Reserved2") + "' was ";
            } else {
                s += "The field '" + f + "' in sql table was changed from '" + Helper.URLDecode(tmp.getProperty(
                                                                                                                 "Host")) + "' to '"
                     + Helper.URLDecode(tmp.getProperty("Size")) + "'";
            }
            // The second part says how, chosen by Reserved3. 'COPY' names the source in Reserved4,
            // 'MODIFY' adds 'modified', and '-' adds nothing. Any other verb is lower-cased with
            // 'd' appended, so 'DELETE' becomes 'deleted', and 'RENAME' also appends the new name
            // from Changes.
            f = tmp.getProperty("Reserved3");
            if ("COPY".equals(f)) {
                s += "copied from " + tmp.getProperty("Reserved4");
            } else if ("MODIFY".equals(f)) {
                s += "modified";
            } else if (!"-".equals(f)) {
                s += tmp.getProperty("Reserved3").toLowerCase() + "d";
                if ("RENAME".equals(f)) {
                    s += " to '" + tmp.getProperty("Changes") + "'";
                }
            }

            result.setProperty("Changes", s + ".");
            result.remove("FNAM");
            result.remove("SYUI");
        } else {
            // Any other action: the message is taken from the log line as is
            ms = tmp.getProperty("Message", "");
        }

        // Every returned row has a Message; the other columns depend on the action.
        result.setProperty("Message", ms);
        return result;
    }

    @Override
    public int countAll() {
        // Counts all the filtered rows, not just the current page; the count is 0 before the first
        // generateResult.
        if (rows != null) {
            return rows.size();
        }
        return 0;
    }

    /**
     * Converts an mellevex date (yyyyMMdd) or date/time (yyyyMMdd_HHmmss)
     * string into "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". An empty string is
     * returned unchanged.
     *
     * @param value
     *            the date string, of length 0, 8 or 15
     * @return the reformatted date string
     * @throws IMException
     *             if the length is neither 0, 8 nor 15
     */
    private String tailorDTString(String value) throws IMException {
        // The length selects the format: 8 is a date, and 15 is a date, one separator character at
        // index 8 and a time, with the separator dropped.
        switch (value.length()) {
            case 0:
                break;
            case 8:
                value = value.substring(0, 4) + "-" +               // year
                        value.substring(4, 6) + "-" +               // month
                        value.substring(6, 8);							// day
                break;

            case 15:
                value = value.substring(0, 4) + "-" +                // year
                        value.substring(4, 6) + "-" +                // month
                        value.substring(6, 8) + " " +                // day
                        value.substring(9, 11) + ":" +               // hour
                        value.substring(11, 13) + ":" +              // min
                        value.substring(13, 15);                     // sec
                break;

            default:
                throw new IMException("Malformed date string: " + value);
        }
        return value;
    }


    @Override
    protected boolean generateResult() {
        // The reused list is cleared so that repeated calls do not pile up rows.
        if (null == rows) {
            rows = new ArrayList<Properties>();
        } else {
            rows.clear();
        }
        // t and tmp time each phase for the debug output; t is moved forward after every report.
        Long t = System.currentTimeMillis();

        List args = new ArrayList();
        // The command is LOG_HOME/viewlog.sh, and the filters below append option pairs to it.
        args.add(IMEnv.getEnv("LOG_HOME") + "/viewlog.sh");
        Properties filters = m_descriptor.getFilters();

        try {
            // The default '()()()', and any value with a leading '(', is cut to the text before
            // the first ')', so the default gives an empty range and adds no options. A range is
            // split at '+' if one is present, else at the first '-'; mns records which, and it is
            // passed on to parseDate.
            String s = filters.getProperty("TaskDT", "()()()");
            if (s.charAt(0) == '(') {
                s = s.substring(1, s.indexOf(")"));
            }
            if (s.length() > 0) {
                boolean mns = s.indexOf('+') == -1;
                int ind = s.indexOf(mns ? "-" : "+");
                if (ind != -1) {
                    String from = s.substring(0, ind).trim();
                    String to = s.substring(ind + 1).trim();
                    // A space in either bound marks a date/time range, which swaps the flags: with
                    // a time, the lower bound goes out with '-e' and the upper with '-s'; with
                    // plain dates, the lower goes with '-s' and the upper with '-e'.
                    boolean time = (from.indexOf(" ") != -1) || (to.indexOf(" ") != -1);
                    // Both bounds are converted before either is added, so a malformed bound
                    // throws before any date option is appended; the exception is only logged.
                    from = tailorDTString(IMTypeDate.parseDate(from, mns));
                    to = tailorDTString(IMTypeDate.parseDate(to, mns));
                    // An empty bound adds no option for its side.
                    if (from.length() > 0) {
                        args.add(time ? "-e" : "-s");
                        args.add(from);
                    }
                    if (to.length() > 0) {
                        args.add(time ? "-s" : "-e");
                        args.add(to);
                    }
                }
            }
        } catch (IMException e) {
            Helper.DEBUG("IMLogsResult.generateResult", Helper.throwable2String(e));
        }
        try {
            // Every enumerated action value that matches the filter text is collected into a
            // comma-separated list, which is passed with '-a'. A filter that is in use but matches
            // no value adds no option.
            String s = filters.getProperty("ACTN", "");
            IMFilterString afs = new IMFilterString();
            afs.parseFilterString(s);

            if (afs.isInUse()) {
                StringBuffer sb = new StringBuffer();
                
                IMTypeACTN tactn = (IMTypeACTN) IMType.getTypeFor("ACTN", null);
                String[] vals = tactn.enumValues();

                for (int i = 0; i < vals.length; i++) {
                    if (tactn.isMatching(s, vals[i], false)) {
                        sb.append("," + vals[i]);
                    }
                }

                if (sb.length() > 0) {
                    args.add("-a");
                    args.add(sb.substring(1));
                }
            }
        } catch (IMException e) {
            Helper.DEBUG("IMLogsResult.generateResult", Helper.throwable2String(e));
        }
        try {
            // The TLVL filter works the same way and is passed with '-l'.
            String s = filters.getProperty("TLVL", "");
            IMFilterString afs = new IMFilterString();
            afs.parseFilterString(s);

            if (afs.isInUse()) {
                StringBuffer sb = new StringBuffer();
                
                IMTypeTLVL ttlvl = (IMTypeTLVL) IMType.getTypeFor("TLVL", null);
                String[] vals = ttlvl.enumValues();

                for (int i = 0; i < vals.length; i++) {
                    if (ttlvl.isMatching(s, vals[i], false)) {
                        sb.append("," + vals[i]);
                    }
                }

                if (sb.length() > 0) {
                    args.add("-l");
                    args.add(sb.substring(1));
                }
            }
        } catch (IMException e) {
            Helper.DEBUG("IMLogsResult.generateResult", Helper.throwable2String(e));
        }

        Long tmp = System.currentTimeMillis();
        Helper.DEBUG("IMLogsResult.generateResult",
                     "command asembled in " + (tmp - t) + "ms.");
        t = tmp;

        // The script's output is split into log lines below.
        RunCommandResult rc = Helper.runCommandEx((String[]) args.toArray(new String[]{}));

        tmp = System.currentTimeMillis();
        Helper.DEBUG("IMLogsResult.generateResult",
                     "command executed in " + (tmp - t) + "ms.");
        t = tmp;

        // A non-zero exit returns false with rows empty but non-null, so a later nextRow does not
        // run the command again.
        if (rc.getExitCode() != 0) {
            Helper.DEBUG("IMLogsResult.generateResult", "The command " + Helper.array2String(args.toArray()) + " returned " + rc);
            return false;
        }

        // TLVL and ACTN are already applied by the command
        List filNames = new ArrayList();
        // Every other filter, TaskDT included, is checked again in Java for each row against the
        // parsed columns.
        for (Enumeration e = filters.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (("TLVL".equals(key)) || ("ACTN".equals(key))) {
                continue;
            }
            filNames.add(key);
        }

        tmp = System.currentTimeMillis();
        Helper.DEBUG("IMLogsResult.generateResult",
                     "filters collected in " + (tmp - t) + "ms.");
        t = tmp;

        // Lines are split on '\n'; the tokenizer skips empty lines.
        StringTokenizer st = new StringTokenizer(rc.getOutput(), "\n");
        while (st.hasMoreTokens()) {
            String ln = st.nextToken();
            Properties prp = parseLine(ln);
            Helper.DEBUG("IMLogsResult.generateResult", "line was " + ln);
            Helper.DEBUG("IMLogsResult.generateResult", "prp is " + Helper.props2String(prp));
            // now compare with the Filters
            boolean use = true;

            for (int i = 0; i < filNames.size(); i++) {
                String key = (String) filNames.get(i);
                // The &= keeps a row only if all the remaining filters match; a column missing
                // from the row is compared as an empty string.
                use &= ((IMLogsFieldManager) m_descriptor.getFieldManager()).isMatching(key,
                                                                                        filters.getProperty(key), prp.getProperty(key, ""), false);
            }

            // keep the rows matching all filters
            if (use) {
                rows.add(prp);
            }

        }
        tmp = System.currentTimeMillis();
        Helper.DEBUG("IMLogsResult.generateResult",
                     "result parsed/filtered in " + (tmp - t) + "ms.");
        t = tmp;

        // Compose the sort info and call the sort method
        String[] sort = m_descriptor.getSort();
        if ((sort != null) && (sort.length > 0)) {
            // The keys are applied from last to first, and each pass is stable, so the first key
            // ends up as the primary order and the later keys break ties.
            for (int i = sort.length - 1; i > -1; i--) {
                sort(sort[i]);
            }
        }

        tmp = System.currentTimeMillis();
        Helper.DEBUG("IMLogsResult.generateResult",
                     "result sorted in " + (tmp - t) + "ms.");

        // limits of the requested page
        int page = m_tableParams.getPage();
        int pageSize = m_tableParams.getPageSize();

        // A page or page size of -1, or wholeTable, puts every row in the window. Otherwise pages
        // are 1-based: page 3 with size 20 covers rows 40 up to min(rows.size(), 60), end
        // exclusive.
        if ((pageSize == -1) || (page == -1) || (m_wholeTable)) {
            m_firstRow = 0;
            m_endRow = rows.size();
        } else {
            m_firstRow = (page - 1) * pageSize;
            m_endRow = Math.min(rows.size(), m_firstRow + pageSize);
        }
        // Resetting to -1 makes the next nextRow call start at m_firstRow.
        m_currentRow = -1;

        return true;
    }

    @Override
    protected String getFieldValue(String fieldName, String def) {
        // Without a valid current row the method returns null, not def.
        if ((m_currentRow > -1) && (rows != null) && (m_currentRow < rows.size())) {
            Properties pr = (Properties) rows.get(m_currentRow);

            return pr.getProperty(fieldName, def);
        }

        return null;
    }

    @Override
    protected String[] getFieldValues(String fieldName) {
        String ret;
        // A single value is wrapped in a one-element array; a missing field, or no current row,
        // gives null.
        if ((ret = getFieldValue(fieldName, null)) != null) {
            return new String[]{ret};
        }
        return null;

    }

    @Override
    protected boolean nextRow() {
        // The result is generated lazily on the first call.
        if (rows == null) {
            generateResult();
        }

        // The first call after generateResult moves to m_firstRow instead of incrementing, so it
        // returns false at once when the window is empty.
        if (m_currentRow == -1) {
            m_currentRow = m_firstRow;
        } else {
            m_currentRow++;
        }

        // returns true if there are more rows
        boolean ret = m_currentRow < m_endRow;
        return ret;
    }

}
