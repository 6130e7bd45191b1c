/*
 * A header cell that fills both header rows with a single TD. printFirstRow emits the cell with
 * rowspan=2, so printSecondRow writes nothing.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

public class SimpleHeader extends Header {

	public SimpleHeader( String sContent ) {
		m_content = sContent;
	}

	public SimpleHeader( TableDescriptor td, String sContent ) {
		super( td );
		m_content = sContent;
	}

	public void printFirstRow( IMSession is, boolean convert2GIF ) throws IOException {
		TableProperties tp = m_descriptor.getTableProperties();
		is.out.print( "<TD bgcolor=\""+tp.getColor("StudyRowShadow")+"\" align=\"center\"" );
		// The colspan attribute is written only above 1, because 1 is the HTML default.
		if ( m_colspan > 1 ) {
			is.out.print( " colspan=\"" + m_colspan + "\"" );
		}
		is.out.print( " rowspan=2" );
		is.out.print( ">" );
		// Null or empty content becomes &nbsp; so the cell still renders; any other content is
		// written as raw markup.
		if ( m_content==null || "".equals(m_content) ) is.out.print( "&nbsp;" );
		else is.out.print( m_content );
		is.out.print( "</TD>" );
	}

	public void printSecondRow( IMSession is, boolean convert2GIF ) throws IOException {
	}

	String m_content;
}
