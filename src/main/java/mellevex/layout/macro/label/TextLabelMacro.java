/*
 * Renders one value from the layout data source, chosen by the content property, and formats it
 * through a value-representation type when one is known. checkProperties must run first, because
 * it splits content into source and field, which init, check and getHtml dereference. init then
 * resolves the type, from the Dcfields catalogue for study sources or from the vr property
 * otherwise. check rejects a study field with no resolved type and an external source outside an
 * external-type block.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Countable;
import mellevex.layout.macro.counter.CounterMacro;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDate;
import mellevex.types.string.IMTypePN;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * These macros are meant to map into data source entries.
 * 
 * Properties:
 * - content: e.g. Patient_PNAM, split at the first "_" into source and field
 * - vr: optional value representation used to format the value
 * - format: optional display format for PN values
 */
public class TextLabelMacro extends LabelMacro implements Countable {
	public TextLabelMacro(LayoutPart instance) {
		super(instance);
	}

	protected static final Map PROPERTYMAP = new HashMap();
	protected static final String VR = "vr";
	protected static final String FORMAT = "format";

	/**
	 * Valid display formats for PN values.
	 */
	protected static final Set VALIDFORMATS;

	static {
		PROPERTYMAP.put(VR, "");

		// PN display formats
		VALIDFORMATS = new HashSet();
		VALIDFORMATS.add("DefaultNameFormat");
		VALIDFORMATS.add("ListNameFormat");

		PROPERTYMAP.put(FORMAT, VALIDFORMATS);
	}
	
	/**
	 *  "source_fieldname"
	 */
	private String source;
	private String field;

	/**
	 * Stays null when no type could be resolved, in which case getHtml returns the raw value, or
	 * an empty string for null.
	 */
	private IMType colType = null;

	public void init() throws IMException {
		if (source.equals("study")) {
			// A failed query leaves colType null, which check then reports as an invalid field.
			try {
				String sCol = "select VR from Dcfields natural join Dctables "//
					+ "where COLID=? AND TABLENAME='Dcstudy'";
				PreparedStatement psCol = IMEnv.getDB().prepareStatement(sCol);
				java.sql.ResultSet rsCol = null;
				try {
				psCol.setString(1, field);
				rsCol = psCol.executeQuery();
				if (rsCol.next()) {
					String str1 = rsCol.getString("VR");
					// The column's stored VR is passed as the default for the vr lookup, so a
					// configured vr property takes precedence.
					String str2 = (String) properties.getProperty(VR, str1);
					colType = IMType.getTypeFor(str2);
				}
				} finally {
					if (rsCol != null) {
						rsCol.close();
					}
					psCol.close();
				}
			} catch (SQLException e) {
			}
		} else {
			if (getProperty(VR) != null) {
				colType = IMType.getTypeFor(getProperty(VR));
			}
		}
	}

	public void check() throws IMException {
		if (source.equals("external") && !isInType("external")) {
			throw new IMException("TextLabelMacros that are not part of external-type blocks, can not use external-type source!");
		}

		if (source.equals("study")) {
			if (colType == null) {
				throw new IMException("Invalid fieldName (" + field + ") for a study-source TextLabelMacro!");
			}
		}
	}
      
	public String getHtml(String indent, String mode, LayoutDataSource dataSource, String path) {
		String sText = getValue(source, field, dataSource);
		if (colType != null) {
			// PN values honour the optional format property, e.g. ListNameFormat, and an empty or
			// missing format falls back to ordinary text.
			if (colType instanceof IMTypePN) {
				String format = getProperty(FORMAT);
				if (format != null && format.length() > 0) {
					return ((IMTypePN) colType).displayNameByFormat(sText, format);
				} else {
					return ((IMTypePN) colType).displayOrdinaryText(sText);
				}

			} else if (colType instanceof mellevex.types.date.IMTypeDate) {
				return colType.displayReport(sText);
			} else {
				return colType.displayFieldText(sText, field, null, null);
			}
		} else {
			return (sText == null) ? "" : sText;
		}
	}

	public void checkProperties() throws IMException {
		String sExtra = getID();
		sExtra = (sExtra == null) ? "" : " " + sExtra;
		String content = getProperty("content");
		if (content == null) {
			throw new IMException("Required property \"content\" missing in TextLabelMacro" + sExtra + "!");
		}
		// Split at the first underscore: Patient_PNAM gives source Patient and field PNAM,
		// study_A_B gives study and A_B, and SYUI without one gives an empty source.
		int i = content.indexOf("_");
		if (i < 0) {
			source = "";
			field = content;
		} else {
			source = content.substring(0, i);
			field = content.substring(i + 1);
		}

		if (!checkAttribute("source", source, PROPERTYMAP)) {
		}
	}

	public boolean isDataLink(String What) {
		// Compares against the whole content string, e.g. Patient_PNAM, not just the field.
		return getProperty("content").equals(What);
	}

	public void addCounter(CounterMacro m) {
	}

	/*
	 * Returns the value that corresponds of the 'datakey'.
	 */
	public String getValue(LayoutDataSource dataSource, String datakey) {
		// datakey is passed as path, which getHtml does not read, so the result always reflects
		// this macro's own content.
		return this.getHtml("", "", dataSource, datakey);
	}
	/*
	 * Returns the text that corresponds of the 'datakey'.
	 */
	public String getText(LayoutDataSource dataSource, String datakey) {
		return this.getValue(dataSource, datakey);
	}
}
