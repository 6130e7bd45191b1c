/*
 * Renders a JSP page's logo header, tab bar and sub-tab row, and blocks pages that the license
 * certificate or the user's rights do not allow. makeTabs first calls checkLicense, which decodes
 * the certificate into static fields, reuses them for up to an hour while the status is "ok", and
 * copies them into the session as the CT* variables. It then turns the license flags into "#n#"
 * tokens, reads a tabs text file through readTabFile into Tab and Subtab objects, and writes the
 * header, the tab cells and the sub-tab cells. The instance fields act as a cursor: readTabFile
 * fills vTabs and vSubtabs, and nextTab and takeFirstSubtab remove entries as they are drawn.
 * Static license state is shared by every instance.
 */
package mellevex.http.tabs;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.exception.IMLicenseException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.jsputil.LdapToolbox;
import mellevex.jsputil.RedirectToolbox;
import mellevex.util.Helper;
import mellevex.util.IMMessage;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.servlet.jsp.JspWriter;

public class TabBean {
    /**
     * Filled by readTabFile with eight tabs in file order; nextTab removes from the front, so the
     * vector is empty once the tab row has been drawn.
     */
    private Vector<Tab> vTabs = new Vector<Tab>();
    /**
     * Sub-tabs of the selected tab, or of the first tab when no sub-tab link matched; null until
     * readTabFile has run.
     */
    private Vector<Subtab> vSubtabs = null;
    private Tab tab = null;
    private Subtab subtab = null;
    /**
     * Set from the first word of the tabs file's global line; when true, unused tab slots are
     * drawn as plain coloured cells instead of striped ones.
     */
    private boolean bEmptyTabVisible = false;
    /**
     * OR of every tab's selected state; readTabFile uses it to fall back to the first tab's
     * sub-tabs when nothing matched.
     */
    private boolean bHasSelected = false;

    /**
     * Static, so the user-count check in makeTabs runs once per loaded class, not once per
     * request.
     */
    private static boolean bUserLimitChecked = false;
    /**
     * Epoch milliseconds before which checkLicense reuses the cached values; each full check sets
     * it one hour ahead.
     */
    private static long lLicenseCheckTime = 0;
    /**
     * Days past expiry that are still accepted, and its negative is the reminder threshold, so
     * statuses change within 5 days on either side of the expiry date.
     */
    private static final int nLicenseGrace = 5;
    private static final int nLicenseReminder = -nLicenseGrace;
    /**
     * Negative values count days left, positive values count days past expiry, and zero means the
     * certificate has no expiry date.
     */
    private static int nLicenseDays = 0;
	/**
	 * Status string sent to the session as "CT": a prefix "ok", "we", "gp" or "over" followed by a
	 * day count. The initial value does not start with "ok", so the first checkLicense call always
	 * does the full check.
	 */
	private static String strLicenseString = "over" + nLicenseGrace;
    private static int nUserCount = 0;
    private static int nDeviceCount = 0;
	private static int nStudyCount = 0;
	/**
	 * Bitmask of licensed features, stays -1 (all bits set) until a certificate of version 0 or
	 * later is decoded.
	 */
	private static int nFlags = -1;
    /**
     * Maps a page path without leading slash to the feature bit it needs; makeTabs strips the
     * first character of the request URI before the lookup.
     */
    private static Properties prLicensedPages = new Properties();
    private static String SCHEME = "light";
    private static Properties COLORS = new Properties();

    static {
		// Values are decimal bit numbers parsed in makeTabs; bit 32 is also the one
		// hasSchedulerLicense tests.
		prLicensedPages.setProperty("cd/burncd.jsp",                "8");
		prLicensedPages.setProperty("archive/index.jsp",            "4");
		prLicensedPages.setProperty("archive/rules.jsp",            "4");
		prLicensedPages.setProperty("qr/index.jsp",                 "2");
        prLicensedPages.setProperty("scheduler/orders.jsp",        "32");
        prLicensedPages.setProperty("scheduler/patients.jsp",      "32");
        prLicensedPages.setProperty("scheduler/devices.jsp",       "32");
        prLicensedPages.setProperty("scheduler/facilities.jsp",    "32");
        prLicensedPages.setProperty("scheduler/admin.jsp",         "32");
        prLicensedPages.setProperty("scheduler/insurers.jsp",      "32");
        prLicensedPages.setProperty("scheduler/logs.jsp",          "32");
        prLicensedPages.setProperty("scheduler/procedures.jsp",    "32");
        prLicensedPages.setProperty("scheduler/referrers.jsp",     "32");
        prLicensedPages.setProperty("scheduler/ICD9.jsp",          "32");
    }

    // Pages that are not available when the server runs in database-only mode.
    // The two case pages are only added when there are multiple clusters.
    private static HashSet<String> m_nonDbOnlyPages = new HashSet<String>();
    /**
     * Runs at class load; if the cluster query throws, the error is logged and the three fixed
     * pages are still added.
     */
    static
    {
        try
        {
            if (DotcomConfig.hasMultipleClusters())
            {
                m_nonDbOnlyPages.add("/cases/edit.jsp?cOrder=true");
                m_nonDbOnlyPages.add("/cases/orders.jsp");
            }
        }
        catch(IMException e)
        {
            Helper.DEBUG("TabBean", Helper.throwable2String(e));
        }

        // Entries are matched exactly against tab and sub-tab links, query string included.
        m_nonDbOnlyPages.add("/archive/rules.jsp");
        m_nonDbOnlyPages.add("/archive/dicomdir.jsp");
        m_nonDbOnlyPages.add("/billing/index.jsp");
    }
 

    /**
     * Because this constant is true, the static block below always creates m_logger, which the
     * DEBUG method depends on.
     */
    protected final static boolean DEBUG=true;
    protected static Syslog m_logger;
    static
    {
        try
	    {
            // Builds a path such as MAIN_HOME + "/deflight.prp" from SCHEME.
            FileInputStream fis = new FileInputStream(IMEnv.getEnv("MAIN_HOME")+"/def"+ SCHEME +".prp");
            COLORS.load(fis);
            fis.close();
		}
		catch(Throwable e)
		{
			// Any failure while opening or loading falls back to these four colours; entries read
			// before the failure remain.
			COLORS.setProperty("BgColor",       "#FFFFFF");
			COLORS.setProperty("SelTxtColor",   "#FFFFFF");
			COLORS.setProperty("UnselTxtColor", "#000000");
			COLORS.setProperty("UnselBgColor",  "#FFF4B3");
		}
    }
    static
    {
      if(DEBUG)
        m_logger     = new Syslog("TabBean",0,IMEnv.getEnv("LOG_FACILITY"));
    }

    /**
     * Logs at syslog level 7.
     */
    protected static void DEBUG(String s)
    {
      if(DEBUG)
        m_logger.syslog(7, s); // debug level
    }

    /**
     * Seconds per day, used to turn the certificate's expiry timestamp into a day count.
     */
    static final long secperday = 86400;
    // Modulus and exponent of the license key, as BigInteger byte arrays
    static final byte[] modulus;
    static final byte[] exponent;
    /**
     * Each character's position is its 6-bit value: 'a' is 0, '0' is 26, 'A' is 36, '+' is 62 and
     * '-' is 63.
     */
    static final String strBase64 = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+-";
    static final byte[] base64 = strBase64.getBytes();
    /**
     * Indexed by byte value; characters outside the alphabet map to -1 so checkLicense skips line
     * breaks and other filler in the certificate file.
     */
    static final int[] decode64 = new int[256];
    static {
        modulus = new byte[65]; // placeholder for the license key modulus

        exponent = new byte[] { 0x01, 0x00,
                0x01 };

        // Every slot is set to -1 first, then the 64 alphabet characters get their positions.
        for (int i=0; i<256; i++) decode64[i] = -1;
        for (int i=0; i<64; i++)  decode64[base64[i]] = i;
    }

    /**
     * Device count from the last full license check; 0 when the certificate version is below 1.
     */
    public static int getDeviceCount() { return nDeviceCount; }

    /**
     * Tests bit 32 of the cached flags; while nFlags is still -1 every bit is set, so this returns
     * true.
     */
    public static boolean hasSchedulerLicense() { return (nFlags & 32) != 0; }

    /**
     * Moves the front tab into the tab cursor; returns false once all tabs are consumed.
     */
    private boolean nextTab() {
        if (vTabs.isEmpty()) {
            return false;
        }
        tab = (Tab) vTabs.firstElement();
        vTabs.removeElementAt(0);
        return true;
    }

    /**
     * The tab accessors below return null or false when no tab is current.
     */
    private String getTabTitle() {
        if (tab == null) {
            return null;
        }
        return tab.getTitle();
    }

    private String getTabLink() {
        if (tab == null) {
            return null;
        }
        return tab.getLink();
    }

    private String getTabPriv() {
        if (tab == null) {
            return null;
        }
        return tab.getPriv();
    }

    private boolean isTabSelected() {
        if (tab == null) {
            return false;
        }
        return tab.isSelected();
    }

    private boolean isEmptyTabVisible() {
        return bEmptyTabVisible;
    }
    
    /**
     * Returns the static, process-wide flags, not a per-session value.
     */
    public int getFlags() {
        return nFlags;
    }

    /**
     * Scans priv one character at a time. A "#n#" term requires "#n#" in list, and "#!n#" requires
     * it to be absent; a failing term returns false at once. Any other character is a right letter
     * that matches if rights contains it, or if it is '*' and rights is not exactly "X". Example:
     * priv "#32#ab", list ["#32#"], rights "b" gives true; rights "c" gives false. A priv made
     * only of # terms, or an empty priv, passes.
     */
    public static boolean hasRight(String priv, String rights,
                                   List<String> list) {
        boolean rightsIsX = "X".equals(rights);
        // Null rights pass only a null priv; a null priv passes any non-null rights.
        if (rights == null) {
            return priv == null;
        }

        if (priv == null) {
            return true;
        }

        boolean foundMatch = false;
        boolean exprHasTerms = false;
		for (int pos = 0; pos < priv.length(); pos++) {
			if ( '#' == priv.charAt(pos) ) {
				// An opening '#' without a closing one makes the expression unparseable and
				// throws.
				int end =  priv.indexOf('#', pos + 1);
				if (end == -1)
					throw new RuntimeException("TabRights parsing error: TabPriv=" + priv);
				if ( '!' == priv.charAt(pos+1) ) {
					// For "#!4#", substring(pos + 2, end + 1) is "4#", and prefixing '#' rebuilds
					// "#4#" for the lookup.
					if ( -1 != list.indexOf("#" + priv.substring(pos + 2, end + 1)) )
						return false;	// license restriction
				} else {
					if ( -1 == list.indexOf(priv.substring(pos, end + 1)) )
				    	return false;	// license restriction
				}
				// Moving pos to the closing '#' lets the loop increment step past the whole term.
				pos = end;
			} else {
				exprHasTerms = true; // The expression isn't just #..#
		        char c = priv.charAt(pos);
		    	// A match does not return early, because a later # term can still deny access.
		    	if( (-1 != rights.indexOf(c)) || // rights match
				    (('*' == c) && (!rightsIsX))) // 'X' rights can't see "site adm only" pages
					foundMatch = true;   // we have to keep looking in case of restriction
			}
		}

		return (foundMatch || (!exprHasTerms));
	}

    /**
     * Inserts a blank sub-tab just before the last remaining entry, not at the end; with [B, C]
     * left the list becomes [B, blank, C]. makeTabs calls this after dropping a sub-tab the user
     * may not see, so later sub-tabs shift left and blanks collect near the end.
     */
    private void putBackEmptySubtab() {
        if (vSubtabs.isEmpty()) {
            return;
        }
        int last = vSubtabs.size() - 1;
        Subtab subtab = new Subtab("", "", null);
        vSubtabs.insertElementAt(subtab, last);
    }

    /**
     * When the list is exhausted, returns a new blank sub-tab with a null priv, so the
     * eight-column loop in makeTabs always gets a value.
     */
    private Subtab takeFirstSubtab() {
        if (vSubtabs.isEmpty()) {
            subtab = new Subtab("", "", null);
            return subtab;
        }
        subtab = (Subtab) vSubtabs.firstElement();
        vSubtabs.removeElementAt(0);
        return subtab;
    }

    /**
     * Reads the global line, then eight tab lines of the form "[priv]:title[:link]". A tab with a
     * non-empty title is followed by exactly eight sub-tab lines of the form "title:link[:priv]".
     * Spaces count as word characters and ':' is the only field separator. A tab's link is
     * replaced by the first sub-tab link the user has rights to. The tab is selected when one of
     * its sub-tab links equals selectedTabLink.
     */
    private void readTabFile(String rights, List<String> list,
                             String szFilePath, String selectedTabLink)
        throws IOException {
        FileInputStream fis = new FileInputStream(szFilePath);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        StreamTokenizer st = new StreamTokenizer(br);
        // resetSyntax makes every character ordinary, so a newline comes back as '\n', which
        // equals TT_EOL and is what the line readers test for.
        st.resetSyntax();
        st.wordChars('a', 'z');
        st.wordChars('A', 'Z');
        st.wordChars('0', '9');
        st.wordChars('.', '.');
        st.wordChars('/', '/');
        st.wordChars('_', '_');
        st.wordChars(' ', ' ');
        st.wordChars('&', '&');
        st.wordChars('*', '*');
        st.wordChars('#', '#');
        st.wordChars(';', ';');
        st.wordChars('=', '=');
        st.wordChars('?', '?');
        st.wordChars('%', '%');
        st.wordChars('!', '!');
          	
        st.ordinaryChar(':');
            
        
        // The global line has to be consumed before the first tab line.
        readGlobalParamLine(st);

        for (int i = 0; i < 8; i++) {
            boolean bTabSelected = false;
            int index=0;

            tab = readTabLine(st);
			// Reads a fixed eight sub-tab lines for each titled tab; an empty title reads none.
			for (int j = 0; !"".equals(tab.getTitle()) && j < 8; j++) {
                subtab = readSubtabLine(st);
                subtab.setSelected(selectedTabLink.equals(subtab.getLink()));
                bTabSelected |= subtab.isSelected();
                subtab.setLinkPer();

                // Only the first sub-tab the user may see sets the tab's link; index stops later
                // ones from replacing it.
                if( (index == 0) && subtab.hasRight(rights, list) ) {
                    index++;
                    tab.setLink(subtab.getLink());
				}
                tab.addSubtab(subtab);
			}
            bHasSelected |= bTabSelected;
            tab.setSelected(bTabSelected);
            if (tab.isSelected()) {
                // If several tabs contain the selected link, the last one read supplies vSubtabs.
                vSubtabs = tab.getSubtabs();
			}
            vTabs.addElement(tab);			
		}
        fis.close();
        // Clears the cursors so that nextTab and takeFirstSubtab in makeTabs start from the
        // vectors.
        tab = null;
        subtab = null;
        if (!bHasSelected) {
            // No match anywhere: the first tab's sub-tabs are shown.
            vSubtabs = ((Tab)vTabs.firstElement()).getSubtabs();
		}
	}

    /**
     * The first token is expected to be a word, and "true" enables visible empty tabs. The next
     * three tokens are discarded, for example ':', a word and the line end.
     */
    private void readGlobalParamLine(StreamTokenizer st) throws IOException {
        st.nextToken();
        if (st.sval.equals("true")) {
            bEmptyTabVisible = true;
        } else {
            bEmptyTabVisible = false;
		}
        st.nextToken();
        st.nextToken();
        st.nextToken();		 
	}

    private Tab readTabLine(StreamTokenizer st)
        throws IOException {
        String tabPriv = "";
        // A leading word is the tab's priv; the ':' after it is consumed before the title.
        if (StreamTokenizer.TT_WORD == st.nextToken()) {
            tabPriv = st.sval;
            st.nextToken();
		}
        st.nextToken();
        String tabTitle = new String(st.sval);
        String tabLink = null;
        // Any token other than the line end is the ':' before a link; the link is then read and
        // its line end consumed.
        if (StreamTokenizer.TT_EOL != st.nextToken()) {
            st.nextToken();
            tabLink = st.sval;
            st.nextToken();
		}

        return new Tab(tabPriv, tabTitle, tabLink);
	}

    /**
     * Unlike tab lines, sub-tab lines start with the title, which is trimmed because spaces are
     * word characters; the priv comes last and stays null when absent.
     */
    private Subtab readSubtabLine(StreamTokenizer st) throws IOException {
        String subPriv = null;
        String subLink = "";
        st.nextToken();
        String subTitle = st.sval.trim();
        st.nextToken();
        if (StreamTokenizer.TT_EOL != st.nextToken()) {
            subLink = st.sval;
            if (StreamTokenizer.TT_EOL != st.nextToken()) {
                st.nextToken();
                subPriv = st.sval;
                st.nextToken();
			}
		}
        return new Subtab(subTitle, subLink, subPriv);
	}

    /**
     * Static entry that writes the header without a license check and always emits the style sheet
     * link.
     */
    public static void writeIMHeader(IMSession imSess, String companyName)
        throws IOException,IMException {
        _writeHeader(imSess, companyName, true);
    }

    public void writeHeader(IMSession imSess, String companyName)
        throws IOException,IMException {
        writeHeader(imSess, companyName, false, true);
    }

    public void writeHeader(IMSession imSess, String companyName, boolean execute)
        throws IOException,IMException {
        writeHeader(imSess, companyName, execute, true);
    }

    /**
     * The license is checked before any output, so an IMLicenseException arrives before the header
     * is written; execute forces a full check.
     */
    public void writeHeader(IMSession imSess, String companyName, boolean execute, boolean isNetscape)
        throws IOException,IMException {

        checkLicense(imSess, execute);

        _writeHeader(imSess, companyName, isNetscape);
    }

    /**
     * The session flag makes the style sheet link appear once per session, however many writers
     * call this.
     */
    public static void writeStyleOnly(IMSession imSess)
        throws IOException
    {
		if (imSess.isStyleWritten)
			return;
        imSess.out.println("<LINK REL=StyleSheet HREF=\"/cases/tableStyles.css\" TYPE=\"text/css\">");
		imSess.isStyleWritten = true;
    }


    /**
     * With isNetscape the style sheet is linked; otherwise cells get an explicit valign. A
     * print-friendly request stops after that. The right-hand logo comes from
     * MAIN_DATA/<company>Logo.gif when that file exists, otherwise from /main/img with the company
     * prefix added. The banner likewise prefers a data override, then a prefixed image, then an
     * edition banner named after the short product type.
     */
    private static void _writeHeader(IMSession imSess, String companyName, boolean isNetscape)
        throws IOException,IMException {

        JspWriter out = imSess.out;
        String valign = "";

        if( isNetscape ) {
 			  writeStyleOnly(imSess);
        } else {
            valign = " valign=\"center\""; // when style-less
        }

        if ("true".equals(imSess.request.getParameter("cPrintFriendly"))) {
            return;
        }

        String data = IMEnv.getEnv("MAIN_DATA");

        String msgcenter = "MessageCenter" + companyName + IMEnv.getCompPrefix() + ".gif";
        String msgcenterNC = "MessageCenter" + companyName + ".gif";

        String image = companyName + "Logo" + IMEnv.getCompPrefix() + ".gif";
        String imageNC = companyName + "Logo" + ".gif";
        String imageLogo = "logo" + companyName + IMEnv.getCompPrefix() + ".gif";
        String imageLogoPath = "/main/img/" + imageLogo;
        String logoPath = data + "/" + imageNC;
        File logoFile = new File(logoPath);
        if(logoFile.exists())
            image = "/main/data/" + imageNC;
        else
            image = "/main/img/" + image;

        String bannerPath = data + "/" + msgcenterNC;
        File bannerFile = new File(bannerPath);
        if(bannerFile.exists())
            msgcenter = "/main/data/" + msgcenterNC;
        else {
            if(IMEnv.getCompPrefix().length() > 0) {
                msgcenter = "/main/img/" + msgcenter;
            }else {
                msgcenter = "/main/img/EditionBanner." + DicomSrvToolbox.getShortProductType() + ".gif";
            }
        }

        out.println("<TABLE border=0 cellpadding=0 cellspacing=0 width=\"100%\"><TR>");
        out.print("<TD align=\"left\"" + valign + ">");
        // The left cell always uses the /main/img "logo" image; the data-directory override
        // applies only to the right cell.
        out.print("<img src=\""+imageLogoPath+"\">");
        out.println("</TD>");
        out.print("<TD align=\"right\"" + valign + ">");
        out.print("<img src=\""+msgcenter+"\" width=\"500\" height=\"50\">");
        out.println("</TD>");
        out.print("<TD width=\"69\" align=\"right\"" + valign + ">");
        out.print("<img src=\""+image+"\" width=\"60\" height=\"60\">");
        out.println("</TD></TR></TABLE><BR>");
    }

    /**
     * Gives "length=n" and a newline, then each element followed by "<br>" and a newline;
     * {"a","b"} gives "length=2\na<br>\nb<br>\n", and null gives "null".
     */
    public static String array2String(Object[] o)
    {
        if(o == null)
            return("null");
        String s = "length=" + o.length + "\n";
        for(int i=0; i<o.length; i++)
            s += o[i] + "<br>\n";
        return(s);
    }

    /**
     * True only when a dotcom config exists and lists at least one archive server.
     */
    boolean hasArchive() {
        DotcomConfig dotCfg = IMEnv.getDotcomConfig();
        if (dotCfg == null) {
            return false;
        }
        String servers[] = dotCfg.getArchiveServers();
        if (servers == null || servers.length <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Null or empty features are always granted. Otherwise licFeature must be the decimal value of
     * a set bit in the session's CTFlags, which checkLicense has just stored. With flags 6,
     * feature "4" passes only if hasArchive is true. With flags -1 the loop does not run, because
     * 1 is greater than -1, so only "0" can pass.
     */
    public boolean hasLicense(IMSession imSess, String licFeature)
        throws IMException, IOException {
        if (licFeature == null || licFeature.length() == 0) {
            return true;
        }

        checkLicense(imSess, false);

        int flags = Integer.parseInt(imSess.sessionVariables.getProperty("CTFlags"));
        for (int t = 1; t <= flags; t *= 2) {
            if ((t & flags) != 0 && licFeature.equals("" + t)) {
                // The archiving flag (4) also requires configured archive servers.
                if (t == 4 && !hasArchive())
                    return false;
                return true;
            }
        }

        // Feature "0" is granted only when LDAP is not in use and no flag bit matched.
        return !LdapToolbox.isLdap && licFeature.equals("0");
    }
        
    /**
     * Enforces the page's license bit, builds the rights token list, reads the tabs file and
     * writes three table rows: tab tops, the selected tab's title and bottom edge, then eight
     * sub-tab cells. If the selected tab or sub-tab is denied by rights or database-only mode, it
     * throws IMGeneralException.
     */
    public void makeTabs(IMSession imSess, String selectedTabLink,
                         String companyName, boolean isNetscape)
        throws IOException,IMException,SQLException {

 		String redHost = RedirectToolbox.getReferringHost(imSess);
        // Database-only mode is read from CONF/self.rec; parent sessions take it from DotcomConfig
        // instead.
        boolean dbOnly = "Database".equals(IMEnv.getConfigProperty(IMEnv.getEnv("CONF") + "/self.rec" , "ProcessMode"));
        if(imSess.isParentSession)
            dbOnly = DotcomConfig.isParentDbOnly();

        checkLicense(imSess, false);

        // Each set bit becomes a "#n#" token, and bit 4 counts only when archive servers exist.
        // Flags 38 on a non-LDAP server with archives give ["#2#", "#4#", "#32#", "#0#"].
        int flags = Integer.parseInt(imSess.sessionVariables.getProperty("CTFlags"));
		List<String> list = new ArrayList<String>();
		for (int t = 1; t <= flags; t *= 2)
			if ( ((t & flags) > 0) && (t!=4 || hasArchive()) )
				list.add("#"+t+"#");
		if (!LdapToolbox.isLdap)
			list.add("#0#");

        String fontSize = "";
        String valign = "";

        if(isNetscape) {
            writeStyleOnly(imSess);
        }

        // Centered cells and size=2 fonts apply to the style-less layout or to sessions that
        // report Netscape.
        if( !isNetscape || imSess.isNetscape() ) {
  		valign = " valign=\"center\"";
            fontSize = " size=2";
        }

        // check the user limit once
        if(!bUserLimitChecked)
            checkUserLicense(imSess);

        // The required bits from the selected link and from the request URI are ORed. For
        // "/scheduler/orders.jsp" the lookup key is "scheduler/orders.jsp", which gives 32, so the
        // page fails unless nFlags has bit 32.
        int selectedPageV = 0;
        String selectedPageStr = prLicensedPages.getProperty(selectedTabLink);

        if(selectedPageStr != null)
            selectedPageV = Integer.parseInt(selectedPageStr);

        String URI = imSess.request.getRequestURI();
        String URIStr = prLicensedPages.getProperty(URI.substring(1));

        if(URIStr != null)
            selectedPageV |= Integer.parseInt(URIStr);

        if((nFlags & selectedPageV) != selectedPageV)
            throw new IMGeneralException("This component is not licensed",
			 "index.jsp", "No license", "/index.jsp");

		// Dedicated workspaces get the license and page checks but no header or tabs.
		if (imSess.isDedicatedWs())		// end session here for dedicated workspaces.
			return;


        JspWriter out = imSess.out;
        String home = IMEnv.getEnv("MAIN_HOME");
        String data = IMEnv.getEnv("MAIN_DATA");

        // writeHeader runs checkLicense again, which normally takes the cached path.
        writeHeader(imSess, companyName, false, isNetscape);

        if("true".equals(imSess.request.getParameter("cPrintFriendly")))
            return;

        imSess.sessionVariables.setProperty("usetabs","true");

        // Colours come from the scheme file or the built-in defaults loaded at class load.
        String BgColor = (String)COLORS.get("BgColor");
        String SelTxColor = (String)COLORS.get("SelTxtColor");
        String UnselTxColor = (String)COLORS.get("UnselTxtColor");
        // Despite the name, this is an image used as the striped cell background.
        String UnselBgColor = "../main/art/stripes2.gif";
        String spacerImage = "../cases/art/spacer.gif";

        out.println("<TABLE width=\"100%\" cellpadding=0 cellspacing=0 border=0><TR>");

        String selectedTabTitle = null; // will be remembered for usage later

        // Counts tab slots from 1 and is kept after the loop so the filler loop knows how many of
        // the eight slots remain.
        int index = 1; // number that reflects current position in tab bar[]
        try
        {
            // Tries MAIN_DATA/tabs<prefix>.txt, then MAIN_DATA/tabs.txt, then
            // MAIN_HOME/tabs<prefix>.txt, and finally MAIN_HOME/tabs.txt.
            File tabsFile = new File(data + "/tabs" + IMEnv.getCompPrefix() + ".txt");
            if(!tabsFile.exists())
                tabsFile = new File(data + "/tabs.txt");
            if(!tabsFile.exists())
                tabsFile = new File(home + "/tabs" + IMEnv.getCompPrefix() + ".txt");

            if(tabsFile.exists())
                readTabFile(imSess.regRights, list, tabsFile.getAbsolutePath(), selectedTabLink);
			else
                readTabFile(imSess.regRights, list, home + "/tabs.txt", selectedTabLink );
        }
        catch (Exception e )
        {
    	    // Read errors are shown inline, and rendering carries on with whatever tabs were read.
    	    out.print("<font  color=\"brown\">" + "!!! Tab Exception(s): <br>");
    	    out.println("Message:" + e.getMessage() + "<br></font>");
        }

        while(nextTab()) // fill visually all full tabs and keep the next subtab
        {
            boolean isTitleEmpty = getTabTitle().equals("");
            boolean hasNoRight = hasRight( getTabPriv() , imSess.regRights, list) == false;
            boolean isNonDbOnly = dbOnly && m_nonDbOnlyPages.contains(getTabLink());
            // Tabs with empty titles, denied rights or barred database-only links take no slot; if
            // such a tab is the selected one, the checks below throw instead.
            boolean skipTab = isTitleEmpty || hasNoRight || isNonDbOnly;

            if(isTabSelected() && hasNoRight)
                throw new IMGeneralException("You don't have permission to this page","index.jsp","No rights","/index.jsp");
            if(isTabSelected() && isNonDbOnly)
                throw new IMGeneralException("This feature is not available on reference servers.","index.jsp","Feature is disbaled on reference server","/index.jsp");
            if(skipTab)
                continue;

            // The selected tab draws only its top row here, as three cells (left corner, middle,
            // right corner); an unselected tab is a single cell spanning three rows and three
            // columns.
            if(isTabSelected())
            {
                selectedTabTitle = getTabTitle(); // remember the currently selected tab

                out.print("<TD bgcolor=\"" + BgColor + "\" width=8 height=10 align=\"left\" valign=\"top\" ");
                out.print("background=\"/main/art/tabtl.gif\"><IMG src=\""+ spacerImage +"\" ");
                out.println(" width=8 height=10 vspace=0 hspace=0></TD>");

                out.print("<TD bgcolor=\"#90ACF8\" height=10 align=center");
                out.print(valign);
                out.print(" background=\"/main/art/tabtm.gif\">");
                out.println("<IMG src=\""+spacerImage+"\" height=10 vspace=0 hspace=0></TD>");

                out.print("<TD bgcolor=\"" + BgColor + "\" width=8 height=10 align=\"right\" valign=\"top\" ");
                out.print("background=\"/main/art/tabtr.gif\"><IMG src=\""+ spacerImage +"\" ");
                out.println("width=8 height=10 vspace=0 hspace=0></TD>");
            }
            else
            {
                out.print("<TD rowspan=3 background=\"" + UnselBgColor + "\" align=\"center\"");
                out.print(valign);
                out.print(" colspan=3 width=1024 class=menu><A href=\"" + redHost + getTabLink() + "\">");
                out.print("<FONT"+fontSize+" color=\"" + UnselTxColor + "\">");
                out.println(getTabTitle() + "</FONT></A></TD>");
            }

            // A separator follows every tab except one in the eighth slot.
            if(index < 8) // not last full tab
            {
                out.println("<TD rowspan=3 width=8 background=\"" + UnselBgColor + "\">&nbsp;</TD>");
            }
            index++;
        }

        // skip over not existent full tabs
		// note: index value preserved
		for ( ; index <= 8; index++)
            if(isEmptyTabVisible()) {
                // Slots left after the visible tabs are filled up to eight. In the striped branch,
                // inner slots take four columns to absorb the missing separator.
                out.print("<TD rowspan=3 bgcolor=\"#90ADF8\" align=\"left\"");
                out.print(valign);
                out.print(" colspan=3 width=1024>");
                out.println("<IMG src=\""+spacerImage+"\" height=1 width=1  vspace=0 hspace=0></TD>");
            } else {
                // last empty tab
                if( index > 1 && index < 8)  // not first or last but inside
                    out.print("<TD rowspan=3 colspan=4 width=1024 background=\"" + UnselBgColor + "\">");
                else
                    out.print("<TD rowspan=3 colspan=3 width=1024 background=\"" + UnselBgColor + "\">");
                out.println("&nbsp;</TD>");
            }

        // The selected tab's three columns continue in the next two rows: its title, then its
        // bottom corners.
        out.println("</TR><TR>");

        //draw first row
        out.print("<TD bgcolor=\"" + BgColor + "\" align=\"left\" valign=\"top\" width=8 ");
        out.print("background=\"/main/art/tabcl.gif\"><IMG src=\""+spacerImage+"\" ");
        out.println("width=8 vspace=0 hspace=0></TD>");

        out.print("<TD bgcolor=\"#90ACF8\" align=center");
        out.print(valign);
        out.print(" background=\"/main/art/tabcm.gif\" width=1024 class=menu>");
        out.print("<FONT"+fontSize+" color=\"" + SelTxColor + "\">");

        out.println(selectedTabTitle + "</FONT></TD>");

        out.print("<TD bgcolor=\"" + BgColor + "\" align=\"right\" valign=\"top\" width=8 ");
        out.print("background=\"/main/art/tabcr.gif\"><IMG src=\""+ spacerImage +"\" ");
        out.println("width=8 vspace=0 hspace=0></TD>");
        out.println("</TR><TR>");

        //draw second row
        out.print("<TD bgcolor=\"" + BgColor + "\" width=8 height=4 align=\"left\" valign=\"bottom\" ");
        out.print("background=\"/main/art/tabbl.gif\"><IMG src=\""+ spacerImage +"\" ");
        out.println("width=8 height=4 vspace=0 hspace=0></TD>");

        out.print("<TD bgcolor=\"#90ACF8\" height=4 align=center");
        out.print(valign);
        out.print(" background=\"/main/art/tabcm.gif\" width=100>");
        out.println("<IMG src=\""+spacerImage+"\" height=4 vspace=0 hspace=0></TD>");

        out.print("<TD bgcolor=\"" + BgColor + "\" height=4 width=8 align=\"right\" valign=\"bottom\" ");
        out.print("background=\"/main/art/tabbr.gif\"><IMG src=\""+ spacerImage +"\" ");
        out.println("width=8 height=4 vspace=0 hspace=0></TD>");
        out.println("</TR><TR>");

        //draw subtabs
        String subTitle = null;
        // Seven cells of four columns plus one of three give 31 columns, matching eight
        // three-column tabs plus seven separators.
        for(index = 0; index < 8; index++)
        {
            String indexColspan = (index < 7 ? "4" : "3");

            out.print("<TD height=30 colspan="+ indexColspan + " width=\"12.5%\" height=20 bgcolor=\"#90ACF8\"");
            out.print(" align=\"center\"");
            out.print( valign );
            out.print(" class=menu>");

	    // get first subtab that the person has right on.
            while( true )
            {
                // Keeps taking sub-tabs until one is selected or visible. Each dropped one is
                // replaced by a blank through putBackEmptySubtab, and takeFirstSubtab returns
                // blanks once the list runs out.
                takeFirstSubtab();
				boolean hasNoRight = subtab.hasRight(imSess.regRights, list) == false;
                boolean isNonDbOnly = dbOnly && m_nonDbOnlyPages.contains(subtab.getLink());

                if( subtab.isSelected() )
                {
					if (hasNoRight)
                        throw new IMGeneralException("You don't have permission to this page","index.jsp","No rights","/index.jsp");
                    if (isNonDbOnly)
                        throw new IMGeneralException("This feature is not available on reference servers.","index.jsp","Feature is disbaled on reference server","/index.jsp");
                    break;
                }

                if( !hasNoRight && !isNonDbOnly ) {
                    break;
                }
                putBackEmptySubtab();
            }

            subTitle = subtab.getTitle();

            // Blank sub-tabs produce an empty cell.
            if(subTitle.length() == 0) {
                out.print("&nbsp;");
            }
            else if( subtab.isSelected() )   // selected tab
            {
                out.print("<A href=\"" + redHost + subtab.getLink() + "\"><FONT");
                out.print(fontSize);
                out.print(" color='" + SelTxColor + "'>");
                out.print(subTitle);
                out.print("</FONT></A>");
            } else  // unselected tab link
            {
                String link = subtab.getLink();
                if ( link.charAt(1) == '*' ) {
                    if ( imSess.regID == null ) {
                        out.println("&nbsp;</TD>");
                        continue;
                    }
                    link = "javascript:IMpopupHelp('" + redHost + "/" + link.substring(2) + "' , 'IM_Help');";
				} else {
                    link = redHost + link;
				}
                out.print("<A href=\"" + link + "\">");
                out.print("<FONT"+fontSize+" color='" + UnselTxColor + "'>");
                out.print(subTitle);
                out.print("</FONT></A>");
            }

            out.println("</TD>");
        }
        out.println("</TR></TABLE>");

        // Each message file name loses its last four characters before load, and one IMMessage
        // object is reused for every file.
        String fName[] = IMMessage.listMessageFiles();
        IMMessage mess = new IMMessage();
        for (int i=0; i<fName.length; i++) {
            mess.load(fName[i].substring(0, fName[i].length()-4));
            if (mess.shouldShow(imSess.regID, imSess.regGroup))
                out.println(mess.getMessageHTML(imSess));
        }

        // Only users whose rights contain '@' see the unregistered-server warning.
        if(imSess != null && imSess.regRights != null && imSess.regRights.indexOf("@") > -1 ) {
            if( !DicomSrvToolbox.isServerRegistered() ){
                out.println(IMMessage.getPlainMessageHTML("<h1>"+
                        "<font color=red>" +
                        "<center>" +
                        "This server is unregistered.<br>Please register it." +
                        "</center>" +
                        "</font>" +
                        "</h1>"));
            }
        }
    }

    /**
     * Defaults isNetscape to true.
     */
    public void makeTabs(IMSession imSess, String selectedTabLink,
                         String companyName)
        throws IOException,IMException,SQLException {
        makeTabs(imSess, selectedTabLink, companyName, true);
    }

    /**
     * Maps a signed byte to 0..255: -1 becomes 255 and 127 stays 127.
     */
    private int toUnsigned(byte b)
    {
    	int res;
    	if (b<0)
    		res = 256 + b;
    	else
    		res = b;
       	return res;
    }
    
    public void checkLicense(IMSession imSess, boolean bForce ) throws IMException, IOException
    {
		// checkLicense gets called a lot, but the actual database is only consulted on first
        // call after the hour-license-check time if bForce is false
		long currentTime = System.currentTimeMillis();
		// The cached path is used only while the status starts with "ok"; "we" and "gp" statuses
		// do the full check on every call.
		if (currentTime<lLicenseCheckTime && !bForce && strLicenseString.startsWith("ok")) {
			imSess.sessionVariables.setProperty("CT", strLicenseString);
			imSess.sessionVariables.setProperty("CTUserCount", String.valueOf(nUserCount));
			imSess.sessionVariables.setProperty("CTDeviceCount", String.valueOf(nDeviceCount));
			imSess.sessionVariables.setProperty("CTFlags", String.valueOf(nFlags));
			imSess.sessionVariables.setProperty("CTStudyCount", String.valueOf(nStudyCount));
			return;
		}

        // The next check time is set before the work starts, whether or not the check succeeds.
        lLicenseCheckTime = currentTime + 60*60*1000; // Set to check on the next hour.
        boolean bStudyTampering = false;
        try
        {
        	if (IMEnv.getDB() != null) {
	            // Reads the ten newest study dates and uses the fifth, so up to four future-dated
	            // studies are tolerated. With fewer than five rows the date stays "00000000".
	            PreparedStatement sql = IMEnv.getDB().prepareStatement("select THEDATE from Dcstudy " +
    	            "force index (xxDATETIME) where MAINST>=0 order by THEDATE desc limit 10");
        	    ResultSet rs = sql.executeQuery();

	            String strMostRecentDate = "00000000";

    	        // tolerate up to 4 study dates in the future. Account for different week days etc.
				if (rs.next() && rs.next() && rs.next() && rs.next() && rs.next())
					strMostRecentDate = rs.getString("THEDATE");

				if (strMostRecentDate == null)
					strMostRecentDate = "00000000";

				// thirty days ahead
				String strMin = Helper.longToDate(currentTime + 30L*24*60*60*1000);
				// four years ahead
				String strMax = Helper.longToDate(currentTime + 4L*365*24*60*60*1000); 

				// A fifth-newest date between 30 days and four years ahead, compared as strings,
				// marks possible clock tampering; it only counts when the license has an expiry.
				if (strMostRecentDate.compareTo(strMin) > 0 &&
					strMostRecentDate.compareTo(strMax) < 0  )
				{
					bStudyTampering = true;
				}
			}

        	byte  rawCert[] = new byte[64];
			byte  b64Cert[] = new byte[86];
			byte  rawIPAddress[] = new byte[4];
			byte  rawDate[] = new byte[4];
			int   i;
			int   nCertIndex = 0;
            int   b64Len = 0;
            int   r,j;
			byte  bSrc[] = new byte[512];

			// Every byte of CONF/.ct goes through decode64; bytes outside the alphabet are
			// skipped, and exactly 86 symbols must remain.
			FileInputStream fin = new FileInputStream(IMEnv.getEnv("CONF")+"/.ct");
			// decode base 64 to 64-byte cert
            while ( 0 < ( r = fin.read(bSrc) ) )
            {
				for ( j=0; j<r; j++ ) {
					final byte aByte = bSrc[j];
					if ( decode64[aByte] != -1 ) {
						b64Cert[b64Len++] = (byte)decode64[aByte];
					}
				}
			}
            fin.close();
			if (b64Len != 86)
                throw new Throwable("Illegal Length");

			byte  packedBits[] = new byte[4];
			// Packs four 6-bit symbols into three bytes, low bits first. With 86 symbols the loop
			// handles 21 groups (63 bytes) and stops at i = 84. The two remaining symbols then
			// yield the 64th byte.
			for ( i=0; i+4 < b64Len; ) {
				packedBits[0] = (byte)(b64Cert[i]);
				packedBits[1] = (byte)(b64Cert[i+1]);
				packedBits[2] = (byte)(b64Cert[i+2]);
				packedBits[3] = (byte)(b64Cert[i+3]);
				i += 4;
				rawCert[nCertIndex++] = (byte)((packedBits[0] & 0x3F) | (packedBits[1] & 0x03) << 6);
				rawCert[nCertIndex++] = (byte)(((packedBits[1] & 0x3C) >> 2) | ((packedBits[2] & 0x0F) << 4));
				rawCert[nCertIndex++] = (byte)(((packedBits[2] & 0x30) >> 4) | ((packedBits[3] & 0x3F) << 2));
			}
			if ( b64Len-i > 0 ) {
				packedBits[0] = (byte)b64Cert[i];
			}
			if ( b64Len-i > 1 ) {
				packedBits[1] = (byte)b64Cert[i+1];
				rawCert[nCertIndex++] = (byte)((packedBits[0] & 0x3F) | (packedBits[1] & 0x03) << 6);
			}
			if ( b64Len-i > 2 ) {
				packedBits[2] = (byte)b64Cert[i+2];
				rawCert[nCertIndex++] = (byte)(((packedBits[1] & 0x3C) >> 2) | ((packedBits[2] & 0x0F) << 4));
			}
			// The decrypted block must come from exactly 64 bytes.
			if (nCertIndex != 64)
				throw new Throwable("Illegal Certificate Length");

	        // decrypt the 64-byte cert
            BigInteger ModulusBytes = new BigInteger(modulus);
            BigInteger ExponentBytes = new BigInteger(exponent);

            // Uses the Bouncy Castle provider, registered under the name "BC", for both the cipher
            // and the key factory.
            Cipher cipher = Cipher.getInstance("RSA","BC");
            KeyFactory keyf = KeyFactory.getInstance("RSA", "BC");
            PrivateKey key = keyf.generatePrivate(new RSAPrivateKeySpec(ModulusBytes , ExponentBytes));

            cipher.init(Cipher.DECRYPT_MODE, key);

            byte bCipherText[] = cipher.doFinal(rawCert);

			char vCertificateCipher[] = new char[3];
            int nCertificateVersion, nOffset;

			vCertificateCipher[0] = (char) bCipherText[23];
			vCertificateCipher[1] = (char) bCipherText[24];
			vCertificateCipher[2] = (char) bCipherText[25];

			// The marker at bytes 23-25 or 58-60 decides the layout. "pbo" gives offset 11 with
			// the version byte at 26, "pbl" gives offset 46 and version -1, and anything else
			// gives offset 55 and version -2. All later fields are read relative to the offset.
			if (vCertificateCipher[0] == 'p' && vCertificateCipher[1] == 'b' && vCertificateCipher[2] == 'o') {
				nOffset = 11;
				nCertificateVersion = bCipherText[26];
			} else {
				vCertificateCipher[0] = (char)bCipherText[58];
				vCertificateCipher[1] = (char)bCipherText[59];
				vCertificateCipher[2] = (char)bCipherText[60];
				if (vCertificateCipher[0] == 'p' && vCertificateCipher[1] == 'b' && vCertificateCipher[2] == 'l') {
					nOffset = 46;
					nCertificateVersion = -1;
				} else {
					nOffset = 55;
					nCertificateVersion = -2;
				}
			}

            rawIPAddress[0] = bCipherText[nOffset + 0];
            rawIPAddress[1] = bCipherText[nOffset + 1];
            rawIPAddress[2] = bCipherText[nOffset + 2];
            rawIPAddress[3] = bCipherText[nOffset + 3];
			// the certificate is bound to this host's IP address; a zero last byte matches any host
			InetAddress packedLocalIP = InetAddress.getLocalHost();
			byte[] localIP = packedLocalIP.getAddress();
			for (i = 0; i< localIP.length; i++) {
				if ((localIP[i] != rawIPAddress[i])
					&&
					!(i == 3 && rawIPAddress[i] == 0x00)) {
                    throw new Throwable("IP Address doesn't match");
				}
			}

            rawDate[0] = bCipherText[nOffset + 4];
            rawDate[1] = bCipherText[nOffset + 5];
            rawDate[2] = bCipherText[nOffset + 6];
            rawDate[3] = bCipherText[nOffset + 7];

			long dwLongDate = 0;
			String strLicenseDays = "0";
			// The four bytes are little-endian, so rawDate[3] is most significant; {1,0,0,0} is 1.
			// The result is compared with Unix seconds.
			for (i = 3; i >= 0; i--) {
			    dwLongDate *= 256;
			    dwLongDate += (long)toUnsigned(rawDate[i]);
			}
			if ( dwLongDate != 0) {
				long datetoday2 = (System.currentTimeMillis()/1000);

				if ( datetoday2 > dwLongDate ) { // expired license
					// Partial days round up: a license that expired one second ago counts as 1
					// day. More than 5 days fails.
					int daysexpired = (int) ((datetoday2-dwLongDate)/secperday + 1);
					strLicenseDays = String.valueOf(daysexpired);
					if (daysexpired > 5)
						throw new Throwable("License Expired: " + daysexpired + "<BR>");
					nLicenseDays = daysexpired;
				} else {
					// For example, 10 days and 3 hours left gives 11, stored as -11 and "-11".
					int daysleft = (int) ((dwLongDate-datetoday2)/secperday + 1);
					strLicenseDays = "-" + String.valueOf(daysleft);
					nLicenseDays = -daysleft;
				}
             } else {
			    // A zero date means no expiry: status "ok-0" and nLicenseDays 0.
			    strLicenseDays = "-0";
			    nLicenseDays = 0;
            }
			nUserCount = 0;
			// Version -2 has no user count. Versions -1 to 1 read 32 bits from offset+8..11, and
			// version 2 and later read 16 bits from offset+8..9, all little-endian.
			if (nCertificateVersion >= -1) {
	            if (nCertificateVersion >= 2) {
	                nUserCount = 0;
				} else {
				    nUserCount = toUnsigned(bCipherText[nOffset + 11]);
				    nUserCount = 256*nUserCount + toUnsigned(bCipherText[nOffset + 10]);
				}
				nUserCount = 256*nUserCount + toUnsigned(bCipherText[nOffset + 9]);
				nUserCount = 256*nUserCount + toUnsigned(bCipherText[nOffset + 8]);
			}
			nDeviceCount = 0;
            if (nCertificateVersion >= 1) {
	            nDeviceCount = toUnsigned(bCipherText[nOffset + 19]);
			}
			nFlags = -1;
            // Flags are 24 bits little-endian from offset+16..18; version 0 also gets bit 0x10,
            // and versions below 0 keep -1.
            if (nCertificateVersion >= 0) {
				nFlags = toUnsigned(bCipherText[nOffset + 18]);
				nFlags = 256*nFlags + toUnsigned(bCipherText[nOffset + 17]);
				nFlags = 256*nFlags + toUnsigned(bCipherText[nOffset + 16]);
				if (nCertificateVersion < 1)
					nFlags |= 0x10;
			}
			nStudyCount = 0;
			if (nCertificateVersion >= 3) {
				nStudyCount = toUnsigned(bCipherText[nOffset + 23]);
				nStudyCount = 256*nStudyCount + toUnsigned(bCipherText[nOffset + 22]);
				nStudyCount = 256*nStudyCount + toUnsigned(bCipherText[nOffset + 21]);
				nStudyCount = 256*nStudyCount + toUnsigned(bCipherText[nOffset + 20]);
			}

			// With an expiry set, time tampering fails the check. With 1 to 5 days left the status
			// is "we-N", and up to 5 days past expiry it is "gpN". Otherwise it is "ok" plus the
			// day string, so 3 days left gives "we-3", 2 days expired gives "gp2" and 30 days left
			// gives "ok-30".
			if ( (nLicenseDays != 0) && bStudyTampering) {
				throw new Throwable("Illegal Time Tampering");
			} else if (nLicenseDays >= nLicenseReminder && nLicenseDays != 0) { // expires within 5 days or in the grace period
				if (nLicenseDays < 0) {
					strLicenseString = "we" + strLicenseDays;
				} else {
					if (nLicenseDays <= nLicenseGrace)	{
						strLicenseString = "gp" + strLicenseDays;
					} else {
						strLicenseString = "over" + String.valueOf(nLicenseDays);
					}
				}
			} else {
				strLicenseString = "ok" + strLicenseDays;
			}

			imSess.sessionVariables.setProperty("CT", strLicenseString);
			imSess.sessionVariables.setProperty("CTUserCount", String.valueOf(nUserCount));
			imSess.sessionVariables.setProperty("CTDeviceCount", String.valueOf(nDeviceCount));
			imSess.sessionVariables.setProperty("CTFlags", String.valueOf(nFlags));
			imSess.sessionVariables.setProperty("CTStudyCount", String.valueOf(nStudyCount));
		} catch (Throwable e)
        {
            // Every failure is logged and rethrown as IMLicenseException; a missing .ct file gets
            // a short message instead of the full exception text.
            Helper.DEBUG("TabBean.checkLicense", Helper.throwable2String(e));
            String msg = e.toString();
            if ( e instanceof FileNotFoundException && msg.indexOf(".ct") > 0 )
            	msg = "FileNotFoundException: License file not found.";
            throw new IMLicenseException(msg);
        }
    }

    /**
     * Forces a full license check, then compares the licensed user count with the rows in Access.
     * It only logs and writes to the DRWATSON error file; the page is not blocked. A license
     * failure propagates before the flag is set, so the check repeats on the next makeTabs.
     */
    private void checkUserLicense(IMSession imSess)
        throws IMException, IOException
	{
        checkLicense(imSess, true);

		int c = Integer.MAX_VALUE;
		int i;
        try
        {
            i = Integer.parseInt(imSess.sessionVariables.getProperty("CTUserCount"));

		    Statement st = IMEnv.getDB().createStatement();
		    ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM Access");
		    rs.next();
		    c = Integer.parseInt(rs.getString("COUNT(*)"));
		}
		catch (Throwable e)
		{
			// A failed query or count parse sets i to 0, which like a licensed count of 0 skips
			// the comparison.
			i = 0;
		}

	    // Example: 10 licensed users and 12 Access rows trigger the warning; 12 licensed and 10
	    // rows do not.
	    if ( (i != 0) && (i < c) )
	    {
	        // more users than licensed
	        Syslog drwll = new Syslog("drwatson", 0, IMEnv.getEnv("LOG_FACILITY"));
	        drwll.syslog(3, "User Limit Exceeded!");


		    String	drFile = IMEnv.getEnv("DRWATSON_ERROR_FILE");
    	    File   drErrFile = new File(drFile);
	        // Creates the error file if it is missing, otherwise appends the line.
	        if( !drErrFile.exists() )
	        {
	       	    Helper.writeTextFile(drFile , "User Limit Exceeded!\n");
			}
			else
		    {
    			FileOutputStream fos = new FileOutputStream (drFile, true);
			    String s = "User Limit Exceeded!\n";
		        fos.write(s.getBytes());
			    fos.close();
			}
		}
		bUserLimitChecked = true;
	}
}
