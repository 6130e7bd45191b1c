/*
 * Renders no visible error: getHtmlMessage builds a hidden form carrying the media name and the
 * request context, and an inline script submits it at once to the share authentication page.
 */
package mellevex.exception;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

public class IMSambaAuthRequiredException extends IMException {

	static final long serialVersionUID = 0L;

	private String m_media;
	private IMSession m_session;

	/**
	 * Constructor for IMSambaAuthRequiredException.
	 * @param strMedia
	 * @param session
	 */
	public IMSambaAuthRequiredException(String strMedia, IMSession session) {
		// The message and tab stay null, so getCurrentTab returns null.
		super();
		m_media = strMedia;
		m_session = session;
	}

	/**
	 * Builds a form that submits itself to the share authentication page.
	 * @see mellevex.exception.IMException#getHtmlMessage(IMSession)
	 */
	public String getHtmlMessage(IMSession imSession) {
		// With no request on the stored session, the context is empty; the imSession argument is
		// not used.
		String strContext = (m_session.imRequest == null) ? "" : m_session.imRequest.m_context;
		String strContextInput = "";
		// An empty or null context adds no cContext field and logs a stack trace instead.
		if (strContext != null && strContext.length() > 0)
			strContextInput = "<input type=hidden name=\"cContext\" value=\"" + 
			    Helper.htmlEncode(strContext) + "\">";
		else
			Helper.DEBUG("IMSambaAuthRequiredException", "context lost: " + 
			    Helper.throwable2String(new Exception()));
		// The check-share fields are sent only for a non-empty media name.
		String strRet = 
			"<form method=post action=\"/archive/askdata.jsp\" name=\"redirectForm\">" +
			((m_media != null && m_media.length() > 0) ? (
			    "<input type=hidden name=\"cMedia\" value=\"" + m_media + "\">" + 
			    "<input type=hidden name=\"cDoCheckShare\" value=\"true\">") : "") + 
		    strContextInput +
			"</form>" +
			"<script language=\"JavaScript\">" +
			"\tself.document.redirectForm.submit();" +
			"</script>";
		return strRet;
	}
}
