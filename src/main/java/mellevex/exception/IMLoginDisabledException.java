/*
 * Signals that user login is turned off, showing a fixed maintenance notice under a fixed title
 * whatever the message or session.
 */
package mellevex.exception;

import mellevex.imsession.IMSession;

public class IMLoginDisabledException extends IMException{
    
    static final long serialVersionUID = 0L;

	/**
	 * Constructor for IMLoginDisabledException.
	 */
	public IMLoginDisabledException(){
	    super();
	}
	
	/**
	 * @see mellevex.exception.IMException#getHtmlTitle()
	 */
	public String getHtmlTitle(){
	    return "User login disabled";
	}
	
	/**
	 * @see mellevex.exception.IMException#getHtmlMessage(IMSession)
	 */
	public String getHtmlMessage(IMSession imSession){
        // The page is a centered H3 block after four line breaks, and its markup ends with closing
        // BODY and HTML tags.
        String msg = "<BR><BR><BR><BR><CENTER><TABLE BORDER=0><TR><TD><H3>";
        msg += "The server is temporarily unavailable due to system maintenance.<BR>";
        msg += "Contact your System Administrator for details<BR>";
        msg += "</H3></TD></TR></TABLE></CENTER></BODY></HTML>";
        return msg;
	}

}
