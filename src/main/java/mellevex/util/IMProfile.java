/*
 * Holds a user's profile as named sections, each mapping keys to string values, and converts
 * between that map and INI-style text. The constructor builds the path from the USERS_DATA setting
 * and the user name, and reads the file only if its canonical path lies below that folder;
 * otherwise the profile starts empty. parseProfile replaces the contents, generateProfile writes
 * them back out, and the get and set methods read or change single entries. Multi-line values are
 * stored joined by a literal backslash-n pair.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * profile reader/writer
 * 
 */
public class IMProfile
{
		
	/**
	 * Section name to Properties; as a HashMap it does not keep the order sections had in the
	 * file.
	 */
	private Map m_content;

	/**
	 * loads the profile of a user
	 */
	public IMProfile(String userName)
	{
		String usersData = IMEnv.getEnv("USERS_DATA");
		String fileName = usersData + "/" + userName +"/profile.ini";
		
		m_content = new HashMap();
		
		// A user name such as "../x" resolves outside the users folder, so nothing is read and the
		// profile stays empty.
		if ( isInsideFolder(usersData + "/", fileName) )
			readProfile(fileName);
	}

	/**
	 * checks that a file lies below the given folder
	 */
	private static boolean isInsideFolder(String folder, String fileName)
	{
		try
		{
			String base = new File(folder).getCanonicalPath();
			// The separator stops "/data/usersX/a" from passing as inside "/data/users".
			if ( !base.endsWith(File.separator) )
				base = base + File.separator;
			String path = new File(fileName).getCanonicalPath();
			return path.startsWith(base);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

	/**
	 * reads a profile file
	 */
	public void readProfile(String fileName)
	{
		parseProfile(Helper.readTextFile(fileName));
	}

	/**
	 * parses a profile
	 */
	public void parseProfile(String content)
	{
		// Clearing first makes parsing replace the contents rather than merge into them.
		m_content.clear();
		if ( content == null || content.length() == 0 )
			return;

		StringTokenizer tokenizer = new StringTokenizer(content,"[");
		while ( tokenizer.hasMoreTokens() )
		{
			String token = tokenizer.nextToken();
			int end = token.indexOf("]");
			// Text with no closing bracket, such as anything before the first '[', is skipped.
			if ( end < 0 )
				continue;
			
			String section = token.substring(0,end);
			Properties properties = new Properties();
			
			token = token.substring(end+1);
			StringTokenizer lineTokenizer = new StringTokenizer(token,"\n");
			while ( lineTokenizer.hasMoreTokens() )
			{
				String line = lineTokenizer.nextToken();
				end = line.indexOf("=");
				if (end < 0)
					continue;
				if ( line.trim().startsWith(";") )
					continue;
				
				String key = line.substring(0,end).trim();
				String value = line.substring(end+1);
				// read multiline values
				if ( value.trim().startsWith("\"") )
				{
					// Lines are appended until one ends in a quote; the tokenizer has dropped the
					// newlines, so `"a` followed by `b"` becomes `"ab"`.
					while ( !value.endsWith("\"") && lineTokenizer.hasMoreTokens() )
						value = value + lineTokenizer.nextToken();
					// The opening quote is always removed, the closing one only if it was found.
					value = value.trim().substring(1);
					if ( value.endsWith("\"") )
						value = value.substring(0,value.length()-1);
				}
				else
					value = value.trim();
					
				properties.setProperty(key,value);
			}
			
			// A repeated section name replaces the earlier section.
			m_content.put(section,properties);
		}	
	}

	/**
	 * writes a profile file
	 */
	public void writeProfile(String fileName)
	{
		Helper.writeTextFile(fileName, generateProfile());
	}
	
	/**
	 * generates the profile text
	 */
	public String generateProfile()
	{
		StringBuffer buffer = new StringBuffer();
		Iterator iterator = m_content.keySet().iterator();
		while ( iterator.hasNext() )
		{
			String section = (String)iterator.next();
			
			buffer.append("[" + section + "]\n");
			Properties properties = (Properties) m_content.get(section);
			Enumeration enumeration = properties.keys();
			while ( enumeration.hasMoreElements() )
			{
				String key = (String) enumeration.nextElement();
				String value = properties.getProperty(key);
				// Every value is written in quotes, so parseProfile reads it back through its
				// quoted branch.
				buffer.append(key + "=\""+ value+"\"\n");
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * clears the profile
	 */
	public void clear()
	{
		m_content.clear();
	}
	
	/**
	 * gets a value
	 */
	public String getValue(String section, String key)
	{
		try
		{
			// A missing section makes get return null, and the resulting exception becomes a null
			// result.
			return ((Properties)(m_content.get(section))).getProperty(key);
		}
		catch (NullPointerException e)
		{
		}
		
		return null;
	}
	
	/**
	 * gets a multiline value
	 */
	public String[] getValues(String section, String key)
	{
		String value = getValue(section,key);
		if ( value == null )
			return new String[0];
		
		int pos;
		List list = new ArrayList();
		// The split is on a backslash followed by 'n', not on a newline: "a\nb" gives {"a","b"},
		// and "" gives {""}.
		while ( (pos = value.indexOf("\\n")) > -1 )
		{
			list.add(value.substring(0,pos));
			value = value.substring(pos+2);
		}
		list.add(value);
		
		return (String[]) list.toArray(new String[0]);
	}

	/**
	 * sets a value
	 */
	public void setValue(String section, String key, String value)
	{
		// A section is created the first time a key is set in it.
		if ( !m_content.containsKey(section) )
			m_content.put(section, new Properties());
		Properties properties = (Properties) m_content.get(section);
		
		properties.setProperty(key,value);
	}
	
	/**
	 * sets a multiline value
	 */
	public void setValues(String section, String key, String[] values)
	{
		String value = "";
		for ( int i = 0; i < values.length; i++ )
			value = value + values[i] + "\\n";
		// The last two characters are the trailing separator, so {"a","b"} is stored as "a\nb"; an
		// empty array stores "".
		if ( value.length() > 0 )
			value = value.substring(0,value.length()-2);
		
		setValue(section,key,value);
	}
}
