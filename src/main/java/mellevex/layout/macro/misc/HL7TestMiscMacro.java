/*
 * In viewonly mode, lists the devices that offer the RepU service and renders a drop-down that, on
 * selection, navigates to a page sending the current addendum's report via HL7 to that device.
 * Outside viewonly it renders nothing. A query failure or an empty device list yields a bold
 * message instead of the form.
 */
package mellevex.layout.macro.misc;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class HL7TestMiscMacro extends Macro {

	public HL7TestMiscMacro(LayoutPart p) {
		super(p);
	}

	public void checkProperties() throws IMException {
	}

	public void init() throws IMException {
	}

	public void checkMandatory(Validator validator) {
		;
	}

	public String getHtml(String indent, String mode, LayoutDataSource dataSource, String path) {
		if (!"viewonly".equals(mode)) return "";

		final String sriuid = dataSource.getValue("addendum","sriuid");

		String query; 
		ResultSet rs; 
		List list = null;

		// First we get all devices that have the suitable service defined...
		Statement stm = null;
		try {
			stm = IMEnv.getDB().createStatement();
			// The table name is read from the environment entry DEVSERVTBL at each render.
			query = "select DEVICE from " + IMEnv.getEnv("DEVSERVTBL") + " where SERVICE='RepU'";
			rs = stm.executeQuery(query);
			list = new ArrayList();
			while (rs.next()) {
				list.add(rs.getString("DEVICE"));
			}
			if (list.isEmpty()) return "<b>No suitabe Device found for HL7 sending!</b>";
		} catch (SQLException e) {
			return "<b>" + e.getMessage() + "</b>";
		} finally {
			if (stm != null) {
				try {
					stm.close();
				} catch (SQLException e) {
				}
			}
		}

		final StringBuffer sb = new StringBuffer("");
		sb.append("Send Report via HL7 by selecting target device!\n<br>");

		// Including the addendum repeat pointer keeps the select name distinct for each repeated
		// addendum, since the onChange script looks the element up by that name.
		final String onChangeVar = "HL7TestMisc_" + dataSource.getRepeatPointer("addendum");
		sb.append("<form><select name='" + onChangeVar + "' onChange='l=" + onChangeVar + ".options[" + onChangeVar + ".selectedIndex].value; document.location.href=\"/cases/sendReportHL7.jsp?cStudy=" + dataSource.getValue("study","SYUI") + "&cSRUid=" + sriuid + "&cDevice=\" + l;'>\n");
		// A placeholder comes first so that picking any real device triggers onChange.
		sb.append("<option value='---'> -----\n");
		for (int i = 0; i < list.size(); i++) {
			final String sDevice = (String) list.get(i);
			sb.append("<option value='" + sDevice + "'> " + sDevice + "\n");
		}
		sb.append("</select></form>\n");
		return sb.toString();
	}
}
