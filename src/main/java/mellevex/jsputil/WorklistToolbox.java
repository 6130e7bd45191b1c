package mellevex.jsputil;

import mellevex.actions.UserList;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class WorklistToolbox {

	static public final String[] SQLTABLES = {"Dcstudy", "Dcobject", "CacheState"};

	/**
	 * Determines if an user is currently logged in from a specific IP address.
	 * @param userId The user ID of the caller.
	 * @param ipAddr The IP address of the computer of the caller.
	 */
	public static boolean isUserOnline(String userId, String ipAddr) throws SQLException {

		String sqlQuery = "select SIGNSTAT from "
			+ IMEnv.getEnv("SESSIONTBL")
			+ " where USERID=? and IPADDR=?";

		PreparedStatement stm = IMEnv.getDB().prepareStatement(sqlQuery);
		try {
		stm.setString(1, userId);
		stm.setString(2, ipAddr);
		// Only the first matching row counts. A SIGNSTAT starting with "Y" in any case means
		// logged in.
		ResultSet rs =  stm.executeQuery();
		// return session is in logged in state
		return (rs.first()? (rs.getString("SIGNSTAT").toUpperCase().startsWith("Y")) : false);
		} finally {
			stm.close();
		}
	}

	/**
	 * Determines if prefetching is allowed at the current time.
	 * CONF/preftime.txt - stores one timeslot per day,
	 *	or not present if prefetch is always allowed.
	 * Each day is given with 3 parameters: name, slot start, slot end.
	 * The timeslot starts and ends the given hours; prefetching is
	 * allowed only outside of it.
	 * @return boolean true if prefetch is allowed, false otherwise
	 */
	 public static boolean prefetchEnabled() {

		boolean allowed = true;
		String confName =  IMEnv.getEnv("CONF") + "/" + "preftime.txt";

		if ((new File(confName)).exists()) {

			int[] stHour = new int[7];
			int[] endHour = new int[7];
			String conf = Helper.readTextFile(confName);

			StringTokenizer tok = new StringTokenizer(conf, " \t\n");
			int i = 0;
			try {
				for ( i = 0 ; i < 7 ; i++) {
					// The first token of each day is the day name. It is skipped, so only the
					// order of the lines decides which weekday a slot belongs to.
					tok.nextToken();
					stHour[i] = Integer.parseInt(tok.nextToken());
					endHour[i] = Integer.parseInt(tok.nextToken());
				}
			} catch(Throwable t) {
				// If the file is short or a number is malformed, the day that failed and all later
				// days get 0/0, so prefetching is always allowed on them. Days parsed before the
				// failure keep their slots.
				for ( ; i < 7 ; i++) {
					stHour[i] = 0;
					endHour[i] = 0;
				}
			}
			GregorianCalendar cal = new GregorianCalendar();
			// Calendar counts Sunday as 1 and Monday as 2, so Monday maps to 0 and Sunday, at -1,
			// wraps to 6.
			int dayw =  cal.get(Calendar.DAY_OF_WEEK) - 2;	// -2 - day from Monday
			if (dayw < 0) {									// 0 - Monday, 6 - Sunday
				dayw = 6;
			}
			int hour = cal.get (Calendar.HOUR_OF_DAY);

			// Prefetching is blocked only when the start hour <= hour < the end hour. For "Mon 8
			// 18", prefetching is allowed before 08:00 and again from 18:00. A zeroed day (0 0)
			// never blocks, and with start > end no hour is blocked.
			allowed = (hour < stHour[ dayw ]) || (endHour[ dayw ] <= hour) ;
		}
		return allowed;
	}

	/**
	 * Provides information about the usage of an archive to the JSPs
	 */
	 public static boolean hasArchive() {
		try {
			return RelevantResult.hasArchive();
		} catch(Throwable t) {
			// Any failure, including errors, is reported as having no archive.
			return false;
		}
	}

	/**
	 * Provides information about whether a parent target is configured
	 */
	 public static boolean hasParent() throws SQLException {
		String sqlQuery =
		   "select AE from "
		   + IMEnv.getEnv("TARGETTBL")
		   + " where TYPE='P'";
		Statement stm = IMEnv.getDB().createStatement();
		try {
		// True when at least one parent target row exists.
		return stm.executeQuery(sqlQuery).first();
		} finally {
			stm.close();
		}
	}

	/**
	 * Pushes the studies in a given result to the user.
	 */
	private static void pushResult(IMSession session, WorklistResult result, Set<String> sessionPrefetchedStudies, String owner, Syslog syslog, boolean lite) throws IOException, IMException {

		while(result.next()) {

			// push list size limitation
			if (sessionPrefetchedStudies.size() == 500)
				break;
			// The same limits as in pushStudy are checked here so the loop stops reading rows once
			// the set is full.
			if (!lite && sessionPrefetchedStudies.size() == 40)
				break;

			pushStudy(session, owner, result.getPrefetchFieldValue("STYIUID"), result, sessionPrefetchedStudies, syslog, lite);
			if (result.isExpanded()) {
				// Expanded rows are pushed by their SYUI. UIDs already in the set are skipped in
				// pushStudy.
				SingleRowResult[] exArr = result.expandRow(session);
				for (int i=0; i<exArr.length; i++) {
					pushStudy(session, owner, exArr[i].getValue("SYUI"), exArr[i], sessionPrefetchedStudies, syslog, lite);
				}
			}
		}
	}

	/**
	 * Pushes the studies from all prefetch lists for forwarding.
	 */
	public static void pushFwdPrefLists(IMSession session, Set<String> sessionPrefetchedStudies, Syslog syslog, String target, boolean lite) throws IOException, IMException {
		List<String> verboseLists = getFwdPrefetchLists(null, target, lite);
		// Entries come in owner/list name pairs. A trailing unpaired entry is ignored.
		for (int i =0; i < verboseLists.size()/2; i++)
			pushList(session, verboseLists.get(2*i), verboseLists.get(2*i+1), sessionPrefetchedStudies, syslog, lite);
	}

	/**
	 * Pushes the studies in the prefetch list indicated by
	 * userId to the user. If there is no user specific list,
	 * the one of the users group is pushed. If there is no group
	 * specific list either, nothing happens.
	 */
	public static void pushUser(IMSession session, Set<String> sessionPrefetchedStudies, Syslog syslog, String userId, boolean lite) throws IOException, IMException {
		if(null != userId) {
			try {
				String[] verboseList = getPrefetchListFor( userId, lite );
				if (verboseList != null)
					pushList(session, verboseList[0], verboseList[1], sessionPrefetchedStudies, syslog, lite);
			} catch (SQLException e) {
				// A database error is only logged, and nothing is pushed.
				Helper.DEBUG("WorklistToolbox.pushUser", Helper.throwable2String(e));
			}
		}
	}

	/**
	 * Calculates the content of the list on the fly.
	 */
	public static synchronized WorklistResult getListContent(String owner, String listname, boolean gereqlist) {
		// Get the FieldManager the WorklistResult needs, lazy instantiating it
		if(null==FLDMAN) {
			// The method is synchronized so that this lazy initialization creates one shared field
			// manager.
			FLDMAN = new IMSQLFieldManager("Dcfields", "Dctypes", SQLTABLES);
		}
		// Assemble structures for the WorklistResult
		TableDescriptor tdesc = new TableDescriptor();
		tdesc.setFieldManager(FLDMAN);
		tdesc.setTableParams(new WorklistTableParams(owner, listname, gereqlist));
		// Create and return the WorklistResult
		return new WorklistResult(tdesc, true);
	}
	private static FieldManager FLDMAN = null;

	/**
	 * Pushes the study to the servlet response stream.
	 * @param owner user of list owner
	 * @param studyUID Study UID of the study to be pushed.
	 * @param avoidDuplicates For linking guaranteed unique study UIDs.
	 * 		MUST contain all study UIDs already pushed.
	 * @param syslog The Syslog object for logging prefetching.
	 * @param resultRow - WorklistResult for accessing prefetch fields.
	 */
	public static void pushStudy(IMSession session, String owner,
			String studyUID, Result resultRow, Set<String> avoidDuplicates, Syslog syslog, boolean lite
			) throws IOException, IMException {
		// The limits are 500 studies for lite pushes and 40 otherwise. The checks use equality,
		// which holds only because each push adds at most one UID to the set.
		if (avoidDuplicates.size() == 500)
			return;
		if (!lite && avoidDuplicates.size() == 40)
			return;

		if(!(avoidDuplicates.contains(studyUID))) {
			sendPrefetchingStudy(session, resultRow, owner, syslog);
			avoidDuplicates.add(studyUID);
		}
	}

	/**
	 * Pushes the studies in the given prefetch list to the user.
	 *
	 * @param listOwner owner of the list
	 * @param listname name of the list
	 */
	public static void pushList(IMSession session, String listOwner, String listname,
			Set<String> avoidDuplicates, Syslog syslog, boolean lite) throws IOException, IMException {
		WorklistResult wlRes = getListContent(listOwner, listname, true);

		pushResult(session,wlRes, avoidDuplicates, listOwner, syslog, lite);
	}

	/**
	 * Lists all forwarding prefetch lists of the owner to the given target site,
	 * as consecutive owner / list name pairs.
	 * @param owner the owner of the lists or null for the lists of all users,
	 * 	@system and @support
	 * @param target the target site the lists forward to
	 * @param lite false for full forwarding, true for lite prefetching
	 */
	static public List<String> getFwdPrefetchLists(String owner, final String target, final boolean lite) {
		try {
			List<String> verboseLists = new ArrayList<String>();

			if ( owner == null ) {
				try {
					String sqlAgroup = "select ID from " + IMEnv.getEnv("ACCESSTBL");
					PreparedStatement stmGroups = IMEnv.getDB().prepareStatement(sqlAgroup);
					try {
					ResultSet rsGroups = stmGroups.executeQuery();

					while ( rsGroups.next() ) {
						verboseLists.addAll( getFwdPrefetchLists(rsGroups.getString("ID"), target, lite ) );
					}
					} finally {
						stmGroups.close();
					}
					verboseLists.addAll( getFwdPrefetchLists("@system", target, lite) );
					verboseLists.addAll( getFwdPrefetchLists("@support", target, lite) );
					return verboseLists;
				} catch( SQLException e) {
					// On a database error, the pairs collected so far are returned without raising
					// an error.
					return verboseLists;
				}
			} else {
				String reqListBase = IMType.getFilterDirectoryName(0, owner);

				if ((new File(reqListBase)).exists()) {	// there exists such list

					String[] watchDirs = (new File(reqListBase)).list(new FilenameFilter() {
						public boolean accept(File f, String s) {
							return s.endsWith("." + IMEnv.getEnv("SERVERIP") + ".fwd");
						}
					});
						IMProperties propList = new IMProperties();
						for (int instns = 0; instns< watchDirs.length; instns++) {
							// analyze fwd list for those passing the required target site ID
							propList.recRead(reqListBase + "/" + watchDirs[instns] + ".cfg");
							if ( target.equalsIgnoreCase(propList.getProperty("TARGET"))	// match of target record
									 && lite == "yes".equals(propList.getProperty("PREFETCHLITE")) ) {
								String fwd = watchDirs[instns];
								// This strips the ".<SERVERIP>.fwd" suffix, so "ct.<SERVERIP>.fwd"
								// yields the list name "ct".
								int iOfSystem = fwd.lastIndexOf( "." + IMEnv.getEnv("SERVERIP") + ".fwd" ) ;
								verboseLists.add( owner );
								verboseLists.add( fwd.substring( 0 ,iOfSystem ) );
							}
						}
				}
				return verboseLists;
			}
		} catch (Throwable t) {
			// Any other failure is rethrown unchecked, so callers see only RuntimeException.
			throw new RuntimeException(Helper.throwable2String(t));
		}
	}

	/**
	 * Get the appropriate prefetch list for the query as param lite.
	 */
	static public String[] getPrefetchListFor(String userId, final boolean lite) throws SQLException {
		String groupUserId = null;

		// get appropriate group
		String sqlAgroup = "SELECT AGROUP FROM " + IMEnv.getEnv("ACCESSTBL") + " WHERE ID=?";
		PreparedStatement stmGroup = IMEnv.getDB().prepareStatement(sqlAgroup);
		try {
		stmGroup.setString(1, userId);
		ResultSet rsGroup = stmGroup.executeQuery();

		if ( rsGroup.next() )
			groupUserId = "#" + rsGroup.getString("AGROUP");		// get group, for group list search
		} finally {
			stmGroup.close();
		}

		// Lite and full prefetching use separately named lists.
		String listname = ( lite ? "prefetch-lite" : "prefetch" );

		// A user's own list takes precedence over the group list. Group owners are the AGROUP
		// value prefixed with "#".
		if((new File(UserList.getListFileName(0, userId, listname))).exists())
			return new String[] {userId, listname};
		else if ((new File(UserList.getListFileName(0, groupUserId, listname ))).exists())
			return new String[] {groupUserId, listname};
		else
			return null;
	}

	/**
	 * Sends the info about a new study to prefetch to the client.
	 */
	public static void sendPrefetchingStudy(IMSession session, Result resultRow, String owner, Syslog syslog) throws IOException, IMException {
		String flagDir = IMEnv.getEnv("TMP") + "/" + "prefflag";
		String flagNamePrefix = flagDir + "/" + session.regIP + ".";
		String remoteDirPref = new String(session.request.getRequestURI());
		// The request URI must contain "index.jsp", otherwise substring throws. "/app/index.jsp"
		// gives "/app/".
		remoteDirPref = remoteDirPref.substring(0, remoteDirPref.indexOf("index.jsp"));
		String remoteDirPrefAbs = session.httpx_host + remoteDirPref;
		String stUID = resultRow.getValue("SYUI");
		String patName = resultRow.getValue("PANM");
		String modality = resultRow.getValue("MODY");
		String nFrames = resultRow.getValue("NIMG");

		// Worklist rows carry their own prefetch fields, which take precedence over the generic
		// columns read above.
		if(resultRow instanceof WorklistResult) {	// worklist rows provide the prefetch fields
			stUID = ((WorklistResult)resultRow).getPrefetchFieldValue("STYIUID");
			patName = ((WorklistResult)resultRow).getPrefetchFieldValue("PNAME");
			modality = ((WorklistResult)resultRow).getPrefetchFieldValue("MODALITY");
			nFrames = ((WorklistResult)resultRow).getPrefetchFieldValue("N");
		}
		String imagesPath = RepositoryHandler.getLocation(RepositoryHandler.DATA, stUID) + "/";
		String cacheSQLPreQuery = "select FNAME from " + IMEnv.getEnv("OBJECTTBL") + " WHERE STYIUID=? AND IROWS<>0 AND ICOLUMNS<>0";

		// This keeps the newest modification time among the study's files with nonzero rows and
		// columns. It stays 0 when there are none or the query fails, and a missing file counts as
		// 0.
		long dateCache = 0;
		try {
			PreparedStatement stm = IMEnv.getDB().prepareStatement(cacheSQLPreQuery);
			try {
			stm.setString(1, stUID);
			ResultSet rsCachePreQuery = stm.executeQuery();

			while(rsCachePreQuery.next()) {
				long cacheTime = (new File(imagesPath + rsCachePreQuery.getString("FNAME"))).lastModified();
				if (cacheTime > dateCache)
					dateCache = cacheTime;
			}
			rsCachePreQuery.close();
			} finally {
				stm.close();
			}
		} catch (Throwable t) {}

		String selHost = RedirectToolbox.getClosestRedirectHostForStudy(session, stUID);
		String selHref = RedirectToolbox.getClosestRedirectForStudy(session, stUID);

		// ServerLocal is printed only when both a redirect host and a redirect URL were found.
		if(selHost != null) {
			boolean isLocal = RedirectToolbox.isRedirectLocalByDefault(session, selHost);
			if(selHref != null) {
				if(isLocal) {
					session.out.println("# ServerLocal: true");
				} else {
					session.out.println("# ServerLocal: false");
				}
			}
		}
		// for given URL, herpa.jsp can be found
		session.out.println("# Packed: " + remoteDirPrefAbs + "herpa.jsp?f=" + stUID + "&nImgs=" + nFrames	+ "&t=" + dateCache );

		String effRemAbsPath = ( ( selHref != null ) ? (selHref + remoteDirPref) : remoteDirPrefAbs );

		session.out.println("# StudyURL: " + effRemAbsPath
			   + "herpa.jsp?f=" + stUID	+ "&nImgs=" + nFrames + "&t=" + dateCache
			   + ( ( selHref != null ) ? ("&ParentSession=" + session.regCookie) : "")
			  );
		session.out.println("# PackedNo: " + nFrames);
		// The blank line ends this study's record in the output.
		session.out.println();

		// log each study only once per client IP
		File fSt = (new File(flagNamePrefix + stUID));
		// The flag file is keyed by client IP and study UID and is never removed here, so each
		// study is logged once per IP, even across sessions.
		if(!fSt.exists()) {
			// Spaces are replaced so that the patient name stays a single space-separated syslog
			// field. A null or empty name becomes "-".
			patName = ( ((null == patName) || "".equals(patName))? "-" : patName.replace(' ', '_') );	// syslog need
			owner = ( (owner == null) ? "-" : owner );
			syslog.syslog(6, "INFO STUDY prefetch " + owner + " - " + stUID + " " + patName + " " + modality + " " + session.regIP + " - - - - - - -");
			(new File(flagNamePrefix + stUID)).createNewFile();
		}
	}
}
