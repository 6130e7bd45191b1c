/*
 * Renders a confirmation dialog as an HTML table with OK and Cancel links in place of its parent's
 * single Back link. The title and the Cancel target come from the inherited title and strBack,
 * while the OK target is the URL given to the constructor.
 */
package mellevex.exception;

import mellevex.imsession.IMSession;
import mellevex.util.Button;
import mellevex.util.Helper;

public class IMConfirmationException extends IMGeneralException{

	static final long serialVersionUID = 0L;
	/**
	 * Target of the OK link; when null, OK steps the browser back one page.
	 */
	protected String _okURL;

	/**
	 * Constructor for IMConfirmationException.
	 * @param strMessage
	 * @param strTab
	 * @param strTitle
	 * @param strBack
	 * @param okURL
	 */
	public IMConfirmationException(String strMessage, String strTab, String strTitle, String strBack, String okURL) {
		super(strMessage, strTab, strTitle, strBack);
		_okURL = okURL;
	}

	/**
	 * @see mellevex.exception.IMException#getHtmlMessage(IMSession)
	 */
        public String getHtmlMessage(IMSession imSession) {
		String strMessage = getMessage();
		// With no message the dialog body shows a plain "Confirm" heading.
		if (strMessage == null)
			strMessage = "<H3>&nbsp;&nbsp;Confirm&nbsp;&nbsp;</H3>";
		String str = "<BR><CENTER><TABLE border=1 cellpadding=0 cellspacing=0>" +
						"<TR>" + Helper.header3D(getHtmlTitle()) +
						"</TR><TR><TD bgcolor=white>";
		str += "<BR>" + strMessage + "<BR>";
		str += "</TD></TR><TD bgcolor=\"#cccccc\" align=right><BR>";
		String urlOK = (null == _okURL ? "javascript:self.history.back();" : _okURL);
		str += "<A href=\"" + urlOK + "\">";
                str += Button.getJsButton(imSession, "OK", "") + "</A>&nbsp;&nbsp;";
		// Cancel uses the parent's back URL or browser history, so when both URLs are null, OK and
		// Cancel act the same.
		str += "<A href=\"" + (null == strBack ? "javascript:self.history.back();" : strBack) + "\">";
                str += Button.getJsButton(imSession, "Cancel", "") + "</A>&nbsp;&nbsp;</TD></TR>";
		str += "<TR><TD height=18 bgcolor=\"#cccccc\" ";
		str += "background=\"/cases/art/fieldblock.gif\">";
		str += "<IMG src=\"/cases/art/spacer.gif\"></td>";
		str += "</TR></TABLE>";
		return str + "</CENTER>";
	}

}
