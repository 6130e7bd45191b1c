package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * 	This class is responsible to manipulate profiles of users. It can read, modify and write profiles.
 *
 * 	To read and modify a profile, first the object should be instatiated by
 * 	giving the username, then the profile should be read to internal storage
 * 	by calling loadProfile(). Then any modification can be made, so setting
 * 	new values, adding new blocks etc. After the modifying is done, the profile
 * 	can be written back to the profile file by calling writeProfile()
 */

public class ViewerProfileManager
{
	String m_profileFileName;
	String m_user;
	File m_profileFile;

	Properties m_configBlockName;
	Properties m_cbnRev;
	Properties[] m_configSettings;
	int m_nBlocks;
	public boolean profileExists;

	private boolean m_modified;

	public static String MODSTRING = "//Profile modified by ViewerProfileManager!!!";

	public ViewerProfileManager(String user, String filename)
	{
		m_user = user;
		if (filename == null) m_profileFileName = "profile.ini";
		else m_profileFileName = filename;
		String filepath = IMEnv.getEnv("USERS_DATA")+"/"+m_user+"/"+m_profileFileName;
		m_profileFile = new File(filepath);
		profileExists = loadProfile();
		m_modified = true; //set it manually to make sure that it will be saved as profile exists
	}

	public ViewerProfileManager(String user)
	{
		m_user = user;
		m_profileFileName = "profile.ini";
		String filepath = IMEnv.getEnv("USERS_DATA")+"/"+m_user+"/"+m_profileFileName;
		m_profileFile = new File(filepath);
		profileExists = loadProfile();
		m_modified = true; //set it manually to make sure that it will be saved as profile exists
	}

	private void DEBUG(String msg)
	{
		Helper.DEBUG("ViewerProfileManager", msg);
	}


	/**
	 * Parses "[name]" headers and "key=value" lines into one Properties per block, indexed in
	 * order of appearance; lines before the first header are skipped.
	 */
	public boolean loadProfile()
	{
		try
		{
			BufferedReader buffR = new BufferedReader(new FileReader(m_profileFile));
			String line = buffR.readLine();
			m_configBlockName = new Properties();
			m_cbnRev = new Properties();
			LinkedList configLoader = new LinkedList();
			int block = 0;
			int pos = 0;
			while( line != null)
			{
				if (line.startsWith("//") || line.startsWith("#")) //supporting both "//" and "#" as comment starting characters
				{
					line = buffR.readLine();
				}
				else if (line.startsWith("[") && line.endsWith("]"))
				{
					String blockName = line.substring(1,line.length()-1);
					// A repeated block name keeps both blocks by index, but the name maps only to
					// the last one.
					m_configBlockName.setProperty(blockName, Integer.toString(block));
					m_cbnRev.setProperty(Integer.toString(block), blockName);
					Properties newBlock = new Properties();
					block++;
					// Reading stops at the next header without reading past it, so the outer loop
					// sees that header as its current line and opens the next block.
					while ((line = buffR.readLine()) != null)
					{
						if (line.startsWith("//") || line.startsWith("#")) continue; //supporting both "//" and "#" as comment starting characters
						else if ((pos = line.indexOf("=")) != -1)
						{
							// The key ends at the first "=", so "a=b=c" gives key "a" and value
							// "b=c"; lines without "=" are ignored.
							newBlock.setProperty(line.substring(0,pos), line.substring(pos+1,line.length()));
						}
						else if (line.startsWith("[") && line.endsWith("]")) break;
					}
					configLoader.add(newBlock);
				}
				else
				{
					line = buffR.readLine();
				}
			}
			m_configSettings = (Properties[]) configLoader.toArray(new Properties[0]);
			m_nBlocks = block;
			return true;
		}
		catch (Throwable e)
		{
			// If the file cannot be opened, false is returned and the block tables stay as they
			// were, null for a new object.
			DEBUG("Error in ViewerProfileManager. Reading profile file failed.");
			DEBUG(Helper.throwable2String(e));
			System.out.println(Helper.throwable2String(e));
			return false;
		}
	}

	public void removeModifiedMark()
	{
		m_modified = false;
	}

	public boolean writeProfile()
	{
		return writeProfile(m_user);
	}

	 public boolean writeProfile(String user)
	 {
		// Writing always targets profile.ini in the given user's directory, even when this object
		// was loaded from another file name.
		String tempName = IMEnv.getEnv("USERS_DATA")+"/"+user+"/"+"profile.ini.tmp";
		String oldName = IMEnv.getEnv("USERS_DATA")+"/"+user+"/"+"profile.ini";
		String backupName = IMEnv.getEnv("USERS_DATA")+"/"+user+"/"+"profile.ini.bak";
		try
		{
			PrintStream pStream = new PrintStream(new FileOutputStream(tempName));
			Enumeration enu = null;
			String block = null;
			String tag = null;
			// MODSTRING starts with "//", so loadProfile skips it on the next read.
			if (m_modified) pStream.print(MODSTRING+"\n");
			for (int i=0; i<m_nBlocks; i++)
			{
				block = m_cbnRev.getProperty(Integer.toString(i));
				// Blocks are written in index order; removed blocks have no reverse entry and are
				// skipped, and EnumAllLayouts is skipped so it appears only once, right after
				// SavedLayouts.
				if (block != null && !block.equalsIgnoreCase("EnumAllLayouts"))
				{
					pStream.print("["+block+"]"+"\n");
					// Keys come out in Properties hash order, not the order they were read in.
					enu = m_configSettings[i].propertyNames();
					while (enu.hasMoreElements())
					{
						tag = (String) enu.nextElement();
						pStream.print(tag+"="+m_configSettings[i].getProperty(tag)+"\n");
					}
					// after the SavedLayouts block, list the names of all saved layouts in an EnumAllLayouts block
					if (block.equalsIgnoreCase("SavedLayouts"))
					{
						// EnumAllLayouts is never written from its stored data but rebuilt from
						// the SavedLayouts keys with a literal backslash-n after each, e.g. keys A
						// and B give "Enum=A\nB\n".
						pStream.print("["+"EnumAllLayouts"+"]"+"\n");
						enu = m_configSettings[i].propertyNames();
						String enumE="Enum"+"=";
						while (enu.hasMoreElements()) enumE += (String)enu.nextElement()+"\\n";
						pStream.print(enumE+"\n");
					}
				}
			}
			pStream.close();
		}
		catch(Throwable e)
		{
			DEBUG("Error in ViewerProfileManager. Saving profile file failed: "+tempName);
			DEBUG(Helper.throwable2String(e));
			return false;
		}
		File tempProfile = new File(tempName);
		File oldProfile = new File(oldName);
		File backupProfile = new File(backupName);
		//write data succeeded, shifting profile files
		if (backupProfile.exists())
		{
			if (oldProfile.exists())
			{
				backupProfile.delete();
				oldProfile.renameTo(backupProfile);
			}
		}
		else if (oldProfile.exists()) oldProfile.renameTo(backupProfile);
		// The current profile has become profile.ini.bak, replacing any older backup, and now the
		// temp file takes its place; if that rename fails, the backup is renamed back and false is
		// returned.
		if (!tempProfile.renameTo(oldProfile))
		{
			backupProfile.renameTo(oldProfile);
			return false;
		}
		//tempFile succesfully written
		else
		{
			try
			{
				String[] params = new String[3];
				params[0] = IMEnv.getEnv("DOTCOM_HOME")+"/"+"proliferate.sh";
				params[1] = "-f";
				params[2] = oldName;
				String[] env = new String[1];
				env[0] = "HOME=" + IMEnv.getEnv("HOME");
				// The script gets only HOME in its environment; its failure is ignored and does
				// not change the result.
				Helper.runCommand(params, env);
			}
			catch(Throwable e)
			{
			}
		}

		return true;
	}

	public LinkedList<String> writeProfile( String[] users)
	{
		DEBUG("Writing profile to multiple users...");
		LinkedList<String> failedUsers = new LinkedList<String>();
		for (int i=0; i<users.length; i++)
		{
			// An empty result means every write succeeded.
			if (!writeProfile(users[i])) failedUsers.add(users[i]);
		}
		DEBUG("Writing for multiple users done.");
		return failedUsers;
	}

	public LinkedList<String> updateProfile(String[] users, boolean overWrite)
	{
		DEBUG("Updating profile of multiple users...");
		LinkedList<String> failedUsers = new LinkedList<String>();
		for (int i=0; i<users.length; i++)
		{
			if (!updateProfile(users[i],overWrite)) failedUsers.add(users[i]);
		}
		DEBUG("Updating multiple profiles done.");
		return failedUsers;
	}

	//to update one profile, pass username and option to overwrite existing settings
	public boolean updateProfile(String user, boolean overwrite)
	{
		ViewerProfileManager tempProfileManager = new ViewerProfileManager(user);
		// A user without a readable profile gets this profile written as it is.
		if (!tempProfileManager.profileExists) return writeProfile(user);
		String[] blockNames = getBlockNames();
		Properties[] settings = new Properties[blockNames.length];
		for (int i=0; i< blockNames.length; i++)
		{
			//the "Rules" block is handled separately, since its rules refer to saved layout names
			if (blockNames[i].equals("Rules"))
			{
				if (!overwrite)
				{
					// Without overwrite, this profile's rules are added to the target's; on an
					// equal key, which pairs position and layout name, this profile's rule wins.
					Properties matchingRulesTemp = tempProfileManager.getMatchingRules();
					if (matchingRulesTemp != null)
					{
						Properties matchingRulesData = getMatchingRules();
						String tag = null;
						Enumeration enu = matchingRulesData.propertyNames();
						while (enu.hasMoreElements())
						{
							tag = (String) enu.nextElement();
							matchingRulesTemp.setProperty(tag, matchingRulesData.getProperty(tag));
						}
						tempProfileManager.setMatchingRules(matchingRulesTemp);
						settings[i] = tempProfileManager.getSettingsForBlock("Rules");
					}
					else
					{
						// If the target has no Rules block, this profile's own Rules block, not a
						// copy, is used, and every key except "Rules" is removed from it.
						if (tempProfileManager.setMatchingRules(getMatchingRules()) == false)
						{
							settings[i] = getSettingsForBlock("Rules");
							String tag = null;
							Enumeration enu = settings[i].propertyNames();
							while (enu.hasMoreElements())
							{
								tag = (String) enu.nextElement();
								if (!tag.equals("Rules"))
								{
									settings[i].remove(tag);
								}
							}
						}
						else settings[i] = tempProfileManager.getSettingsForBlock("Rules");
					}
				}
				else
				{
					if (tempProfileManager.setMatchingRules(getMatchingRules()))
						settings[i] = tempProfileManager.getSettingsForBlock("Rules");
					else settings[i] = getSettingsForBlock("Rules");
				}
			}
			else settings[i] = getSettingsForBlock(blockNames[i]);
		}
		// The Properties passed to add are shared with this profile, not copied.
		tempProfileManager.add(blockNames, settings, overwrite);
		return tempProfileManager.writeProfile(user);
	}

	public boolean add(String[] blockNames, Properties[] blockData, boolean overWrite)
	{
		// On mismatched lengths nothing is changed.
		if (blockNames.length != blockData.length)
		{
			DEBUG("blocknames and properties length are not the same");
			return false;
		}
		LinkedList configLoader = new LinkedList();
		LinkedList newBlocks = new LinkedList();
		String id;
		String newId;
		for (int i=0; i<blockNames.length; i++)
		{
			if ((id = m_configBlockName.getProperty(blockNames[i])) != null)
			{
				//existing blocks are replaced, except "SavedLayouts" without overwriting, which is merged so no saved layout is lost
				if (overWrite == true || !blockNames[i].equals("SavedLayouts"))
					m_configSettings[new Integer(id).intValue()] = blockData[i];
				else
				{
					int index = new Integer(id).intValue();
					Enumeration enu = blockData[i].propertyNames();
					String key = null;
					while (enu.hasMoreElements())
					{
						key = (String) enu.nextElement();
						m_configSettings[index].setProperty(key,blockData[i].getProperty(key));
					}
				}
			}
			else
			{
				newBlocks.add(blockNames[i]);
				configLoader.add(blockData[i]);
			}
		}
		if (newBlocks.size() != 0)
		{
			List template = new LinkedList(Arrays.asList(m_configSettings));
			ListIterator blockName = newBlocks.listIterator();
			ListIterator blockDataName = configLoader.listIterator();
			// New blocks get indexes from m_nBlocks upward, in the order given.
			while (blockName.hasNext())
			{
				template.add(blockDataName.next());
				newId = (String) blockName.next();
				m_configBlockName.setProperty(newId, Integer.toString(m_nBlocks));
				m_cbnRev.setProperty(Integer.toString(m_nBlocks), newId);
				m_nBlocks++;
			}
			m_configSettings = (Properties[]) template.toArray(new Properties[0]);
		}
		return true;
	}

	public String[] getBlockNames()
	{
		Enumeration enu = m_configBlockName.propertyNames();
		int i = 0;
		while (enu.hasMoreElements())
		{
			enu.nextElement();
			i++;
		}
		String[] blocks = new String[i];
		enu = m_configBlockName.propertyNames();
		for (int j=0;j<i;j++)
		{
			blocks[j] = (String) enu.nextElement();
		}
		return blocks;
	}

	public Properties getSettingsForBlock(String block)
	{
		String tempS=null;
		if ((tempS=m_configBlockName.getProperty(block))!=null)
			return m_configSettings[new Integer(tempS).intValue()];
		else return null;
	}

	//replace one block by giving new block data. (use getSettingsFor block() if the original data should be edited)
	public boolean setSettingForBlock(String block, Properties newData)
	{
		String tmp;
		if ((tmp=m_configBlockName.getProperty(block))!=null)
		{
			// An unknown name returns false; no block is created.
			m_configSettings[new Integer(tmp).intValue()] = newData;
			return true;
		}
		else return false;

	}

	public boolean removeBlocks(String[] blockNames)
	{
		int numOfBlocks = blockNames.length;
		String id;
		for (int i=0; i<numOfBlocks; i++)
		{
			// Unknown names are ignored; the result is always true.
			if ((id = m_configBlockName.getProperty(blockNames[i]))!= null)
			{
				// The slot is cleared but never reused and m_nBlocks is kept, so other indexes
				// stay valid; writeProfile skips it since the reverse entry is gone.
				m_configSettings[Integer.parseInt(id)] = null;
				m_configBlockName.remove(blockNames[i]);
				m_cbnRev.remove(id);
			}
		}
		return true;
	}

	//same as removeBlocks, but it keeps only the given blocks and removes all others
	public boolean cropBlocks(String[] blockNamesToBeKept)
	{
		HashSet blockNamesTest = new HashSet(Arrays.asList(blockNamesToBeKept));
	  Enumeration enu = m_configBlockName.propertyNames();
	  String id;
	  String tmpId;
	  while (enu.hasMoreElements())
	  {
	  	tmpId = (String) enu.nextElement();
	  	// Names to keep that have no block are not created.
	  	if (!blockNamesTest.contains(tmpId))
	  	{
				if ((id = m_configBlockName.getProperty(tmpId))!= null)
				{
					m_configSettings[Integer.parseInt(id)] = null;
					m_configBlockName.remove(tmpId);
					m_cbnRev.remove(id);
					blockNamesTest.remove((String)tmpId);
				}
			}
			else
			{
				System.out.println("not deleted: "+tmpId);
			}
	  }
	  if (!blockNamesTest.isEmpty()) return false;
		return true;
	}

	//!!! a block named "rules" hast to be already in the block names, so construct it before assigning elements!!!
	public boolean setMatchingRules(Properties rules)
	{
		// Fails without a Rules block; only the "Rules" key of that block is replaced.
		Properties dataExtractor = getSettingsForBlock("Rules");
		if (dataExtractor == null) return false;

		// Keys are sorted as strings; the three-digit prefixes made by getMatchingRules make this
		// the numeric rule order up to 999.
		Enumeration enu = Collections.enumeration(new TreeSet(rules.keySet()));
		String parameters = "";
		String tempS;
		String rule;
		int ruleCounter = 1;
		//this set is for double check, this way redundant rule settings can't bring in redundant rules
		TreeSet rulesCompressor = new TreeSet();
		while (enu.hasMoreElements())
		{
			tempS = (String) enu.nextElement();
			rule = rules.getProperty(tempS);
			//rule is constructed of RuleOrder, RuleName, Rule data. The 4 first characters of RuleName can vary, so they should be
			//cut out before checking for double entry
			if (rulesCompressor.add(tempS.substring(4)+rule))
			{
				//every written rule is marked active
				parameters += "1" + " " + new Integer(ruleCounter).toString() + rule;
				ruleCounter++;
			}
		}
		dataExtractor.setProperty("Rules",parameters);
		return setSettingForBlock("Rules", dataExtractor);
	}

	//returns a properties with rule names as keys and rule strings as values, indefinite amount of rules are in it, the separate rules can be extracted
	//from the rule string in the following way: 1 2 componentData 1 3 componentData 0 4 componentData, each rule string starts with ruleorder counting from 1 (so it is not 0 based
	//and ends by rule order 0, each component is separated by one space
	public Properties getMatchingRules()
	{
		DEBUG("GETMATCHINGRULES");
		Properties layoutsDef = getSettingsForBlock("SavedLayouts");
		HashSet layoutNames = new HashSet();
		//fill up block with layout name keys
		Enumeration enu = (layoutsDef != null) ? layoutsDef.propertyNames() : new Properties().propertyNames();
		while (enu.hasMoreElements())
		{
			layoutNames.add(enu.nextElement());
		}
		Properties matchingRules = new Properties();
		Properties dataOfBlock = getSettingsForBlock("Rules");
		// Null when there is no Rules block or no Rules key; empty when "1 1" does not occur.
		if (dataOfBlock == null) return null;
		String dataString = dataOfBlock.getProperty("Rules");
		if (dataString == null) return null;
		DEBUG("rulestring = " + dataString);

		// find the currect rule strings and each name from it
		String activityBit="1";
		String ruleIdentifier = activityBit + " " + new Integer(1).toString();
		String nextIdentifier;
		int currOrderPos = dataString.indexOf(ruleIdentifier);
		int curRuleNum = 1;
		int nextOrderPos;
		boolean setFound = false;
		String ruleName="";
		String ruleString;
		String remaining;
		while (!setFound)
		{
			nextIdentifier = activityBit + " " + new Integer(curRuleNum + 1).toString();
			// A rule runs from the end of "1 N" to the first occurrence of "1 N+1"; the loop stops
			// at the first missing number, so any later text belongs to the last rule found.
			if ((nextOrderPos = dataString.indexOf(nextIdentifier)) == -1)
			{
				setFound = true;
				if (currOrderPos == -1) break; //if there is no valid rules then this block should just contain an empty property object
				ruleString = dataString.substring(currOrderPos + ruleIdentifier.length());
			}
			else ruleString = dataString.substring (currOrderPos + ruleIdentifier.length(), nextOrderPos);

			//Now I have reached the actual rule string, it should contain elements with following structure: ruleOrder layoutName1 layoutName2
			//or supported by viewer: ruleOrder *(parameter) layoutName1
			//rule order is not interesting for us so I have just extracted the names
			//use different way to extract names depending whether it starts with "*" or not

			if (ruleString.lastIndexOf("*") != -1)
			{
				ruleName=ruleString.substring(ruleString.lastIndexOf("*"));
				ruleName=ruleName.substring(ruleName.indexOf(" ")+1);
			}
			if (ruleString.lastIndexOf("*") == -1 || !layoutNames.contains(ruleName))
			{
				ruleName = ruleString.substring(ruleString.lastIndexOf(" ")+1);
				remaining = ruleString.substring(0, ruleString.lastIndexOf(" "));
				// Words are prepended from the end until the name matches a saved layout, so names
				// may contain spaces: for " 2 A My Layout" with layout "My Layout", "Layout" is
				// tried, then "My Layout". With no match the name is "-unknown-".
				while (!layoutNames.contains(ruleName))
				{
					if (remaining.lastIndexOf(" ") == -1)
					{
						ruleName="-unknown-";
						break;
					}
					ruleName = remaining.substring(remaining.lastIndexOf(" ")+1) + " " + ruleName; // the first part should be added
					remaining = remaining.substring(0, remaining.lastIndexOf(" ")); //cut out the first part till delimeter
				}
			}
			// fill rule string with layout names, with the right number of 0-s
			if (curRuleNum<10) ruleName = "00"+new Integer(curRuleNum).toString()+": "+ruleName;
			else if (curRuleNum<100) ruleName = "0"+new Integer(curRuleNum).toString()+": "+ruleName;
			else ruleName = new Integer(curRuleNum).toString()+": "+ruleName;
			matchingRules.setProperty(ruleName,ruleString);
			ruleIdentifier = nextIdentifier;
			currOrderPos = nextOrderPos;
			++curRuleNum;
		}
		return matchingRules;
	}

	public void setEditedFlag()
	{
		//not implemented yet
	}

	public static void main (String[] args)
	{
		ViewerProfileManager vpm = new ViewerProfileManager("demouser");
		vpm.loadProfile();
		vpm.cropBlocks(new String[] {"SavedLayouts","EnumAllLayouts"});
		String[] s = vpm.getBlockNames();
		for (int i=0; i<s.length;i++)
		{
			System.out.println(s[i]);
		}
		vpm.updateProfile("#Admin", false);
	}

}// end of class ViewerProfileManager
