package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Button;
import mellevex.util.FilterNames;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class is responsible for dealing plugins
 */
public class PluginToolbox
{
	private static IMProperties PLUGINPERUSER = new IMProperties();
	static
	{
		PLUGINPERUSER.recRead(IMEnv.getEnv("CONF") + "/pluginsPerUser.cfg");
	}
	
	/**
	 * Add your own limits here...
	 */
	public static long getLimitForPlugin(String filename)
	{	
		return -1;
	}
	
	/**
	 * Get the names of plugins which are enabled (ie. available) for a given user
	 */
	public static List<String> getPluginsFor(String username)
	{
		String[] allPlugins = getAllPlugins();
		if (allPlugins == null) return null;
		
		IMProperties settings = new IMProperties();
		if (username != null && username.length() > 0)
		{ 
			String settingsFile = IMEnv.getEnv("USERS_DATA") + "/" + username + "/settings.cfg";
			settings.recRead(settingsFile);
		}
		
		List listOfAllowedPlugins = new ArrayList();
		for (int i=0; i<allPlugins.length; i++)
		{
			String perUsr = settings.getProperty("plugin_" + allPlugins[i]);
			if (perUsr != null)
			{
				if ("true".equals(perUsr))
				{
					listOfAllowedPlugins.add(allPlugins[i]);
				}
				else if (!isPluginHandledSeparately(allPlugins[i]))
				{
					listOfAllowedPlugins.add(allPlugins[i]);
				}
			}
			else if (getLimitForPlugin(allPlugins[i]) < 0)
			{
				listOfAllowedPlugins.add(allPlugins[i]);
			}
		}
		
		return listOfAllowedPlugins;
	}
	
	/**
	 * Set access to plugins for a given user.
	 * @param username the user who will get the change.
	 * @param props Should contain an entry for each plugin
	 *              with value "true" or "false".
	 */
	public static synchronized void setPluginsFor(String username, Properties props) throws IMException
	{
		if (username == null || username.length() == 0)
			throw new RuntimeException("No user specified for operation!");
		if (!isInUsersData(username))
			throw new IMException("Invalid user name: " + username);
			
		IMProperties settings = new IMProperties();
		settings.recRead(IMEnv.getEnv("USERS_DATA") + "/" + username + "/settings.cfg");
		
		// Check all plugins to see if the license for any of them is going to be exceeded
		String[] allPlugins = PluginToolbox.getAllPlugins();
		List allUsers = null;
		for (int i=0; i<allPlugins.length; i++)
		{
			long limit = getLimitForPlugin(allPlugins[i]);
			if (limit > -1) // this is checked
			{
				if (allUsers == null) allUsers = getAllUsers();
				long counter = 0;
				for (int j=0; j<allUsers.size(); j++)
				{
					String user = (String)allUsers.get(j);
					if (user.equals(username))
					{
						if ("true".equals(props.get(allPlugins[i])))
							counter++;
					}
					else
						if (getPluginsFor(user).contains(allPlugins[i]))
							counter++;
				}
				if (counter > limit)
				{
					if ("true".equals(props.get(allPlugins[i])))
						throw new IMException("This system is licensed to permit only " + limit + " users to use the " + allPlugins[i] + " plugin!");
				}
			}
		}
		
		settings.putAll(props);
		settings.recWrite(IMEnv.getEnv("USERS_DATA") + "/" + username + "/settings.cfg");
	}
	
	/**
	 * Get the names of all plugins that currently exist on the server
	 */
	public static String[] getAllPlugins()
	{
		FilenameFilter filter = new FilterNames(".plx", 2);
		String[] plugins = new File(IMEnv.getEnv("DOWNLOAD_HOME") + "/plugins").list(filter);
		if (plugins == null) return null;
		for (int i = 0; i < plugins.length; i++)
		{
			plugins[i] = plugins[i].substring(0, plugins[i].length() - 4);
		}
		return plugins;
	}
	
	/**
	 * Create a form which contains checkboxes for editing plugin enabling per user properties.<br>
	 * The form beans are
	 * <li>fPlugin&lt;username>X&lt;pluginname> : B[0,1]</li>
	 * @param s Required for a button.
	 * @param user The user to show the properties for or null for all.
	 * @param specialPerUserOnly Show only plugins which have individual setup per user.
	 */
	public static String getEditorForm(IMSession s, String user, boolean specialPerUserOnly) throws SQLException
	{
		return getEditorForm(s, user, specialPerUserOnly, false);
	}
	
	/**
	 * The actual implementation. If the last parameter is set to true,
	 * always make the system forget the previous settings.
	 */
	public static String getEditorForm(IMSession s, String user, boolean specialPerUserOnly, boolean forgetPrev) throws SQLException
	{
		StringBuffer mess = new StringBuffer();
		String[] plugins = getAllPlugins();
		if (plugins == null || plugins.length == 0) return "";
		
		List usersList;
				
		if (specialPerUserOnly)
		{
			// get the ones which are configurable
			List l = new ArrayList();
			for (int i=0; i<plugins.length; i++)
				if (isPluginHandledSeparately(plugins[i])) l.add(plugins[i]); 
			if (l.size() == 0)
			{
				mess.append("No configurable plugin found.<br>\n");
				mess.append(Button.getJsInputButton(s, "Back", "", ""));
				return mess.toString();
			}
			plugins = (String[])l.toArray(new String[0]);
		}
		
		String ltGray = specialPerUserOnly ? " bgcolor=\"#E0E0E0\"" : "";
		
		if (specialPerUserOnly)
			mess.append("<table cellpadding=2><tr" + ltGray + ">\n");
		else
			mess.append("<table cellpadding=0 cellspacing=0 border=1><tr" + ltGray + ">\n");
		
		if (user == null)
			mess.append("<td>User</td>\n");

		// output all plugins that are on the server - this tells the server about this...
		String encodedPlugins = Helper.encodeList(plugins);
		mess.append("<input type=hidden name=\"fEditedPlugins\" value=\"" + encodedPlugins + "\" >\n");
		
		for (int i=0; i<plugins.length; i++)
		{
			mess.append("<td>&nbsp;" + plugins[i] + "&nbsp;</td>\n");
		}

		Object[] dummy = null;
		if (user != null)
		{
			usersList = new ArrayList();
			usersList.add(user);
		}
		else
		{
			usersList = FolderToolbox.getAllUsers();
		}
			
		// output all users - this tells the server about this...
		String d = Helper.encodeList((String[])usersList.toArray(new String[0]));
		mess.append("<input type=hidden name=\"fEditedPluginUsers\" value=\"" + d + "\" >\n");
	
		if (specialPerUserOnly)
		{
			// show the buttons for checking and unchecking!
			mess.append("</tr>\n<tr" + ltGray + ">\n");
			if (user == null) mess.append("<td>&nbsp;</td>\n");
			
			// type one row of buttons
			for (int j=0; j<plugins.length; j++)
			{
				String plugin = plugins[j];
				if (!isPluginHandledSeparately(plugin))
					mess.append("<td>&nbsp;</td>\n");
				else
				{
					String encPlugin = "X" + Helper.encodeByRty(plugin);
					mess.append("<td><a href=\"JavaScript:SelectUsers(true, '" + encPlugin + "')\">" +
							"<script language=\"JavaScript\">getImage(\"/cases/art/selectAll.gif\", \"67\", \"19\", \" alt=\\\"Select All\\\"\");" +
							"</script></a>\n" +
							"<a href=\"JavaScript:SelectUsers(false, '" + encPlugin + "')\">" +
							"<script language=\"JavaScript\">getImage(\"/cases/art/selectNone.gif\", \"46\", \"19\", \" alt=\\\"Deselect All\\\"\");" +
							"</script></a>\n");
				}
			}	
		}
		
		// type the rest
		for (int i=0; i<usersList.size(); i++)
		{
			String u = (String)usersList.get(i);
			
			mess.append("</tr>\n<tr" + ltGray + ">\n");
			
			if (user == null)
				mess.append("<td>" + u + "</td>\n");

			for (int j=0; j<plugins.length; j++)
			{
				String plugin = plugins[j];
				if (!isPluginHandledSeparately(plugin))
				{
					mess.append("<td align=\"center\"><IMG SRC=\"/imadmin/art/cross.gif\" border=0></td>\n");
					if (!forgetPrev && getPluginsFor(u).contains(plugin))
						mess.append("<input type=hidden name=\"" + PluginToolbox.toInputName(u, plugin) + "\" value=\"true\">\n");
				}
				else
				{
					mess.append("<td align=\"center\"><input type=checkbox name=\"" + PluginToolbox.toInputName(u, plugin) + "\" " +
								"value=\"true\"" +
								(!forgetPrev && getPluginsFor(u).contains(plugin) ? " checked=\"true\"" : "") +
								"></td>");	
				}
			}
		}
		
		// type submit and cancel buttons
		if (specialPerUserOnly)
		{
			mess.append("</tr><tr" + ltGray + "><td colspan=" + (plugins.length+1) + " align=right>" +
				Button.getJsInputButton(s, "Change", "p_plugins", "change") + "&nbsp;" +
				"<a href=\"/imadmin/dicomsrv.jsp\">" +
				Button.getJsButton(s, "Cancel", "") + "</a></td>\n");
		}
		
		mess.append("</tr></table>\n");
		return mess.toString();
	}
	
	/**
	 * Process result of getEditorForm.
	 */
	public static void processEditorForm(IMRequest r) throws IMException
	{
		processEditorForm(r, false);
	}
	
	/**
	 * Process result of getEditorForm.
	 */
	public static void processEditorForm(IMRequest r, boolean perCase) throws IMException
	{
		List users = Helper.decomposeEncodedList(r.getVal("fEditedPluginUsers"));
		List editedPlugins = Helper.decomposeEncodedList(r.getVal("fEditedPlugins"));
		
		// The strategy of this processing is to have all editable properties at first to false
		// and then set them all at once to true specified in the form
		
		if (users != null && editedPlugins != null)
		{
			// get the existing properties for all users
			Map allConfig = getPluginConfig();
			
			for (int i=0; i<users.size(); i++)
			{
				String username = (String)users.get(i);
				
				// get the UID of the question from the request
				String uid = username;
				if (perCase)
				{
					uid = r.getVal("qn_ID");					
				}
				if (!isInUsersData(uid))
					throw new IMException("Invalid user name: " + uid);
				
				// get the properties for this user or case
				IMProperties settings = (IMProperties)allConfig.get(uid);
				if (settings == null)
				{
					settings = new IMProperties();
					allConfig.put(uid, settings);
				}
				
				// start with removing everything from this user related to the current capabilities editing session
				for (int j=0; j<editedPlugins.size(); j++)
				{
					String plugin = (String)editedPlugins.get(j);
					settings.setProperty("plugin_" + plugin, "false"); // we need to record even explicit falses here
				}
				
				// set all properties for this user and case which are selected on the page
				Properties perUser = r.getPropsWithPrefix("fPlugin" + Helper.encodeByRty(username) + "X");
				Enumeration enumeration = perUser.keys();
				while (enumeration.hasMoreElements())
				{
					String inp = (String)enumeration.nextElement();
					String[] combo = fromInputName(inp);
					settings.setProperty("plugin_" + combo[1], "true");
				}
				
				// store the key for further storing
				// (IMPORTANT: we really cannot write settings before we finish processing!!)
				if (perCase)
				{
					users.set(i, uid);
				}
			}
			
			// Check if any of the limits would be exceeded
			checkPluginLimits(allConfig); // may throw
				
			for (int i=0; i<users.size(); i++)
			{
				String uid = (String)users.get(i);
				IMProperties settings = (IMProperties)allConfig.get(uid);
				settings.recWrite(IMEnv.getEnv("USERS_DATA") + "/" + uid + "/settings.cfg");
				DotcomToolbox.proliferateFile(IMEnv.getEnv("USERS_DATA") + "/" +  uid + "/settings.cfg");
			}
		}
	}
	
	/**
	 * Pick information from the plugin code file.
	 */
	public static String getInfo(String name)
	{
		// get the information from comments at the beginning of the file
		StringBuffer mess = new StringBuffer("");
		String tmpVer = Helper.readTextFile(IMEnv.getEnv("DOWNLOAD_HOME") + "/plugins/" + name + ".plv");
		String plXText = Helper.readTextFile(IMEnv.getEnv("DOWNLOAD_HOME") + "/plugins/" + name + ".plx");
		StringTokenizer stk = new StringTokenizer(plXText, "\n");
		while (stk.hasMoreTokens())
		{
			String one = stk.nextToken();
			if (!one.startsWith("#")) continue;
			if (one.startsWith("# PluginHash:")) continue;
			
			// substitute the version
			if (one.startsWith("# PluginVersion: ") && tmpVer != null)
			{
				mess.append("PluginVersion: " + tmpVer.trim()).append("<br>\n");
				continue;
			}
			
			mess.append(one.substring(1).trim()).append("<br>\n");
		}
		
		mess.append("PerUser Configured: " + isPluginHandledSeparately(name));
		
		return mess.toString();
	}
	
	/**
	 * Creates a table of all plugins information using
	 * getInfo.
	 */
	public static String getPluginsInfoTable()
	{
		StringBuffer mess = new StringBuffer("&nbsp;<h3>Plugins Information</h3>");
		
		String[] plugs = getAllPlugins();
		if (plugs == null || plugs.length == 0)
		{
			mess.append("No plugins available on this server.");
			return mess.toString();
		}
		int cols = 4;
		int rows = (plugs.length - 1)/cols + 1;
		mess.append("<table cellpadding=2 bgcolor=\"#e0e0e0\">\n");
		
		for (int i=0; i<rows; i++)
		{
			mess.append("<tr>\n");
			for (int j=0; j<cols; j++)
			{
				mess.append("<td>\n");
				if (i*cols + j >= plugs.length)
					mess.append("&nbsp;\n");
				else
					mess.append(getInfo(plugs[i*cols+j]));
				mess.append("</td>\n");
			}
			mess.append("</tr>\n");
		}
		
		mess.append("</table>");
		return mess.toString();
	}
	
	/** Check that the folder of the given user lies within USERS_DATA */
	public static boolean isInUsersData(String uid)
	{
		try
		{
			String base = new File(IMEnv.getEnv("USERS_DATA") + "/").getCanonicalPath();
			String target = new File(IMEnv.getEnv("USERS_DATA") + "/" + uid).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** Convert a username-plugin pair to an input name */
	private static String toInputName(String username, String plugin)
	{
		return "fPlugin" + Helper.encodeByRty(username) + "X" + Helper.encodeByRty(plugin);
	}

	/** Convert the input name back to the username-plugin pair */
	private static String[] fromInputName(String inputName)
	{
		String[] u = null;
		if (!inputName.startsWith("fPlugin")) return u; 
		int posX = inputName.indexOf("X");
		if (posX <= 0) return u;
		u = new String[2];
		try
		{
			u[0] = Helper.decodeByRty(inputName.substring(7, posX));
			u[1] = Helper.decodeByRty(inputName.substring(posX+1));
		}
		catch (NumberFormatException e)
		{
			u = null;
		}
		return u;
	}
	
	/**
	 * Checks overall per user abilities to make sure no limits are exceeded.
	 * @throws IMException
	 */
	public static void checkPluginLimits() throws IMException
	{
		Map pluginConfig = getPluginConfig();
		checkPluginLimits(pluginConfig);
	}
	
	/**
	 * The implementation of checkPluginLimits which can be used
	 * by processEditorForm as well.
	 * @param pluginConfig A map of user name to enabled plugins.
	 * @throws IMException
	 */
	private static void checkPluginLimits(Map<String, IMProperties> pluginConfig) throws IMException
	{
		// Make sure that we are not exceeding any of our licences with this change
		String[] allPlugins = getAllPlugins();
		
		for (int j=0; j<allPlugins.length; j++)
		{
			String plugin = allPlugins[j];
			
			long limit = getLimitForPlugin(plugin);
			if (limit > -1) // this is checked
			{
				long counter = 0;
				Iterator iterator = pluginConfig.keySet().iterator();
				while (iterator.hasNext())
				{
					String uid = (String)iterator.next();
					IMProperties ip = (IMProperties)pluginConfig.get(uid);
					
					if ("true".equals(ip.getProperty(plugin)))
						counter++;
				}
				if (counter > limit)
				{
					throw new IMException("License for plugin \"" + plugin + "\" exceeded!");
				}
			}
		}
	}
	
	/**
	 * Get a mapping of all plugins for all users.
	 * @return Map[user name, IMProperties (containing plugin_X)]
	 */
	public static Map<String, IMProperties> getPluginConfig()
	{
		Map pluginConfig = new HashMap();
		List usersList = getAllUsers();
		for (int i=0; i<usersList.size(); i++)
		{
			String username = (String)usersList.get(i);
			IMProperties settings = new IMProperties();
			settings.recRead(IMEnv.getEnv("USERS_DATA") + "/" + username + "/settings.cfg");
			pluginConfig.put(username, settings);
		}
		return pluginConfig;
	}
	
	/**
	 * Get the list of users.
	 */
	public static List<String> getAllUsers()
	{
		List usersList = null;
		try
		{
			usersList = FolderToolbox.getAllUsers();
		}
		catch (SQLException e)
		{
			usersList = new ArrayList();
			// access the disk to get all the usernames
			String[] u = new File(IMEnv.getEnv("USERS_DATA")).list();					
			for (int i=0; i<u.length; i++)
			{
				if (new File(IMEnv.getEnv("USERS_DATA") + "/" + u[i] + "/settings.cfg").exists() &&
					!u[i].startsWith("@"))
					usersList.add(u[i]);
			}
		}
		return usersList;
	}
	
	/**
	 * This method returns the html form which shows/edits which plugins are configurable per user.
	 * @param s Required for a button.
	 * @param navButtons Show the heading, the form tags and the buttons.
	 * @return the html of the form
	 */
	public static String getMainPluginForm(IMSession s, boolean navButtons)
	{
		StringBuffer mess = new StringBuffer();
		String ltGray = navButtons ? " bgcolor=\"#E0E0E0\"" : "";
		if (navButtons)
			mess.append("&nbsp;<H3>Plugins Configuration</H3><FORM METHOD=POST>\n");
		
		if (navButtons)
			mess.append("<table cellpadding=2><tr" + ltGray + ">\n");
		else
			mess.append("<table cellpadding=0 cellspacing=0 border=1><tr" + ltGray + ">\n");
		mess.append("<td>&nbsp;</td>\n");
		
		String[] allPlugins = getAllPlugins();
		if (allPlugins == null || allPlugins.length == 0)
		{
			return "&nbsp;<H3>Plugins configuration (no plugins found)</H3>";

		}
		String encodedPlugins = Helper.encodeList(allPlugins);
		mess.append("<input type=hidden name=\"fEditedPlugins\" value=\"" + encodedPlugins + "\" >\n");
		for (int i=0; i<allPlugins.length; i++)
		{
			mess.append("<td>" + allPlugins[i] + "</td>\n");
		}
		
		// type the special first line
		String nothing = "";
		
		mess.append("</tr>\n<tr" + ltGray + ">\n");
		mess.append("<td>Access configurable per user:</td>\n");
		for (int j=0; j<allPlugins.length; j++)
		{
			String plugin = allPlugins[j];
			if (PluginToolbox.getLimitForPlugin(plugin) > -1)
			{
				mess.append("<td><IMG SRC=\"/imadmin/art/cross.gif\" border=0></td>\n");
				mess.append("<input type=hidden name=\"" + PluginToolbox.toInputName(nothing, plugin) + "\" " +
							"value=\"true\">\n");
			}
			else
			{
				mess.append("<td><input type=checkbox name=\"" + PluginToolbox.toInputName(nothing, plugin) + "\" " +
							"value=\"true\"" +
							(PluginToolbox.isPluginHandledSeparately(plugin) ? " checked=\"true\"" : "") +
							"></td>");
			}
		}
		
		if (navButtons)
		{
			mess.append("</tr><tr" + ltGray + "><td colspan=" + (allPlugins.length+1) + " align=right>" +
					"<a href=\"/imadmin/editplugins.jsp\" alt=\"Edit per user access rights for configurable plugins\">" +Button.getJsButton(s, "Configure", "") + "</a>&nbsp;" +
					Button.getJsInputButton(s, "Change", "p_main_plugins", "change") + "&nbsp;" +					
					"</td>\n");
		}
		
		mess.append("</tr></table>\n");
		 
		if (navButtons)
			mess.append("</form>\n");
		
		return mess.toString();
	}
	
	/**
	 * Process the main plugin form.
	 * @param r
	 */
	public static void processMainPluginForm(IMRequest r)
	{
		// get all plugins...
		List editedPlugins = Helper.decomposeEncodedList(r.getVal("fEditedPlugins"));
		
		for (int j=0; j<editedPlugins.size(); j++)
		{
			String plugin = (String)editedPlugins.get(j);
			PLUGINPERUSER.setProperty(plugin, "false"); // we need to record even explicit falses here
		}
		Properties perUser = r.getPropsWithPrefix("fPluginX");
		Enumeration enumeration = perUser.keys();
		while (enumeration.hasMoreElements())
		{
			String inp = (String)enumeration.nextElement();
			String[] combo = fromInputName(inp);
			PLUGINPERUSER.setProperty(combo[1], "true");
		}
		
		PLUGINPERUSER.recWrite(IMEnv.getEnv("CONF") + "/pluginsPerUser.cfg");
		DotcomToolbox.proliferateFile(IMEnv.getEnv("CONF") + "/pluginsPerUser.cfg");		
	}

	/**
	 * A special way to treat special plugins - for which individual configuration is possible
	 * @param plugin the name of the plugin
	 * @return true if this plugin is to be treated specially
	 */
	public static boolean isPluginHandledSeparately(String plugin)
	{
		if (PluginToolbox.getLimitForPlugin(plugin) > -1)
			return true;
		
		return PLUGINPERUSER.getProperty(plugin, "false").equals("true");
	}
}
