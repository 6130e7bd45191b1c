package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TopCell;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

/**
 * Draw the top HTML cell code for the list pages. The cell shows the
 * list owner and a selection of the user's and group's saved lists.
 */

public class ListsTopCell extends TopCell
{
	public final static String DEFAULT = "default";
	public final static String UNNAMED = " --- Unnamed --- ";
	boolean m_isAdmin;
	String m_user;
	TableDescriptor m_descriptor;
	boolean m_readOnly;
	int	m_listType;

	protected void setDefaultProps()
	{
	   setDefaultProp("width", "30%");
       setDefaultProp("align", "left");
       super.setDefaultProps();
	}

 	
	/** Create the ListsTopCell.
	  * @param username The name of the user owning the list that shall be presented.
	  * @param isAdmin A flag indicating that rights of the owner shall by printed.
	  */
	public	ListsTopCell(int listType, TableDescriptor descriptor, String username, boolean isAdmin)
	{ this(listType, descriptor, username, isAdmin, false, null); }
	

	/** Create the ListsTopCell.
	  * @param username The name of the user owning the list that shall be presented.
	  * @param isAdmin A flag indicating that rights of the owner shall by printed.
	  * @param readOnly A flag indicating that the info must not be a write mask.
	  */
	public	ListsTopCell(int listType, TableDescriptor descriptor, String username, boolean isAdmin, boolean readOnly)
	{ this(listType, descriptor, username, isAdmin, readOnly, null); }

	/** Create the ListsTopCell.
	  * @param username The name of the user owning the list that shall be presented.
	  * @param isAdmin A flag indicating that rights of the owner shall by printed.
	  * @param readOnly A flag indicating that the info must not be a write mask.
	  * @param defaultProp Default properties
	  */
	public	ListsTopCell(int listType, TableDescriptor descriptor, String username, boolean isAdmin, boolean readOnly, Properties defaultProp)
	{ 
		super(descriptor.getTableProperties(), defaultProp); 
		m_descriptor = descriptor;
		m_user = username;
		m_isAdmin = isAdmin;
		m_readOnly = readOnly;
		m_listType = listType;
	}

	/**
	 * Prints the list name, or in write mode a selection of the available lists.
	 */
	public void printContent(IMSession session) throws IOException, IMException
	{
		JspWriter out = session.out;
		ListDescriptor ldesc = session.imRequest.getListDescriptor();
		String regID = session.regID;
		String listName = "";

		if (ldesc.isStateCustom() || ldesc.isStateNewCompound())
			listName = UNNAMED;
		else if (ldesc.isStateFolder())
		{
			listName = "<" + ldesc.getListName() + ">";
			listName = Helper.htmlEncode(listName);

			// Saved and folder lists switch regID to the list owner, so the owner section and the
			// selected entry follow whose list it is.
			regID = ldesc.getListOwner();
		}
		else if (!ldesc.isStateSaved())
			listName = DEFAULT;
		else
		{
			listName = ldesc.getListName();

			regID = ldesc.getListOwner();
		}

		if (m_readOnly)
		{
			out.println("<NOBR><FONT color=\"" + m_properties.getColor("BlackText") + "\" size=4>");
			out.println("<B>&nbsp; " + m_user + ": ");
			// Folder names were already HTML-encoded above and start with "&lt;", so they are
			// printed as they are to avoid encoding them twice.
			out.print(listName.startsWith("&lt;") ? listName : Helper.htmlEncode(listName));
			out.print("</b></font></NOBR></td>");
		}
		else
		{
			String indexPage = GenericUserList.INDEXPAGES[m_listType].get(0);
	
			out.println("<NOBR><FONT color=\"" + m_properties.getColor("BlackText") + "\" size=4>");
			out.println("<B>&nbsp; " + m_user + " :</b></font>");
	
			// An admin looking at another user's list sees that owner's lists; for group owners
			// (IDs starting with "#") or non-admins it falls back to the viewing user. For
			// example, regID "u1" gives t = "u1/" and the label "u1's lists:".
			String t = m_isAdmin && !regID.startsWith("#") ? (regID + "/") : (m_user + "/");
			String encoded_user = Helper.URLEncode(m_isAdmin && !regID.startsWith("#") ? (regID + "/") : (m_user + "/"));
	
			String cDisposableContext = "";
	
			if(session.imRequest != null && session.imRequest.m_context != null && session.imRequest.m_context.length() > 0)
				cDisposableContext = "&" + "cDisposableContext=" + Helper.URLEncode(session.imRequest.m_context);
	
			out.print("<SELECT NAME=\"selOtherLists\" ");
			out.print("onChange='l=options[selectedIndex].value; ");
			// The selected value is appended after cList_<type>= and the disposable context is
			// kept in the new URL.
			out.println("document.location.href=\"" + indexPage +"?cList_" + m_listType + "=\" + l+\"" + cDisposableContext + "\";'>");
	
			out.println("<optgroup label=\"" + (String) t.substring(0, t.length() - 1) + "'s lists:\">");
	
			// Custom, new compound and folder lists have no saved file, so they get their own
			// selected entry, followed by the default entry.
			if (UNNAMED.equals(listName) || ldesc.isStateFolder())
			{
				out.println("<OPTION value=\"" + listName + "\" selected> " + listName + " ");
				out.println("<OPTION value=\"" + encoded_user + DEFAULT + "\">" + DEFAULT);
			}
			else if (DEFAULT.equals(listName))
				out.println("<OPTION value=\"" + encoded_user + DEFAULT+ "\" selected>" + DEFAULT);
			else
				out.print("<OPTION value=\"" + encoded_user + DEFAULT+ "\">" + DEFAULT);
	
			// default.rec is skipped because the default entry is written separately; dot files
			// are skipped too.
			FilenameFilter filter = new FilenameFilter ()
			{
				public boolean accept(File dir, String name)
					{ return(name.endsWith(".rec") && !name.equals(DEFAULT + ".rec") && !name.startsWith(".")); }
			};
	
			// If the directory does not exist, dir.list returns null and the loop throws; the
			// empty catch leaves the section with only the default entry.
			try
			{
				File dir = new File(IMType.getFilterDirectoryName(m_listType, (String) t.substring(0, t.length() - 1)));
	
				ArrayList<String> alNames = new ArrayList<String>();
	
				String list_list[] = dir.list(filter);
	
				for (int j = 0; j < list_list.length; j++)
				{
					// Cuts the ".rec" suffix (4 characters), so "a.rec" becomes "a".
					alNames.add(list_list[j].substring(0, list_list[j].length() - 4));
				}
				list_list = Helper.sortCaseInSensitive(alNames.toArray(new String[0]));
				for (int i = 0; i < list_list.length; i++)
				{
					String encoded_list = Helper.URLEncode(list_list[i]);
					String item = "".equals(list_list[i]) ? "&nbsp;" : Helper.htmlEncode(list_list[i]);
	
					// A user list with the same name as a group list is not marked selected while
					// a group list is shown.
					if (list_list[i].equals(listName) && !regID.startsWith("#"))
						out.println("<OPTION value=\"" + encoded_user + encoded_list + "\" selected>" + item);
					else
						out.println("<OPTION value=\"" + encoded_user + encoded_list + "\">" + item);
				}
			}
			catch (Throwable exc) {}
	
			out.println("</optgroup label=\"\">");
	
			try
			{
				String g = "";
				// The viewer's group comes from the access table; if no row is found, g stays "".
				PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT AGROUP FROM " + IMEnv.getEnv("ACCESSTBL") + " WHERE ID=?");
				ps.setString(1, m_user);
				ResultSet rs = ps.executeQuery();
				if (rs.next())
					g = rs.getString("AGROUP");
				rs.close();
				ps.close();
	
				// The group section appears only when the viewer owns the shown list or a group
				// list is shown.
				if (m_user.equals(regID) || ((m_user != regID) && regID.startsWith("#")))
				{
					File dir = null;
					String og = g;
	
					// The viewer's own group is used unless the shown list belongs to a different
					// group, whose name is then taken from regID after the "#".
					if (m_user.equals(regID) || regID.substring(1).equals(g))
					{
						out.println("<optgroup label=\"Group's lists:\">");
						dir = new File(IMType.getFilterDirectoryName(m_listType, "#" + g));
					}
					else
					{
						out.println("<optgroup label=\"" + regID.substring(1) + " group's lists:\">");
						og = regID.substring(1);
						dir = new File(IMType.getFilterDirectoryName(m_listType, regID));
					}
	
					ArrayList<String> alNames = new ArrayList<String>();
					String list_list[] = dir.list(filter);
					for (int j = 0; j < list_list.length; j++)
						alNames.add(list_list[j].substring(0, list_list[j].length() - 4));
					list_list = Helper.sortCaseInSensitive(alNames.toArray(new String[0]));
					for (int i = 0; i < list_list.length; i++)
					{
						String encoded_list = Helper.URLEncode(list_list[i]);
						String item = "".equals(list_list[i]) ? "&nbsp" : Helper.htmlEncode(list_list[i]);
						if (list_list[i].equals(listName) && regID.equals("#" + og))
							out.println("<OPTION value=\"%23" + og + "%2F" + encoded_list + "\""+" selected>" + item);
						else
							out.println("<OPTION value=\"%23" + og + "%2F" + encoded_list + "\""+">" + item);
					}
					out.println("</optgroup label=\"\">");
				}
				out.println("</select></nobr></td>");
			}
			catch (Throwable exc)
			{
				Helper.DEBUG("ListsTopCell.printContent", Helper.throwable2String(exc));
			}
		} // if (m_readOnly) else
	} // method
} // class
