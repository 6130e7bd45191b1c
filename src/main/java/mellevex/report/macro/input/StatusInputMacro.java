/*
 * Renders the status control for an interpretation that is being edited and is not yet final. The
 * control is a hidden copy of the starting status, the status input from the si type, hidden
 * sopiuid and typeid fields, and a script that hooks doChange to the status field. In any other
 * case the result is only the indent and a space.
 */
package mellevex.report.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypesi;
import mellevex.util.Helper;

import java.util.Properties;
import java.util.Vector;

public class StatusInputMacro extends InputMacro {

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
		Properties interpProps=getInterpretation(interp, intVect, deltaVect);
		if ("editonly".equals(mode) && !isFinal(interpProps)) {
			IMTypesi TYPEFORSI=(IMTypesi)IMType.getTypeFor("si");
			// Each right counts only when its session variable is exactly the string true.
			boolean adm="true".equals(session.sessionVariables.getProperty("bAdminRight"));
			boolean ver="true".equals(session.sessionVariables.getProperty("bApproveRight"));
			String statid=interpProps.getProperty("statid","CREATED");
			// Without a stored type the form posts AMENDMENT, and any stored type is sent
			// upper-cased.
			String typeid=interpProps.getProperty("typeid", "AMENDMENT").toUpperCase();
			String sopiuid=interpProps.getProperty("sopiuid");
			String intnum=interpProps.getProperty("InterpretationNum");
			String name="int"+intnum+"_";

			// statid_orig keeps the starting status, mapped through getPBStatus, beside the
			// editable statid field.
			String res=""+id+"<INPUT TYPE=HIDDEN NAME="+name+"statid_orig value=\""+TYPEFORSI.getPBStatus(statid)+"\">\n";
			res+=id+TYPEFORSI.input(name+"statid", statid, !ver, adm)+"\n";
			if (sopiuid!=null) res+=id+"<INPUT TYPE=HIDDEN NAME=\""+name+"sopiuid\" VALUE=\""+Helper.htmlEncode(sopiuid)+"\">\n";
			res+= id + "<INPUT TYPE=HIDDEN NAME=\"" + name + "typeid\" VALUE=\""+Helper.htmlEncode(typeid)+"\">\n";
			res+=id+"<SCRIPT language=\"JavaScript\">\n";
			String newid=indent(id);
			// The script looks the field up in a form named saveForm, so the page must contain
			// that form and the status input must carry the name intN_statid.
			res+=newid+"self.document.saveForm."+name+"statid.onchange = doChange;\n";
			res+=unIndent(newid) + "</SCRIPT>\n";
			return res;
		}
		return id+"&nbsp";
	}

}
