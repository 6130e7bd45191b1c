/*
 * Builds a quick-view link to the cases index page, putting the study's SYUI value in cQV and
 * appending a NotifyDataSource's encoded list as cList_0.
 */
package mellevex.layout.macro.url;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.util.Helper;

// the list is injected into that page
public class QuickViewURLMacro extends URLMacro {
	public QuickViewURLMacro(LayoutPart instance) {
		super(instance);
	}
	
	public String getHtml(String indent, String mode, LayoutDataSource dataSource, String source) {
		// Stays empty for other data sources, so the URL then carries only cQV.
		String listPart = "";
		if (dataSource instanceof NotifyDataSource) {
			listPart = "&cList_0=" + Helper.URLEncode(((NotifyDataSource)dataSource).getList());
		}
		return dataSource.getSession().httpx_host +  "/cases/index.jsp?cQV=" + dataSource.getValue("study", "SYUI") + listPart; 
	}	
}
