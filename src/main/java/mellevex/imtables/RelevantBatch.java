/*
 * Renders a batch header as HTML table cells on the session output: printFirstRow writes one
 * shaded cell with the batch image, and printSecondRow writes a top-aligned cell per action and
 * then a blank cell.
 */
package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.Action;
import mellevex.tables.BatchHeader;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;

import java.io.IOException;

public
class RelevantBatch extends BatchHeader {

public
  RelevantBatch(Action[] action) {
    super(action);
  }

public
  RelevantBatch(TableDescriptor tdesc, Action[] action) {
    super(tdesc, action);
  }

public void
  printFirstRow(IMSession session)
  throws IOException {

    // col is one plus the action count, for example 4 for three actions; it only decides whether a
    // colspan attribute is written, and that attribute's value comes from the inherited m_colspan.
    int col = 1;
    if (m_action != null) {
      col += m_action.length;
    }
 
    TableProperties tprop = m_descriptor.getTableProperties();

    session.out.print("<TD bgcolor=\""+tprop.getColor("StudyRowShadow")+"\"");
    if (col > 1) {
      session.out.print(" colspan=" + m_colspan);
    }
    session.out.println(">");
    session.out.print("<IMG " + tprop.getImageTagContent("Batch") + " border=0>");
    session.out.println("</TD>");    
  }

 public void
   printSecondRow(IMSession session)
   throws IOException {

    if (m_action != null) {
      for (int i = 0; i < m_action.length; i++) {
        session.out.print("<TD valign=\"top\">");
        session.out.print(m_action[i].getContent(session, null));
      }
      session.out.print("</TD>");
    }

    session.out.print("<TD valign=\"top\">&nbsp;</a>");
 }
}
