/*
 * Prints a header cell with a form aimed at the descriptor's index page, showing a "Changed first"
 * checkbox. The form also carries the worklist's compound lists and, when no context parameter is
 * printed, fields, sort, page size, filters, refresh, local-only, folder and status-first
 * settings, so the resubmitted page keeps its state.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.tables.TopCell;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class ChangedFirstTopCell extends TopCell {
  TableDescriptor m_descriptor;
  protected void setDefaultProps() {
    setDefaultProp("align", "center");
  }
  public ChangedFirstTopCell(TableDescriptor tdesc) {
    super(tdesc.getTableProperties(),null);
    m_descriptor=tdesc;
  }
  public ChangedFirstTopCell(TableDescriptor tdesc, Properties props) {
    super(tdesc.getTableProperties(),props);
    m_descriptor=tdesc;
  }

  public void printContent(IMSession sess) throws IOException, IMException {
    JspWriter out = sess.out;
    String indexPage=m_descriptor.getIndexPage();
    TableParams tp=m_descriptor.getTableParams();
    // The descriptor's TableParams must be a WorklistTableParams, or this cast throws.
    WorklistTableParams wtp=(WorklistTableParams)m_descriptor.getTableParams();
    boolean isChangedFirst=wtp.isChangedFirst();

    out.println("<FORM action=\""+indexPage+"\" name=\"changedForm\">");
    wtp.printCompoundListsAsForm(out);

    out.println("<table border=0 cellpadding=0 cellspacing=0><tr><td valign=center>");//print changedcheckbox
    out.print("<input type=hidden name=\"cChangedFirst\" value=\"true\">");
    // The checkbox has no name, so its state is not submitted by itself; doSubmitChanged receives
    // the toggled value, false when currently checked and true otherwise.
    out.print("<input type=checkbox ");
    out.print("onClick=\"doSubmitChanged(self.document.changedForm, ");
    if(isChangedFirst) {
      out.println("false);\" checked=\"true\">");
    } else {
      out.println("true);\">");
    }
    out.println("</td><td>Changed first</td>");
    out.println("</tr></table>");

    // Only when printContextFormParam returns false are the individual settings written into the
    // form.
    if(!tp.printContextFormParam(sess)) {
      tp.printFieldsAsForm(out);
      tp.printSortAsForm(out);
      tp.printPageSizeAsForm(out);
      tp.printFiltersAsForm(out);
      tp.printRefreshAsForm(out);
      wtp.printLocalOnlyAsForm(out);
      wtp.printFolderAsForm(out);
      wtp.printStatFirstAsForm(out);
    }
    out.println("</FORM>");
  }
}
