/*
 * Builds HTML fragments and message boxes for a browser-driven CD burning workflow, and starts
 * shell scripts that detect the medium, burn an image or erase a rewritable disc. prepareBurn
 * checks that the ISO image exists under the TMP directory, runs the detection script, and parses
 * its log to decide whether the drive holds a blank medium. confirmBurn then reposts the current
 * request parameters with a confirm button, and doBurn starts the burn script without waiting for
 * it. confirmErase and doErase make up the erase path, with doErase polling the erase process once
 * a second and streaming progress marks to the page.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.MessageBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public class CDBurnToolbox {
	
	/**
	 * Spinner frames; the second entry holds two backslash characters because each one is escaped
	 * in the Java literal.
	 */
	private static final String[] INDICATORS = new String[] {"-", "\\\\", "|", "/"};
	/**
	 * Shared by every caller in the JVM and advanced on each call to getNextIndicator.
	 */
	private static int INDICATOR_POS = 0;

	
	/**
	 * The index is reset before reading once it reaches 4, so the four frames repeat in order on
	 * successive calls.
	 */
	public static String getNextIndicator() {
		if (INDICATOR_POS == INDICATORS.length)
			INDICATOR_POS = 0;
		return INDICATORS[INDICATOR_POS++];
	}
	public static String writeProgress(double done, double all, IMSession session) {
		// Truncated toward zero: done 37 of all 150 gives 3700/150 = 24.67, so 24. With all 0 the
		// double division gives Infinity, which casts to Long.MAX_VALUE, or NaN when done is also
		// 0, which casts to 0.
		long percent = (long)((done * 100) / all);
		String s = "";
		// The zero-height rows split the width into 100 columns (1 + 98 + 1), so the filled cell's
		// colspan of percent covers that share of the bar.
		s += "<table border=1 width=30% cellspacing=0 cellpadding=0>";
		s += "<tr><td>";
		s += "	<table border=0 cellspacing=0 cellpadding=0 width=\"100%\">";
		s += "		<tr height = \"0\">";
		s += "			<td/>";
		s += "			<td colspan=\"98\"/>";
		s += "			<td/>";
		s += "		</tr>";
		s += "		<tr height = \"20\">";
		boolean netscape = false;
		// A null session is treated as non-Netscape, and the filled cell is then written
		// self-closing; for Netscape it gets a non-breaking space as content instead.
		if (session != null)
			netscape = session.isNetscape();
		s += "			<td bgcolor=\"#c3d0fc\" colspan=\""+percent+"\""+(netscape ? ">&nbsp;</td>" : "/>");
		s += "		</tr>";
		s += "		<tr height = \"0\">";
		s += "			<td/>";
		s += "			<td colspan=\"98\"/>";
		s += "			<td/>";
		s += "		</tr>";
		s += "	</table>";
		s += "</td></tr>";
		s +=  "</table>";
		
		
		return s;
	}
	
	/**
	 * Prepare burning.
	 * @param session 
	 * @param id CD id
	 * @param cancelUrl target of the cancel button if the ISO file is missing
	 * @return true if an empty medium was found
	 * @throws Exception
	 */
	public static boolean prepareBurn(IMSession  session, String id, String cancelUrl) throws Exception{
		
		// The image is looked up as TMP/cd<id>/cdimage.iso; when it is missing, an error box is
		// printed and detection never runs.
		File isoFile = new File(IMEnv.getEnv("TMP")+"/cd"+id+"/cdimage.iso");
		if (!isoFile.exists()) {
			MessageBox message = new MessageBox("Burn error","25%");

			message.setMessage("ISO file not found.");
			message.addButton(new Button(cancelUrl, "Cancel", "This should not have happened.", true));

			session.out.println("<body bgcolor=\"#FFFFFF\"><center>");
			message.print(session.out);
			session.out.println("</center>");
			return false;
		}
		
		File logFile = new File(IMEnv.getEnv("TMP")+"/cd"+id+"/cddetect.log");
		// Any old log is removed so that its existence after the script ends shows that this run
		// wrote it.
		if (logFile.exists())
			logFile.delete();
		//Start external script for checking the medium in the drive
		String[] cdDetectCommand = {IMEnv.getEnv("HOME")+"/component/cd/cddetect.sh",id};

		//Environment buffer with the HOME value (not passed to the script)
		final String envBuff[] = new String[1];
		envBuff[0] = "HOME="+IMEnv.getEnv("HOME");
	
		//Execute the script and wait for its end
		Process cdDetectProc = Runtime.getRuntime().exec(cdDetectCommand);
		InputStream cdstderr = cdDetectProc.getInputStream();
		InputStream cdserr = cdDetectProc.getErrorStream();
		// Blocks until the detection script exits; the streams are read only afterwards and only
		// as far as available() reports, so just the buffered bytes are captured.
		cdDetectProc.waitFor();
		
		File logFile2 = new File(logFile.getPath());
		if (!logFile2.exists()) {
			String input="", error="";
			while (cdstderr.available()>0)
				input += (char)cdstderr.read(); 			
			while (cdserr.available()>0)
			 error += (char)cdserr.read();
			throw new IMException("CD detection ("+cdDetectCommand[0]+" "+cdDetectCommand[1]+")"+
				   		" seems to fail without a word, \n"+
						"or writing the logfile failed!<br>"+
						" input=\""+input+"\"<br>"+
						" error=\""+error+"\"<br>"+
						" exitCode="+cdDetectProc.exitValue());
		}

		
		BufferedReader lFileReader = null;
		try {
			lFileReader = new BufferedReader(new FileReader(logFile2));	
		} catch (FileNotFoundException e) {
		}
		
		boolean erasableFound = false;
		int sectorsAvailable=0;
		long atipStartSec=-1;
		
		// Reads log lines until one starts with "done.", checking each for three markers in
		// priority order; "erasable" must not sit at the very start of a line because the test is
		// > 0.
		for (String nextLine = lFileReader.readLine();!nextLine.startsWith("done."); nextLine = lFileReader.readLine()) {
			if (nextLine.indexOf("erasable")>0)
				erasableFound=true;
			else if (nextLine.indexOf("first:")>-1) {
				// Example "first: 0 last 359848": numbers is "0 last 359848", last is 2, firstSec
				// parses "0", lastSec parses "359848", giving 359849 sectors. If a parse fails,
				// the values left behind still yield a count of 1.
				String numbers = nextLine.substring(nextLine.indexOf("first:")+6).trim();
				int last = numbers.indexOf("last");
				int firstSec=0, lastSec=0;
				try {
					firstSec = Integer.parseInt(numbers.substring(0, last-1).trim());
					lastSec = firstSec;
					lastSec = Integer.parseInt(numbers.substring(last+4).trim());
				} catch (Exception x) {
				}
				sectorsAvailable = lastSec-firstSec+1;
			}
			else if (nextLine.indexOf("ATIP start")>-1) {
				String buff = nextLine.substring(nextLine.indexOf("(")+1,nextLine.indexOf("/"));
				int colonpos = buff.indexOf(":");
				long buffMinutes = Long.parseLong(buff.substring(0,colonpos));
				long buffSeconds = Long.parseLong(buff.substring(colonpos+1));
				// Integer arithmetic: for "(12:30/" buff is "12:30", so (12*70 + 30*70/60)/8 =
				// (840 + 35)/8 = 109.
				atipStartSec = (buffMinutes*70+buffSeconds*70/60)/8;
			}
		}
		
		// The medium counts as blank only when no sector range was reported and an ATIP start was
		// read.
		if ((sectorsAvailable>0)||(atipStartSec<0)) 
		{
			MessageBox message = new MessageBox("Burning problem", "25%");
			
			// Neither value found means the drive is empty; otherwise the erasable flag picks
			// which non-empty message is shown.
			if ((atipStartSec<0)&&(sectorsAvailable==0))
				message.setMessage("No medium found in drive!<br> Please insert a blank media!");
			else if (erasableFound)
				message.setMessage("Non-empty rewritable medium found in drive.<br> " +
						"Replace it with a blank media, or erase it.");
			else
				message.setMessage("Non-empty non-rewritable medium found in drive.<br> " +
						"Replace it with a blank media.");
			message.addButton(new Button("javascript:location.reload();", "Retry", "", true));
			if (erasableFound)
				message.addButton(new Button("#\" onClick=\"javascript:window.open('erase.jsp', '', popupArgs);","EraseMedium","",true));
			message.addButton(new Button("javascript:self.history.back();", "Back", "", true));

			session.out.println("<body bgcolor=\"#FFFFFF\"><center>");
			message.print(session.out);
			session.out.println("</center>");
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Starts burning the medium; fails if the burn script ends within a second.
	 * @param id CD id
	 * @throws Exception
	 */
	public static void doBurn(final String id, boolean simulation) throws Exception {
		String[] burnCommand = new String[2];
		burnCommand[0] = null;
		burnCommand[1] = id;
		// Simulation runs a script at a fixed path; otherwise the script comes from the HOME
		// component directory, and the CD id is always its single argument.
		if (simulation) {
			burnCommand[0] = "/home/cduser/bin/doBurn.sh";
		}
		else {
			burnCommand[0] = IMEnv.getEnv("HOME")+"/component/cd/doBurn.sh";
		}
		
		//Start the script without waiting for its end
		Process burnProc = Runtime.getRuntime().exec(burnCommand);
		InputStream burnstderr = burnProc.getInputStream();
		InputStream burnerr = burnProc.getErrorStream();
		String input="", error="";
		// Read right after start, so only output already available at this moment is kept for the
		// error message.
		while (burnstderr.available()>0)
			input += (char)burnstderr.read(); 			
		while (burnerr.available()>0)
		 error += (char)burnerr.read();
		try {
			// After one second, exitValue throws IllegalThreadStateException while the script is
			// still running, which is the success case and is caught silently below.
			Thread.sleep(1000);
		} catch (InterruptedException x) {}; 
		try {
		// Reaching the next line means the script has already exited, so the burn is reported as
		// failed with its output and exit code.
		int exitval = burnProc.exitValue();
		//the script has already ended, so burning did not run
		String command = burnCommand[0];
		for (int i=1; i<burnCommand.length; i++)
			command += " "+burnCommand[i];
		throw new IMException("CD burning ("+command+")"+
   		" seems to fail without a word, <br>"+
		"or writing the logfile failed!!!<br>"+
		" input=\""+input+"\"<br>"+
		" error=\""+error+"\"<br>"+
		" exitCode="+exitval);
		}
		catch (IllegalThreadStateException x) {}
	}
	
	
	public static void confirmErase(IMSession  session) throws IOException{
		String s = "";
		// The form is opened here and closed after the message box, so the cType radio buttons and
		// the confirm button submit together.
		s += "<center>"+"<form>"+"\n";
		session.out.println(s);
		s = "<H2>WARNING: All data will be unrecoverably erased from this rewritable medium!</H2>";
		s += "<input type=\"radio\" name=\"cType\" value=\"fast\" CHECKED>Fast erase&nbsp;&nbsp;&nbsp;&nbsp;\n";
		s += "<input type=\"radio\" name=\"cType\" value=\"full\">Full erase<br>\n";
		
		MessageBox message = new MessageBox("Erase medium confirmation", "100%");
		message.setMessage(s);
		message.addButton(new Button(Button.getJsInputButton(session, "EraseMedium", "cConfirm", "confirmed")));
		message.addButton(new Button("<a href=\"javascript:window.close()\">"+Button.getJsButton(session, "Cancel", "")+"</a>"));
		message.print(session.out);
		session.out.println("</form></center>");
	}

	public static void doErase(IMSession  session) throws IOException{
		String typeStr = session.request.getParameter("cType");
		// Only "fast" or "full" go on to become the script argument; a missing or other value
		// prints a notice and starts nothing.
		if (!"fast".equals(typeStr) && !"full".equals(typeStr)) {
			session.out.println("<center>Unknown erase type.</center>");
			return;
		}
		String s = "<center>Erasing ("+typeStr+") of medium started, this may take a long time.<BR>";
		
		String[] eraseCommand = new String[2];
		eraseCommand[0] = IMEnv.getEnv("HOME")+"/component/cd/doErase.sh";
		eraseCommand[1] = typeStr;

		session.out.println(s);
		
		//Execute the script and wait for its end
		Process eraseProc = Runtime.getRuntime().exec(eraseCommand);
		session.out.println("</center>");
	
		// Holds the request open until the erase script exits, writing and flushing " >" each
		// second so the browser sees progress.
		while (!isFinished(eraseProc)) {
			session.out.print(" >");
			session.out.flush();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException x) {}; 		
		}
		session.out.println("<br><center><h2>Finished.</h2>");
		//refreshing parent page
		session.out.println("<script language=\"JavaScript\">window.opener.location.reload();</script>");
		session.out.flush();
		// The pause lets the opener reload reach the browser before the popup closes itself.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException x) {}; 

		session.out.println("<script language=\"JavaScript\">window.close();</script>");
		session.out.flush();
	}

	/**
	 * exitValue throws IllegalThreadStateException while the process is still running, which this
	 * maps to false.
	 */
	private static boolean isFinished(Process proc) {
		try{proc.exitValue(); return true;}
		catch (IllegalThreadStateException x) {return false;}			
	}

	
	
	public static void confirmBurn(IMSession  session, String abortUrl) throws IOException{
		String s = "";
		s += "<center>";
		s += "<form method=\"post\">";
		session.out.println(s);
		// Each request parameter is echoed HTML-encoded as a hidden field, so the posted form
		// resubmits the original values together with the confirm button.
		Enumeration<String> e =  session.request.getParameterNames ();
		while (e.hasMoreElements()) {
			String name = e.nextElement();
			String value =  session.request.getParameter(name);
			session.out.println("<input type=\"hidden\" name=\""+Helper.htmlEncode(name)+"\" value=\""+Helper.htmlEncode(value)+"\">");
		}
		s = "<H2>Empty medium found, You can start the burning now.</H2>";
		
		MessageBox message = new MessageBox("Burning confirmation", "30%");
		message.setMessage(s);
		message.addButton(new Button(Button.getJsInputButton(session, "OK", "cBurn", "confirmed")));
		// abortUrl is written into the Cancel link's href as given.
		message.addButton(new Button("<a href=\""+abortUrl+"\">"+Button.getJsButton(session, "Cancel", "")+"</a>"));
		message.print(session.out);
		session.out.println("</form></center>");
	}

	

}
