/*
 * Prepares and launches a merge of several studies for a worklist page. The constructor builds a
 * worklist table descriptor filtered to the given study UIDs. checkAccessList and checkMerge
 * gather per-study problems (foreign ownership, existing locks, read-only state, order entries)
 * into one shared Properties map, which printTable hands to the merge action and
 * getNumberOfProblemStudies counts. doMerge locks every study as the system user, writes a
 * properties file and starts an external merge script, unlocking all studies if any step throws.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.imtables.MergeAction;
import mellevex.imtables.WorklistProperties;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.Action;
import mellevex.tables.ActionCell;
import mellevex.tables.Column;
import mellevex.tables.FieldManager;
import mellevex.tables.SimpleHeader;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TitleTopCell;
import mellevex.tables.TopCell;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class MergeStudies
{
	
	/**
	 * Shared formatter used to turn a lock owner value into display text for lock messages.
	 */
	static IMTypePN m_typePN = new IMTypePN ();

	Vector<String> m_studies;
	IMSession m_imSession;
	FieldManager m_fieldManager;
	WorklistResult m_result;
	TableDescriptor m_tableDescriptor;
	String m_errorMessage = "";
	/**
	 * Maps each study UID to its accumulated HTML problem text, each message ending in <BR>;
	 * checkMerge may also add a "HasOrder" key, which size() counts like a study.
	 */
	Properties m_studyProblem = new Properties ();

	public MergeStudies (Vector<String> studies, IMSession imSession)
	{
		m_studies = studies;
		m_imSession = imSession;
		m_tableDescriptor = new TableDescriptor ("/cases/index.jsp", false, false, false, false);
		String tables[] =
		{
			IMEnv.getEnv("STUDYTBL"),
			IMEnv.getEnv("OBJECTTBL")
		};					
		m_fieldManager = new IMSQLFieldManager (IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), tables);
		m_tableDescriptor.setFieldManager (m_fieldManager);
		// Joins the UIDs with ';', e.g. studies A and B give ";A;B", and substring(1) below yields
		// "A;B"; an empty study list makes that substring throw.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_studies.size(); i++)
		{
			String studyUID = (String)m_studies.elementAt (i);
			sb.append (';').append (studyUID);
		}
		
		Properties props = new Properties ();
		props.setProperty ("SYUI", sb.substring (1));
		WorklistTableParams tableParams = new WorklistTableParams (m_imSession, m_imSession.regID, false);
		tableParams.setDefaults ("/cases/index.jsp", m_imSession);
		tableParams.setFilters(props);
		m_tableDescriptor.setTableParams(tableParams);
		m_result = new WorklistResult (m_tableDescriptor, true);
		m_tableDescriptor.setResult (m_result);
	}
	
	public String getErrorMessage ()
	{
		return (m_errorMessage); 
	} 

	void checkLockedStudies() throws SQLException, IMException
	{
		// Ownership is checked only when TARGETTBL has at least one row of TYPE 'C' or 'P'.
		boolean isDCViewer = true;
		
		PreparedStatement checkStmt = IMEnv.getDB ().prepareStatement ("select HOST from "+IMEnv.getEnv("TARGETTBL")+" where TYPE='C' or TYPE='P'");
		try
		{
			ResultSet results = checkStmt.executeQuery ();
			isDCViewer = results.next ();
			results.close ();
		}
		finally
		{
			checkStmt.close ();
		}

		for (String studyUID : m_studies)
		{
			if (isDCViewer)
			{
				StoreState ss = new StoreState (studyUID);
				ss.load ();
				String studyOwner = ss.getAttribute ("StudyOwner", "no");
				// Any StudyOwner value other than "yes", including the default "no", marks the
				// study as foreign and skips the lock check for it.
				if (!"yes".equals (studyOwner))
				{
					String studyProblem = m_studyProblem.getProperty (studyUID, "");
					m_studyProblem.setProperty (studyUID, studyProblem + "Study is owned by another dotcom server<BR>");
					continue;
				}
			}
			Properties prop = new Properties ();
			// "IsLocked" only queries the lock; an "OK" reply is taken to mean someone holds it,
			// and the owner and age are added to the problem text.
			IMLock.lockStudy (m_imSession, studyUID, "IsLocked", prop);
			if ("OK".equals (prop.getProperty("IMLock")))
			{
				String owner = prop.getProperty ("IMLockOwner");
				String age = prop.getProperty ("IMLockAge");
				String lockOwnerName = owner == null? "unknown user" : m_typePN.displayOrdinaryText (owner);
				String ageStr = ReportToolbox.getLockAgeMessage (age);
				// Drops the first four characters of the age message and trims the rest behind one
				// space; messages of four characters or fewer are kept whole.
				if (ageStr.length () > 4)
					ageStr = " " + ageStr.substring (4).trim ();
				String oldMessage = m_studyProblem.getProperty (studyUID, "");
				m_studyProblem.setProperty (studyUID, oldMessage + "Study is locked by "+lockOwnerName+ageStr+"<BR>");
			}
		}
	}
	
	public boolean checkAccessList()
	{
		boolean ok = true;
		for (Iterator<String> it=m_studies.iterator(); it.hasNext();)
		{
			String studyUID = it.next();
			if (!m_result.isInAccessList (studyUID))
				ok = false;
		}
		m_errorMessage = ok? "" : "You have no right to merge some studies";
		return (ok);
	}

	/**
	 * Sorts the studies by MAINST, negative into orders and all others into main, appending to the
	 * caller's vectors. It returns true if any order was found and returns false without a query
	 * when there are no studies.
	 */
	boolean hasOrders (Vector<String> orders, Vector<String> main) throws SQLException
	{
		StringBuffer sb = new StringBuffer ();
		for (String studyUID : m_studies)
			sb.append (",?");
		if (sb.length () == 0)
			return (false);

		String q = "select STYIUID, MAINST from " + IMEnv.getEnv ("STUDYTBL") + " where STYIUID IN ("+sb.substring (1)+")";
		PreparedStatement stmt = IMEnv.getDB ().prepareStatement (q);
		try
		{
			int index = 1;
			for (String studyUID : m_studies)
				stmt.setString (index++, studyUID);
			ResultSet results = stmt.executeQuery ();
			try
			{
				while (results.next ())
				{
					String styIUID = results.getString ("STYIUID");
					int mainst = results.getInt ("MAINST");
					if (mainst < 0)
						orders.add (styIUID);
					else
						main.add (styIUID);
				}
			}
			finally
			{
				results.close ();
			}
		}
		finally
		{
			stmt.close ();
		}
		return (!orders.isEmpty ());
	}

	/**
	 * Returns true only when no problem at all was recorded; earlier results from checkAccessList
	 * are not part of this map.
	 */
	public boolean checkMerge (Vector<String> orders, Vector<String> main) throws SQLException, IMException
	{
		checkLockedStudies ();
		for (String studyUID : m_studies)
			try
			{
				EditToolbox.isStudyEditable (studyUID, "", "");
			}
			catch (IMGeneralException ex)
			{
				String oldProblem = m_studyProblem.getProperty (studyUID, "");
				m_studyProblem.setProperty (studyUID, oldProblem + "Study is read-only<BR>");
			}
		if (hasOrders (orders, main))
			m_studyProblem.setProperty ("HasOrder", "true");
		
		return (m_studyProblem.isEmpty ());
	}
	
	/**
	 * Runs the unlocks under the "#SYSTEM#" identity and restores the user's regID in finally,
	 * even if an unlock throws.
	 */
	void systemUnlockStudies ()
	{
		String userID = m_imSession.regID;
		m_imSession.regID = "#SYSTEM#";
		try
		{
		for (String studyUID : m_studies)
		{
			Properties prop = new Properties ();
			IMLock.lockStudy (m_imSession, studyUID, "Unlock", prop);
		}
		}
		finally
		{
			m_imSession.regID = userID;
		}
	}
	
	/**
	 * Takes each lock in "Break" mode as "#SYSTEM#". A null or non-OK reply throws, and the catch
	 * turns it into false, leaving studies locked so far held until doMerge unlocks them. Because
	 * every Throwable is caught, the regID restore below is always reached.
	 */
	boolean systemLockStudies ()
	{
		boolean result = false;
		String userID = m_imSession.regID;
		m_imSession.regID = "#SYSTEM#";
		try
		{
			for (String studyUID : m_studies)
			{
				Properties prop = new Properties ();
				String r = IMLock.lockStudy (m_imSession, studyUID, "Break", prop);
				if (r == null || !"OK".equals (prop.getProperty ("IMLock")))
					throw (new Throwable ());
			}
			result = true;
		}
		catch (Throwable ex)
		{
		}
		m_imSession.regID = userID;
		return (result);
	}

	public boolean doMerge ()
	{
		try
		{
			IMProperties props = new IMProperties ();
			// Builds a space-separated UID list; substring(1) later removes the leading space.
			String studies = "";
			for (Iterator<String> it = m_studies.iterator (); it.hasNext ();)
			{
				studies += " "+it.next ();
			}
			if (!systemLockStudies ())
				throw (new Throwable ("One of the studies could not be locked"));
			props.setProperty ("Studies", studies.substring (1));
			props.setProperty ("PrimaryStudy", m_imSession.request.getParameter ("cPrimary"));
			// Only the exact request value "true" keeps reports; a missing parameter gives false.
			boolean keepReports = "true".equals (m_imSession.request.getParameter ("cKeepReports"));
			props.setProperty ("KeepReports", ""+keepReports);
			// Time in milliseconds plus the counter keeps concurrent merges from sharing one file.
			String propsFile = IMEnv.getEnv ("TMP")+"/merge."+System.currentTimeMillis ()+"."+Helper.getCounter();
			props.recWrite (propsFile);
			String[] cmd = new String[2], env = new String[2];
			cmd[0] = IMEnv.getEnv ("CASES_HOME")+"/merge.sh";
			cmd[1] = propsFile;
			// With an env array the script gets only these two variables; LOG_USER gets the user's
			// own regID because systemLockStudies has already restored it.
			env[0] = "HOME="+IMEnv.getEnv ("HOME");
			env[1] = "LOG_USER="+m_imSession.regID;
			// exec does not wait, so true means the script was started, not that the merge
			// finished.
			Runtime.getRuntime ().exec (cmd, env);
			return (true);
		}
		catch (Throwable ex)
		{
			// Unlocks every study, including ones never locked, and reports the thrown message,
			// such as the lock failure text.
			systemUnlockStudies ();
			m_errorMessage = ex.getMessage ();
			return (false);
		}
	} 

	/**
	 * Installs fresh table properties and puts a "Primary Study" action column first, whose
	 * MergeAction receives the collected problems, the chosen primary and the keep-reports flag.
	 */
	public void printTable (String primary, boolean keepReports, String regID) throws IOException, IMException
	{
		WorklistProperties tableProperties = new WorklistProperties ();
		m_tableDescriptor.setTableProperties(tableProperties);
		Action[] actions = new Action []
		{
			new MergeAction (tableProperties, primary, m_studyProblem, keepReports, regID)
		};
		Column column = new Column (new SimpleHeader("Primary Study"), new ActionCell("SYUI", actions), "SYUI");
		m_tableDescriptor.addExtraColumn ("_FIRST", column);
		TopCell[] topCells =
		{
			new TitleTopCell (tableProperties, "Merge Studies")
		};
		m_tableDescriptor.setTopCells(topCells);
		m_imSession.out.println ();
		Table table = new Table (m_tableDescriptor);
		table.printTableTop (m_imSession);
		table.printTableWithoutPageNavigation (m_imSession);
	}

	/**
	 * Counts map entries, so the "HasOrder" key adds one to the result.
	 */
	public int getNumberOfProblemStudies ()
	{
		return (m_studyProblem.size ());
	}
}
