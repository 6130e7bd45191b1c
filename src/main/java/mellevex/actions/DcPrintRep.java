/*
 * Builds the form fields for a print-report action, saves the chosen options in the action's
 * properties and runs a shell script once per selected printer. Printer names and their extra
 * arguments come from lpprinter.cfg under the CONF directory. They are loaded into static shared
 * state when the class is initialised and read back through synchronized accessors.
 * createParamInput presets the form from the PRINTERS and IMGSIZE properties, processParamInput
 * writes them back from the submitted fields, and runAction1 turns them into printrep.sh commands.
 */
package mellevex.actions;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * runs the print command for a report on the selected printers
 **/
public class DcPrintRep extends DcAction {

	protected static final boolean DEBUG = true;
	protected static Syslog m_logger = new Syslog("DcPrintRep", 0, IMEnv.getEnv("LOG_FACILITY"));
	/**
	 * Logs at syslog level 7; since DEBUG is true, every call is logged.
	 */
	protected void debug(String text) { if (DEBUG) m_logger.syslog(7, text); }
	
	/**
	 * Maps each printer name from the config file to its parsed argument list; it is shared by all
	 * instances and guarded by the class lock.
	 */
	private static Map<String, String[]>PRINTERMAP = new HashMap<String, String[]>();
	/**
	 * Printer names sorted alphabetically; empty when the config file is absent.
	 */
	private static String[]PRINTERS;
	private static long TIMESTAMP;
	
	static {
		readPrinterCfg(true);
	}
	
	/**
	 * Splits on spaces, treating a double-quoted run as one token: for -o "a b" -P x the result is
	 * -o, a b, -P, x.
	 */
	static private String[] parseAttribs(String attribs) {
		if (attribs == null || attribs.trim().length()==0) return new String[]{};
		attribs = attribs.trim();
		List<String> list = new ArrayList<String>();
		while (attribs.length()>0) {
			int i = attribs.indexOf(" ");
			if (attribs.startsWith("\"")) {
				attribs = attribs.substring(1);
				i = attribs.indexOf("\"");
			}
			if (i > 0) {
				list.add(attribs.substring(0,i).trim());
				attribs = attribs.substring(i+1).trim();
			} else {
				list.add(attribs.trim());
				attribs = "";
			}
		}
		return list.toArray(new String[]{});
	}

	/**
	 * Later lines with a duplicate key overwrite earlier ones. If a read error occurs, the map
	 * keeps whatever was read before it.
	 */
	private static synchronized void readPrinterCfg(boolean isForce) {
		File file = new File(IMEnv.getEnv("CONF")+"/lpprinter.cfg");
		if (file.exists()) {
			if (!isForce && TIMESTAMP == file.lastModified()) return;
			PRINTERMAP.clear();
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(file));
				for (String line = in.readLine() ; line != null ; line = in.readLine()) {
					String key;
					String value;
					// Comment lines and lines without an equals sign are skipped.
					if (line.startsWith("#")) continue;
					int i = line.indexOf("=");
					if (i < 0) continue;
					key = line.substring(0, i).trim();
					value = line.substring(i+1).trim();
					PRINTERMAP.put(key, parseAttribs(value));
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				if (in != null) try { in.close(); } catch (IOException e) {}
			}
			PRINTERS = PRINTERMAP.keySet().toArray(new String[]{});
			Arrays.sort(PRINTERS);
		} else {
			// A missing config file clears all printers, so the form shows only the print
			// checkbox.
			PRINTERMAP.clear();
			PRINTERS = new String[]{};
		}
	}

	private static synchronized String[] getPrinters() {
		readPrinterCfg(false);
		return PRINTERS;
	}

	private static synchronized String[] getPrinterOps(String printer) {
		readPrinterCfg(false);
		if (PRINTERMAP.containsKey(printer)) return PRINTERMAP.get(printer);
		return new String[]{};
	}

	
	/**
	 * The PRINTERS property holds the selected printer names separated by newlines.
	 */
	public String createParamInput(IMSession session) {
		String size = prop.getProperty("IMGSIZE");

		String text = "";
		String textnew = "";
		String printers = prop.getProperty("PRINTERS", "");
		Set<String> psel = new HashSet<String>();
		for (StringTokenizer tok = new StringTokenizer(printers, "\n"); tok.hasMoreTokens();) psel.add(tok.nextToken());
		
		if (size == null) size = "";
		// The checkbox is checked unless IMGSIZE is exactly "None".
		text = text + "</TR><TR bgcolor=\"#E0E0E0\"><TD align=right>Print images:</TD>" +
						"<TD><INPUT type=checkbox name=cPrint value=yes" +
						(size.equals("None") ? "" : " checked") + ">" +
						"</TD>\n";
		
		String[] allPrinters = getPrinters();
		if (allPrinters.length > 0) {
			boolean isDefault = printers == null || printers.trim().equals("");
			text = textnew = text + "</TR>\n<TR bgcolor=\"#E0E0E0\">\n" +
				"<TD align=right>Select printer:</TD>\n" +
				"<TD><select name=cPrinterPreset>\n";
			for (int i = 0; i < allPrinters.length; i++) {
				String p = allPrinters[i];
				// With no saved selection, only the first printer is preselected, because
				// isDefault is cleared after the first pass.
				boolean isSelected = isDefault || psel.contains(p);
				isDefault = false;
				textnew += "<option value=\"" + p + "\"" + (isSelected ? " selected" : "") + "> " + p + "\n";
			}
			textnew += "</select></td>";
			text = textnew;
		}
		return text;
	}

	public void processParamInput(Map<String,String[]> params) {
		String[] xx = params.get("cPrint");
		String[] pr = params.get("cPrinterPreset");
		// An unchecked box stores "None". A checked box removes a stored "None" but keeps any
		// other size.
		if (xx == null || (xx.length==0) || (xx[0] == null) || ("".equals(xx[0])))
			prop.setProperty("IMGSIZE", "None");
		else if ("None".equals(prop.getProperty("IMGSIZE")))
			prop.remove("IMGSIZE");

		// If no printer was submitted, the previously saved PRINTERS value is left unchanged.
		if (pr!=null && pr.length > 0) {
			String lpr = pr[0];
			for (int i=1; i<pr.length;i++) lpr += "\n" + pr[i];
			prop.setProperty("PRINTERS", lpr);
		}
	}

	public String getExtension() { return "print"; }

	public String getName() { return "Print Report"; }

	public void runAction1(IMSession session, String param1) throws IOException {
		String PRINTERS = prop.getProperty("PRINTERS");
		// Without a saved selection, the script runs once with no printer arguments.
		if (PRINTERS==null) {
			runAction1(session, param1, null);
		} else {
			for (StringTokenizer tok = new StringTokenizer(PRINTERS, "\n"); tok.hasMoreTokens();)
				runAction1(session, param1, tok.nextToken());
		}
	}

	private void runAction1(IMSession session, String param1, String printer) throws IOException {
		String[] printerops = new String[]{};
		if (printer != null) printerops = getPrinterOps(printer);
		String IMGSIZE = prop.getProperty("IMGSIZE");
		// Example: IMGSIZE "None" and arguments -P x give six slots: script, -c, cSize=None,
		// param1, -P, x.
		String[] command = new String[2+(IMGSIZE!=null ? 2 : 0)+printerops.length];
		// The child process gets only these two environment variables.
		String[] envp = new String[2];
		command[0] = IMEnv.getEnv("CASES_HOME")+"/printrep.sh";
		int i = 1; 
		if (IMGSIZE!=null) {
			command[i++] = "-c";
			command[i++] = "cSize="+IMGSIZE;
		}
		command[i++] = param1;
		for (int j = 0; j < printerops.length; j++) command[i+j] = printerops[j];
		envp[0] = "HOME=" + IMEnv.getEnv("HOME");
		envp[1] = "LOG_USER=" + user;

		debug("runAction1: command is " + Helper.array2String(command));
		Helper.runCommand(command, envp);
	}

	public String getFID() { return "APRN"; }

}
