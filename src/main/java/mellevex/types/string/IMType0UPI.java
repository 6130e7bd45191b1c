/*
 * Renders a UPI value either as plain text or as an HTML link to the case index filtered by that
 * value.
 */
package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

// ************************************************************************************************

/**
 * Type for UPI.  Hyperlinks to the case index, if not in a CSV report.
 *
 */

public class IMType0UPI extends IMTypePAID {

	public String displayField (String pVal, String pField, Result pResult, Properties pProperties, IMSession pSession) {
		// Plain text is returned when both result and properties are null, or when the session's
		// usetabs variable is not exactly "true"; pSession is only read if the first test fails.
		if (pResult == null && pProperties == null || !"true".equals(pSession.sessionVariables.getProperty("usetabs"))) {
			return displayText(pVal);
		}
		else {
			String mText = Helper.htmlEncode(displayText(pVal));
			// The raw value, URL-encoded, becomes the qf_PAID filter, while the HTML-encoded
			// display text is the link label.
			return "<A href=\"/cases/index.jsp?qf_PAID=" + Helper.URLEncode(pVal) + "\">" + mText + "</A>";
		}
	}

}
