/*
 * Builds the institution label by joining the text of the CONF directory's institution file with
 * the session's instname variable, HTML-encoding the result or giving a blank placeholder when
 * both are empty.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * 
 * InstitutionLabelMacro builds the institution name on the PrintForm.
 * 
 * The name is read from $CONF/institution, followed by the session's
 * <TT>instname</TT> variable if set.
 * 
 */

public class InstitutionLabelMacro extends LabelMacro {

	public InstitutionLabelMacro(LayoutPart p) {
		super(p);
	}

	public void checkProperties() throws IMException {
	}

	public void init() throws IMException {
	}

	public String getHtml(String block, String mode, LayoutDataSource source, String key) {

		String retval = null;
		String instname = Helper.readTextFile(IMEnv.getEnv("CONF") + "/institution");
		String instnameS = source.getSession().sessionVariables.getProperty("instname");
		
		// A session value replaces a missing or empty file text, otherwise it goes on a new line,
		// e.g. "Clinic" and "North" give "Clinic\nNorth".
		if (instnameS != null) {
			if (null == instname || "".equals(instname)) instname = instnameS;
			else instname = instname + "\n" + instnameS;
		}
		
		if (null != instname && ! "".equals(instname)) {
			retval = Helper.htmlEncode(instname, false, true);
		} else {
			// Neither source gave text, so a non-breaking space fills the label.
			retval = "&nbsp";
		}
				
		return retval;
	}
}
