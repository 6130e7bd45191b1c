package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Specialized Properties class that handles multiline
 * values and multiple separators.
 * <P>
 *  Besides that, it allows to read and write Properties from and
 *  to the local filesystem.
 *
 */
public class IMProperties extends Properties
{
	
	/**
	* define a serialVersionUID so that compilers do not generate warnings
	*/
    static final long serialVersionUID = 0L;

	public final static int	DEFMODE_IMPB = 0;	// IMPB format
	public final static int	DEFMODE_JAVA = 1;	// JAVA format, no quotes at all
	public final static int	DEFMODE_JAVA_QUOTES = 2;	// JAVA format, but quotes possible, quotes will have been removed

	// delimiter ranges for finding a delimiter for multiline value
	private static final int DELIMITER_FIRST = 33;
	private static final int DELIMITER_LAST = 64;

	private static final int DELIMITER_NUM = DELIMITER_LAST - DELIMITER_FIRST + 1;

	protected void debug(String toDebug)
	{
		IMEnv.debugLog("IMProperties: " + toDebug);
	}

	public IMProperties()
	{
		super();
	}

	public IMProperties(Properties defaults)
	{
		super(defaults);
	}

	/**
	 * Loads the Properties from a given stream.
	 * It uses method IMLoad.
	 */
	public void recLoad(InputStream inputStream)
	{
		recLoad(inputStream, DEFMODE_IMPB);
	}

	/**
	 * Loads the Properties from a given stream.
	 * It uses method IMLoad (if mode isn't DEFMODE_JAVA or DEFMODE_JAVA_QUOTES).
	 */
	public void recLoad(InputStream inputStream, int mode)
	{
		try
		{
			if (mode == DEFMODE_JAVA)
			{
				super.load(inputStream);
				return;
			}
			else if (mode == DEFMODE_JAVA_QUOTES)
			{
				super.load(inputStream);

				// Iterate through all properties trying to unquote values
				Enumeration keys = propertyNames();
				while (keys.hasMoreElements())
				{
					String key = (String)keys.nextElement();
					String value = getProperty(key);

					// If a value is quoted then unquote it and re-assign the property
					if (value != null && value.length() >= 2 &&
						((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'"))))
					{
						String quotesRemoved = value.substring(1, value.length() - 1);
						setProperty(key, quotesRemoved);
					}
				}
				return;
			}

			IMLoad(inputStream);
		}
		catch(IOException ioerror)
		{
			debug("IOException " + ioerror.getMessage());
		}
	}

	/**
	 * Loads the Properties from a given file.
	 * If the file is not found, no error is thrown.
	 * It uses method recLoad.
	 */
	public void recRead(String fileName, int mode)
	{
		try
		{
			FileInputStream is = new FileInputStream(fileName);
			recLoad(is, mode);
			is.close();
		}
		catch(FileNotFoundException error)
		{
		}
		catch(IOException ioerror)
		{
			debug("IOException " + ioerror.getMessage());
		}
	}

	/**
	 * Loads the Properties from a given file.
	 * If the file is not found, no error is thrown.
	 * It uses method recLoad.
	 */
	public void recRead(String fileName)
	{
		recRead(fileName, DEFMODE_IMPB);
	}

	/**
	 * Loads key value pairs from a stream using features
	 * which are specific to this class.
	 */
	private void IMLoad(InputStream inputStream) throws IOException
	{
		char[] ca = new char[2048];
		int i = -1;
		int state = 0;
		StringBuffer key = new StringBuffer();
		StringBuffer value = new StringBuffer();
		char delimiter = '"';

		InputStreamReader reader = new InputStreamReader(inputStream, "ISO-8859-1");

		while(-1 != (i = reader.read(ca)))
		{
			for(int j = 0; j < i; j++)
			{
				char c = ca[j];

				switch(state)
				{
					case 0:					// looking for key (whitespace toleranted)
						if(c == '#')
							state = 4;
						else if(!Character.isWhitespace(c))
						{
							state = 1;
							j--;			// continue with key
						}
						break;
					case 1:					// reading key (any character)
						if(c == '=')
							state = 2;		// delimiter '"' or '''
						else
							key.append(c);
						break;
					case 2:					// the first character after '=' is the value delimiter
						delimiter = c;
						state = 3;
						break;

					case 3:					// reading value (any character)
						if(c == delimiter)	// value complete?
						{
							setProperty(key.toString(), value.toString());
							key.delete(0, key.length());
							value.delete(0, value.length());
							state = 4;		// until end of line
						}
						else
							value.append(c);
						break;

					case 4:					// comment
						if(c == '\n')
							state = 0;
						break;
				}
			}
		}
	}

	private static char findSeparator(String line)
	{
		char separator = '\0';
		int u[] = new int[DELIMITER_NUM];
		int i;

		for(i = 0; i < DELIMITER_NUM; i++)
			u[i] = 0;

		for(i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if(c >= DELIMITER_FIRST && c <= DELIMITER_LAST)
				u[c - DELIMITER_FIRST] = 1;
		}

		// prefer double quotes
		if(u['"' - DELIMITER_FIRST] == 0)
			return '"';

		if(u['\'' - DELIMITER_FIRST] == 0)
			return '\'';

		for(i = 0; i < DELIMITER_NUM; i++)
			if(u[i] == 0)
				break;

		if(i < DELIMITER_NUM)
			separator = (char) (i + DELIMITER_FIRST);

		return separator;
	}

	/**
	 * Save this properties object to a stream.
	 * A comment string can be written to the file, the first line
	 * comment char is automatically set if the comment is not null.
	 */
	private void IMSave(OutputStream outputStream, String comment) throws IOException
	{
		OutputStreamWriter writer = new OutputStreamWriter(outputStream, "ISO-8859-1");

		if(comment != null)
		{
			writer.write(comment);
			writer.write('\n');
			writer.flush();
		}

		Enumeration keys = propertyNames();

		while(keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			String line = getProperty(key);
			char delimiter = findSeparator(line);

			writer.write(key);
			writer.write('=');
			writer.write(delimiter);
			writer.write(line);
			writer.write(delimiter);
			writer.write('\n');
			writer.flush(); // for long multiline-values
		}

		writer.flush();
	}

	/**
	 * Saves the Properties to a given stream with given extra comment.
	 * All occuring exceptions are catched and logged by the method.
	 */
	public void recSave(OutputStream outputStream, String comment)
	{
		String header = "# THIS IS A GENERATED FILE. DO NOT EDIT !!!\n";
		if(comment != null)
			header = header + (comment.startsWith("#") ? "" : "# ") + comment;

		try
		{
			IMSave(outputStream, header);
		}
		catch(IOException ioerror)
		{
			debug("IOException " + ioerror.getMessage());
		}
	}

	/**
	 * Saves the Properties to a given stream.
	 * All occuring exceptions are catched and logged by the method.
	 * It uses the method recSave.
	 */
	public void recSave(OutputStream outputStream)
	{
		recSave(outputStream, null);
	}

	/**
	 * Saves the Properties to a given file with given extra comment.
	 * All occuring exceptions are catched and logged by the method.
	 * If the file's directory does not exist, this will be created.
	 * It uses the method recSave.
	 */
	public void recWrite(String fileName, String extraComment)
	{
		File parent = new File(fileName).getParentFile();
		if(parent != null && !parent.exists())
			parent.mkdirs();

		try
		{
			FileOutputStream fou = new FileOutputStream(fileName);
			recSave(fou, extraComment);
			fou.close();
		}
		catch(FileNotFoundException fe)
		{
			Helper.DEBUG("IMProperties:recWrite", Helper.throwable2String(fe));
		}
		catch(IOException ioer)
		{
			Helper.DEBUG("IMProperties:recWrite", Helper.throwable2String(ioer));
		}

	}

	/**
	 * Saves the Properties to a given file.
	 * All occuring exceptions are catched and logged by the method.
	 * It uses the method recSave.
	 */
	public void recWrite(String fileName)
	{
		recWrite(fileName, null);
	}

	/**
	 * Tokenizes the string using newline as token delimiter.
	 */
	public static String[] tokenize(String source)
	{
		return tokenize(source, "\n");
	}

	/**
	 * Tokenizes the string using the given delimiters.
	 * It removes any ocurrence of DOS-like newline characters (\r)
	 * to ensure compatibility between DOS-prepared and UNIX-prepared
	 * files.
	 */
	public static String[] tokenize(String source, String delims)
	{
		StringTokenizer st = new StringTokenizer(source, delims);
		List items = new ArrayList();

		while(st.hasMoreTokens())
		{
			String token = st.nextToken();

			// remove the \r character from DOS-style lines
			if(token.endsWith("\r"))
				token = token.substring(0, token.length() - 1);

			items.add(token);
		}

		return (String[]) items.toArray(new String[0]);
	}

	/**
	 * Assembles the string array using newline as delimiters
	 */
	public static String assemble(String[] items)
	{
		return assemble(items, "\n");
	}

	/**
	 * Assembles the string array using the given delimiters.
	 */
	public static String assemble(String[] items, String delims)
	{
		StringBuffer buffer = new StringBuffer();

		for(int i = 0; i < items.length; i++)
			buffer.append(delims + items[i]);

		String result = buffer.toString();
		if(buffer.length() > 0)
			result = buffer.substring(delims.length());

		return result;
	}

	/**
	 * Reads the value of a property key from a text file. The text file is treated
	 * as properties file and the value of the given key is being extracted.
	 */
	public static String readValueFromFile(String fileName, String key)
	{
		return readValueFromFile(fileName, key, DEFMODE_IMPB);
	}

	/**
	 * Reads the values of a property key from a text file. The text file is treated
	 * as properties file and the values of the given key are being extracted. The
	 * method uses newline as delimiters for the values.
	 */
	public static String[] readValuesFromFile(String fileName, String key)
	{
		return readValuesFromFile(fileName, key, DEFMODE_IMPB);
	}

	/**
	 * Reads the value of a property key from a text file. The text file is treated
	 * as properties file and the value of the given key is being extracted.
	 */
	public static String readValueFromFile(String fileName, String key, int mode)
	{
		return readValueFromFile(fileName, key, mode, "");
	}

	/**
	 * Reads the value of a property key from a text file. The text file is treated
	 * as properties file and the value of the given key is being extracted.
	 */
	public static String readValueFromFile(String fileName, String key, int mode, String defaultValue)
	{
		IMProperties p = new IMProperties();
		p.recRead(fileName, mode);
		return p.getProperty(key, defaultValue);
	}

	/**
	 * Reads the values of a property key from a text file. The text file is treated
	 * as properties file and the values of the given key are being extracted. The
	 * method uses newline as delimiters for the values.
	 */
	public static String[] readValuesFromFile(String fileName, String key, int mode, String[] defaultValue)
	{
		return tokenize(readValueFromFile(fileName, key, mode, assemble(defaultValue)));
	}

	/**
	 * Reads the values of a property key from a text file. The text file is treated
	 * as properties file and the values of the given key are being extracted. The
	 * method uses newline as delimiters for the values.
	 */
	public static String[] readValuesFromFile(String fileName, String key, String[] defaultValue)
	{
		return tokenize(readValueFromFile(fileName, key, DEFMODE_IMPB, assemble(defaultValue)));
	}

	public static String[] readValuesFromFile(String fileName, String key, int mode)
	{
		return tokenize(readValueFromFile(fileName, key, mode));
	}

	/**
	 * Sets a property value in a text file. The text file is treated
	 * as properties file.
	 */
	public static void setValueInFile(String fileName, String key, String Value)
	{
		IMProperties p = new IMProperties();
		p.recRead(fileName);
		p.setProperty(key, Value);
		p.recWrite(fileName);
	}

	/**
	 * Sets a multi-line property value in a text file. The text file
	 * is treated as properties file.
	 */
	public static void setValuesInFile(String fileName, String key, String[] Values)
	{
		StringBuffer buffer = new StringBuffer();
		String delims = "\n";

		for(int i = 0; i < Values.length; i++)
			buffer.append(delims + Values[i]);

		String result = buffer.toString();
		if(buffer.length() > 0)
			result = buffer.substring(delims.length());

		IMProperties p = new IMProperties();
		p.recRead(fileName);
		p.setProperty(key, result);
		p.recWrite(fileName);
	}

	/**
	 * Removes a property value from a text file. The text file is treated
	 * as properties file.
	 */
	public static void removeValueFromFile(String fileName, String key)
	{
		IMProperties p = new IMProperties();
		p.recRead(fileName);
		p.remove(key);
		p.recWrite(fileName);
	}

	public String toString()
	{
		String buff = super.toString() + ":";
		Enumeration enumeration = keys();
		while (enumeration.hasMoreElements())
		{
			String key = (String)enumeration.nextElement();
			buff += "\n  " + key + " -> " + getProperty(key);
		}
		return buff;
	}

}
