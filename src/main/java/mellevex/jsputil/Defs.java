/*
 * Resolves which user a page acts for and which user its filters apply to, and holds one colour
 * set chosen when the class loads. The constructor tries an explicit user first, then the
 * session's registration id, then a reg_id entry in a properties file named after the client
 * address under the CONF directory. The filter user comes from the session profile when that call
 * returns a value; otherwise it falls back to the resolved user or a fixed placeholder. All colour
 * and paging fields are static, so every instance and caller sees the same values.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/*
 * Default settings that are needed in about every jsp.
 */
public class Defs {

	/**
	 * Never null once the constructor returns, because of the fallback at the end of the
	 * constructor.
	 */
	private String filterUser;
 
	/**
	 * Stays null when no user is passed, the session has no regID, and the login file is missing
	 * or lacks reg_id.
	 */
	private String user = null;
	
    public static String colWhiteText;
    public static String colBlackText;
    public static String colBodyBg;
    public static String colBodyText;
    public static String colBodyLink;
    public static String colBodyVlink;
    public static String colStudyRowBg;
    public static String colStudyRowContrast;
    public static String colStudyRowShadow;
    public static String colStudySortColumn;
    public static String colStudyHiRow;
    public static String colFilEditSelector;
    public static String colFilEditRow;
    public static String colFilEditData;
    public static String colFilEditAux;
    public static String colFieldEditRow;
    public static String colFieldEditData;
    public static String colFieldEditAux;
    public static String colPatEditRow;
    public static String colPatEditData;
    public static String colUserEditData;
    /**
     * Public and not final, so a change made anywhere applies to every page.
     */
    public static int pageSize = 20;
    public static int refresh = 300;

    // selects the colour set
    static final String look = "light";

    public String getFilterUser() {
    	return filterUser;
    }
    
    public String getUser() {
    	return user;
    }
    
	public Defs(IMSession session, String user) {

		if (null == user) {
			if (null == session.regID) {
		        // user stored per client address
		        File f = new File(IMEnv.getEnv("CONF") + "/login." + session.request.getRemoteAddr());
		        if (f.exists()) {
		            String reg_id = null;
		            // A read failure is ignored, which leaves reg_id null and user unset.
		            try {
		                FileInputStream input = new FileInputStream(f);
		                Properties prop = new Properties();
		                prop.load(input);
		                input.close();
		                reg_id = (String)prop.get("reg_id");
		            }
		            catch (IOException e) { }
		            if (reg_id != null) { // strip quotes
		                // Every double quote becomes a space before trimming, so a stored "abc"
		                // yields abc, and a"b yields a b.
		                this.user = reg_id.replace('"',' ').trim();
		            }
				}
			}
			else {
	            this.user = session.regID;
			}
		}
		else { // explicit user
            this.user = user;
		}

        // Any Throwable from the profile lookup is swallowed, so the fallback below still runs.
        try {
        	this.filterUser = session.getProfileUser();
        }
        catch (Throwable x) { }

        if (this.filterUser == null) {
        	this.filterUser =  null == this.user ? "_-_uni_-_" : this.user;
        }
		
	}
    
    static {
        // look is the constant "light", so only this branch runs when the class loads.
        if ("light".equals(look)) {
                colWhiteText = "white";
                colBlackText = "black";
                colBodyBg = "#ffffff";
                colBodyText = "#000000";
                colBodyLink = "#0000cc";
                colBodyVlink = "#0000cc";
                colStudyRowBg = "white";
                colStudyRowContrast = "#666666";
                colStudyRowShadow = "#cccccc";
                colStudySortColumn = "#d3defd";
                colStudyHiRow = "#dae8fd";
                colFilEditSelector = "#ebebeb";
                colFilEditRow = "#999999";
                colFilEditData = "#cccccc";
                colFilEditAux = "#ffffff";
                colFieldEditRow = "#999999";
                colFieldEditData = "#cccccc";
                colFieldEditAux = "#999999";
                colPatEditRow = "#999999";
                colPatEditData = "#cccccc";
                colUserEditData = "white";
        } else { // "dark"
                colWhiteText = "white";
                colBlackText = "black";
                colBodyBg = "#000000";
                colBodyText = "#ffffff";
                colBodyLink = "#99ccff";
                colBodyVlink = "#99ccff";
                colStudyRowBg = "#666666";
                colStudyRowContrast = "#666666";
                colStudyRowShadow = "#cccccc";
                colStudySortColumn = "#90acf9";
                colStudyHiRow = "#dae8fd";
                colFilEditSelector = "#ebebeb";
                colFilEditRow = "#666666";
                colFilEditData = "#999999";
                colFilEditAux = "#cccccc";
                colFieldEditRow = "#999999";
                colFieldEditData = "#666666";
                colFieldEditAux = "#000000";
                colPatEditRow = "#666666";
                colPatEditData = "#999999";
                colUserEditData = "#999999";
        }
    }

}
