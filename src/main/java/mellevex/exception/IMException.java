package mellevex.exception;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Button;

public class IMException extends Exception {
	static final long serialVersionUID = 0L;
	private String strTab = null;
	
    /**
     * Constructor for IMException.
     */
    public IMException()
    {
        super();
    }

    /**
     * Constructor for IMException.
     * @param strMessage
     */
    public IMException(String strMessage)
    {
        super(strMessage);
        strTab = null;
    }

    /**
     * Constructor for IMException.
     * @param strMessage
     * @param strTab
     */
    public IMException(String strMessage, String strTab)
    {
        super(strMessage);
        this.strTab = strTab;
    }

    /**
     * Returns the title of the html error page.
     */
    public String getHtmlTitle()
    {
        return "Northwind PACS Server Exception";
    }

    /**
     * Constructs the html error message.
     */
    public String getHtmlMessage(IMSession imSession)
    {
        String strMessage = getMessage();
        String str =
            "<BR><BR><CENTER><H2>Northwind PACS Server Exception</H2>";
        if (strMessage != null)
            str += "<H3>" + strMessage + "</H3><BR>";
        str +=
            "<BR><font size=+1>Please, copy this message into a mail for Support.";
        str +=
            "</font><BR><BR><A href=\"mailto:"
                + IMEnv.getEnv("SUPPORT_EMAIL")
                + "\">";
        str += "<B>Mail for Support</b></a>";
        if (!imSession.isDedicatedWs())
            str +=
                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<A href=\"/index.jsp\">"
                    + Button.getJsButton(imSession,"Back","")
                    + "</a>";
        return str + "</CENTER>";
    }

	/**
	 * Returns the tab where the error occured, if any.
	 */
	public String getCurrentTab() {
		return strTab;
	}

}
