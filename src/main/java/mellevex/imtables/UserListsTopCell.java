package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TitleTopCell;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

/**
 * This class is responsible for rendering the top cell labeled "Users: "
 * that contains a list with the available user lists. The user lists is held by an 
 * ArrayList object.
 */
public class UserListsTopCell extends TitleTopCell
{
	private static final String MESSAGE = "Users: ";
	String m_user;
	TableDescriptor m_descriptor;
	
	/**
	 * Sets the default vertical alignment of the cell to bottom.
	 */
	protected void setDefaultProps()
	{
		setDefaultProp("valign", "bottom");
		super.setDefaultProps();
	}

	/**
	 * This is the secondary constructor of the class. It is to be used when no {@link java.util.Properties}
	 * object is available. Instead the default TopCell properties are used.
	 * @param pnTableDescriptor is the descriptor of the table this cell belongs to.
	 * @param pnUser is the username currently logged in.
	 */
	public UserListsTopCell(TableDescriptor pnTableDescriptor, String pnUser)
	{
		super(pnTableDescriptor.getTableProperties(), MESSAGE, null);
		m_user = pnUser;
		m_descriptor = pnTableDescriptor;
	}
	/**
	 * Main constructor of the class. 
	 * @param pnTableDescriptor is the descriptor of the table this cell belongs to.
	 * @param pnUser is the username currently logged in.
	 */
	public UserListsTopCell(TableDescriptor pnTableDescriptor, String pnUser, Properties pnProps)
	{
		super(pnTableDescriptor.getTableProperties(), MESSAGE, pnProps);
		m_user = pnUser;
		m_descriptor = pnTableDescriptor;
	}

	/**
	 * Render the cell into the session's <code>JspWriter</code>.
	 * Constract and render a (<FORM>) popup menu containing all available user lists for the user.
	 * When the selection is done a event handler reloads the page with parameter &quot;cUserList=A&quot;
	 * where &quot;A&quot; is the name of the newly selected user list.
	 * @param imS is the <code>IMSession</code> object that contains all needed pointers and information.
	 */
	public void printContent(IMSession imS) throws IOException, IMException
	{
		JspWriter out = imS.out;
		String strRequest = "";
		String contextParam = "";
		boolean bUnnamed = false;
		String val = imS.imRequest.getVal("cUserList");
		if (val == null)
			val = "default";
		Enumeration parlist = imS.imRequest.getParameterNames();
		boolean bQuery = false;
	  while (parlist.hasMoreElements())
	  {
	    String paramName = (String) parlist.nextElement();
			if (paramName.startsWith("qf_") ||
		    paramName.startsWith("cSorts")
			)
			{
				bQuery = true;
				break;
			}
		}						
		if (imS.imRequest.getVal("cUserList") == null && bQuery)
		{
			val = " --- Unnamed --- ";
			bUnnamed = true;
		}
		out.println("<NOBR>");
		super.printContent(imS);
		out.println("<FONT color=\""+m_properties.getColor("BlackText")+"\" size=4>");
		
		File theListsPath = new File(IMType.getFilterDirectoryName(0, m_user)+"/userlists");
		String[] lists = new String[0];
		if (theListsPath.exists() && theListsPath.isDirectory())
			lists = theListsPath.list();
		ArrayList v = new ArrayList();
		for(int i=0;i<lists.length;i++)
		{
			if (lists[i].endsWith(".rec"))
			{
				int x = lists[i].length() - 4;
				v.add(lists[i].substring(0, x));
			}
		}
		lists = (String[]) Helper.sortCaseInSensitive(v.toArray(new String[0]));

		if (imS.imRequest != null && imS.imRequest.m_context != null && imS.imRequest.m_context.length() > 0)
			contextParam = "&cDisposableContext="+imS.imRequest.m_context;
		out.print("<SELECT NAME=\"selLists\"");
		out.print(" onChange='l=options[selectedIndex].value;");
		out.print( " document.location.href=\"/imadmin/users.jsp?cUserList=\" + l + \""+contextParam+"\";'>");
		if (bUnnamed)
		{
			out.println("<OPTION value=\""+val+"\" selected>"+(val));
		}
		if ("default".equals(val))
			out.println("<OPTION value=\"default\" selected>default");
		else
			out.println("<OPTION value=\"default\">default");
		for(int i=0;i<lists.length;i++)
		{
			if ("default".equals(lists[i]))
				continue;
			String strValue = Helper.URLEncode(lists[i]);
			String strName = Helper.htmlEncode(lists[i]);
			if (lists[i].equals(val))
				out.println("<OPTION value=\""+strValue+"\" selected>"+(strName));
			else
				out.println("<OPTION value=\""+strValue+"\">"+(strName));
		}
		out.println("</SELECT></font></NOBR>");
	}
}
