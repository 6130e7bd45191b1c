/*
 * Prints a table header cell holding a title in size-4 text, colored by the table's BlackText
 * color, or a lone non-breaking space when the title is null; the cell defaults to 30% width and
 * left alignment.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class TitleTopCell extends TopCell
{
	String m_title;
	
	protected void setDefaultProps()
	{
		setDefaultProp("width", "30%");
		setDefaultProp("align", "left");
		super.setDefaultProps();
	}

	public TitleTopCell(TableProperties properties, String title)
	{
		this(properties, title, null);
	}

	public TitleTopCell(TableProperties properties, String title, Properties extraParams)
	{
		super(properties, extraParams);
		m_title = title;
	}

	public void printContent(IMSession session) throws IOException, IMException
	{
		JspWriter out = session.out;
		// With no title, a space is still written so the cell keeps some content.
		if (m_title == null)
		{
			out.print("&nbsp;");
		}
		else
		{
			out.print("&nbsp;&nbsp;<FONT color=\""
						+ m_properties.getColor("BlackText")
						+ "\" size=4>" + m_title + "</FONT>");
		}
	}
}
