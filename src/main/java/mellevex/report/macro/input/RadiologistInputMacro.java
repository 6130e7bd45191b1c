/*
 * Shows an interpretation's author as a name. While the interpretation is edited and not final, it
 * shows a drop-down instead, listing each distinct user in the Radiologist group from the access
 * table named by the ACCESSTBL setting. The interpretation is read straight from intVect, so
 * deltaVect is not consulted.
 */
package mellevex.report.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.types.IMType;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class RadiologistInputMacro extends InputMacro {

	/* (non-Javadoc)
	 * @see mellevex.report.macro.Macro#checkProperties()
	 */
	public void checkProperties() throws IMException {
	}

	/* (non-Javadoc)
	 * @see mellevex.report.macro.Macro#init()
	 */
	public void init() throws IMException {
	}

	/* (non-Javadoc)
	 * @see mellevex.report.macro.Macro#getHtml(String, String, IMSession, int, Vector, Vector, WorklistResult, String)
	 */
	public String getHtml(String id, String mode, IMSession session, int interp, Vector intVect, Vector deltaVect, WorklistResult result, String an) {
		Properties intProps=(Properties)intVect.get(interp);
		String intnum=intProps.getProperty("InterpretationNum");
		String radiologist=intProps.getProperty("author");
		if (mode.equals("editonly") && !isFinal(intProps)) {
			String res=""+id+"<select name=\"int"+intnum+"_author\" onChange=\"valueChanged();\">\n";
			String addit="";
			boolean sel=false;
			boolean did=false;
			String newid=indent(id);
			// With no author yet, the blank option is the selected one, and did is set so that no
			// extra option is added after the query.
			if (radiologist==null) {
				addit=" selected";
				did=true;
			}
			res+=newid+"<option value=\"\""+addit+"> ------------\n";
			PreparedStatement stmt=null;
			try {
				String sql="select distinct USERNAME from "+IMEnv.getEnv("ACCESSTBL")+" where AGROUP='Radiologist' order by USERNAME";
				stmt=IMEnv.getDB().prepareStatement(sql);
				ResultSet rs=stmt.executeQuery();
				while (rs.next()) {
					String borr=rs.getString("USERNAME");
					if (borr==null) continue;
					sel=borr.equals(radiologist);
					// did records whether any listed user matched the stored author.
					did|=sel;
					res+=newid+"<option value=\""+Helper.htmlEncode(borr)+"\"";
					if (sel) res+=" selected";
					res+="> "+((IMTypePN)IMType.getTypeFor("PN")).displayOrdinaryText(borr)+"\n";
				}
				rs.close();
			} catch (SQLException e) {
			} finally {
				if (stmt!=null) {
					try {
						stmt.close();
					} catch (SQLException e) {
					}
				}
			}
			// An author missing from the query result still gets its own selected option, so the
			// form keeps posting the stored value.
			if (!did) {
				res+=newid+"<option value=\""+Helper.htmlEncode(radiologist)+"\" selected> ";
				res+=((IMTypePN)IMType.getTypeFor("PN")).displayOrdinaryText(radiologist)+"\n";
			}
			res+=unIndent(newid)+"</select>\n";
			return res;
		}
		// In view mode a missing author shows as an empty name.
		if (radiologist==null) radiologist="";
		return ((IMTypePN)IMType.getTypeFor("PN")).displayOrdinaryText(radiologist);
	}

}
