package mellevex.tables;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/** Footer cell that displays a fixed text */
public class NormalFooter extends Footer {
	/** The text shown in the footer cell */
	private String m_text;

	/** Constructs an empty footer */
	public NormalFooter(TableDescriptor desc) {
		super(desc);
		m_text = "&nbsp;";
	} // end NormalFooter

	/** Constructs a simple footer with a string */
	public NormalFooter(TableDescriptor desc, String str) {
		super(desc);
		this.m_text = str;
	} // end NormalFooter

	public void print(JspWriter out) throws IOException {
		out.print("<TD align=center");
		if(this.m_colspan != 1) out.print(" colspan=\"" + m_colspan + "\"");
		out.println(">" + m_text + "</TD>");
	} // end print
} // end NormalFooter
