package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TitleTopCell;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

/** This TopCell is used in the study list to switch the 
  * list type (Worklist, search, etc.)
  * The selection is printed as a standard select control.
  */
public class ListSelectorTopCell extends TitleTopCell
{
	private boolean m_isAdmin;

	private static final String MESSAGE = "Other Lists: ";

	/** Create the TopCell object.
	  */
	public  	ListSelectorTopCell(TableDescriptor tabdesc, boolean isAdmin)
	{
		super(tabdesc.getTableProperties(), MESSAGE);
		m_isAdmin = isAdmin;
	}

	public  	ListSelectorTopCell(TableDescriptor tabdesc, boolean isAdmin, Properties def)
	{
		super(tabdesc.getTableProperties(), MESSAGE, def);
		m_isAdmin = isAdmin;
	}

	/** Print the cell content.
	  *	We want to create a combo box (select) to select the list type.
	  * Print the message first, than the select box and the filter text.
	  *	The combo box preselects the list type of the current request.
	  */
	public void printContent(IMSession session) throws IOException, IMException
	{ 
		if (!m_isAdmin) return;

		JspWriter out = session.out;
		int listType = 0;

		try 
		{
			listType = Integer.parseInt(session.imRequest.getVal("cListType", "0"));
		}
		catch (NumberFormatException exc) {}

		out.println("<NOBR>");

		super.printContent(session);

		out.println("<FONT color=\""+m_properties.getColor("BlackText")+"\" size=4>");

		out.print("<SELECT name=\"listSelect\""); 
		out.print("onChange='l=options[selectedIndex].value;"); 
		out.println("document.location.href=\"/cases/lists.jsp?cListType=\" + l;'>");

		for (int i = 0; i < GenericUserList.LIST_TYPE_GUI_NAMES.length; i++)
		{
			out.println(	"<OPTION value=\""+i+"\""+
						(i == listType?" selected":"")+">"+ GenericUserList.LIST_TYPE_GUI_NAMES[i]);
		}
		out.println("</SELECT>&nbsp; filters</font></NOBR>");
    }
}
