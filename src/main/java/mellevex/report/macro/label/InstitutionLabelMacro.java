package mellevex.report.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.util.Helper;

import java.util.Vector;

/**
* Implements display of the Institution from in the IM environment and the &lt;instname&gt; override
*/
public class InstitutionLabelMacro extends LabelMacro {
	public InstitutionLabelMacro() {
		super();
	}

	public void checkProperties() throws IMException {
	}

	public void init() throws IMException {
	}

	/**
	this reads the institution file from the configuration directory and appends the &lt;instname&gt; session variable
	*/
	public String getHtml(String indent, String mode, IMSession session,int activeInterpretationId, Vector interpretations, Vector reports, WorklistResult studyInfo, String parentId) {
		String ret = Helper.readTextFile(IMEnv.getEnv("CONF")+"/institution");
		String ov = session.sessionVariables.getProperty("instname");
 		if (ov!=null) {
			if (null!=ret && !"".equals(ret)) ret+="\n"+ov;
			else ret=ov;
		}
		ret= (null!=ret && !"".equals(ret)) ? Helper.htmlEncode(ret,false,true) : "&nbsp";
		return ret;
	}
}
