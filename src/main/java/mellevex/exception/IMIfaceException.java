package mellevex.exception;

import mellevex.imsession.IMSession;

/**
 * Exception whose message is a failure result for the calling user.
 */
public class IMIfaceException extends Exception {
	
    static final long serialVersionUID = 0L;
    String regID;

/**
 * Constructor for IMIfaceException.
 * @param imSession - current session
 * @param msg - message
 */
    public IMIfaceException(IMSession imSession, String msg){
        super(msg);
        regID = imSession.regID;
    }

/**
 * @see java.lang.Throwable#getMessage()
 */
    public String getMessage(){
        String msg = super.getMessage();
        String msg2 = msg == null || "".equals(msg) ? "" : "#ERROR: "+ msg + "\n";
        return "#USERID: "+ regID + "\n#RESULT: FAILED\n" + msg2;
    }

}
