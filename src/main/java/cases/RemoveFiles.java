/*
 * Removes the given files of one study. parseArguments stores -s as study, -u as user and each
 * repeated -f as numbered properties file0, file1, … along with a numFiles count. runCommand
 * rebuilds the list from those properties and passes it to StudyRemover.removeFiles with a null
 * second argument. It returns 0 or 1 according to that call, -1 when there are no files, -2 when a
 * numbered file is missing, and -3 when the study is missing.
 */
package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnv;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.IMScript;
import mellevex.util.Syslog;

import java.util.Properties;
import java.util.Vector;

public class RemoveFiles extends IMScript
{
	static Syslog m_genLogger = new Syslog ("RemoveFiles", 0, IMEnv.getEnv("LOG_FACILITY"));

	/**
	 * For "-s S -f a -f b", this sets file0=a, file1=b and numFiles=2. If a Throwable occurs,
	 * numFiles is never set.
	 */
	protected boolean parseArguments (String argArray[], Properties arguments)
	{
		if (argArray == null)
			return false;

		boolean flag = true;
		try
		{
			String option;
			String opts = "s:f:u:";
			GetOpt getOpt = new GetOpt (argArray,opts);
			// counts the -f options only
			int i = 0;
			for (option = null; null != (option = getOpt.getNextOption ()); )
			{
				if ("s".equals(option))
					arguments.setProperty("study", getOpt.getArgument());
				else if ("f".equals(option))
				{
					arguments.setProperty("file" + i, getOpt.getArgument());
					i++;
				}
				else if ("u".equals(option))
					arguments.setProperty("user", getOpt.getArgument());
				else
					flag = false;
			}

			if (0 != getOpt.getError()) flag = false;
			arguments.setProperty("numFiles", "" + i);
		}
		catch (Throwable e)
		{
			flag = false;
		}
		return flag;
	}

	protected int runCommand (Properties arguments, int retry)
	{
		String study = arguments.getProperty("study");
		String user = arguments.getProperty("user");
		int numFiles = 0;
		try
		{
			// If numFiles is absent or unparseable, the count stays 0, so the call ends with -1
			// once the study check passes.
			numFiles = Integer.parseInt(arguments.getProperty("numFiles"));
		}
		catch (Throwable e) { }

		if (study == null)
		{
			m_genLogger.syslog (3,"Missing argument: Study Instance UID");
			return -3;
		}

		Vector files = new Vector();

		int i;
		// A gap in the file0..fileN-1 sequence aborts with -2 before anything is removed.
		for (i = 0; i < numFiles; i++)
		{
			String file = arguments.getProperty("file" + i);
			if (file == null)
			{
				m_genLogger.syslog (3,"Error processing filename arguments");
				return -2;
			}
			else
				files.add(file);
		}
		if (files.isEmpty())
		{
			m_genLogger.syslog(3,"Missing argument(s): files to be removed");
			return -1;
		}
		else
		{
			if (StudyRemover.removeFiles(study, null, user, files))
				return 0;
			else
				return 1;
		}
	}

	protected String toPrintString(Properties arguments)
	{
		String study = arguments.getProperty("study", "UNKNOWN_STUDY");
		String exceptHost = arguments.getProperty("exceptHost", "");
		if (!"".equals(exceptHost))
			exceptHost = " [Setting study obsolete request received from: " + exceptHost + "]";
		return "Setting study " + study + " obsolete" + exceptHost;
	}

	/**
	 * With ret 1 and retry 10, this gives key "obs.<study>.10". A ret of -1 always gives the
	 * ".failed" report, whatever the retry.
	 */
	protected DrWatson getWatsonMessage(Properties arguments, int retry, int ret)
	{
		String study = arguments.getProperty("study", "UNKNOWN_STUDY");
		String prefix = "obs." + study;
		String message = "Setting study " + study + " obsolete";
		if (ret == -1)
			return new DrWatson(prefix + ".failed", 1, 0, "FAILED: " + message);
		if (ret > 0 && retry%10==0)
			return new DrWatson(prefix + "." + retry , 1, 0, "ERROR: " + message + " [Retry #" + retry + "]");
		else
			return null;
	}

	/**
	 * Runs once with retry 0 and prints the result code.
	 */
	public static void main(String args[])
	{
		RemoveFiles ro = new RemoveFiles();
		int ret = ro.run (args, 0);
		System.out.println("Return: " + ret);
	}
}
