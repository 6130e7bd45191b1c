/*
 * Builds the HTML action-button table for a report page: Print Friendly, Back to List, Open, Edit
 * and Dictate, each a live link or a disabled button image. Which form each button takes depends
 * on the mode, the letters in sess.regRights and several session variables. getHtml returns the
 * finished markup as one string. The prefix is widened with indent after each opening tag and
 * narrowed with unIndent before each closing one. Links to getpbs.jsp carry this page's URL and
 * encoded query as cLoginBack.
 */
package mellevex.report.macro.complex;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.report.macro.Macro;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;

import java.util.Vector;

public class ReportButtonsMacro extends Macro {

    public void checkProperties() throws IMException {
    }

    public void init() throws IMException {
    }

    public String getHtml
        (
            String prefix,
            String mode,
            IMSession sess,
            int row,
            Vector properties,
            Vector assProperties,
            WorklistResult assignments,
            String beforeText
        )
    {
        // mode must be non-null. In these two modes no table is built, only the prefix and a
        // non-breaking space.
        if (mode.equals("printfriendly") || mode.equals("batch approving"))
            return prefix + "&nbsp;";
        
        String fn = "", temp, psname, comment = "";
        // fn is appended to most links only when ParentSession is non-empty. String.valueOf turns
        // a missing RefererHost parameter into the text "null" rather than failing.
        String st = sess.imRequest.getVal("ParentSession");
        if (st != null && st.length() > 0)
        {
            fn = "&ParentSession=" + Helper.URLEncode(st) +
                 "&RefererHost=" + Helper.URLEncode(String.valueOf(sess.request.getParameter("RefererHost")));
        }
        // In editonly mode most buttons are disabled, and the Edit cell offers Edit Study instead
        // of Edit Report.
        boolean bEdit = mode.equals("editonly");

        // The report right is set only when the session variable is exactly "true"; an absent
        // variable leaves it false.
        boolean bReportRight = "true".equals(sess.sessionVariables.getProperty("bReportRight")),
                bOpenRight = false, bEditRight = false;
        String urlName = sess.sessionVariables.getProperty("urlName"),
                back = sess.sessionVariables.getProperty("back"),
                gr = sess.sessionVariables.getProperty("study"),
                cTranscribe = "cTranscribe",
                cEditReport = "cEditReport";

        // Rights are single letters in regRights: 'E' enables Edit Study, 'O' enables Open, and
        // 'R' picks the edit target and enables Dictate.
        if (sess.regRights.indexOf('E')!=-1)
            bEditRight = true;

        if (sess.regRights.indexOf('O')!=-1) // 'O' = opening
            bOpenRight = true;

        boolean bHasImages = "true".equals(sess.sessionVariables.getProperty("HasImages","false"));

        String originalUrl = sess.httpx_host + sess.request.getRequestURI();
        String originalUrlParams = "";
        String servletContextUrl = originalUrl.substring(0,originalUrl.indexOf(urlName));
        String gpUrl = servletContextUrl + "getpbs.jsp";

        String qStr = sess.request.getQueryString();
        // With no query string, an equivalent one is rebuilt from the study and, in edit mode,
        // cOp=Edit. It is encoded so it travels as part of a single cLoginBack value.
        if (qStr == null) {
            qStr = "cGr="+gr;
            if (bEdit) {
                qStr += "&cOp=Edit";
            }
        }
        originalUrlParams = Helper.URLEncode(qStr);


        temp = comment;        
        // Records the deciding flags as an HTML comment, so the page source shows why each button
        // is live or disabled.
        temp += prefix + "<!-- bEdit=" + bEdit + ", bReportRight=" + bReportRight + ", bEditRight=" + bEditRight + ", bOpenRight=" + bOpenRight + ", bHasImages=" + bHasImages + " -->\n";        
        temp += prefix + "<TABLE border=0 cellpadding=0 cellspacing=0>\n";
        prefix = indent(prefix);
                
        temp += prefix + "<TR>\n";
        prefix = indent(prefix);
        
        // Print Friendly
        temp += prefix + "<TD align=center>\n";
        prefix = indent(prefix);
        if (bEdit)
            temp +=
                    prefix +
                    Button.getJsButton(sess, "PrintFriendly.d", " ALT=\\\"Print Friendly Disabled\\\"");
        else
        {
            String imageSize = sess.sessionVariables.getProperty("imageSize");
            // Only this link escapes the percent signs of fn a second time (% becomes %25), since
            // the URL is passed as a string to openPrintFriendly. cSize is added only when
            // imageSize is set.
            temp +=
                prefix + 
                "<A HREF=\"javascript:openPrintFriendly('" + urlName + "?cGr=" + gr + Helper.replace(fn, "%", "%25") +
                    "&cPrintFriendly=true" +
                    (imageSize == null ? "" : "&cSize=" + imageSize) +
                    "')\" " +
                "onMouseOver=\"window.status='Print Friendly'; return true\">" + Button.getJsButton(sess, "PrintFriendly", "") +
                "</a>\n"
                ;
        }       
        temp += unIndent(prefix) + "</TD>\n";

        
        // Back to List
        prefix = unIndent(prefix);
        temp += prefix + "<TD align=center>\n"; 
        prefix = indent(prefix);
        if (bEdit)
            temp += 
                    prefix + 
                    Button.getJsButton(sess, "BacktoList.d", " ALT=\\\"Use Cancel or Save\\\"") + 
                    "\n";
        else
            temp +=
                    prefix +
                    "<A href=\"" + back + "\">" + Button.getJsButton(sess, "BacktoList", "") +
                    "</a>\n";
        prefix = unIndent(prefix);
        temp += prefix + "</TD>\n";
        
        // reverse indent (end tag level)
        prefix = unIndent(prefix);
        temp += prefix + "</TR>\n";
        
        // </tr><tr>
        temp += prefix + "<TR>\n";
        prefix = indent(prefix);
        
        
        // Open
        temp += prefix + "<TD align=center>\n";
        prefix = indent(prefix);       
        // Open needs the 'O' right, a mode other than editonly, and HasImages set to "true".
        if (bOpenRight && !bEdit && bHasImages)
            temp +=
                    prefix + 
                    "<A HREF=\"" + gpUrl + "?cGr=" + gr + fn +
                    "&cLoginBack=" + originalUrl + "?" + originalUrlParams + "\" " +
                    "onMouseOver=\"window.status='Open Study'; return true\">" + Button.getJsButton(sess, "Open", "") +
                    "</a>\n"
                    ;
        else
            temp += prefix + Button.getJsButton(sess, "Open.d", " ALT=\\\"Open Study Disabled\\\"") + "\n";
        temp += unIndent(prefix) + "</TD>\n";

        // EditReport or EditStudy
        prefix = unIndent(prefix);
        temp += prefix + "<TD align=center>\n";
        prefix = indent(prefix);
        if (bReportRight && !bEdit)
        {
            // gui.conf is re-read on every render. With reportEditor "server" the button submits
            // editForm with 'Edit'; any other value, including the default "viewer", links to
            // getpbs.jsp.
            IMProperties pr = new IMProperties();
            pr.recRead(IMEnv.getEnv("CONF")+"/gui.conf");
            String sEditor = pr.getProperty("reportEditor", "viewer");
            
            if (sEditor.equals("server"))
                temp += 
                    prefix + 
                    "<A HREF=\"javascript:doSubmit(self.document.editForm,'Edit');\" " +
                    "onMouseOver=\"window.status='Edit Report'; return true\">";
            else
            {
                psname = cEditReport;
                // Users without the 'R' right are sent to transcription instead of report editing.
                if (sess.regRights.indexOf('R') == -1)
                    psname = cTranscribe;
                temp += prefix + 
                    "<A HREF=\"" + gpUrl + "?" + psname + "=true&cGr=" + gr + fn +
                    "&cLoginBack=" + originalUrl + "?" + originalUrlParams + "\" " +
                    "onMouseOver=\"window.status='Dictate'; return true\">";
            }
            temp += Button.getJsButton(sess, "Edit", " ALT=\\\"Edit Report\\\"") +
                "</a>\n"
                ;
        }
        else if (bEdit && bEditRight)
        {
            // In editonly mode with the 'E' right, the session's lock ID is passed to edit.jsp as
            // cIMLockID.
            String locaction = IMLock.getLockIDFromIS(sess);
            temp +=
                    prefix + "<A HREF=\"edit.jsp?cStudy=" + gr + fn + "&cIMLockID=" + locaction + "\" " +
                    "onMouseOver=\"window.status='Edit Study'; return true\">" + Button.getJsButton(sess, "EditStudy", "") +
                    "</a>\n"
                    ;
        } 
        else if (bEdit && !bEditRight)
            temp += prefix + Button.getJsButton(sess, "EditStudy.d", " ALT=\\\"Edit Study Disabled\\\"") + "\n";
        else
            temp += prefix + Button.getJsButton(sess, "Edit.d", " ALT=\\\"Edit Report Disabled\\\"") + "\n";
        prefix = unIndent(prefix);
        temp += prefix + "</TD>\n";

        // reverse indent (end tag level)
        prefix = unIndent(prefix);
        temp += prefix + "</TR>\n";        
        
        // </tr><tr>
        temp += prefix + "<TR>\n";
        prefix = indent(prefix);
        
        
        // Dictate
        temp += prefix + "<TD colspan=2 align=center>\n";
        prefix = indent(prefix);
        // Dictate needs the report right, the 'R' letter, and a mode other than editonly; its cell
        // spans both columns.
        if (bReportRight && !bEdit && sess.regRights.indexOf('R') != -1)
            temp +=
                    prefix + 
                        "<A HREF=\"" + gpUrl + "?cDictate=true&cGr=" + gr + fn +
                        "&cLoginBack=" + originalUrl + "?" + originalUrlParams + "\" " +
                        "onMouseOver=\"window.status='Dictate'; return true\">" + Button.getJsButton(sess, "Dictate", " ALT=\\\"Dictate Report\\\"") +
                             "</a>\n"
                    ;
        else
            temp += prefix + Button.getJsButton(sess, "Dictate.d", " ALT=\\\"Dictate Report Disabled\\\"") + "\n";
        prefix = unIndent(prefix);
        temp += prefix + "</TD>\n";
        
        
        prefix = unIndent(prefix);
        temp += prefix + "</TR>\n";
        // After the last row the prefix is back at the caller's depth, so the closing tag lines up
        // with the opening TABLE.
        prefix = unIndent(prefix);
        temp += prefix + "</Table>\n";

        return temp;
    }
}
