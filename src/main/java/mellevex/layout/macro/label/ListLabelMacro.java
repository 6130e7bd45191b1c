/*
 * Label that outputs the string returned by a NotifyDataSource's getList, with no properties or
 * initialisation of its own.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.NotifyDataSource;

public class ListLabelMacro extends LabelMacro {

	public ListLabelMacro(LayoutPart p) {
		super(p);
	}

	public void checkProperties() throws IMException {
	}

	public void init() throws IMException {
	}

	public String getHtml(String block, String mode, LayoutDataSource source, String key) {
		
		// Any other data source fails only at render time with a RuntimeException, not during
		// property checks.
		if (!(source instanceof NotifyDataSource)) {
			throw new RuntimeException("ListLabelMacro should be used in NotifyLayout only.");
		}
		return ((NotifyDataSource)source).getList();
	}
}
