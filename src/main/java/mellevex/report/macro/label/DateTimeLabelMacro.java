/*
 * Renders a report label that shows a date joined with a time. checkProperties splits the
 * "content" property into a source and a date and time field name, and it must run before getHtml,
 * since source stays null until then. getHtml reads both fields from the study row when source is
 * "study", or otherwise from the properties returned by getInterpretation. It canonizes them as DA
 * and TM values, joins them with "_", and displays the result through the DA_TM type.
 */
package mellevex.report.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.types.IMType;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
* Class that implements canonization and display of date/time labels
* that pertains to the current report.
*/
public class DateTimeLabelMacro extends LabelMacro {

	protected static final Map PROPERTYMAP = new HashMap();
	static {
		PROPERTYMAP.put("source", VALIDSOURCES);
	}

	private String source;
	private String dateField;
	private String timeField;

	public DateTimeLabelMacro() {
		super();
	}
	
	public void checkProperties() throws IMException {
		String id = getID();
		String idStr = (id == null) ? "" : (" " + id);
		String content = getProperty("content");
		if (content == null) {
			throw new IMException("Required property \"content\" missing in DateTimeLabelMacro"+idStr+"!");
		}
		int p = content.indexOf("_");
		if (p < 0) {
			throw new IMException("Property \"content\" is malformed in DateTimeLabelMacro"+idStr+": " + content);
		}
		// Only the first underscore splits off the source, and only the first plus sign splits the
		// rest; for example "study_SDATE+STIME" gives source "study", dateField "SDATE" and
		// timeField "STIME".
		source = content.substring(0,p);
		String ccont=content.substring(p+1);
		int p2=ccont.indexOf("+");
		if (p2>=0) {
			dateField = ccont.substring(0,p2);
			timeField = ccont.substring(p2+1);
		}
		else {
			throw new IMException("Property \"content\" is malformed in DateTimeLabelMacro"+idStr+": " + content);
		}

	}
	
	public void init() throws IMException {
	}

	public String getHtml(String indent, String mode, IMSession session, int activeInterpretationId, Vector interpretations, Vector reports, WorklistResult studyInfo, String parentId) {
		String dateVal="";
		String  strVal="";		
		if (source.equals("study")) {
			// A study-sourced label with no study row yields null rather than an empty string.
			if (studyInfo==null) return null;
			dateVal=studyInfo.getValue(dateField);
			strVal=studyInfo.getValue(timeField);
		} else {
			Properties pRep=getInterpretation(activeInterpretationId, source.equals("report"), interpretations, reports);
			dateVal=pRep.getProperty(dateField,""); // this can not be null!
			strVal=pRep.getProperty(timeField);
		}
		IMType im=IMType.getTypeFor("DA");
		// When the time property is absent, only the canonized date is kept, with no "_" suffix.
		strVal=im.canonize(dateVal)+(strVal!=null ? ("_"+IMType.getTypeFor("TM").canonize(strVal)) : "");
		im=IMType.getTypeFor("DA_TM");
		strVal=im.displayReport(strVal);
		return strVal;
	}
}
