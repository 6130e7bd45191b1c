package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public class Splitter {
	
	private HttpServletRequest m_request;
	private Vector<Map<String, Object>> m_vSplit; // [Map,Map,...]
	/*
	 * For each m_vSplit Map:
	 * 	
	 * 	"accno" (String, i.e. 1234567)  		("" if none)
	 * 	"from" (Integer, i.e. 1)
	 * 	"to" (Integer, i.e. 11)
	 * 	"mode" (Integer, SERIES or OBJECT)
	 * 	"uids" (HashSet, i.e. 1.2.3.4 / 2.3.4.6)
	 * 	"reports" (String)               		"true" if report(s) associated
	 */
	private Vector<String> m_vAccno;
	private String m_study;
	private int m_sernumber, m_objnumber, m_frmnumber;
	private boolean m_bError, m_bUnknown;
	private boolean m_isConfirm, m_isSplit, m_isSave, m_isClear;
	private boolean m_reportAssigned, m_noReportAssignment;
	private String m_back;
	private String m_tab;
	private Syslog m_log;
	final int SERIES = 0;
	final int OBJECT = 1;
	final int EXTRAS = 2;
	final int CSTUDY1 = 0;
	final int CSTUDY2 = 1;
	final int CSTUDY3 = 2;
	final int CSTUDY4 = 3;
	final int CSTUDY5 = 4;
	final int CSTUDYMAX = 5;
	final int CUNKNOWN = 5;
	final int CERROR = 6;
	
	final int ERROR_STUDY = -2;
	final int UNKNOWN_STUDY = -1;
	
	String[] COLORS = null; // color array indexed by CSTUDY1..CERROR
	
	
	/** 
	 * Constructor
	 * 
	 */
	public Splitter(HttpServletRequest request, String tab) {
		m_reportAssigned = false;
		m_noReportAssignment = "true".equals(request.getParameter("cDelReports"));
		m_request = request;
		m_tab = tab;
		m_study = request.getParameter("cStudy");
		if (m_study != null) {
			// Only the last path component of cStudy is kept, because the value is joined into
			// file names under TMP and passed to the split script. For "a/b/1.2.3" this leaves
			// "1.2.3".
			m_study = new File(m_study).getName();
		}
		String operation = request.getParameter("cOp");
		m_back = request.getParameter("cBack");
		if (m_back == null) {
			m_back = request.getHeader("REFERER");
		}
		m_isConfirm = "Confirm".equals(operation);
		m_isSplit = "Split".equals(operation);
		m_isSave = "Save".equals(operation);
		m_isClear = "Clear".equals(operation);
		m_vSplit = null;

		m_log = new Syslog( "Splitter", 7,
		  IMEnv.getEnv("LOG_FACILITY") );

		COLORS = new String[CERROR+1];
		COLORS[CSTUDY1] = "#D5D2F7";
		COLORS[CSTUDY2] = "#D3F7D2";
		COLORS[CSTUDY3] = "#EFF1C8";
		COLORS[CSTUDY4] = "#FFE4F9";
		COLORS[CSTUDY5] = "#DCF5EC";
		COLORS[CUNKNOWN] = "#FFFFFF";
		COLORS[CERROR] = "#FF0000";

		m_vAccno = new Vector<String>();
		clear();
	}
	
	
	/** 
	 * Class clear
	 * 
	 */
	public void clear() {
		// Counters start at 1 because the hidden field names S<n>, O<n> and the numbers shown to
		// the user are 1-based. Resetting them before each pass makes checkSplit and display
		// number objects identically.
		m_sernumber = 1;
		m_objnumber = 1;
		m_frmnumber = 1;
		m_bError = false;
		m_bUnknown = false;
	}
	
	
	/** 
	 * Get study UID
	 * 
	 */
	public String getStudy() {
		return m_study;
	}
	
	/** 
	 * Get back URL
	 * 
	 */
	public String getBack() {
		return m_back;
	}
	
	
	/** 
	 * Get tab
	 * 
	 */
	public String getTab() {
		return m_tab;
	}
	
	
	/** 
	 * Save
	 * 
	 */
	public void save() {
		if (m_isClear)
			clearSaves();
		else if (m_isSave)
			saveRequest();
	}
	
	public void save(boolean bSave) {
		if (bSave) {
			saveRequest();
		}
	}
	
	
	/** 
	 * Load
	 * 
	 * Load existing split info 
	 */
	public void load() {
		Properties p = null;
		File f = null;  // File Object
		int i;
		m_vSplit = new Vector<Map<String, Object>>();
		// Entries are read from split.<study>_0, _1, ... up to the first missing index, so a gap
		// in the numbering ends the scan.
		for(i=0;;++i) {
			f = new File(IMEnv.getEnv("TMP") + "/split." + m_study +
				"_" + i);
			if (!f.exists())
				break;
			p = new IMProperties();
			((IMProperties)p).recRead(f.getPath());
			String accno = p.getProperty("accno", "");
			String reports  = p.getProperty("reports", "false");
			String from  = p.getProperty("from"); // required
			String to    = p.getProperty("to");   // required
			String mode  = p.getProperty("mode"); // required
			String uids  = p.getProperty("uids"); // required

			try {
				int tmpFrom  = Integer.parseInt(from);
				int tmpTo	 = Integer.parseInt(to);
				int	tmpMode	 = Integer.parseInt(mode);

				// from must be at least 1 and to must not be below from. For example, from=3, to=2
				// is rejected.
				if (tmpFrom < 1 || tmpTo < tmpFrom) {
					// The Throwable only jumps to the catch below. That catch also receives the
					// NumberFormatException thrown when from, to or mode is missing or not a
					// number.
					throw new Throwable();
				}				
				// CSTUDY1 and CSTUDY2 equal SERIES and OBJECT (0 and 1), the only mode values
				// saveSplit writes.
				if (tmpMode != CSTUDY1 && tmpMode != CSTUDY2) {
					throw new Throwable();
				}				
				if (uids == null) {
					throw new Throwable();
				}
				Hashtable ht = new Hashtable();
				ht.put("accno", accno);
				ht.put("reports",  reports);
				ht.put("from", new Integer(tmpFrom));
				ht.put("to", new Integer(tmpTo));
				ht.put("mode", new Integer(tmpMode));
				ht.put("uids", createHashSet(uids));
				
				m_vSplit.add(ht);
				// m_vAccno holds each accession number once, in first-seen order. Its index is the
				// study number used for colors, for getStudyFor and for the _list_ file names.
				if (!m_vAccno.contains(accno)) {
					m_vAccno.add(accno);
				}

			} catch (Throwable e) {
				// The first invalid entry is deleted and loading stops. Entries read before it
				// stay in m_vSplit, and files after it are not read.
				f.delete();  // dont load bogus split info
				return;
			}
		}
	}
	
	public Properties isStudyLocked(IMSession session) {
		boolean bLocked = true;
		try {
			PreparedStatement stmt = IMEnv.getDB().prepareStatement("select HOST from "+IMEnv.getEnv("TARGETTBL")+" where TYPE='C' or TYPE='P'");
			ResultSet rs = stmt.executeQuery();
			// If the query fails, bLocked stays true, so the ownership check below still applies.
			bLocked = rs.next();
			rs.close();
		}
		catch (Throwable e) {}
		if (bLocked) {
			StoreState restoreState = new StoreState(m_study);
			try {
				restoreState.load();
			}
			catch (IMException e) {
			}
			// When any C or P target row exists, only the study owner recorded in StoreState may
			// go on. Anyone else gets a result with NotOwner=true and no lock attempt.
			if (!"yes".equals(restoreState.getAttribute("StudyOwner", "no"))) {
				Properties properties = new Properties();
				properties.setProperty("NotOwner", "true");
				return properties;
			}
		}
		Properties properties = new Properties();
		IMLock.lockStudy(session, m_study, "IsLocked", properties);
		if ("OK".equals(properties.getProperty("IMLock"))) {
			return properties;
		}
		// Returns null unless IMLock answers "OK".
		return null;
	}
	
	void systemUnlockStudy(IMSession session) {
		String regID = session.regID;
		// The lock call runs as "#SYSTEM#". The finally block restores the caller's regID even
		// when lockStudy throws.
		session.regID = "#SYSTEM#";
		Properties properties = new Properties();
		try {
			IMLock.lockStudy(session, m_study, "Unlock", properties);
		} finally {
			session.regID = regID;
		}
	}
	
	/**
	 * Return whether or not the IMlock study is set.
	 * Always the SYSTEM user, call {@link #systemUnlockStudy(IMSession)} to release set status.
	 * @param session IMSession
	 * @return boolean
	 */
	boolean systemLockStudy(IMSession session) {
		String regID = session.regID;
		session.regID = "#SYSTEM#";
		int cnt = 0;
		Properties properties = new Properties();
		try {
			// True only when lockStudy returns non-null and also reports IMLock=OK.
			return IMLock.lockStudy(session, m_study, "Break", properties) != null && 
				"OK".equals(properties.getProperty("IMLock"));
		} finally {
			session.regID = regID;
		}
	}
	
	public void checkSplit() throws SQLException, IOException {
		clear();
		// Use Sql Connector to loop through the study
		listSeries( null, true );
		listExtraObjects( null, true );
	}
	
	
	/** 
	 * Display
	 * 
	 * Use Sql Connector to loop through the study 
	 */
	public void display(JspWriter out) throws SQLException, IOException {
		clear();
		// Use Sql Connector to loop through the study
		listSeries(out, false);
		listExtraObjects(out, false);
	}
	
	
	/** 
	 * Do Split
	 * 
	 */
	public boolean doSplit(IMSession session) throws IMGeneralException {
		if (!m_isSplit) {
			return false;
		}
		
		try {
			Connection con = IMEnv.getDB();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			
			// The lock is taken before any list file is written. Every failure path below releases
			// it, and on success it is left held.
			if(!systemLockStudy(session)) {
				throw new Throwable("The study could not be locked");
			}

			// The uid sets hold series UIDs in series mode and file names in object mode. Matching
			// FNAME or SERIUID covers both, and a series UID returns all of its objects.
			String query = "select FNAME from " + IMEnv.getEnv("OBJECTTBL") + " where STYIUID=? AND (FNAME=? OR SERIUID=?)";
			for (int i = 0; i < m_vAccno.size(); ++i) {
				String tmpAcc = m_vAccno.elementAt(i);
				// One list file is written per accession number, named <study>_list_<i> with i its
				// index in m_vAccno. It holds an ACCNO line, a COPY_REPORTS line, then one FNAME
				// per line.
				FileWriter fW = new FileWriter(IMEnv.getEnv("TMP") + "/" +
				  m_study + "_list_" + i);
				fW.write("ACCNO=" + tmpAcc + "\n");
				// For copy or delete unassigned reports
				boolean bCopyRep = false;
				for (int j = 0; j < m_vSplit.size(); ++j) {
					Map map = m_vSplit.elementAt(j);
					if (tmpAcc.equals((String)map.get("accno"))) {
						// Reports are copied if any entry for this accession number asked for
						// them.
						bCopyRep |= "true".equals(map.get("reports"));
					}
				}
				fW.write("COPY_REPORTS=" + bCopyRep + "\n");
				
				for (int j = 0; j < m_vSplit.size(); ++j) {
					Map map = m_vSplit.elementAt(j);
					if (tmpAcc.equals((String)map.get("accno"))) {
						Iterator iter = ((HashSet)map.get("uids")).iterator();
						while (iter.hasNext()) {
							String tmpUid = (String)iter.next();
							stmt = con.prepareStatement(query);
							stmt.setString(1, m_study);
							stmt.setString(2, tmpUid);
							stmt.setString(3, tmpUid);
							rs = stmt.executeQuery();
							while (rs.next()) {
								fW.write(rs.getString("FNAME") + "\n");
							}
							rs.close();							
						}
					}
				}
				fW.flush();
				fW.close();
			}
			
			// Do split
			String [] at1 = { IMEnv.getEnv("CASES_HOME") + "/splitstudy.sh", m_study };
			// A non-null environment array replaces the inherited environment, so the script sees
			// only HOME and LOG_USER.
			String [] at2 = { "HOME=" + IMEnv.getEnv("HOME"), null };
			if( session.regID == null ) {
				at2[1]="LOG_USER=unknown";
			} else {
				at2[1]="LOG_USER="+session.regID.replace(' ', '_');// spaces in the user id are replaced
			}
			
			// exec does not wait for the script. doSplit returns true once the process has
			// started, whatever its outcome.
			Runtime.getRuntime().exec(at1, at2);
		} catch (SQLException e) {
			systemUnlockStudy(session);
			throw new IMGeneralException(e.getMessage(), m_tab, "Split Study SQL Exception", m_back);
		} catch (IOException e) {
			systemUnlockStudy(session);
			throw new IMGeneralException(e.getMessage(), m_tab, "Split Study IO Exception", m_back);
		} catch (Throwable t) {
			systemUnlockStudy(session);
			throw new IMGeneralException(t.getMessage(), m_tab, "Split Study Exception", m_back);
		}	
		return true;
	}
	
	
	/** 
	 * Get Pop-up Error Message
	 * 
	 */
	public String getErrorMsg() {
		String errMsg = "";
		
		// m_bError and m_bUnknown come from the last listing pass, so this is only meaningful
		// after checkSplit or display.
		if (m_bError) {
			errMsg += "Some objects belong to more than one study or study component\n";
		}
		// checks for errors here
		if (m_vAccno.indexOf("") != -1) {
			errMsg += "Accession number should not be empty\n";				
		}
		// At least two accession numbers are required, but this rule is skipped while objects are
		// still unassigned.
		if (!m_bUnknown && m_vAccno.size() < 2) {
			errMsg += "At least two new study should be created\n";
		}
		// m_reportAssigned is set by printSplitRow. This check therefore depends on the rows
		// having been printed first, as printHeaderTable does.
		if (!m_reportAssigned && !m_noReportAssignment && m_vAccno.size() > 0) {
			errMsg += "Reports are not assigned to any new studies\n";
		}
		if ("".equals(errMsg)) {
			return null;
		}
		return errMsg;
	}
	
	
	/** 
	 * Print JavaScript Function
	 * 
	 * Prints the java script function fixDelReports()
	 * 
	 * @param session IMSession to print.
	 */
	public void printJSFunction(IMSession session) throws IOException {		
		JspWriter out = session.out;		
		
		int cnt = 0;
		// cnt must equal the number of rows printHeaderTable prints, because the script looks up
		// chb_copyReport_0 .. cnt-1. For example, three entries plus an unassigned-objects row
		// gives 4.
		cnt = m_vSplit.size();
		if (!m_isConfirm && m_bUnknown) {
			cnt++;
		}
		if (m_vSplit.size() == 0) {
			cnt++;
		}
		
		// prints java script
		out.println("<script language=\"JavaScript\">");
		out.println("  function fixDelReports() {");
		out.println("    var objDelReports = document.getElementById(\"chb_delReports\");");
		out.println("    var isDisabled = false;");
		out.println("    for (var i = 0; i < " + cnt + "; i++) {");
		out.println("      var tmpObj = document.getElementById(\"chb_copyReport_\"+i);");
		out.println("      if (tmpObj.checked == true) {");
		out.println("        isDisabled = true;");
		out.println("      }");
		out.println("    }");
		out.println("    objDelReports.disabled = isDisabled;");
		out.println("    if (isDisabled == true) {");
		out.println("      objDelReports.checked = false;");
		out.println("    }");
		out.println("  }");
		out.println("</script>");
	}
	
	
	/** 
	 * Print Header Table
	 * 
	 * @param session IMSession to print out to. Method will 
	 * 				  access information from it.
	 * @param defaultColor Background color of the table and of
	 * 					rows without a split entry. E.g.
	 * 					bgcolor="#FFFFFF"
	 */
	public void printHeaderTable(IMSession session, String defaultColor) throws IOException{
		int i = 0;
		// Reset here so that only the rows printed below decide whether reports are assigned.
		m_reportAssigned = false;
		
		JspWriter out = session.out;
		// Print out header table
		out.println("<TABLE border=1 bgcolor=\""+defaultColor+"\"><TR><TD align=\"center\">"); // TABLE #1 BEGIN								
		if (m_isConfirm) {
			out.println("<BR>The study will be splitted into the following studies:<BR><BR>");								
		}
		// Table #2
		out.println("<TABLE border=0>");
		// The row index continues past the existing entries so that splitMode<n> fields stay
		// contiguous. saveRequest stops at the first gap.
		for (; i < m_vSplit.size(); ++i) {
			printSplitRow(out, i, COLORS[getColorForStudyComponent(i)]);
		}
		
		// One empty row for a new entry is offered while objects are unassigned, and a blank row
		// always when there are no entries.
		if (!m_isConfirm && m_bUnknown) {
			printSplitRow(out, i++, defaultColor);
		}
		if (m_vSplit.size() == 0) {
			printSplitRow(out, i, defaultColor);
		}
		out.println("</TABLE>");
		// End Table #2, write out other items now
		boolean showChBox = (session.regRights.indexOf("A")!=-1 || session.regRights.indexOf("D")!=-1);
		if (!m_isConfirm && showChBox) {
			out.println("<INPUT type=\"checkbox\" name=\"cDelReports\"" 
				+" id=\"chb_delReports\""
				+" value=\"true\" "+(m_noReportAssignment?"CHECKED":"")+">"
				+" Delete unassigned reports");
			out.println("<BR>");
		}
		out.println("<BR>");
		if (m_isConfirm) {
			out.println("Click on 'Split' to start splitting the study.<BR><BR>");								
		}
		// Print Error Results
		String $strError = getErrorMsg();
		if ($strError != null) {
			out.println("<font color=\"#ff0000\">"+Helper.replace($strError,"\n","<BR>")+"</font><BR>");
		}
		printLinks(out); 
		out.println("<BR>");
		if (m_bUnknown) {
			out.println("<BR>To activate Split function, assign all image and report objects to a new study<BR>");
		}
		
		out.println("<BR></TD></TR></TABLE>"); // TABLE #1 END
		
		// Add functional script
		out.println("<script language=\"JavaScript\">");
		out.println("  fixDelReports();");
		out.println("</script>");
	}
	
	
	/****************************************
	 *	 PRIVATE METHODS
	 ****************************************/
	 
	/**
	 * Clear Saves
	 * 
	 * Clear out the saved Splits.
	 * Simply deletes the files created by save method.
	 */
	private void clearSaves() {
		int i;
		File f;
		// Deletion stops at the first missing index, matching how load scans.
		for(i=0;;++i) {
			f = new File(IMEnv.getEnv("TMP") + "/split." + m_study +
					"_" + i);
			if (!f.exists()) {
				break;
			}
			f.delete();
		}
	}	
	
	
	/**
	 * Save
	 * 
	 * Files named
	 * following this format: split.STUDYUID_INDEX
	 * where STUDYUID is the study UID,
	 * and INDEX is a sequential value.
	 * The properties stored are:
	 *   from: starting index
	 *   to: ending index
	 *   mode: series or object
	 *   uids: the UIDs
	 */
	private void saveRequest() {
		int i;
		for (i=0;;++i) {
			// Rows are scanned from 0 and saving stops at the first row whose mode is neither
			// Series nor Object. For example, "None" in row 1 means rows 2 and later are not
			// saved.
			if ("Series".equals(m_request.getParameter("splitMode" + i))) {
				saveSplit(SERIES, i);
			} else if ("Object".equals(m_request.getParameter("splitMode" + i))) {
				saveSplit(OBJECT, i);
			} else {
				break;
			}
		}
	}
	
	private void saveSplit(int type, int index) {
		HashSet   hs = null; // required
		IMProperties ip = null; // output
 		int from = -1; // required
		int to   = -1; // required
		
		try {
			from = Integer.parseInt(m_request.getParameter("from" + index));
			to	 = Integer.parseInt(m_request.getParameter("to"   + index));
		} catch (Throwable e) {
			m_log.syslog(7, "saveSplit:"+e.getMessage() );
		}

		// -1 marks a missing or unparsable value.
		if (from == -1 || to == -1 || from > to) {
			m_log.syslog( 7,
			  "saveSplit:invalid value(s):from="+from+",to="+to );
			return;
		}
		
		// Collects the request values S<from>..S<to> or O<from>..O<to>, the hidden inputs printed
		// during display. Series 2..3 collects S2 and S3, and absent numbers are skipped.
		hs = fillSet(type, from, to);

		if (hs.isEmpty()) {
			m_log.syslog( 7, "saveSplit:UID(s) missing" );
			return;
		}
		
		ip = new IMProperties();
		ip.setProperty("from",  ""+from);
		ip.setProperty("to",	""+to);
		ip.setProperty("mode",  ""+type);

		String accno = m_request.getParameter("accno" + index);
		if (accno == null) {
			accno = "";
		}
		ip.setProperty("accno", accno);

		String boolReports = m_request.getParameter("reports" + index);
		if (boolReports == null) {
			boolReports = "false";
		}
		ip.setProperty("reports", boolReports);

		StringBuffer sbUids = new StringBuffer();
		Iterator iter = hs.iterator();
		while (iter.hasNext()) {
			sbUids.append(" " + (String)iter.next());
		}
		// The set is non-empty here, so substring(1) only drops the leading space. createHashSet
		// splits on whitespace when reading back, so a uid containing a space would come back as
		// two.
		ip.setProperty("uids", sbUids.substring(1));
		
		// The file index equals the form row index, so load returns entries in row order.
		ip.recWrite(IMEnv.getEnv("TMP") + "/split." + m_study + "_" + index);
		m_log.syslog( 7, "splitFile created:"+
		  IMEnv.getEnv("TMP") + "/split." + m_study + "_" + index );
	}
	
	/**
	 * Description: Fill Hash Set
	 * 
	 * If 'mode' option isnt included, will return empty HashSet.
	 * If range is invalid (i.e., from > to), will return 
	 * an empty HashSet.
	 * 
	 * @param mode The mode to use (Series, Object, Extra).
	 * 			   Use 'this.SERIES', 'this.OBJECT', 'this.EXTRAS'
	 * @param from Starting index of range
	 * @param to Ending index of range
	 * @return a HashSet of values retrieved using the input mode/range 
	 */
	private HashSet<String> fillSet(int mode, int from, int to) {
		HashSet<String> hs = new HashSet<String>();
		switch(mode) {
			case SERIES:
			case OBJECT:
			case EXTRAS:
				break;
			default:
				return hs;
		}
		
		String prefix = null;
		switch(mode) {
			case SERIES:
				prefix = "S";
				break;
			case OBJECT:
				prefix = "O";
				break;
			case EXTRAS:
				prefix = "X";
				break;
			default:
				//suppress err, shouldnt get here
		}
		if (!(from>to)) { //range wasnt bad
			for (int i=from; i<=to; ++i) {
				String uid = m_request.getParameter(prefix+i);
				if (null != uid) {
					hs.add(uid);
				}
			}
		}
		return hs;
	}
	
	
	/**
	 * Create Hash Set
	 * 
	 * Creates a HashSet containing UIDs provided
	 * in the uids string (space delimited).
	 * Hash will be empty if uids string is empty
	 */
	private HashSet<String> createHashSet(String uids) {
		HashSet<String> hs = new HashSet<String>();
		StringTokenizer st = new StringTokenizer(uids);
		while(st.hasMoreTokens()) {
			hs.add(st.nextToken());
		}
		return hs;
	}
	
	
	private void listSeries(JspWriter out, boolean countingOnlyForErrors)
			  throws SQLException, IOException {
		Connection con = IMEnv.getDB();
		// Only objects with nonzero rows and columns are listed as images. The rest appear under
		// listExtraObjects. The fixed ORDER BY keeps the S<n> numbering stable between requests,
		// so saved from/to ranges point at the same series.
		PreparedStatement stmt = con.prepareStatement("SELECT SERNUMBER,"
						+ "SERIUID, COUNT(*) as CNT"
						+ " from Dcobject WHERE STYIUID=?"
						+ " AND IROWS<>0 AND ICOLUMNS<>0"
						+ " GROUP BY SERNUMBER,SERIUID"
						+ " ORDER BY SERNUMBER,SERIUID");
		stmt.setString(1, m_study);
		ResultSet rs = stmt.executeQuery();
			
		while (rs.next()) {
			String seriesUid = rs.getString("SERIUID");
			int cnt = rs.getInt("CNT");
			// Split Series Logic (Which Study will it go into?)
			int whichStudy = getStudyFor(SERIES, seriesUid);
			if(!countingOnlyForErrors) {
				out.println("<HR>");
				if (!m_isConfirm) {
					printHidden(out, "S" + m_sernumber, seriesUid);
				}
				out.println("<center><h3>Series " + m_sernumber +
					" (" + seriesUid + ")<BR>" +
					"Images " + m_objnumber + " - " +
					(m_objnumber + cnt -1) + "</h3></center>");
			}
			listImageObjects(out, seriesUid, whichStudy, countingOnlyForErrors);
			m_sernumber++;
		}
		rs.close();
	}
	
	
	private void listImageObjects(JspWriter out, String seriesUid, int subStudyOfSeries,
			  boolean countingOnlyForErrors) throws SQLException, IOException {
		Connection con;
		PreparedStatement stmt;
		ResultSet rs;
		int	currentImageFamily = -1;
		boolean startedImageFamily = false;	
		con = IMEnv.getDB();
		stmt = con.prepareStatement("SELECT IMNUMBER,FNAME,IROWS,ICOLUMNS,"
						+ "NOOFFRAMES,SOPCLUID from Dcobject WHERE STYIUID=?"
						+ " AND SERIUID=?"
						+ " ORDER BY IMNUMBER,FNAME");
		stmt.setString(1, m_study);
		stmt.setString(2, seriesUid);
		rs = stmt.executeQuery();
		while(rs.next()) {
			String fName = rs.getString("FNAME");
			
			// Split logic
			int imageFile_StudyType = getStudyFor(OBJECT, fName);
			// An object inherits an error from its series. Assigning both the series and the
			// object is an error even when both name the same study. An unassigned object in an
			// assigned series takes the series' study.
			if(subStudyOfSeries == ERROR_STUDY) {
				//The parent series is already in error
				imageFile_StudyType = ERROR_STUDY;
			}
			else if(subStudyOfSeries != UNKNOWN_STUDY && imageFile_StudyType != UNKNOWN_STUDY) {
				//Series belonged to a study-system but Object also belonged to one.
				imageFile_StudyType = ERROR_STUDY;
			}
			else if(subStudyOfSeries >= 0 && imageFile_StudyType == UNKNOWN_STUDY) {
				//Take-all-sub-objects from Series go to 1 layer down study.
				imageFile_StudyType = subStudyOfSeries;
			}
			
			
			// Record Possiblities
			if(imageFile_StudyType == ERROR_STUDY) {
				m_bError = true;
			}
			else if(imageFile_StudyType == UNKNOWN_STUDY) {
				m_bUnknown = true;
			}
			
			
			// Counting mode walks every row so the flags are set, but prints nothing.
			if(countingOnlyForErrors) {
				//continue to count errors w/o updating GUI
				continue;
			}
			
			int frames = rs.getInt("NOOFFRAMES");
			int columns = rs.getInt("ICOLUMNS");
			int rows = rs.getInt("IROWS");
			String frameLinkFName = fName.replace('.', '_');
			
			// A colored table wraps each run of consecutive objects going to the same study.
			// Unassigned objects (-1) get no table.
			if(imageFile_StudyType != currentImageFamily) {
				//not currently in a study, OR at a new study, add a </Table> and <Table>
				if(startedImageFamily == true) {
					startedImageFamily = false;
					printEndColorTable(out);
				}
				if(imageFile_StudyType != -1 && startedImageFamily == false) {
					//start a colored table for objects that are not unknown
					startedImageFamily = true;
					printStartColorTable(out, imageFile_StudyType);
				}
			}

			if (frames > 1) {
				// Sequence
				out.println("<BR><h4>Image "+ m_objnumber+"(" +fName +") :<BR>"
					+"Frames: "+ m_frmnumber + " - "
					+ (m_frmnumber + frames - 1) 
					+ "</h4>");
			}
			if (!m_isConfirm) {
				printHidden(out, "O" + m_objnumber, fName);
			}
			// thumbnail size keeps the aspect ratio within 64x64
			int wd = 64;
			int ht = 64;
			// The thumbnail fits within 64x64. For example, 512 columns by 256 rows gives a ratio
			// of 2, so height 32 and width 64.
			float aspect_ratio = (float)columns/(float)rows;
			if (aspect_ratio < 1)
				wd = (int)(wd*aspect_ratio);
			if (aspect_ratio > 1)
				ht = (int)(ht/aspect_ratio);

			// One thumbnail per frame. m_frmnumber counts frames across the whole study, not per
			// object.
			for (int i = 1; i <= frames; ++i) {
				String file = fName + "_" + Integer.toString(i);
				printObjectLink(out, "FullWindow_( '" + fName + "', " + "'"
					+ i + "', '" + frameLinkFName + "','" + columns + "', '" + rows + "' );",
					"Series " + m_sernumber + ", Image " + m_objnumber 
					+ ", Frame " + m_frmnumber,
					"src=\"frame.jsp?f=" + m_study + "/"
					+ file + ".64x64w.jpg\" width=\"" 
					+ wd + "\" height=\"" + ht + "\"");
				m_frmnumber++;
			}
			currentImageFamily = imageFile_StudyType;
			m_objnumber++;
		}
		rs.close();
		if(startedImageFamily == true) {
			printEndColorTable(out);
		}
	}
	
	private void listExtraObjects(JspWriter out, boolean countingOnlyForErrors)
			  throws SQLException, IOException {
		Connection con;
		PreparedStatement stmt;
		ResultSet rs;
		String query = "SELECT DISTINCT IMNUMBER, FNAME, SOPCLUID"
					   +" from Dcobject"
					   +" WHERE STYIUID=?"
					   +" AND (IROWS=0 OR ICOLUMNS=0)"
					   + " ORDER BY SOPCLUID,IMNUMBER,FNAME";
		con = IMEnv.getDB();
		stmt = con.prepareStatement(query);
		stmt.setString(1, m_study);
		rs = stmt.executeQuery();
		int sernumber = 1;
		boolean hasMoreRow = rs.next();
		
		if (hasMoreRow == false) {
			// no extra object
			rs.close();
			return;
		}
		if (!countingOnlyForErrors) {
			out.println("<BR><HR><CENTER><H3>Report objects</H3></CENTER><BR>");
		}
		
		while (hasMoreRow) {
			String fName = rs.getString("FNAME");
			// Report objects have no study assignment check, so counting mode only skips them.
			if(countingOnlyForErrors) {
				hasMoreRow = rs.next();
				continue;
			}
			String SOPClass = rs.getString("SOPCLUID");
			String IMNUMBER = rs.getString("IMNUMBER");
			String frameLinkFName = fName.replace('.', '_');
			String imageSrc = "doc.gif";
			String alt = "info file";
			boolean displayBreak = true;
			if (SOPClass.equals(IMEnv.getEnv("PBREPORT_SOPCLASS"))) {
				alt = "study info file";
			} else if (SOPClass.equals(IMEnv.getEnv("PBDICTATION_SOPCLASS"))) {
				imageSrc = "dict.gif";
				alt = "dictation file";
			} else if (fName.startsWith("SR")) {
				// structured report, recognized by the file name
				alt = "structured report file";
				if (IMNUMBER != null)
					alt += " #" + IMNUMBER;
				displayBreak = false;
			}
			// X numbering restarts at 1 on each call.
			printHidden(out, "X" + sernumber, fName);
			printObjectLink(out, "FullWindow_( '" + fName + "', '0', '"
					+ frameLinkFName + "', '0', '0' );",
					"Report " + sernumber + "; " + alt,
					"src=\"art/" + imageSrc + "\" width=\"24\" height=\"32\"");
			if (displayBreak)
				out.println("<BR>");
			hasMoreRow = rs.next();
			sernumber++;
		}
		rs.close();
	}
	
	
	/**
	 * Get Color For
	 * 
	 * Parameters: Study Where object was, Status for object (unknown, new, etc.)
	 * param studyID Which type of study will selection go into
	 * 
	 */
	private int getColorFor(int studyID) {
		if (studyID == UNKNOWN_STUDY) {
			return CUNKNOWN;
		} else if (studyID == ERROR_STUDY) {
			return CERROR;
		}
		// Colors cycle over the five study colors. For example, study index 6 gets CSTUDY2.
		return studyID % CSTUDYMAX;
	}
	
	
	/**
	 * Get Color For Study Component
	 * 
	 * Parameter: Study Component (an index into m_vSplit)
	 * If the component has no valid accession number, use CERROR
	 * param comp Component ID to check what study we should
	 * 			  generate color based on.
	 */
	private int getColorForStudyComponent(int comp) {
		Map map = null;
		int index;
		try {
			map = (Map)m_vSplit.elementAt(comp);
			String s = (String)map.get("accno");
			index = m_vAccno.indexOf(s);
			// An empty accession number, or one not in m_vAccno, is shown in the error color.
			if( "".equals(s) || index == -1) { // returns -1 on fail
				return CERROR;
			}
			return getColorFor(index);
		} catch (Throwable t) {
			return CERROR;
		}
	}
	
	/**
	 * Get Study For
	 * 
	 * Determines which study the given uid
	 * is a part of.
	 * Returns UNKNOWN_STUDY if not part of any study specified
	 * in this.m_vSplit.
	 * 
	 * param mode SERIES, OBJECT or EXTRAS
	 * param uid SeriesUid or FileName
	 * return int Index in m_vAccno of the study's accession number
	 * 				IF part of more than one split entry, returns ERROR_STUDY
	 * 				IF none, returns UNKNOWN_STUDY
	 * 
	 */
	private int getStudyFor(int ioMode, String uid) {
		// Before load() there are no entries, so everything is unassigned.
		if (m_vSplit == null) { //but should...
			return -1; // UNKNOWN_STUDY
		}
		int index = -1;
		String accno = null;
		for (int i=0; i < m_vSplit.size(); i++) {
			Map map = (Map)m_vSplit.elementAt(i);
			Integer fromInt = (Integer)map.get("mode");
			// EXTRAS matches entries of any mode. Otherwise only entries of the same mode are
			// searched.
			if (ioMode == EXTRAS || (fromInt != null && 
					fromInt.intValue() == ioMode)) {
				HashSet tmpSet = ((HashSet)map.get("uids"));
				if (tmpSet != null && tmpSet.contains(uid)) {
					// A uid found in a second entry is an error, even when both entries name the
					// same accession number.
					if (index != -1) {
						return ERROR_STUDY;
					}
					accno = (String)map.get("accno");
					index = i;
				}
			}
		}
		// The result indexes m_vAccno, not m_vSplit. For example, two entries with the same
		// accession number share one study index.
		return (accno != null) ? m_vAccno.indexOf(accno) : index;
	}
	
	/**
	 * Start Color Table
	 * 
	 * Prints out partial table tag with bgcolor
	 * based on given parameter
	 * 
	 * param num Study index to get color for, or
	 * 				UNKNOWN_STUDY / ERROR_STUDY.
	 */
	private void printStartColorTable(JspWriter out, int num) throws IOException {
		int index = getColorFor(num);
		out.println("<table border=0 cellpadding=2 cellspacing=2 "
			+"bgcolor=\""+COLORS[index]+"\">"
			+"<TR><TD><BR>");
	}
	
	
	/**
	 * End Color Table
	 * 
	 * Prints out table ending tag
	 * 
	 */
	private void printEndColorTable(JspWriter tbl) throws IOException {
		tbl.println("</TD></TR></table>");
	}
	
	/*Print Hidden Value
	*
	* Prints a hidden INPUT tag (used to hold an object's
	* uid)
	* 
	* param name Hidden Input Value HTML tag name
	* param value Hidden Input Value HTML tag value
	*/
	private void printHidden(JspWriter tbl, String name, String value) throws IOException {
		tbl.println("<INPUT TYPE=\"HIDDEN\" NAME=\""+name+"\" VALUE=\""+value+"\">");
	}
	
	/* Print Object Link
	*
	* Prints a link with an image that runs the given
	* JavaScript when clicked.
	* 
	* param onClick JavaScript to run
	* param jstatus JavaScript.window.status, also used as alt text
	* param imgInfo Attributes of the IMG tag
	*/
	private void printObjectLink(JspWriter tbl, String onClick,
								 String jstatus, 
								 String imgInfo) throws IOException {
		tbl.println("<A href=\"JavaScript:" 
		  + onClick 
		  + "\" onMouseOver=\"window.status='"
		  + jstatus + " '; return true;\">" 
		  + "<IMG " + imgInfo + " alt=\"" + jstatus + "\" border=0></A>");
	}
	
	/**
	 * Print Split Row
	 * 
	 * Prints out the Split row all into one method to
	 * reduce the fragmentation (confusion) of the split
	 * triplets.
	 * 
	 * param out JspWriter to write to.
	 * param splitNum Split number (number of split item)
	 * param bg BGColor (i.e. #6666CC)
	 */
	private void printSplitRow(JspWriter out, int splitNum, String bg) throws IOException {
		Map map = null;
		try {
			// An index past the last entry gives an empty row, used for adding a new entry.
			map = (Map)m_vSplit.elementAt(splitNum);
		} catch (Throwable t) {
			map = null;
		}
		
		// Extract Data
		String accno = "";
		String boolReports = "false";
		String from = "", to = "";
		int mode = -1;
		if (map != null) {
			accno = (String)map.get("accno");
			boolReports = (String)map.get("reports");
			Integer tmpFrom = (Integer)map.get("from");
			Integer tmpTo = (Integer)map.get("to");
			Integer tmpMode = (Integer)map.get("mode");
			if (tmpFrom != null) {
				from = tmpFrom.toString();
			}
			if (tmpTo != null) {
				to = tmpTo.toString();
			}
			if (tmpMode != null) {
				mode = tmpMode.intValue();
			}
		}
		String sel = "", sok = "";
		String mod = "";
		if (mode == SERIES) {
			sel = " selected";
			mod = "Series";
		} else if (mode == OBJECT) {
			sok = " selected";
			mod = "Images";
		} else {
			// Any mode other than SERIES or OBJECT is treated as not chosen, which adds the "None"
			// option.
			mode = -1;
		}
		
		out.println("<TR bgcolor=\""+bg+"\"><TD>");
		if (m_isConfirm) {
			out.print("Copy "+mod+" from "+from+" to "+to
									+" into study with "
									+"Accession Number "+Helper.htmlEncode(accno)
									+" Copy Reports: "+boolReports);
		} else {
			out.println("Copy ");
			// Select
			out.println("<SELECT NAME=\"splitMode"+splitNum+"\">");
			if (mode == -1) { // no mode chosen yet
				out.println("<OPTION VALUE=\"None\"> ------");
			}
			out.println("<OPTION VALUE=\"Series\""+sel+"> Series");
			out.println("<OPTION VALUE=\"Object\""+sok+"> Images");
			out.println("</SELECT>");
			// From and To
			out.println(" from ");
			out.println("<INPUT TYPE=TEXT NAME=\"from"+splitNum+"\" " +
				"size=5 maxlength=5 " +
				"value=\""+from+"\">");
			out.println(" to ");
			out.println("<INPUT TYPE=TEXT NAME=\"to"+splitNum+"\" " +
				"size=5 maxlength=5 " +
				"value=\""+to+"\">");
			// Acc Number
			out.println(" into study with Accession Number ");
			out.println("<INPUT TYPE=TEXT NAME=\"accno"+splitNum+"\" " +
					"value=\""+Helper.htmlEncode(accno)+"\">");
			// CheckBox
			out.println(" Copy Reports "
				+"<INPUT TYPE=\"CHECKBOX\" NAME=\"reports"+splitNum+"\"" 
				+" id=\"chb_copyReport_"+splitNum+"\""
				+" VALUE=\"true\"" 
				+(("true".equals(boolReports))?" CHECKED":"")
				+" onClick=\"fixDelReports();\""
				+">");
		}
		
		out.println("</TD></TR>");
		// Read by getErrorMsg through m_reportAssigned.
		if ("true".equals(boolReports)) {
			m_reportAssigned = true;
		}
	}
	
	/* Print Links
	 *
	 * Prints the action buttons of the split form.
	 *
	 */
	private void printLinks(JspWriter tbl) throws IOException {
		String splitLink = "javascript:doSubmit(self.document.splitform,";
		if (m_isConfirm) {
			tbl.println("<a href=\"" + splitLink + "'Split');\">"
			            +"<script language=\"JavaScript\">getButton(\"Split\", \"\")</script></a>");
			tbl.println("<a href=\"" + splitLink + "'Refresh');\">"
			            + "<script language=\"JavaScript\">getButton(\"Edit\", \"\")</script></a>");
		} else {
			tbl.println("<a href=\"" + splitLink + "'Save');\">"
			            + "<script language=\"JavaScript\">getButton(\"Apply\", \"\")</script></a>");
			tbl.println("<a href=\"" + splitLink + "'Clear');\">"
			            + "<script language=\"JavaScript\">getButton(\"Clear\", \"\")</script></a>");
			// Confirm is offered only when there is no error message and every object is assigned.
			// Otherwise a disabled button is shown.
			if (getErrorMsg() == null && !m_bUnknown) {
				tbl.println("<a href=\"" + splitLink + "'Confirm');\">"
				            + "<script language=\"JavaScript\">getButton(\"Split\", \"\")</script></a>");
			} else {
				tbl.println("<script language=\"JavaScript\">getButton(\"Split.d\", \"\")</script>");
			}
		}
		tbl.println("<a href=\"" + Helper.htmlEncode(m_back)
		            + "\"><script language=\"JavaScript\">getButton(\"BacktoList\", \"\")</script></a>");
	}
}
