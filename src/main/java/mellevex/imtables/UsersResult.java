/*
 * Lists user records from an SQL table page by page, optionally keeping only users who are
 * currently signed on. Every constructor first reads the session table into a map of sign-on info
 * per user and a set of active users. generateResult builds the query, fetches only the matching
 * IDs and, when logged-only is set, drops inactive users in Java. nextRow then skips to the
 * requested page and runs one query per user to load that row's field values, which getFieldValue
 * serves. The page/dir constructor sets onlyLogin, so only the login lookups work on that
 * instance.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class UsersResult extends SQLResult {
	private boolean m_loggedOnly;
	private String m_selectFields;
	private String[] m_users;
	private int m_firstRow, m_countRows, m_rowCounter;
	private Properties m_rowValues, m_userDbNames, m_usersInfo;
	private HashSet<String> m_loggedUsers;

	boolean onlyLogin;

	protected final static boolean DEBUG = false;

	protected static Syslog m_logger = new Syslog("UsersResult", 0, IMEnv.getEnv("LOG_FACILITY"));

	protected void debug(String msg) { if(DEBUG) { m_logger.syslog(Syslog.LOG_DEBUG, msg); } }

	/**
	 * Only the login info is loaded here; createQuery and generateResult return at once, and m_rs
	 * stays null, so field reads give null.
	 */
	public UsersResult(String page, String dir) {
		super(null, null, null);
		collectUsersLogInfo(); onlyLogin = true; m_rs = null;
	}

	public UsersResult(TableDescriptor td, boolean loggedOnly, String page, String dir) {
		super(td);
		m_loggedOnly = loggedOnly;
		m_selectFields = ""; m_users = null;
		m_rowValues = new Properties();
		m_sqlTable = m_fieldManager.getTableName();
		onlyLogin = false;
		collectUsersLogInfo();
	}

	public UsersResult(FieldManager fm, TableParams tp, String[] ignored, boolean loggedOnly, String page, String dir) {
		super(fm, tp, ignored);
		m_loggedOnly = loggedOnly;
		m_selectFields = ""; m_users = null;
		m_rowValues = new Properties();
		m_sqlTable = m_fieldManager.getTableName();
		onlyLogin = false;
		collectUsersLogInfo();
	}

	/**
	 * Maps each user field to its database name, which can hold several comma-separated columns;
	 * for example USID to ID and NAME to LNAME,FNAME gives ID,LNAME,FNAME.
	 */
	protected String createSelectFields(){
		String[] uFields = getFields(m_tableParams.getFields());
		// result fields = all fields from m_fields
		debug("createSelectFields: " + Helper.array2String(m_tableParams.getFields()));
		String allFields = "";
		m_userDbNames = new Properties();
		try {
			for (int i = 0; i < uFields.length; i++){
				String uKey = uFields[i];
				String dbKey = m_sqlFilter.getDbName(uKey);
				m_userDbNames.setProperty(uKey, dbKey);
				allFields += "," + dbKey;
			}
			// Drops the leading comma; with no fields the result stays empty.
			if (!"".equals(allFields)) allFields = allFields.substring(1);
		} catch(Throwable e) {
			debug("createSelectFields: " + Helper.throwable2String(e));
		}
		return allFields;
	}

	/**
	 * creates queries ...
	 * fix # page and row
	 */
	protected void createQuery(){
		if(onlyLogin) return;
		m_selectFields = this.createSelectFields();
		String orderClause = createOrderClause();
		String whereClause = createWhereClause();
		// Only IDs are fetched here; the selected fields are read later for each user that is
		// shown.
		m_selectQuery = "select ID from " + m_sqlTable + whereClause + orderClause;
		debug("m_selectQuery=" + m_selectQuery);
		int p = m_tableParams.getPage();
		int c = m_tableParams.getPageSize();
		if (p > 0 && c > 0) {
			// Page numbers start at 1, so page 3 with size 20 starts at row 40 and takes 20 rows;
			// a page or size of zero or less means all rows, marked by -1.
			m_firstRow = (p - 1) * c;
			m_countRows = c;
		} else {
			m_firstRow = 0;
			m_countRows = -1;
		}
		m_rowCounter = 0;
	}

	/**
	 * Collects the matching user IDs
	 */
	protected boolean generateResult(){
		if(onlyLogin) return false;
		createQuery();
		m_numOfResult = -1;
		if(m_selectQuery == null) return false;
		try {
			Connection db = IMEnv.getDB();
			PreparedStatement ps = db.prepareStatement(m_selectQuery);
			Vector v = new Vector();
			try {
			m_rs = ps.executeQuery();
			while(m_rs.next()) {
				String user = m_rs.getString("ID");
				// Filtering by login state happens after the query, so paging counts only the
				// users kept here.
				if(!m_loggedOnly || isLogged(user)) {
					v.add(user);
				}
			}
			m_rs.close();
			} finally { ps.close(); }
			m_users = (String[])v.toArray(new String[0]);
			try { m_numOfResult = m_users.length; } catch(NullPointerException npe) { }
		} catch(SQLException e) {
			return false;
		}
		if(m_numOfResult < 0) return false;
		return true;
	}

	// Read all selected fields for one record
	private boolean fillUserValues(String user, Properties values) {
		String whereClause = " where ID=?";
		String selectFields = m_selectFields;
		String query = "select " + selectFields + " from " + m_sqlTable + whereClause;
		debug("fillUserValue:" + query);
		try {
			Connection db = IMEnv.getDB();
			PreparedStatement ps = db.prepareStatement(query);
			try {
			ps.setString(1, user);
			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				for (Enumeration e = m_userDbNames.propertyNames() ; e.hasMoreElements() ;) {
					String uFid = (String) e.nextElement();
					String dbKeys = m_userDbNames.getProperty(uFid);
					// Concatenate DB Values
					StringTokenizer st = new StringTokenizer(dbKeys, ",");
					String uValue = "";
					while (st.hasMoreTokens()) {
						String dbKey = st.nextToken();
						String value = rs.getString(dbKey);
						if (value == null) value = "";
						// Columns of one field are joined with underscores and a null counts as
						// empty, so LNAME Doe and FNAME null give Doe_.
						uValue += "_" + value;
					}
					if (uValue.length() > 0) uValue = uValue.substring(1);
					values.setProperty(uFid, uValue);
				}
			}
			rs.close();
			// Still returns true when no row matches the ID; the values then stay empty.
			return true;
			} finally { ps.close(); }
		} catch(SQLException e) {
			return false;
		}
	}

	// What is the next representant of the unique field?
	protected boolean nextRow() {
		if(m_users == null) return false;
		int nOS;
		// Moves the counter up to the first row of the page, skipping the users before it.
		while(m_rowCounter < m_firstRow) {
			m_rowCounter++;
		}
		if(m_rowCounter >= m_numOfResult) return false;
		if (m_countRows != -1 && m_rowCounter >= m_firstRow + m_countRows) return false;
		ResultSet rs = null;
		boolean success = false;
		// Cleared first so a failed or empty load leaves no values from the previous user.
		m_rowValues.clear();
		try {
			success = fillUserValues(m_users[m_rowCounter], m_rowValues);
		} catch(Throwable e) { }
		// The counter moves on even when loading failed.
		m_rowCounter++;
		return success;
	}
	
	protected String getFieldValue(String uFid, String dfltValue) {
		// m_rs is only set once generateResult has run its query, so before that every field reads
		// as null.
		if(m_rs == null) return null;
		String value=null;
		value = m_rowValues.getProperty(uFid);
		if (value == null) value = dfltValue;
		return value;
	}

	protected String[] getFieldValues(String uFid) {
		String value = this.getFieldValue(uFid, null);
		if(value == null) return null;
		String[] array = new String[1];
		array[0] = value;
		return array;
	}

	public boolean isLogged(String user) {
		boolean result = false;
		try { result = m_loggedUsers.contains(user); } catch(Throwable e) { }
		return result;
	}

	public String getUserLogInfo(String user) {
		String result = null;
		try { result = m_usersInfo.getProperty(user); } catch(Throwable e) { }
		return result;
	}

	private void collectUsersLogInfo() {
		m_usersInfo = new Properties();
		m_loggedUsers = new HashSet<String>();
		// The timeout is in minutes, 60 by default; 60 gives 3,600,000 ms.
		long l = Long.parseLong(IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optTimeout", "60")); // minutes
		long mSec = l * 60L * 1000L;
		long now = 0L;
		if(0L == mSec) {
			// A timeout of zero sets the bound to time zero, so any later LASTSEEN counts as
			// active.
			now = 0L;
		} else {
			now = System.currentTimeMillis() - mSec;
		}
		String earlyBound = Helper.longToDateTimeSeparated(now);
		try {
			ResultSet rs; Connection db=IMEnv.getDB(); Statement st=db.createStatement();
			try {
			rs = st.executeQuery("SELECT * FROM "+IMEnv.getEnv("SESSIONTBL")+" WHERE SIGNSTAT IN ('T','Y','N')");
			for(;rs.next(); ) {
				String user = rs.getString("USERID");
				// Every listed session stores its address and sign-on as one comma-joined string;
				// a later row for the same user replaces an earlier one.
				m_usersInfo.setProperty(user, rs.getString("IPADDR")+','+rs.getString("SIGNON"));
				if(rs.getString("SIGNSTAT").charAt(0) == 'Y') {
					// The bound and LASTSEEN are compared as strings, which keeps time order only
					// if both use the same date-time layout.
					if(earlyBound.compareTo(rs.getString("LASTSEEN")) < 0) { // Still all right
						m_loggedUsers.add(user);
					}
				}
			}
			} finally { st.close(); }
		} catch(Throwable e) { }
	}

	public String[] getIDFields() { return new String[] { "USID" }; }
}
