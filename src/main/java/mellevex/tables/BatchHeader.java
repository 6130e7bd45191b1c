/*
 * Header for a batch column. The first row shows the Batch image followed by the content of each
 * header action. The second row shows Select All and Deselect All images, which call Select_(true)
 * or Select_(false) when allowLinks is set. Both rows span m_colspan columns, and Column sets that
 * value from its cell's colspan.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

public class BatchHeader extends Header {

	protected Action m_action[];

	public BatchHeader(Action[] action) {
		m_action = action;
	}
	
	public BatchHeader(TableDescriptor td, Action[] action) {
		super(td);
		m_action = action;
	}
	
	public void printFirstRow(final IMSession s, boolean allowLinks)
		throws IOException
	{
		TableProperties prop = m_descriptor.getTableProperties();
		s.out.print("<TD bgcolor=\"" + prop.getColor("StudyRowShadow") + "\"");
		// The colspan attribute is written only for widths above 1, so a single-column header
		// stays a plain TD.
		if(m_colspan > 1)
			s.out.print(" colspan=" + m_colspan);
		s.out.println(" nowrap>");

		String name = prop.getImage("Batch");
		int width = prop.getImageWidth("Batch");
		int height = prop.getImageHeight("Batch");

		s.out.println("<script language=\"JavaScript\">getImage(\"" + name + "\", \"" + width + "\", \"" + height + "\", \"\");</script>");
		
		if (m_action != null) {
			for (int i=0; i < m_action.length; i++) {
				// Header actions receive a null result because the header belongs to no row, so
				// only actions whose content doesn't read the row fit here.
				s.out.print(m_action[i].getContent(s, null));
			}
		}
		
		s.out.println("</TD>");
	}

	public void printSecondRow(final IMSession s, boolean allowLinks)
		throws IOException
	{
		TableProperties prop = m_descriptor.getTableProperties();
		s.out.print("<TD valign=\"top\" bgcolor=\"" + prop.getColor("StudyRowContrast") + "\"");
		
		if (m_colspan > 1) {
			s.out.print(" colspan=" + m_colspan);
		}
			
		s.out.println(" nowrap>");

		String name = prop.getImage("SelectAll");
		int width = prop.getImageWidth("SelectAll");
		int height = prop.getImageHeight("SelectAll");

		// The anchor is opened only when links are allowed; otherwise the image prints without a
		// link.
		if (allowLinks) s.out.print("<A href=\"JavaScript:Select_(true)\" "
			+ "onMouseOver=\"ws('Select All'); return true;\">");
			
		// The alt attribute sits inside a JavaScript string inside an HTML attribute, which is why
		// its quotes are escaped twice.
		s.out.print("<script language=\"JavaScript\">getImage(\"" + name + "\", \"" + width + "\", \"" + height + "\", \" alt=\\\"Select All\\\"\");</script>");
	
		if (allowLinks) s.out.print("</a>");

		name = prop.getImage("SelectNone");
		width = prop.getImageWidth("SelectNone");
		height = prop.getImageHeight("SelectNone");
		
		if (allowLinks) s.out.print("<A href=\"JavaScript:Select_(false)\" "
			+ "onMouseOver=\"ws('Deselect All'); return true;\">");

		s.out.print("<script language=\"JavaScript\">getImage(\"" + name + "\", \"" + width + "\", \"" + height + "\", \" alt=\\\"Deselect All\\\"\");</script>");

		if (allowLinks) s.out.print("</a>");
		
		s.out.println("</td>");
	}
}
