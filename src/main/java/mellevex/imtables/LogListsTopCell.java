package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TitleTopCell;
import mellevex.types.IMType;
import mellevex.util.FilterNames;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

/**
 * This class is responsible for rendering the top cell labeled "Logs: "
 * that contains a list held by an ArrayList object with the available log files.
 */
public class LogListsTopCell extends TitleTopCell
{
	private static final String MESSAGE = "Logs: ";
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
	public LogListsTopCell(TableDescriptor pnTableDescriptor, String pnUser)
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
	public LogListsTopCell(TableDescriptor pnTableDescriptor, String pnUser, Properties pnProps)
	{
		super(pnTableDescriptor.getTableProperties(), MESSAGE, pnProps);
		m_user = pnUser;
		m_descriptor = pnTableDescriptor;
	}

	private String[] listLists(String pnUser)
	{
		File theListsPath = new File(IMType.getFilterDirectoryName(0, pnUser)+"/loglists");
		// Starts empty so a missing directory yields no entries instead of a null array.
		String[] lists = new String[0];
		if (theListsPath.exists() && theListsPath.isDirectory())
			lists = theListsPath.list(new FilterNames(".rec",2));
		ArrayList v = new ArrayList();
		for(int i=0;i<lists.length;i++)
		{
			// Drops the four-character ".rec" suffix, e.g. "errors.rec" becomes "errors".
			v.add(lists[i].substring(0, lists[i].length()-4));
		}
		return (String[]) Helper.sortCaseInSensitive(v.toArray(new String[0]));
	}

	/**
	 * Render the cell into the session's <code>JspWriter</code>.
	 * Constract a (<FORM>) popup menu containing all available log files for the user.
	 * When the selection is done a event handler modifies <code>document.location.href</code>
	 * so that the page reloads with parameter &quot;cLogList=A&quot;, where A is the location 
	 * (either directly in loglists directory or in a group's loglists subdirectory) of the log file
	 * list information of the newly selected log file list.
	 * @param imS is the <code>IMSession</code> object that contains all needed pointers and information.
	 */
	public void printContent(IMSession imS) throws IOException, IMException
	{
		JspWriter out = imS.out;
		String strRequest = "";
		String contextParam = "";
		boolean bUnnamed = false;
		boolean bGroupLists = false;
		String val;

		String strPrefix;
		boolean bQuery = false;
		String strUser = m_user;
		String strGroup="";
		val = imS.imRequest.getVal("cLogList");
		if (val == null)
			val = "default";
		// A value of the form "owner/name" selects another owner's list. A leading '/' (idx 0) is
		// not split, so the whole value stays the list name.
		int idx = val.indexOf('/');
		if (idx > 0)
		{
			strUser = val.substring(0, idx);
			// An owner starting with "#" names a group. The group's lists are shown while the user
			// part reverts to the logged-in user.
			if (strUser.startsWith("#"))
			{
				bGroupLists = true;
				strGroup = strUser;
				strUser = m_user;
			}
			val = val.substring(idx+1);
		}
		// Only when no group came from the request is the owner's group looked up. If the query
		// fails or finds no row, strGroup stays empty and the group section is left out.
		if (strGroup.length() == 0)
		{
			try
			{
				// Get the group name from the log list issuer
				PreparedStatement selectGroup = IMEnv.getDB().prepareStatement("select AGROUP from "+
																						IMEnv.getEnv("ACCESSTBL")+" where ID=?");
				try
				{
					selectGroup.setString(1, strUser);
					ResultSet resultGroup = selectGroup.executeQuery();
					if (resultGroup.first())
					{
						strGroup = resultGroup.getString("AGROUP");
					}
					resultGroup.close();
				}
				finally
				{
					selectGroup.close();
				}
			}
			catch(SQLException sqlE)
			{
				Helper.DEBUG("LogListsTopCell.printContent", Helper.throwable2String(sqlE));
			}
		}
		Enumeration parlist = imS.imRequest.getParameterNames();
	  while (parlist.hasMoreElements())
	  {
	    String paramName = (String) parlist.nextElement();
			if (paramName.startsWith("qf_") ||
		    paramName.startsWith("cSorts") ||
		    paramName.startsWith("cFields")
			)
			{
				bQuery = true;
				break;
			}
		}						
		// The unnamed entry appears only when no list was requested but query, sort or field
		// parameters are present.
		if (imS.imRequest.getVal("cLogList") == null && bQuery)
		{
			val = " --- Unnamed --- ";
			bUnnamed = true;
		}
		
		out.println("<NOBR>");
		super.printContent(imS);
		out.println("<FONT color=\""+m_properties.getColor("BlackText")+"\" size=4>");
		
		String[] lists = listLists(strUser);
		if (imS.imRequest != null && imS.imRequest.m_context != null && imS.imRequest.m_context.length() > 0)
			contextParam = "&cDisposableContext="+Helper.URLEncode(imS.imRequest.m_context);
		out.print("<SELECT NAME=\"selLists\"");
		out.print(" onChange='l=options[selectedIndex].value;");
		out.print( " document.location.href=\"/imadmin/logs.jsp?cLogList=\" + l + \""+contextParam+"\";'>");
		if (bUnnamed)
		{
			out.println("<OPTION value=\""+val+"\" selected>"+(val));
		}
		out.println("<OPTGROUP label=\""+Helper.htmlEncode(strUser)+"\'s lists\">");
		if ("default".equals(val) && !bGroupLists)
			out.println("<OPTION value=\"default\" selected>default");
		else
			out.println("<OPTION value=\"default\">default");
		
		// The user's own lists carry bare names. Another user's lists are prefixed "user/" so the
		// reload parses back to that owner.
		strPrefix = strUser.equals(m_user) ? "" : strUser + '/';
		for(int i=0;i<lists.length;i++)
		{
			// Skipped because "default" is always printed above, whether or not a file for it
			// exists.
			if ("default".equals(lists[i]))
				continue;
			String strValue = Helper.URLEncode(strPrefix + lists[i]);
			String strName = Helper.htmlEncode(lists[i]);
			// At most one group gets the selection. The user's group is used unless a "#group/"
			// value was requested.
			if (lists[i].equals(val) && !bGroupLists)
				out.println("<OPTION value=\""+strValue+"\" selected>"+(strName));
			else
				out.println("<OPTION value=\""+strValue+"\">"+(strName));
		}
		out.println("</OPTGROUP>");
		if (strGroup.length() != 0)
		{
			out.println("<OPTGROUP label=\""+Helper.htmlEncode(strGroup)+" group\'s lists\">");
			lists = listLists(strGroup);
			// Group entries always carry the "#group/" prefix so a selection reloads as a group
			// list.
			strPrefix = strGroup + '/';
			for(int i=0;i<lists.length;i++)
			{
				String strValue = Helper.URLEncode(strPrefix + lists[i]);
				String strName = Helper.htmlEncode(lists[i]);
				if (lists[i].equals(val) && bGroupLists)
					out.println("<OPTION value=\""+strValue+"\" selected>"+(strName));
				else
					out.println("<OPTION value=\""+strValue+"\">"+(strName));
			}
			out.println("</OPTGROUP>");
		}
		out.println("</SELECT></font></NOBR>");
	}
}
