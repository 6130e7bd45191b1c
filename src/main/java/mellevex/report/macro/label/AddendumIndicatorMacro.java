/*
 * Renders a label linking to the last interpretation's section when more than one interpretation
 * exists, or a non-breaking space otherwise and in printfriendly mode. No properties or setup are
 * used, so checkProperties and init are empty.
 */
package mellevex.report.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

import java.util.Properties;
import java.util.Vector;

/**
* Implements display of a link to the addendum of the Report, if one exists.
*/
public class AddendumIndicatorMacro extends LabelMacro {
    public AddendumIndicatorMacro() {
        super();
    }

	public void checkProperties() throws IMException{
	}

	public void init() throws IMException {
	}

	public String getHtml(String indent, String mode, IMSession session,
                          int activeInterpretationId,
                          Vector interpretations, Vector reports,
                          WorklistResult studyInfo, String parentId) {
		String out = "&nbsp;";
		if(!"printfriendly".equals(mode)) {
			if(interpretations.size() > 1) { // Addendum exists
				// The last element is cast to Properties and its intid becomes the anchor target,
				// e.g. intid 7 gives #section_7.
				Properties p = (Properties)interpretations.get(interpretations.size()-1);
				String intid = p.getProperty("intid");
				String hr = "<A href=\"#section_"+intid+"\">";
				out = "<b>"+hr+"<font color=red><u>The report contains an addendum</u></font></a></b>";
			}
		}
		return out;
	}
}
