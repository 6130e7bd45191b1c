/*
 * Static helpers called from JSP pages. License checks go through the session's tab bean, and
 * `hasLicense` then tests bits of the "CTFlags" session property. `ct` reads a flag file named by
 * the environment and stores a status code in the "CT" session property. The rest write shared
 * script and icon tags, or pass header and tab rendering on to a TabBean.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.jsp.JspWriter;

public class TabToolbox {

	protected final static boolean DEBUG = false;
	protected static void DEBUG(String msg) {
	}

	protected static Syslog m_logger = new Syslog("TabToolbox:", 0, IMEnv.getEnv("LOG_FACILITY"));

    public static void checkLicense(IMSession imses) throws IMException, IOException {
        imses.tabbean.checkLicense(imses, false);
    }

    public static boolean hasLicense(IMSession imses, int feature) throws IMException, IOException {
        // The license check runs before "CTFlags" is read; a non-numeric value makes parseInt
        // throw NumberFormatException.
        TabToolbox.checkLicense(imses);
        long ctflags = Integer.parseInt(imses.sessionVariables.getProperty("CTFlags"));
		// Any shared bit counts: with CTFlags 6 and feature 4, 6 & 4 = 4, so the result is true.
		return (ctflags & feature) > 0;
    }

    public static void ct(IMSession imses) {
        String CT_FLAG_FILE = IMEnv.getEnv("CT_FLAG_FILE");
        String str = IMEnv.getEnv("CERTIFICATE_GRACE_OVER");
        // The default of 5 stays when the variable is missing or not a number, because the catch
        // ignores the failure.
        int CERTIFICATE_GRACE_OVER = 5;
        try{
            CERTIFICATE_GRACE_OVER = Integer.parseInt(str);
        }catch(java.lang.Throwable t){}
        str = IMEnv.getEnv("CERTIFICATE_START_WARNING");
        int CERTIFICATE_START_WARNING = 5;
        try{
            CERTIFICATE_START_WARNING = Integer.parseInt(str);
        }catch(java.lang.Throwable t){}
        // The value is negated so it can be compared with negative counts: 5 becomes -5.
        CERTIFICATE_START_WARNING *= -1;
        if (CT_FLAG_FILE != null) {
            File f = new File(CT_FLAG_FILE);
            if (!f.exists()) {
                imses.sessionVariables.setProperty("CT", "err");
                return;
            }
            // A flag file last modified more than 72 hours ago counts as stale and gives "err".
            long mustcheck = 72*60*60*1000L;  // 72 hours
            long between = System.currentTimeMillis()-f.lastModified();
            if (between>mustcheck) {
                imses.sessionVariables.setProperty("CT", "err");
                return;
            }
            String data = Helper.readTextFile(CT_FLAG_FILE);
            // The content must be "-ct-" followed by an integer, otherwise the result is "err".
            if (data==null || !data.startsWith("-ct-")) {
                imses.sessionVariables.setProperty("CT", "err");
                return;
            }
            String remaining = data.substring(4);
            if("".equals(remaining)) {
                imses.sessionVariables.setProperty("CT", "err");
                return;
            }
            try {
                int eK = Integer.parseInt(remaining.trim());
                // With both defaults at 5: -10 or 0 gives "ok", -5 through -1 gives "we", 1
                // through 5 gives "gp", and 7 gives "over7". Each code is followed by the number.
                if (eK<CERTIFICATE_START_WARNING || eK==0)
                    imses.sessionVariables.setProperty("CT", "ok"+remaining.trim());
                else if(eK<0) {
                    imses.sessionVariables.setProperty("CT", "we"+remaining.trim());
                } else {
                    if(eK<=CERTIFICATE_GRACE_OVER)
                        imses.sessionVariables.setProperty("CT", "gp"+remaining.trim());
                    else imses.sessionVariables.setProperty("CT", "over"+String.valueOf(eK));
                }
            } catch (java.lang.Throwable t) {
                imses.sessionVariables.setProperty("CT", "err");
                return;
            }
        } else {
            // When no flag file is configured, CT is set to "-0".
            imses.sessionVariables.setProperty("CT", "-0");
        }
    }

	public static void writeIMpopup (JspWriter out) throws IOException {
		PrintWriter pw = new PrintWriter(out);
		pw.println("<script language=\"JavaScript\" src=\"/cases/imPopup.js\"></script>");
         pw.println("<link rel=\"shortcut icon\" href=\"/main/favicon.ico\" type=\"image/x-icon\">");   
	}

	/**
	 * The bean comes from the "tabbean" entry of sessionStuff; if that entry holds another type,
	 * the cast throws ClassCastException.
	 */
	public static void writeHeader(IMSession imses, String autorefresh) throws Exception {
		( (TabBean) imses.sessionStuff.get("tabbean")).writeHeader(imses, autorefresh);
	}

	public static void makeTabs(IMSession imses, TabBean tabBean, String title, String status) throws Exception {
		tabBean.makeTabs(imses, title, status);
	}

	public static void makeTabs(IMSession imses, TabBean tabBean, String title, String status, boolean hide) throws Exception {
		tabBean.makeTabs(imses, title, status, hide);
	}

}
