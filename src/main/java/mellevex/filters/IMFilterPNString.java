/*
 * Holds a person-name filter as five lists of filter parts, one per name segment, and converts it
 * between a tagged string, an SQL WHERE fragment and the parsed parts. A string of the form
 * <pnfilter[!][~]>s0^s1^s2^s3^s4</pnfilter>, with parts inside a segment separated by ';', is
 * parsed into the lists and regenerated from them. Any other string goes to the IMFilterString
 * parser, and methods that test m_isSelectStyle then defer to the superclass.
 */
package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

import java.util.ArrayList;
import java.util.List;

/******************************************************************************
*
* IMFilterPNString - person name in (up to) five disjunct/partial regexp strings
*
******************************************************************************/
public class IMFilterPNString extends IMFilterString
{
// separators:		^	;	~	!
	private static final String PNFILTERPREFIX = "<pnfilter";
	private static final String PNFILTERSUFFIX = "</pnfilter>";
	/**
	 * Indexed by storage segment. IMFilterPersonName fills 0 with last name, 1 first, 2 middle
	 * initial, 3 prefix and 4 suffix. An index outside 0-4 throws ArrayIndexOutOfBoundsException.
	 */
	private List<IMFilterStringPart>[] m_pnFSPs = new List[]
	{
		new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList()
	};

	public void addFilterStringPart (
			int partIdx, IMFilterStringPart filterStringPart)
	{
		// Adding a part leaves select style and marks the filter in use; generateFilterString
		// emits nothing until the filter is in use.
		m_isSelectStyle = false;
		m_isInUse = true;
		m_pnFSPs[partIdx].add(filterStringPart);
	}

	public static boolean isFilterPNStyle (String filterString)
	{
		return filterString != null
				&& filterString.startsWith(PNFILTERPREFIX)
				&& filterString.endsWith(PNFILTERSUFFIX);
	}

	public void clear ()
	{
		super.clear();
		for (int i = 0; i < m_pnFSPs.length; i++) m_pnFSPs[i].clear();
	}

	public String generateFilterString ()
	{
		if (m_isSelectStyle) return super.generateFilterString();
		if (!m_isInUse) return "";
		// Example: a strict, non-negated filter with only "Smith" in segment 0 gives
		// <pnfilter>Smith^^^^</pnfilter>. Empty segments still get their separators. A negated,
		// non-strict filter opens with <pnfilter!~>.
		StringBuffer ret = new StringBuffer(PNFILTERPREFIX);
		if (m_isGloballyNegated) ret.append("!");
		if (!m_isGloballyStrict) ret.append("~");
		ret.append(">");

		for (int partIdx = 0; partIdx < 5; partIdx++)
		{
			StringBuffer tmp = new StringBuffer();
			for (int i = 0; i < m_pnFSPs[partIdx].size(); i++)
			{
				IMFilterStringPart fsp = (IMFilterStringPart) m_pnFSPs[partIdx].get(i);
				if (tmp.length() > 0) tmp.append(";");
				tmp.append(fsp.generateFilterStringPart());
			}
			ret.append(tmp.toString());
			if (partIdx < 4) ret.append("^");
		}
		ret.append(PNFILTERSUFFIX);
		return ret.toString();
	}

	public IMFilterStringPart[] getFilterStringParts ()
	{
		if (!m_isSelectStyle) throw new RuntimeException("what should I do?");
		return super.getFilterStringParts();
	}

	public IMFilterStringPart[] getFilterStringParts (int index)
	{
		return (IMFilterStringPart[]) m_pnFSPs[index].toArray(new IMFilterStringPart[0]);
	}

	public String getQRClause (String sqlFieldName, boolean explode)
	{
		if (!m_isSelectStyle) return "("+sqlFieldName + ") []\n";
		return super.getQRClause(sqlFieldName, explode);
	}

	public String getSQLClause (String sqlFieldName, boolean explode)
	{
		if (m_isSelectStyle) return super.getSQLClause(sqlFieldName, explode);
		StringBuffer ret = new StringBuffer(256);
		for (int i = 0; i < 5; i++)
		{
			ret.append(regexpFilterSQLClauseAND(sqlFieldName, i));
		}
		// Each non-empty segment contributes " AND (...)". Negation therefore cuts the first five
		// characters, " AND ", and wraps the rest: " AND (a) AND (b)" becomes " AND NOT ((a) AND
		// (b))". Segments combine with AND, and parts within one segment combine with OR.
		if (ret.length() == 0) return ret.toString();
		if (m_isGloballyNegated)
		{
			return " AND NOT (" + ret.toString().substring(5) + ")";
		}
		else return ret.toString();
	}

	public String regexpFilterSQLClauseAND (
			String sqlFieldName, int partIdx)
	{
		IMFilterStringPart[] natszok =
				(IMFilterStringPart[]) m_pnFSPs[partIdx].toArray(new IMFilterStringPart[0]);
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < natszok.length; i++)
		{
			if (ret.length() > 0) ret.append(" OR ");
			// The column value has four '^' appended and is matched against the regexp the part
			// builds for this segment index. A negated part uses "not rlike".
			ret.append(
					"concat(" + sqlFieldName + ",'^^^^')" +
					(natszok[i].isNegated()?" not":"") +
					" rlike " +
					natszok[i].singleFilter2Regexp(partIdx));
		}
		if (ret.length() > 0) ret.insert(0," AND (").append(")");
		return ret.toString();
	}
/******************************************************************************
*
* internal method to really parse the standard filter string
*
******************************************************************************/
	public void parseFilterString (String filterString)
		throws IMException
	{
		clear();
		if (!isFilterPNStyle(filterString))
		{
			super.parseFilterString(filterString);
			// The superclass's part list becomes segment 0 itself, so both fields refer to the
			// same list from here on.
			m_pnFSPs[0] = m_fspList;
			return;
		}
		m_isSelectStyle = false;
		filterString = filterString.substring(PNFILTERPREFIX.length());
		filterString =
				filterString.substring(0, filterString.length()-PNFILTERSUFFIX.length());
		m_isGloballyNegated = filterString.startsWith("!");
		if (m_isGloballyNegated) filterString = filterString.substring(1);

		m_isGloballyStrict = !filterString.startsWith("~");
		if (!m_isGloballyStrict) filterString = filterString.substring(1);
		// The '!' is read before the '~', mirroring the order generateFilterString writes them.
		// The character after the flags is the closing '>'.
		filterString = filterString.substring(1); // '>'

		IMStringTokenizer it = new IMStringTokenizer(filterString,'^');
		// Segments past the fifth are ignored, and missing trailing segments stay empty. Each
		// parseFilterStringPart call consumes one part and returns the rest of the segment, and
		// the loop runs until the remainder is empty.
		for (int partIdx = 0; partIdx < 5 && it.hasMoreTokens(); partIdx++)
		{
			String s = it.nextToken();
			while (s.length() > 0)
			{
				IMFilterStringPart fsp = new IMFilterStringPart(this);
				try
				{
					s = fsp.parseFilterStringPart(s);
				}
				catch (IMException e)
				{
					Helper.DEBUG("IMFilterString.parseFilterString","error: "+e.getMessage());
					throw e;
				}
				addFilterStringPart(partIdx,fsp);
			}
		}
	}

	public void setStrict (boolean isStrict)
		{	m_isGloballyStrict = isStrict; }
	public boolean isStrict () { return m_isGloballyStrict; }
}
