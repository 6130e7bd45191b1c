/*
 * Handles a study-directory-released event given as -t type, -e event and -i study id. runCommand
 * first asks the study's loaded StoreState for a host via getNextToStudyTop and, if it returns
 * one, queues a shell task that removes the study's reference there. It then removes the study's
 * data, cache, ".ima" cache and processed repository resources, its data directory and its lock
 * file. It returns 0 on success, 1 on an IMException and -3 on bad arguments.
 */
package cases;

import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMScript;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.util.Properties;

/**
 * Handles the 'study directory released' event: removes the study's
 * repository resources, its data directory and its lock file.
 */

public class OnStudydirReleased extends IMScript
{
	static Syslog genLogger = new Syslog ("OnStudydirReleased", 0, IMEnv.getEnv("LOG_FACILITY"));

	/**
	 * Copies -t, -e and -i into "type", "event" and "id". A null array, an unknown option, a
	 * GetOpt error or any Throwable gives false, but values already stored stay in arguments.
	 */
	protected boolean parseArguments (String[] argArray, Properties arguments)
	{
		if (argArray == null)
			return false;

		boolean flag = true;
		try
		{
			String option;
			String opts = "t:e:i:";
			GetOpt getOpt = new GetOpt (argArray,opts);
			for (option = null; null != (option = getOpt.getNextOption ()); )
			{
				if ("t".equals(option))
					arguments.setProperty("type", getOpt.getArgument());
				else if ("e".equals(option))
					arguments.setProperty("event", getOpt.getArgument());
				else if ("i".equals(option))
					arguments.setProperty("id", getOpt.getArgument());
				else
					flag = false;
			}

			if (0 != getOpt.getError())
				flag = false;
		}
		catch (Throwable e)
		{
			flag = false;
		}
		return flag;
	}

	protected int runCommand (Properties arguments, int retry)
	{
		String type = arguments.getProperty("type");
		String event = arguments.getProperty("event");
		String id = arguments.getProperty("id");

		// Only type STUDYDIR with event RELEASED is handled. Any other pair, or a missing id, is
		// logged at level 3 and returns -3 before anything is removed.
		if (!"STUDYDIR".equals(type) || !"RELEASED".equals(event) || id == null)
		{
			genLogger.syslog (3, "Invalid argument: Type: " + type + "; Event: " + event + "; Study: " + id);
			return -3;
		}

		try {

			StoreState newState = new StoreState(id);
			DotcomDevice dev = IMEnv.getDotcomConfig().getSelfDevice();
			// A null device throws here, before the state is loaded, and the catch below turns it
			// into a return of 1.
			if (dev == null) throw new IMException("Error getting device configuration from dotcom configuration");
			newState.load ();
			String reopen = newState.getNextToStudyTop(dev);
			// Both id and reopen are shell-quoted because they are joined into a single command
			// line.
			if (reopen != null)
			{
				Helper.startTask(IMEnv.getEnv("CASES_HOME") + "/setstudyprp.sh -s " + shellQuote(id) + " -o removereference -H " + shellQuote(reopen), "0192", IMEnv.getEnv("TASKD_NET_QUEUE"));
			}

			// do real cleanup now
			RepositoryHandler.removeResource (RepositoryHandler.DATA, id);
			// The cache holds two entries per study, the id itself and id + ".ima", and both are
			// removed.
			RepositoryHandler.removeResource (RepositoryHandler.CACHE, id);
			RepositoryHandler.removeResource (RepositoryHandler.CACHE, id + ".ima");
			RepositoryHandler.removeResource (RepositoryHandler.PROCESSED, id);


			// The data directory is removed before the lock file "r_" + id. The boolean result of
			// File.delete is ignored.
			Helper.removeDirectoryRecursively (IMEnv.getEnv("STUDY_DATA") + "/" + id);
			(new File(IMEnv.getEnv("LOCK_VAR") + "/r_" + id)).delete();

			return 0;
		}
		catch (IMException e)
		{
			// Nothing is logged here. A positive result lets getWatsonMessage report on every
			// tenth retry.
			return 1;
		}
	}

	/**
	 * Wraps the value in single quotes and rewrites each embedded quote as '\'' (close, escaped
	 * quote, reopen). For example, ab'c becomes 'ab'\''c'.
	 */
	private static String shellQuote(String value)
	{
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Missing properties print as "-".
	 */
	protected String toPrintString(Properties arguments)
	{
		String type = arguments.getProperty("type", "-");
		String event= arguments.getProperty("event", "-");
		String id = arguments.getProperty("id", "-");

		return "Handles 'study directory released' event: Type: " + type + "; Event: " + event + "; Study: " + id;
	}

	/**
	 * With ret 1 and retry 20, this gives key "onstudydirreleased.<id>.20". Retry 0 also passes
	 * the modulo test, so the first failure is reported too.
	 */
	protected DrWatson getWatsonMessage(Properties arguments, int retry, int ret)
	{
		String id = arguments.getProperty("id", "UNKNOWN_STUDY");
		String prefix = "onstudydirreleased." + id;
		String message = "handling study directory released event: " + id;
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
		OnStudydirReleased ost = new OnStudydirReleased();
		int ret = ost.run (args, 0);
		System.out.println("Return: " + ret);
	}
}
