package mellevex.imsession;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMContextException;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.http.tabs.TabBean;
import mellevex.jsputil.LocalIp;
import mellevex.jsputil.LogForm;
import mellevex.jsputil.PluginToolbox;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.MultipartRequest;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/** Session handler for MelleVex servlets and html-pages.

 Handles Cookies, Authorisation and organises general session stuff.
 */
public class IMSession
{
    /** value of Property if a behaviour is not enabled */
    private static final String DISABLED = "null";
    /** if set, a user may have several active sessions; read from self.rec */
    private static boolean bAllowMultipleUser = false;
    /** user ID of emergency user */
    public static final String EMERGENCYUSER = "@support";
    /** sessionVariables parameter to tell a CtrlServlet to use Tabs */
    public static final String USETABS = "usetabs";
    /** the request wrapper, created by regOK */
    public IMRequest imRequest = null;
    /** the MultipartRequest object, tricky but efficient */
    private MultipartRequest mpRequest = null;
    /** Its alright - i mean, its the request */
    public HttpServletRequest request = null;
    /** Its even better - its the response of the request */
    public HttpServletResponse response = null;
    /** this is used by some HTML pages to return text to the HTTP client */
    public JspWriter out = null;
    /** Properties from LDAP authentication */
    public Properties ldapResult = null;
    /** COOKIE Values as Properties */
    public Properties COOKIE = null;
    /** Protected access definitions */
    public Properties secProp = null;
    /** registered user as result from authentication */
    public String regID = null;

    private String profID = null;
    /** name of user, for what timeoutMessage was set, or null */
    public String timeoutID = null;
    /** name of user, in case of expired session */
    public String prevUserID = null;
    /** User group or null */
    public String regGroup = null;
    /** User rights or null */
    public String regRights = null;
    /** user IP as result from authentication */
    public String regIP = null;
    /** if sign on is needed, this is set to the next destination */
    public String regDest = null;
    /** host name of the server, without port */
    public String http_server = null;
    /** http://host[:http_port] */
    public String http_host = null;
    /** https://host[:https_port] */
    public String https_host = null;
    /** either http_host or https_host depending on secure */
    public String httpx_host = null;
    /** http_host for MSIE, else httpx_host */
    public String httpn_host = null;
    /** User Agent header if present */
    public String userAgent = null;

 	/** If this session is running secured - intranet or internet */

    public boolean bSecure = false;

    /** All Objects wrappered in a session */
    public Map<String, Object> sessionStuff;

    /** configuration hash by Controller Servlet
     * its called long, but its built as Properties ..
     * Note: This is also used for some controller relevant
     * parameters like "usetabs"
     */
    public Properties sessionVariables;


    /** (special) flag used by local commandline servlet */
    public boolean bRegNotNeeded = false;

    /** if set, regOK redirects to the https port in secure mode */
    public boolean bCheckHttpsAndRedirect;
    /** typical 80 */
    public String httpPort;
    /** typical 443 */
    public String httpsPort;
    /** reference to the instance of class TabBean  */
    public TabBean tabbean;
    /** is session from internet explorer browser */
    public boolean bIsMSIE;
    /** User Agent - copied from request object */
    public String ua;
    /** the Cookie - which really is identical to Sid (only user Agents dont understand Cookie) */
    public String regCookie;
    /** the sessionid of the session saved in the DB or null */
    public String _sid;

	public boolean isStyleWritten = false;

    static {
        bAllowMultipleUser = false;
        IMProperties selfProps = new IMProperties();
        selfProps.recRead(IMEnv.getEnv("CONF") + "self.rec");
        bAllowMultipleUser = "true".equals(selfProps.getProperty("AllowMultipleUser"));
    }



    public void setMpRequest(MultipartRequest mpRequest)
    {
        this.mpRequest = mpRequest;
    }


    public MultipartRequest getMpRequest() throws IOException
    {
        if(mpRequest==null) mpRequest = new MultipartRequest(this, IMEnv.getEnv("TMP"));

        return mpRequest;
    }


    /** reconstruct real URL with queryString and appended Context Properties,
     * converting \n into |
     */
    public String getDescribingURLString()
    {
        String url = request.getRequestURL() + "?" + request.getQueryString();

        if(imRequest.m_context != null && IMRequest.isSafeContextName(imRequest.m_context))
        {
            IMProperties contextProps = new IMProperties();
            contextProps.recRead(imRequest.getContextFileName(imRequest.m_context));
            url += " => " + Helper.props2String(contextProps);
        }

        return Helper.replace(url, "\n", " | ");
    }


    /** set not cacheable headers in HTTP */
    public void setNonCacheable()
    {
        response.setHeader("pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache, must-revalidate");

        // an expiry date in the past, so the page is always expired
        response.setHeader("Expiry-Date", "Friday, 31-Dec-70 23:59:59 GMT");
    }



    /** constructor
     * @param request an instance of HttpServletRequest
     * @param response an instance of HttpServletResponse
     * @param out an instance of JspWriter
     */
    public IMSession(HttpServletRequest request, HttpServletResponse response, JspWriter out)
    {
        this.request = request;
        this.response = response;
        this.out = out;

        // --- cookies
        COOKIE = new Properties();
        Cookie[] CookieArray = request.getCookies();
        if (CookieArray != null)
            for (int i = 0; i < CookieArray.length; i++)
                COOKIE.put(CookieArray[i].getName(), CookieArray[i].getValue());
        //
        Helper.DEBUG("IMSession", "COOKIE="+Helper.toString(COOKIE));

        // first determine secure mode ..
        setIpAndSecure();

        // --- http stuff
        httpPort = IMEnv.getEnv("HTTP_PORT");
        httpsPort = IMEnv.getEnv("HTTPS_PORT");
        // in case of not set ..
        if(null==httpPort) httpPort = "80";
        if(null==httpsPort) httpsPort = "443";
        //
        String thisPort = String.valueOf(request.getServerPort());
        boolean bOnSecurePort = httpsPort.equals(thisPort);
        //
        http_server = request.getHeader("host");
        if(http_server!=null)
        {
            int iCount = http_server.indexOf(':');
            if(iCount != -1) http_server = http_server.substring(0,iCount);
        }
        else http_server = request.getServerName();
        //
        String httpPortStr = (httpPort.equals("80")) ? "" : ":" + httpPort;
        String httpsPortStr = (httpsPort.equals("443")) ? "" : ":" + httpsPort;
        http_host = "http://" + http_server + httpPortStr;
        https_host = "https://" + http_server + httpsPortStr;
        httpx_host = (bSecure || bOnSecurePort) ? https_host : http_host;

        // set "user-agent"
        userAgent = request.getHeader("user-agent");
        ua = userAgent;
        // MSIE gets the plain http host for server objects
        bIsMSIE = (ua!=null && ua.indexOf("MSIE")!=-1);
        httpn_host = (bIsMSIE) ? http_host : httpx_host;
        bCheckHttpsAndRedirect = true;
        // wrap session stuff, if not wrappered already
        if (sessionStuff == null)
            sessionStuff = new Hashtable<>();
        tabbean = new TabBean();
        sessionStuff.put("tabbean", tabbean);
        // wrap sessions variables, if not wrappered already
        if (sessionVariables == null) sessionVariables = new Properties();

        // check for viewerclient
        isDedWs = (
            COOKIE.containsKey("viewerclient") ||
            COOKIE.containsKey("vieweragent") ||
            this.request.getHeader("ViewerClient") != null ||
            this.request.getHeader("ViewerAgent") != null ||
            this.request.getParameter("ViewerAgent") != null);

        if(isDedWs)
        {
            // we have to check, if this IP is really registered as "our" workstation

            // check registered viewers
            try {
               Statement st = IMEnv.getDB().createStatement();
               ResultSet res = st.executeQuery(
               "select HOST from "+IMEnv.getEnv("TARGETTBL")+" where TYPE='W' AND HOST='"+
               request.getRemoteAddr()+"'"
               );
               isDedWs = res.first();
               st.close();

            } catch (SQLException e) {
               isDedWs = false;
               Helper.DEBUG("IMSession", Helper.throwable2String(e));
            }

        } // if isDedWs


        if (isDedWs)
        {
            // get Cookie or set to prevent infinite loop
            if (!COOKIE.containsKey("viewerclient") && this.request.getParameter("ViewerClient")!=null)
            {
               String viewerclient = this.request.getParameter("ViewerClient");
               COOKIE.setProperty("viewerclient", viewerclient);
               Cookie c = new Cookie("viewerclient", viewerclient);
               c.setPath("/");
               this.response.addCookie(c);

            } // if viewerclient not set in Cookie

            // get Cookie or set to prevent infinite loop
            if (!COOKIE.containsKey("vieweragent") && this.request.getParameter("ViewerAgent")!=null)
            {
               String vieweragent = this.request.getParameter("ViewerAgent");
               COOKIE.setProperty("vieweragent", vieweragent);
               Cookie c = new Cookie("vieweragent", vieweragent);
               c.setPath("/");
               this.response.addCookie(c);

            } // if vieweragent not set in Cookie

        } // if isDedWs
        else
        {
        	// check if request object came from Viewer
        	String viewerClient = request.getParameter("viewerClient");
        	if(viewerClient==null || viewerClient.length()==0) {
        		// if viewerClient is not already in request object it could be already in sessionTbl
        		// (for example if a viewer tries to save some annotations)
	   			String tmp = COOKIE.getProperty("sessionid");
	   			try {
	    			Statement stmt = IMEnv.getDB().createStatement();
                    ResultSet rsetSess = stmt.executeQuery("select WSID from "
            						+IMEnv.getEnv("SESSIONTBL")+" where SID='"
            						+(tmp == null ? null : Helper.sqlEncode(tmp))+"'"
			                                );
                    if(rsetSess.first())
                        viewerClient = rsetSess.getString("WSID");
	        	} catch (SQLException e) {
	                Helper.DEBUG("IMSession", Helper.throwable2String(e));
            	}
        	}
         if(viewerClient!=null && viewerClient.length()>0 ) {
        		int pos = viewerClient.lastIndexOf("[");
        		if(pos>0) {
        			viewerClient = viewerClient.substring(0,pos);
        			pos = viewerClient.indexOf("@");
        			if(pos>-1) {
        				String ae = viewerClient.substring(pos+1);
	        			try {
	    					Statement st = IMEnv.getDB().createStatement();
	                    	ResultSet res = st.executeQuery("select ID from " +
	                    					IMEnv.getEnv("TARGETTBL") + " where type='V' AND AE='"+Helper.sqlEncode(ae)+"'"
			                                    );
	                        if (res.first() ) {
	                        	viewerID = res.getString("ID");
	                        	viewerAE = ae;
	  		      			isViewer = true;
	  		    		}
	        			} catch (SQLException e) {
	                                Helper.DEBUG("IMSession", Helper.throwable2String(e));
	                        }
	        		}
        		} // end if pos>0
        	} // end if viewerClient

        } // end else isDedWs

        if(this.request.getParameter("sessionid")!=null)
        {
           String sid = this.request.getParameter("sessionid");
           COOKIE.setProperty("sessionid", sid);
           Cookie c = new Cookie("sessionid", sid);
           c.setPath("/");
           this.response.addCookie(c);
        } // if sessionid in request

    }


    /** constructor without WWW Server environment
     * it should only be used for command line access or mobile control
     */
    public IMSession()
    {
        // defaults for the security settings
        secProp = new Properties();
        secProp.put("optSecure", "\"On\"");
        secProp.put("optTimeout", "\"15\"");

        // overridden by security.rec, if present
        try {
            File friendly = new File(IMEnv.getEnv("CONF")+"/security.rec");
            if(friendly.exists()) {
                FileInputStream fin = new FileInputStream(friendly);
                secProp.load(fin); fin.close();
            }
        } catch (IOException e) { /* ignored, defaults stay */ }

        bSecure = false;
        // all other stuff stays null ..
    }



    /** separated declaration
     @return peer IP either regAddr or from proxy information
     */
    private String getPeerIP()
    {
        String ipAddr;
        String proxyTag = request.getHeader("x-forwarded-for");
        if(proxyTag == null)
           ipAddr = request.getRemoteAddr();
        else if(Helper.containsOnly(proxyTag, "0..9."))
           ipAddr = proxyTag;
        else {
            // can contain several IPs separated by comma
            // take the first one that is not in 10. or 192.168.
            StringTokenizer strTok = new StringTokenizer(proxyTag, ",");
            do {
                if(!strTok.hasMoreTokens()) { ipAddr = request.getRemoteAddr(); break; }
                ipAddr = strTok.nextToken().trim();
            } while(ipAddr.startsWith("10.") || ipAddr.startsWith("192.168."));
        }
        return ipAddr;
    }



    private void setIpAndSecure()
    {
        // for convenience save IP adr under more convenient variable name
        regIP = getPeerIP();
        // bSecure is set if IP is not local
        // get Variables (from cached session conf file/properties)
        secProp = IMEnv.getConfigProperties(IMEnv.SECURITY_REC);

        if (IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optSecure", "Off").equals("Auto")) {
            // if a secureIPs-File exists check only these entries
            String fname = IMEnv.getEnv("CONF")+"/secureIPs.cfg";
            if (new File(fname).exists())
                bSecure = !LocalIp.isLocal(regIP, fname);
            else
                bSecure = !LocalIp.isLocal(regIP);
        } else {
            bSecure = IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optSecure", "Off").equals("On");
        }
    }



    /** determine, which user this session serves */
    public String getProfileUser()
    {
        if(profID!=null)
            return(profID);

        if(regID != null && !regID.startsWith("@")) profID = regID;
        else profID = "@system";
        return(profID);
    }



    /** Ask remote host for user running under given FrontEnd SESSION
     * @param cFeSession is frontend SESSION-id, from which this session originated
     * @return user ID or null (in case of error or security)
     */
    String getUserIDFromParent(String cFeSession)
    {
        try {
            String parentHost = Dotcom.getParentHost(IMEnv.getEnv("TARGETTBL"));
            if (parentHost == null) return null;

            String result = Dotcom.proxyURL(this, parentHost, "/dotcom/getuserid.jsp?cSessionid="+cFeSession, false, false).trim();
            if (!result.startsWith("USERID=")) return null;
            result = result.substring(7);
            if ("".equals(result)) return null;
            return result;
        } catch (Throwable e)
        {
            return null;
        }
    }



    /** user is successfully signed on
     * @exception SQLException
     */
    public void loginUser(String regID, String sessionID) throws SQLException
    {
        boolean bNewSession = false;
        if (sessionID != null)
        {
            _sid = sessionID;
            bNewSession = sessionID.startsWith("P");
        }
        else
        {
            if (_sid == null)
            {
                _sid = genSID();
                bNewSession = true;
            }
        }
        if (bNewSession)
        {
            // session was not determined by cookies
            boolean bNoCookie = (null != userAgent && -1 != userAgent.indexOf("PracticeBuilder"));
            // write cookie, table is updated below
            setSessionCookie(_sid, bNoCookie);
        }

        String viewerClient = COOKIE.getProperty("viewerclient");
        loginUser(regID, _sid, regIP, viewerClient, allowMultipleUser());
    }

    /** login user, do not change ws information
     * (this is used for parent child operation mode)
     * @return session id
     * @exception SQLException
     */
    public static String singleSignon(String regID, String regIP) throws SQLException
    {
        // generate a sesion id manually
        String sid = genSID();
        // login trough master table method
        loginUser(regID, sid, regIP, null, false);
        return(sid);
    }


    /**
     * loginUser - loginUserOrViewer
     * This method sets the appropriate entries into the SessionTable
     * @param regID the username to associate with the session in the
     *        session table
     * @param sid the sid cookie associated with this session in the browser.
     * @param ipAddr the IP address of the regID user signing on.
     * @param viewerClient workstation id, ipAddr is used if null
     * @param bAllowMultipleUser If FALSE, other active sessions of this user
     *        are signed off.
     * @exception SQLException
     */
    public static void loginUser(String regID, String sid, String ipAddr, String viewerClient, boolean bAllowMultipleUser) throws SQLException
    {
        String sessTable = IMEnv.getEnv("SESSIONTBL");
        // without viewer client, WSID is filled with the IP address of the request
        if (viewerClient == null) viewerClient = ipAddr;
        Syslog oLogDb = new Syslog("IMSession", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
        String sNow = Helper.getTimeDate();

        //create statement
        Statement stmt = IMEnv.getDB().createStatement();
        ResultSet rset = stmt.executeQuery(
                                "SELECT USERID,SIGNSTAT from " +sessTable+ " WHERE SID='" + sid + "'");
        if (rset.next() ) {
            if ( rset.getString("SIGNSTAT").charAt(0) == 'Y') {
                passiveSession(sid,  (rset.getString("USERID").equals(regID) ? "Relogin" : "UserChanging"),
                               sNow, stmt, oLogDb);
            }
        }

        // if bAllowMultipleUser = TRUE, then allow this user to be on twice
        Statement stmtUser = IMEnv.getDB().createStatement();
        rset = stmtUser.executeQuery(
                                        "SELECT SIGNSTAT,IPADDR,SID from " +sessTable+
                                        " WHERE USERID='" + regID +
                                        "' AND SIGNSTAT in ('T','Y','N')");
        while(rset.next() )
        {
            String sessId = rset.getString("SID");
            if ( sessId.equals(sid) )  continue;

            // regID ist jetzt zweimal logged in - Machen wir doch das beste daraus
            if ((rset.getString("SIGNSTAT").charAt(0) == 'Y') && !bAllowMultipleUser && !EMERGENCYUSER.equals(regID))
                passiveSession(sessId, "Relogin", sNow, null, oLogDb);


            // remove other sessions from the same IP
            if ( ipAddr.equals(rset.getString("IPADDR")) ) {
                stmt.executeUpdate("DELETE FROM " + sessTable + " WHERE SID='" + sessId + "'");
            }
        }
        stmtUser.close();
        // Hint: be aware of the possibility that multiple instances that are named @... are signed on
        stmt.executeUpdate("REPLACE INTO " + sessTable +
                 " SET USERID='" + regID + "', SIGNSTAT='Y', IPADDR='" + ipAddr +
                 "', WSID='" +Helper.sqlEncode(viewerClient) +
                 "', SID='" + sid + "', LASTSEEN='" + sNow + "', SIGNON='" + sNow + "'");
        oLogDb.syslog(6,"INFO OTHER signon " +regID+ " - - - - - - - - - - - -");
        stmt.close();
    } // loginUser



    /** put sessionID in Cookie and, if asked, also in an IMSet-Cookie header
     * @param sid SessionID
     * @param bRewrite if true, the cookie is also sent as IMSet-Cookie header
     */
    public void setSessionCookie(String sid, boolean bRewrite)
    {
        if(bRewrite) response.setHeader("IMSet-Cookie", "sessionid =" + sid + "; path=/");
        Cookie oCook = new Cookie("sessionid", sid);
        oCook.setPath("/");
        response.addCookie(oCook);
    }


    /** special flag for extra protected servlets
     * (make this more extensible some time) */
    public boolean isStatic()
    {
        return("@support".equals(regID));
    }



    /** create IMRequest instance and check invalid context */
    public void createIMRequest(boolean bCheckContext) throws IMContextException
    {
        // save some important properties in a structural manner
        imRequest = new IMRequest(this, bCheckContext);
        if(bCheckContext) imRequest.checkContext();
    }



    /** overload of regOK(boolean bCheckContext) with true
     */
    public boolean regOK() throws IOException, IMException, SQLException
    {
        return(regOK(true));
    }


    /** main authentification method
     * it also creates the IMRequest instance
     * @param bCheckContext flag if a missing context should result into context exception
     * @return true in case of user is verified OK
     * @exception IOException
     * @exception IMException
     * @exception SQLException

     */
    public boolean regOK(boolean bCheckContext) throws IOException, IMException, SQLException
    {
        if(bCheckHttpsAndRedirect)
        {
            // we need a variable for redir URL, in any case exist or not
            String cRedir = null;

            if(bSecure && !httpsPort.equals(String.valueOf(request.getServerPort())))
            {
                // switch from http: to secure by https:
                cRedir = https_host + request.getRequestURI();

            } // if https

            // no redirect for getpbs requests
            if(cRedir != null && -1 == request.getRequestURI().indexOf("getpbs"))
            {
                String cQuery = request.getQueryString();
                // if we have a query, append it
                if(cQuery != null) cRedir += "?"+cQuery;
                try { response.sendRedirect(cRedir); } catch (IOException e) {}
                // no solution in case of error ..
                return(false);
            } // if $cRedir
        } // in case of https redirect

        // if Cookie is missing, display error and return to home (Browser)
        regCookie = COOKIE.getProperty("sessionid");
        _sid = COOKIE.getProperty("sessionid");

        if ("true".equals(request.getParameter("r_setc")) && _sid == null) {
            out.println("<HTML><HEAD><TITLE>Cookies are disabled</TITLE></HEAD>");
            out.println("<BODY BGCOLOR=\"#ffffff\"><BR><BR><CENTER>");
            out.println("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"60%\">");
            out.print("<TR><TD background=\"../cases/art/fieldblock.gif\" bgcolor=#cccccc ");
            out.println("nowrap height=18 valign=middle> <FONT size=2 color=black> Error");
            out.println("</TD></TR><TR>");
            out.println("<TD bgcolor=white align=center><TABLE width=\"95%\" border=0><TR><TD><BR><FONT COLOR=#FF0000>");
            out.println("For authenticating user sessions "+IMEnv.getEnv("PRODUCT_NAME")+" requires support for \"cookies\". Cookies are probably disabled in your browser.");
            out.println("Check your settings or contact your IS support.");
            out.println("</FONT><BR><BR></TD></TR></TABLE></TD></TR><TR>");
            out.println("<TD align=right bgcolor=#cccccc> <BR>");
            out.println("<A href=\"javascript:self.history.back();\"><IMG SRC=\"../cases/art/back.gif\" BORDER=no></A>");
            out.println("<BR></TD></TR><TR>");
            out.print("<TD background=\"../cases/art/fieldblock.gif\" bgcolor=\"#cccccc\" height=18>");
            out.print("<IMG src=\"../cases/art/spacer.gif\">");
            out.println("</TD></TR></TABLE></CENTER></BODY></HTML>");
            return false;
        } // end if cookie disabled

        // get this user's IP
        regIP = getPeerIP();
        String cFeSession = request.getParameter("ParentSession");
        if (cFeSession == null && _sid != null && _sid.startsWith("P")) cFeSession = _sid.substring(1);
        if (cFeSession != null)
        {
            String cParentID = getUserIDFromParent(cFeSession);
            if (cParentID != null)
            {
                // do a virtual authentication
                loginUser(cParentID, "P" + cFeSession);
                regCookie = "P" + cFeSession;
            }
        }
        isParentSession = _sid != null && _sid.startsWith("P");
        String BUTTON = null;
        //get a DB connection
        Statement stmt = IMEnv.getDB().createStatement();
        ResultSet rset = null;
        try {

        // without required registration, the emergency user is taken from the request
        String cRegUser = request.getParameter("reg_user");
        if (bRegNotNeeded && "@support".equals(cRegUser)) regID = cRegUser;

        String cReason = null;
        try {
        // -------- (0)  non valid session ---------------------------
        if (null == _sid) {
            throw new IMException("nosession");
        }
        // -------- (1)  if session, check by Cookies ---------------------------
        rset = stmt.executeQuery("SELECT * FROM " + IMEnv.getEnv("SESSIONTBL") + " WHERE SID='" + Helper.sqlEncode(_sid) + "'");
        if (!rset.next()) {
            throw new IMException("nosession (" + _sid + " missing from table)");
        }
            String cStatus = rset.getString("SIGNSTAT");
            char cSignStat = cStatus.charAt(0);
            String cTime2Test = rset.getString("LASTSEEN");

            String cUserID = rset.getString("USERID");

            switch (cSignStat) {

            case 'P': // -------- (2)  PreFetch Session ---------------------------
                // this is a PreFetch Session (not yet user)
                regID = cUserID;
                if ("".equals(regID)) regID = null;
                stmt.executeUpdate("UPDATE " + IMEnv.getEnv("SESSIONTBL") +
                                   " SET LASTSEEN='" + Helper.getTimeDate() + "' WHERE SID='" + _sid + "'");
                regRights = "O";
                break;

            case 'S': // -------- (3)  System Session ---------------------------
                Helper.DEBUG("IMSession.regOK", "looks like a system session");
                // system sessions are only accepted from the server itself
                // (without x-forwarded-for, regIP is the connection's own address)
                if (request.getHeader("x-forwarded-for") == null && ("127.0.0.1".equals(regIP) || regIP.equals(IMEnv.getEnv("SERVERIP")))) {
                    regID = cUserID;
                    regRights = IMTypeur.fullRight();
                    break;
                }
                throw new IMException("hacking");

            case 'Y': // -------- (4)  Regular -------------------------
                // regular session, go on with normal procedures

                long iTimeOut = 60 * 1000 * Integer.parseInt(IMEnv.getConfigProperty(IMEnv.SECURITY_REC,"optTimeout", "60"));
                // a timeout of 0 means the session never expires
                long lTimeOut = 0L;
                if(0L != iTimeOut) lTimeOut = System.currentTimeMillis() - iTimeOut;
                String testtime = Helper.longToDateTimeSeparated(lTimeOut);

                if (testtime.compareTo(cTime2Test) < 0) {
                    regID = cUserID;
                    rset.close();
                    rset = stmt.executeQuery(
                               "SELECT RIGHTS,AGROUP FROM " + IMEnv.getEnv("ACCESSTBL") + " WHERE ID='"+cUserID+"'");
                    if(rset.next()) {
                        regRights = rset.getString("RIGHTS");
                        regGroup = rset.getString("AGROUP");
                    } else if(isStatic()) regRights = "X";

                    if(request.getParameter("r_no_refresh")==null) {
                        // update LASTSEEN and also wsid in session table
                        String cViewerClient = COOKIE.getProperty("viewerclient");
                                String cWsid = "";
                        if(cViewerClient != null)
                            cWsid = "', WSID='" +Helper.sqlEncode(cViewerClient);
                        stmt.executeUpdate("UPDATE " + IMEnv.getEnv("SESSIONTBL") +
                                        " SET LASTSEEN='" + Helper.getTimeDate() + cWsid + "' WHERE SID='" + _sid + "'");
                    } // if r_no_refresh
                    break;
                }
                passiveSession(_sid, "Timeout", null, stmt, null);
            // no break here

            case 'T':
                // .. and show status message
                BUTTON = "Session expired after " + IMEnv.getConfigProperty(IMEnv.SECURITY_REC,"optTimeout", "60") +
                         " minutes idle time.<BR>Please relogin.";
                cReason = "timeout";
            // no break here

            case 'N':
                // remember the previous user, so it can be re-used
                prevUserID = cUserID;
                timeoutID = prevUserID;
                if (cReason == null) cReason = "signedoff";
                throw new IMException(cReason);

            default:
                // other states are accepted as they are
                break;

            } // switch on SignStat
        }
        // ----------- table does not exist or entry on cookie disappeared
        catch (IMException e) {
            Helper.DEBUG("IMSession", "cought "+Helper.toString(e));
        if ("true".equals(request.getParameter("cPreFetch")))
        {
            // Create PreFetch Session to deliver cookie
            _sid = genSID();
            setSessionCookie(_sid, true);
            String cTableName = IMEnv.getEnv("SESSIONTBL");
            // we try to locate the user by WSID, then by IPADDR, else nobody
            String cWsid = COOKIE.getProperty("viewerclient");
            if (cWsid == null) cWsid = regIP;
            String regIp = Helper.sqlEncode(regIP);
            String cPrevUser = "";
            // searching for 'dead' session works also when there is no viewerclient
            // (just with the risk of similiar IPs in DHCP net)
            rset = stmt.executeQuery("SELECT USERID FROM " + cTableName + " WHERE WSID='"+Helper.sqlEncode(cWsid)+"' AND SIGNSTAT IN ('T','Y','N') order by LASTSEEN desc");
            if (rset.next()) cPrevUser = rset.getString("USERID");
            else
            {
              rset.close();
              rset = stmt.executeQuery("SELECT USERID FROM " + cTableName + " WHERE IPADDR='"+regIp+"' AND SIGNSTAT IN ('T','Y','N') order by LASTSEEN desc");
              if (rset.next()) cPrevUser = rset.getString("USERID");
            }
            rset.close();
            // avoid multiple PreFetch entries by deleting old ones with same User and same IP
            stmt.executeUpdate("DELETE FROM "+cTableName+" WHERE SIGNSTAT='P' AND USERID='"+cPrevUser+"' AND IPADDR='"+regIp+"'");
            String cTime = Helper.getTimeDate();
            stmt.executeUpdate("REPLACE INTO " + cTableName +
                                " SET USERID='" + cPrevUser + "', SIGNSTAT='P', IPADDR='" + regIp +
                                "', WSID='" +Helper.sqlEncode(cWsid) +
                                "', SID='" + _sid + "', SIGNON='" + cTime +
                                "', SIGNOFF='', LASTSEEN='" + cTime + "'");
            createIMRequest(bCheckContext);
            return(true);
        }
        else
        {
        if ( null != request.getParameter("cTestFriendly") )
        {
            // read list of IP address from $CONF/testStation.cfg
            String cTestStations = null;
            if ( null == (cTestStations = Helper.readTextFile(IMEnv.getEnv("CONF")+"/testStation.cfg")) ) return(false);
            if ( -1 == ("\n" + cTestStations + "\n").indexOf("\n" + regIP + "\n") ) return(false);

            String cUserID = null;
            rset = stmt.executeQuery("SELECT USERID FROM "+IMEnv.getEnv("SESSIONTBL")+" WHERE IPADDR='" + regIP + "' AND SIGNSTAT<>'P' order by LASTSEEN desc");
            if ( rset.next() ) cUserID = rset.getString("USERID");
            rset.close();
            if ( null == cUserID ) cUserID = "Mr._Admin";

            regID = cUserID;
            regRights = IMTypeur.fullRight();
        }
        else if( "127.0.0.1".equals(regIP) && request.getHeader("x-forwarded-for") == null )
        {
            // local request: setting system and rights full
            regID = "system";
            regRights = IMTypeur.fullRight();
        }
        else if (regID == null)
        {
            if(!bRegNotNeeded)
            {
                // automatic data updates get no login form
                if("true".equals(request.getParameter("cUpdateData"))) return(false);
                response.setHeader("IMAuthentication", e.getMessage());

                if (null == regDest) {
                    String cQueryString = request.getQueryString();
                    regDest = httpx_host + request.getRequestURI() + (null == cQueryString ? "" : ("?" + cQueryString));
                }
                if (null == BUTTON) {
                    BUTTON = "Please sign on";
                }
                // write the login form
                LogForm.writeLogForm(this, BUTTON, regDest);

                out.println("<!--" + Helper.replace(e.getMessage() + " " + Helper.request2String2(request) + " " + Helper.props2String(COOKIE), ">", "&gt;") + "-->");
                return false;
            } // if(!bRegNotNeeded)
            else
                response.setHeader("IMAuthenticationInfo", e.getMessage());
        } // if regID == null
        }
        } // end catch

        createIMRequest(bCheckContext);
        return(true);
        } finally {
            stmt.close();
        }
    } // end regOK



    /** special Method for CmdLineServlet, timeout session by setting SIGNSTAT
     * @param sid Session Id
     * @param reason 'Timeout' or anything else; only the first character 'T' marks a timeout
     * @param NowDateTime sign off time, current time if null
     * @param stmt statement to use, a new one if null
     * @param log syslog to use, a new one if null
     * @return true in case of Success
     */
    public static boolean passiveSession (String sid, String reason,
                                         String NowDateTime, Statement stmt, Syslog log)
    {
        if (sid == null) return false;
        if (reason == null) return false;
        if (NowDateTime == null ) NowDateTime = Helper.getTimeDate();
        if (stmt == null) {
            try {
                stmt = IMEnv.getDB().createStatement();
            } catch (Throwable t) {
                return false;
            }
        }
        try {
            ResultSet rset = stmt.executeQuery("SELECT USERID FROM " +IMEnv.getEnv("SESSIONTBL")+
                                             " WHERE SID='" + sid + "'");
            if ( !rset.next() ) return(false);

            String cUserID = rset.getString("USERID");
            String cSignStat = (reason.charAt(0)=='T' ? "T" : "N");
            stmt.executeUpdate("UPDATE " +IMEnv.getEnv("SESSIONTBL")+
                              " SET SIGNSTAT='" +cSignStat+ "', SIGNOFF='" + NowDateTime + "', OTHERS='" +reason+ "'" +
                              " WHERE SID='" +sid+ "'");
            // an additional log entry
            if (log == null)
                log = new Syslog("IMSession", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
            log.syslog(6,"INFO OTHER signoff " +cUserID+ " - - - - - - - - - - - " +reason);
        }
        catch (Throwable t) { return(false); }
        return(true);
    }

    private boolean allowMultipleUser()
    {
        return(bAllowMultipleUser);
    }


    /** true if this session may act for the given user (the request's cActingUser): only an
     *  administrator may, and only for a user whose folder lies within USERS_DATA */
    public boolean mayActFor(String userID)
    {
        return regRights != null && regRights.indexOf('A') != -1 && PluginToolbox.isInUsersData(userID);
    }

    /** makes the session ids unguessable */
    private static final SecureRandom SID_RANDOM = new SecureRandom();

    private static String genSID()
    {
        return(String.valueOf(System.currentTimeMillis()) + String.valueOf(Helper.getCounter())
               + String.valueOf(SID_RANDOM.nextLong() & Long.MAX_VALUE));
    }

    /** flag if this client does wants to use the dedicated workstation - in old days, the Viewer */
    boolean isDedWs;
    /** flag if this client is registered in the targetTbl */
    boolean isViewer = false;
    /** ID of the viewer, from targetTbl, always NULL if not registered viewer*/
    String viewerID = null;
    /** AE Title of the viewer, from targetTbl, always NULL if not registered viewer*/
    String viewerAE = null;
    /** true if the session id comes from a parent session */
    public boolean isParentSession = false;

    /** get method for isDedWs */
    public boolean isDedicatedWs()
    {
        return(isDedWs);
    }

    /** get method for isViewer */
    public boolean isRegisteredViewer()
    {
        return(isViewer);
    }

    /** returns viewerID, ONLY valid if isViewer is true else NULL
     */
    public String getViewerID()
    {
        return(viewerID);
    }

    /** returns viewerAE, ONLY valid if isViewer is true else NULL
     */
    public String getViewerAE()
    {
        return(viewerAE);
    }

    /** return "unique" identifier of any frontends that are recognised
     * @return IP address, registered viewer ID or null of frontend
     */
    public String getClientID()
    {
        String cResult = null;
        if(isDedicatedWs())
            cResult = request.getRemoteAddr();
        else if(isRegisteredViewer())
            cResult = getViewerID().toUpperCase();
        return cResult;
    }



    /** test user agent substring
     * @return true if the user agent contains the given string
     */
    public boolean isAgent(String agent)
    {
        return(userAgent != null && userAgent.indexOf(agent) != -1);
    }

    /** test user agent substring - browser id
     * @return true if the user agent contains Mozilla
     */
    public boolean isMozillaType()
    {
        return(isAgent("Mozilla"));
    }


    /** test user agent substring - browser id
     * @return true if the user agent contains Mozilla more than once
     */
    public boolean isMozilla() {
    	// some clients send Mozilla twice, e.g.
    	//  ...    Mozilla/4.0 (compatible; MSIE 5.5; Windows 98) Mozilla/4.0 PracticeBuilder/1.0

    	if(!isMozillaType()) return(false);
    	return(userAgent.indexOf("Mozilla")!=userAgent.lastIndexOf("Mozilla"));
    } // isMozilla()

    /** test user agent substring - browser id
     * @return true if the browser in use is Opera
     */
    public boolean isOpera()
    {
        return(isAgent("Opera"));
    }

    /** test user agent substring - browser id
     * @return true if the browser in use is FIREBIRD
     */
    public boolean isFirebird()
    {
        return(isAgent("Firebird"));
    }

    /** test user agent substring - browser id
     * @return true if the browser in use is lynx
     */
    public boolean isLynx()
    {
        return(isAgent("Lynx"));
    }

    /** test user agent substring - browser id
     * @return true if the browser in use is <5 Netscape
     */
    public boolean isNetscape()
    {
        if (userAgent == null) return false;
        int nPos = userAgent.indexOf("Mozilla/");
        if (nPos >= 0) {
            nPos += 8;
            int nPos2 = userAgent.indexOf(' ', nPos);
            if (nPos > 0) {
                try {
                    float nVersion = Float.parseFloat(userAgent.substring(nPos, nPos2).trim());
                    return (nVersion < 5) && !isMSIE() && !isOpera();
                } catch (NumberFormatException e) {
                    return(false);
                }
            }
        }
        return(false);
    }


    /** test user agent substring - browser id
     * @return true if the browser in use is internet explorer
     */
    public boolean isMSIE()
    {
        // make sure that there is no Opera disguise
        return(isAgent("MSIE") && !isOpera());
    }


    /** determine state of forms radio button - to complicated for above isXEnabled
     * @return state of radio button as normalized string or null for undetermined
     */
    public String getButtonParam(String sParam)
    {
    	String sValue = null;

        sValue = request.getParameter(sParam);
        if(DISABLED.equals(sValue)) sValue = null;

        return(sValue);
    } // getButtonParam

    /**
     * determine state of forms radio button - to complicated for above isXEnabled<br>
     * same as getButtonParam(sParam)!=null
     * @param sParam the button to be used
     * @return <code>true</code> or <code>false</code>
     */
    public boolean isButtonParam(String sParam)
    {
        return(getButtonParam(sParam) != null);
    } // isButtonParam

}
