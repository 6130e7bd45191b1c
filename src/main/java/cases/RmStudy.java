/*
 * Command-line tool that reads the s, f, F and u options into a Properties map and asks
 * StudyRemover to remove one study with the given folder, user and force flag; main passes the
 * command line to the inherited run and prints its result.
 */
package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnv;
import mellevex.util.GetOpt;
import mellevex.util.IMScript;
import mellevex.util.Syslog;

import java.util.Properties;

public class RmStudy extends IMScript
{
	static Syslog genLogger = new Syslog ("RemoveStudy", 0, IMEnv.getEnv("LOG_FACILITY"));

	protected boolean parseArguments (String argArray[], Properties arguments)
	{
		if (argArray == null)
			return false;


		boolean flag = true;
		try
		{
			String option;
			// The f option is a bare flag, while F, s and u each take an argument, marked by the
			// colon.
			String opts = "fF:s:u:";
			GetOpt getOpt = new GetOpt (argArray,opts);
			for (option = null; null != (option = getOpt.getNextOption ());)
			{
				if ("s".equals(option))
					arguments.setProperty("study", getOpt.getArgument());
				else if ("f".equals(option))
					arguments.setProperty("forced", "true");
				else if ("F".equals(option))
					arguments.setProperty("folder", getOpt.getArgument());
				else if ("u".equals(option))
					arguments.setProperty("user", getOpt.getArgument());
				else
					flag = false;
			}

			// A nonzero parser error rejects the arguments even when every option seen was known.
			if (0 != getOpt.getError())
				flag = false;
		}
		catch (Throwable e)
		{
			// Any exception while parsing counts as a failed parse instead of propagating.
			flag = false;
		}
		return flag;
	}

	protected int runCommand (Properties arguments, int retry)
	{
		String study = arguments.getProperty("study");
		String folder = arguments.getProperty("folder");
		String user = arguments.getProperty("user");
		boolean forced = "true".equals(arguments.getProperty("forced"));

		// A study UID is required, and -3 marks it missing, apart from the 1 for a failed removal.
		if (study == null)
		{
			genLogger.syslog (3, "Missing argument: Study Instance UID");
			return -3;
		}
		else if ("".equals(folder))
			folder = null;

		// An empty folder from -F was set to null just above, so it acts as if -F were omitted.
		if (StudyRemover.removeStudy(study, folder, user, forced))
			return 0;
		else
			return 1;
	}

	public static void main (String args[])
	{
		RmStudy rm = new RmStudy();
		int ret = rm.run (args, 0);
		System.out.println ("Return: " + ret);
	}
}
