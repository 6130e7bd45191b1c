/*
 * Waits one minute, then releases the study locks named in the session's "cLocks" request values
 * and calls BatchApproveToolbox.abortUnlocking with the session id. Before unlocking, a missing
 * user id is reloaded from the session table, and that user's rights from the access table. Each
 * study id is passed to IMLock.lockStudy with the "Unlock" action.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMLock;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

class UnlockTask implements Runnable
{
	private IMSession m_is;

	public UnlockTask(IMSession is)
	{
		m_is = is;
	}

	//unlock studies of m_is._sid
	public void doUnlocking()
	{
		Helper.DEBUG("UnlockTask.doUnlocking", "unlocking");
		String[] temps = m_is.imRequest.getVals("cLocks");
		temps = (temps != null && temps.length > 0) ? temps : new String[0];
		String[] ids = new String[temps.length];
		String id;
		for (int i = 0; i < ids.length; i++)
		{
			// Only the first item of each decoded entry is used, and an "r_" prefix is dropped, so
			// "r_123" becomes "123".
			id = (String) Helper.decomposeEncodedList(temps[i]).get(0);
			ids[i] = id.startsWith("r_") ? id.substring(2) : id;
		}
		if (m_is.regID == null || m_is.regID.length() == 0) //reload user id and rights of the session if they are missing
		{
			try
			{
				java.sql.Connection con = IMEnv.getDB();
				String query = "SELECT USERID FROM " + IMEnv.getEnv("SESSIONTBL") + " WHERE SID=?";
				PreparedStatement st = con.prepareStatement(query);
				st.setString(1, String.valueOf(m_is._sid));
				ResultSet rs = st.executeQuery();
				// With no session row, regID stays empty and regRights is left unchanged.
				if (rs.next())
				{
					m_is.regID = rs.getString("USERID");
					rs.close();
					query = "SELECT RIGHTS FROM " + IMEnv.getEnv("ACCESSTBL") + " WHERE ID=?";
					st = con.prepareStatement(query);
					st.setString(1, m_is.regID);
					rs = st.executeQuery();
					m_is.regRights = rs.next() ? rs.getString("RIGHTS") : "";
				}
			}
			catch (SQLException e)
			{
				// A database error still lets unlocking proceed, with regID "-" and empty rights.
				m_is.regID = "-";
				m_is.regRights = "";
			}
		}
		if (ids != null && ids.length > 0) for (int i = 0; i < ids.length; i++)
		{
			Helper.DEBUG("UnlockTask.doUnlocking", "unlocking " + ids[i]);
			Helper.DEBUG("UnlockTask.doUnlocking", "returned " + IMLock.lockStudy(m_is, ids[i], "Unlock", new Properties()));
		}
	}

	public void run()
	{
		Helper.DEBUG("UnlockTask.run", "started");
		try
		{
			Thread.sleep(60000);
		}
		catch (InterruptedException e)
		{
			// An interrupt during the wait skips both unlocking and abortUnlocking.
			Helper.DEBUG("UnlockTask.run", "interrupted");
			return;
		}
		doUnlocking();
		BatchApproveToolbox.abortUnlocking(m_is._sid);
	}
}
