/*
 * Renders the normality indicator of one interpretation. It returns an empty string for a negative
 * interpretation index, and only the id when IMTypeni turns normality display off. For external
 * blocks, modes other than "editonly", or final interpretations, it prints the configured normal
 * or abnormal value. Otherwise it emits a hidden field "int<num>_normality" and a checkbox whose
 * onChange writes NORMAL or ABNORMAL into that field.
 */
package mellevex.report.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.types.enumeration.IMTypeni;
import mellevex.util.Helper;

import java.util.Properties;
import java.util.Vector;

public class IndicatorInputMacro extends InputMacro {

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
		if (interp<0) return "";
		if (!IMTypeni.isNormalityShown()) return id+"&nbsp;\n";
		Properties interpProps=getInterpretation(interp, intVect, deltaVect);
		String intnum=interpProps.getProperty("InterpretationNum");
		String fldPrefix="int"+intnum+"_";
		String normality=interpProps.getProperty("normality");
		if (isExternal() || !mode.equals("editonly") || isFinal(interpProps)) {
			// Display fallback: a missing, empty or numerically zero normality follows the
			// unknown-normal setting.
			if (normality==null || normality.length()==0 || IMTypeni.getNumeric(normality)==0) normality=IMTypeni.isUnknownNormal() ? "NORMAL" : "ABNORMAL";
			return id+("NORMAL".equals(normality) ? IMTypeni.getNormalValue() : IMTypeni.getAbnormalValue());
		}
		// Editing uses the normal-by-default setting instead, which decides whether the checkbox
		// starts checked.
		if (normality==null || normality.length()==0 || IMTypeni.getNumeric(normality)==0) normality=IMTypeni.isNormalByDefault() ? "NORMAL" : "ABNORMAL";
		StringBuffer res=new StringBuffer("");
	    res.append(id+"<input type=hidden name=\""+fldPrefix+"normality\" value=\""+Helper.htmlEncode(normality)+"\">\n");
	    // The checkbox has no name, so only the hidden field carries the value when the form is
	    // submitted.
	    res.append(id+"<nobr>"+IMTypeni.getNormalityLabel()+" <input type=checkbox onChange=\""+fldPrefix+"normality.value=this.checked?'NORMAL':'ABNORMAL';\""+("NORMAL".equals(normality) ? " checked": "")+"></nobr>\n");
		return res.toString();
	}

}
