/*
 * Base class for field filters that render HTML form inputs and turn submitted parameters back
 * into a filter string. It holds the checkbox codes, labels and signs that subclasses share, and
 * reads two table colours once when the class is initialised. It also builds the onfocus script
 * that unticks a field's other checkboxes. Calling input or process on a plain IMFilter throws, so
 * subclasses override both.
 */
package mellevex.filters;

import mellevex.tables.TableProperties;

import java.util.Map;
import java.util.Properties;

public class IMFilter
{
	protected static final String SEARCHCONTAINSCB		= "srcScoCB";
	protected static final String SEARCHNOTCONTAINSCB	= "srcSncCB";
	protected static final String SEARCHISCB	= "srcSisCB";
	protected static final String SEARCHISNOTCB= "srcSinCB";
	protected static final String SELECTISCB				= "selCB";
	protected static final String SELECTISNOTCB			= "selNOT";

	protected static final String SEARCHCONTAINS			= "contains";
	protected static final String SEARCHNOTCONTAINS		= "does not contain";
	protected static final String SEARCHIS				= "is";
	protected static final String SEARCHISNOT 			= "is not";

	/**
	 * CBNAMES and CBSIGNS line up by index with the first four CBCODES entries, so index 2 pairs
	 * the label "is", an empty sign and the code srcSisCB.
	 */
	public static final String[] CBNAMES = new String[] { SEARCHCONTAINS, SEARCHNOTCONTAINS, SEARCHIS,SEARCHISNOT };
	public static final String[] CBSIGNS = new String[] { "~",                "!~",                 "",    "!"      };
	/**
	 * Even indices hold the positive forms and odd indices their negations. getCBonFocusPart and
	 * the person-name box rely on this and skip odd indices when negation is not offered.
	 */
	protected static final String[] CBCODES = new String[]
	{
		SEARCHCONTAINSCB, SEARCHNOTCONTAINSCB, SEARCHISCB,SEARCHISNOTCB,SELECTISCB,SELECTISNOTCB
	};
	static {
		TableProperties tabProps = new TableProperties();
		colEditRow = tabProps.getColor("FieldEditRow");
		colEditData = tabProps.getColor("FieldEditData");
	}

		static String colEditRow;
		static String colEditData;

	/* builds an onfocus handler that unchecks all other checkboxes of the field */
	protected static String getCBonFocusPart(
			String fieldName, String currentCode, boolean okSelect, boolean okSearch, boolean okSearchNeg)
	{
		StringBuffer ret = new StringBuffer(512);
		ret.append(" onfocus=\"");
		boolean empty = true;
		// Search codes occupy indices 0-3 and select codes 4-5, so the flags pick the range.
		// Example: with okSearch true, okSelect false, okSearchNeg false and currentCode srcSisCB,
		// only index 0 is appended, giving onfocus="fXsrcScoCB.checked=false;" for field X.
		for (int i = (okSearch)?0:4, to = okSelect?6:4; i < to; i++)
		{
			if (!okSearchNeg && (i & 1) == 1) continue;
			String iCode = CBCODES[i];
			if (!iCode.equals(currentCode))
				{ ret.append("f"+fieldName+iCode+".checked=false;"); empty = false; }
		}
		// When there is no other checkbox to untick, the method returns an empty string rather
		// than an empty onfocus attribute.
		if (empty) return "";
		ret.append("\""); // closing "
		return ret.toString();
	}

	protected int m_filterMode;

	public IMFilter(int filterMode)
	{
		m_filterMode = filterMode;
	}

	public String input(String fieldName, String formFieldName, String filterStr, Properties props)
	{
		throw new RuntimeException("this shouldn't have happened :[");
	}

	public String process(String fieldName, Map<String,String[]> params, Properties props)
	{
		throw new RuntimeException("this shouldn't have happened :[");
	}

	public static final int FILTER_MODE_NORMAL		= 0; 
	public static final int FILTER_MODE_QR			= -20; 

}
