/*
 * Emits an img tag for the content property, which checkProperties stores in src and requires;
 * getHtml needs checkProperties to have run first.
 */
package mellevex.report.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

import java.util.Vector;

/**
* Implements display of static graphic files
* that pertain to the current report.
*/
public class ImageLabelMacro extends LabelMacro {

	private String src;

	public ImageLabelMacro() {
		super();
	}

	public void checkProperties() throws IMException {
		src = getProperty("content");
		if (src == null) {
			throw new IMException("ImageLabelMacro without content property!");
		}
	}

	public void init() throws IMException {
	}

	public String getHtml(String indent, String mode, IMSession session,
                          int activeInterpretationId,
                          Vector interpretations, Vector reports,
                          WorklistResult studyInfo, String parentId) {
		// A name without a slash gets /main/data/ prepended, e.g. logo.gif becomes
		// /main/data/logo.gif; src is overwritten, so later calls skip the prefix.
		if (src.indexOf("/") == -1) {
			src = "/main/data/" + src;
		}
		return "<img src=\"" + src + "\">";
	}
}
