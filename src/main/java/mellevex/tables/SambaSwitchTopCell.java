/*
 * Renders a top cell holding a GET form with a "List local drives" checkbox that toggles the
 * cUseSamba request value, and clicking the box submits the form to /archive/dicomdir.jsp. When no
 * host properties can be found for the client's remote address, the cell shows only a non-breaking
 * space.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.exception.IMSambaAuthRequiredException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomDirToolbox;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class SambaSwitchTopCell extends TopCell {

	public SambaSwitchTopCell( TableDescriptor td, IMSession is ) {
		super( td.getTableProperties(), null );
		m_is = is;
	}

	public SambaSwitchTopCell( TableDescriptor td, IMSession is, Properties props ) {
		super( td.getTableProperties(), props );
		m_is = is;
	}

	public void printContent( IMSession is ) throws
		IOException, IMSambaAuthRequiredException, IMException {
		JspWriter out = is.out;
		String remoteadr = is.request.getRemoteAddr();
		boolean no_local = false;
		// The form is suppressed only when getHostProps throws IMException for the client address;
		// its return value is not used.
		try {
			DicomDirToolbox.getHostProps( remoteadr );
		} catch (IMException me2 ) {
			no_local =true;
		}
		boolean useSamba = "yes".equals(is.imRequest.getVal("cUseSamba"));
		String context = is.imRequest.m_context;
		if ( no_local ) out.println( "&nbsp;" );
		else {
			out.println("<nobr>");
			out.println("<form method=get action=\"/archive/dicomdir.jsp\" name=\"sambaSwitchForm\">" );
			// The hidden field posts the opposite of the current setting, so each submit flips it:
			// cUseSamba=yes posts no, and anything else posts yes.
			String switchVal = "yes";
			if ( "yes".equals(is.imRequest.getVal("cUseSamba"))) {
				switchVal = "no";
			}
			out.println( "<input type=checkbox " + (useSamba?" checked=\"true\"":"") + " onclick=\"self.document.sambaSwitchForm.submit();\">List local drives" );
			out.println( "<input type=hidden name=\"cUseSamba\" value=\""+switchVal+"\">" );
			if ( context!=null && context.length()>0 ) {
				// Replacing & and " keeps the context value inside its quoted attribute.
				out.println( "<input type=hidden name=\"cDisposableContext\" value=\"" + context.replace( "&", "&amp;" ).replace( "\"", "&quot;" ) + "\">" );
			}
			out.println( "</form>" );
			out.println( "</nobr>" );
		}
	}

	IMSession m_is;
}
