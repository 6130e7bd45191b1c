/*
 * Renders, in "editonly" mode, a button that opens a value-selector popup for adding records to a
 * middle table, and a non-breaking space in other modes. checkProperties must run first: it parses
 * the "display" and "idfield" properties, checks every colid against IMFieldManager and fills the
 * fields that getHtml reads. getHtml works only with a DBLayoutDataSource. On first use it looks
 * up the middle table's parent there and keeps the result in m_sParentTable, then builds the popup
 * URL from the parsed values.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.imtables.IMFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.FieldInstancePointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class PopupAddRecordButtonMacro extends RecordButtonMacro {

	protected static final String DISPLAY = "display";

	protected static final String IDFIELD = "idfield";

	/**
	 * Table holding the display colids and the id colid, either named in "display" or derived as
	 * their one common table.
	 */
	protected String m_sDispTableName = null;

	protected String m_sDispIDColid = null;

	protected String m_sDispIDDbName = null;

	/**
	 * Display colids run parallel to m_lDispColTypes and m_lDispDbNames, index for index.
	 */
	protected List<String> m_lDispColids = null;

	private List<IMType> m_lDispColTypes = null;

	private List<String> m_lDispDbNames = null;

	/**
	 * Resolved from the data source on the first editonly render and kept for later renders.
	 */
	protected String m_sParentTable = null;

	protected String m_sIDField = null;

	/**
	 * The table records are added to, taken from the "idfield" prefix or from the only table that
	 * holds the id field.
	 */
	protected String m_sMiddleTable = null;

	public PopupAddRecordButtonMacro(LayoutPart lp) {
		super(lp);
	}

	public void checkProperties() throws IMException {
		String temp = this.getID();
		if (temp == null) {
			temp = "";
		} else {
			temp = " " + temp;
		}

		String temp3 = getProperty(DISPLAY);
		if (temp3 == null) { throw new IMException("Required property \"" + DISPLAY + "\" missing in " + (this.getClass().getName()) + " " + temp + "!"); }
		// For "pat_patid_name;birth" the text after the last underscore, "name;birth", gives the
		// display colids and "pat_patid" is the rest. Display colids therefore cannot contain an
		// underscore.
		int index = temp3.lastIndexOf("_");
		if (index < 0) { throw new IMException("The property " + DISPLAY + " should look like [<table>_]<IDcolid>_<Dispcolid0[;Dispcolid1[...]]> (" + temp3 + ")"); }
		String temp2 = temp3.substring(index + 1);

		m_lDispColids = new ArrayList();
		StringTokenizer st = new StringTokenizer(temp2, ";");
		while (st.hasMoreTokens())
			m_lDispColids.add(st.nextToken());
		if (m_lDispColids.size() == 0) { throw new IMException("The list of dispcolids should not be empty."); }

		String temp1 = temp3.substring(0, index);
		index = temp1.indexOf("_");
		// Here the rest splits at its first underscore into table "pat" and id colid "patid";
		// "patid" alone leaves the table to be derived.
		if (index < 0) {
			m_sDispIDColid = temp1;
			m_sDispTableName = null;
		} else {
			m_sDispIDColid = temp1.substring(index + 1);
			m_sDispTableName = temp1.substring(0, index);
		}

		Set<String> tabNames = IMFieldManager.staticGetTableNames(m_lDispColids.get(0));
		if (tabNames == null || tabNames.size() < 1) { throw new IMException("Unknown colid \"" + m_lDispColids.get(0) + "\" in " + (this.getClass().getName()) + " " + temp + "!"); }

		// determine table name for dispcolids
		for (int i = 1; i < m_lDispColids.size(); i++) {
			Set<String> temp4 = IMFieldManager.staticGetTableNames(m_lDispColids.get(i));
			if (temp4 == null || temp4.size() < 1) { throw new IMException("Unknown colid \"" + m_lDispColids.get(i) + "\" in " + (this.getClass().getName()) + " " + temp + "!"); }

			// The candidate tables narrow to those that hold every display colid, and an empty
			// intersection fails at the first colid that breaks it.
			tabNames.retainAll(temp4);
			if (tabNames.size() < 1) { throw new IMException("The colids given as DispColids (upto \"" + m_lDispColids.get(i) + "\") cannot be located together in " + (this.getClass().getName()) + " " + temp + "!"); }
		}

		Set tabNames2 = IMFieldManager.staticGetTableNames(m_sDispIDColid);
		if (tabNames2 == null || tabNames2.size() < 1) { throw new IMException("Unknown colid \"" + m_sDispIDColid + "\" in " + (this.getClass().getName()) + " " + temp + "!"); }

		tabNames.retainAll(tabNames2);
		// With no table named, the id colid and the display colids must share exactly one table; a
		// named table must be among the shared ones.
		if (m_sDispTableName == null) {
			if (tabNames.size() != 1) { throw new IMException("The fields with colid \"" + temp2 + "\" and \"" + m_sDispIDColid + "\" are present in multiple tables" + "(" + Helper.array2String(tabNames.toArray()) + ") in " + (this.getClass().getName()) + " " + temp + "!"); }
			m_sDispTableName = (String) tabNames.iterator().next();
		} else if (!tabNames.contains(m_sDispTableName)) { throw new IMException("Invalid tablename \"" + m_sDispTableName + "\" for colids \"" + temp2 + "\" and \"" + m_sDispIDColid + "\"" + "(valid ones are " + Helper.array2String(tabNames.toArray()) + ") in " + (this.getClass().getName()) + " " + temp + "!"); }

		// determine dbnames for dispcolids
		m_lDispDbNames = new ArrayList();
		m_lDispColTypes = new ArrayList();
		for (int i = 0; i < m_lDispColids.size(); i++) {
			String temp5 = m_lDispColids.get(i);
			String temp6 = IMFieldManager.staticGetDbName(temp5);
			if (temp6 == null || temp6.length() == 0) { throw new IMException("DBNAME for colid \"" + temp5 + "\" could not be found in " + (this.getClass().getName()) + " " + temp + "!"); }

			m_lDispDbNames.add(temp6);
			m_lDispColTypes.add(IMType.getTypeForColid(temp5));

		}

		m_sDispIDDbName = IMFieldManager.staticGetDbName(m_sDispIDColid);
		if (m_sDispIDDbName == null || m_sDispIDDbName.length() == 0) { throw new IMException("DBNAME for colid \"" + m_sDispIDColid + "\" could not be found in " + (this.getClass().getName()) + " " + temp + "!"); }

		temp3 = getProperty(IDFIELD);
		if (temp3 == null) { throw new IMException("Required property \"" + IDFIELD + "\" missing in " + (this.getClass().getName()) + " " + temp + "!"); }
		// "mid_refid" gives middle table "mid" and id field "refid"; without an underscore the
		// field's single table becomes the middle table.
		index = temp3.indexOf("_");
		if (index > -1) {
			m_sIDField = temp3.substring(index + 1);
			m_sMiddleTable = temp3.substring(0, index);
		} else {
			m_sIDField = temp3;

			tabNames = IMFieldManager.staticGetTableNames(m_sIDField);
			if (tabNames == null || tabNames.size() < 1) { throw new IMException("Unknown colid \"" + m_sIDField + "\" in " + (this.getClass().getName()) + " " + temp + "."); }
			if (tabNames.size() > 1) { throw new IMException("The field with colid \"" + m_sIDField + "\" is present in multiple tables" + "(" + Helper.array2String(tabNames.toArray()) + ") in " + (this.getClass().getName()) + " " + temp + "."); }

			m_sMiddleTable = (String) tabNames.iterator().next();

		}

		// Clearing this inherited flag lets getHtml look up the parent table when m_sParentTable
		// is still null.
		isTableConnectionChecked = false;

	}

	public String getHtml(String indent, String mode, LayoutDataSource lds, String renderKey) {
		if (!(lds instanceof DBLayoutDataSource)) { throw new RuntimeException("ForeignIDInputMacro should be used with a DBLayoutDataSource."); }

		DBLayoutDataSource dlds = (DBLayoutDataSource) lds;

		String retval = "";

		// ---- display logic
		if (mode.equals("editonly")) {

			// ---- determine parent table
			if (!isTableConnectionChecked && m_sParentTable == null) {
				m_sParentTable = dlds.getParentOf(m_sMiddleTable);
				if (m_sParentTable == null) { throw new RuntimeException("Invalid value of property \"" + IDFIELD + "\" (" + m_sMiddleTable + "), parent table could not be determined in PopupAddRecordButtonMacro " + getID() + "."); }
			}

			// The pointer combines the parent table's current id value with the middle table, and
			// its form input name, prefixed "RecordAdd_", becomes the operation name.
			FieldInstancePointer fip = new FieldInstancePointer(m_sParentTable, dlds.getIDFieldVal(m_sParentTable), m_sMiddleTable);

			String opername = DBLayoutDataSource.composeFormInputName(fip);
			opername = "RecordAdd_" + opername;

			StringBuffer buf = new StringBuffer();

			// ---- popup call for the value selector, one cDispField per display colid
			StringBuffer todisp;

			// The operation name is URL-encoded twice before going into the popup URL, and
			// cAddBatch is always true.
			todisp = new StringBuffer("void IMpopup('/scheduler/valueSelectorPopupTable.jsp" + "?cTable=" + m_sDispTableName + "&cIDField=" + m_sDispIDColid + "&cAddBatch=true" + "&cTargetField=" + m_sIDField + "&cOperName=" + Helper.URLEncode(Helper.URLEncode(opername)));
			// One cDispField is appended per display colid, so "name;birth" adds
			// "&cDispField=name&cDispField=birth".
			for (int k = 0; k < m_lDispColids.size(); k++)
				todisp.append("&cDispField=" + m_lDispColids.get(k));
			// The popup opens as window 'Record_selector' with the values 800 and 400.
			todisp.append("', 'Record_selector', 800, 400)");

			buf.append(JSHelper.getJsButtonLink(dlds.getSession(), todisp.toString(), "recadd", -1, -1, "select value"));

			retval += buf.toString();
		} else {
			retval += "&nbsp;";
		}

		return retval;
	}

}
