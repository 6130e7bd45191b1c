/*
 * Renders a fixed block header as a one-column HTML table: spacer image rows above and below a
 * middle row holding the configured text. The text is read once in checkProperties and reused by
 * every getHtml call.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * Builds a header using the FieldBlock style classes in order to
 * separate blocks of the layout.
 * 
 */

public class HeaderLabelMacro extends LabelMacro {
	/**
	 * Spacer image that fills the top and bottom rows, and is also the text shown when no text
	 * property is given.
	 */
	private static final String EMPTY_SPACE = "<img src=\"/cases/art/spacer.gif\" height=\"4\" hspace=\"0\" vspace=\"0\">";
	private String m_sText;

	public HeaderLabelMacro(LayoutPart p) {
		super(p);
	}

	public void checkProperties() throws IMException {
		String name=getID();
		String str=(name==null)?"":(" "+name);
		
		// optional property //
		m_sText = getProperty("text", EMPTY_SPACE);
	}

	public void init() throws IMException {
	}

	/**
	 * Ignores all its arguments, so every call yields the same markup for a given text.
	 */
	public String getHtml(String block, String mode, LayoutDataSource source, String key) {
		StringBuffer retval= new StringBuffer();

		//header
		retval.append("<table border=0 cellpadding=0 cellspacing=0 width=100%>\n");
		retval.append("<tbody><tr><td class=FieldBlockT>"+EMPTY_SPACE+"</td></tr>\n");
		retval.append("<tbody><tr><td class=FieldBlockC>"+m_sText+"</td></tr>\n");
		retval.append("<tbody><tr><td class=FieldBlockB>"+EMPTY_SPACE+"</td></tr>\n");
		retval.append("</tbody></table>\n");

		return retval.toString();
	}

	public boolean isTight() {
		return true;
	}
}
