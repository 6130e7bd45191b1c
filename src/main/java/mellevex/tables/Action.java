/*
 * Base for per-row table actions: each subclass supplies getContent, which returns HTML or a
 * script block wrapped in SCRIPT_HEAD and SCRIPT_TAIL for one result row. printTD puts that
 * content in a TD whose background color depends on whether the row number is odd or even. When
 * m_isRefreshing is set, the TD also carries a cell ID, so later updates can replace it.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

public abstract class Action {
	public static final String SCRIPT_HEAD = "<SCRIPT language=\"JavaScript\">";
	public static final String SCRIPT_TAIL = "</SCRIPT>\n";
	
	protected TableProperties m_properties;
	
	protected String m_bgColorName;
	protected String m_field;
	protected boolean m_isRefreshing = false;
	
	public Action(TableProperties properties, String field) {
		m_properties = properties;
		m_field = field;
		m_bgColorName = "StudyRowShadow";
	}
	
	public void setBgColorName(String bgColorName) {
		m_bgColorName = bgColorName;
	}
	
	public abstract String getContent(IMSession session, Result result, String cellID) throws IOException;
	
	public String getContent(IMSession session, Result result) throws IOException {
		return getContent(session, result, null);
	}
	
	public void printTD(IMSession session, Result result, Result result2, String stylePart, int column, int row) throws IOException {
		// Non-Netscape browsers get the CSS class part, and Netscape gets valign instead; row 3 is
		// odd, so getColor receives true.
		boolean old2 = !session.isNetscape();
		session.out.println("<TD " + (old2 ? stylePart : "valign=middle ") +
			"bgcolor=\"" + m_properties.getColor(m_bgColorName, (result.getRowNum() & 1) == 1) + "\" " +
			"nowrap" + (m_isRefreshing ? Cell.getTDIDTag(column, row) : "") + ">");
		session.out.println(getContent(session, result, Cell.colRow2ID(column, row)));
		session.out.print("</TD>");
	}
}
