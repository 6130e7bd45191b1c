/*
 * Builds a link to the report view page, putting the study's SYUI value in cGr and appending a
 * NotifyDataSource's encoded list as cList_0.
 */
package mellevex.layout.macro.url;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.util.Helper;

// the list is injected into that page
public class ReportURLMacro extends URLMacro {
	public ReportURLMacro(LayoutPart instance) {
		super(instance);
	}
	
	public String getHtml(String indent, String mode, LayoutDataSource dataSource, String source) {
		// Other data source types leave this empty, so only cGr is sent.
		String listPart = "";
		if (dataSource instanceof NotifyDataSource) {
			listPart = "&cList_0=" + Helper.URLEncode(((NotifyDataSource)dataSource).getList());
		}
		return dataSource.getSession().httpx_host + "/cases/reportview.jsp?cGr=" + dataSource.getValue("study", "SYUI") + listPart; 
	}	
}
