/*
 * Server-side helpers for a JSP page that shows, edits, saves and approves the report of one
 * study, keeping per-user state in is.sessionVariables. initSession must run first, because it
 * fills the session with the study id, back link, edit flag and rights that the other methods
 * read. Report data comes from an external parserep.sh script, which is either parsed into report,
 * interpretation and external property sets or streamed raw to the response. Saves and approvals
 * run in two passes. A first request records messageType and confirmType in the session, and
 * checkAndPrintMessageWindow renders a form that reposts every field with cConfirm and a fresh
 * cChangeID; the confirmed request then calls Report.putrep once per change id, guarded by a flag
 * file under TMP.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.macro.complex.ReportButtonsMacro;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypesi;
import mellevex.types.string.IMTypePN;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.MessageBox;
import mellevex.util.Report;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;
import mellevex.util.ValTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

public class ReportToolbox {

    /**
     * Result codes of both parseReport overloads; PR_INVALID_VERSION is returned when the script
     * output begins with "INVALID VERSION", PR_ERROR on I/O failure or an empty output file.
     */
    public static final int    PR_OK              = 0;
    public static final int    PR_INVALID_VERSION = 1;
    public static final int    PR_ERROR           = 2;
    /**
     * checkUserAgent compares this string with String.compareTo, so a user agent with the same
     * viewer prefix that sorts lexicographically below it is refused.
     */
    public static final String supportedViewer    = "PracticeBuilder 1-2-3 Version 3.6 (Build 01.0)";

    /**
     * Bit flags that createSavePropertiesFromIS ORs together and checkAndDoSave stores as
     * confirmType; a value of 3 means both the approve and the backward confirmations are needed.
     */
    public static final int CONFIRM_NONE     = 0;
    public static final int CONFIRM_APPROVE  = 1;
    public static final int CONFIRM_BACKWARD = 2;
    
    public static String colBodyBg;
    public static String colBodyText;
    public static String colBodyLink;
    public static String colBodyVlink;
    public static String colMessageWindowBg;
    public static String colHeaderBg;
    public static String colEditLeftBg;
    public static String colTextViewBg;
    
    static {
        // Runs once when the class is loaded, so every page in the JVM shares these colors. The
        // message window and header fields read table keys whose names differ from the field
        // names.
        TableProperties tp = new TableProperties();
        colBodyBg = tp.getColor("BodyBg");
        colBodyText = tp.getColor("BodyText");
        colBodyLink = tp.getColor("BodyLink");
        colBodyVlink = tp.getColor("BodyVlink");
        colMessageWindowBg = tp.getColor("StudyRowBg");
        colHeaderBg = tp.getColor("StudyRowShadow");
        colEditLeftBg = tp.getColor("FieldEditRow");
        colTextViewBg = tp.getColor("FilEditSelector");
    }
    
    /**
     * Log sink for DEBUG, which writes at syslog priority 7, the debug level.
     */
    protected static Syslog m_logger = new Syslog("ReportToolbox", 0, IMEnv.getEnv("LOG_FACILITY"));
    protected final static boolean DEBUG = true;

    protected static void DEBUG(String message) {
        m_logger.syslog(7, message);
    }
    
    /**
     * Study ids whose save is in progress inside checkAndDoSave; a request for a study already in
     * the set returns at once without saving. The set is synchronized because request threads
     * share it, and each exit path of the save branch removes the id again.
     */
    private static Set<String> checkedStudies = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Initialize session with following parameters:
     * - cGr
     * - cBack
     * - cOp
     * - cSize
     * 
     * @param is session
     * @return true if cGr not null, else false
     * @exception IOException
     */
    public static boolean initSession(IMSession is) throws IOException {
        // A new Properties object replaces the old one, so no value from an earlier study
        // survives. Every later call reads "study", "bEdit" and the right flags from here.
        is.sessionVariables = new Properties();
        is.sessionVariables.setProperty("urlName", "reportview.jsp");
        String study = is.request.getParameter("cGr");
        String back = is.request.getParameter("cBack");
        // Without cGr the session holds only urlName, and the caller gets false before any right
        // or database lookup.
        if (study == null) {
            return false;
        } else {
            is.sessionVariables.setProperty("study", study);
        }
        // The back link falls back first to the Referer header and then to a script that steps
        // back in browser history.
        if (null == back) {
            /* Back parameter is not presented. Trying get from referer */
            back = is.request.getHeader("REFERER");
            if (null == back) {
                back = "javascript:self.history.back();";
            }
        }
        is.sessionVariables.setProperty("back", back);
        // Query-string prefix that is appended to urlName for Back and Cancel links. It ends in
        // "&" so callers can add more parameters, and back is URL-encoded because it is itself a
        // URL.
        is.sessionVariables.setProperty("urlParam", "cGr=" + study + "&cBack=" + Helper.URLEncode(back) + "&");
        // regRights is a string of right letters. R grants report and approve rights, T grants
        // report rights only, and A grants the admin right; each of the three also needs the study
        // to be editable.
        boolean bIsRigthForReport = is.regRights.indexOf('R') != -1;
        boolean bIsRigthForTransc = is.regRights.indexOf('T') != -1;
        boolean bIsRigthForAppr   = is.regRights.indexOf('A') != -1;
        boolean bEditableStudy = false;
        // A study is editable unless its stored state has DontEdit set to "yes". If loading the
        // state throws, bEditableStudy stays false, so all three rights come out false.
        try {
            StoreState ss = new StoreState(study);
            ss.load();
            bEditableStudy = !"yes".equals(ss.getAttribute("DontEdit"));
        } catch(Throwable t) {}
        String cOp = is.request.getParameter("cOp");
        // Edit mode is on only when cOp is exactly "Edit"; any other operation leaves it "false".
        is.sessionVariables.setProperty("bEdit", "Edit".equals(cOp) ? "true" : "false");
        boolean bReportRight = (bIsRigthForReport || bIsRigthForTransc) && bEditableStudy;
        boolean bApproveRight = bIsRigthForReport && bEditableStudy;
        boolean bAdminRight = bIsRigthForAppr && bEditableStudy;
        is.sessionVariables.setProperty("bReportRight", bReportRight + "");
        is.sessionVariables.setProperty("bApproveRight", bApproveRight + "");
        is.sessionVariables.setProperty("bAdminRight", bAdminRight + "");
        String cSize = is.request.getParameter("cSize");
        if( cSize != null ) is.sessionVariables.setProperty("imageSize", cSize);
        is.sessionVariables.remove("messageType");
        try {
            // Reads the image count and a proposed study id for this study. HasImages is set only
            // when NUMOFIMG > 0, and proposedStudy only when non-empty; on an SQL error neither is
            // set and the method still succeeds.
            PreparedStatement ps = IMEnv.getDB().prepareStatement("select NUMOFIMG,PSTYIUID from "+IMEnv.getEnv("STUDYTBL")+" where STYIUID=?");
            ps.setString(1, study);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                if (rs.getInt("NUMOFIMG")>0)
                    is.sessionVariables.setProperty("HasImages", "true");
                String proposedStudy = rs.getString("PSTYIUID");
                if(null != proposedStudy && !"".equals(proposedStudy)) {
                    is.sessionVariables.setProperty("proposedStudy", proposedStudy);
                }
            }
            rs.close();
            ps.close();
        } catch(SQLException se) {
            /* Ignored */
        }
        
        // Create directory
        RepositoryHandler.createDirectory(RepositoryHandler.CACHE, study, false);
        // The PROCESSED directory is created after the CACHE directory for the same study, before
        // initSession reports success.
        RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, study, false);
        return true;
    }

    /**
     * Copies each request parameter whose name starts with prefix into a new Properties, keyed by
     * the rest of the name. For example, with prefix "int0_recdate_" the parameter
     * "int0_recdate_d" is stored as "d". An empty prefix copies every parameter.
     */
    public static Properties makeProp(IMSession is, String prefix) {
        Properties res = new Properties();
        int ll = prefix.length();
        String p = null;
        for (Enumeration<String> eparam = is.request.getParameterNames(); eparam.hasMoreElements();) {
            p = (String) eparam.nextElement();
            if (p.startsWith(prefix)) {
                res.setProperty(p.substring(ll), is.request.getParameter(p));
            }
        }
        return res;
    }

    /**
     * Runs parserep.sh -S <study> -w and parses its standard output line by line. Count lines
     * allocate empty Properties, lines "intK_key=value" and "extK_key=value" fill entry K, and any
     * other "key=value" line goes into pReport. Values are URL-decoded, and the parsed entries are
     * appended to vInt and vExt in index order.
     */
    public static int parseReport(IMSession is, Properties pReport, Vector<Properties> vInt, Vector<Properties> vExt) {
        String study = (String) is.sessionVariables.getProperty("study");
        int ret = PR_OK;
        String[] params = new String[4];
        params[0] = IMEnv.getEnv("SR_HOME") + "/parserep.sh";
        params[1] = "-S";
        params[2] = study;
        params[3] = "-w";
        Properties pIntData[] = null;
        Properties pExtData[] = null;
        String envp[] = null;
        // The child process gets HOME as its only environment variable.
        envp = new String[1];
        envp[0] = "HOME=" + IMEnv.getEnv("HOME");
        try {
            Process lProcess = Runtime.getRuntime().exec(params, envp);
            // ISO-8859-1 maps every byte to one char, so no byte of the script output is rejected
            // or merged.
            BufferedReader br = new BufferedReader(new InputStreamReader(lProcess.getInputStream(), "ISO-8859-1"));
            String sLine = null;

            while (null != (sLine = br.readLine())) {
                // Reading stops at the first INVALID VERSION line. Entries read before it stay in
                // pReport and are still appended to the vectors below.
                if (sLine.startsWith("INVALID VERSION")) {
                    ret = PR_INVALID_VERSION;
                    break;
                } else if (sLine.startsWith("numofinterpretations=")) { // Get num of interpretations
                    int numofint = -1;
                    try {
                        numofint = Integer.parseInt(sLine.substring(21));
                    } catch (Throwable t) {
                    }
                    if (numofint == -1) {
                        continue;
                    }
                    pIntData = new Properties[numofint];
                    for (int i = 0; i < numofint; i++) {
                        pIntData[i] = new Properties();
                    }
                } else if (sLine.startsWith("numofexternals=")) { // Get num of externals
                    int numofext = -1;
                    try {
                        numofext = Integer.parseInt(sLine.substring(15));
                    } catch (Throwable t) {
                    }
                    if (numofext == -1) {
                        continue;
                    }
                    pExtData = new Properties[numofext];
                    for (int i = 0; i < numofext; i++) {
                        pExtData[i] = new Properties();
                    }
                } else if (sLine.startsWith("int")) { // Get interpretation data
                    int idx = -1;
                    int pos = sLine.indexOf("_");
                    try {
                        idx = Integer.parseInt(sLine.substring(3, pos));
                    } catch (Throwable t) {
                    }
                    if (idx == -1 || pIntData == null || idx >= pIntData.length) {
                        continue;
                    }
                    // The '=' is searched from the underscore on, so the key is the text between
                    // the underscore and the first '=' after it.
                    int sep = sLine.indexOf("=", pos);
                    if (sep == -1) {
                        continue;
                    }
                    String key = sLine.substring(pos + 1, sep);
                    String value = "";
                    // value is assigned before decoding, so if URLDecode throws, the raw undecoded
                    // text is stored.
                    try {
                        value = sLine.substring(sep + 1);
                        value = Helper.URLDecode(value);
                    } catch (Throwable t) {
                    }
                    pIntData[idx].setProperty(key, value);
                } else if (sLine.startsWith("ext")) { // Get external data
                    int idx = -1;
                    int pos = sLine.indexOf("_");
                    try {
                        idx = Integer.parseInt(sLine.substring(3, pos));
                    } catch (Throwable t) {
                    }
                    if (idx == -1 || pExtData == null || idx >= pExtData.length) {
                        continue;
                    }
                    int sep = sLine.indexOf("=", pos);
                    if (sep == -1) {
                        continue;
                    }
                    String key = sLine.substring(pos + 1, sep);
                    String value = "";
                    try {
                        value = sLine.substring(sep + 1);
                        value = Helper.URLDecode(value);
                    } catch (Throwable t) {
                    }
                    pExtData[idx].setProperty(key, value);
                } else { // Get report data
                    // A line without '=' is ignored. Otherwise the key is everything before the
                    // first '=', and an empty right side stores "".
                    int pos = sLine.indexOf("=");
                    if (pos == -1) {
                        continue;
                    }
                    String key = sLine.substring(0, pos);
                    String value = "";
                    try {
                        value = sLine.substring(pos + 1);
                        value = Helper.URLDecode(value);
                    } catch (Throwable t) {
                    }
                    pReport.setProperty(key, value);
                }
            }
            br.close();
            // All output has been read before waiting, so the script cannot block on a full pipe.
            // waitFor ensures it has ended before its results are used.
            lProcess.waitFor();
            lProcess.destroy();
        } catch (IOException ie) {
            try {
                is.out.println("EXCEPTION " + ie.toString());
            } catch (IOException e) {
            }
            return PR_ERROR;
        } catch (InterruptedException e) {
            try {
                is.out.println("EXCEPTION " + e.toString());
            } catch (IOException ee) {
            }
            return PR_ERROR;
        }

        // Entries that received no data lines remain in the vector as empty Properties, so vector
        // index equals interpretation index.
        if (pIntData != null) {
            for (int i = 0; i < pIntData.length; i++) {
                vInt.add(pIntData[i]);
            }
        }
        if (pExtData != null) {
            for (int i = 0; i < pExtData.length; i++) {
                vExt.add(pExtData[i]);
            }
        }
        return ret;
    }

    public static void printButtons(IMSession is) throws IOException {
        // Renders the report button bar from the "report" layout in view-only mode, with a data
        // source over this session.
        ReportButtonsMacro rbm = new ReportButtonsMacro(LayoutRoot.createLayoutRoot("report"));
        is.out.println(rbm.getHtml("", "viewonly", new ReportDataSource(is, null, null, null), null));
    }

    /**
     * Prints one table row holding the institution name, the title "<header>&nbsp;Report", and a
     * cell with the buttons, or a blank line when cPrintFriendly is "true". It reads bEdit and
     * bReportRight from the session.
     */
    public static void printPageHeader(IMSession is, String header) throws IOException {
        JspWriter out = is.out;
        boolean bEdit = "true".equals(is.sessionVariables.getProperty("bEdit"));
        boolean bReportRight = "true".equals(is.sessionVariables.getProperty("bReportRight"));
        boolean printFriendly = "true".equals(is.request.getParameter("cPrintFriendly"));
        boolean bAvailableEdit = bEdit && bReportRight;

        // The print-friendly view uses the body background, so the header band is not colored.
        String colTd = printFriendly? colBodyBg : colHeaderBg;
        String width1 = (bAvailableEdit) ? "34%" : "34%";
        String width2 = (bAvailableEdit) ? "33%" : "33%";
        // With edit mode and report rights, the buttons cell narrows from 33% to 21%.
        String width3 = (bAvailableEdit) ? "21%" : "33%";
        // Institution text comes from the CONF/institution file, with the session's "instname"
        // appended on a new line when both are non-empty, or used alone when the file gives
        // nothing.
        String instname = Helper.readTextFile(IMEnv.getEnv("CONF") + "/institution" );
        String instnamefromdb = (String) is.sessionVariables.getProperty("instname");
        if (instnamefromdb != null) {
            if (null != instname && !"".equals(instname)) {
                instname = instname + "\n" + instnamefromdb;
            } else {
                instname = instnamefromdb;
            }
        }
        // An empty name becomes a non-breaking-space entity so the cell is not collapsed; any
        // other text is HTML-encoded before output.
        if( null == instname || "".equals(instname)) {
	        instname = "&nbsp";
        } else {
	        instname = Helper.htmlEncode(instname, false, true);
        }
        out.println("<TR>");
        out.println("<TD bgcolor=\"" + colTd + "\" width=\"" + width2 + "\" CLASS=instname>");
        out.println(instname);
        out.println("</td>");
        out.print("<TD align=center bgcolor=\"" + colTd + "\" width=\"");
        out.println(width1 + "\" CLASS=rtitle>");

        out.println(header + "&nbsp;Report");
        out.println("</TD>");
        out.println("<TD align=\"center\" width=\"" + width3 + "\" CLASS=deftd>");
        if (printFriendly) {
            out.println("&nbsp;<BR>");
        } else {
            printButtons(is);
        }
        out.println("</TD></TR>");
    }

    /**
     * As a side effect, "picNum[index]" property in the session is
     * changed.
     * 
     * @return Boolean true if interpretation is approved.
     */
    public static boolean processInterpretation(IMSession is, Properties pInt) {
        // Scans the newline-separated figure text. Each line starting with "ID" adds a frame URL
        // built from the text after its first three characters, for example "ID=17" gives
        // "frame.jsp?f=17". Each line starting with "clip" adds the text after its first six
        // characters to the size list.
        String figure = pInt.getProperty("figure");
        String index = pInt.getProperty("InterpretationNum");
        int counter = 0;
        int picSum = 0;
        // A missing statid counts as CREATED, so the interpretation is reported as not approved.
        boolean bIsApproved = "APPROVED".equals(pInt.getProperty("statid", "CREATED"));

        if (figure != null) {
            String pics = is.sessionVariables.getProperty("pics", "");
            String picSizes = is.sessionVariables.getProperty("picSizes", "") ;
            // A missing or non-numeric picSum counts as 0.
            String tmp = is.sessionVariables.getProperty("picSum", "0");

            try {
                picSum = Integer.parseInt(tmp);
            } catch (Throwable t) {
            }

            String str;
            ValTokenizer st = new ValTokenizer(figure, '\n');
            while (st.hasMoreTokens()) {

                str = st.nextToken();
                if (str.startsWith("ID")) {
                    counter++;
                    pics += "frame.jsp?f=" + str.substring(3).trim() + "\n";
                } else if (str.startsWith("clip")) {
                    picSizes = picSizes + str.substring(6).trim() + "\n";
                }
            }
            // The session changes only when at least one ID line was found, so clip sizes from a
            // figure without IDs are dropped. For example, picSum "3" plus a figure with two ID
            // lines gives picSum "5" and picNum<index> "2".
            if (counter > 0) {
                is.sessionVariables.setProperty("picSum", (picSum + counter) + "");
                is.sessionVariables.setProperty("picNum" + index, counter + "");
                is.sessionVariables.setProperty("pics", pics);
                is.sessionVariables.setProperty("picSizes", picSizes);
            }
        } // figure !=null
        return bIsApproved;
    }
    
    
    public static String checkReportLock(IMSession is, Properties pReport, int checkForModificationForMsecs) {
        String study = (String) is.sessionVariables.getProperty("study");
        // Delegates with the study stored in the session by initSession.
        return checkReportLock(is, study, pReport, checkForModificationForMsecs);
    }

    /**
     * Returns true only the first time a given cChangeID is seen, creating TMP/<id> containing
     * "ON". Nothing in this class deletes that file, so a resubmit of the same form gets false. It
     * is synchronized on the class, so two threads cannot both find the file absent. A missing id,
     * or one containing a path separator, also gives false.
     */
    private static synchronized boolean checkAndCreateFlagFile(IMSession is) {
        String cChangeID = is.request.getParameter("cChangeID");
        if (cChangeID == null) {
            return false;
        } else if (cChangeID.indexOf('/') != -1 || cChangeID.indexOf('\\') != -1) {
            // Change ID must name a file directly inside TMP
            return false;
        } else if (new File(IMEnv.getEnv("TMP") + "/" + cChangeID).exists()) {
            return false;
        }
        Helper.writeTextFile(IMEnv.getEnv("TMP") + "/" + cChangeID, "ON");
        return true;
    }

    public static boolean doApprove(IMSession is, String study, String sopiuid, String objtype) {
        // Approves and also updates the transcribed-by data, by passing true to the five-argument
        // overload.
        return doApprove(is, study, sopiuid, objtype, true);
    }

    public static boolean doApprove(IMSession is, String study, String sopiuid, String objtype, boolean updateTranscBy) {
        return setState(is, study, sopiuid, objtype, "APPROVED", updateTranscBy);
    }

    /**
     * Builds a putrep request for a single interpretation (index 0) carrying the given SOP uid,
     * type and target state, with STATUS "100" and SILENT set. The approver name is added only
     * when the user-name lookup succeeds, and the result of Report.putrep is returned.
     */
    private static boolean setState(IMSession is, String study, String sopiuid, String objtype, String state, boolean updateTranscBy) {
    	Properties prep = new Properties();
        prep.setProperty("STUDY", study);
        prep.setProperty("STATUS", "100");
        prep.setProperty("NUM_OF_INTERPRETATIONS", "1");
        prep.setProperty("INT0_SOPIUID", sopiuid);
        prep.setProperty("INT0_TYPEID", objtype);
        prep.setProperty("INT0_STATID", state);
        prep.setProperty("SILENT", "true");
        String approver = null;
        try {
            approver = Helper.getUserName(is.regID);
        } catch (Throwable t) {}
        if (approver != null) {
            prep.setProperty("INT0_APPROVER", approver);
        }
        return Report.putrep(is, prep, updateTranscBy);
    }

    public static boolean doCorrect(IMSession is, String study, String sopiuid, String objtype, boolean updateTranscBy) {
        // Same request as doApprove but with the state RECORDED.
        return setState(is, study, sopiuid, objtype, "RECORDED", updateTranscBy);
    }

    /**
     * Returns the display text of the report's ISTATUS, or "" when no row matches the SOP uid; SQL
     * errors reach the caller.
     */
    public static String getState(String sopiuid) throws SQLException {
        String res = "";
        String query = "select ISTATUS from " + IMEnv.getEnv("REPORTTBL") + " where SOPIUID=?";
        PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
        ps.setString(1, sopiuid);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            res = ((IMTypesi) IMType.getTypeFor("si")).displayText(rs.getString("ISTATUS"));
        }
        rs.close();
        ps.close();
        return res;
    }

    /**
     * Runs only for cOp "Approve" with the approve right. The first pass (no cConfirm) checks the
     * lock and always sets messageType, either a lock problem or "Confirmation", then returns
     * true. The confirmed pass approves once per change id and returns false, or returns true at
     * once when the id was already handled.
     */
    public static boolean checkAndDoApprove(IMSession is, Properties pReport, int checkForModificationForMsecs) throws IMException {
        boolean bAvailableApprove = "true".equals(is.sessionVariables.getProperty("bApproveRight"));
        boolean bApproveOperation = "Approve".equals(is.request.getParameter("cOp"));
        boolean bApproved = false;
        boolean bConfirmation = null != is.request.getParameter("cConfirm");
        String study = (String) is.sessionVariables.getProperty("study");
        String sopiuid = is.request.getParameter("int0_sopiuid");
        String objtype = is.request.getParameter("int0_typeid");
        if (bApproveOperation && bAvailableApprove) {
            String messageWindow = null;
            // confirmation check
            if (!bConfirmation) {
                // A null result means the lock was taken and the report is current, so a
                // confirmation is asked instead.
                messageWindow = checkReportLock(is, pReport, checkForModificationForMsecs);
                if (messageWindow == null) {
                	// Do approve report confirmation
                    messageWindow = "Confirmation";
                }
            }
            if (messageWindow == null) {
            	// Create temporary flag file
                bApproved = checkAndCreateFlagFile(is);
                if( !bApproved ) { 			// This change ID was already processed
                	return true;
                }
                else {
                	// Approve report
                	if( doApprove(is, study, sopiuid, objtype) ) {
                        // RemoteWarning is set only after a successful approval of a study that is
                        // not local.
                        if (!Report.isOurStudy(study)) {
                            is.sessionVariables.setProperty("RemoteWarning", "true");
                        }
                    }
                }
            }
            if (messageWindow != null) {
                is.sessionVariables.setProperty("messageType", messageWindow);
                is.sessionVariables.setProperty("confirmType", "1");
            }
            // Both branches above end here: true on the first pass, false after a confirmed
            // approval attempt.
            return !bConfirmation;
        } else {
            return false;
        }
    }

    /**
     * Writes text to a new temp file in targetDir with the given prefix and suffix, then stores
     * its path under key. On an IOException the key is not set, and the save goes ahead without
     * that field.
     */
    private static void addAsFile(String text, Properties pSavePr, String key, String prefix, String extPar, File targetDir) {
        try {
            File f = File.createTempFile(prefix, extPar, targetDir);
            Helper.writeTextFile(f.getPath(), text);
            pSavePr.setProperty(key, f.getPath());
        } catch (IOException ioe) {
        }
    }

    /**
     * Create save properties object by information from IS.
     * 
     * @param is IS from which the information should be taken
     * @param pSavePr properties, which will be filled with save parameters, to save report
     * @return confirmation mask, see constants: CONFIRM_APPROVE, CONFIRM_BACKWARD
     * @throws IOException
     */
    public static int createSavePropertiesFromIS(IMSession is, Properties pSavePr) throws IOException {
    	// Translates the posted edit form into putrep save properties, writing long texts to temp
    	// files under TMP that the caller must later remove with deleteFilesFromSavePrp. It
    	// returns the confirmation mask for the changes found.
    	int nConfirmTypes = CONFIRM_NONE;
        int numofint = 0;
        // Interpretations are counted by consecutive intN_statid parameters from 0. A gap ends the
        // count, so posted int0 and int2 give 1.
        while (is.request.getParameter("int" + numofint + "_statid") != null) {
            numofint++;
        }
        File targetDir = new File(IMEnv.getEnv("TMP"));

        pSavePr.setProperty("STUDY", (String) is.sessionVariables.getProperty("study"));
        // Set by initSession when the study row names a proposed study, so putrep can also receive
        // the target study.
        String proposedStudy = (String) is.sessionVariables.getProperty("proposedStudy");
        if( proposedStudy != null ) {
        	// Put all data to proposed study
            pSavePr.setProperty("PROPOSED_STUDY", proposedStudy);
        }
        // Impression plain text and HTML are each passed as a temp-file path, while the checksum
        // and results SOP uid go in as plain values.
        String impression = (String) is.request.getParameter("impression");
        if (impression != null) {
            addAsFile(impression, pSavePr, "RESULTS_IMPRESSION_FILE", "repview_imp", ".txt", targetDir);
        }
        String impressionHtml = (String) is.request.getParameter("impression_html");
        if (impressionHtml != null) {
            addAsFile(impressionHtml, pSavePr, "RESULTS_IMPRESSION_HTML_FILE", "repview_imp", ".html", targetDir);
        }
        String impressionChecksum = (String) is.request.getParameter("impression_checksum");
        if (impressionChecksum != null) {
            pSavePr.setProperty("RESULTS_IMPRESSION_CHECKSUM", impressionChecksum);
        }
        String resultsSopiuid = (String) is.request.getParameter("results_sopiuid");
        if (resultsSopiuid != null) {
            pSavePr.setProperty("RESULTS_SOPIUID", resultsSopiuid);
        }
        pSavePr.setProperty("NUM_OF_INTERPRETATIONS", "" + numofint);
        for (int i = 0; i < numofint; i++) {
            String integr = "INT" + i + "_";
            String intpar = "int" + i + "_";
            String sopiuid = is.request.getParameter(intpar + "sopiuid");
            String author = is.request.getParameter(intpar + "author");
            String text = is.request.getParameter(intpar + "text");
            String text_html = is.request.getParameter(intpar + "text_html");
            String text_checksum = is.request.getParameter(intpar + "text_checksum");
            String note = is.request.getParameter(intpar + "note");
            String typeid = is.request.getParameter(intpar + "typeid");
            String statid = is.request.getParameter(intpar + "statid");
            String normality = is.request.getParameter(intpar + "normality");
            String statid_orig = is.request.getParameter(intpar + "statid_orig");
            String strRecDate = null;
            String strRecTime = null;
            // isNew decides which save rule below applies to this interpretation.
            boolean bNewInt = "true".equals(is.request.getParameter(intpar + "isNew"));
            // With no recdate_ fields, the thrown IMException leaves date and time null, so no
            // DATE, TIME or OVERRIDE_RECORDED is written. A 4-character time is padded with
            // seconds, for example "0930" becomes "093000".
            try {
                Properties tmpPr = makeProp(is, intpar + "recdate_");
                if (tmpPr.size() == 0) {
                    throw new IMException();
                }
                strRecDate = IMType.getTypeFor("DA").convertInput(tmpPr);
                tmpPr = makeProp(is, intpar + "rectime_");
                strRecTime = IMType.getTypeFor("TM").convertInput(tmpPr);
                if (strRecTime.length() == 4) {
                    strRecTime = strRecTime + "00";
                }
            } catch (IMException ime) {
            }

            // A missing status counts as 50. If parsing statid throws, statid_orig is not read
            // either, so both stay 0.
            int intStatId = 0;
            int intStatid_orig = 0;
            try {
            	if( statid == null ) {
            		intStatId = 50;
            	}
                else {
                    intStatId = Integer.parseInt(statid);
                }
                if( statid_orig == null ) {
                    intStatid_orig = 50;
                }
                else {
                    intStatid_orig = Integer.parseInt(statid_orig);
                }
            } catch (Throwable t) {
            }

            // Decide whether this interpretation has to be saved
            boolean bSaveRequired = 
            	(( bNewInt ) && ( intStatId > 50 		// more statuses, than Prelimitary
        			|| (text != null && !"".equals(text)) 	// Text of report not empty
        			|| "REPORT".equals(typeid)) 			// or this is a report object
           		)
            	|| 
            	( !bNewInt && 
        			( text != null || intStatId != intStatid_orig ) 	// Save changes to original objects and statuses
        		);
            
            // A new interpretation is saved when its status is above 50, its text is non-empty, or
            // its type is REPORT. An existing one is saved when text was posted (even empty) or
            // its status changed. For example, an existing entry with statid = orig = 50 and no
            // text parameter is skipped.
            if( bSaveRequired ) {
                if (sopiuid != null)
                    pSavePr.setProperty(integr + "SOPIUID", sopiuid);
                if (author != null && !"".equals(author))
                    pSavePr.setProperty(integr + "AUTHOR", author);
                if (text != null)
                    addAsFile(text, pSavePr, integr + "TEXT_FILE", "repview_int" + i, ".txt", targetDir);
                if (text_html != null)
                    addAsFile(text_html, pSavePr, integr + "TEXT_HTML_FILE", "repview_int" + i, ".html", targetDir);
                if (note != null)
                    addAsFile(note, pSavePr, integr + "NOTE_FILE", "repview_int", ".note", targetDir);
                if (text_checksum != null)
                    pSavePr.setProperty(integr + "TEXT_CHECKSUM", text_checksum);
                // Lowering the status, for example posting 50 over an original 70, sets the
                // backward confirmation bit.
                if (intStatId < intStatid_orig) {
                	nConfirmTypes |= CONFIRM_BACKWARD;
                }
                if (typeid != null)
                    pSavePr.setProperty(integr + "TYPEID", typeid);
                // The posted numeric status is translated to a state name before saving.
                if (statid != null)
                    pSavePr.setProperty(integr + "STATID", ((IMTypesi) IMType.getTypeFor("si")).getStatusFromPBStatus(statid));
                if (normality != null && !"".equals(normality))
                    pSavePr.setProperty(integr + "NORMALITY", normality);

                // The approve bit and APPROVER are added only when the new state maps to APPROVED
                // and the original does not, so re-saving an already approved entry asks nothing.
                if( "APPROVED".equals( ((IMTypesi) IMType.getTypeFor("si")).getStatusFromPBStatus(statid) ) ) {
                	if( !"APPROVED".equals(((IMTypesi) IMType.getTypeFor("si")).getStatusFromPBStatus(statid_orig)) ) {
	                    String approver = null;
	                    try {
	                        approver = Helper.getUserName(is.regID);
	                    } catch (Throwable t) {
	                    }
	                    if (approver != null)
	                        pSavePr.setProperty(integr + "APPROVER", approver);
	                    nConfirmTypes |= CONFIRM_APPROVE;
                    }
                }

                // Setting a date marks the recorded time as overridden; the time is added only
                // when it was parsed too.
                if (strRecDate != null) {
                    pSavePr.setProperty(integr + "DATE", strRecDate);
                    if (strRecTime != null)
                        pSavePr.setProperty(integr + "TIME", strRecTime);
                    pSavePr.setProperty(integr + "OVERRIDE_RECORDED", "true");
                }
            }
        }
        if (is.regID != null) {
            pSavePr.setProperty("USERID", is.regID);
        }
        // For example, approving one entry and lowering another returns CONFIRM_APPROVE |
        // CONFIRM_BACKWARD = 3.
        return nConfirmTypes;
    }

    /**
     * deleting temporary files, fildnames stored in property object
     * 
     * @param pSavePr property object containing temporary file paths
     */
    public static void deleteFilesFromSavePrp(Properties pSavePr) {
        // Removes the impression text file and each interpretation text file whose path is listed
        // in the save properties.
        if (pSavePr.getProperty("RESULTS_IMPRESSION_FILE") != null) {
            new File(pSavePr.getProperty("RESULTS_IMPRESSION_FILE")).delete();
        }

        // A missing or bad count gives 0, so only the impression file is removed.
        int numofint = 0;
        try {
            numofint = Integer.parseInt(pSavePr.getProperty("NUM_OF_INTERPRETATIONS"));
        } catch (Throwable t) {
        }

        for (int i = 0; i < numofint; i++) {
            if (pSavePr.getProperty("INT" + i + "_TEXT_FILE") != null) {
                new File(pSavePr.getProperty("INT" + i + "_TEXT_FILE")).delete();
            }
        }
    }
    
    /**
     * Check all before-save conditions and perform save if possible
     * 
     * @param is IS, for request, response and session fields
     * @return Message to show to the user if save was not succesfull
     */
    public static String checkAndDoSave(IMSession is) {

    	String study = (String)is.sessionVariables.getProperty("study");
    	String proposedStudy = is.sessionVariables.getProperty("proposedStudy");
    	// The save lands in the proposed study when there is one, so the remote-study check uses
    	// that id.
    	String st = proposedStudy == null ? study : proposedStudy;

    	// Keyed by the session study. A concurrent request for the same study returns null without
    	// saving or setting a message.
    	if(checkedStudies.contains(study)) {
            return null;
        } else  {
        	checkedStudies.add(study);
	        DEBUG("checkAndDoSave: starting");
	        
	        boolean bReportRight = "true".equals(is.sessionVariables.getProperty("bReportRight"));
	        boolean bSaveOperation = "Save".equals(is.request.getParameter("cOp"));
	        boolean bConfirmation = null != is.request.getParameter("cConfirm");
	        // A save needs cOp "Save" and the report right; otherwise nothing happens and null is
	        // returned.
	        if (bSaveOperation && bReportRight) {
	            // Had to do save
	            int nConfirmTypes = CONFIRM_NONE;
	            try {
	                Properties pSavePr = new Properties();
	                nConfirmTypes = createSavePropertiesFromIS(is, pSavePr);
	                DEBUG("checkAndDoSave: #1");
	                // Changes needing confirmation without cConfirm: temp files are removed, and
	                // the IMException catch below sets messageType "Confirmation" with the mask as
	                // confirmType.
	                if( nConfirmTypes != CONFIRM_NONE && !bConfirmation ) { 				// Not confirmed saving
	                    deleteFilesFromSavePrp(pSavePr);
	                    checkedStudies.remove(study);
	                    throw new IMException("Confirmation need");
	                }
	                
	                DEBUG("checkAndDoSave: #2");
	                // The change id was already handled or is missing, so the save is skipped and
	                // the temp files are removed.
	                if(!checkAndCreateFlagFile(is) ) {
	                    deleteFilesFromSavePrp(pSavePr);
	                	DEBUG("checkAndDoSave: returning null: ! checkAndCreateFlagFile(is)");
	                    checkedStudies.remove(study);
	                    return null;
	                }

	                DEBUG("checkAndDoSave: #3");
                	pSavePr.setProperty("SILENT", "true"); // Silent save

	                // A failed putrep becomes a Throwable whose message is returned to the caller
	                // by the catch below.
	                if (!Report.putrep(is, pSavePr)) {
	                    deleteFilesFromSavePrp(pSavePr);
	                    checkedStudies.remove(study);
	                    throw new Throwable("An error occured while saving data");
	                } else {
	                    DEBUG("checkAndDoSave: #4");
	                	if (!Report.isOurStudy(st)) {
	                        is.sessionVariables.setProperty("RemoteWarning", "true");
	                    }
	                }
	                
	                DEBUG("checkAndDoSave: #5");
	                deleteFilesFromSavePrp(pSavePr);
	                DEBUG("checkAndDoSave: #6");
	            } catch (IMException ime) {
	                is.sessionVariables.setProperty("messageType", "Confirmation");
	                is.sessionVariables.setProperty("confirmType", nConfirmTypes + "");
	            } catch (Throwable t) {
	            	StringWriter errors = new StringWriter();
	            	t.printStackTrace(new PrintWriter(errors));
	            	DEBUG ("checkAndDoSave:" + "Throwable catched! "+t.getClass()+": "+errors.toString());
	            	// ReportSave failed
	            	is.sessionVariables.setProperty("bEdit", "true");
	            	String msg = t.getMessage();
	            	if( msg == null || "".equals(msg) ) msg = "An error occured while saving report." ;
	                checkedStudies.remove(study);
	                
                    return msg;
	            }
	            DEBUG ("checkAndDoSave:"+"SUCCESS!");

                checkedStudies.remove(study);
	            // After saving into the proposed study, the session switches to it: study and
	            // urlParam are rebuilt and proposedStudy is removed, so the next save targets it
	            // directly.
	            if( proposedStudy != null ) { 		// Move to new processed study
		            is.sessionVariables.setProperty("study", proposedStudy);
		            String back = is.sessionVariables.getProperty("back");
		            is.sessionVariables.setProperty("urlParam", "cGr=" + proposedStudy + "&cBack=" + Helper.URLEncode(back) + "&");
		            is.sessionVariables.remove("proposedStudy");
	            }

                return null;
	        } else { // !bSaveOperation || !bReportRight
	            DEBUG("checkAndDoSave: nothing to do:"+bSaveOperation+", "+bReportRight);
                checkedStudies.remove(study);
	            return null;
	        } // !bSaveOperation || !bReportRight
        } // if(checkedStudies..
    }

    /**
     * Moves int params to report record
     * @param is IS, for request, response and session fields
     * @param rec output parameter: Properties record for report
     * @param i number of int to extract
     */
    public static void setIntPropertiesFromRequest(IMSession is, Properties rec, int i) {
        // Copies the posted text, status, author, record date and record time of interpretation i
        // into rec under lowercase keys. Only fields that are present are copied, and a
        // 4-character time is padded with "00" seconds. A date or time conversion error leaves
        // both values out if it comes first.
        String intpar = "int" + i + "_";
        String text = is.request.getParameter(intpar + "text");
        String statid = is.request.getParameter(intpar + "statid");
        String author = is.request.getParameter(intpar + "author");
        String strRecDate = null;
        String strRecTime = null;
        try {
            Properties tmpPr = makeProp(is, intpar + "recdate_");
            strRecDate = IMType.getTypeFor("DA").convertInput(tmpPr);
            tmpPr = makeProp(is, intpar + "rectime_");
            strRecTime = IMType.getTypeFor("TM").convertInput(tmpPr);
            if (strRecTime.length() == 4) {
                strRecTime = strRecTime + "00";
            }
        } catch (IMException ime) {
        }
        if (text != null)
            rec.setProperty("text", text);
        if (statid != null)
            rec.setProperty("statid", statid);
        if (author != null)
            rec.setProperty("author", author);
        if (strRecDate != null)
            rec.setProperty("recdate", strRecDate);
        if (strRecTime != null)
            rec.setProperty("rectime", strRecTime);
    }

    /**
     * Applyes request parameters (real form post parameters) to aproapriate record
     *
     * @param is IS, for request, response and session fields
     * @param pDetailedRep output parameter: Detailed Report record (array of all possible objects)
     * @param vInt input parameters: Vector of Int Properties
     * @param pIntRep output parameter: Int Report record (single object)
     */
    public static void setPropertiesFromRequest(IMSession is, Properties pDetailedRep, Vector<Properties> vInt, Properties pIntRep) {
        // status and impression go into the detailed record only when posted.
        String status = is.request.getParameter("status");
        String impression = is.request.getParameter("impression");
        if (status != null)
            pDetailedRep.setProperty("status", status);
        if (impression != null)
            pDetailedRep.setProperty("impression", impression);
        int intsize = vInt.size();
        // For each consecutive intN: posts without a SOP uid overwrite pIntRep, so the last one
        // wins. Posts with a SOP uid update every vInt entry whose "sopiuid" matches, and are
        // ignored when none does.
        for (int i = 0; is.request.getParameter("int" + i + "_statid") != null; i++) {
            String sopiuid_param = is.request.getParameter("int" + i + "_sopiuid");
            if (sopiuid_param == null) {
                setIntPropertiesFromRequest(is, pIntRep, i);
                continue;
            }
            for (int j = 0; j < intsize; j++) {
                Properties pInt = vInt.elementAt(j);
                String sopiuid = pInt.getProperty("sopiuid");
                if (sopiuid_param.equals(sopiuid)) {
                    setIntPropertiesFromRequest(is, pInt, i);
                }
            }
        }
    }

    public static void printCommonHidden(IMSession is) throws IOException {
        JspWriter out = is.out;
        // Prints the common hidden inputs without a line prefix.
        out.println(getCommonHidden(is, ""));
    }
    
    public static String getCommonHidden(IMSession is, String prefix) {
        return getCommonHidden(is, prefix, null);
    }

    /**
     * Returns hidden inputs for the lock id, study, back link and cOp, each line starting with
     * prefix. ParentSession and RefererHost are added only for a parent session. cOp has a value
     * only when optionalcOp is given, and the last input has no trailing newline.
     */
    public static String getCommonHidden(IMSession is, String prefix, String optionalcOp) {
        String res;
        String study = (String) is.sessionVariables.getProperty("study");
        String back = (String) is.sessionVariables.getProperty("back");
        String lockId = IMLock.getLockIDFromIS(is, study);
        // With no lock id stored for this study, a fresh id is generated on each call.
        if (lockId == null) {
            lockId = IMLock.generateID();
        }
        res = "";
        if (is.isParentSession) {
            res += prefix + "<INPUT type=\"hidden\" name=\"ParentSession\" value=\""
                    + Helper.htmlEncode(is.request.getParameter("ParentSession")) + "\">\n";
            String refererHost = is.request.getParameter("RefererHost");
            if (refererHost != null) {
                res += prefix + "<INPUT type=\"hidden\" name=\"RefererHost\" value=\"" + Helper.htmlEncode(refererHost) + "\">\n";
            }
        }
        res += prefix + "<INPUT type=\"hidden\" name=\"cIMLockID\" value=\"" + lockId + "\">\n";
        res += prefix + "<INPUT type=\"hidden\" name=\"cGr\" value=\"" + Helper.htmlEncode(study) + "\">\n";
        res += prefix + "<INPUT type=\"hidden\" name=\"cBack\" value=\"" + Helper.htmlEncode(back) + "\">\n";
        res += prefix + "<INPUT type=\"hidden\" name=\"cOp\""+(optionalcOp!=null?" value=\""+optionalcOp+"\"":"")+">";

        return res;
    }

    /** 
     * Writes html code to print all needed IS variables to further resubmit
     * Study CGr, operation Op, ect
     *
     * @param is IS, for request, response and session fields
     */
    public static void printHiddenParameters(IMSession is) throws IOException {
		// Reposts the common fields, each posted results field, and every intN_ field for
		// consecutive N, so the break and confirm forms resubmit the whole edit.
		printCommonHidden(is);

        for (int i = 0; i < resultsParams.length; i++) {
            String param = is.request.getParameter(resultsParams[i]);
            if (param != null) {
                is.out.println("<INPUT type=\"hidden\" name=\"" + resultsParams[i] 
                                   + "\" value=\"" + Helper.htmlEncode(param) + "\">");
            }
        }
        
        for (int i = 0; is.request.getParameter("int" + i + "_statid") != null; i++) {
            printHiddenParameters(is, "int" + i + "_");
        }
    }

    /**
     * Top-level report fields reposted by printHiddenParameters.
     */
    public static String[] resultsParams = {
        "impression",
        "status",
        "results_sopiuid"
    };
    
    /**
     * Reads confirmType from the session; a missing or non-numeric value gives -1 and "". The text
     * appears only when the approve bit is set: 1 gives the Approve wording, and 3 gives the OK
     * wording with trailing breaks so the backward text can follow.
     */
    public static String checkAndGetApproveMessage(IMSession is) {
        int confirmType = -1;
        try {
            confirmType = Integer.parseInt((String) is.sessionVariables.getProperty("confirmType"));
        } catch (Throwable th) {
        }
        if (confirmType == -1) {
            return "";
        }
        if ((confirmType & 1) != 1) {
            return "";
        }
        if (confirmType == 1) {
            return "By setting the state to Final, you are officially<BR>"
                    + "approving the content of this report or addendum.<BR>"
                    + "Click Approve to finalize the respective section<BR>"
                    + "of this report.  Click Cancel to leave the report<BR>or addendum in the Preliminary state.";
         } else { //backward type == 2 and approve type == 1
            return "By setting the state to Final, you are officially<BR>"
            + "approving the content of this report or addendum.<BR>"
            + "Click OK to finalize the respective section<BR>"
            + "of this report.  Click Cancel to leave the report<BR>or addendum in the Preliminary state.<BR><BR>";
        }
    }

    /**
     * Returns red warning text when the backward bit is set in confirmType, and "" otherwise,
     * including when confirmType is missing.
     */
    public static String checkAndGetSetBackwardMessage(IMSession is) {
        int confirmType = -1;
        try {
            confirmType = Integer.parseInt((String) is.sessionVariables.getProperty("confirmType"));
        } catch (Throwable th) {
        }
        if (confirmType == -1) {
            return "";
        }
        if ((confirmType & 2) != 2) {
            return "";
        }
        return "<font color=\"#ff0000\">You are about to set the status of this report<BR>or addendum backward<BR>"
                + "Click OK to set the status of the respective<BR>section of this report backward. Click Cancel to leave the status<BR>of the report or addendum in the current state.</font>";
    }

    /**
     * Adds a confirm button and a Cancel button that goes back in history. Type 1 posts "Approve"
     * when cOp was Approve and "Save" otherwise, labelled "Yes, approve". Type 2 posts "Save"
     * labelled "Yes, set status backward". Any other type, such as 3, keeps the defaults "Save
     * report" and OK.
     */
    public static void addConfirmButton(MessageBox mb,IMSession is) {
        int confirmType = -1;
        try {
            confirmType = Integer.parseInt((String) is.sessionVariables.getProperty("confirmType"));
        } catch (Throwable th) {
        }
        if (confirmType == -1) {
            return;
        }
        boolean bApprove = "Approve".equals(is.request.getParameter("cOp"));
        String buttonMethod = "Save", buttonLabel = "Save report", buttonTitle = "OK";
        if (confirmType == 1) {
            buttonMethod = bApprove ? "Approve" : "Save";
            buttonLabel = "Yes, approve";
            buttonTitle = "Approve";
        } else if (confirmType == 2) {
            buttonLabel = "Yes, set status backward";
        }
        mb.addButton(new Button("javascript:doSubmit(self.document.confirmForm,'" + buttonMethod + "');", buttonTitle, buttonLabel, true));
        mb.addButton(new Button("javascript:self.history.back();", "Cancel", "Cancel", true));
    }

    /**
     * Returns false and prints nothing when no messageType is set. Otherwise it prints the
     * matching box and closes the page with the end tags, then returns true so the caller stops
     * rendering. An unknown type prints no box but still closes the page.
     */
    public static boolean checkAndPrintMessageWindow(IMSession is, Properties pReport) throws IOException {
        String messageType = (String) is.sessionVariables.getProperty("messageType");
        if (null == messageType)
            return false;
        JspWriter out = is.out;
        String urlName = (String) is.sessionVariables.getProperty("urlName");
        String urlParam = (String) is.sessionVariables.getProperty("urlParam");
        String op = "Edit";
        // The break form reposts the original operation, Approve or Edit, so breaking the lock
        // resumes it.
        boolean bApprove = "Approve".equals(is.request.getParameter("cOp"));
        if (bApprove) {
            op = "Approve";
        }
        MessageBox mb = null;
        if ("Modified".equals(messageType)) {
            mb = new MessageBox("Modified", "60%");
            mb.setMessage("<H2><BR>The report has been modified on the owner server, and hasn't arrived yet.<P>Try later, please.<BR><BR></H2>");
            mb.addButton(new Button(urlName + "?" + urlParam, "Back", "Back", true));
        } else if ("Interrupted".equals(messageType)) {
            mb = new MessageBox("Lock unavailable", "60%");
            mb.setMessage("<H2><BR>Can't lock the study on the owner server.<P> Try later please.<BR><BR></H2>");
            mb.addButton(new Button(urlName + "?" + urlParam, "Back", "Back", true));
        } else if ("Break".equals(messageType)) {
            String lockOwner = pReport.getProperty("IMLockOwner");
            String lockAge = pReport.getProperty("IMLockAge");
            String intro = null == lockOwner ? "another user" : ((IMTypePN) IMType.getTypeFor("PN")).displayOrdinaryText(lockOwner);
            mb = new MessageBox("Locked", "60%");
            mb.setMessage("<H2><BR>The study has been locked by " + intro + getLockAgeMessage(lockAge) + "<P>Break the lock ?<BR><BR></H2>");
            mb.addButton(new Button("javascript:doSubmit(self.document.breakForm,'" + op + "');", "Break", "Break the lock", true));
            mb.addButton(new Button(urlName + "?" + urlParam, "Cancel", "Cancel", true));
            // Breaking resubmits the full edit with cBreak=true; checkReportLock then asks Report
            // for "Break" instead of "Lock".
            out.println("<FORM action=\"" + urlName + "\" method=post name=\"breakForm\">");
            out.println("<INPUT type=\"hidden\" name=\"cBreak\" value=\"true\">");
            printHiddenParameters(is);
            out.println("</FORM>");
        } else if ("Confirmation".equals(messageType)) {
            mb = new MessageBox("Confirmation", "60%");
            mb.setMessage("<table border=0 cellpadding=0 cellspacing=0><tr><td><h3>"+checkAndGetApproveMessage(is)
                    + checkAndGetSetBackwardMessage(is)+"</H3></td></tr></table>");
            addConfirmButton(mb,is);
            out.println("<FORM action=\"" + urlName + "\" method=post name=\"confirmForm\">");
            out.println("<INPUT type=\"hidden\" name=\"cConfirm\" value=\"true\">");
            printHiddenParameters(is);
            // A new change id per rendered confirm form, from current millis plus a counter;
            // checkAndCreateFlagFile lets the confirmed change run once.
            out.println("<INPUT type=\"hidden\" name=\"cChangeID\" value=\"" + System.currentTimeMillis() + "." + Helper.getCounter() + "\">");
            out.println("</FORM>");
        }
        if (mb != null)
            mb.print(out);
        out.println("</center></body></html>");
        return true;
    }

    /**
     * Only user agents with the viewer prefix are checked. For an older one it writes a plain-text
     * warning, marks the IMLock header NORIGHT and returns false; any other agent passes.
     */
    public static boolean checkUserAgent(IMSession is) throws IOException {
        String userAgent = is.request.getHeader("user-agent");
        if (userAgent != null && userAgent.startsWith("PracticeBuilder 1-2-3 Version")) {
            if (userAgent.compareTo(supportedViewer) < 0) {
                String warnText = "text=" + Helper.URLEncode("\n\n     *******************************************************************************\n"
                        + "      This version of the viewer is out of date and therefore cannot display a \n"
                        + "      report or save changes to the study.  Please download and install the \n"
                        + "      latest viewer by clicking the Download Viewer tab on the worklist.\n"
                        + "     ******************************************************************************* \n");
                is.response.setHeader("IMLock", "NORIGHT");
                is.response.setContentType("text/plain");
                // The extra 1 covers the line separator that println appends to warnText.
                is.response.setContentLength(warnText.length() + 1);
                is.out.println(warnText);
                return false;
            }
        }
        return true;
    }

    /**
     * Maps null and the literal "Empty+Value" to "", and returns any other value unchanged.
     */
    public static String GV(String value) throws Exception {
        if (null == value || "Empty+Value".equals(value))
            return "";
        return value;
    }

    /**
     * Runs parserep.sh with -o <temp file>, using -e for embedded sound and -w otherwise, and
     * streams the file to the response as text/plain. It returns PR_ERROR for an empty file and
     * PR_INVALID_VERSION for a version mismatch; otherwise, or when no file was produced, it
     * returns 0 (PR_OK).
     */
    public static int parseReport(IMSession is, String intObjUid, String study) throws IOException {
        int res = 0;
        JspWriter out = is.out;
        
        boolean bEmbeddedSound = "true".equals(is.request.getParameter("embedded_sound"));
        // Millis plus a counter keeps the names of concurrent requests apart.
        String tempFileName = IMEnv.getEnv("TMP") + "/getrep." + System.currentTimeMillis() + "." + Helper.getCounter();
        String params[] = new String[6];
        params[0] = IMEnv.getEnv("SR_HOME") + "/parserep.sh";
        params[1] = "-S";
        params[2] = study;
        params[3] = "-o";
        params[4] = tempFileName;
        params[5] = bEmbeddedSound ? "-e" : "-w";

        Helper.runCommand(params, null);

        File rep = new File(tempFileName);
        if (rep.exists()) {
            BufferedReader br = new BufferedReader(new FileReader(tempFileName));
            try {
            String firstLine = br.readLine();
            if (firstLine == null) {
                is.response.setContentType("text/plain");
                is.response.setContentLength(0);
                return PR_ERROR;
            } else if (firstLine.startsWith("INVALID VERSION")) {
                return PR_INVALID_VERSION;
            } else {
                is.response.setContentType("text/plain");
                // Content length is the file's byte count, set before the first line is written
                // back.
                is.response.setContentLength((int) rep.length());
                out.println(firstLine);
                char[] buf = new char[4096];
                for (int readed = 0; -1 != (readed = br.read(buf));) {
                    out.write(buf, 0, readed);
                }
            }
            } finally {
                // The temp file is closed and deleted on every path once it exists, including both
                // early returns.
                br.close();
                rep.delete();
            }
        }
        return res;
    }

    /**
     * Moves the file <PBREPORT_SOPCLASSPREFIX>.<reportUid> from IMAGE_DATA into reportDir,
     * creating that one directory level when absent. It does nothing when the old file is gone,
     * and any failure is ignored.
     */
    public static void moveOldReportToDicomData(String reportDir, String reportUid) {
        File destDir = new File(reportDir);
        String figFileName = IMEnv.getEnv("PBREPORT_SOPCLASSPREFIX") + "." + reportUid;
        File figFile = new File(destDir, figFileName);
        try {
            File oldFile = new File(IMEnv.getEnv("IMAGE_DATA") + "/" + figFileName);
            if (oldFile.exists()) {
                if (!destDir.exists()) {
                    destDir.mkdir();
                }
                oldFile.renameTo(figFile);
            }
        } catch (Throwable th) {
        }
    }
    
    /**
     * Formats a lock age in milliseconds; 0 or non-numeric input gives "". Below 60000 it shows
     * seconds, for example 45000 gives "<br>for 45 second(s)". Otherwise minutes are split into
     * minutes, hours and days, and "and" goes after the second-to-last non-zero part. For example,
     * 5400000 is 90 minutes, split as 30, 1 and 0, giving "<br>for  1 hour(s) and  30 minute(s) ".
     */
    public static String getLockAgeMessage(String lockAgeMsec) {
        String res = "";
        try {
            long age = Long.parseLong(lockAgeMsec);
            if (age == 0) {
                throw new Throwable();
            }
            if (age >= 60000) {
                age /= 60000;
                String[] timeTexts = { "minute(s)", "hour(s)", "day(s)" };
                long[] age2 = { age % 60, (age / 60) % 24, (age / 60) / 24 };
                int nonZero = 0;
                for (int i = 0; i < age2.length; i++) {
                    if (age2[i] > 0) {
                        nonZero++;
                    }
                }
                for (int i = age2.length - 1; i >= 0; i--) {
                    if (age2[i] > 0) {
                        res = res + " " + age2[i] + " " + timeTexts[i] + (nonZero-- == 2 ? " and " : " ");
                    }
                }
            } else {
                res += (age / 1000) + " second(s)";
            }
            res = "<br>for " + res;
        } catch (Throwable th) {
        }
        return res;
    }
    
    /**
     * Compares the LastModifiedDateTime of rep with the locally stored one lexicographically. It
     * is true only when rep's value is greater; a null rep or a missing value gives false.
     */
    public static boolean hasNewerReport(Properties rep, String study) {
        if( rep != null && rep.getProperty("LastModifiedDateTime", "").compareTo(Report.getLastModified(study)) > 0 ) {
            return true;
        }
        return false;
    }

	/**
	 * Asks Report to lock, or to break the lock when cBreak is "true", which fills pReport with
	 * lock data. With the lock held, it polls every 50 ms while the local copy is older, for up to
	 * the given limit; for example, 1000 allows 20 sleeps. If the copy is still older, it unlocks
	 * and returns "Modified". A lock refusal returns "Interrupted" or "Break", and null means go
	 * ahead.
	 */
	public static String checkReportLock(IMSession is, String study, Properties pReport,
			int checkForModificationForMsecs) {
		    String messageWindow = null;
			boolean bBreak = "true".equals(is.request.getParameter("cBreak"));
			Properties rep;
			if (bBreak) {
				rep = Report.getReportModified(is, study, "Break", pReport);
			} else {
				rep = Report.getReportModified(is, study, "Lock", pReport);
			}
			if ("OK".equals(pReport.getProperty("IMLock")) && null != pReport.getProperty("IMLockID")) {
				// wait up to checkForModificationForMsecs for the newer report to arrive, polling every 50 ms
				int sleepMillis = 0;
				if (rep != null) {
					while (hasNewerReport(rep, study) && sleepMillis < checkForModificationForMsecs) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException ie) {
						}
						sleepMillis += 50;
					}
					if (hasNewerReport(rep, study)) {
						IMLock.lockStudy(is, study, "Unlock", new Properties());
						messageWindow = "Modified";
					}
				}
			} else {
				messageWindow = "true".equals(pReport.getProperty("IM_INTERRUPTED")) ? "Interrupted" : "Break";
			}
			return messageWindow;
	}
	
	/**
	 * Copies every non-null column of the study row joined with the object row of the study's
	 * MINSOPIUID into Properties, keyed by column name. When no row matches or SQL fails, only the
	 * defaults below are present.
	 */
	public static Properties getDBProperties(String study) {
		Properties p = new Properties();
		try {
			PreparedStatement ps = IMEnv.getDB()
					.prepareStatement("select * from " + IMEnv.getEnv("STUDYTBL") + " as s, " + IMEnv.getEnv("OBJECTTBL")
							+ " as o where s.STYIUID=? and s.STYIUID=o.STYIUID and s.MINSOPIUID=o.SOPIUID");
			ps.setString(1, study);
			ResultSet rs = ps.executeQuery();

			ResultSetMetaData rsmd = rs.getMetaData();
			int numcol = rsmd.getColumnCount();

			if (rs.next()) {
				for (int i = 1; i <= numcol; i++) {
					String colname = rsmd.getColumnName(i);
					String value = rs.getString(i);
					if (colname != null && value != null) {
						p.setProperty(colname, value);
					}
				}
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
		}

		if (p.getProperty("NAMEOFPHREAD") == null)
			p.setProperty("NAMEOFPHREAD", "");
		// NOOFFRAMES defaults to "1" when absent or equal to "----", and MAINST defaults to "0".
		if (p.getProperty("NOOFFRAMES", "----").equals("----"))
			p.setProperty("NOOFFRAMES", "1");
		if (p.getProperty("MAINST") == null)
			p.setProperty("MAINST", "0");
		return p;
	}

    /**
     * Reposts each request parameter whose name starts with prefix as a hidden input, with name
     * and value HTML-encoded. getParameter gives only the first value of a multi-valued parameter.
     */
    public static void printHiddenParameters(IMSession is, String prefix) throws IOException {
        String name;
        Enumeration<String> en = is.request.getParameterNames();
        while (en.hasMoreElements()) {
            name = (String) en.nextElement();
            if (name.startsWith(prefix)) {
                String param = is.request.getParameter(name);
                is.out.println("<INPUT type=\"hidden\" name=\"" + Helper.htmlEncode(name) + "\" value=\""
                        + Helper.htmlEncode(param) + "\">");
            }
        }
    }
}
