/*
 * Builds a link to the cases index page on the session's host, passing the NotifyDataSource's
 * list, URL-encoded, as the cList_0 query parameter.
 */
package mellevex.layout.macro.url;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.util.Helper;

// the list is injected into that page
public class ListURLMacro extends URLMacro {
	public ListURLMacro(LayoutPart instance) {
		super(instance);
	}
	
	public String getHtml(String indent, String mode, LayoutDataSource dataSource, String source) {
		// Any other data source is rejected with a RuntimeException, since only NotifyDataSource
		// supplies the list.
		if (!(dataSource instanceof NotifyDataSource)) {
			throw new RuntimeException("ListURLMacro must be used with NotifyDataSource.");
		}
		NotifyDataSource n = (NotifyDataSource) dataSource;
		String params = "?cList_0=" + Helper.URLEncode(n.getList());
		Helper.DEBUG("ListURLMacro", "listPart=" + params);
		return dataSource.getSession().httpx_host + "/cases/index.jsp" + params; 
	}	
}
