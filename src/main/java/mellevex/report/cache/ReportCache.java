/*
 * Resolves and caches parsed report templates per user registration ID, with separate maps for
 * viewing and editing plus one shared fallback system report. Viewing picks a template from the
 * request or the user's settings file and falls back to the system report when the resolved file
 * does not exist. Editing and forced refresh both work on a file under the user's data directory.
 * Each map holds one element per user, which is replaced whenever the requested file name differs
 * from the cached one.
 */
package mellevex.report.cache;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.report.ReportPart;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ReportCache {
    /**
     * Keyed by registration ID; each entry holds only the most recently requested file for that
     * user.
     */
    private static Map USER_EDIT_CACHE = Collections.synchronizedMap(new HashMap());
    private static Map USER_VIEW_CACHE = Collections.synchronizedMap(new HashMap());
    /**
     * Created lazily the first time a resolved template file is missing, then returned to every
     * user who hits that case.
     */
    private static ReportCacheElement SYSTEM_REPORT;
    
    /**
     * Gates DEBUG(), whose messages go to syslog at level 7.
     */
    protected static final boolean DEBUG = true;
    protected static Syslog m_logger =
        new Syslog("ReportCache", 0,IMEnv.getEnv("LOG_FACILITY"));
    protected static void DEBUG(String msg) {
          if(DEBUG) m_logger.syslog(7, msg);
    }

    public static ReportPart getSystemReport(IMSession imSession) throws Exception {
    	String regID = imSession.regID;
    	if(imSession.request != null) {
    		String tmp1 = imSession.request.getParameter("cActingUser");
    		// The acting-user parameter replaces the session's own ID only when mayActFor allows
    		// it, so every path and cache key below uses that user.
    		if (tmp1 != null && tmp1.length() > 0 && imSession.mayActFor(tmp1)) {
    			regID = tmp1;
    		}
    	}
        String userDefault = IMProperties.readValueFromFile(IMEnv.getEnv("USERS_DATA")+"/"+regID+"/settings.cfg", "template");
        String template = imSession.request.getParameter("cTemplate");
        String preview = imSession.request.getParameter("cPreview");
        
        DEBUG("userDefault:"+userDefault+" cTemplate:"+template+" cPreview:"+preview);
        // A request template overrides the settings default unless it contains "..", e.g.
        // cTemplate=monthly resolves to REPORT_TEMPLATE/monthly.xml.
        if (template  != null && template.length() > 0 && template.indexOf("..") < 0) {
            userDefault = template;
        }
        if(!userDefault.endsWith(".xml")) {
        	userDefault += ".xml";
        }
        String userReportFileName = IMEnv.getEnv("REPORT_TEMPLATE")+"/"+userDefault;
        // Preview ignores the chosen template and reads the user's temporary report_tmp.xml
        // instead.
        if (   "true".equals(preview)) {
            userReportFileName = IMEnv.getEnv("USERS_DATA")+"/"+regID+"/report_tmp.xml";
        }  
        if(!(new File(userReportFileName)).exists()) {
            DEBUG("File "+userReportFileName + " does not exist!");
            if(SYSTEM_REPORT == null) {
                SYSTEM_REPORT = new SystemReportCacheElement();
            }
            return SYSTEM_REPORT.getContent();
        }
        UserReportCacheElement retVal = (UserReportCacheElement)USER_VIEW_CACHE.get(regID);
        // Rebuilds the element when the file changed, e.g. a user switching from a.xml to b.xml
        // gets a fresh load.
        if(retVal == null || (!userReportFileName.equals(retVal.getFileName()))) {
            retVal = new UserReportCacheElement(userReportFileName, true);
            USER_VIEW_CACHE.put(regID, retVal);
        }
        return retVal.getContent();
    }
    public static ReportPart getUserReport(IMSession imSession, String userReportFileName) throws Exception {
        String regID = imSession.regID;
        userReportFileName = IMEnv.getEnv("USERS_DATA")+"/"+imSession.regID+"/"+userReportFileName;
        
        ReportCacheElement retVal = (ReportCacheElement)USER_EDIT_CACHE.get(regID);
        if(retVal == null || (!retVal.getFileName().equals(userReportFileName))) {
            retVal = new UserReportCacheElement(userReportFileName, false);
            USER_EDIT_CACHE.put(regID, retVal);
        }
        return retVal.getContent();
    }
    
    /**
     * Unlike getUserReport, this reloads a matching cached element in place via update() rather
     * than reusing it as is, and creates a new element otherwise.
     */
    public static void forceUpdate(IMSession imSession, String userReportFileName) throws Exception {
        String regID = imSession.regID;
        userReportFileName = IMEnv.getEnv("USERS_DATA")+"/"+imSession.regID+"/"+userReportFileName;
        
        ReportCacheElement retVal = (ReportCacheElement)USER_EDIT_CACHE.get(regID);
        if(retVal != null && retVal.getFileName().equals(userReportFileName)) {
            retVal.update();
        } else {
            retVal = new UserReportCacheElement(userReportFileName, false);
            USER_EDIT_CACHE.put(regID, retVal);
        }
    }
}
