/*
 * Static helpers behind the user and group admin pages, covering form parsing, database writes,
 * calls to external scripts and deletion. saveUser and saveGroup walk request parameters with the
 * qe_, qs_, qi_, qo_ and qn_ prefixes. They map each field through the Dcfields table to a column
 * and value representation, keep only changed values, and pass them as Properties to changeUser or
 * changeGroup. Those build an INSERT or UPDATE on the tables named by ACCESSTBL or GROUPSTBL, run
 * the proliferate script for the ID and record before/after state through IMAdminLogger. Deletion
 * removes the owner's folders via FolderToolbox, runs a delete script and logs only on exit code
 * zero.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMUserAdminException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.PasswordManager;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * a class of static routines for MelleVex Admin
 */
public class IMAdminToolbox
{
	protected final static boolean DEBUG = true;
	/**
	 * Shared logger for the class: DEBUG writes through it at priority 7 and folder-deletion
	 * failures are reported at priority 3; its facility is read from the LOG_FACILITY environment
	 * entry.
	 */
	protected static Syslog m_logger =
		new Syslog(
			"IMAdminToolbox",
			0,
			IMEnv.getEnv("LOG_FACILITY"));

	static Syslog m_operLogger = null;

	static
	{
		// Created in the static initializer, so it exists before any static method runs; unlike
		// m_logger its facility comes from LOG_OPER_FACILITY.
		m_operLogger =
			new Syslog(
				"IMAdminToolBox",
				0,
				IMEnv.getEnv("LOG_OPER_FACILITY"));
	}

	/**
	 * Sends the message at syslog priority 7, the debug level, through m_logger.
	 */
	protected static void DEBUG(String message)
	{
		m_logger.syslog(7, message);
	}

	/**
	* returns a Properties from the IMSession using gived prefix
	* @param sess the session contains the properties to be extracted.
	* @param prefix the prefix which precedes the property names in the session
	* @return a its name says.
	*/
	public static Properties makeProp(IMSession sess, String prefix)
	{
		Properties ret = new Properties();
		// The prefix is cut off each matching key, e.g. prefix "qi_0010_" with parameter
		// "qi_0010_year" yields the property "year".
		int prefixLen = prefix.length();
		Enumeration e = sess.request.getParameterNames();

		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			if (key.startsWith(prefix))
			{
				String[] arr = sess.request.getParameterValues(key);
				// All values of a multi-valued parameter are joined with no separator, e.g.
				// ["a","b"] gives "ab"; a null value array gives "".
				String value = "";
				if (arr != null)
				{
					for (int i = 0; i < arr.length; i++)
					{
						value += arr[i];
					}
				}
				ret.setProperty(key.substring(prefixLen), value);
			} //end if
		} //end while
		return ret;
	}

	/**
	 * Returns true when at least one row of the given table has this ID; it is used for both the
	 * access table and the groups table. Any SQLException becomes an IMUserAdminException with a
	 * fixed message.
	 */
	public static boolean existUser(String sStrID, String sStrTable)
		throws IMUserAdminException
	{
		int nCnt = 0;
		boolean bRetVal = false;
		try
		{
			String sQueryUser =
				"SELECT * FROM " + sStrTable + " WHERE ID='" + sStrID + "'";

			PreparedStatement statementUser =
				IMEnv.getDB().prepareStatement(sQueryUser);
			ResultSet rsCrID = statementUser.executeQuery();
			bRetVal = rsCrID.next();
			rsCrID.close();
		}
		catch (java.sql.SQLException sqle)
		{
			throw new IMUserAdminException(
				"An error occured while checking if the user ID already exists.");
		}

		return bRetVal;
	}

	/**
	 * Returns the AGROUP column of the user's row in the access table, or null when no row matches
	 * or the query fails, the failure being written through Helper.DEBUG.
	 */
	static public String getUserGroup(String id)
	{
		try
		{
			String sql =
				"SELECT AGROUP FROM "
					+ IMEnv.getEnv("ACCESSTBL")
					+ " WHERE ID='"
					+ id
					+ "'";

			PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
			ResultSet result = ps.executeQuery();

			if (result.next())
				return result.getString("AGROUP");
			return null;
		}
		catch (SQLException e)
		{
			Helper.DEBUG(
				"IMAdminToolbox.getUserGroup",
				Helper.throwable2String(e));
			return null;
		}
	}

	/**
	* Check if a new user can be made (according to the license).
	* will throw IMUserAdminEx if there are more users then allowed
	*/
	public static void checkNewUserLicense(IMSession sess)
		throws SQLException, IMUserAdminException
	{
		// The licensed user count comes from the session variable CTUserCount, while the current
		// count is a COUNT(*) over the access table.
		String licencedUsers =
			(String) sess.sessionVariables.getProperty("CTUserCount");
		//number of users in the system
		String sql = "select COUNT(*) from " + IMEnv.getEnv("ACCESSTBL");
		PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		rs.next();
		String numUsers = rs.getString("COUNT(*)");
		rs.close();

		// A missing or non-numeric licence value leaves 0, and 0 turns the limit check below off.
		int licInt = 0;
		try
		{
			licInt = Integer.parseInt(licencedUsers);
		}
		catch (Throwable t)
		{
		}

		// A count that cannot be parsed stays 0, which never trips the limit.
		int usrInt = 0;
		try
		{
			usrInt = Integer.parseInt(numUsers);
		}
		catch (Throwable t)
		{
		}

		// Throws when the system is already at or over the limit: with a licence of 10 and 10
		// existing users, the new one would be the 11th, so it is refused.
		if (licInt != 0 && licInt <= usrInt)
		{ //throw and exception if the licence is exceed.
			throw new IMUserAdminException(
				"You have a license for only "
					+ licencedUsers
					+ " users on your system!");
		}
	}

	/**
	* saves the data for a group which has been parsed in the session.
	*/
	public static void saveGroup(IMSession sess)
		throws IMUserAdminException, java.sql.SQLException
	{
		Properties props = new Properties();
		String crID = sess.request.getParameter("cID");
		String groupNid = sess.request.getParameter("qn_ID");
		// A qn_ID parameter marks a group being created; otherwise cID names the existing group
		// being edited.
		boolean isNew = groupNid != null;
		String groupId = isNew ? groupNid : crID;
		props.setProperty("ID", groupId);
		String note = sess.request.getParameter("qn_NOTE");
		if (note != null)
			props.setProperty("Note", note);
		String errors = "";
		Enumeration e = sess.request.getParameterNames();

		//parse the data
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			// Each qe_ parameter is one editable field; its suffix is either a field tag or a
			// column ID wrapped in brackets.
			if (key.startsWith("qe_"))
			{
				DEBUG("processing " + key);

				String oldKey = key.substring("qe_".length());
				String qry = null;
				String lookup = null;
				if (oldKey.startsWith("["))
				{ //unknown tag
					// A bracketed suffix such as "[17]" is stripped to "17" and looked up by COLID
					// instead of by tag.
					lookup = oldKey.substring(1, oldKey.length() - 1);
					qry =
						"SELECT UINAME,DBNAME,VR from Dcfields where COLID=?";
				}
				else
				{
					lookup = oldKey;
					qry =
						"SELECT UINAME,DBNAME,VR from Dcfields where DICOMTAG=?";
				}
				String ui = null, db = null, vr = null;
				// Lookup failures are swallowed, leaving ui, db and vr null for this field.
				try
				{
					PreparedStatement ps = IMEnv.getDB().prepareStatement(qry);
					ps.setString(1, lookup);
					ResultSet rs = ps.executeQuery();
					if (rs.next())
					{
						ui = rs.getString("UINAME");
						db = rs.getString("DBNAME");
						vr = rs.getString("VR");
					}
					rs.close();
				}
				catch (Throwable t)
				{
				}

				String newVal = sess.request.getParameter(key);
				// A qs_ selection for the same field overrides the typed qe_ value unless the
				// selection is "[-]".
				String qs = sess.request.getParameter("qs_" + oldKey);
				if (qs != null)
				{
					if (!"[-]".equals(qs))
					{
						newVal = qs;
					}
				}
				// "[-]" means the value is assembled from the qi_<field>_ sub-parameters and
				// converted by the IMType for the field's VR. Conversion errors are collected
				// rather than thrown, so every failing field is reported in one message.
				if ("[-]".equals(newVal))
				{
					Properties p = makeProp(sess, "qi_" + oldKey + "_");
					IMType iType = IMType.getTypeFor(vr);
					try
					{
						newVal = iType.convertInput(p);
					}
					catch (IMException imEx)
					{
						errors += ui + ": " + imEx.getMessage();
						DEBUG(
							"ui:"
								+ ui
								+ " imEx.getMessage():"
								+ imEx.getMessage());
					}
				}

				String oldVal = sess.request.getParameter("qo_" + oldKey);
				// For the RIGHTS column the '@' and 'X' flags are stripped from the submitted
				// value; changeGroup decides afterwards whether '@' is put back.
				if ("RIGHTS".equals(db) && newVal != null)
				{
					if (newVal.indexOf("@") != -1)
					{
						newVal = Helper.replace(newVal, "@", "");
					}
					if (newVal.indexOf("X") != -1)
					{
						newVal = Helper.replace(newVal, "X", "");
					}
				}

				// Only values that differ from the qo_ original are kept, keyed by database column
				// name rather than by form field.
				if (!newVal.equals(oldVal))
					props.setProperty(db, newVal);

			} //end if
		} //end while

		// Conversion errors abort here, before anything is written.
		if (!"".equals(errors))
		{
			throw new IMUserAdminException(errors);
		}

		changeGroup(sess, props, isNew);

		proliferateGroup(groupId, false);
	}

	/**
	* saves the data for a user which has been parsed in the session.
	*/
	public static void saveUser(IMSession sess)
		throws IMUserAdminException, java.sql.SQLException
	{
		// User counterpart of saveGroup; qn_ID marks a new user and cID names an existing one.
		Properties props = new Properties();
		String crID = sess.request.getParameter("cID");
		String userNid = sess.request.getParameter("qn_ID");
		boolean isNew = userNid != null;
		String userId = isNew ? userNid : crID;
		props.setProperty("ID", userId);
		String pass1 = sess.request.getParameter("qn_PW1");
		String pass2 = sess.request.getParameter("qn_PW2");
		// A new user submitted with both password fields empty gets the ID followed by "1" as
		// password (e.g. "jdoe" gets "jdoe1"), and the changePWD request attribute tells the page
		// which case applied.
		if (isNew && "".equals(pass1) && "".equals(pass2))
		{
			//set default password "xxxx1"
			pass1 = userId + "1";
			pass2 = pass1;
			//notify the page that default password was assigned
			sess.request.setAttribute("changePWD", "yes");
		}
		else
			sess.request.setAttribute("changePWD", "no");

		// Any failure in the strength check, whatever its type, is rethrown as
		// IMUserAdminException carrying the checker's message.
		if (pass1 != null)
		{
			//check the strength of new password
			try
			{
				PasswordToolbox.checkNewPassword(pass1);
			}
			catch (Throwable t)
			{
				throw new IMUserAdminException(t.getMessage());
			}
			//password is ok
			props.setProperty("PASSWD", pass1);
		}
		String note = sess.request.getParameter("qn_NOTE");
		if (note != null)
			props.setProperty("Note", note);
		// password validations
		if (isNew)
		{ //a new user is being added
			// For a new user the two passwords must always match; for an existing user they are
			// compared only when a new password was sent.
			if (!pass1.equals(pass2))
			{
				throw new IMUserAdminException(
					"The second password typed doesn't match the first one.");
			}
		}
		else
		{ //an old user is being changed
			if (pass1 != null)
			{ //new password is being set
				if (!pass1.equals(pass2))
				{
					throw new IMUserAdminException(
						"The second password typed doesn't match the first one.");
				}
			}
		}

		// Same field-parsing loop as in saveGroup, except that RIGHTS values are not stripped of
		// '@' or 'X' here.
		String errors = "";
		Enumeration e = sess.request.getParameterNames();

		//parse the data
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			if (key.startsWith("qe_"))
			{
				DEBUG("processing " + key);

				String oldKey = key.substring("qe_".length());
				String qry = null;
				String lookup = null;
				if (oldKey.startsWith("["))
				{ //unknown tag
					lookup = oldKey.substring(1, oldKey.length() - 1);
					qry =
						"SELECT UINAME,DBNAME,VR from Dcfields where COLID=?";
				}
				else
				{
					lookup = oldKey;
					qry =
						"SELECT UINAME,DBNAME,VR from Dcfields where DICOMTAG=?";
				}
				String ui = null, db = null, vr = null;
				try
				{
					PreparedStatement ps = IMEnv.getDB().prepareStatement(qry);
					ps.setString(1, lookup);
					ResultSet rs = ps.executeQuery();
					if (rs.next())
					{
						ui = rs.getString("UINAME");
						db = rs.getString("DBNAME");
						vr = rs.getString("VR");
					}
					rs.close();
				}
				catch (Throwable t)
				{
				}

				String newVal = sess.request.getParameter(key);
				String qs = sess.request.getParameter("qs_" + oldKey);
				if (qs != null)
				{
					if (!"[-]".equals(qs))
					{
						newVal = qs;
					}
				}
				if ("[-]".equals(newVal))
				{
					Properties p = makeProp(sess, "qi_" + oldKey + "_");
					IMType iType = IMType.getTypeFor(vr);
					try
					{
						newVal = iType.convertInput(p);
					}
					catch (IMException imEx)
					{
						errors += ui + ": " + imEx.getMessage();
						DEBUG(
							"ui:"
								+ ui
								+ " imEx.getMessage():"
								+ imEx.getMessage());
					}
				}

				String oldVal = sess.request.getParameter("qo_" + oldKey);
				if (!newVal.equals(oldVal))
					props.setProperty(db, newVal);

			} //end if
		} //end while

		if (!"".equals(errors))
		{
			throw new IMUserAdminException(errors);
		}

		// The cTempID parameter, when present, names an existing user directory to copy for the
		// new account.
		changeUser(sess, props, isNew, sess.request.getParameter("cTempID"));

		// The password form is handed to PasswordManager only after the account row has been
		// written.
		new PasswordManager(userId).processForm(sess.request);

		proliferateUser(userId, false);
	}

	/**
	*creates or changes the group with the given data
	*@param props properties handling group data. only certain fields are valid
	*@param isNew boolean flag indicating if a new group should be made
	*/
	public static void changeGroup(
		IMSession sess,
		Properties props,
		boolean isNew)
		throws IMUserAdminException, java.sql.SQLException
	{

		// The ID property is mandatory for both creation and editing; a null or empty ID stops
		// before any logging or database work.
		String groupId = props.getProperty("ID");
		//bail if we dont know who to change
		if (groupId == null || groupId.equals(""))
		{
			throw new IMUserAdminException("Group ID is missing!");
		}

		// The logger snapshots the group's state before any change so writeLog can record the
		// difference; the third argument marks a group rather than a user.
		IMAdminLogger imal = new IMAdminLogger(sess.regID, groupId, true);
		imal.setOldState();

		//you can't set the ID of a group
		props.remove("ID");

		// Note is removed from the properties so the column loop does not treat it as a column; it
		// is written to a file further down.
		String qQueryNote = props.getProperty("Note");
		props.remove("Note");

		String qQueryGroup = "";
		String gQueryGroupFields = "";
		String gQueryGroupValues = "";

		if (isNew)
		{ //a new group is being added
			// The allowed-character check runs before spaces become underscores, so "my group" is
			// accepted and stored as "my_group", and uniqueness is checked on the converted form.
			if (!Helper.containsOnly(groupId, "0..9a..zA..Z _."))
				throw new IMUserAdminException(
					"The ID may contain only letters, numbers, spaces, dots(\".\"), and underscore(\"_\").");
			groupId = groupId.replace(' ', '_');
			if (existUser(groupId, IMEnv.getEnv("GROUPSTBL")))
				throw new IMUserAdminException(
					"Make sure that the ID is unique.");
			// Field and value lists are built with a leading comma on every item; the first comma
			// is cut off just before the INSERT is assembled.
			gQueryGroupFields = gQueryGroupFields + ",ID,VERSION";
			gQueryGroupValues = gQueryGroupValues + ",'" + groupId + "',0";
		}

		String rights = "";
		// Every remaining property key is a column name; Dcfields is queried by DBNAME to learn
		// the value representation that decides quoting.
		for (Enumeration e = props.keys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();

			DEBUG("Processing: " + key);

			String vr;
			String query =
				"SELECT UINAME, DBNAME, VR from Dcfields where DBNAME='"
					+ key
					+ "'";

			String db = null;
			vr = null;
			try
			{
				PreparedStatement statement =
					IMEnv.getDB().prepareStatement(query);
				ResultSet rs = statement.executeQuery();
				if (rs.next())
				{
					db = rs.getString("DBNAME");
					vr = rs.getString("VR");
				}
				rs.close();
			}
			catch (Throwable t)
			{
				DEBUG(Helper.throwable2String(t));
				// Only a failing query skips the key; the key is then left out of the statement.
				continue; //unknown key ignored
			}

			String val = (String) props.getProperty(key);
			// An administrator whose own rights hold neither '@' nor 'X' cannot change the '@'
			// flag. For a new group, or a group that has no '@' now, it is removed; for one that
			// has it, it is kept by appending. E.g. stored "AB@", submitted "AB" gives "AB@".
			if ("RIGHTS".equals(key))
			{ //without '@' or 'X' rights the '@' flag can be neither granted nor removed
				if (sess.regRights.indexOf("@") == -1
					&& sess.regRights.indexOf("X") == -1)
				{
					if (isNew
						|| getRightsForGroup(groupId).indexOf("@") == -1)
					{
						val = Helper.replace(val, "@", "");
					}
					else if (val.indexOf("@") == -1)
					{
						val = val + "@";
					}
				}
			}

			if ("RIGHTS".equals(key))
			{
				// The final RIGHTS value is kept for pushing to members below.
				rights = val;
			}

			//in order not to mess the mysql up, the following values are escaped.
			String dbVal = null;
			// Backslashes are doubled before quotes are escaped so the backslash added for a quote
			// is not doubled again, e.g. it's becomes it\'s.
			dbVal = Helper.replace(val, "\\", "\\\\");
			dbVal = Helper.replace(dbVal, "'", "\\'");
			Helper.replace(dbVal, "\"", "\\\""); //should work without it.

			//values of these VRs are written without quotes
			String q = ":US:";
			String q1 = "";
			if (-1 != ("" + q).indexOf(":" + vr + ":")
				&& dbVal.matches("-?[0-9]+(\\.[0-9]+)?"))
			{
				q1 = "";
			}
			else
			{
				q1 = "'";
			}

			if (isNew)
			{
				gQueryGroupFields = gQueryGroupFields + "," + db;
				gQueryGroupValues =
					gQueryGroupValues + "," + q1 + dbVal + q1;
			}
			else
			{
				qQueryGroup = qQueryGroup + "," + db + "=" + q1 + dbVal + q1;
			}

		} //end while
		// The leading comma is cut and the version is bumped, e.g. ",RIGHTS='AB'" becomes
		// "RIGHTS='AB',VERSION=VERSION+1".
		String qr = "";
		if (!"".equals(qQueryGroup))
		{
			qr += qQueryGroup;
			qr += ",VERSION=VERSION+1";
			qQueryGroup = qr.substring(1);
		}

		// An UPDATE runs when any column changed; otherwise an INSERT runs when the group is new.
		// An existing group with no changed columns skips both.
		if (!"".equals(qQueryGroup))
		{
			try
			{
				qQueryGroup =
					"update "
						+ IMEnv.getEnv("GROUPSTBL")
						+ " set "
						+ qQueryGroup
						+ " where ID=?";
				PreparedStatement statement =
					IMEnv.getDB().prepareStatement(qQueryGroup);
				statement.setString(1, groupId);
				statement.executeUpdate();
				//update member rights if group rights has changed
				if (props.getProperty("RIGHTS") != null)
				{
					qQueryGroup =
						"UPDATE "
							+ IMEnv.getEnv("ACCESSTBL")
							+ " SET RIGHTS = ?"
							+ " WHERE AGROUP=? AND RIGHTS LIKE 'g%'";
					statement = IMEnv.getDB().prepareStatement(qQueryGroup);
					statement.setString(1, "g" + rights);
					statement.setString(2, groupId);
					statement.executeUpdate();
				}
			}
			catch (java.lang.Throwable sqle)
			{
				// Any failure in the update, including the member update, is reported with one
				// fixed message.
				throw new IMUserAdminException(
					"An error occured while saving group data.");
			}
		}
		else if (!"".equals(gQueryGroupFields))
		{
			try
			{
				gQueryGroupFields = gQueryGroupFields.substring(1);
				gQueryGroupValues = gQueryGroupValues.substring(1);

				qQueryGroup =
					"insert into "
						+ IMEnv.getEnv("GROUPSTBL")
						+ " ("
						+ gQueryGroupFields
						+ ") VALUES ("
						+ gQueryGroupValues
						+ ")";
				PreparedStatement statement =
					IMEnv.getDB().prepareStatement(qQueryGroup);
				statement.executeUpdate();
				//make directory
				new File(IMEnv.getEnv("USERS_DATA") + "/#" + groupId).mkdir();
			}
			catch (java.lang.Throwable sqle)
			{
				throw new IMUserAdminException(
					"An error occured while saving the group data. \n"
						+ Helper.throwable2String(sqle));
			}

		}
		// The note goes to groupnote.txt in the group directory, which is created first if it is
		// absent, e.g. when only the note changed.
		if (qQueryNote != null)
		{
			try
			{
				File f = new File(IMEnv.getEnv("USERS_DATA") + "/#" + groupId);
				if (!f.isDirectory())
					f.mkdir();
				Helper.writeTextFile(
					IMEnv.getEnv("USERS_DATA")
						+ "/#"
						+ groupId
						+ "/groupnote.txt",
					qQueryNote);
			}
			catch (java.lang.Throwable e)
			{
				throw new IMUserAdminException("Writing group note failed");
			}
		}

		// If the script fails, the exception propagates and the after-state is never logged.
		proliferateGroup(groupId, false);

		imal.setNewState();
		imal.writeLog();
	}

	/**
	*creates or changes the user with the given data
	*@param props properties handling user data. only certain fields are valid
	*@param isNew boolean flag indicating if a new user should be made
	*/
	public static void changeUser(
		IMSession sess,
		Properties props,
		boolean isNew,
		String templateID)
		throws IMUserAdminException, java.sql.SQLException
	{
		// User counterpart of changeGroup, with password, licence, template and group-rights
		// handling added.
		String userId = props.getProperty("ID");
		//bail if we dont know who to change
		if (userId == null || userId.equals(""))
		{
			throw new IMUserAdminException("User ID is missing!");
		}

		//you can't set the ID of a user
		props.remove("ID");

		IMAdminLogger imal = new IMAdminLogger(sess.regID, userId);
		imal.setOldState();

		// For an existing user, when only one of RIGHTS and AGROUP was submitted, the other is
		// loaded from the stored row. Both are then written together, and the group-rights lookup
		// below has a group to query.
		if (!isNew)
		{ //fill in the missing one of RIGHTS and AGROUP from the stored user
			String userRights = props.getProperty("RIGHTS");
			String usersGroup = props.getProperty("AGROUP");
			if (userRights != null && usersGroup == null)
			{
				PreparedStatement ps =
					IMEnv.getDB().prepareStatement(
						"SELECT * FROM "
							+ IMEnv.getEnv("ACCESSTBL")
							+ " WHERE ID=?");
				ps.setString(1, userId);
				ResultSet rs = ps.executeQuery();
				if (rs.next())
					props.setProperty("AGROUP", rs.getString("AGROUP"));
				rs.close();
			}
			else if (usersGroup != null && userRights == null)
			{
				PreparedStatement ps =
					IMEnv.getDB().prepareStatement(
						"SELECT * FROM "
							+ IMEnv.getEnv("ACCESSTBL")
							+ " WHERE ID=?");
				ps.setString(1, userId);
				ResultSet rs = ps.executeQuery();
				if (rs.next())
					props.setProperty("RIGHTS", rs.getString("RIGHTS"));
				rs.close();
			}
		}

		String qQueryAcc = "";
		// Note and PASSWD are taken out of the properties so the column loop skips them; the
		// password is written encoded and the note goes to a file.
		String qQueryNote = props.getProperty("Note");
		props.remove("Note");
		String password = props.getProperty("PASSWD");
		props.remove("PASSWD");
		String gQueryAccessFields = "";
		String gQueryAccessValues = "";

		if (isNew)
		{ //if user is added
			// The licence limit applies only to new users and is checked before anything is
			// written.
			checkNewUserLicense(sess); //check the lic limitation on the number of users
			if (!Helper.containsOnly(userId, "0..9a..zA..Z _."))
				throw new IMUserAdminException(
					"The ID may contain only letters, numbers, spaces, dots(\".\"), and underscore(\"_\").");
			userId = userId.replace(' ', '_');
			if (existUser(userId, IMEnv.getEnv("ACCESSTBL")))
				throw new IMUserAdminException(
					"Make sure that the ID is unique.");
			if (password == null || "".equals(password))
				throw new IMUserAdminException(
					"Authorization failure. Please, enter a password.");
			// The template ID becomes a directory name under USERS_DATA in the copy below, so it
			// may contain no '/' and may not be "." or "..".
			if (templateID != null
				&& (templateID.indexOf('/') != -1
					|| ".".equals(templateID)
					|| "..".equals(templateID)))
				throw new IMUserAdminException("Invalid template ID.");
			// New rows also get FLAG 'U' and VERSION 0, with the password stored through
			// Helper.encodePwd.
			gQueryAccessFields =
				gQueryAccessFields + ",ID,PASSWD,FLAG,VERSION";
			gQueryAccessValues =
				gQueryAccessValues
					+ ",'"
					+ userId
					+ "','"
					+ Helper.encodePwd(password)
					+ "','U',0";
		}
		else
		{
			// For an existing user an empty password leaves the stored one unchanged.
			if (password != null && password.length() > 0)
				qQueryAcc =
					qQueryAcc
						+ ",PASSWD='"
						+ Helper.encodePwd(password)
						+ "'";
		} //end-else-if-user-is-added

		for (Enumeration e = props.keys(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();

			DEBUG("processing " + key);

			String vr;
			String query =
				"SELECT UINAME,DBNAME,VR from Dcfields where DBNAME='"
					+ key
					+ "'";

			String db = null;
			vr = null;
			try
			{
				PreparedStatement statement =
					IMEnv.getDB().prepareStatement(query);
				ResultSet rs = statement.executeQuery();
				if (rs.next())
				{
					db = rs.getString("DBNAME");
					vr = rs.getString("VR");
				}
				rs.close();
			}
			catch (Throwable t)
			{
				DEBUG(Helper.throwable2String(t));
				continue; //unknown key ignored
			}

			String val = (String) props.getProperty(key);
			if ("RIGHTS".equals(key))
			{
				// Rights containing 'g' anywhere are replaced by "g" plus the current rights of
				// the user's group, e.g. group rights "RW" give "gRW". When the group row is
				// missing or has null rights, the submitted value stays.
				if (val.indexOf("g") != -1)
				{ //if group rights is set for the user
					PreparedStatement ps =
						IMEnv.getDB().prepareStatement(
							"SELECT * FROM "
								+ IMEnv.getEnv("GROUPSTBL")
								+ " WHERE ID=?");
					ps.setString(1, props.getProperty("AGROUP"));
					ResultSet rs = ps.executeQuery();

					if (rs.next() && rs.getString("RIGHTS") != null)
					{
						val = "g" + rs.getString("RIGHTS");
					}
				}
				else if (
					sess.regRights.indexOf("@") == -1
						&& sess.regRights.indexOf("X") == -1)
				{ //without '@' or 'X' rights the '@' flag can be neither granted nor removed
					// Same '@' rule as for groups, judged against the user's stored rights.
					if (isNew || getRightsForUser(userId).indexOf("@") == -1)
					{
						val = Helper.replace(val, "@", "");
					}
					else if (val.indexOf("@") == -1)
					{
						val = val + "@";
					}
				}
			}

			//in order not to mess the mysql up, the following values are escaped.
			String dbVal = null;
			dbVal = Helper.replace(val, "\\", "\\\\");
			dbVal = Helper.replace(dbVal, "'", "\\'");
			Helper.replace(dbVal, "\"", "\\\""); //should work without it.

			//values of these VRs are written without quotes
			String q = ":st:IS:iS:SL:SS:UL:US:";
			String q1 = "";
			if (-1 != ("" + q).indexOf(":" + vr + ":")
				&& dbVal.matches("-?[0-9]+(\\.[0-9]+)?"))
			{
				q1 = "";
			}
			else
			{
				q1 = "'";
			}

			if (isNew)
			{
				gQueryAccessFields = gQueryAccessFields + "," + db;
				gQueryAccessValues =
					gQueryAccessValues + "," + q1 + dbVal + q1;
			}
			else
			{
				qQueryAcc = qQueryAcc + "," + db + "=" + q1 + dbVal + q1;
			}

		} //end while
		String qr = "";
		if (!"".equals(qQueryAcc))
		{
			qr += qQueryAcc;
			qr += ",VERSION=VERSION+1";
			qQueryAcc = qr.substring(1);
		}
		// Same choice as for groups: an UPDATE when columns changed, an INSERT for a new user, and
		// neither for an unchanged existing user.
		if (!"".equals(qQueryAcc))
		{
			try
			{
				qQueryAcc =
					"update "
						+ IMEnv.getEnv("ACCESSTBL")
						+ " set "
						+ qQueryAcc
						+ " where ID=?";
				PreparedStatement statement =
					IMEnv.getDB().prepareStatement(qQueryAcc);
				statement.setString(1, userId);
				statement.executeUpdate();
			}
			catch (java.lang.Throwable sqle)
			{
				throw new IMUserAdminException(
					"An error occured while saving user data.");
			}
		}
		else if (!"".equals(gQueryAccessFields))
		{
			try
			{
				gQueryAccessFields = gQueryAccessFields.substring(1);
				gQueryAccessValues = gQueryAccessValues.substring(1);

				qQueryAcc =
					"insert into "
						+ IMEnv.getEnv("ACCESSTBL")
						+ " ("
						+ gQueryAccessFields
						+ ") VALUES ("
						+ gQueryAccessValues
						+ ")";
				PreparedStatement statement =
					IMEnv.getDB().prepareStatement(qQueryAcc);
				statement.executeUpdate();
				//make directory
				if (templateID != null)
				{
					String[] args =
						new String[] {
							"cp",
							"-R",
							IMEnv.getEnv("USERS_DATA") + "/" + templateID,
							IMEnv.getEnv("USERS_DATA") + "/" + userId };
					Helper.runCommand(args, null);
				}
				else
					new File(IMEnv.getEnv("USERS_DATA") + "/" + userId)
						.mkdir();
			}
			catch (java.lang.Throwable sqle)
			{
				throw new IMUserAdminException(
					"An error occured while saving user data. "
						+ Helper.throwable2String(sqle));
			}
		}
		// The note goes to note.txt in the user directory, and any write failure is ignored.
		if (qQueryNote != null)
		{
			try
			{
				Helper.writeTextFile(
					IMEnv.getEnv("USERS_DATA")
						+ "/"
						+ userId
						+ "/note.txt",
					qQueryNote);
			}
			catch (java.lang.Throwable e)
			{
				//silently ignore note saving
			}
		}

		// As in changeGroup, a failing script stops here before the after-state is logged.
		proliferateUser(userId, false);

		imal.setNewState();
		imal.writeLog();
	}

	/**
	 * Returns the group's RIGHTS column, or null when no group has this ID.
	 */
	static public String getRightsForGroup(String groupId)
		throws SQLException
	{
		String q =
			"select RIGHTS from "
				+ IMEnv.getEnv("GROUPSTBL")
				+ " where ID=?";

		PreparedStatement ps = IMEnv.getDB().prepareStatement(q);
		ps.setString(1, groupId);
		ResultSet rs = ps.executeQuery();
		if (rs.first())
		{
			return rs.getString("RIGHTS");
		}
		return null;
	}

	/**
	 * Returns the user's RIGHTS column from the access table, or null when no user has this ID.
	 */
	static public String getRightsForUser(String userID) throws SQLException
	{
		String qIrithm =
			"select RIGHTS from "
				+ IMEnv.getEnv("ACCESSTBL")
				+ " where ID=?";
		PreparedStatement ps = IMEnv.getDB().prepareStatement(qIrithm);
		ps.setString(1, userID);
		ResultSet rs = ps.executeQuery();
		if (rs.first())
		{
			return rs.getString("RIGHTS");
		}
		return null;
	}

	/**
	 * Runs proliferateuser.sh from IMADMIN_HOME with "-u <id>", adding "-d" for a deletion, and
	 * with HOME as the only environment entry passed. A non-zero exit code or any failure becomes
	 * an IMUserAdminException with a fixed message.
	 */
	public static void proliferateUser(String id, boolean isDelete)
		throws IMUserAdminException
	{
		try
		{
			String[] args;
			if (isDelete)
			{
				args = new String[4];
				args[0] =
					IMEnv.getEnv("IMADMIN_HOME") + "/proliferateuser.sh";
				args[1] = "-u";
				args[2] = id;
				args[3] = "-d";
			}
			else
			{
				args = new String[3];
				args[0] =
					IMEnv.getEnv("IMADMIN_HOME") + "/proliferateuser.sh";
				args[1] = "-u";
				args[2] = id;
			}

			String[] envp = new String[] { "HOME=" + IMEnv.getEnv("HOME")};

			int r = Helper.runCommandEx(args, envp).getExitCode();
			if (r != 0)
				throw new Throwable();
		}
		catch (Throwable t)
		{
			throw new IMUserAdminException(
				"An error occured while proliferating user data.");
		}
	}

	/**
	 * Group counterpart of proliferateUser, running proliferategroup.sh with "-g <id>" and the
	 * optional "-d".
	 */
	public static void proliferateGroup(String id, boolean isDelete)
		throws IMUserAdminException
	{
		try
		{
			String[] args;
			if (isDelete)
			{
				args = new String[4];
				args[0] =
					IMEnv.getEnv("IMADMIN_HOME") + "/proliferategroup.sh";
				args[1] = "-g";
				args[2] = id;
				args[3] = "-d";
			}
			else
			{
				args = new String[3];
				args[0] =
					IMEnv.getEnv("IMADMIN_HOME") + "/proliferategroup.sh";
				args[1] = "-g";
				args[2] = id;
			}

			String[] envp = new String[] { "HOME=" + IMEnv.getEnv("HOME")};

			int r = Helper.runCommandEx(args, envp).getExitCode();
			if (r != 0)
				throw new Throwable();
		}
		catch (Throwable t)
		{
			throw new IMUserAdminException(
				"An error occured while proliferating group data.");
		}
	}

	/**
	 * Deletes a group only when no user has it as AGROUP; a single member row is enough to throw.
	 */
	public static boolean deleteGroup(IMSession sess, String groupId)
		throws SQLException, IMUserAdminException
	{
		// Check whether there are any users from group given by groupId
		String query =
			"SELECT ID FROM " + IMEnv.getEnv("ACCESSTBL") + " WHERE AGROUP='"
			+ groupId + "'";

		Statement stmt = IMEnv.getDB().createStatement();
		try
		{
		ResultSet rs = stmt.executeQuery(query);

		if (rs.next())
		{ // There are.
			throw new IMUserAdminException("You cannot delete a group while it has any members!");
		}
		}
		finally
		{
			// Closing in finally also releases the statement when the members check throws.
			stmt.close();
		}

		boolean bIsGroupDeleted = false;

		// Delete all group foldes
		List	ltFolderIDs = FolderToolbox.getFolders("#"+groupId);

		for (int x = 0; x < ltFolderIDs.size(); ++x)
		{
			String szFolderID = (String) ltFolderIDs.get(x);

			try
			{
				FolderToolbox.deleteFolder(sess, szFolderID, "#"+groupId);
			}
			catch (SQLException e)
			{
				m_logger.syslog(
					3,
					"ERROR: removing folder \""+szFolderID+"\" failed due to SQLException: "+e.getMessage());

				// The first failing folder stops the deletion and returns false; folders already
				// removed stay removed and the delete script is not run.
				return false;
			}


		}


		try
		{
			String[] cmdArray = new String[3];
			String[] envp = null;

			cmdArray[0] = IMEnv.getEnv("IMADMIN_HOME") + "/deletegroup.sh";
			cmdArray[1] = "-g";
			cmdArray[2] = groupId;

			envp =
				new String[] { "HOME=" + IMEnv.getEnv("HOME")};

			// Success means the delete script exited with 0; any exception counts as failure.
			bIsGroupDeleted =
				(0 == Helper.runCommandEx(cmdArray, envp).getExitCode());
		}
		catch (Throwable t)
		{
			bIsGroupDeleted = false;
		}

		// The deletion is logged only on success.
		if (bIsGroupDeleted)
			IMAdminLogger.logDeletion(sess, groupId, true);

		return bIsGroupDeleted;
	}

	/**
	 * Same steps as deleteGroup for a single user, without a membership check; folders are owned
	 * by the plain user ID.
	 */
	public static boolean deleteUser(IMSession sess, String szUserID) throws SQLException
	{
		boolean bIsGroupDeleted = false;

		// Delete all user folders
		List	ltFolderIDs = FolderToolbox.getFolders(szUserID);

		for (int x = 0; x < ltFolderIDs.size(); ++x)
		{
			String szFolderID = (String) ltFolderIDs.get(x);

			try
			{
				FolderToolbox.deleteFolder(sess, szFolderID, szUserID);
			}
			catch (SQLException e)
			{
				m_logger.syslog(
					3,
					"ERROR: removing folder \""+szFolderID+"\" failed due to SQLException: "+e.getMessage());

				return false;
			}


		}

		try
		{
			String[] cmdArray = new String[3];
			String[] envp = null;

			cmdArray[0] = IMEnv.getEnv("IMADMIN_HOME") + "/deleteuser.sh";
			cmdArray[1] = "-u";
			cmdArray[2] = szUserID;

			envp = new String[] { "HOME="
					+ IMEnv.getEnv("HOME")};

			bIsGroupDeleted = (0 == Helper.runCommandEx(cmdArray, envp).getExitCode());
		}
		catch (Throwable t)
		{
			bIsGroupDeleted = false;
		}

		if (bIsGroupDeleted)
			IMAdminLogger.logDeletion(sess, szUserID, false);

		return bIsGroupDeleted;
	}

	/**
	 * True when the session's rights string contains 'A' anywhere.
	 */
	static public boolean bAdminRight(IMSession sess)
	{
		return -1 != sess.regRights.indexOf("A");
	}


}
