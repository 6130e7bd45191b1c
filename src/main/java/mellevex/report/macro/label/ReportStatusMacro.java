package mellevex.report.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

import java.util.Vector;

/**
* Implements display of the Preliminary/Final status of the Report.
*/
public class ReportStatusMacro extends LabelMacro {

	public ReportStatusMacro() {
		super();
	}

	/**
	* This label just displays the Preliminary/Final status of the Report.
	*/
	public void checkProperties() throws IMException{
	}

	public void init() throws IMException {
	}

	public String getHtml(String indent, String mode, IMSession session,
                          int activeInterpretationId,
                          Vector interpretations, Vector reports,
                          WorklistResult studyInfo, String parentId) {
		String s = studyInfo.getValue("RPST","0");
		if ("0".equals(s)) {
			s = studyInfo.getValue("STAT","0");
		}
		// check if Preliminary/Final
		int val = Integer.parseInt(s);
		s = val < 95 ? " Preliminary" : "Final";
		if (interpretations.size()==0 && !(mode.equals("editonly"))) {
			s = "Empty";
		}
		return s;
	}
}
