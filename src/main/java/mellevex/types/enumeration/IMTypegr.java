/*
 * Offers the IDs of the group table named by the GROUPSTBL environment setting as an enumerated
 * type. Each call to input or enumValues re-reads the IDs from the database into GROUPS before
 * using them. input renders them as an HTML select list with the matching value preselected.
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class IMTypegr extends IMTypeEnum
{

	/**
	 * Group IDs in the order the query returned them. The array is replaced only after the whole
	 * result set has been read, so a query that fails leaves it as it was.
	 */
	private String[] GROUPS;

	/**
	 * Errors are logged, not thrown. The result set and statement are each closed in their own
	 * try, so a failing close still lets the other one run.
	 */
	private void fillGroups()
	{
		PreparedStatement ppst = null;
		ResultSet rset = null;
		try
		{
			String quer = "SELECT ID FROM " + IMEnv.getEnv("GROUPSTBL");
			ppst =
				IMEnv.getDB().prepareStatement(quer);
			rset = ppst.executeQuery();
			List<String> groups = new ArrayList<String>();
			while (rset.next())
			{
				groups.add(rset.getString("ID"));
			}
			GROUPS = groups.toArray(new String[0]);
		} catch (Exception ex)
		{
			Helper.DEBUG(
				"IMTypegr.input",
				Helper.throwable2String(ex));
		} finally
		{
			try
			{
				if (rset != null)
					rset.close();
			} catch (Exception ex)
			{
			}
			try
			{
				if (ppst != null)
					ppst.close();
			} catch (Exception ex)
			{
			}
		}
	}

	public String input(
		String colID,
		String value,
		boolean forSearch,
		IMSession session,
		Properties reportProperties)
		throws IOException
	{
		fillGroups();
		StringBuffer buf = new StringBuffer();

		// The select is named after the column plus "_g", so column "A" posts its choice as A_g.
		buf.append("<SELECT name=\"").append(colID).append("_g\">\n");

		for (int i = 0; i < GROUPS.length; ++i)
		{
			String selected = value.equals(GROUPS[i]) ? " SELECTED" : "";

			buf
				.append("  <OPTION value=\"")
				.append(GROUPS[i])
				.append("\"")
				.append(selected)
				.append(">")
				.append(Helper.htmlEncode(GROUPS[i], true))
				.append("\n");
		}
		buf.append("</SELECT>");
		return buf.toString();
	}

	public String convertInput(Properties monstrResult)
	{
		// Joins every property value with no separator, in whatever order propertyNames yields
		// them, since Properties keeps no sort order.
		Enumeration ennn = monstrResult.propertyNames();
		StringBuffer buf = new StringBuffer();
		while (ennn.hasMoreElements())
			buf.append(monstrResult.getProperty((String) ennn.nextElement()));
		return buf.toString();
	}

	public String[] enumValues()
	{
		fillGroups();
		return GROUPS;
	}

}
