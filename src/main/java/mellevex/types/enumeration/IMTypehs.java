/*
 * Handles a state column with three stored values (-100, -30 and 5), each mapped to a label in
 * STAT_SHORT and ordered by VALUE_ORDER. input builds a select named qe_<colID>_os, and
 * convertNewValue reads that same parameter back from the request. inputField either emits a
 * script that selects the current value in a search form, or emits a hidden qo_ field holding the
 * prior value followed by the select. filterSQLClauseAND passes queries without a colon to the
 * superclass enum filter.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.number.IMTypeNumber;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypehs extends IMTypeEnum
{

	private static Properties STAT_SHORT;

    public static final int INTSTATE_NONE = -100;
	public static final int INTSTATE_CHECKEDIN = -30;
	public static final int INTSTATE_CHECKEDOUT = 5;

	/**
	 * String forms of the INTSTATE values; these are the stored values and the keys of STAT_SHORT.
	 */
	public static final String STATE_NONE = "-100";
	public static final String STATE_CHECKEDIN = "-30";
	public static final String STATE_CHECKEDOUT = "5";

	private static String[] VALUE_ORDER;

	static
	{
		STAT_SHORT = new Properties();
        STAT_SHORT.setProperty(STATE_NONE, "None");
		STAT_SHORT.setProperty(STATE_CHECKEDIN, "Checked In");
		STAT_SHORT.setProperty(STATE_CHECKEDOUT, "Checked Out");

        VALUE_ORDER = new String[] {STATE_NONE, STATE_CHECKEDIN, STATE_CHECKEDOUT};
	}

	public String displayText(String storedText)
	{
		// Null, empty and unmapped text all show as None, so "7" gives None, while " -30 " is
		// trimmed and gives Checked In.
		if (null == storedText || storedText.length() == 0)
            return "None";
		else
			return STAT_SHORT.getProperty(storedText.trim(), "None");
	}

	public String input(
		String colID,
		String currentValue,
		boolean forSearchInput,
		IMSession session,
		Properties reportProperties)
		throws IOException
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<SELECT name=\"qe_" + colID + "_os\">");
		// A user counts as admin when regRights contains 'A'. Restriction only applies to
		// non-admins, and only when the report property restricted is "true".
		boolean isAdmin = (-1 != session.regRights.indexOf('A'));
		boolean isRestricted = false;
		if (!isAdmin
			&& reportProperties != null
			&& "true".equals(reportProperties.getProperty("restricted")))
		{
			isRestricted = true;
		}

		for (int i = 0; i < VALUE_ORDER.length; i++)
		{
			String value = VALUE_ORDER[i];
			String text = STAT_SHORT.getProperty(value);
			// Unrestricted, all three options are listed. Restricted, only the current value is
			// listed, or None when currentValue is null. For example, current "5" yields just
			// Checked Out, and a value outside VALUE_ORDER yields an empty select.
			if (!isRestricted || (currentValue == null && value.equals(STATE_NONE)) || value.equals(currentValue))
			{
				String selectedStr = value.equals(currentValue) ? " SELECTED" : "";
				buf.append("  <OPTION value=\"").append(value).append("\"").append(selectedStr).append(">").append(
					Helper.htmlEncode(text, true)).append("\n");
			}
		}
		buf.append("</SELECT>");
		return buf.toString();
	}


	public String[] enumValues()
	{
		return VALUE_ORDER;
	}


	// queries containing ':' are handed to the numeric filter
	public String filterSQLClauseAND(String dbField, String userEnteredStr)
	{
		if (dbField == null || dbField.length() == 0)
			return "[ empty dbName at FilNum ]";

		if (userEnteredStr == null || userEnteredStr.length() == 0)
			return "[ empty query string at FilNum ]";

		// Plain entries such as "5" or "-30" use the superclass enum filter.
		int colonFound = userEnteredStr.indexOf(':');
		if (colonFound == -1)
			return super.filterSQLClauseAND(dbField, userEnteredStr);
		else
			return IMTypeNumber.filterSQLClauseANDNum(dbField, userEnteredStr);
	}


	public String convertNewValue(HttpServletRequest req, String colID)
		throws IMException
	{
		// Must use the same parameter name that input gives the select.
		return req.getParameter("qe_" + colID + "_os");
	}


	public String inputField(
		String htmlColID,
		String currentValue,
		Properties columnProperties,
		IMBaseFieldManager baseRecord,
		boolean forSearch,
		IMSession session)
		throws IOException
	{
		if (forSearch)
		{
			// Search mode returns JavaScript rather than HTML. It assumes a form variable f that
			// already holds the qe_ select, and sets both the matching option and the field value.
			StringBuffer script = new StringBuffer();
			script.append("for (i = 0 ; i < f.qe_").append(htmlColID).append(".options.length; i++)\n{\n");
			script
				.append("  if (f.qe_")
				.append(htmlColID)
				.append(".options[i].value == \"")
				.append(jsConvert(currentValue))
				.append("\")\n");
			script
				.append("    f.qe_")
				.append(htmlColID)
				.append(".options[i].selected = true;\n}\n");
			script
				.append("f.qe_")
				.append(htmlColID)
				.append(".value='")
				.append(jsConvert(currentValue))
				.append("';\n");
			return script.toString();
		} else
		{
			if (columnProperties != null)
			{

				// With EmptyInit only the select is returned, so no qo_ field carries the previous
				// value.
				if (columnProperties.containsKey("EmptyInit"))
				{
					return input(htmlColID, currentValue, true, session, columnProperties).toString();
				}
			}
			StringBuffer buf =
				new StringBuffer("\n<INPUT type=hidden name='qo_" + htmlColID + "' value='");
			buf
				.append(Helper.htmlEncode(currentValue))
				.append("'>\n")
				.append(input(htmlColID, currentValue, true, session, columnProperties));
			return buf.toString();
		}
	}

	public String selectField(
		String htmlColID,
		String currentValue,
		String table,
		IMBaseFieldManager baseRecord)
		throws IOException
	{
		// Returns a non-breaking space instead of a select control.
		return "&nbsp;";
	}


}
