/*
 * Renders the author of an addendum. In "editonly" mode, with the field editable, it builds a
 * select list of the distinct user names in the group 'Radiologist' of the access table, each
 * formatted as a person name. Otherwise it shows only the formatted current value. The overridden
 * accessors point the base class at the same addendum author field.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.IMType;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A filed to show the author of the addendum.
 */
public class RadiologistInputMacro extends InputMacro {

	public RadiologistInputMacro(LayoutPart parent) {
		super(parent);
	}

	/**
	 * Nothing to check, because the table and column are fixed in the code.
	 */
	public void checkProperties() throws IMException {
	}

	public void init() throws IMException {
	}

	public String getHtml(String indent, String mode,
			LayoutDataSource data, String path) {
		String dispValue = data.getValue("addendum", "author");

		if (mode.equals("editonly")
				&& data
						.isEditable("addendum", "author")) {
			String ret = indent
					+ "<select name=\""
					+ data
							.getFormInputName("addendum",
									"author") + "\" onChange=\"valueChanged();\">\n";
			boolean selected = false;
			boolean containsValue = false;
			indent = indent(indent);
			// A null value preselects the empty option and counts as present, so no extra option
			// is appended at the end.
			if (dispValue == null) {
				selected = true;
				containsValue = true;
			}
			ret += indent + "<option value=\"\""
					+ (selected ? " selected" : "") + "> ------------\n";
			PreparedStatement ps = null;
			try {
				ps = IMEnv
						.getDB()
						.prepareStatement(
								"select distinct USERNAME from "
										+ IMEnv
												.getEnv("ACCESSTBL")
										+ " where AGROUP='Radiologist' order by USERNAME");
				ResultSet rs = ps.executeQuery();
				String dispEntry;
				while (rs.next()) {
					dispEntry = rs.getString("USERNAME");
					if (dispEntry != null) {
						// selected is worked out again for each row, while containsValue stays
						// true once any row has matched the current value.
						selected = dispEntry.equals(dispValue);
						containsValue |= selected;
						ret += indent + "<option value=\""
								+ Helper.htmlEncode(dispEntry) + "\""
								+ (selected ? " selected" : "") + "> "
								+ ((IMTypePN) IMType.getTypeFor("PN"))
                                        .displayOrdinaryText(dispEntry) + "\n";
					}
				}
				rs.close();
			} catch (SQLException e) {
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException e) {
					}
				}
			}
			// Example: a stored author "jdoe" who is not in the group gets a final selected
			// option, so saving the form submits "jdoe" unchanged instead of the empty choice.
			if (!containsValue) { // keep the current value even if it is
									// not in the list
				ret += indent + "<option value=\""
						+ Helper.htmlEncode(dispValue) + "\" selected> ";
				ret += ((IMTypePN) IMType.getTypeFor("PN"))
						.displayOrdinaryText(dispValue) + "\n";
			}
			indent = unIndent(indent);
			ret += indent + "</select>\n";
			return ret;
		}
		// In read-only display a missing author is formatted as an empty string.
		if (dispValue == null) {
			dispValue = "";
		}
		return ((IMTypePN) IMType.getTypeFor("PN"))
				.displayOrdinaryText(dispValue);
	}

    @Override
    protected String getFieldName() {
        return "radiologist";
    }

    @Override
    protected String getValue(LayoutDataSource data) {
        return data.getValue("addendum", "author");
    }

    @Override
    protected FieldPointer getFieldPointer() {
        return new FieldPointer("addendum", "author");
    }
}
