/*
 * Action that renders a checkbox per row. Its value comes from one result field, or from several
 * semicolon-separated fields joined with '/', and it starts checked when that value appears in
 * m_checked. With skipEmpty, an empty, null or "null" value gets a spacer-image script instead of
 * a checkbox.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.StringTokenizer;

public class CheckboxAction extends Action {
	
	protected String m_name;
	protected String[] m_checked;
	protected boolean m_skipEmpty = false;
	
	public CheckboxAction(TableProperties prop, String field, String name, String[] checked, boolean skipEmpty) {
		super(prop, field);
		m_skipEmpty = skipEmpty;
		m_name = name;
		// Checkboxes default to the contrast background, not the base class's shadow color.
		m_bgColorName = "StudyRowContrast";
		m_checked = checked;
	}

	public CheckboxAction(TableProperties prop, String field, String name, String[] checked) {
		this(prop, field, name, checked, false);
	}
	
	protected String getCheckbox(String name, String value, boolean checked) throws IOException {
		final StringBuffer sb = new StringBuffer(128);
		sb.append("<INPUT TYPE=CHECKBOX NAME=\"" + name + "\"");
		if (value != null) sb.append(" VALUE=\"" + Helper.htmlEncode(value) + "\"");
		if (checked) sb.append(" CHECKED");
		sb.append(">\n");
		return sb.toString();
	}
	
	public String getContent(IMSession session, Result result, String cellID) throws IOException {
		String value = null;
		if (m_field != null) {
			if (m_field.indexOf(";") < 0) value = result.getValue(m_field);
			else {
				value = "";
				// For the field "a;b" with values x and y, the value becomes "x/y".
				final StringTokenizer st = new StringTokenizer(m_field, ";");
				while (st.hasMoreTokens()) {
					value += result.getValue(st.nextToken());
					if (st.hasMoreTokens()) value += "/";
				}
			}
		}
				
		boolean checked = false;
		if ((value != null) && (m_checked != null)) {
			for (int i = 0; i < m_checked.length; i++) {
				if (value.equals(m_checked[i])) {
					checked = true;
					break;
				}
			}
		}
		
		// Without skipEmpty, empty values still get a checkbox, which has no VALUE attribute when
		// the value is null.
		if ((value == null) || (value.length() == 0) || (value.equals("null"))) {
			if (m_skipEmpty) {
				// The SCRIPT_HEAD/SCRIPT_TAIL wrapping lets generateUpdateRow send this as a
				// script update; without a cell ID the first argument is false.
				return Action.SCRIPT_HEAD + "getImage2node(" +
					(cellID == null ? "false" :	("\"" + cellID + "\"")) +
					",\"spacer\", 19, 17);" + Action.SCRIPT_TAIL;
			}
		}
			
		return getCheckbox(m_name, value, checked);
	}
}
