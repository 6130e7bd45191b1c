package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

/** This is a special TopCell that shows the current page number of the table */
public class PageTopCell extends TopCell {
	/** Holds the filter (and display) options for the table */
	TableParams m_params;

	/** Set the default properties */
	protected void setDefaultProps() {
		setDefaultProp("align","right");
		setDefaultProp("width","100%");
		super.setDefaultProps();
	} // end setDefaultProps

	/** Constructs the page cell */
	public PageTopCell(TableProperties props, TableParams params) {
		super(props, null);
		this.m_params = params;
	} // end PageTopCell
	
	public PageTopCell(TableProperties props, TableParams params, 
				Properties defaultProps) {
		super(props, defaultProps);
		this.m_params = params;
	} // end PageTopCell


	/** Prints the current page number */
	public void printContent(IMSession session) 
			throws IOException, IMException {
		JspWriter out = session.out;
		out.print("<NOBR><FONT size=4 color=\"" + m_properties.getColor("BlackText")
				+ "\"><B>");
		out.println("Page " + m_params.getPage() + "</b></font>&nbsp;&nbsp;</NOBR>");
	} // end printContent
} // end PageTopCell
