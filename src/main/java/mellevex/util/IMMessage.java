package mellevex.util;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypegr;
import mellevex.types.string.IMTypePN;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Class for storing messages
 * <p>
 * Uses a .msg and a .ack file with the same base name; the former contains
 * message data (content, lifetime, targeted groups and users, etc) and the
 * latter contains 'acknowledge messages' data (for each user that has been
 * notified, a timestamp)
 */
public class IMMessage {
	public static final String CONTENT = "content";
	private static final String LIFETIME = "lifetime";
	private static final String GROUPS = "groups";
	private static final String USERS = "users";
	private static final String NOTIFIEDPREFIX = "notified_";
	private static final String CREATOR = "creator";
	public static final String MESSAGENAME = "messagename";

	private static final String[] TIMEUNITS = { "Minutes", "Hours", "Days" };
	public static final int[] TIMEUNITMULTIPLIERS = { 1, 60,
			24 * 60 };

	private IMProperties m_props = new IMProperties();
	private IMProperties m_ackProps = new IMProperties();
	private long m_fileTime = -1;
	private String m_messageName;

	private static IMMessage TMPMSG = new IMMessage();

	public static final File MESSAGEDIR = new File(IMEnv.getEnv("MAIN_DATA")
			+ "/messages");

	static {
		// Created at class load so that later writes into the directory find it. The result is not
		// checked.
		MESSAGEDIR.mkdirs();
	}

	/**
	 * Loads into the one shared instance under its lock, and records only the first
	 * acknowledgement, so a repeated call keeps the original timestamp and does not rewrite the
	 * .ack file.
	 */
	public static void doAcknowledge(String cName, String aName) {
		synchronized (TMPMSG) {
			TMPMSG.load(cName);
			if (TMPMSG.whenNotified(aName) == null) {
				TMPMSG.doAcknowledge(aName);
				TMPMSG.saveAck(cName);
			}
		}
	}

	/**
	 * Returned names keep the ".msg" suffix. File.list returns null if the directory cannot be
	 * read.
	 */
	public static String[] listMessageFiles() {
		return MESSAGEDIR.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".msg");
			}
		});
	}

	public static void delete(String messageName) {
		// base name
		new File(MESSAGEDIR, messageName + ".msg").delete();
		// The .ack file is deleted together with the .msg file. A missing file is ignored.
		new File(MESSAGEDIR, messageName + ".ack").delete();
	}

	public static void rename(String oldName, String newName) {
		// base name
		new File(MESSAGEDIR, oldName + ".msg").renameTo(new File(MESSAGEDIR,
				newName + ".msg"));
		// Both files are renamed so they keep the same base name, and load finds them together.
		new File(MESSAGEDIR, oldName + ".ack").renameTo(new File(MESSAGEDIR,
				newName + ".ack"));
	}

	public static boolean isMessageNameValid(String s) {
		// The name becomes a file name in MESSAGEDIR. Only letters, digits, space, underscore, dot
		// and hyphen are accepted, so it cannot contain a path separator.
		return Helper.containsOnly(s, "0..9a..zA..Z _.-");
	}

	public static boolean exists(String s) {
		return new File(MESSAGEDIR, s + ".msg").exists();
	}

	public IMMessage() {
	}

	public IMMessage(String messageName) {
		load(messageName);
	}

	/**
	 * load of message file
	 * 
	 * @param messageFile
	 *            The name of the message file inside the message directory
	 */
	private void loadMsg(String messageFile) {
		// Names without the suffix leave this instance unchanged.
		if (!messageFile.endsWith(".msg"))
			return;

		// The name is set before the existence check, so a missing file still leaves this instance
		// named, with empty props.
		m_messageName = messageFile.substring(0,
				messageFile.length() - ".msg".length());

		m_props.clear();
		// With -1 the deadline is -1 plus the lifetime in millis, a point long past, so shouldShow
		// returns false for a message whose file is missing.
		m_fileTime = -1;

		File f = new File(MESSAGEDIR, messageFile);

		if (!f.exists()) {
			Helper.DEBUG("IMMessage.loadFile", "file not found: "
					+ f.getAbsolutePath());
			return;
		}

		m_fileTime = f.lastModified();
		m_props.recRead(f.getAbsolutePath());
		m_props.setProperty(MESSAGENAME, m_messageName);

		loadAck(m_messageName + ".ack");
	}

	/**
	 * load of ack file
	 * 
	 * @param ackFile
	 *            The name of the ack file inside the message directory
	 */
	private void loadAck(String ackFile) {
		if (!ackFile.endsWith(".ack"))
			return;

		// Also sets the name, so loading acknowledgements alone names the instance.
		m_messageName = ackFile.substring(0, ackFile.length() - ".ack".length());

		m_ackProps.clear();
		m_ackProps.setProperty(MESSAGENAME, m_messageName);

		File f = new File(MESSAGEDIR, ackFile);

		if (!f.exists())
			return;

		m_ackProps.recRead(f.getAbsolutePath());
	}

	/**
	 * Loads the message and its acknowledgements
	 * 
	 * @param messageName
	 *            The base name of the message files
	 */
	public void load(String messageName) {
		loadMsg(messageName + ".msg");
		// loadMsg returns early when the .msg file is missing, so this call still resets and
		// reloads the acknowledgements in that case.
		loadAck(messageName + ".ack");
	}

	/**
	 * Saves the message using it's own name.
	 */
	public void save() {
		save(m_messageName);
	}

	/**
	 * Saves the message under the given base name
	 * 
	 * @param messageName
	 *            The base name of the message files
	 */
	public void save(String messageName) {
		String messageFile = messageName + ".msg";
		File f = new File(MESSAGEDIR, messageFile);
		m_props.recWrite(f.getAbsolutePath());
		// The deadline then counts from this save; after a reload it counts from the file's
		// last-modified time.
		m_fileTime = System.currentTimeMillis();
		saveAck(messageName);
	}

	/**
	 * Saves the acknowledge properties
	 * 
	 * @param messageName
	 *            The base name of the message files
	 */
	public void saveAck(String messageName) {
		String ackFile = messageName + ".ack";
		File f = new File(MESSAGEDIR, ackFile);
		m_ackProps.recWrite(f.getAbsolutePath());
	}

	/**
	 * @return The system time in millis when the message file was written
	 */
	public long getFileTime() {
		return m_fileTime;
	}

	/**
	 * @return The content of the message (html decoded)
	 */
	public String getContent() {
		return Helper.htmlDecode(m_props.getProperty(CONTENT));
	}

	/**
	 * @param content
	 *            The content of the message (stored html encoded)
	 */
	public void setContent(String content) {
		m_props.setProperty(CONTENT, Helper.htmlEncode(content));
	}

	/**
	 * @return The creator of this message
	 */
	public String getCreator() {
		return m_props.getProperty(CREATOR, "<support>");
	}

	/**
	 * @param creator
	 *            The creator of this message
	 */
	public void setCreator(String creator) {
		// "<support>" is the default getCreator returns, and the edit form sends it back as a
		// hidden field; storing it would turn the default into a stored value.
		if ("<support>".equals(creator))
			return;

		m_props.setProperty(CREATOR, creator);
	}

	/**
	 * @return The system time in millis when the message is not being displayed
	 *         anymore
	 */
	public long getDeadline() {
		// Counted from the file time. For example, the default 1440 minutes adds 86,400,000 ms.
		return m_fileTime + getLifetimeMillis();
	}

	/**
	 * @return The number of minutes that the message will be displayed
	 */
	public long getLifetime() {
		if (m_props.containsKey(LIFETIME)) {
			try {
				return Long.parseLong(m_props.getProperty(LIFETIME));
			}
			catch (NumberFormatException e) {
			}
		}
		// Default when the key is absent or does not parse: 1440 minutes, one day.
		return 60 * 24;
	}

	/**
	 * @return The number of millis that the message will be displayed
	 */
	public long getLifetimeMillis() {
		// convert to millis
		return getLifetime() * 60 * 1000;
	}

	/**
	 * @param minutes
	 *            The number of minutes to display the message
	 */
	public void setLifetime(long minutes) {
		m_props.setProperty(LIFETIME, "" + minutes);
	}

	private List<String> getVals(String key) {
		if (!m_props.containsKey(key))
			return null;

		String groups = m_props.getProperty(key);
		List<String> ret = new ArrayList<String>();
		for (StringTokenizer st = new StringTokenizer(groups, "\n"); st
				.hasMoreTokens();) {
			ret.add(st.nextToken());
		}

		// StringTokenizer skips empty tokens, so a value of only newlines also counts as unset.
		if (ret.isEmpty())
			return null;
		return ret;
	}

	public void setVals(String key, String[] vals) {
		// Null or empty removes the key, so the getter returns null. Values are joined with
		// newlines, so a value holding a newline is read back as several.
		if (vals == null || vals.length == 0) {
			m_props.remove(key);
			return;
		}
		String groups = vals[0];
		for (int i = 1; i < vals.length; i++) {
			groups += "\n" + vals[i];
		}
		m_props.setProperty(key, groups);
	}

	/**
	 * @return The list of groups this message is intended for or null (= all)
	 */
	public List<String> getGroups() {
		return getVals(GROUPS);
	}

	/**
	 * @param groups
	 *            The list of groups this message is intended for or null (= all)
	 */
	public void setGroups(String[] groups) {
		setVals(GROUPS, groups);
	}

	/**
	 * @return The list of users this message is intended for or null (= none)
	 */
	public List<String> getUsers() {
		return getVals(USERS);
	}

	/**
	 * @param users
	 *            The list of users this message is intended for or null (= none)
	 */
	public void setUsers(String[] users) {
		setVals(USERS, users);
	}

	/**
	 * @param user
	 *            The user to test
	 * @param group
	 *            The user's group to test
	 * @return true if the message is displayed given the users data
	 */
	public boolean shouldShow(String user, String group) {
		if (user == null)
			return false;

		// Checks run in order: expired or already acknowledged messages are hidden before
		// targeting is considered.
		if (System.currentTimeMillis() > this.getDeadline())
			return false;

		if (this.whenNotified(user) != null)
			return false;

		List users = getUsers();
		List groups = getGroups();

		// No users and no groups means the message is shown to everyone; otherwise a matching
		// group or a matching user is enough.
		if (users == null && groups == null)
			return true;

		return (groups != null && groups.contains(group))
				|| (users != null && users.contains(user));
	}

	/**
	 * HTML edit form
	 * 
	 * @param session
	 *            The session object
	 * @param tn
	 *            The creator; null for an existing message
	 * @return The HTML edit fom
	 */
	public String getEditForm(IMSession session, String tn) {
		// A non-null creator marks a new message. The creator then replaces the stored one, and
		// the name becomes editable.
		boolean isNew = (tn != null);

		String u = getCreator();
		if (isNew)
			u = tn;

		StringBuffer r = new StringBuffer(
				1024);
		r
				.append("<table width=100% border=1 cellspacing=0 cellpadding=0 bgcolor=\"#cccccc\">\n");
		r.append("<TR>" + Helper.header3D("Field,Edit") + "</TR>\n");
		r.append("<tr>\n");
		r.append("<td bgcolor=\"#999999\">Creator</td><td>"
				+ Helper.htmlEncode(u) + "<input type=hidden name=\"" + CREATOR
				+ "\" value=\"" + Helper.htmlEncode(u) + "\"></td></tr>\n");

		if (isNew) {
			r
					.append("<tr><td bgcolor=\"#999999\">Message name</td><td><input type=\"text\" name=\""
							+ MESSAGENAME + "\" value=\"\"></td></tr>\n");
		}
		else {
			r.append("<input type=hidden name=\"" + MESSAGENAME + "\" value=\""
					+ m_messageName + "\">\n");
		}

		r
				.append("<tr><td bgcolor=\"#999999\">Display to<br><i>(select nothing to display globally)</i></td>\n");
		r
				.append("<td><table sellspacing=0 cellpadding=0><tr><td>Users:</td><td>");
		r.append("<select name=\"" + USERS + "\" MULTIPLE size=6>\n");
		try {
			List users = getUsers();
			PreparedStatement ps = IMEnv.getDB().prepareStatement(
					"SELECT ID,USERNAME FROM Access ORDER BY USERNAME,ID");
			try {
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String user = rs.getString("ID");
				String name = rs.getString("USERNAME");
				IMTypePN tn2 = (IMTypePN) IMType.getTypeFor("PN");
				name = tn2.displayNameByFormat(name, "ListNameFormat");
				boolean isSel = users != null && users.contains(user);
				r.append("  <option value=\"" + user + "\""
						+ (isSel ? " SELECTED" : "") + ">" + name + " ("
						+ user + ")\n");
			}
			rs.close();
			}
			finally {
				ps.close();
			}
		}
		catch (SQLException e) {
			// On a database error the user list is left with the options written so far, and the
			// form is still produced.
			Helper.DEBUG("IMMessage.getEditForm", Helper.throwable2String(e));
		}
		r.append("</select>\n");
		r.append("</td><td>Groups:</td><td>");
		r.append("<select name=\"" + GROUPS + "\" MULTIPLE size=6>\n");
		IMTypegr g = (IMTypegr) IMType.getTypeFor("gr");
String[] s=g.enumValues();		List groups = getGroups();
		for (int i = 0; i < s.length; i++) {
			String ss = s[i];
			boolean isSel = groups != null && groups.contains(ss);
			r.append("  <option value=\"" + ss + "\""
					+ (isSel ? " SELECTED" : "") + ">" + ss + "\n");
		}
		r.append("</select>\n");
		r.append("</td></tr></table></td></tr>\n");

		long timeVal = getLifetime();
		int timeUnit = 0;
		// Picks the largest unit that divides evenly: 2880 gives 2 Days, 90 gives 1 Hour? No, 90
		// gives 90 Minutes, 120 gives 2 Hours. Zero counts as Days.
		if (timeVal % (24 * 60) == 0) {
			timeUnit = 2;
			timeVal /= 24 * 60;
		}
		else if (timeVal % 60 == 0) {
			timeUnit = 1;
			timeVal /= 60;
		}

		r
				.append("<tr><td bgcolor=\"#999999\">Display for</td><td><input type=text name=\""
						+ LIFETIME + "\" value=\"" + timeVal + "\">&nbsp;\n");
		r.append("<select name=\"timeMultiplier\">\n");
		// The index must match the order of TIMEUNITS and TIMEUNITMULTIPLIERS. The chosen
		// multiplier is posted as timeMultiplier and multiplied back in parseEditResult.
		for (int i = 0; i < 3; i++) {
			r.append("<option value=\"" + TIMEUNITMULTIPLIERS[i] + "\""
					+ (i == timeUnit ? " selected" : "") + ">" + TIMEUNITS[i]
					+ "\n");
		}
		r.append("</select></td></tr>\n");

		String s2 = getContent();
		if (s2 == null)
			s2 = "";

		r
				.append("<tr><td bgcolor=\"#999999\">Content</td><td><textarea cols=100 rows=10 name=\""
						+ CONTENT + "\">");
		// Content is re-encoded so that its markup appears as text inside the textarea.
		r.append(Helper.htmlEncode(s2));
		r.append("</textarea>");
		r.append("&nbsp;&nbsp;<a href=\"JavaScript:doPreview()\">"
				+ Button.getJsButton(session, "Preview", "") + "</a></td></tr>\n");

		// A new message always posts shouldReset=true, so parseEditResult never loads a stored
		// message under the entered name.
		r
				.append("<tr><td align=right colspan=2>"
						+ (isNew ? "<input type=hidden name=\"shouldReset\" value=\"true\">"
								: "<input type=checkbox name=\"shouldReset\" value=\"true\"> Clear acknowledgements&nbsp;&nbsp;")
						+ Button.getJsInputButton(session, "Save", "", "")
						+ "&nbsp;&nbsp;"
						+ "<a href=\"JavaScript:history.back()\">"
						+ Button.getJsButton(session, "Cancel", "") + "</a>"
						+ "</td></tr>\n");
		r.append("</table>\n");

		return r.toString();
	}

	/**
	 * "parse" result - stores the results overwriting old values
	 * 
	 * @param req
	 *            The request
	 */
	public void parseEditResult(IMRequest req) {
		Helper.DEBUG("IMMessage.parseEditResult", "called");
		m_messageName = req.getVal(MESSAGENAME);

		// Unless a reset is requested, the stored message is loaded and its fields dropped,
		// keeping the acknowledgements in m_ackProps. With a reset nothing is loaded, so a fresh
		// instance saves an empty .ack file.
		if (!"true".equals(req.getVal("shouldReset"))) {
			load(m_messageName);

			// remove all the nonacknowledgement-related values
			for (Enumeration e = m_props.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				if (!key.startsWith(NOTIFIEDPREFIX))
					m_props.remove(key);
			}
		}

		setCreator(req.getVal(CREATOR));
		// Users and groups are only set when the request carries them; otherwise the key stays
		// absent and the getters return null, meaning every user.
		if (req.size(USERS) > 0)
			setUsers(req.getVals(USERS));
		if (req.size(GROUPS) > 0)
			setGroups(req.getVals(GROUPS));
		// A missing or non-numeric value leaves the lifetime absent, so getLifetime falls back to
		// one day. For example, 2 with multiplier 1440 stores 2880 minutes.
		try {
			setLifetime(Long.parseLong(req.getVal(LIFETIME))
					* Long.parseLong(req.getVal("timeMultiplier")));
		}
		catch (NumberFormatException ttt) {
		}

		setContent(req.getVal(CONTENT));
	}

	/**
	 * @return The HTML text for the quick-view; useful for the man to see
	 *         whether he's done all the things right
	 */
	public String generateQuickView(IMSession session) {
		StringBuffer r = new StringBuffer(
				1024);
		String s3 = getCreator();

		r
				.append("<table border=1 cellspacing=0 cellpadding=0 bgcolor=\"#cccccc\" width=\"100%\">\n");

		r.append("<tr>\n");
		r.append("<td bgcolor=\"#999999\"> Creator</td><td>"
				+ Helper.htmlEncode(s3) + "</td></tr>\n");

		List users = getUsers();
		List groups = getGroups();

		r.append("<tr><td bgcolor=\"#999999\">Displayed to</td>");
		if (users == null && groups == null) {
			r.append("<td>everybody</td></tr>\n");
		}
		else {
			r.append("<td>\n");
			r.append("<table><tr>");
			if (groups != null && groups.size() > 0) {
				r.append("<td><i>GROUPS:</i><br>\n");
				for (int i = 0; i < groups.size(); i++) {
					r.append(((String) groups.get(i)) + "<br>");
				}
				r.append("</td>\n");
			}
			if (users != null && users.size() > 0) {
				r.append("<td><i>USERS:</i><br>\n");
				for (int i = 0; i < users.size(); i++) {
					r.append(((String) users.get(i)) + "<br>");
				}
				r.append("</td>\n");
			}
			r.append("</tr></table></td></tr>\n");
		}

		long timeVal = getLifetime();
		int timeUnit = 0;
		if (timeVal % (24 * 60) == 0) {
			timeUnit = 2;
			timeVal /= 24 * 60;
		}
		else if (timeVal % 60 == 0) {
			timeUnit = 1;
			timeVal /= 60;
		}

		r
				.append("<tr><td bgcolor=\"#999999\">Display for</td><td>"
						+ timeVal + " " + TIMEUNITS[timeUnit] + " from "
						+ Helper.longToDateTimeSeparated(m_fileTime)
						+ "</td></tr>\n");
		s3 = getContent();
		if (s3 == null)
			s3 = "";
		r
				.append("<tr><td bgcolor=\"#999999\">Content</td><td><table border=1><tr><td>"
						+ s3 + "</td></tr></table></td></tr>\n");

		Set notifiedB = getNotifiedUsers();
		if (!notifiedB.isEmpty()) {
			r
					.append("<tr><td bgcolor=\"#999999\">Notified users</td><td><table>");

			String[] notified = (String[]) notifiedB
					.toArray(new String[0]);
			Arrays.sort(notified);
			// Four users per row. For example, 6 users give 2 rows, and the second row is padded
			// with 2 empty cells.
			for (int i = 0; 4 * i < notified.length; i++) {
				r.append("<tr>");
				for (int j = 0; j < 4; j++) {
					int n2 = 4 * i + j;
					if (n2 >= notified.length) {
						r.append("<td>&nbsp;</td>");
					}
					else {
						String nn2 = notified[n2];
						Long time = whenNotified(nn2);
						if (time == null)
							r.append("<td>&nbsp;</td>");
						else
							r.append("<td><b>" + nn2 + "</b>: "
									+ Helper.longToDateTimeSeparated(time
											.longValue()) + "</td>");
					}
				}
				r.append("</tr>");
			}

			r.append("</table></td></tr>\n");
		}

		r.append("<tr><td align=center colspan=2>"
				+ "<a href=\"JavaScript:history.back()\">"
				+ Button.getJsButton(session, "Back", "") + "</a>"
				+ "</td></tr>\n");
		r.append("</table>\n");

		return r.toString();
	}

	/**
	 * @return A set of users that have been notified
	 */
	public Set<String> getNotifiedUsers() {
		Iterator keys = m_ackProps.keySet().iterator();
		Set<String> ret = new HashSet<String>();

		while (keys.hasNext()) {
			String s = (String) keys.next();
			if (s.startsWith(NOTIFIEDPREFIX)) {
				ret.add(s.substring(NOTIFIEDPREFIX.length()));
			}
		}

		return ret;
	}

	/**
	 * Acknowledges the message for the given user
	 * 
	 * @param user
	 *            The user that has acknowledged the message
	 */
	public void doAcknowledge(String user) {
		// The key prefix equals NOTIFIEDPREFIX, and the value is the time in millis as a decimal
		// string.
		m_ackProps.setProperty("notified_" + user, System.currentTimeMillis()
				+ "");
	}

	/**
	 * Clears the acknowledgement for the given user
	 * 
	 * @param user
	 *            The user
	 */
	public void clearAcknowledge(String user) {
		m_ackProps.remove(NOTIFIEDPREFIX + user);
	}

	/**
	 * @param user
	 *            The user to test
	 * @return The time when the message has been acknowledged by the given user
	 *         or null if it hasn't been
	 */
	public Long whenNotified(String user) {
		if (!m_ackProps.containsKey("notified_" + user))
			return null;

		try {
			// An unparsable timestamp counts as not acknowledged.
			return new Long(m_ackProps.getProperty("notified_" + user));
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @param session
	 *            The session object (for getJsButton)
	 * @return The message content in HTML format where the acknowledgement
	 *         button links to the acknowledge page
	 */
	public String getMessageHTML(IMSession session) {
		StringBuffer r = new StringBuffer(1024);

		r
				.append("<table width=\"100%\" border=1 cellpadding=2 cellspacing=0><tr><td bgcolor=\"#ff0000\">\n");
		r
				.append("<table width=\"100%\" border=0 cellpadding=0 cellspacing=0><tr><td bgcolor=\"#cccccc\">\n");
		r.append(getContent());
		r.append("\n</td></tr><tr><td bgcolor=\"#cccccc\" align=right>");
		r.append("<a href=\"JavaScript:jsPopup('/main/acknowledge.jsp?"
				+ "cMessage" + "=" + Helper.URLEncode(m_messageName)
				+ "','',true,true);\">" + Button.getJsButton(session, "OK", "")
				+ "</a>&nbsp;&nbsp;");
		r.append("</td></tr></table>");
		r.append("</td></tr></table>");

		return r.toString();
	}

	public static String getPlainMessageHTML(String content) {
		// 125 is a capacity hint for the fixed markup around the content.
		StringBuffer r = new StringBuffer(125 + content.length());
		r
				.append("<table width=\"100%\" border=1 cellpadding=0 cellspacing=0><tr><td bgcolor=\"#cccccc\">\n");
		r.append(content);
		r.append("\n</td></tr></table>");
		return r.toString();
	}
}
