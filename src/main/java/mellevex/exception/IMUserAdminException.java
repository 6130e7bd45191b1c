/*
 * User administration error rendered as a bordered HTML table with a title bar, a red message and
 * a single Back link. Every constructor passes "imadmin/users.jsp" as the tab. Title and back URL
 * are set only by the three-argument constructor; otherwise the title reads "Error" and Back steps
 * the browser history.
 */
package mellevex.exception;

import mellevex.imsession.IMSession;
import mellevex.util.Button;
import mellevex.util.Helper;

public class IMUserAdminException extends IMException {

    static final long serialVersionUID = 0L;

    /**
     * Both stay null unless given to the three-argument constructor.
     */
    private String strTitle = null;
    private String strBack = null;

    /**
     * Constructor for IMUserAdminException.
	 */
    public IMUserAdminException()
    {
        super(null, "imadmin/users.jsp");
    }

    /**
     * Constructor for IMUserAdminException.
     * @param strMessage
     */
    public IMUserAdminException(String strMessage)
    {
        super(strMessage, "imadmin/users.jsp");
    }

    /**
     * Constructor for IMUserAdminException.
     * @param strMessage
     * @param strTitle
     * @param strBack
     */
    public IMUserAdminException(
        String strMessage,
        String strTitle,
        String strBack)
    {
        super(strMessage, "imadmin/users.jsp");
        this.strTitle = strTitle;
        this.strBack = strBack;
    }

    /* (non-Javadoc)
     * @see mellevex.exception.IMException#getHtmlTitle()
     */
    public String getHtmlTitle()
    {
        return strTitle == null ? "Error" : strTitle;
    }

    /**
     * @see mellevex.exception.IMException#getHtmlMessage(IMSession)
     */
    public String getHtmlMessage(IMSession imSession)
    {
        String strMessage = getMessage();
        String str = "<BR><CENTER><TABLE border=1 cellpadding=0 cellspacing=0>"
            + "<TR>"
            + Helper.header3D(getHtmlTitle())
            + "</TR><TR><TD bgcolor=white>";
        // A null message shows a generic red notice, with less surrounding space than a supplied
        // message.
        if (strMessage != null)
            str +=
                "<BR><H3>&nbsp;&nbsp;<FONT COLOR=red>" + strMessage + "</FONT>&nbsp;&nbsp;</H3><BR>";
        else
            str +=
                "<H3><FONT COLOR=red>An error occured</FONT></H3><BR>";
        str += "</TD></TR><TD bgcolor=\"#cccccc\" align=right><BR>";
        // With no back URL the link uses browser history, returning to whatever page came before
        // rather than a fixed page.
        String url = null == strBack ? "javascript:self.history.back();" : strBack;
        str += "<A href=\"" + url + "\">";
        str += Button.getJsButton(imSession,"Back","") + "</A>&nbsp;&nbsp;</TD></TR>";
        // The closing row is an 18-pixel grey strip with the fieldblock background image and a
        // spacer image inside.
        str += "<TR><TD height=18 bgcolor=\"#cccccc\" ";
        str += "background=\"/cases/art/fieldblock.gif\">";
        str += "<IMG src=\"/cases/art/spacer.gif\"></td>";
        str += "</TR></TABLE>";
        return str + "</CENTER>";
    }
}
