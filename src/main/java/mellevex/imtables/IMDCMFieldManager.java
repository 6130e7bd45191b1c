package mellevex.imtables;

/**
 * Field manager to be used with Dicom C-Find queries results. This field
 * manager supports all fields, but considers them as table on which one can
 * create SQL queries, or sort them, except that fields have the 'QR' table
 * name.
 * 
 */

public class IMDCMFieldManager extends IMFieldManager
{

	/**
	 * create a new dicom-related field manager
	 * 
	 * @param sFieldsTbl
	 *            fields-related table
	 * @param sTypesTbl
	 *            types-related table
	 */
	public IMDCMFieldManager(String sFieldsTbl, String sTypesTbl)
	{
		super(sFieldsTbl, sTypesTbl);
	}

	/**
	 * create a new dicom-related field manager
	 * 
	 * @param sFieldsTbl
	 *            fields-related table
	 * @param sTypesTbl
	 *            types-related table
	 * @param sTableName
	 *            tables in which the fields are expected
	 */
	public IMDCMFieldManager(String sFieldsTbl, String sTypesTbl,
			String sTableName)
	{
		super(sFieldsTbl, sTypesTbl, sTableName);
	}


	/**
	 * by default, all fields considered as belonging to
	 * the DCM pseudo-table
	 * 
	 * @return the "QR" pseudo-table name
	 */
	public String getTableName()
	{
		return "QR";
	}
	public String getTableName(String field)
	{
		return "QR";
	}

}

;
