/*
 * Edits or shows an interpretation's note as a four-row text area, and session rights 82 and 84
 * decide whether it appears and whether it can be edited.
 */
package mellevex.report.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

import java.util.Vector;

public class NoteInputMacro extends TextAreaInputMacro {

	/* (non-Javadoc)
	 * @see mellevex.report.macro.Macro#checkProperties()
	 */
	public void checkProperties() throws IMException {
		// These are set before the superclass check, so any content given in the template is
		// replaced by addendum_note.
		setProperty("content", "addendum_note");
		rows="4";
		super.checkProperties();
	}

	/* (non-Javadoc)
	 * @see mellevex.report.macro.Macro#getHtml(String, String, IMSession, int, Vector, Vector, WorklistResult, String)
	 */
	public String getHtml(String id, String mode, IMSession session, int interp, Vector intVect, Vector deltaVect, WorklistResult result, String an) {
		// A session with neither right gets only the indent and a space. A session with 84 but not
		// 82 still sees the note, but read-only.
		if (session.regRights.indexOf(82) == -1 && session.regRights.indexOf(84) == -1) return id+"&nbsp;";
		if (session.regRights.indexOf(82) == -1 && "editonly".equals(mode)) mode = "viewonly";
		String res=super.getHtml(id, mode, session, interp, intVect, deltaVect, result, an);
		if (res==null || res.length()==0) return id+"&nbsp;";
	    return id+"<table cellpadding=0 cellspacing=0><tr><td>\n"+res+"</td></tr></table>";
	}
	
	public boolean dontHideMe() {
		return true;
	}
	
}
