package mellevex.imtables;

import mellevex.tables.SQLResult;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

/** a specific result for field value selection */
public class FieldValuesResult extends SQLResult
{
	protected String m_sfield;
	protected boolean m_bcaseInsensitive;

	/** prepend "distinct" to select */
	@Override
	protected String createSelectFields()
	{
		return "distinct " + super.createSelectFields();
	}

	/** order by the DB fields of the selected field, splitting composite
	 * (comma separated) DB names into separate order-by entries */
	@Override
	protected String createOrderClause()
	{
		String ssql = "";
		// create the order clause from the requested DB splitted fields
		try
		{
			String sdbField = m_sqlFilter.getDbName(m_sfield);
			final int ai[] = { 0 };
			int iext;
			while (-1 != (iext = sdbField.indexOf(',', ai[0])))
			{
				ssql += "," + sdbField.substring(ai[0], iext);
				ai[0] = iext + 1;
			}
			ssql += "," + sdbField.substring(ai[0]);
		} catch (Throwable thr)
		{
		}

		if (!"".equals(ssql))
			ssql = " ORDER BY " + ssql.substring(1);

		return ssql;
	}

	/** in case insensitive mode, create a starts-with clause instead of the
	 * filter clause */
	@Override
	protected String createWhereClause()
	{
		String ssql = "";

		// in case of case insensitive directive, refer to the
		// tableparams filters to get the value of interest
		if (m_bcaseInsensitive)
		{
			final String sval = (String) m_tableParams.getFilters().getProperty(
					m_sfield);

			if ((sval == null) || !sval.endsWith("*"))
				throw new RuntimeException(
						"invalid call of case insensitive fieldValueResult (filters="
								+ Helper.toString(m_tableParams.getFilters())
								+ ")");

			final String sstart = sval.substring(0, sval.length() - 1);
			String sfName = IMBaseFieldManager.staticGetDbName(m_sfield);
			String sfNames = sfName;

			if (sfName.indexOf(',') != -1)
				throw new RuntimeException(
						"invalid call of case insensitive fieldValueResult (composite field: "
								+ m_sfield + ")");

			sfNames = "UPPER(" + sfName + ")";
			ssql += " where " + sfNames + " like UPPER('"
					+ Helper.sqlEncode(sstart) + "%')";
		}

		else
			// call the default where clause
			ssql += super.createWhereClause();

		String sfilter = IMBaseFieldManager.DEFAULTFIELDMANAGER
				.getFilterAndClause("!\"\"", m_sfield);

		Helper.DEBUG("FieldValuesResult", sfilter);
		
		if (ssql.length() > 0)
			return ssql + sfilter;

		// add proper preamble if needed
		return " where" + sfilter.substring(4);
	}

	/**
	 * Constructor.
	 * 
	 * @param tableparams
	 *            represents the filtering criteria for the selection
	 * @param sTable
	 *            the table
	 * @param sField
	 *            the only field to consider in the query
	 * @param bcaseInsensitive
	 *            whether the filter value is matched case insensitively
	 */
	public FieldValuesResult(TableParams tableparams, String sTable,
			final String sField, final boolean bcaseInsensitive)
	{
		super(IMBaseFieldManager.DEFAULTFIELDMANAGER, tableparams, new String[] { sField });
		m_sfield = sField;
		m_sqlTable = sTable;
		m_bcaseInsensitive = bcaseInsensitive;
	}

}
; // end of FieldValuesResult class
