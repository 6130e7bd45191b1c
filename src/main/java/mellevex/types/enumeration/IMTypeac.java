/*
 * Renders an on/off column. displayText turns any value other than "on" into "off". displayField
 * turns that into a centered check or cross image, usually wrapped in a JavaScript Oper_ link
 * built from the row's LUSR and LLST values and the name of the action tied to the column.
 */
package mellevex.types.enumeration;

import mellevex.actions.DcActionManager;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

public class IMTypeac extends IMTypeEnum
{

	static String[] VALUERANGE = {"off", "on"};

	public String displayText(String value)
	{
		// Null and unknown values, such as "yes" or "ON", are shown as "off".
		return "on".equals(value) ? "on" : "off";
	}

	public String displayField(String value, String colID, Result result, Properties reportProperties, IMSession session)
	{
		String LUSR = result.getValue("LUSR");
		String userID = Helper.URLEncode(LUSR);
		String stationType = DcActionManager.getActionForColID(colID).getName();

		// Rows whose LUSR starts with '#' only show a state for the Notify station type; for any
		// other type they show n/a.
		if (LUSR != null && LUSR.startsWith("#"))
		{
			if (!stationType.equals("Notify"))
				return ("<CENTER>n/a</CENTER>");
		}
		String value_R = displayText(value);
		String fileOperIMG = "on".equals(value_R)
						? "<IMG SRC='/imadmin/art/check.gif' BORDER=none>"
						: "<IMG SRC='/imadmin/art/cross.gif' BORDER=none>";
		String imageID = Helper.encodeByRty(result.getValue("LLST"));
		String where = Helper.URLEncode("Configure " + stationType);

		// For those '#' rows, users without 'A' in regRights get the bare image with no Oper_
		// link.
		if (LUSR != null && LUSR.startsWith("#") && session.regRights.indexOf('A') == -1)
			return "<CENTER>" + fileOperIMG + "</CENTER>";
		else
			return "<CENTER><A href=\"Javascript:Oper_('" + Helper.URLEncode(userID) + "','" + imageID + "','" + where + "');\">" + fileOperIMG + "</A></CENTER>";
	}

	public String[] enumValues()
	{
		return VALUERANGE;
	}
}
