/*
 * Renders a Redictate button for one worklist row as a hidden POST form to /cases/redictate.jsp,
 * followed by a link whose JavaScript submits that form. getHtml shows the button only for
 * transcribed rows when the session holds the approve right, and in batch approving mode only for
 * the case being approved. Each call takes a fresh number from the shared static counter, so the
 * form name and the link that refers to it match within one call but differ between calls. check
 * forbids use on externals.
 */
package mellevex.report.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.ReportToolbox;
import mellevex.report.ReportPart;
import mellevex.util.Button;

import java.util.Properties;
import java.util.Vector;

public class RedictationButtonMacro extends ButtonMacro {

    private static int counter = 0;

    /**
     * Increments the shared counter and returns the new value (1, 2, 3 across successive calls);
     * the number serves only to keep form names apart.
     */
    private static int getCounter() {
        try {
            counter++;
        } catch (Throwable t) {
            counter = 0;
        }
        return counter;
    }

    public void checkProperties() throws IMException {
    }

    public void init() throws IMException {
    }

    public void check() throws IMException {
        if (isExternal())
            throw new IMException("Redictate button may not be added to externals!");
    }

    public String getHtml(String prefix,
                          String mode,
                          IMSession sess,
                          int row,
                          Vector properties,
                          Vector assProperties,
                          WorklistResult assignments,
                          String beforeText) {
        // The row index selects this row's Properties; a row without statid counts as CREATED and
        // so gets no button.
        Properties pr = (Properties) properties.get(row);
        String stat = pr.getProperty("statid", "CREATED"),
                approveright = sess.sessionVariables.getProperty("bApproveRight"),
                intid = pr.getProperty("intid"),
                cIntID;

        if (!"TRANSCRIBED".equals(stat) || !"true".equals(approveright))
            return "";

        // In batch approving mode only the row whose intid equals the cIntID request parameter
        // gets the button; a missing or empty cIntID lets every qualifying row through.
        if ("batch approving".equals(mode)) {
            cIntID = sess.request.getParameter("cIntID");
            if (cIntID != null && cIntID.length() > 0 && !cIntID.equals(intid))
                return "";
        }

        // the same suffix names the form and is used by the link that submits it
        String sopiuid = pr.getProperty("sopiuid"),
                typeid = pr.getProperty("typeid"),
                suffix = "_" + getCounter(),
                temp;

        // For row 3 and counter value 7 the form is named redictateForm3_7, the same name the link
        // below hands to doSubmit.
        temp = prefix + "<FORM action=\"/cases/redictate.jsp\" name=\"redictateForm" + row + suffix + "\" method=post>\n";
        prefix = ReportPart.indent(prefix);
        temp += prefix + "<INPUT type=\"hidden\" name=\"int0_sopiuid\" value=\"" + sopiuid + "\">\n";
        temp += prefix + "<INPUT type=\"hidden\" name=\"int0_typeid\" value=\"" + typeid + "\">\n";
        if ("batch approving".equals(mode))
            temp += prefix + "<INPUT type=\"hidden\" name=\"batch_approve_context\" value=\"" + sess.imRequest.m_context + "\">\n";

        temp += ReportToolbox.getCommonHidden(sess, prefix) + "\n";
        prefix = ReportPart.unIndent(prefix);
        temp += prefix + "</FORM>\n";
        temp += prefix + "<A HREF=\"javascript:doSubmit(self.document.redictateForm" + row + suffix + ",'Redictate');\" ";
        temp += "onMouseOver=\"window.status='Redictate'; return true\">\n";
        // The button markup sits one level deeper than the anchor, and the prefix is restored
        // before the closing tag.
        prefix = indent(prefix);
        temp += prefix + Button.getJsButton(sess, "Redictate", "") + "\n";
        prefix = unIndent(prefix);
        temp += prefix + "</a>\n";

        return temp;
    }

}
