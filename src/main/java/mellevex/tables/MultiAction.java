package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/** Action that concatenates the content of multiple other Actions */
public class MultiAction extends Action {
	/** Actions to merge */
	protected Action[] m_action;

	/** Constructs an action from the given member actions */
	public MultiAction(TableProperties props, Action[] actions) {
		super(props, null);
		m_action = actions;
	} // end MultiAction

	/** Returns the string that equal to the concat value of getContent(...) 
	 * of the member actions */
	public String getContent(IMSession session, Result result, String rowValue) 
				throws IOException {
		if(m_action == null) return "";
		StringBuffer sb = new StringBuffer(1024);
		for(int i = 0; i < m_action.length; i++) {
			sb.append(m_action[i].getContent(session, result, rowValue));
		}
		return sb.toString();
	}
} // end MultiAction
