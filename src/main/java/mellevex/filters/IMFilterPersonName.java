/*
 * Renders and reads back the person-name filter for one form field. input builds a table row with
 * personNameBox: search-mode checkboxes plus five text boxes for prefix, first, middle initial,
 * last and suffix. When the field has options, the row also gets a select box from IMFilterSelect.
 * process turns the submitted boxes back into a pnfilter string through IMFilterPNString. Display
 * order (pr, fr, mi, la, su) and storage order (la, fr, mi, pr, su) differ only by swapping the
 * prefix and last-name positions. Legacy filter strings, and submissions without the last-name
 * box, go to a filter obtained from IMType.
 */
package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;
import mellevex.util.ValTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/******************************************************************************
*
* IMFilterPersonName - a parsed filter
*
******************************************************************************/
public class IMFilterPersonName extends IMFilter
{
	private static Properties ID2NAME_MAP = new Properties();
	static {
		ID2NAME_MAP.put("pr","Pref");
		ID2NAME_MAP.put("fr","First");
		ID2NAME_MAP.put("mi","MI");
		ID2NAME_MAP.put("la","Last");
		ID2NAME_MAP.put("su","Suf");
	}
	private static String[] PART_ID_LIST =
			new String[] {
				"pr", "fr", "mi", "la", "su"};
	/**
	 * Storage order, used for the IMFilterPNString segments and for the parameter names process
	 * reads. It swaps indices 0 and 3 relative to PART_ID_LIST.
	 */
	private static String[] DBPART_ID_LIST =
			new String[] {
				"la", "fr", "mi", "pr", "su"};

	public static String getNamePartId (int idx)
	{
		if (idx >= PART_ID_LIST.length || idx < 0)
			throw new RuntimeException(
				"IMFilterPersonName.getNamePartId called with invalid parameter: "
					+ idx);
		return PART_ID_LIST[idx];
	}

	public static String getNamePartIdDB (int idx)
	{
		if (idx >= PART_ID_LIST.length || idx < 0)
			throw new RuntimeException(
				"IMFilterPersonName.getNamePartIdDB called with invalid parameter: "
					+ idx);
		return DBPART_ID_LIST[idx];
	}

	public static String getNamePartName (int idx)
		{ return ID2NAME_MAP.getProperty(getNamePartId(idx)); }

	public static String getNamePartNameDB (int idx)
		{ return ID2NAME_MAP.getProperty(getNamePartIdDB(idx)); }

	static String personNameBox (
			String fieldName, String filterString, boolean okSelect, int filterMode)
	{
		if (filterString == null) filterString = "";
		IMFilterPNString ianf = new IMFilterPNString();
		try
		{
			// A string that fails to parse is retried wrapped in double quotes. If that also
			// fails, the box shows whatever the filter holds after the failed attempt.
			ianf.parseFilterString(filterString);
		}
		catch(IMException e)
		{
			try
			{
				ianf.parseFilterString("\""+filterString+"\"");
			}
			catch(IMException e2) {}
		}
		boolean okSearch = true;
		if (filterMode == FILTER_MODE_QR) okSearch = false;
		// Script shared by the five text boxes. Focusing one while no search checkbox is ticked
		// ticks "contains" and, with okSelect, unticks the select checkboxes. In QR mode only the
		// "contains" and "is" boxes are tested, because the negated ones are not rendered there.
		String cbsFocusCode =
			" onFocus=\"if(!f"+fieldName+SEARCHCONTAINSCB+".checked && "
			+ (okSearch? ("!f"+fieldName+SEARCHNOTCONTAINSCB+".checked && "):"")
			+ (okSearch? ("!f"+fieldName+SEARCHISNOTCB+".checked && "):"")
			+ "!f"+fieldName+SEARCHISCB+".checked) {\n"
			+ "  f"+fieldName+SEARCHCONTAINSCB+".checked=true;\n";
		if (okSelect) cbsFocusCode += 
			"  f"+fieldName+SELECTISCB+".checked=false;\n"
			+ (okSearch? ("  f"+fieldName+SELECTISNOTCB+".checked=false;\n"):"");
		cbsFocusCode += "}\"";
		StringBuffer ret = new StringBuffer(4096);
		ret.append("<table border=0>\n");
		ret.append("<tr><td nowrap>\n");
		// The value is compared with the checkbox index x to decide which box starts ticked. A
		// string not in pnfilter form gets -1, so no box is ticked.
		int cbsChecked = ianf.getStatusCode();
		if (!IMFilterPNString.isFilterPNStyle(filterString))
			cbsChecked = -1;
		// QR mode skips the odd, negated checkboxes. After index 1 a new cell starts, so
		// contains/does not contain share one column and is/is not the next.
		for (int x = 0; x < 4; x++)
		{
			if (!okSearch && ((x & 1) == 1))
				continue;
			ret.append(
				"<INPUT type=checkbox name=\"f"+fieldName+CBCODES[x]+"\""
					+ ((x==cbsChecked)?" CHECKED":"")
					+ getCBonFocusPart(fieldName, CBCODES[x], okSelect, true, okSearch)
					+ ">"
					+ CBNAMES[x]
					+ "<br>\n");
			if (x == 1) ret.append("</td><td nowrap>\n");
		}
		for (int idx = 0; idx < 5; idx++)
		{
			ret.append("</td><td nowrap>");
			String idesc = ID2NAME_MAP.getProperty(PART_ID_LIST[idx]);
			// Prefix, middle initial and suffix get a narrow box limited to four characters; first
			// and last names get a wider one.
			int size = (idx == 0 || idx==2 || idx == 4)?4:0;
			StringBuffer value = new StringBuffer("");
			// display order differs from storage order: "pr" and "la" are swapped
			int firtBsegIdx = idx;
			// Display index 0 (pr) reads storage segment 3, and display index 3 (la) reads segment
			// 0. The other three indices are the same in both orders.
			if (firtBsegIdx==0 || firtBsegIdx==3) firtBsegIdx=3-firtBsegIdx;
			IMFilterStringPart[] natszok = ianf.getFilterStringParts(firtBsegIdx);
			for (int i = 0; i < natszok.length; i++)
			{
				if (value.length() > 0) value.append(";");
				value.append(natszok[i].getContent(false,false));
			}
			value = new StringBuffer(
				Helper.htmlEncode(value.toString()));
			ret.append(
				idesc+":<br>" +
				"<INPUT type=text name=\"f"+fieldName+"pn"+PART_ID_LIST[idx]+"\" "+
						"value=\""+value+"\""+ cbsFocusCode + "\"" +
						((size==4) ? " size=\"3\" maxlength=\"4\"" : " size=\"12\"") +
						">&nbsp;\n");
		}
		ret.append("</td></tr></table>\n");
		return ret.toString();
	}

	private final IMFilter m_legacyFilter;
	private final boolean m_buseLegacy;

	public IMFilterPersonName (int filterMode)
	{
		super(filterMode);
		m_legacyFilter = IMType.getTypeFor("").getFilter(filterMode);
		// Legacy mode is on when UsePersonNameFilter is "false", which is also the value used when
		// the setting is absent.
		m_buseLegacy = "false".equals(
			IMEnv.getConfigProperty(IMEnv.GUI_CONF,
					"UsePersonNameFilter", "false"));
	}

	public boolean isLegacy (String filterString)
	{
		// A null filter string follows the configuration. A non-null one is legacy exactly when it
		// is not in pnfilter form.
		return (filterString == null && m_buseLegacy)
			|| (filterString != null && !IMFilterPNString.isFilterPNStyle(filterString));
	}

	public String input(String fieldName, String formFieldName,
			String filterString, Properties props)
	{
		if (isLegacy(filterString))
		{
			return m_legacyFilter.input(fieldName, formFieldName, filterString, props);
		}
		String title = Helper.htmlEncode(props.getProperty("UIName"), true);
		StringBuffer ret = new StringBuffer(
			"\n<TR>\n");
		ret.append("<TD bgcolor=\""+colEditRow+"\">&nbsp;&nbsp;"+title+" </TD>\n  ");
		// Options are offered only outside QR mode and only when props has OptionsCounter. Without
		// them, the name-box cell spans three columns.
		boolean okSelect = (m_filterMode != FILTER_MODE_QR)
			&& props.containsKey("OptionsCounter");
		ret.append("<TD bgcolor=\""+colEditData+"\" "+( okSelect?"":"colspan=3 ")+"nowrap>\n  ");
		
		ret.append(
			IMFilterPersonName.personNameBox(
				fieldName, filterString, okSelect, m_filterMode)
			+ "</TD>\n");

		if (okSelect)
		{
			ret.append("<td align=\"center\" bgcolor=\"#ffffff\" width=\"20\"><i>or</i></td>\n");
			
			int optionscount = ((m_filterMode == FILTER_MODE_QR) ? 2:4);
			String[] cbNames = new String[ optionscount ];
			for (int count = 0; count < optionscount; count++)
				cbNames[count] = "f"+fieldName+CBCODES[count * ((m_filterMode == FILTER_MODE_QR) ? 2:1)];
			
			List ianfList = null;
			// init with ianfList
			if (filterString != null && !IMFilterPNString.isFilterPNStyle(filterString)) {
				ianfList = new ArrayList();
				IMFilterString ianf = new IMFilterString();
				try {
					ianf.parseFilterString(filterString);
					IMFilterStringPart[] natszok = ianf.getFilterStringParts();
					if (natszok.length > 0)
					{
						ianfList.add(
							(ianf.isNegated() ? "!" : "") +
							natszok[0].getContent(true,false));
						for (int x = 1; x < natszok.length; x++)
							{ ianfList.add(natszok[x].getContent(true,false)); }
					}
				}
				catch (IMException e) {
					IMStringTokenizer it = new IMStringTokenizer(filterString, ';');
					while (it.hasMoreTokens()) {
						String s = it.nextToken();
						ianfList.add(s);
					}
				} finally {
					ianf = null;
				}
				
			}

			String cntS = props.getProperty("OptionsCounter");
			int optrows = 0;
			// An OptionsCounter that is not an integer leaves zero options. Options are read from
			// Option_0 up to Option_(n-1), each defaulting to empty.
			try { optrows = Integer.parseInt(cntS); } catch (Throwable ignore) {};
			String[] options = new String[optrows];
			for (int n = 0; n < optrows; n++)
				{ options[n] = props.getProperty("Option_"+(n),""); }

			ret.append("<td bgcolor=\""+colEditData+"\">"+
					IMFilterSelect.selectBox(
							fieldName, formFieldName, options, ianfList, m_filterMode, cbNames) + "</td>");
		}

		ret.append("</TR>\n");
		return ret.toString();
	}

	public String process(
			String fieldName, Map<String,String[]> params, Properties props)
	{
		// The last-name box (fXpnla for field X) marks a submission from personNameBox; without
		// it, the legacy filter handles the parameters.
		if (!params.containsKey("f"+fieldName+"pn"+DBPART_ID_LIST[0]))
		{
			return m_legacyFilter.process(fieldName, params, props);
		}
		boolean okCB = params.containsKey("f"+fieldName+SEARCHCONTAINSCB);
		boolean okCBnc = params.containsKey("f"+fieldName+SEARCHNOTCONTAINSCB);
		boolean okCBis = params.containsKey("f"+fieldName+SEARCHISCB);
		boolean okCBinc = params.containsKey("f"+fieldName+SEARCHISNOTCB);
		String ret = "";
		// With no search checkbox ticked, the result comes from IMFilterSelect.process2 instead.
		if (!okCB && !okCBnc && !okCBis && !okCBinc)
		{
			Helper.DEBUG("IMFilterPersonName.process",
				"select style, redirecting to IMFilterSelect");
			ret = IMFilterSelect.process2(fieldName, params, props);
			Helper.DEBUG("IMFilterPersonName.process",
				"returning "+ret);
			return ret;
		}
		Helper.DEBUG("IMFilterPersonName.process", "search style");
		ret = "";
		IMFilterPNString ianf = new IMFilterPNString();
		// "does not contain" and "is not" negate the whole filter, while "is" and "is not" make it
		// strict. With only "is not" ticked, the string starts <pnfilter!>.
		ianf.setNegated(okCBnc || okCBinc);
		ianf.setStrict(okCBis || okCBinc);
		for (int x = 0; x < 5; x++)
		{
			// Segment x is read from the box named by the storage id, so segment 0 takes the
			// last-name box. Each ';'-separated token becomes one part.
			String[] ss = (String[])params.get("f"+fieldName+"pn"+DBPART_ID_LIST[x]);
			String s = ss[0];
			ValTokenizer st = new ValTokenizer(s, ';', false);
			while (st.hasMoreTokens())
			{
				IMFilterStringPart fsp = new IMFilterStringPart(ianf);
				fsp.setContent(st.nextToken());
				ianf.addFilterStringPart(x, fsp);
			}
		}
		ret = ianf.generateFilterString();
		return ret;
	}
}
