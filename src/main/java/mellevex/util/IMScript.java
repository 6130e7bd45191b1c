/*
 * Abstract base for script tasks. The static block loads shared retry defaults once, when the
 * class loads, from the file named by TASKD_RC, and only if HOME is set; getRetrySec turns a retry
 * count into a delay from those values. run, print, cleanup and getWatsonMessage each parse argv
 * into a fresh Properties through the subclass's parseArguments, then pass it to a protected hook.
 * parseCommandLine splits a string into arguments, honouring quotes and backslash escapes.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Properties;
import java.util.Vector;

/**
 * This is the base class for script interpreters executed
 * by MelleVex Taskd or used for other purposes by MelleVex
 * system.
 *
 */

public abstract class IMScript
{

	/**
	 * Any value of zero or below means getRetrySec never gives up.
	 */
	static int defaultMaxRetryNum = -1;
	static int defaultMaxDelaySec = 7200;
	static int defaultFirstDelaySec = 120;
	static int defaultIncreaseDelaySec = 600;
	static int defaultIncreaseDelayStep = 5;

	static
	{
		initIMScript();
	}

	protected static void initIMScript()
	{
		if(IMEnv.getEnv("HOME") != null)
		{
			String taskdrc = IMEnv.getEnv("TASKD_RC");
			if(taskdrc != null)
			{
				IMProperties rc = new IMProperties();
				rc.recRead(taskdrc);
				try
				{
					// Each key has its own try, so a missing key (parseInt on null throws) or a
					// malformed number keeps only that one default.
					defaultMaxRetryNum = Integer.parseInt(rc.getProperty("DEFAULT_MAX_RETRY_NUM"));
				}
				catch (Throwable e) { }
				try
				{
					defaultMaxDelaySec = Integer.parseInt(rc.getProperty("DEFAULT_MAX_DELAY_SEC"));
				}
				catch (Throwable e) { }
				try
				{
					defaultFirstDelaySec = Integer.parseInt(rc.getProperty("DEFAULT_FIRST_DELAY_SEC"));
				}
				catch (Throwable e) { }
				try
				{
					defaultIncreaseDelaySec = Integer.parseInt(rc.getProperty("DEFAULT_INCREASE_DELAY_SEC"));
				}
				catch (Throwable e) { }
				try
				{
					defaultIncreaseDelayStep = Integer.parseInt(rc.getProperty("DEFAULT_INCREASE_DELAY_STEP"));
				}
				catch (Throwable e) { }
			}
		}
	}

	public static String[] parseCommandLine(String string)
	{
		// A null input yields null, not an empty array.
		if (string == null)
			return null;

		Vector args = new Vector();
		String arg = "";
		char ch;
		char quote = ' ';
		boolean escape = false;
		// Marks an argument as present even when it is empty, so the input a "" b gives three
		// arguments: "a", "" and "b".
		boolean isarg = false;
		int i;
		try
		{
			for (i = 0; i < string.length(); i++)
			{
				// read next character from stream
				ch = string.charAt(i);

				// char after '\' is literal
				if (escape)
				{
					arg += ch;
					escape = false;
					isarg = true;
				}
				else if (ch == '\\')
				{
					escape = true;
				}
				// params are separated by blanks unless quotes are used
				else if (ch == ' ')
				{
					// quotes are in effect - treat blanks as literal
					if (quote != ' ')
					{
						arg += " ";
					}
					// end of argument - add to list
					else
					{
						// Outside quotes, a run of blanks adds nothing, because arg is empty and
						// isarg is false.
						if (arg.length() > 0 || isarg)
							args.add(arg);
						arg = "";
						isarg = false;
					}
				}
				// end quote mark - return to normal mode
				else if (ch == quote)
				{
					// The quote marks themselves are dropped. The other quote character inside
					// quotes is kept literally, so "it's" becomes it's.
					isarg = true;
					quote = ' ';
				}
				// begin quote mark
				else if ((ch == '\'' || ch == '"') && quote == ' ')
				{
					quote = ch;
				}
				// append raw character to parameter
				else
				{
					arg += ch;
				}
			}
			// don't drop final argument
			if (arg.length() > 0 || isarg)
				args.add(arg);
		}
		catch (Throwable t)
		{
		}
		return (String[])args.toArray(new String[0]);
	}

	public int getRetrySec(int retry)
	{
		// Once the count reaches a positive maximum, -1 signals that no retry should follow.
		if(defaultMaxRetryNum > 0 && retry >= defaultMaxRetryNum)
			return -1;
		int ret = defaultMaxDelaySec;
		try
		{
			// With the defaults, retry 12 gives 120 + (12/5)*600 = 1320, and retry 60 gives 7320,
			// which is capped to 7200. A step of zero throws here, leaving the maximum delay.
			ret = defaultFirstDelaySec + (retry/defaultIncreaseDelayStep)*defaultIncreaseDelaySec;
			if(ret > defaultMaxDelaySec)
				ret = defaultMaxDelaySec;
		}
		catch (Throwable e) { }
		return ret;
	}

	protected DrWatson getWatsonMessage(Properties args, int retry_count, int retry_sec)
	{
		return null;
	}

	public final DrWatson getWatsonMessage(String[] argv, int retry_count, int retry_sec)
	{
		Properties args = new Properties();
		parseArguments(argv, args);
		return getWatsonMessage(args, retry_count, retry_sec);
	}

	protected void cleanup(Properties args) { }

	public final void cleanup(String[] argv)
	{
		Properties args = new Properties();
		parseArguments(argv, args);
		cleanup(args);
	}

	protected String toPrintString(Properties args)
	{
		return "Unknown java task";
	}

	public final String toPrintString(String[] argv)
	{
		Properties args = new Properties();
		parseArguments(argv, args);
		return toPrintString(args);
	}
	
	private final void printTask(PrintWriter out, String[] argv)
	{
		out.println(toPrintString(argv));
	}

	public final void print(OutputStream out, String[] argv)
	{
		// Autoflush makes println reach the stream at once. The writer is not closed, so the
		// caller's stream stays open.
		printTask(new PrintWriter(out,true),argv);
	}
	
	public final void print(Writer out, String[] argv)
	{
		printTask(new PrintWriter(out,true),argv);
	}
	
	protected abstract boolean parseArguments(String[] argv, Properties args);
	
	protected abstract int runCommand(Properties args, int argc);

	public int run(String[] argv, int argc)
	{
		Properties args = new Properties();
		// On a failed parse, runCommand is never called; argc is passed through unchanged.
		if(!parseArguments(argv, args))
			return -1;
		return runCommand(args, argc);
	}
}
