/*
 * Renders a folder name as an HTML link to the case index, labelled with one part of the
 * decomposed name.
 */
package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.jsputil.FolderToolbox;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

// ************************************************************************************************

/**
 * Type for folder name (in dircase).  Hyperlinks to the case index.
 *
 */

public class IMTypeFLDR extends IMTypeString {

	public String displayField (String pVal, String pField, Result pResult, Properties pProperties, IMSession pSession) {
		// Only the second element of the decomposed name is shown, while the full name still goes
		// into the link.
		String mText = FolderToolbox.decomposeFolderName(pVal)[1];
		mText = Helper.htmlEncode(displayFieldText(mText, pField, pResult, pProperties),true);
		// The whole original name is URL-encoded for the cFolder parameter, after the label has
		// been built from it.
		pVal = Helper.URLEncode(pVal);
		return "<A href='/cases/index.jsp?cFolder="+pVal+"'>"+mText+"</A>";
	}

}
