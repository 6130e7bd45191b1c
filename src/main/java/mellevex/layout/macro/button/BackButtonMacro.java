/*
 * Renders the Back control of a layout as an anchor around a scripted button from
 * Button.getJsButton, with a status-bar label on hover; init and checkProperties do nothing.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;

public class BackButtonMacro extends ButtonMacro {
	public BackButtonMacro(LayoutPart lp) {
		super(lp);
	}

	public void init() throws IMException {
		// none needed
	}

	public String getHtml(String indent, String mode, LayoutDataSource lds, String renderKey) {
		String output = "";
		String backUrl = null;
		if ((backUrl = lds.getSession().imRequest.getVal("cBack")) != null && backUrl.length() > 0) {
			backUrl = "document.location='" + escapeJs(backUrl) + "'";
		} else {
			backUrl = "history.back()";
		}
		String javaScriptOnly = "";
		String userAgent = lds.getSession().request.getHeader("user-agent");
		boolean isLinux = userAgent != null && userAgent.toLowerCase().indexOf("linux") != -1 ? true : false;
		if (isLinux) {
			javaScriptOnly = "<A href=\"javascript:" + backUrl + "\" ";
		} else {
			javaScriptOnly = "<A href=\"#\" onClick=\"" + backUrl + "; return false;\" ";
		}
		output += indent + javaScriptOnly + "onMouseOver=\"window.status='Back'; return true;\"";
		output += ">" + Button.getJsButton(lds.getSession(), "Back", "") + "</A>\n";
		return output;
	}

	public void checkProperties() throws IMException {

	}

}
