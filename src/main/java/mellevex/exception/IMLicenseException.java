/*
 * Reports a license failure as an HTML page. Only messages containing "License Expired" switch to
 * the expired view, which returns the lines of a per-company text file, or a built-in support
 * notice when that file is missing or unreadable. Every other case uses the parent's rendering.
 */
package mellevex.exception;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class IMLicenseException extends IMException {
    
    static final long serialVersionUID = 0L;
    public final static String EXPIRED="License Expired";
    private boolean isExpired = false;

    /**
     * Constructor for IMLicenseException.
     */
    public IMLicenseException() {
        super();
    }

    /**
     * Constructor for IMLicenseException.
     * 
     * @param strMessage
     */
    public IMLicenseException(String strMessage) {
        super(strMessage);
        // The flag is fixed here, and the no-argument constructor leaves it false; strMessage must
        // not be null.
        isExpired=strMessage.indexOf(EXPIRED)!=-1;
    }

    /**
     * @see mellevex.exception.IMException#getHtmlTitle()
     */
    public String getHtmlTitle() {
        String htmlTitle=super.getHtmlTitle();
        // A null parent title yields just "License Expired", a title "T" yields "T: License
        // Expired"; the suffix is added even when not expired.
        htmlTitle=htmlTitle==null?"":htmlTitle+": ";
        htmlTitle+=EXPIRED;
        return htmlTitle;
    }

    /**
     * @see mellevex.exception.IMException#getHtmlMessage(IMSession)
     */
    public String getHtmlMessage(IMSession imSession) {
        if(!isExpired){
           return super.getHtmlMessage(imSession);
        }
        String msg="";
        
        // The company prefix is part of the name, so a prefix "A" reads
        // /imadmin/LicenseErrorA.txt.
        File file = new File("/imadmin/LicenseError" + IMEnv.getCompPrefix() + ".txt");
        try{
            BufferedReader reader =new BufferedReader(new FileReader(file));
            try{
                String s=reader.readLine();
                while(s!=null){
                    msg+=s+"\n";
                    s=reader.readLine();
                }
            } catch (IOException e) {
                // A read failure becomes FileNotFoundException so the catch below replaces any
                // partly read text with the built-in notice.
                throw new FileNotFoundException();
            }
        } catch (FileNotFoundException e) {
            msg = "<BR><BR><BR><BR><CENTER><TABLE BORDER=0><TR><TD><H3>";
            msg += "Your Northwind PACS user license has expired. Contact<BR>";
            msg += "Northwind Inc. support or your sales representative.<BR><BR><BR>";
            msg += "Northwind Inc. support:<BR><BR><font face=\"Courier\">&nbsp;&nbsp;&nbsp;";
            msg += "(v)&nbsp;800/555-0100&nbsp;&nbsp;or&nbsp;&nbsp;+1 555 0101 000<BR>&nbsp;&nbsp;&nbsp;";
            msg += "(e)&nbsp;support@northwind.example";
            msg += "</font></H3></TD></TR></TABLE></CENTER></BODY></HTML>";
        }
        return msg;
    }
}
