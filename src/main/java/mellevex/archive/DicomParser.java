/*
 * Runs an external dump tool on one file and keeps its output as a table from tag text to VR and
 * value. The constructor does all the work: it starts the tool with "-d" and the file path, reads
 * the tool's standard output line by line, and stores each line that looks like a tag. The getters
 * then only read that table. Errors are swallowed, so a tool that fails to start or read simply
 * leaves the table empty, and every lookup returns null.
 */
package mellevex.archive;

import mellevex.imsession.IMEnv;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

public class DicomParser
{
	/**
	 * Keyed by the eleven-character tag text; a tag seen twice keeps the later line, since put
	 * replaces the earlier entry.
	 */
	Hashtable m_tags = new Hashtable();

	String herelo = IMEnv.getEnv("DCVIEWER_HOME")+"/herelo";
	private void parse(String pnDicomFile)
	{
		try
		{
			
			String cmdLine[] = new String[3];
			cmdLine[0] = herelo;
			cmdLine[1] = "-d";
			cmdLine[2] = pnDicomFile;
			// A null environment array makes the child process inherit this process's environment.
			Process cmd = Runtime.getRuntime().exec(cmdLine, null);
			BufferedReader reader = new BufferedReader(new InputStreamReader(cmd.getInputStream()));

			String strPos$dim = null;
			String str$dim = null;
			String strPixRatio = null;
			String dicominfo = null;
			String buf;
			while (null != (buf = reader.readLine()))
			{
				try
				{
					// A line shorter than 15 characters cannot hold tag, VR and value at the fixed
					// offsets below, so it is skipped.
					if (buf.length() < 15
						|| (buf.charAt(0) != '('
							&& buf.charAt(5) != ','
							&& buf.charAt(10) != ')')
					)
					{
						continue;
					}

					// Fixed columns, e.g. "(0010,0010) PN text" gives tag "(0010,0010)", VR "PN"
					// and value "text".
					String strTag = buf.substring(0, 11);
					String strVR = buf.substring(12, 14);
					String strValue = buf.substring(15);
					// So getValue returns null both for an absent tag and for one the tool reports
					// as empty; use getVR to tell them apart.
					if ("Empty Value".equals(strValue))
						strValue = null;
					m_tags.put(strTag, new DicomTag(strVR, strValue));
					
					strPos$dim = null;
					str$dim = null;
					strPixRatio = null;
					dicominfo = null;
					
				}
				catch (Throwable e)
				{
				}
			}
		}
		catch (Throwable e)
		{	
		}
		
	}
	public DicomParser(String pnDicomFile )
	{
		parse(pnDicomFile);
	}

	public String getVR(String pnTag)
	{
		String value = null;
		try
		{
			DicomTag tag = (DicomTag) m_tags.get(pnTag);
			if (tag != null)
				value = tag.getVR();
		}
		catch (Throwable e)
		{
		}
		return value;
	}

	public String getValue(String pnTag)
	{
		String value = null;
		try
		{
			DicomTag tag = (DicomTag) m_tags.get(pnTag);
			if (tag != null)
				value = tag.getValue();
		}
		catch (Throwable e)
		{
		}
		return value;
	}

	public Enumeration getTags()
	{
		if (null == m_tags)
			return null;
		return m_tags.keys();
	}
}
