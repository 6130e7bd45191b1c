package mellevex.report.macro.misc;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.report.macro.Macro;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/** Creates a select box with all HL7 devices to choose from (One).
 * The html code can be included with the following tag:
 * &lt;![USERMACRO HL7TestMiscMacro]>
 */
public class HL7TestMiscMacro extends Macro {
    
    /** This macro has no properties to check.
     */
    public void checkProperties() throws IMException {
    }
    
    /** This macro needs no initialization.
     */
    public void init() throws IMException {
    }

    /** Returns the HTML-Code for the specified macro.
     * @param method method name, e.g. (macro line: &lt;![USERMACRO mName param1 param2]>)
     * @param style editable or viewonly
     * @param cS current session
     * @param position of this macro in this page
     * @param userprops list of user properties
     * @param templateprops list of template params
     * @param caseparams list of case params
     * @param params list of parameters specified in the macro line
     * @return html code of this macro
     */      
    public String getHtml(String method, String style, IMSession cS,
                          int position, Vector userprops, Vector templateprops, 
                          WorklistResult caseparams, String params) {
        // Only the "viewonly" style renders the select box. Any other style, including editable,
        // yields an empty string.
        if(!"viewonly".equals(style)) {
            return "";
        }
        // userprops holds one Properties per macro on the page, indexed by this macro's position.
        Properties p = (Properties) userprops.get(position);
        String sriuid = p.getProperty("sriuid");
        String urlI = null, oUrlI = null;
        // get device list
        java.sql.ResultSet rs;
        List deviceList = null;
        java.sql.Statement stmt = null;
        try {
            stmt = IMEnv.getDB().createStatement();
            rs = stmt.executeQuery("select DEVICE from "+
                               IMEnv.getEnv("DEVSERVTBL")+
                               " where SERVICE='RepU'");
            deviceList = new ArrayList();
            while (rs.next()) {
                deviceList.add(rs.getString("DEVICE"));
            }
            if (deviceList.isEmpty()) {
                return "<b>No suitabe Device found for HL7 sending!</b>";
            }
        } catch (java.sql.SQLException e) {
            return "<b>"+escapeHtml(e.getMessage())+"</b>";
        } finally {
            // Closing here also covers the early returns for an empty list or an SQL error.
            // Closing the statement closes its result set too. A failure while closing is ignored
            // so that it cannot replace the HTML already chosen.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (java.sql.SQLException e) {
                }
            }
        }
        StringBuffer sB = new StringBuffer("");
        sB.append("Send Report via HL7 by selecting target device!\n<br>");
        // The position makes the select name unique per macro on the page. The onChange script
        // looks the box up by this same name.
        String selbox = "HL7TestMisc_"+position;
        sB.append("<form><select name='"+selbox+"' onChange='l="+selbox+
                         ".options["+selbox+".selectedIndex].value; "+
                         "document.location.href=\"/cases/sendReportHL7.jsp?"+
                         "cStudy="+urlEncode(caseparams.getValue("SYUI"))+"&cSRUid="+urlEncode(sriuid)+
                         "&cDevice=\" + l;'>\n");
        // The placeholder is selected first, so picking any real device counts as a change and
        // triggers navigation.
        sB.append("<option value='---'> -----\n");
        for (int i=0; i<deviceList.size();i++) {
            String device = (String)deviceList.get(i);
            String escDevice = escapeHtml(device);
            sB.append("<option value='"+escDevice+"'> "+escDevice+"\n");
        }
        sB.append("</select></form>\n");
        return sB.toString();
    }

    private static String urlEncode(Object value) {
        try {
            // String.valueOf turns a null into the text "null". Every Java platform must support
            // UTF-8, so the catch is not expected to run.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static String escapeHtml(String s) {
        if (s == null) {
            return "null";
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                // Single quotes are escaped because the option values are quoted with single
                // quotes.
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
