/*
 * Renders the Cancel control of a layout only in editonly mode; any other mode yields just a
 * non-breaking space.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;

public class CancelButtonMacro extends ButtonMacro {
	public CancelButtonMacro(LayoutPart lp) {
		super(lp);
	}

	public void init() throws IMException {
		// none needed
	}

	public String getHtml(String indent, String mode, LayoutDataSource lds, String renderKey) {
		String output = "";
		if (mode.equals("editonly")) {
			String urlParam = (String) lds.getSession().sessionVariables.getProperty("urlParam");
			String url = null;
			// A session urlParam takes priority: the script calls cancel on the page's saveForm
			// with host, request URI and urlParam joined by a question mark; otherwise the cBack
			// value or history.back() is used.
			if (urlParam != null) {
				url = lds.getSession().httpx_host + lds.getSession().request.getRequestURI();
				url = "cancel(self.document.saveForm,'" + url + "?" + urlParam + "');";
			} else if ((url = lds.getSession().imRequest.getVal("cBack")) != null && url.length() > 0) {
				url = "document.location='" + escapeJs(url) + "'";
			} else {
				url = "history.back()";
			}
			String javaScriptOnly = "";
			String userAgent = lds.getSession().request.getHeader("user-agent");
			// User agents containing linux, in any letter case, get a javascript: href; others get
			// href="#" with an onClick that returns false, which stops the browser from following
			// the # link.
			boolean isLinux = userAgent != null && userAgent.toLowerCase().indexOf("linux") != -1 ? true : false;
			if (isLinux) {
				javaScriptOnly = "<A href=\"javascript:" + url + "\" ";
			} else {
				javaScriptOnly = "<A href=\"#\" onClick=\"" + url + "; return false;\" ";
			}
			output += indent + javaScriptOnly + "onMouseOver=\"window.status='Cancel'; return true;\"";
			output += ">" + Button.getJsButton(lds.getSession(), "Cancel", "") + "</A>\n";
		} else {
			output += "&nbsp;";
		}
		return output;
	}

	public void checkProperties() throws IMException {
		// none needed
	}
}
