/*
 * A top cell that writes a fixed string given at construction.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class SimpleTopCell extends TopCell {

	public SimpleTopCell( TableProperties tp, String content ) {
		super( tp, null );
		m_content = content;
	}

	public SimpleTopCell( TableProperties tp, String content, Properties props ) {
		super( tp, props );
		m_content = content;
	}

	public void printContent( IMSession is ) throws
		IOException, IMException {
		JspWriter out = is.out;
		// Null content prints a non-breaking space. An empty string is printed as is, leaving the
		// cell blank.
		if ( m_content == null ) {
			out.print( "&nbsp;" );
		} else {
			out.print( m_content );
		}
	}

	String m_content;
}
