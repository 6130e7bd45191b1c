/*
 * Frees disk space by deleting old studies when the disk usage figures call for it. runCommand
 * reads limits from the environment, limit.conf and daily.rec, then parseDiskInfo turns the
 * VAR/disk_info file into a map from section to filesystem to Properties, and the totals over the
 * DATA filesystems are summed from it. If the amount to reclaim comes out positive, studies that
 * are in no folder and older than the purge limit are deleted oldest first, each one cleared by
 * isStudyDeletable.sh, until the sizes measured with du reach that amount. The check-space script
 * runs afterwards only if at least one deletion succeeded.
 */
package mellevex.util;

import mellevex.dcprocessing.StudyRemover;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class MakeSpaceTask extends IMScript 
{
	/**
	 * These names serve both as section keys in the map parseDiskInfo returns and as property keys
	 * inside each filesystem's Properties.
	 */
	public static final String CACHE="CACHE";
	public static final String PROCESSED="PROCESSED";
	public static final String DATA="DATA";
	public static final String TOTAL="TOTAL";
	public static final String USED="USED";
	public static final String MYUSED="MYUSED";
	public static final String FREE="FREE";

	
	/**
	 * Lines are split on newlines, and StringTokenizer skips empty lines. A header line "CACHE:",
	 * "PROCESSED:" or "DATA:" must match exactly and clears the current filesystem. "FS=" starts a
	 * filesystem within that section, and later key=value lines fill its Properties. Any other
	 * line without '=', a value before a section or FS, a non-numeric value or an unknown key
	 * throws IMException with the line number.
	 */
	public static Map<String,Map<String,Properties>> parseDiskInfo() throws IMException
	{
   		String sFileName = IMEnv.getEnv("VAR")+"/disk_info";
		String sDiskInfo = Helper.readTextFile(sFileName);
   		Map<String,Map<String,Properties>> ret = new HashMap<String,Map<String,Properties>>();
   		StringTokenizer st=new StringTokenizer( sDiskInfo ,"\n");	    	
		int lineNumber = 0;
		String sFs = null;
		String sSection = null;
   		while (st.hasMoreTokens()) {
	    	String nextToken = st.nextToken();
	    	Properties p;
	    	lineNumber ++;
	    	if (nextToken.indexOf('=') == -1) {
	    		if (nextToken.equals("CACHE:")) { 
	    			sFs = null;
	    			sSection = CACHE; 
				} 
	    		else if (nextToken.equals("PROCESSED:")) { 
	    			sFs = null;
	    			sSection = PROCESSED; 
				} 
	    		else if (nextToken.equals("DATA:")) { 
	    			sFs = null;
	    			sSection = DATA; 
				} 
	    		else { 
	    			throw new IMException("It seems that " + sFileName + " contains corrupted data (line #" + lineNumber + ")"); 
				}
	    		// A section header that appears again keeps the filesystems already collected
	    		// under it rather than starting afresh.
	    		if (!ret.containsKey(sSection)) {
	    			ret.put(sSection, new HashMap<String,Properties>());
	    		}
	    	} else {
	    		if (sSection==null) {
	    			throw new IMException("It seems that " + sFileName + " contains corrupted data (line #" + lineNumber + ")");
	    		}
	    		Map<String,Properties> data = ret.get(sSection);
	    		if (nextToken.startsWith("FS=")) {
	    			sFs = nextToken.substring("FS=".length());
	    		} else if (sFs == null) {
	    			throw new IMException("It seems that " + sFileName + " contains corrupted data (line #" + lineNumber + ")");
	    		} else {
	    			// Properties are created on the first value line, so an FS= line followed by
	    			// no values leaves no entry for that filesystem.
	    			if (!data.containsKey(sFs)) {
	        			data.put(sFs, new Properties());
	        		}
        			p = data.get(sFs);
	    			if (nextToken.startsWith("TOTAL=")) { 
	    				String v = nextToken.substring("TOTAL=".length());
	    				try {
		    				// Parsed only to reject non-numeric text; the original string is what
		    				// gets stored, and a repeated TOTAL overwrites the earlier one.
		    				long dummy = Long.parseLong(v);
		    				p.setProperty(TOTAL, v);
	    				} catch (NumberFormatException ex) {
	    					throw new IMException("It seems that " + sFileName + " contains corrupted data (line #" + lineNumber + ")");
	    				}
	    			} else if (nextToken.startsWith("USED=")) { 
	    				String v = nextToken.substring("USED=".length());
	    				try {
		    				long dummy = Long.parseLong(v);
		    				p.setProperty(USED, v);
	    				} catch (NumberFormatException ex) {
	    					throw new IMException("It seems that " + sFileName + " contains corrupted data (line #" + lineNumber + ")");
	    				}
	    			} else if (nextToken.startsWith("MYUSED=")) { 
	    				String v = nextToken.substring("MYUSED=".length());
	    				long dummy = 0;
	    				try {
		    				dummy = Long.parseLong(v);
	    				} catch (NumberFormatException ex) {
	    					throw new IMException("It seems that " + sFileName + " contains corrupted data (line #" + lineNumber + ")");
	    				}
	    				// Unlike the other keys, MYUSED accumulates: lines MYUSED=300 and
	    				// MYUSED=200 under the same FS store 500.
	    				if (p.containsKey(MYUSED)) {
	    					dummy += Long.parseLong(p.getProperty(MYUSED));
	    				}
	    				p.setProperty(MYUSED, ""+dummy);
	    			} else if (nextToken.startsWith("FREE=")) { 
	    				String v = nextToken.substring("FREE=".length());
	    				try {
		    				long dummy = Long.parseLong(v);
		    				p.setProperty(FREE, v);
	    				} catch (NumberFormatException ex) {
	    					throw new IMException("It seems that " + sFileName + " contains corrupted data (line #" + lineNumber + ")");
	    				}
	    			} else { 
	    				throw new IMException("Unknown property in " + sFileName + " at line #" + lineNumber); 
	    			}
	    		}
	    	}
    	}
   		return ret;
	}
	/**
	 * A missing key makes parseInt get null, which throws NumberFormatException; that and any
	 * non-integer text yield 0.
	 */
	private int getIntValue(Properties p, String key)
	{
		int ret = 0;
		try {
			ret = Integer.parseInt(p.getProperty(key));
		} catch (Throwable ex) {}
		return ret;
	}
	/**
	 * du -Lks follows symbolic links and prints the total in kilobytes as "size<TAB>path", so the
	 * text before the tab is the size. A null or empty name, a failed command or unparsable output
	 * all give 0.
	 */
	private int getDirectorySize(String dirname)
	{
		if (dirname == null || dirname.length() == 0) {
			return 0;
		}
		int ret = 0;
		try {
			String sDirSize = Helper.runCommandEx(new String[] {"du", "-Lks", dirname}, null).getOutput();
			ret = Integer.parseInt(sDirSize.substring(0, sDirSize.indexOf("\t")));
		} catch (Throwable ex) {}
		return ret;
	}
	private int getStudyDataSize(String studyUID)
	{
		String dirname = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyUID);
		return getDirectorySize(dirname);
	}
	private int getStudyProcessedSize(String studyUID)
	{
		String dirname = RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, studyUID);
		return getDirectorySize(dirname);
	}
	/**
	 * Any exception from the removal is reported as false, so the caller counts no freed space for
	 * that study.
	 */
	private boolean deleteStudy(String studyUID)
	{
		boolean ret = false;
		try {
			ret = StudyRemover.removeStudy(studyUID, null, null, false);
		} catch (Throwable ex) {
		}
		return ret;
	}
	
	//
	// IMScript parts
	//
	@Override
	protected boolean parseArguments(String[] args, Properties p) 
    { 
    	// No arguments are needed; everything comes from the environment and configuration files.
    	return true;
    }
	@Override
	protected int runCommand(Properties p, int logLevel) 
	{
		Syslog l = new Syslog("MakeSpaceTask", 0, IMEnv.getEnv("LOG_FACILITY"));
		//
		// 1. Check for quota in limit.conf
		//
		IMProperties limit = new IMProperties();
		// Properties.setProperty throws NullPointerException on a null value, so an unset
		// environment variable is skipped here. The values are seeded before limit.conf is read
		// into the same object.
		try {
			limit.setProperty("SAFETY_FREE_LIMIT", IMEnv.getEnv("SAFETY_FREE_LIMIT"));
			limit.setProperty("MINIMAL_CACHE_SIZE", IMEnv.getEnv("MINIMAL_CACHE_SIZE"));
		} catch (Throwable ex) {}
		limit.recRead(IMEnv.getEnv("CONF")+ "/"+"limit.conf");		
		if ("true".equals(limit.getProperty("NO_DELETE"))) return 0;
		int safeFreeLimit = getIntValue(limit, "SAFETY_FREE_LIMIT");
		int minimalCacheSize = getIntValue(limit, "MINIMAL_CACHE_SIZE");
		long purgeDays = 7;
		try {
			purgeDays = Long.parseLong(IMProperties.readValueFromFile(IMEnv.getEnv("CONF") + "/" + "daily.rec", "PurgeLimit"));
		} catch (Throwable ex) {}
		// If either limit is missing or unparsable, both are reset together: safety 10, cache 15.
		if (safeFreeLimit == 0 || minimalCacheSize == 0) {
			safeFreeLimit = 10;
			minimalCacheSize = 15;
		}
		//
		// 2. Process disk info
		//
		Map<String,Map<String,Properties>> diskInfo = null;
		try {
			diskInfo = parseDiskInfo();
		} catch (IMException ex) {
			l.syslog(3, ex.getMessage());
			return 1;
		}
		long totalSize = 0;
		long totalFree = 0;
		long totalMyUsed = 0;
		Map<String,Properties> dataDiskInfo = diskInfo.get(DATA);
		Map<String,Properties> cacheDiskInfo = diskInfo.get(CACHE);
		for (String d: dataDiskInfo.keySet()) {
			Properties dp = dataDiskInfo.get(d);
			totalSize += Long.parseLong(dp.getProperty(TOTAL));
			totalFree += Long.parseLong(dp.getProperty(FREE));
    		if (cacheDiskInfo.containsKey(d)) {
    			totalMyUsed += Long.parseLong(cacheDiskInfo.get(d).getProperty(MYUSED));
    		}
    	}
		// Integer division happens before multiplying: with totalSize 1000000 and limits 10 and
		// 15, this is 10000 * 25 = 250000, while a totalSize of 150 gives 1 * 25 = 25.
		long permittedUsedSize = totalSize / 100 * (safeFreeLimit + minimalCacheSize);
		long usedSize = totalMyUsed + totalFree;
		long servingSize = permittedUsedSize - usedSize;
		// A non-positive result means there is nothing to reclaim, and the run ends with exit code
		// 0.
		if (servingSize <= 0) {
			l.syslog(6,"Nothing to do");
			return 0;
		}
		//
		// 3. Delete the oldest studies that are not kept in a folder
		//
		Properties results = new Properties();
	    ResultSet rs;
	    PreparedStatement ps;
	    TreeSet<String> treeStyiuids = new TreeSet<String>();
		int freed = 0;
		try {
		    // Any study with a row in some folder is kept, even if its other rows have an empty
		    // FOLDER and turn up in the deletion query.
		    ps = IMEnv.getDB().prepareStatement("select distinct STYIUID from " + IMEnv.getEnv("STUDYTBL") + " where FOLDER<>''");
		    try {
		    rs = ps.executeQuery();
		    while(rs.next()) {
		    	treeStyiuids.add(rs.getString("STYIUID"));
		    }
		    rs.close();
		    } finally {
		    	ps.close();
		    }
		} catch (SQLException ex) {
			ex.printStackTrace();
			return 1;
		}
		// With the default 7 days the cutoff is 7 * 86400000 = 604800000 ms before now. It is
		// compared as a string with concat(RCVDATE,RCVTIME), so the comparison relies on
		// longToDateTime producing the same layout.
		String date_time = 
    		Helper.longToDateTime(System.currentTimeMillis()-(purgeDays * 24 * 60 * 60 * 1000));
		boolean okExit = false;
		try {
			ps = IMEnv.getDB().prepareStatement("select STYIUID,PNAME,RCVDATE,RCVTIME from " + IMEnv.getEnv("STUDYTBL")+ 
    			" where FOLDER='' and MAINST >= 0 AND concat(RCVDATE,RCVTIME)<'"+date_time+"' order by RCVDATE,RCVTIME");
			try {
			rs = ps.executeQuery();
		    String styiuid, pname;
		    // Rows come oldest first, and the loop stops as soon as the freed total reaches
		    // servingSize, so at most one study beyond that point is deleted.
		    while(freed < servingSize && rs.next()) {
		    	styiuid = rs.getString("STYIUID");
		    	if (treeStyiuids.contains(styiuid)) continue;
		    	if (results.getProperty(styiuid)!=null)  continue;
		    	RunCommandResult res = 
		    		Helper.runCommandEx(
		    				new String[] {IMEnv.getEnv("CASES_HOME") + "/isStudyDeletable.sh", "-f","-s", styiuid},
		    				new String[] {"HOME="+IMEnv.getEnv("HOME")});
		    	// A study is removed only when the script exits with 0 and prints exactly "None"
		    	// or "Directory".
		    	if (0 == res.getExitCode() && ("None".equals(res.getOutput()) || "Directory".equals(res.getOutput()))) { // Remove it
					pname = rs.getString("PNAME");
					// Sizes are measured before the deletion because the directories are gone
					// afterwards.
					int processedSize = getStudyProcessedSize(styiuid);
					int dataSize = getStudyDataSize(styiuid);
					l.syslog(6, "Delete study: " + styiuid + " " + pname);
					if (deleteStudy(styiuid)) {
						// Only successful deletions count toward freed, so failures let the loop
						// go on to the next candidate.
						freed += dataSize + processedSize;
						okExit = true;
					}
		    	}
		    }
		    rs.close();
			} finally {
				ps.close();
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			return 1;
		}
		if (okExit) {
			Helper.runCommand(IMEnv.getEnv("CASES_HOME") + "/chackspace.sh");
		}
    	return 0;
	}

}
