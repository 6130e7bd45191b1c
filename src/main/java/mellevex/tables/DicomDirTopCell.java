/*
 * Renders an HTML form with a drop-down of media shares for the dicomdir page, and picking an
 * option submits the form at once. It reads cUseSamba and cMedia from the request and gathers
 * local shares, plus Samba shares when Samba is requested. Local entries are listed before Samba
 * entries, with an empty "SELECT" placeholder placed before or between the groups. Hidden fields
 * send the request context, the Samba flag and a share-check flag back on submit.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.exception.IMSambaAuthRequiredException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomDirToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class DicomDirTopCell extends TopCell {

    IMSession    m_is;

    public DicomDirTopCell(TableDescriptor td, IMSession is) {
        super(td.getTableProperties(), null);
        m_is = is;
    }

    public DicomDirTopCell(TableDescriptor td, IMSession is, Properties p) {
        super(td.getTableProperties(), p);
        m_is = is;
    }

    public void printContent(IMSession is) throws IOException,
                                            IMSambaAuthRequiredException,
                                            IMException {

        JspWriter out = is.out;
        // Only the exact value "yes" turns on the Samba lookup.
        boolean useSamba = "yes".equals(is.imRequest.getVal("cUseSamba"));
        String media = is.imRequest.getVal("cMedia");
        // An empty cMedia counts as no selection, so the placeholder option is the one marked
        // selected.
        if("".equals(media)) {
            media = null;
        }
        IMProperties   local = DicomDirToolbox.getLocalShares();

        IMProperties   samba = new IMProperties();
        if(useSamba) {
           // The auth-required exception goes to the caller, while any other IMException leaves
           // samba empty, so only local shares are listed.
           try {
              samba = DicomDirToolbox.getSambaShares(is);
           }
           catch(IMException e) {
              if(e instanceof IMSambaAuthRequiredException) {
                  throw (IMSambaAuthRequiredException) e;
              }
           }
        }
        out.println("<form method=post action=\"/archive/dicomdir.jsp\" name=\"mediaComboForm\">");
        out.println("<SELECT NAME=\"cMedia\" onChange='self.document.mediaComboForm.submit();'>");
        Helper.DEBUG("DicomDirTopCell:print", "local=" + local + ", samba=" + samba);

        // A request naming a share in neither set, for example cMedia="X", gives false here, and
        // the placeholder is marked selected instead.
        boolean searchIn = (media != null) 
                    && (local.containsKey(media) || samba.containsKey(media));
        String emptysel = "<option value=\"\"" + (searchIn ? "" : " selected")
                                    + ">--- SELECT ---"; 

        // With no Samba shares the placeholder comes first, and otherwise it sits after the local
        // shares as a divider before the Samba group.
        if(samba.isEmpty()) {
           out.println(emptysel);
        }

        for(Enumeration e = local.keys(); e.hasMoreElements();) {
            String next = (String) e.nextElement();
            out.println("<option value=\"" + next + "\"" 
                        + (next.equals(media) ? " selected" : "")
                        + ">" + next);
        }

        if(!samba.isEmpty()) {
           out.println(emptysel);
        }

        for(Enumeration e = samba.keys(); e.hasMoreElements();) {
            String next = (String) e.nextElement();
            out.println("<option value=\"" + next + "\"" 
                        + (next.equals(media) ? " selected" : "")
                        + ">" + next);
        }


        out.println("</select>");
        // The context is HTML-encoded before it is put into the attribute value.
        out.println("<input type=hidden name=\"cDisposableContext\" value=\"" 
                     + Helper.htmlEncode(is.imRequest.m_context) + "\">");
        if(useSamba) {
           out.println("<input type=hidden name=\"cUseSamba\" value=\"yes\">");
        }
        out.println("<input type=hidden name=\"cDoCheckShare\" value=\"yes\">");
        out.println("</form>");
    }
}
