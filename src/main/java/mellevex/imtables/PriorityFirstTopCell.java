/*
 * Renders a "STAT first" toggle button together with a hidden form that resubmits the current
 * worklist state to the index page. The form always sends cStat=true and the compound lists. It
 * sends either one context parameter or every separate table setting. The button calls doSubmit
 * with the opposite of the current priority-first flag, so each click switches it. The pressed
 * ".p" image is shown while the flag is on.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.tables.TopCell;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class PriorityFirstTopCell extends TopCell {

	TableDescriptor			m_descriptor;

    public PriorityFirstTopCell(TableDescriptor descriptor) {
		super(descriptor.getTableProperties(), null);
		m_descriptor = descriptor;
	}
    public PriorityFirstTopCell(TableDescriptor descriptor, Properties props) {
		super(descriptor.getTableProperties(), props);
		m_descriptor = descriptor;
	}

    public void printContent(IMSession imSes) throws IOException, IMException {
		JspWriter out = imSes.out;

		String indexPage = m_descriptor.getIndexPage();
		TableParams trp = m_descriptor.getTableParams();
		// The descriptor's params must be WorklistTableParams, otherwise this cast throws
		// ClassCastException.
		WorklistTableParams tp = (WorklistTableParams)m_descriptor.getTableParams();
		boolean priorityFirst = tp.isPriorityFirst();
		out.println("<FORM action=\"" + indexPage + "\" name=\"priorityForm\">");
		out.println("<input type=\"hidden\" name=\"cStat\" value=\"true\">");
		// When the context is not written as one form parameter, every separate setting is written
		// instead so that the resubmitted page keeps its state.
		if(!trp.printContextFormParam(imSes)) {
			trp.printFieldsAsForm(out);
			trp.printSortAsForm(out);
			trp.printPageSizeAsForm(out);
			trp.printFiltersAsForm(out);
			trp.printRefreshAsForm(out);

			tp.printLocalOnlyAsForm(out);
			tp.printFolderAsForm(out);
			tp.printChangedFirstAsForm(out);
		}
		// Compound lists are written in both branches.
		tp.printCompoundListsAsForm(out);
		out.println("</FORM>");
		printSeparatorTD(imSes);
		// For example, when priorityFirst is true this calls doSubmit(..., false) and shows
		// "statFirst.p".
		out.print(JSHelper.getJsButtonLink(imSes, "doSubmit(self.document.priorityForm, "+ !priorityFirst +")",
			"statFirst" + (priorityFirst ? ".p" : ""), 0, 0, "STAT first"));

    }

}
