/*
 * Shows or edits a date and time held in two properties of an interpretation, which the content
 * property chooses. checkProperties must run before getHtml, because only checkProperties sets
 * src, dateFld and timeFld, and getHtml reads src without a null check.
 */
package mellevex.report.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class DateTimeInputMacro extends InputMacro {

	protected final static Map PROPERTYMAP=new HashMap();
	static {
		PROPERTYMAP.put("source", VALIDSOURCES);
	}

	private String src;
	private String dateFld;
	private String timeFld;
	
	public void checkProperties() throws IMException {
		String id=getID();
		if (id==null) id=""; else id=" "+id;
		String content=getProperty("content");
		if (content==null) throw new IMException("Required property \"content\" missing in TextAreaInputMacro"+id+"!");
		// content has the form source_date+time and is split at the first underscore, then at the
		// first plus sign, so report_ReadDate+ReadTime gives src report, dateFld ReadDate and
		// timeFld ReadTime.
		int idx=content.indexOf("_");
		if (idx<0) throw new IMException("Property \"content\" is malformed in DateTimeInputMacro"+id+": "+content);
		src=content.substring(0, idx);
		String fld=content.substring(idx+1);
		idx=fld.indexOf("+");
		if (idx<0) throw new IMException("Property \"content\" is malformed in DateTimeInputMacro"+id+": "+content);
		dateFld=fld.substring(0, idx);
		timeFld=fld.substring(idx+1);
	}
	
	public void init() {
	}
	
	public String getHtml(String id, String mode, IMSession session, int interp, Vector intVect, Vector deltaVect, WorklistResult result, String an) {
		Properties interpProps=getInterpretation(interp, src.equals("report"), intVect, deltaVect);
		String date=interpProps.getProperty(dateFld,"");
		// A missing date becomes the empty string, but a missing time is left out, so the value is
		// either the canonized date alone or date_time.
		String time=interpProps.getProperty(timeFld);
		String dateTime=IMType.getTypeFor("DA").canonize(date);
		if (time!=null) dateTime+="_"+IMType.getTypeFor("TM").canonize(time);
		if (!mode.equals("editonly") || isFinal(interpProps)) return IMType.getTypeFor("DA_TM").displayReport(dateTime);
		String intnum=interpProps.getProperty("InterpretationNum");
		String fldPrefix="";
		if (src.equals("addendum")) fldPrefix="int"+intnum+"_";

		String res="";
		try {
			res+=id+IMTypeDA_TM.getReportDateTimeFormat()+"&nbsp;";
			res+=IMTypeDA_TM.getReportDateTimeInput(fldPrefix+dateFld, fldPrefix+timeFld, dateTime)+"\n";
			return res;
		} catch (IOException ex) {}
		return IMType.getTypeFor("DA_TM").displayReport(dateTime);
	}

}
