package mellevex.imtables;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterDate;
import mellevex.filters.IMFilterNumber;
import mellevex.filters.IMFilterPNString;
import mellevex.filters.IMFilterPersonName;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.filters.IMFilterSelect;
import mellevex.filters.IMFilterString;
import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeEnum;
import mellevex.types.flag.IMTypeFlag;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * MelleVex specific Field Manager. This field manager caters for a
 * split-value field specification, where one single IMED field can be
 * transported by several DB fields in SQL queries. These name sequences are
 * specified using a comma-separated list of names, in the DB table.
 * 
 * Otherwise this implementation uses the default MelleVex stuff:
 * <OL>
 * <LI> Dicom tags for field IDs and ranges
 * <LI> Dicom VR's for field types and filters
 * </OL>
 * 
 */

public class IMFieldManager extends IMBaseFieldManager implements DCMFilter
{

	/** pre-defined sublevels */
	public static final String SUB_LEVEL_REPORT = "REPORT";

	public static final String SUB_LEVEL_OBJECT = "OBJECT";

	/**
	 * method createOrClauseFromTableNames
	 * 
	 * @return (String) creates the "or" clause for all tablenames in
	 *         this.m_tableNames and the optional additional fields in
	 *         this.m_extraFields
	 */
	protected String createOrClauseFromTableNames()
	{
		String sretval = "";
		int i;

		if (null != m_tableNames)
			for (i = 0; i < m_tableNames.length; i++)
				sretval += " or TABLENAME='" + m_tableNames[i] + "'";

		// add special fields
		if (m_extraFields != null)
			for (i = 0; i < m_extraFields.length; i++)
				sretval += " or COLID='" + m_extraFields[i] + "'";

		// encloses everything within parenthesies
		if (!"".equals(sretval))
			sretval = "(" + sretval.substring(4) + ")";

		return sretval;
	}

	/** initializes the field manager and adds the Report Date descriptor */
	protected void initFieldManager(String sFieldsTbl, String sTypesTbl)
	{
		try
		{
			// Any failure, including one in the base initialisation, is only logged. The manager
			// then keeps whatever descriptors were loaded before the failure.
			super.initFieldManager(sFieldsTbl, sTypesTbl);
			
			// prepare results tables for next field
			Set tables = new HashSet();
			tables.add ("Dcobject");
			tables.add ("QR");
			
			// add additional descriptor for Report Date+Time
			FieldDescriptor fd = new FieldDescriptor("o2.IMGDATE,o2.IMGTIME",
					"CHAR,CHAR", "Report date", "DA_TM", "0008,0023_0008,0033",
					"", "", // filter
					tables, "10,16", 0);
			m_fieldDescriptors.put("RPDT",fd);

		} catch (final Throwable thr_e)
		{
			Helper.DEBUG("IMFieldManager.initIMFieldManager",
					Helper.throwable2String(thr_e));
		}
	}

	/**
	 * create a new field manager.
	 * 
	 * This field manager uses the field and type tables from the system
	 * environment definitions
	 * 
	 */
	public IMFieldManager()
	{
		// Table names come from the FIELDSTBL and TYPESTBL environment entries.
		this(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"));
	}

	/**
	 * create a new field manager.
	 * 
	 * This field manager uses fields from all tables
	 * 
	 * @param sFieldsTbl
	 *            field description table
	 * @param sTypesTbl
	 *            type description table
	 */
	public IMFieldManager(String sFieldsTbl, String sTypesTbl)
	{
		this(sFieldsTbl, sTypesTbl, (String[]) null);
	}

	/**
	 * create a new field manager.
	 * 
	 * @param sFieldsTbl
	 *            field description table
	 * @param sTypesTbl
	 *            type description table
	 * @param tableNames
	 *            an array of tables from which the descriptors are considered
	 *            as valid
	 */
	public IMFieldManager(String sFieldsTbl, String sTypesTbl,
			String[] tableNames)
	{
		this(sFieldsTbl, sTypesTbl, tableNames, null);
	}

	/**
	 * create a new field manager
	 * 
	 * @param sFieldsTbl
	 *            field description table
	 * @param sTypesTbl
	 *            type description table
	 * @param sTableName
	 *            default table name
	 */
	public IMFieldManager(String sFieldsTbl, String sTypesTbl, String sTableName)
	{
		this(sFieldsTbl, sTypesTbl, new String[] { sTableName }, null);
	}

	/**
	 * create a new field manager
	 * 
	 * @param sFieldsTbl
	 *            field description table
	 * @param sTypesTbl
	 *            type description table
	 * @param tableNames
	 *            an array of tables from which the descriptors are expected
	 *            (may be null)
	 * @param extraFields
	 *            an array of field names that are considered as valid (may be
	 *            null)
	 */
	public IMFieldManager(String sFieldsTbl, String sTypesTbl,
			String[] tableNames, String[] extraFields)
	{
		// Assigned before initFieldManager so they are already in place during initialisation.
		m_tableNames = tableNames;
		m_extraFields = extraFields;
		initFieldManager(sFieldsTbl, sTypesTbl);

	} // end constructor

	/**
	 * create a new field manager
	 * 
	 * @param sFieldsTbl
	 *            field description table
	 * @param sTypesTbl
	 *            type description table
	 * @param sTableName
	 *            default table name
	 * @param extraFields
	 *            an array of field names that are considered as valid (may be
	 *            null)
	 */
	public IMFieldManager(String sFieldsTbl, String sTypesTbl, String sTableName,
			String[] extraFields)
	{
		this(sFieldsTbl, sTypesTbl, new String[] { sTableName }, extraFields);
	}

	/**
	 * Returns the sortability of the field. Fields found in no table, or only
	 * in the Dcobject table, are not sortable.
	 */
	public boolean isSortable(String sFieldName)
	{
		// scan the set of tables in which the field can be found
		Set tableNames = getTableNames(sFieldName);

		if (tableNames == null)
			return false;
		// Sortable when the field is found in more than one table, or in a single table other than
		// Dcobject.
		if ( (tableNames.size() != 1) || ! (tableNames.contains("Dcobject")))
			return true;
		else
			return false;
	}

	/**
	 * Returns the filterability of the field. All fields are filterable with
	 * the exception of 'IMSZ Full image size'
	 */
	public boolean isFilterable(String sFieldName)
	{
		// IMSZ is the only non-filterable field, and inputFilter returns "" for it.
		return (!"IMSZ".equals(sFieldName));
	}

	/**
	 * Returns the sub-level of the field: REPORT for the STAT, SCHD and PRST
	 * fields, OBJECT for all others.
	 */
	public String getFieldSubLevel(String sFieldName)
	{
		if ("STAT".equals(sFieldName) || "SCHD".equals(sFieldName)
				|| "PRST".equals(sFieldName))
			return SUB_LEVEL_REPORT;

		else
			return SUB_LEVEL_OBJECT;

	}

	/**
	 * return all available field names for this field manager (includes
	 * extended fields)
	 * 
	 * @return an array of all field names
	 */
	public String[] getFields()
	{
		// add report date (virtual field)
		Vector vfid = new Vector();
		vfid.addAll(Arrays.asList(super.getFields()));
		// RPDT is always appended after the base fields.
		vfid.add("RPDT");

		return (String[]) vfid.toArray(new String[0]);
	}

	/**
	 * provide UI + connection logic for MelleVex value filters construction
	 * associated to this field. This method will be called by the UI logic to
	 * create an appropriate filter structure to allow any needed interaction
	 * with the user and return the resulting string After completion, the
	 * encountered or provided filter has been updated and encoded into a string
	 * format, acceptable for storing and further usage
	 * 
	 * @param sFid
	 *            is the field ID on which the filter will apply
	 * @param svalue
	 *            is a 'filter' corresponding to this field ID. This 'filter' is
	 *            the filtering information as it may have been defined by a
	 *            previous call to "inputFilter" and stored as such (one
	 *            possibility is to store it in a session-based hashtable)
	 * @param lb_params
	 *            env infos (such as OptLimit, cFolder, GlobRestriction,
	 *            ...)
	 */
	public String inputFilter(String sFid, String svalue, Properties lb_params)
	{
		String sfilterbuf = "";

		// fields that cannot be filtered produce no filter
		if (!isFilterable(sFid))
			return "";

		// get the filter of the field type
		String svr = getVR(sFid);
		IMType tt = IMType.getTypeFor(sFid, svr);
		IMFilter tbf = (IMFilter) tt.getFilter(m_filterMode);

		// ensure a valid user label is associated to the filter
		// separately test field in order to produce a more
		// user-friendly error
		Properties lb = new Properties();

		try
		{
			// A field without a descriptor surfaces here as a NullPointerException. It is rethrown
			// with a message that names the field.
			lb.setProperty("UIName", getHeaderName(sFid));
		} catch (NullPointerException npe)
		{
			throw new RuntimeException("No descriptor found for " + sFid);
		}

		// dates and numbers filters are simple search-like
		if (tbf instanceof IMFilterDate || tbf instanceof IMFilterNumber
				|| tbf instanceof IMFilterSearch)
			sfilterbuf = tbf.input(sFid, svr, svalue, lb);

		// other fields
		else
		{
			/*
			 * common handling of select and flag filters.
			 */
			boolean bselect = (tbf instanceof IMFilterSelect);
			boolean bflag = (tt instanceof IMTypeFlag);
			boolean bsearchSelect = (tbf instanceof IMFilterSearchSelect);
			boolean benum = false;
			String sOptions[] = null;
			int ioptions = 0, iopcount = 0;

			lb.setProperty("VR", svr);

			/*
			 * setup values for enum predefined values (either for flag
			 * or select filters).
			 */
			if (bselect || bflag)
			{
				tt = IMType.getTypeFor(sFid, svr);
				if (tt instanceof IMTypeEnum)
				{
					sOptions = ((IMTypeEnum) tt).enumValues(this);
					benum = ((IMTypeEnum) tt).isStrictEnum();
				}

				// setup Option list from enum values
				if (sOptions != null)
					for (ioptions = iopcount = sOptions.length, ioptions = 0; ioptions < iopcount; ioptions++)
						lb.setProperty("Option_"
								+ String.valueOf(ioptions), sOptions[ioptions]);
			} // end in set-up the options

			// Strict enums use only their predefined options, and no database query is issued.
			if (!benum && (bselect || bsearchSelect || tbf instanceof IMFilterPersonName))
			{
				// limit of options before switching to search
				int iOptLimitMax = Integer.MAX_VALUE;

				// get the 'optLimit' property. This is passed by the caller in
				// order to customize and reflect the intended usage of the
				// filter.
				if (bsearchSelect || tbf instanceof IMFilterPersonName)
				{
					try
					{
						// A missing OptLimit gives -1, meaning no limit. An unparsable one leaves
						// Integer.MAX_VALUE. Plain select filters never read it and are never
						// limited.
						iOptLimitMax = Integer.parseInt(lb_params
								.getProperty("OptLimit", "-1"));
					} catch (final Throwable thr)
					{
					}

					// opt limit =0 means always search
					if (iOptLimitMax == 0)
					{
						// A limit of 0 skips the database entirely and goes straight to the
						// search-style input.
						if (bsearchSelect)
							return new IMFilterSearch(0).input(sFid, svr,
									svalue, lb);
						else if (tbf instanceof IMFilterPersonName)
							return tbf.input(sFid, svr, svalue, lb);
					}

					if (iOptLimitMax < 0)
						iOptLimitMax = Integer.MAX_VALUE;
				} // end if SearchSelect

				// create SQL query selecting the distinct values of the field
				String sdb = this.getDbName(sFid);
				String strOfInterestedTableName = getTableName(sFid);
				StringBuffer sQueryStringbuf = new StringBuffer(256)
						.append("SELECT DISTINCT ").append(sdb).append(" FROM ")
						.append(strOfInterestedTableName).append(" WHERE ")
						.append(sdb).append(" IS NOT NULL");

				// enumerated values handling (database values already
				// present in the predefined list are excluded)
				if (0 < iopcount)
				{
					// Quotes are added only for character fields. Options A and B on a char field
					// give " AND X NOT IN ('A','B')".
					String ss = isChar(sFid) ? "'" : "";
					sQueryStringbuf.append(" AND ").append(sdb).append(
							" NOT IN (").append(ss).append(
							Helper.sqlEncode(sOptions[0]));
					for (ioptions = 1; ioptions < iopcount; ioptions++)
						sQueryStringbuf.append(ss).append(',').append(ss)
								.append(Helper.sqlEncode(sOptions[ioptions]));
					sQueryStringbuf.append(ss).append(')');
				}

				// common SearchSelect and PersonName features
				if (bsearchSelect || tbf instanceof IMFilterPersonName)
				{
					// Appended as is after the WHERE condition, so a non-empty GlobRestriction has
					// to begin with its own " AND ".
					sQueryStringbuf.append(lb_params.getProperty(
							"GlobRestriction", ""));
				}

				// provide a Folder restriction to the Study table
				if (IMEnv.getEnv("STUDYTBL").equals(strOfInterestedTableName))
				{
					String s = lb_params.getProperty("cFolder");
					if (s == null)
						s = "";
					sQueryStringbuf.append(" AND FOLDER='").append(
							Helper.sqlEncode(s)).append("'");
				}

				// add order by clause
				sQueryStringbuf.append(" ORDER BY ").append(sdb);

				// issue the SQL and include the resulting set into the
				// options
				String strQuery = sQueryStringbuf.toString();

				// fulfil the Options list an obtain number of values for a
				// possible Limitation
				Statement stmt = null;
				try
				{
					// A scrollable result set is needed so that last() can count the rows and
					// beforeFirst() can then re-read them.
					stmt = IMEnv.getDB().createStatement(
							ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_READ_ONLY);
					ResultSet rs = stmt.executeQuery(strQuery);

					// place cursor on last row and get its index
					rs.last();
					// Over the limit, the filter switches to search only when svalue is already
					// search-style (or PN-style for person names). Otherwise every row is still
					// listed.
					if (rs.getRow() > iOptLimitMax)

					// too many values: switch to search if available
					{
						if (tbf instanceof IMFilterPersonName
								&& (IMFilterString.isFilterSearchStyle(svalue) || IMFilterPNString
										.isFilterPNStyle(svalue)))
							return tbf.input(sFid, svr, svalue, lb);
						else if (bsearchSelect
								&& IMFilterString.isFilterSearchStyle(svalue))
							return new IMFilterSearch(0).input(sFid, svr,
									svalue, lb);
					}

					// otherwise proceed to filling the options with data base
					// result set
					rs.beforeFirst();
					// Numbering continues after any enum options, so keys stay contiguous from
					// Option_0.
					for (; rs.next(); ioptions++)
						lb.setProperty("Option_"
								+ String.valueOf(ioptions), rs.getString(1));

				}
				// on SQL errors, keep the options found so far and continue
				catch (Throwable thr)
				{
					Helper.DEBUG("IMFieldManager.inputFilter", Helper
							.throwable2String(thr));
				}
				finally
				{
					if (stmt != null)
						try
						{
							stmt.close();
						} catch (Throwable thr)
						{
						}
				}
			} // non-predefined options
			;

			// set the number of options
			lb.setProperty("OptionsCounter", String.valueOf(ioptions));

			// works for filter search and select alike
			sfilterbuf = tbf.input(sFid, svr, svalue, lb);
		}

		// return above filter string representation (default case)
		return sfilterbuf;
	}

	/**
	 * returns the DICOM query entry, given the value, and imedfid. Uses field
	 * manager ranges, tags and value representations. If no dicom entry can be
	 * created, the empty string is returned
	 */
	public String getDicomQueryEntry(String sval, String sfid)
	{
		// create and return instance from given imgfid and val
		String sDicomtag = getDicomTag(sfid);
		
		// DATE always uses this fixed date and time tag pair, whatever the descriptor says.
		if ("DATE".equals(sfid))
			sDicomtag = "0008,0020_0008,0030";

		if (sDicomtag == null || "".equals(sDicomtag))
			return "";

		String sfilt = IMType.getTypeFor(sfid, getVR(sfid)).createQRClause(
				sDicomtag, sval);
		return sfilt;
	}

	/**
	 * returns the DICOM query entry, given the properties, and imedfid. Uses
	 * field manager ranges, tags and value representations. If no dicom entry
	 * can be created, the empty string is returned
	 */
	public String getDicomQuery(Properties props)
	{
		String sRetVal = "";
		// propertyNames also yields default properties, and its order is unspecified. Entries are
		// concatenated with no separator.
		for (final Enumeration e = props.propertyNames(); e.hasMoreElements();)
		{
			// get field name (fid)
			String sfid = (String) e.nextElement();

			// get filter associated with fid from preferences
			String sval = props.getProperty(sfid);

			// fields without dicom tag add an empty entry
			sRetVal += getDicomQueryEntry(sval, sfid);
		}

		return sRetVal;
	}
}
