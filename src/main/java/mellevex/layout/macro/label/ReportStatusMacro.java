/*
 * Turns the study's numeric status code into a label: below 95 gives Preliminary, 95 or more gives
 * Final, with an Empty override applied last.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * A ReportStatusMacro has no properties.
 * 
 */
public class ReportStatusMacro extends LabelMacro {
	public ReportStatusMacro(LayoutPart instance) {
		super(instance);
	}

	public void checkProperties() throws IMException {
	}

	public void init() throws IMException {
	}

	public String getHtml(String indent, String mode, LayoutDataSource dataSource, String path) {
		String html = dataSource.getValue("study", "RPST");
		if (null == html) html = dataSource.getValue("study", "STAT");
		// With neither RPST nor STAT present, status 0 is used, which yields Preliminary.
		if (null == html) html = "0";
		String ret = (Integer.parseInt(html) < 95) ? " Preliminary" : "Final";

		// Overrides either status when the addendum repeat count is -1, except in editonly mode.
		if (dataSource.getRepeatCount("addendum") == -1 && !mode.equals("editonly")) {
			ret = "Empty";
		}
		return ret;
	}
}
