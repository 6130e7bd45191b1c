/*
 * Base for errors shown as an HTML message box with a title and one Back button. The message and
 * tab go to IMException, and subclasses may read the protected back URL; a null title renders as
 * "Error".
 */
package mellevex.exception;

import mellevex.imsession.IMSession;
import mellevex.util.Button;
import mellevex.util.MessageBox;

public class IMGeneralException extends IMException {
    
    static final long serialVersionUID = 0L;
	private String strTitle;
	/**
	 * Protected so subclasses can build their own links from it, as the confirmation dialog does
	 * for Cancel.
	 */
	protected String strBack;

	/**
	 * Constructor for IMGeneralException.
	 * @param strMessage
	 * @param strTab - Tab where the error occured, if relevant.
	 */
	public IMGeneralException(String strMessage, String strTab, String strTitle, String strBack ) {
		super(strMessage, strTab);
		this.strTitle = strTitle;
		this.strBack= strBack;
	}

	/* (non-Javadoc)
	 * @see mellevex.exception.IMException#getHtmlTitle()
	 */
	public String getHtmlTitle() {
		return strTitle == null ? "Error" : strTitle;
	}

	/**
     * Constructs html error message.
	 * @see mellevex.exception.IMException#getHtmlMessage(IMSession)
	 */
        public String getHtmlMessage(IMSession imSession) {
		MessageBox box = new MessageBox(getHtmlTitle(), "");
		String strMessage = getMessage();
		String strErr = "<BR><H3>&nbsp;&nbsp;<FONT COLOR=red>An error occured</FONT>&nbsp;&nbsp;</H3><BR>";
		// A null message gets a generic red notice; otherwise the text is set in red H3 inside a
		// padded table.
		if (strMessage == null)
			strMessage = strErr;
		else
			strMessage = "<BR><table border=0 cellpadding=5 cellspacing=2><tr><td><H3><FONT COLOR=red>" + strMessage + "</FONT></H3></td></tr></table><BR>";
			
		box.setMessage( strMessage );
		// A null back URL makes the button step the browser history instead.
		box.addButton( new Button( (null == strBack ? "javascript:self.history.back();" : strBack), "/art/b/Back.gif", "Back", true) );
		return "<BR><CENTER>" + box.getPrintable() + "</CENTER>";
	}

}
