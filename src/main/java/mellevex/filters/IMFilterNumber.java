/*
 * Filters on a numeric range stored as one "low:high" string, where either side may be empty.
 * input splits that string to pre-fill an HTML table row holding an "at least" and an "at most"
 * checkbox, each with a text box. process reads the submitted form back into the same string, so
 * the two methods must be given the same field name.
 */
package mellevex.filters;

import mellevex.util.Helper;

import java.util.Map;
import java.util.Properties;

public class IMFilterNumber extends IMFilter
{
	public IMFilterNumber(int filterMode) {
	   super(filterMode);
	}
	public String input(String formname,String dumbVal, String val, Properties props)
	{
		String valLow = "";
		String valHi  = "";
		String CBLow = "";
		String CBHi = "";
		// The first colon splits the value: "5:10" gives low "5" and high "10", ":10" gives only a
		// high bound, "5:" gives only a low bound, and ":" ticks neither box.
		if (val != null && val.indexOf(':') >= 0)
		{
			int i = val.indexOf(':');
			if (i != 0)
			{
				CBLow = "CHECKED";
				valLow = val.substring(0,i);
			}
			if (!val.endsWith(":"))
			{
				CBHi = "CHECKED";
				valHi = val.substring(i+1);
			}
		}
		String title = Helper.htmlEncode(props.getProperty("UIName"), true);
		StringBuffer ret = new StringBuffer(
			"\n<TR>\n  ");

		ret.append("<TD bgcolor=#999999>&nbsp;&nbsp;").append(title).append(" </TD>\n  ");
		ret.append("<TD bgcolor=#cccccc nowrap>\n  ");

		ret.append("  <INPUT type=checkbox name=\"f").append(formname).append("numLOWcb\" ").append(CBLow).append(" > at least\n  ");
		ret.append("  <INPUT type=text name=\"f").append(formname).append("numLOWval\" value=\"");
		ret.append(Helper.htmlEncode(valLow)).append("\"  size=").append(10);
		ret.append(" maxlength=").append(10).append("\n");
		// Focusing the text box ticks its checkbox, so a typed bound counts without a separate
		// click.
		ret.append("      onFocus=\"f").append(formname).append("numLOWcb.checked=true;\" >\n  ");
		ret.append("</TD>\n  ");
		ret.append("<TD bgcolor=#ffffff width=20 align=center><I>and</I></TD>\n  ");
		ret.append("<TD bgcolor=#cccccc nowrap>\n  ");

		ret.append("  <INPUT type=checkbox name=\"f").append(formname).append("numHIcb\" ").append(CBHi).append(" > at most\n  ");
		ret.append("  <INPUT type=text name=\"f").append(formname).append("numHIval\" value=\"");
		ret.append(Helper.htmlEncode(valHi)).append("\"  size=").append(10);
		ret.append(" maxlength=").append(10).append("\n");
		ret.append("      onFocus=\"f").append(formname).append("numHIcb.checked=true;\" >\n  ");
		ret.append("</TD>\n");

		ret.append("</TR>\n");

		return ret.toString();
	}

	public String process(String fieldname,Map<String,String[]> params, Properties props)
	{
		StringBuffer ret = new StringBuffer();
		boolean low;
		boolean hi;
		String name = "f" + fieldname + "num";
		// Browsers submit only ticked checkboxes, so the presence of the key decides whether that
		// bound is used.
		if (low = params.containsKey(name + "LOWcb"))
			{ ret.append(params.get(name + "LOWval")[0]); }
		ret.append(':');
		if (hi = params.containsKey(name + "HIcb"))
			{ ret.append(params.get(name + "HIval")[0]); }
		// don't return ':'
		if (!low && !hi) return "";
		// Both boxes ticked with both boxes empty leaves just ":", which is returned as "".
		if (ret.length() == 1) return "";
		return ret.toString();
	}
}
