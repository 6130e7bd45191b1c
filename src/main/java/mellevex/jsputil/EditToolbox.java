package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.util.StoreState;

public class EditToolbox {

	/**
	 * Checks whether a local study may be edited: it may not if its store
	 * state has DontEdit set to "yes" (as in IMLock.lockStudy).
	 * @param studyUID the study instance UID
	 * @param tab tab of the error page
	 * @param back URL of the error page's back button ("" = browser history)
	 * @throws IMGeneralException if the study is read-only
	 */
	public static void isStudyEditable(String studyUID, String tab, String back) throws IMGeneralException {
		StoreState ss = new StoreState(studyUID);
		try {
			ss.load();
		} catch (IMException ix) {
		}
		if ("yes".equals(ss.getAttribute("DontEdit", "no")))
			throw new IMGeneralException("Study " + studyUID + " is read-only", tab, "Read-only study",
			                             (back == null || "".equals(back)) ? null : back);
	}
}
