/*
 * Validates the "range" property of a select macro and renders a select box from it.
 * checkProperties sets the range type and id, which stay empty strings until it runs; getHtml then
 * reads them. A FILE range becomes a ".lst" filename, and a DB range is checked against the tables
 * IMBaseFieldManager lists for its colid and turned into a form input name. In edit mode getHtml
 * writes a select element plus an updateSelectBox script call; otherwise it writes only the
 * HTML-encoded value.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.FieldInstancePointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.util.Set;

/**
 * Renders a select box for a database field. The "range" property in the
 * layout is either range="DB:TABLENAME_COLID" or range="FILE:filename".
 * A missing ".lst" extension is appended to the filename.
 */

public class SelectInputMacro extends GenericDBInputMacro	{

	public static final String TAQUERYDB = "TADB";
	public static final String TAQUERYCFG = "TACFG";

	protected static final String RANGE = "range";

	public SelectInputMacro (LayoutPart lPart)	{
		super(lPart);
	}

	/**
	 * Set to <i>TAQUERYDB</i> if we're using a database
	 * request or to <i>TAQUERYCFG</i> if we're using config files
	 */
	private String m_sRangeType = "";
	/** The range: a composed form input name for database ranges or a .lst filename */
	private String m_sRangeID = "";

	/**
	 * Runs the inherited checks first, then throws IMException when the range is missing, empty or
	 * has neither a "FILE:" nor a "DB:" prefix.
	 */
	public void checkProperties () throws IMException	{
		super.checkProperties();

		String sUID = getID();
		String sUIDMsg;
		if (sUID == null)
			sUIDMsg="";
		else
			sUIDMsg = " " + sUID;

		String sRange = getProperty(RANGE);
		if (sRange == null || sRange.length() == 0)	{
			throw new IMException ("The required property \"" + RANGE +"\" is missing in " + getClass().getName() +sUIDMsg);
		}

		if (sRange.startsWith("FILE:"))	{
			m_sRangeType = TAQUERYCFG;
			m_sRangeID = sRange.substring(5);
			// "FILE:" alone falls back to the inherited colid, and "FILE:colors" becomes
			// "colors.lst"; a name already ending in ".lst" is left unchanged.
			if (m_sRangeID.length() < 1)
				m_sRangeID = m_sColid;
			if (!m_sRangeID.endsWith(".lst"))
				m_sRangeID += ".lst";
		} else if (sRange.startsWith("DB:"))	{
			m_sRangeType = TAQUERYDB;
			m_sRangeID = sRange.substring(3);

			//get the properties
			String sTableName = m_sTableName;
			String sColID  = m_sColid;

			// An empty DB range keeps the inherited table and colid and skips the colid check.
			if (m_sRangeID.length() > 0)	{
				//extract possible tablename part
				int iSepPos = m_sRangeID.indexOf('_');
				// Only the first underscore splits, so "ADDR_CITY" gives table ADDR and colid
				// CITY, "A_B_C" gives table A and colid B_C, and "CITY" leaves the table to be
				// resolved.
				if (iSepPos < 0)	{
					sTableName = null;
					sColID = m_sRangeID;
				} else	{
					sTableName = m_sRangeID.substring(0, iSepPos);
					sColID  = m_sRangeID.substring(iSepPos+1);
				}

				//test the colid validity and in case the tablename as well
				Set aValidTables = IMBaseFieldManager.staticGetTableNames(sColID);

				if (aValidTables == null || aValidTables.size() < 1)	{
					throw new IMException("Unknown colid \"" +sColID + "\"  in " + getClass().getName() +sUIDMsg + "!");
				}

				// Without a table name, the colid must belong to exactly one table, which is then
				// taken.
				if (sTableName == null)	{
					if (aValidTables.size() > 1)	{
						throw new IMException("The field with colid \"" + sColID + "\" is present in multiple tables" +
							"(" + Helper.array2String(aValidTables.toArray()) + ") in " + getClass().getName() +sUIDMsg + "!");
					}
					sTableName = (String) aValidTables.iterator().next();
				}	else	{
					if (!aValidTables.contains(sTableName))	{
						throw new IMException("Invalid tablename \"" + sTableName + "\" for colid \"" + sColID + "\" " +
							"(valid ones are " + Helper.array2String(aValidTables.toArray()) + ") in " + getClass().getName() +sUIDMsg + "!");
					}
				}
			}

			// Replaces the raw range text with the form input name built from the resolved table
			// and colid.
			m_sRangeID = DBLayoutDataSource.composeFormInputName(new FieldInstancePointer(sTableName, "x", sColID));

		} else	{
			throw new IMException ("The required property \"" + RANGE +"\" "+
				"is malformed (" + sRange + ") in " + getClass().getName() +sUIDMsg);
		}
	}

	public String getHtml (String indent, String mode, LayoutDataSource aSource, String sContext)	{
		// Only database data sources are accepted; any other source gets an unchecked exception.
		if (!(aSource instanceof DBLayoutDataSource))
			throw new RuntimeException();

		DBLayoutDataSource ds = (DBLayoutDataSource) aSource;
		String fieldName = ds.getValue(m_sTableName, m_sColid, "");

		// The select box appears only in "editonly" mode for an editable field; every other case
		// returns just the encoded value.
		if	(mode.equals("editonly") &&
				ds.isEditable(m_sTableName, m_sColid))	{

			StringBuffer sbSelectField = new StringBuffer("");
			String sInputName = ds.getFormInputName(m_sTableName, m_sColid);

			// For file ranges an extra false argument goes to updateSelectBox before the range id.
			boolean bMode = TAQUERYCFG.equals(m_sRangeType);

			sbSelectField.append (
				"<script language=javascript>var inputType_" + sInputName + "=\"selectQE\";</script>\n" +
				"<select name=\"qe_" + sInputName + "\"" +
				" id=\"" + sInputName + "sel\"" +
				" justselect=true" +
				" origval=\"" + Helper.htmlEncode(fieldName) + "\"" +
				">\n" +
				"<script language=javascript>updateSelectBox('" + sInputName + "', " +
					(bMode?"false, ":"") + "'" + m_sRangeID + "')" +
				"</script>\n" +
				"");

			return sbSelectField.toString();
		} else
			return Helper.htmlEncode(fieldName);
	}


}
