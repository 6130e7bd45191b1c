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

/** This TopCell is used in the worklist table to submit the form.  
  * It sends the local only tag toggled by the displayed button.
  * In addition the TopCell prints the WorklistTableParams as hidden members of the form.
  * When local only is active a ".p" is appended to the button name to indicate the state.
  */
public class LocalOnlyTopCell extends TopCell
{
	TableDescriptor 	m_descriptor;

	/** Create the TopCell object.
	  */
	public  	LocalOnlyTopCell(TableDescriptor tabdesc)
	{ 
		super(tabdesc.getTableProperties(), null);
		m_descriptor = tabdesc;
	}

	/** Create the TopCell object.
	  */
	public  	LocalOnlyTopCell(TableDescriptor tabdesc, Properties def)
	{ 
		super(tabdesc.getTableProperties(), def);
		m_descriptor = tabdesc;
	}

	/** Print the cell content
	  *	First write a form. This form includes the tags of the WorklistTableParams,
	  * except the local only tag.
	  * Then print the button that submits the form with the toggled local only setting.
	  */
	public void printContent(IMSession session) throws IOException, IMException
	{ 
		JspWriter out = session.out;

		String indexPage = m_descriptor.getIndexPage();
		TableParams paramGeneral = m_descriptor.getTableParams();
		WorklistTableParams param = (WorklistTableParams) m_descriptor.getTableParams();
		boolean localOnly = param.isLocalOnly();

		/* Build the form as an input for the current status */
		out.println("<FORM action=\""+indexPage+"\" name=\"localForm\">");
		out.print("<input type=hidden name=\"cLoc\" value=\"true\">");
		paramGeneral.printFieldsAsForm(out);
		paramGeneral.printSortAsForm(out);
		paramGeneral.printPageSizeAsForm(out);
		paramGeneral.printFiltersAsForm(out);
		paramGeneral.printRefreshAsForm(out);
		param.printStatFirstAsForm(out);
		param.printChangedFirstAsForm(out);
		out.println("</FORM>");
		printSeparatorTD(session);
		/*Print button, which'll submit the form. */
		out.println(JSHelper.getJsButtonLink(	session, 
												"doSubmitLocal(self.document.localForm, " + !localOnly + ")",
												("localOnly"+(localOnly?".p":"")), 0, 0,
												"Local only"));
    }
}
