/*
 * Renders a redictation form and link for an addendum, but only when its status is TRANSCRIBED and
 * the session flag bApproveRight is "true"; otherwise it returns an empty string. check rejects
 * placement inside an "external" type. Each rendering takes a number from a static counter, so
 * several buttons on one page each submit their own uniquely named form.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.jsputil.ReportToolbox;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;

public class RedictationButtonMacro extends ButtonMacro {
	
public RedictationButtonMacro(LayoutPart parent) { super(parent); }

public void checkProperties() throws IMException {}

public void init() throws IMException {}

private static int counter = 0;

/**
 * The counter is static and shared by every instance, so successive renderings get
 * redictateForm_1, redictateForm_2 and so on.
 */
private static int getCounter() {
	try {
	 counter++;
	} catch (Throwable t) {
		counter=0;
	}
	return counter;
}

public void check() throws IMException {
	// Must not be in externals
	if (isInType("external")) throw new IMException("Redictate button may not be added to externals!");
}

public String getHtml(String indent, String mode, LayoutDataSource lds, String dumpCode) {
	String statid = lds.getValue("addendum","statid","CREATED");
	String intid = lds.getValue("addendum","intid");
	boolean approveRight = "true".equals(lds.getSession().sessionVariables.getProperty("bApproveRight"));
	if ( "TRANSCRIBED".equals(statid) && approveRight) {
		// In batch approving mode, a non-empty cIntID parameter limits output to the addendum
		// whose intid matches it; an absent or empty cIntID shows the button for every addendum.
		if ("batch approving".equals(mode)) {
			String curid = lds.getSession().request.getParameter("cIntID");
			if (curid!=null && curid.length()>0 && !(curid.equals(intid))) return "";
		}
		String sopiuid = lds.getValue("addendum","sopiuid");
		String typeid = lds.getValue("addendum","typeid");
		StringBuffer buff = new StringBuffer(1024);
		// The counter is read once so the form name and the javascript link below refer to the
		// same form.
		String counterStr = "_"+getCounter();
		buff.append(indent+"<FORM action=\"/cases/redictate.jsp\" name=\"redictateForm"+counterStr+"\" method=post>\n");
		indent = indent(indent);
		buff.append(indent+"<INPUT type=\"hidden\" name=\"int0_sopiuid\" value=\""+sopiuid+"\">\n");
		buff.append(indent+"<INPUT type=\"hidden\" name=\"int0_typeid\" value=\""+typeid+"\">\n");
		// The request context is forwarded as a hidden field only in batch approving mode.
		if ("batch approving".equals(mode)) buff.append(indent+"<INPUT type=\"hidden\" name=\"batch_approve_context\" value=\""+lds.getSession().imRequest.m_context+"\">\n");
		buff.append(ReportToolbox.getCommonHidden(lds.getSession(),indent)+"\n");
		indent = unIndent(indent);
		buff.append(indent+"</FORM>\n");
		buff.append(indent+"<A HREF=\"javascript:doSubmit(self.document.redictateForm"+counterStr+",'Redictate');\" ");
		buff.append("onMouseOver=\"window.status='Redictate'; return true\">\n");
		indent = indent(indent);
		buff.append(indent+Button.getJsButton(lds.getSession(),"Redictate","")+"\n");
		indent = unIndent(indent);
		buff.append(indent+"</a>\n");
		return buff.toString();
	} else return "";
}

}
