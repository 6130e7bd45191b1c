/*
 * Marks a peer down by writing a minute count to "<peer>.down" under the VAR directory, and the
 * peer counts as down until the file's modification time plus that count passes. run parses
 * arguments, gets the peer from the subclass and skips runCommand while that peer is down.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;

import java.io.File;
import java.util.Properties;

public abstract class IMNetScript extends IMScript {

	public static boolean isPeerDown(String peer) {
		File f = new File(IMEnv.getEnv("VAR") + "/" + peer + ".down");

		if (!f.exists())
			return false;

		long minutes = 0;
		try {
			String s = Helper.readTextFile(f.getAbsolutePath()).trim();
			minutes = Long.parseLong(s);
		}
		catch (Throwable t) {
			IMEnv.debugLog("isPeerDown() Exception caught: " + t.toString());
		}

		// 2 days by default
		if (minutes == 0)
			minutes = 60 * 24 * 2;

		// Zero or unreadable counts fall back to 2880 minutes, so a count of 30 keeps the peer
		// down 1,800,000 ms past the last write.
		return f.lastModified() + minutes * 60 * 1000 > System
				.currentTimeMillis();
	}

	public static long getPeerDownExpireTime(String peer) {
		File f = new File(IMEnv.getEnv("VAR") + "/" + peer + ".down");

		if (!f.exists())
			return 0;

		long minutes = 0;
		try {
			String s = Helper.readTextFile(f.getAbsolutePath()).trim();
			IMEnv.debugLog(s);
			minutes = Long.parseLong(s);
		}
		catch (Throwable t) {
			IMEnv.debugLog("getPeerDownExpireTime() Exception caught: "
					+ t.toString());
		}

		// 2 days by default
		if (minutes == 0)
			minutes = 60 * 24 * 2;

		return f.lastModified() + minutes * 60 * 1000;
	}

	public static boolean attachPeer(String peer) {
		File f = new File(IMEnv.getEnv("VAR") + "/" + peer + ".down");
		// Deleting the file ends the down state early; this returns false if nothing was deleted.
		return f.delete();
	}

	public static void detachPeer(String peer, long minutes) {
		try {
			File f = new File(IMEnv.getEnv("VAR") + "/" + peer + ".down");
			String s = new Long(minutes).toString();
			// Writing resets the modification time, so the window restarts now.
			Helper.writeTextFile(f.getAbsolutePath(), s);
		}
		catch (Throwable t) {
			IMEnv.debugLog("detachPeer() Exception caught: " + t.toString());
		}
	}

	protected abstract String getPeer(Properties props);

	/**
	 * Return values: -1 means syntax error, 1 means the peer is down,
	 * otherwise the result of runCommand
	 */
	@Override
	public int run(String[] args, int DEBUGFLAGS) {
		Properties props = new Properties();
		if (!parseArguments(args, props))
			return -1;

		String peer = getPeer(props);
		// A null peer skips the down check.
		if (peer != null) {
			if (isPeerDown(peer))
				return 1;
		}

		return runCommand(props, DEBUGFLAGS);
	}
}
