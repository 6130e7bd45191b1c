/*
 * Renders a report's Save button. In editonly mode it is a link that submits the page's saveForm
 * through doSubmit; in every other mode it is a non-breaking space placeholder.
 */
package mellevex.report.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.util.Button;

import java.util.Vector;

public class SaveButtonMacro extends ButtonMacro {

    public void checkProperties() throws IMException {
    }

    public void init() throws IMException {
    }

    public String getHtml(String prefix,
                          String mode,
                          IMSession sess,
                          int row,
                          Vector properties,
                          Vector assProperties,
                          WorklistResult assignments,
                          String beforeText)
    {
        String temp;

        // mode must not be null, since equals is called on it, and the match is exact and
        // case-sensitive.
        if (mode.equals("editonly")) {
            temp = prefix;
            temp += "<A HREF=\"javascript:doSubmit(self.document.saveForm,'Save');\" ";
            temp += "onMouseOver=\"window.status='Save Report'; return true\">";
            temp += Button.getJsButton(sess, "Save", "");
            temp += "</a>\n";
        } else
            temp = "&nbsp;";

        return temp;
    }

}
