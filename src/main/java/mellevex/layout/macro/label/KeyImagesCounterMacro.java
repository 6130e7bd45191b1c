/*
 * Label that outputs the session's picSum variable unchanged, read afresh on every getHtml call;
 * it has no properties to check and nothing to initialise.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * Shows the session's <TT>picSum</TT> variable ("0" if not set).
 */

public class KeyImagesCounterMacro extends LabelMacro {

	public KeyImagesCounterMacro(LayoutPart p) {
		super(p);
	}

	public void checkProperties() throws IMException {
	}

	public void init() throws IMException {
	}

	public String getHtml(String block, String mode, LayoutDataSource source, String key) {
		return source.getSession().sessionVariables.getProperty("picSum","0");
	}
}
