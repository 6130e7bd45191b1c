/*
 * Outputs the picSum session variable, HTML-encoded, as the label text; no properties or setup are
 * used, so checkProperties and init are empty.
 */
package mellevex.report.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.util.Helper;

import java.util.Vector;

/**
* If there are key-images, print how many (picSum in sessionVariables).
*/
public class KeyImagesCounterMacro extends LabelMacro {
	public KeyImagesCounterMacro() {
		super();
	}

	public void checkProperties() throws IMException {
	}

	public void init() throws IMException {
	}

	public String getHtml(String indent, String mode, IMSession session, int activeInterpretationId, Vector interpretations, Vector reports, WorklistResult studyInfo, String parentId) {
		// A missing picSum variable falls back to the text 0, which is then encoded and shown.
		return Helper.htmlEncode(session.sessionVariables.getProperty("picSum","0"),false,true);
	}
}
