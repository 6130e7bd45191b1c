/*
 * Records administrative changes to one user or group row in an operations syslog, and also logs
 * deletions, file actions and copies through static helpers. An instance is used in order:
 * construct it with the acting user and target ID, call setOldState before the change, call
 * setNewState after it, then call writeLog. writeLog compares the two snapshots and logs one line
 * per changed column, or a single CREATE or DELETE line when the row appeared or vanished. Every
 * line is built from a 16-slot label array and flattened the same way by log or slog. The static
 * helpers write through the shared static logger.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

public class IMAdminLogger {

  private String m_modUser;
  private String m_mUser;
  /**
   * Both flags start true and only readCurrentState clears them when the row is missing: the old
   * snapshot clears m_wasExisting and the new snapshot clears m_isExisting. writeLog maps
   * true-to-false to DELETE, false-to-true to CREATE and anything else to MODIFY.
   */
  private boolean m_wasExisting = true;
  private boolean m_isExisting = true;
  private Properties m_oldState;
  private Properties m_newState;
  private boolean m_isGroup;

  /**
   * These columns are both the snapshotted keys and the SELECT list, so each one must exist in the
   * access table.
   */
  private final String[] USERROWS =
  {"ID", "PASSWD", "USERNAME", "EMAIL", "ADDRESS", "PHONE1", "PHONE2", "AGROUP", "RIGHTS"};

  private final String[] GROUPROWS = {"ID","RIGHTS"};
  private String m_table;
  /**
   * The table and column list are fixed once in the constructor by the group flag, and
   * readCurrentState and writeLog both read them.
   */
  private String[] m_row;

  private Syslog operLogger;

  /**
   * The static helpers, which have no instance, share this logger; it is built with the same name
   * and facility as the per-instance one.
   */
  public static Syslog s_operLogger =
    new Syslog("IMAdminLogger", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));

  public IMAdminLogger(String modUser, String mUser, boolean isGroup) {
    this.m_modUser = modUser;
    this.m_mUser = mUser;
    // The leading '#' is dropped so the ID matches the table key; writeLog puts it back in the
    // logged name for groups.
    if (this.m_mUser.startsWith("#")){
      this.m_mUser=this.m_mUser.substring(1);
    }
    m_oldState = new Properties();
    this.m_isGroup=isGroup;
    if (m_isGroup){
      m_table = IMEnv.getEnv("GROUPSTBL");
      m_row = GROUPROWS;
    } else {
      m_table = IMEnv.getEnv("ACCESSTBL");
      m_row = USERROWS;
    }
    operLogger =
      new Syslog("IMAdminLogger", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
  }

  /**
   * Behaves like the three-argument constructor with isGroup false.
   */
  public IMAdminLogger(String modUser, String mUser) {
    this.m_modUser = modUser;
    this.m_mUser = mUser;
    if (this.m_mUser.startsWith("#")){
      this.m_mUser=this.m_mUser.substring(1);
    }
    m_oldState = new Properties();
    this.m_isGroup=false;
    m_table = IMEnv.getEnv("ACCESSTBL");
    m_row = USERROWS;
    operLogger = new Syslog("IMAdminLogger", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
  }

  // Note that the keys will be saved even if no value exists in the database
  private Properties readCurrentState(boolean isNewState) {
    // Returns a column-to-value map for m_mUser, an empty map when no row exists, and null on
    // SQLException.
    Properties properties = new Properties();
    try {
      String tmpSQL = "";
      for (int i = 0; i < m_row.length; i++) {
        tmpSQL += (", " + m_row[i]);
      }
      // Each column was added with a leading ", ", so dropping the first two characters gives, for
      // groups, "ID, RIGHTS" and the query SELECT ID, RIGHTS FROM <table> WHERE ID=?.
      tmpSQL = tmpSQL.substring(2);
      tmpSQL = "SELECT " + tmpSQL + " FROM " + m_table + " WHERE ID=?";
      PreparedStatement ps = IMEnv.getDB().prepareStatement(tmpSQL);
      try {
      ps.setString(1, m_mUser);
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        for (int i = 0; i < m_row.length; i++) {
          String value = rs.getString(m_row[i]);
          String key = m_row[i];
          // Properties cannot hold null, so a NULL column is stored as a marker string; it then
          // compares as text and appears in the log as that marker.
          if (value == null) {
            value = "NULL_value";
          }
          properties.setProperty(key, value);
        }
      } else if (isNewState) {
        m_isExisting = false;
      } else {
        m_wasExisting = false;
      }
      return properties;
      } finally {
        ps.close();
      }
    } catch (SQLException e) {
      return null;
    }
  }

  public boolean setOldState(Properties oldProperties) {
    // Snapshots passed in directly leave the existence flags untouched, so writeLog reports MODIFY
    // unless a database read changed a flag.
    m_oldState = oldProperties;
    return true;
  }

  public boolean setOldState() {
    // This returns false only on a database error; a missing row still returns true and marks the
    // target as not existing before the change.
    m_oldState = readCurrentState(false);
    if (m_oldState == null) {
      return false;
    } else {
      return true;
    }
  }

  public boolean setNewState(Properties newProperties) {
    m_newState = newProperties;
    return true;
  }

  public boolean setNewState() {
    // This returns false only on a database error; a missing row marks the target as gone, which
    // writeLog reports as DELETE.
    m_newState = readCurrentState(true);
    if (m_newState == null) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * logs the user's info
   */
  public void writeLog() throws SQLException {
    // Only keys of the old snapshot are compared, so a key present only in the new snapshot is
    // never logged.
    Enumeration enumeration = m_oldState.propertyNames();
    String oldStr;
    String newStr;
    String action = "MODIFY";
    boolean structuralChange = false;
    if (m_wasExisting && !m_isExisting) {
      action = "DELETE";
      structuralChange = true;
    }
    if (!m_wasExisting && m_isExisting) {
      action = "CREATE";
      structuralChange = true;
    }

    // Slots 0 to 6 form the header and slots 7 to 9 hold attribute, old value and new value; slots
    // 10 to 15 are filled only by logFileAction, and every unset slot prints as " -".
    String [] labels = new String[16];
    labels[0] = "INFO";
    labels[1] = " ADMIN";
    labels[2] = " user" + action;
    labels[3] = " " + m_modUser; // [MODBY]
    labels[4] = " " + (m_isGroup ? "GROUP" : "USER");
    labels[5] = " " + (m_isGroup ? "#" : "") + m_mUser;
    // RIGHTS is read after the change, so on DELETE no row is found and slot 6 becomes " -".
    PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT RIGHTS FROM " + m_table + " WHERE ID=?");
    try {
    ps.setString(1, m_mUser);
    ResultSet rs = ps.executeQuery();
    if (rs.next()){
      String right = rs.getString("RIGHTS");
      if (right == null){
        right = "NULL_value";
      }
      labels[6] = " " + Helper.URLEncode(right);  //[RIGHTS]
    } else {
      labels[6] = " -";
    }
    } finally {
      ps.close();
    }
    // A structural change logs one header-only line and skips the per-column diff.
    if (structuralChange) {
      log(labels);
      return;
    }

    while (enumeration.hasMoreElements()) {
      String key = (String) enumeration.nextElement();
      // A key missing from the new snapshot becomes "-empty-", which is logged as differing from
      // the old value.
      if ((newStr = m_newState.getProperty(key)) == null) {
        newStr = "-empty-";
      }
      oldStr = m_oldState.getProperty(key);
      if (newStr.equals(oldStr)) {
        continue;
      }
      // Both values are replaced after the comparison, so a password change is still logged but
      // neither value is shown.
      if ("PASSWD".equals(key)) { // [PASSWD]
        newStr = "******";
        oldStr = "******";
      }

      // The array is reused on each iteration: the header stays the same and only slots 7 to 9 are
      // overwritten for each changed column.
      labels[7] = " " + Helper.URLEncode(key); //[ATTRIBUTE]
      labels[8] = " " + Helper.URLEncode(oldStr);  //[OLDV]
      labels[9] = " " + Helper.URLEncode(newStr); //[NEWV]
      log(labels);
    }
  }

  /**
   * logs a string
   */
  private void log(String[] labels) {
    int i;
    String part = "";
    String tmp;
    // Slots are joined with no extra separator, because each slot carries its own leading space;
    // for example "INFO", " ADMIN", " userCREATE" followed by nulls gives "INFO ADMIN userCREATE -
    // - …".
    for (i = 0; i < labels.length; i++) {
      tmp = labels[i];
      if (tmp == null) {
        tmp = " -";
      }
      // A slot holding only the separator, such as " " followed by an empty value, is shown as "
      // -empty-" so the field count on the line stays readable.
      if (" ".equals(tmp)) {
        tmp = " -empty-";
      }
      part += tmp;
    }

    operLogger.syslog(6, part);
  }

  /**
   * logs a string
   */
  private static void slog(String[] labels) {
    // Flattens the labels exactly as log does, but writes through the shared static logger.
    int i;
    String part = "";
    String tmp;
    for (i = 0; i < labels.length; i++) {
      tmp = labels[i];
      if (tmp == null) {
        tmp = " -";
      }
      if (" ".equals(tmp)) {
        tmp = " -empty-";
      }
      part += tmp;
    }

    s_operLogger.syslog(6, part);
  }

  public static void logDeletion(IMSession mSession, String m_muser, boolean isGroup) throws SQLException {
    String[] labels = new String[16];
    String table = isGroup ? IMEnv.getEnv("GROUPSTBL") : IMEnv.getEnv("ACCESSTBL");
    labels[0] = "INFO";
    labels[1] = " ADMIN";
    labels[2] = " userDELETE";
    labels[3] = " " + mSession.regID;
    labels[4] = " " + (isGroup ? "GROUP" : "USER");
    // The caller passes the ID without '#', and the marker is added here for groups.
    labels[5] = " " + (isGroup ? "#"+m_muser : m_muser);
    // RIGHTS is read at call time and, unlike in writeLog, appended without URL encoding, so a
    // NULL column prints as the text null.
    PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT RIGHTS FROM " + table + " WHERE ID=?");
    try {
    ps.setString(1, m_muser);
    ResultSet rs = ps.executeQuery();
    if (rs.next()){
      labels[6] = " " + rs.getString("RIGHTS");
    } else {
      labels[6] = " -";
    }
    } finally {
      ps.close();
    }
    slog(labels);
  }

  public static void logFileAction(IMSession mSession,
				   String m_muser,
				   String lid, /* NULL for direct files */
				   String origin,
				   String action,
				   String dest) {
    logFileAction(mSession, m_muser, lid, origin, action, dest, null);
  }


  public static void logFileAction(IMSession mSession,
				   String m_muser,
				   String lid, /* NULL for direct files */
				   String origin,
				   String action,
				   String dest,
				   String info) {
    String[] labels = new String[16];
    boolean isGroup = false;
    String right = " -";

    // The '#' is stripped so the lookup matches the table key, and it is re-added for groups in
    // slot 5.
    if (m_muser.startsWith("#")){
      m_muser = m_muser.substring(1);
    }
    try {
    PreparedStatement ps;
    ResultSet rs;
    // The access table is checked before the groups table, so an ID found in both is logged as a
    // user.
    ps = IMEnv.getDB().prepareStatement("SELECT RIGHTS FROM " +
					IMEnv.getEnv("ACCESSTBL") +
					" WHERE ID=?");
    ps.setString(1, m_muser);
    rs = ps.executeQuery();
    if (rs.next()) {
      isGroup = false;
      right = rs.getString("RIGHTS");
      rs.close();
      ps.close();
    } else {
      ps.close();
      ps = IMEnv.getDB().prepareStatement("SELECT RIGHTS FROM " +
					  IMEnv.getEnv("GROUPSTBL") +
					  " WHERE ID=?");
      ps.setString(1, m_muser);
      rs = ps.executeQuery();
      if (rs.next()) {
	isGroup = true;
	right = rs.getString("RIGHTS");
	rs.close();
	ps.close();
      } else {
	ps.close();
	// An ID found in neither table ends the method without logging anything.
	return;
      }
    }
    } catch(Exception e){ }

    labels[0] = "INFO";
    labels[1] = " ADMIN";
    labels[2] = " userMODIFY";
    labels[3] = " " + mSession.regID;         // [MODBY]
    labels[4] = " " + (isGroup ? "GROUP" : "USER");  // [TYPE]
    labels[5] = " " + (isGroup ? "#" + m_muser : m_muser);
    labels[6] = " " + right;    // [RIGHTS]
    // Slot 7 tells file from list actions; slots 8 and 9 stay unset, and a null lid, dest or info
    // prints as " -".
    labels[7] = (lid == null ? " FILE" : " LIST");
    labels[10] = (lid == null ? null : " " + lid); // [LID]

    labels[11] = " " + origin; // [FROM]
    labels[12] = " " + action;  // [ACTION]
    labels[13] = (dest == null ? null : " " + dest); // [TOLID]
    labels[14] = (info == null ? null : " " + info); // [INFO]
    slog(labels);
  }

  public static void logCopyAction(IMSession mSession,
				   String[] ids,
				   String lid,
				   String origin,
				   String dest,
				   Set<String> failedIds) {
    int i;
    for (i = 0; i < ids.length; i++) {
      // A null failedIds means every ID is logged.
      if ((failedIds == null) || !failedIds.contains(ids[i])) {
	// keep only the part starting at '#'
	int st;
	// The caller's array entries are overwritten: "x#g" becomes "#g", which logFileAction then
	// strips to "g" and logs as a group; an ID without '#' is kept as it is.
	if ((st = ids[i].indexOf("#")) !=-1){
	  ids[i] = ids[i].substring(st);
	}
	IMAdminLogger.logFileAction(mSession, ids[i], lid, origin, "COPY", dest);
      }
    }
  }
}
