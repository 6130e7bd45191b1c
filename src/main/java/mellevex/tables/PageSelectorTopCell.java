package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.List;

import javax.servlet.jsp.JspWriter;

/** This is a special TopCell that contains a comboBox that determines which
 * page of a detail table is now displayed.
 */

public class PageSelectorTopCell extends TopCell {
	/** The names of the pages that can be shown and 
	 * the names of their corresponding page param 	   */
	List<String[]> m_content;

	/** The current page we are showing */
	String m_scurrentPage;

	/** Constructs a dropdown menu
	 * @param content The list holds the pages that can be shown. 
	 * Each element is an array that has two elements
	 * (i.e. s[2]). The first element is the page param and the second is its description.
	 * @param def determines which element is the selected element in the combo box. */
	public PageSelectorTopCell(TableProperties props, 
		List<String[]> content, String def) {
		super(props, null);

		this.m_content = content;
		this.m_scurrentPage = def;
	} // end constructor

	/** Prints the page selector, or a blank cell if there are no pages */
	public void printContent(IMSession session) 
			throws IOException, IMException {
		JspWriter out = session.out;
		if(m_content == null || m_content.size() < 1) {
			out.print("&nbsp;");
			return;
		}

		StringBuffer sb = new StringBuffer("<select name=\"pageSelector\" onchange="
			+ "'l=options[selectedIndex].value; document.location.href=l;'>\n");
		for(int i = 0; i < m_content.size(); i++) {
			String url = m_content.get(i)[0];
			String val = m_content.get(i)[1];
			sb.append("<option value=\"" + url + "\"" + 
					(m_scurrentPage.equals(url) ? " selected=true" : "") + 
					">" + val + "\n");
		} //end for i
		sb.append("</select>\n");
		out.print(sb);
	} // end printContent
} // end PageSelectorTopCell
