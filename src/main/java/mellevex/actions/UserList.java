/*
 * Extends a generic user list with the report actions from DcActionManager and with SQL filter
 * building. setList passes the list name to every action, and setListUserRights picks the actions
 * whose required rights occur in a rights string; the FID, name and state getters then read that
 * chosen subset in one order. rename and delete also rename or delete each action's per-list data
 * and return affected file paths, which backupArchiveList hands to proliferateFiles. For the
 * @system archive list they first write a timestamped backup file. getFilterClause and
 * getFilterClauseWithTables build a WHERE fragment, recursing into the lists a compound list names
 * and ORing their clauses.
 */
package mellevex.actions;

import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.lists.GenericUserList;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class UserList extends GenericUserList  {

	public static final String PREFETCHFILTERNAME = "prefetch";
	public static final String PREFETCHLITEFILTERNAME = "prefetch-lite";
	
	protected static final boolean DEBUG = false;
	protected static Syslog m_logger = new Syslog("UserList", 0, IMEnv.getEnv("LOG_FACILITY"));
	protected static void DEBUG(String text) { if (DEBUG) m_logger.syslog(7, text); }
	
	/**
	 * Filled once per instance; actionsDependsOnRigths stays null until setListUserRights runs.
	 */
	DcAction[] actionsAll = DcActionManager.getActions();
	DcAction[] actionsDependsOnRigths;
	
	public void setListUserRights ( String rights ) {
		Vector<DcAction> allowed = new Vector<DcAction>();
		for(int i=0; i<actionsAll.length; i++) {
			// Keeps an action when its required-rights string occurs anywhere in rights, so with
			// rights ABC an action needing B is kept, and one needing the empty string always is.
			if ( -1 != rights.indexOf(actionsAll[i].getReqRights()) )
				allowed.add(actionsAll[i]);
		}
		actionsDependsOnRigths = allowed.toArray(new DcAction[]{});
	}
	
	public void setList (String listname) {
		super.setList(listname);
		for(int i=0;i<actionsAll.length;i++) 
			actionsAll[i].setList(user, listname);
	}

	/**
	 * Returns null before setListUserRights; otherwise the FIDs in the same order as
	 * getActionsNameArray and getActionsStates.
	 */
	public String[] getActionsFIDarray() {
		if (actionsDependsOnRigths==null) return null;
		String[] res = new String[actionsDependsOnRigths.length];
		for(int i=0; i<actionsDependsOnRigths.length; i++) 
			res[i] = actionsDependsOnRigths[i].getFID();
		return res;
	}
	
	public String[] getActionsNameArray() {
		if (actionsDependsOnRigths==null) return null;
		String[] res = new String[actionsDependsOnRigths.length];
		for(int i=0; i<actionsDependsOnRigths.length; i++) 
			res[i] = actionsDependsOnRigths[i].getName();
		return res;
	}
	
	/**
	 * Produces one space-prefixed on or off per chosen action, for example " on off" for two
	 * actions.
	 */
	public String getActionsStates() {
		if (user==null || list==null)return null;
		StringBuffer states = new StringBuffer();
		for(int i=0; i<actionsDependsOnRigths.length; i++)
			states.append(
					actionsDependsOnRigths[i].isEnable() ? " on" : " off"
			);
		return states.toString();
	}

	@SuppressWarnings("unchecked")
	public List<String> rename(final String newname, final IMSession s) {
		if (list==null)return new ArrayList<String>();
		List<String> res = new ArrayList<String>();
		
		// Before the archive list is renamed, its current content is saved with a header line to a
		// backup file named by the current millisecond time.
		if ("@system".equals(user) && ".archive".equals(list)) {
			File bckDir = new File(IMEnv.getEnv("USERS_DATA")+"/@system/filters/backup");
			if (!bckDir.exists()) bckDir.mkdir();
			String content = "# this filter was removed by renaming to "+newname+" by "+s.regID+" at "+DicomSrvToolbox.getCurrentDate()+"\n";
			content += Helper.readTextFile(getListFileName());
			File backup = new File(bckDir,"backup.archive."+System.currentTimeMillis()+".deleted.rec");
			Helper.writeTextFile(backup.getAbsolutePath(), content);
			res.add(backup.getAbsolutePath());
		}
		
		res.addAll(super.rename(newname,s));
		// Only type 0 lists carry per-action data; each action's rename yields a pair of paths,
		// both added.
		if (m_type==0) for(int i=0; i<actionsAll.length; i++) {
			String[] x = actionsAll[i].rename(newname);
			if (x!=null) {
				res.add(x[0]); res.add(x[1]);
			}
		}
		return res;
	}
	
	public List<String> delete (final IMSession s, final boolean backup)
	throws IMGeneralException {
		if (list==null || user == null) return new ArrayList<String>();
		// Deletion is refused with an error naming the lists page, which is the page to return to.
		if (!isDeletable(m_type,user,list))
			throw new IMGeneralException(
			"This list cannot be deleted, because it is referenced by at least one compound list!",
			"cases/lists.jsp",
			"Delete error",
			"/cases/lists.jsp");
		Vector<String> res = new Vector<String>();
		// The backup flag controls only the archive copy; backupArchiveList passes false because
		// it writes its own copy.
		if ("@system".equals(user) && ".archive".equals(list) && backup) {
			File bckDir = new File(IMEnv.getEnv("USERS_DATA")+"/@system/filters/backup");
			if (!bckDir.exists()) bckDir.mkdir();
			String content = "# this filter was deleted by "+s.regID+" at "+DicomSrvToolbox.getCurrentDate()+"\n";
			content += Helper.readTextFile(getListFileName());
			File backup2 = new File(bckDir,"backup.archive."+System.currentTimeMillis()+".deleted.rec");
			Helper.writeTextFile(backup2.getAbsolutePath(), content);
			res.add(backup2.getAbsolutePath());
		}
		res.addAll(super.delete(s));
		// Each action's delete may return one path, which is added to the result.
		if (m_type==0) for(int i=0; i<actionsAll.length; i++) {
			
			String x = actionsAll[i].delete();
			if (x != null) {
				res.add(x);
			}
		}
		return res;
	}

	public static void backupArchiveList(final IMSession s) throws IMGeneralException {
		UserList archiveList = new UserList();
		archiveList.setUser("@system");
		archiveList.setList(".archive");
		File src = new File(archiveList.getListFileName());
		File bckDir = new File(IMEnv.getEnv("USERS_DATA")+"/@system/filters/backup");
		if (!bckDir.exists()) bckDir.mkdir();
		File backup = new File(bckDir,"backup.archive."+System.currentTimeMillis()+".created.rec");
		String cnt = "";
		if (src.exists()) {
			cnt = "# this filter was replaced by "+s.regID+" at "+DicomSrvToolbox.getCurrentDate()+"\n";
			cnt += Helper.readTextFile(src.getAbsolutePath());
			UserList.proliferateFiles(archiveList.delete(s,false));
		} else {
			cnt = "# a new filter was placed by "+s.regID+" at "+DicomSrvToolbox.getCurrentDate()+"\n";
		}
		Helper.writeTextFile(backup.getAbsolutePath(), cnt);
		UserList.proliferateFile(backup.getAbsolutePath());
	}

	/**
	 * Returns an empty string or a fragment starting with " AND ", ready to append to a WHERE
	 * clause.
	 */
	public String getFilterClause() {
		if (!exists()) return "";
		String res = "";
		
		if (isCompound()) {
			UserList fl = new UserList();
			fl.setUser(user);
			IMProperties cprop = new IMProperties();
			cprop.recRead(getListFileName());
			String clist = cprop.getProperty("cCompoundLists");
			// cCompoundLists names sublists one per line; each is resolved recursively for the
			// same user.
			StringTokenizer tok = new StringTokenizer(clist, "\n");
			while (tok.hasMoreTokens()) {
				fl.setList(tok.nextToken());
				String charfil = fl.getFilterClause();
				if (charfil.startsWith(" AND") || res.startsWith("AND "))
					charfil = charfil.substring(4).trim();
				if (charfil.length() > 0)
					res += " OR (" + charfil + ")";
			}
			// substring(3) drops the leading " OR"; sublist clauses a=1 and b=2 give " OR (a=1) OR
			// (b=2)" and then "((a=1) OR (b=2))".
			if (res.length() > 0)
				res = "(" + res.substring(3).trim() + ")";
		}
		
		// at that point res contains the filter clause
		// which has resulted from a compound list (or empty if not a compound list)
		
		String x = IMType.createFilterClause(getListFileName()).trim();
		if (x.startsWith(" AND") || x.startsWith("AND "))
			x = x.substring(4).trim();
		// The compound part and the list's own clause are joined with AND only when both are
		// non-empty.
		if (x.length() > 0 && res.length() > 0)
			x = res + " AND " + x;
		else x = res + x;
		if (x.length() > 0) x = " AND " + x;
		
		return x;
	}

	/**
	 * Like getFilterClause, but also returns the tables each clause needs, each entry prefixed
	 * with a semicolon, such as ";T1;T2". The tables are kept only when the combined clause is
	 * non-empty.
	 */
	public String[] getFilterClauseWithTables() {
		String[] res = new String[]{"",""};
		if (!exists()) return res;
		StringBuffer clause = new StringBuffer();
		StringBuffer tables = new StringBuffer();
		
		if (isCompound()) {
			UserList fl = new UserList();
			fl.setUser(user);
			IMProperties cprop = new IMProperties();
			cprop.recRead(getListFileName());
			String clist = cprop.getProperty("cCompoundLists");
			StringTokenizer tok = new StringTokenizer(clist, "\n");
			while (tok.hasMoreTokens()) {
				fl.setList(tok.nextToken());
				String[] charfil = fl.getFilterClauseWithTables();
				if (charfil[0].startsWith(" AND") || charfil[0].startsWith("AND "))
					charfil[0] = charfil[0].substring(4).trim();
				if (charfil[0].length()>0) {
					clause.append(" OR (" + charfil[0] + ")");
					// A sublist's tables are kept only when its clause is non-empty.
					tables.append(";" + charfil[1]);
				}
			}
			if (clause.length() > 0)
				clause = new StringBuffer("(" + clause.substring(3).trim() + ")");
		}
		
		// at that point clause contains the filter clause
		// which has resulted from a compound list (or empty if not a compound list)
		
		String[] x = IMType.createFilterClauseWithTables(getListFileName());
		if (x[0].startsWith(" AND") || x[0].startsWith("AND "))
			x[0] = x[0].substring(4).trim();
		if (x[0].length()>0 && clause.length()>0)
			clause.append(" AND " + x[0]);
		else clause.append(x[0]);
		// The list's own tables are appended even when its own clause is empty.
		tables.append(";" + x[1]);
		
		if (clause.length() > 0) {
			res[0] = " AND " + clause;
			res[1] = tables.toString();
		}
		
		return res;
	}


/************************
 	**** Special-Purpose methods
	************************
	**/
	public boolean isMatching(String styiuid) {
		// Reports whether the study passes this list's filter by querying it with an extra
		// condition on the study UID and checking for a first row; a null UID becomes the text
		// null.
		WorklistTableParams wtp = new WorklistTableParams(user, list, false);
		String[] TBLNAMES = new String[]{
				IMEnv.getEnv("STUDYTBL"),
				IMEnv.getEnv("OBJECTTBL"),
				""
		};
		IMFieldManager imf = new IMFieldManager(IMEnv.getEnv("FIELDSTBL"),IMEnv.getEnv("TYPESTBL"),TBLNAMES);
		// quotes are doubled so the value stays inside the SQL string literal
		WorklistResult r = new WorklistResult(imf,wtp,true," AND STYIUID='"+String.valueOf(styiuid).replace("'", "''")+"'");
		if (r.next()) return true;
		else return false;
	}
	
}
