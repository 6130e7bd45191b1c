package mellevex.imtables;

import mellevex.tables.Result;

/* IMComparator */
/**
 * class IMComparator
 * this class holds all the methods needed to sort Result[]. 
 * It is also the base class of a specific String[] comparator (IMArrayComparator)
 * 
 */
public class IMComparator
{

	/**
	 * Stays -1 when no sortSpec is given, so the comparison loops run zero times and every pair
	 * compares as equal (0).
	 */
	int m_sortDepth;

	int[] m_sortType, m_sortIndex;

	String[] m_sortField;

	boolean[] m_isDescending;

	String[] m_fields;

	// static members
	private static final int ST_INT = 1;

	private static final int ST_FLOAT = 2;

	private static final int ST_CHAR = 3;

	StringBuffer m_debug;

	/** constructor */
	protected IMComparator(String[] sortSpec, IMFieldManager fm, String[] fields)
	{
		super();

		m_fields = fields;

		// init members from sortSpec
		m_sortDepth = -1;
		m_debug = new StringBuffer(256);
		if (null != sortSpec)
			{
				int isp;
				String sfn, svr;

				m_sortDepth = sortSpec.length;
				m_sortType = new int[m_sortDepth];
				m_sortField = new String[m_sortDepth];
				m_sortIndex = new int[m_sortDepth];
				m_isDescending = new boolean[m_sortDepth];
				for (isp = 0; isp < m_sortDepth; isp++)
					{
						final String s = sortSpec[isp];
						// Each sortSpec entry is a two-character prefix followed by the field
						// name. "d_" marks a descending level and any other prefix ascending, so
						// "d_DATE" sorts DATE descending.
						sfn = s.substring(2);

						// determine the type of the field to sort on
						svr = fm.getDbType(sfn);

						m_isDescending[isp] = s.startsWith("d_");
						m_sortField[isp] = sfn;
						// Is -1 when the field is not in m_fields. compareFieldArrays then reads
						// null for that level, because the failed array access is caught.
						m_sortIndex[isp] = getIndex(sfn);
						// Any DB type other than INT or FLOAT is compared as a case-insensitive
						// string.
						m_sortType[isp] = "INT".equals(svr) ? ST_INT
								: "FLOAT".equals(svr) ? ST_FLOAT : ST_CHAR;
						m_debug.append("" + isp + ".: " + m_sortField[isp]
								+ " " + m_sortIndex[isp] + " "
								+ m_sortType[isp] + " " + m_isDescending[isp]
								+ "\n");
					}
			}
	}

	/** obtain the index of a given field in the this.m_fields array */
	private int getIndex(String s)
	{
		int i;

		if (m_fields == null)
			return -1;

		for (i = 0; i < m_fields.length; i++)
			if (s.equals(m_fields[i]))
				return i;

		return -1;
	}

	/*
	 * method (int) compareValues(String sv1, String sv2, int iLevel)
	 * private method comparing two String values depending on the 
	 * type and direction (ascending/descending) of the field attached 
	 * to the sorting level requested (iLevel). 
	 * 
	 * returns (v1<=>v2), reversed for descending levels
	 */
	private int compareValues(String sv1, String sv2, int iLevel)
	{
		int irc = 0;
		int i1, i2;
		double d1, d2;

		// integer values comparison
		if (m_sortType[iLevel] == ST_INT)
			{
				// catch possible errors in parsing values to int
				i1 = 0;
				i2 = 0;
				// A value that does not parse counts as 0, so "abc" and null sort together with
				// "0".
				try
					{
						i1 = Integer.parseInt(sv1);
					} catch (final Throwable thr)
					{
					}
				;
				try
					{
						i2 = Integer.parseInt(sv2);
					} catch (final Throwable thr1)
					{
					}
				;

				// Descending swaps the operands rather than negating the result.
				irc = m_isDescending[iLevel] ? i2 - i1 : i1 - i2;
			}

		// floating point values comparison
		else if (m_sortType[iLevel] == ST_FLOAT)
			{
				// catch possible errors in parsing values to double
				d1 = 0;
				d2 = 0;
				try
					{
						d1 = Double.parseDouble(sv1);
					} catch (final Throwable thr)
					{
					}
				;
				try
					{
						d2 = Double.parseDouble(sv2);
					} catch (final Throwable thr1)
					{
					}
				;
				irc = m_isDescending[iLevel] ? Double.compare(d2, d1) : Double.compare(d1, d2);
			}

		// character string comparison
		else
			{
				// case insensitive compare handling null pointers
				if (sv1 != null && sv2 != null)
					irc = m_isDescending[iLevel] ? sv2.compareToIgnoreCase(sv1)
							: sv1.compareToIgnoreCase(sv2);
				else if (sv1 != null)
					irc = m_isDescending[iLevel] ? -1 : 1;
				else if (sv2 != null)
					irc = m_isDescending[iLevel] ? 1 : -1;
			}
		;

		return (irc);
	}

	/*
	 * method (int) compareFieldArrays(String[] sFields1, String[] sFields2)
	 * protected method for comparing two String arrays according to the order
	 * specified by the SortSpec passed as arg to the constructor
	 */
	protected int compareFieldArrays(String[] sFields1, String[] sFields2)
	{
		// result code (used by various branches)
		int irc = 0;
		int isp;
		String sv1, sv2;

		for (isp = 0; isp < m_sortDepth; isp++)
			{

				// choose the first value to compare
				sv1 = null;
				// A null array or an out-of-range index (including -1) leaves the value null
				// instead of throwing.
				try
					{
						sv1 = sFields1[m_sortIndex[isp]];
					} catch (final Throwable e)
					{
					}
				;

				// choose the second value to compare
				sv2 = null;
				try
					{
						sv2 = sFields2[m_sortIndex[isp]];
					} catch (final Throwable e)
					{
					}
				;

				// compare values
				irc = compareValues(sv1, sv2, isp);

				// ends at first complete sort specification level or when
				// unequals are detected
				if (irc != 0)
					break;

			} // end for on all sort specifications

		return (irc);
	}

	/*
	 * method (int) compareResults(mellevex.tables.Result r1, mellevex.tables.Result
	 * r2) protected method comparing two Results according to the order specified
	 * by the sortSpec passed as arg to the constructor
	 */
	protected int compareResults(Result r1, Result r2)
	{
		// result code (used by various branches)
		int irc = 0;
		int isp;
		String sv1, sv2;

		// Levels are tried in sortSpec order, and the first non-zero level decides.
		for (isp = 0; isp < m_sortDepth; isp++)
			{

				// choose the first value to compare
				sv1 = r1.getValue(m_sortField[isp]);

				// choose the second value to compare
				sv2 = r2.getValue(m_sortField[isp]);

				// compare values
				irc = compareValues(sv1, sv2, isp);
				// Every comparison appends here, so m_debug keeps growing until getDebug is
				// called.
				m_debug.append("Compare(" + isp + ") [" + sv1 + "] <==> ["
						+ sv2 + "] == " + irc + "\n");

				// ends at first complete sort specification level or when
				// unequals are detected
				if (irc != 0)
					break;

			} // end for on all sort specifications

		return (irc);
	}

	/**
	 * getDebug method
	 * 
	 * @return (String) returns the debug string and clears it
	 */

	public String getDebug()
	{
		final String s = m_debug.toString();
		// Cleared so that the next call returns only what accumulated since this one.
		m_debug.setLength(0);
		return s;
	}

}
