/*
 * Signals an expired user password with a fixed title and a fixed HTML notice; the exception
 * message and session play no part in the page.
 */
package mellevex.exception;

import mellevex.imsession.IMSession;

public class IMPasswordExpiredException extends IMException{
    
    static final long serialVersionUID = 0L;
    public IMPasswordExpiredException(){
        super();
    }
	
    public String getHtmlTitle(){
        return "User password expired";
    }
	
    public String getHtmlMessage(IMSession imSession){
        String msg = "<BR><BR><BR><BR><CENTER><TABLE BORDER=0><TR><TD><H3>";
        msg += "Your password is expired. Contact your System Administrator to get new password<BR>";
        msg += "</H3></TD></TR></TABLE></CENTER></BODY></HTML>";
        return msg;
    }
}
