/*
 * Relays the current servlet request to another server, chosen by IP, and copies that server's
 * status, headers and body back through the session's JSP writer. The checkAndProxy variants look
 * up the target IP through Dotcom and hand it to doProxy. doProxy either declines (no IP), refuses
 * a request that has come straight back from its own target, or calls proxyURL. proxyURL adds the
 * session ID and the registration ID, group and rights to the forwarded request, either as
 * multipart form fields or as query and POST parameters. init is the receiving side: it reads
 * those values back into the IMSession when the sender's address passes a Dotcom check. The static
 * filter arrays and the shared logger are read by all calls and are never modified.
 */
package mellevex.jsputil;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.http.IMProxy;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.DrWatson;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.MultipartRequest;
import mellevex.util.Syslog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 *   ProxyToolbox class Provides functions to relay requests to a proxy server.
 * 
 */
public class ProxyToolbox {

    // Request headers which were dropped
    static String[] noPassNormalHeaders = new String[] {"content-length", "cookie"};
    /**
     * The multipart list also drops content-type because proxyURL sets Content-Type from the
     * MultipartRequest itself. Both lists drop the cookie header, which passCookies rebuilds.
     */
    static String[] noPassMultipartHeaders = new String[] {"content-length", "content-type", "cookie"};
    /**
     * Matched with case-sensitive equals in isPassCookie, so only a cookie named exactly
     * JSESSIONID is withheld.
     */
    static String[] noPassCookies = new String[] {"JSESSIONID"};

    // Response Headers which were dropped
    static String[] noPassResponseHeaders = new String[] {"connection", "keep-alive", "transfer-encoding"};

    /**
     * Shared by doProxy; proxyURL creates its own Syslog for each call.
     */
    static Syslog m_logger = new Syslog("ProxyToolbox", 0, IMEnv.getEnv("LOG_FACILITY"));

    /**
     * A null name or value also counts as not passing, so such headers are never copied. Names are
     * compared ignoring case, so "Content-Length" is blocked by either request list.
     */
    public static boolean isPassHeader(String headerName, String headerValue, String[] noPassHeaders) {
        if (null == headerName || null == headerValue) {
            return false;
        }
        for (int i = 0; i < noPassHeaders.length; i++) {
            if (noPassHeaders[i].equalsIgnoreCase(headerName)) {
                return false;
            }
        }
        return true;
    }

    static boolean isPassCookie(String cookieName) {
        for (int i = 0; i < noPassCookies.length; i++) {
            if (cookieName.equals(noPassCookies[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins every allowed cookie into one cookie property in the form name=value;name=value. For
     * example, cookies a=1, JSESSIONID=x and b=2 build ";a=1;b=2", and substring(1) gives
     * "a=1;b=2". If there are no cookies, or none pass, the property is left unset.
     */
    public static void passCookies(HttpServletRequest req, Properties props) {
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            String cookieValue = "";
            for (int i = 0; i < cookies.length; i++) {
                if (isPassCookie(cookies[i].getName())) {
                    cookieValue += ";" + cookies[i].getName() + "=" + cookies[i].getValue();
                }
            }
            if (!"".equals(cookieValue)) {
                props.setProperty("cookie", cookieValue.substring(1));
            }
        }
    }

    /**
     * Connection-level headers from the target are not copied to the client; both sides are
     * lowercased, so the match ignores case.
     */
    public static boolean isPassResponseHeader(String headerName) {
        for (int i = 0; i < noPassResponseHeaders.length; i++) {
            if (noPassResponseHeaders[i].toLowerCase().equals(headerName.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

  public static String proxyURL (IMSession ims, String proxyIP, MultipartRequest mprequest) {
        String retVal = null;
        HttpServletRequest request = ims.request;
        HttpServletResponse response = ims.response;
        JspWriter out = ims.out;
        Syslog log = new Syslog("proxyURL", 0, IMEnv.getEnv("LOG_FACILITY"));
        String registered = null;
        boolean isServerRequestor;
        // True when the incoming request was NOT marked with cServerRequestor=true. Such a request
        // gets the marker added below, so the receiving server's doProxy can recognise it as
        // server-to-server traffic. An already-marked request is forwarded as it is.
        if (mprequest!=null)
            isServerRequestor = !("true".equals(mprequest.getParameter("cServerRequestor")));
        else
            isServerRequestor = !("true".equals(ims.request.getParameter("cServerRequestor")));
        try {
            String method = request.getMethod();
            String resource = request.getRequestURI();

            String reqMethod = "http";
            String reqPort = IMEnv.getEnv("HTTP_PORT");
            // Scheme and port are chosen together: https with HTTPS_PORT, or http with HTTP_PORT.
            if (Dotcom.useSecureProtocol(ims, proxyIP)) {
                reqMethod = "https";
                reqPort = IMEnv.getEnv("HTTPS_PORT");
            }

            // Stays -1 if the environment value is missing or not numeric, because the parse
            // exception is swallowed.
            int reqPortInt = -1;
            try {
                 reqPortInt = Integer.parseInt(reqPort);
            } catch (Throwable e) {
            }
            HttpURLConnection conn = null;
            // Multipart path: the extra values travel as form parts, because the body is re-sent
            // from mprequest.getMultipartBody().
            if (mprequest != null && mprequest.isMultiPart()) {
                Properties props = new Properties();
                // The returned string is used as name=value, with the value URL-encoded. It is
                // decoded at the first '=' for multipart, or appended as it is for query strings.
                registered = IMLock.getPassLockID(ims, props);

                // The session and registration parts are only added when cSessionID is absent, so
                // a request that already carries them is not given duplicates.
                if (mprequest.getParameter("cSessionID") == null) {
                    String sessionID = (String) ims.COOKIE.getProperty("sessionid");
                    if (sessionID != null) {
                        mprequest.addParam("cSessionID", sessionID, 0);
                    }
                    if (ims.regID != null) {
                        mprequest.addParam("cRegID", ims.regID, 0);
                    }
                    if (ims.regGroup != null) {
                        mprequest.addParam("cRegGroup", ims.regGroup, 0);
                    }
                    if (ims.regRights != null) {
                        mprequest.addParam("cRegRights", ims.regRights, 0);
                    }
                    if (registered != null) {
                        try {
                            // Splits at the first '='. For example, "cLock=a%20b" becomes the part
                            // cLock with the value "a b". Without an '=', substring throws and the
                            // part is silently skipped.
                            int pos = registered.indexOf("=");
                            mprequest.addParam(registered.substring(0, pos), Helper.URLDecode(registered.substring(pos + 1)), 0);
                        } catch (Throwable t) {
                        }
                    }
                }
                if (isServerRequestor) {
                    mprequest.addParam("cServerRequestor", "true", 0);
                }
                URL url = IMProxy.createURL(reqMethod, proxyIP, reqPortInt, resource);
                log.syslog(7, reqMethod + "://" + proxyIP + ":" + reqPortInt + " " + resource);
                boolean isRegID = false;
                String xH = null;
                // Only a header named exactly "imregid" sets the flag. When it is set, the IMReg*
                // headers below are not added from the session.
                for (Enumeration e = request.getHeaderNames(); e.hasMoreElements();) {
                    xH = (String) e.nextElement();
                    String xV = request.getHeader(xH);
                    if ("imregid".equals(xH)) {
                        isRegID = true;
                    }
                    if (isPassHeader(xH, xV, noPassMultipartHeaders)) {
                        props.setProperty(xH, xV);
                    }
                }
                passCookies(request, props);
                props.setProperty("Content-Type", mprequest.getContentType());
                if (!isRegID && ims.regID != null) {
                    log.syslog(7, "Set RegID: " + ims.regID + " " + ims.regGroup + " " + ims.regRights);
                    props.setProperty("IMRegID", ims.regID);
                    if (ims.regGroup != null) {
                        props.setProperty("IMRegGroup", ims.regGroup);
                    }
                    if (ims.regRights != null) {
                        props.setProperty("IMRegRights", ims.regRights);
                    }
                }
                // The connection is opened with the re-serialised multipart body and the filtered
                // headers.
                conn = (HttpURLConnection)IMProxy.openConnection(url, mprequest.getMultipartBody(), props);
            } else {
                String queryString = request.getQueryString();
                Properties props = new Properties();
                registered = IMLock.getPassLockID(ims, props);
                // Each piece starts with '&', which is stripped later where needed. For example,
                // session "s1" and regID "r1" give "&cSessionID=s1&cRegID=r1".
                String newparams = "";

                String sessionID = (String) ims.COOKIE.getProperty("sessionid");
                if (sessionID != null) {
                    newparams += "&cSessionID=" + Helper.URLEncode(sessionID);
                }


                if (ims.regID != null) {
                    newparams += "&cRegID=" + Helper.URLEncode(ims.regID);
                }
                if (ims.regGroup != null) {
                    newparams += "&cRegGroup=" + Helper.URLEncode(ims.regGroup);
                }
                if (ims.regRights != null) {
                    newparams += "&cRegRights=" + Helper.URLEncode(ims.regRights);
                }
                if (registered != null) {
                    newparams += "&" + registered;
                }
                if (isServerRequestor) {
                    newparams += "&cServerRequestor=true";
                }
                // For non-POST methods the pieces go into the query string. Prepending '&' lets
                // the check find cSessionID even as the first parameter. For example,
                // "cSessionID=a&x=1" is left unchanged, while a null query becomes newparams
                // without its leading '&'.
                if (!"".equals(newparams) && !"POST".equals(method.toUpperCase())) {
                    if (null == queryString) {
                        queryString = newparams.substring(1);
                    } else if ((-1 == ("&"+queryString).indexOf("&cSessionID="))) {
                        queryString += newparams;
                    }
                }
                String xH = null;
                // The query string is attached only when present, so a plain request keeps the
                // bare URI.
                String resourceReq = resource + (null == queryString ? "" : "?" + queryString);
                URL url = IMProxy.createURL(reqMethod, proxyIP, reqPortInt, resourceReq);
                // the query string may carry the session id, so it is not logged
                log.syslog(7, reqMethod + "://" + proxyIP + ":" + reqPortInt + " " + resource);
                boolean isRegID = false;
                for (Enumeration e = request.getHeaderNames(); e.hasMoreElements();) {
                    xH = (String) e.nextElement();
                    String xV = request.getHeader(xH);
                    if ("imregid".equals(xH)) {
                        isRegID = true;
                    }
                    if (isPassHeader(xH, xV, noPassNormalHeaders)) {
                        props.setProperty(xH, xV);
                    }
                }
                passCookies(request, props);
                if (!isRegID && ims.regID != null) {
                    log.syslog(7, "Set RegID: " + ims.regID + " " + ims.regGroup + " " + ims.regRights);
                    props.setProperty("IMRegID", ims.regID);
                    if (ims.regGroup != null) {
                        props.setProperty("IMRegGroup", ims.regGroup);
                    }
                    if (ims.regRights != null) {
                        props.setProperty("IMRegRights", ims.regRights);
                    }
                }
                String post = null;
                // The POST body is rebuilt from the parsed parameters rather than copied. Values
                // are URL-encoded but names are not. For example, a=1 and b=[2,3] give
                // "a=1&b=2&b=3", with newparams appended unless cSessionID is already there.
                if ("POST".equals(method.toUpperCase())) {
                    post = "";
                    for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
                        String param = (String) e.nextElement();
                        String[] vals = request.getParameterValues(param);
                        for (int i = 0; i < vals.length; i++) {
                            post += "&" + param + "=" + Helper.URLEncode(vals[i]);
                        }
                    }
                    if ((!"".equals(newparams)) && (-1 == ("&" + post).indexOf("&cSessionID="))) {
                            post += newparams;
                    }
                    if (!"".equals(post)) {
                        post = post.substring(1);
                    }
                    // the parameter values may carry the session id, so only the length is logged
                    log.syslog(7, "postParams length: " + post.length());
                }
                // post stays null for methods other than POST.
                conn = (HttpURLConnection)IMProxy.openConnection(url, post, props);
            }

            // The status is set first, then the headers, and only then is the body written.
            response.setStatus(conn.getResponseCode());
            String hdName = null;
            // Header index 0 holds the status line with a null key in HttpURLConnection, so
            // copying starts at 1. The loop stops at the first null key.
            for (int i = 1; null != (hdName = conn.getHeaderFieldKey(i)); i++) {
                if (isPassResponseHeader(hdName)) {

                    response.setHeader(hdName, conn.getHeaderField(i));
                }
            }


            InputStream is = conn.getInputStream();
            // The body is decoded with the response's character encoding and written as
            // characters, so the client sees it in the encoding its response declares.
            InputStreamReader reader = new InputStreamReader(is, response.getCharacterEncoding());
            char[] buf = new char[1024];
            int l = 0;
            // read returns -1 at end of stream, which ends the loop. Each chunk is at most 1024
            // chars.
            while ((l = reader.read(buf)) > 0) {
                out.write(buf, 0, l);
            }

            is.close();
            conn.disconnect();

        } catch (Throwable e) {
                response.setHeader("IMLock", "INTERRUPTED");
                response.setHeader("IM_INTERRUPTED", "true");
                try {
                    out.print("FAILED");
                } catch (IOException e1) {}

                log.syslog(7, "EXCEPTION 2: " + Helper.throwable2String(e));
        }
        return retVal;

    }

    /**
     * Returns false only when there is no proxy IP, meaning the caller should handle the request
     * locally. true means the response has already been produced here.
     */
    public static boolean doProxy(IMSession ims, String proxyIP, MultipartRequest mprequest, String studyKey) {
        if (null == proxyIP) {
            m_logger.syslog(7, "doProxy() :: returns false");
            return false;
        }
        // get request attribute string
        String xNum = null;
        if (mprequest != null) {
            xNum = mprequest.getParameter("cServerRequestor");
        } else {
            xNum = ims.request.getParameter("cServerRequestor");
        }
        if (xNum == null) {
            xNum = "false";
        }
        m_logger.syslog(7, "doProxy() :: proxyIP " + proxyIP + " / "  + xNum);

        // check proxies
        if (("true".equals(xNum)) && (proxyIP.equals(ims.request.getRemoteAddr()))) {
            m_logger.syslog(7, "doProxy() :: Set Interrupted headers");
            ims.response.setHeader("IMLock", "INTERRUPTED");
            ims.response.setHeader("IM_INTERRUPTED", "true");
            try {
                ims.out.print("FAILED");
            } catch (IOException e1) {}
            // Send DrWatson message
            m_logger.syslog(7, "doProxy() :: Send Dr Watson message");
            // The alert key includes the study key, so each study (or study_report pair) gets its
            // own key.
            DrWatson watson= new DrWatson ("inconsistentOwner"+studyKey, 1, 1, "Inconsistent ownership for study "+studyKey);
            m_logger.syslog(7, "doProxy() :: CheckAndSend");
            watson.CheckAndSend ();
            m_logger.syslog(3, "Inconsistent ownership for study "+studyKey);
            return true;
        }

        m_logger.syslog(7, "doProxy() :: start proxyURL");
        ProxyToolbox.proxyURL (ims, proxyIP, mprequest);
        m_logger.syslog(7, "doProxy() :: returns true");
        return true;
    }

    /**
     * An empty or null report UID falls back to the study-level lookup with the skip flag false.
     * Otherwise the key is studyUID_repUID, for example "1.2.3_7".
     */
    public static boolean checkAndProxyReport( IMSession ims, String studyUID, String repUID, MultipartRequest mprequest)
            throws IMException, SQLException {
        if (repUID == null || repUID.length() == 0) {
            return checkAndProxy(ims, studyUID, mprequest, false);
        }
        String newStudyKey;
        String proxyIP = Dotcom.getOrderReportProxyIP(ims, studyUID, repUID);

        newStudyKey = studyUID + "_" + repUID;
        return doProxy( ims, proxyIP, mprequest, newStudyKey);
    }

    public static boolean checkAndProxy( IMSession ims, String studyUID, MultipartRequest mprequest, boolean skipNautilus)
            throws IMException, SQLException {
        String newStudyKey;
        String proxyIP = Dotcom.getProxyIP(ims, studyUID, skipNautilus);
        newStudyKey = studyUID;
        return doProxy( ims, proxyIP, mprequest, newStudyKey);
    }

    /**
     * Same as the multipart overload with no multipart request.
     */
    public static boolean checkAndProxy( IMSession ims, String studyUID, boolean skipNautilus)
            throws IMException, SQLException {
        return checkAndProxy(ims, studyUID, null, skipNautilus);
    }

    /**
     * Receiving side of proxyURL. It returns true only when registration data arrived from an
     * address accepted by Dotcom.checkAddr with "P" or "C".
     */
    public static boolean init(IMSession ims, HttpServletRequest request, Syslog log) {
        boolean retVal = false;
        // The session ID is taken from cSessionID only when the session does not have one yet; an
        // existing one is never overwritten.
        if (null == ims.COOKIE.getProperty("sessionid") && null != request.getParameter("cSessionID")) {
            ims.COOKIE.setProperty("sessionid", request.getParameter("cSessionID"));
        }
        if (null != request.getHeader("IMRegID") || null != request.getParameter("cRegID")) {
            log.syslog(7, "IMRegID header: " + request.getHeader("IMRegID") + "| " + request.getParameter("cRegID") + " (" + request.getParameter("cStudy") + ") [" + request.getRemoteAddr() + "]");
            try {
                String remAddr = request.getRemoteAddr();
                if (null != remAddr && (Dotcom.checkAddr(remAddr, "P") || Dotcom.checkAddr(remAddr, "C"))) {
                    retVal = true;
                    // Headers take precedence. ID, rights and group are all read from the same
                    // source, so parameters are used only when the IMRegID header is absent.
                    ims.regID = request.getHeader("IMRegID");
                    ims.regRights = request.getHeader("IMRegRights");
                    ims.regGroup = request.getHeader("IMRegGroup");
                    if (ims.regID == null) {
                        ims.regID = request.getParameter("cRegID");
                        ims.regRights = request.getParameter("cRegRights");
                        ims.regGroup = request.getParameter("cRegGroup");
                        if (null == ims.COOKIE.getProperty("sessionid") && null != request.getParameter("cSessionID")) {
                            ims.COOKIE.setProperty("sessionid", request.getParameter("cSessionID"));
                        }
                    }
                    log.syslog(7, "Parent/Child: " + ims.regID + " " + ims.regRights + " " + ims.regGroup);
                }
            } catch (Throwable e1) {
                // If checkAddr throws, retVal stays false and no registration fields are set.
                log.syslog(7, "EXCEPTION 0: " + e1.toString());
            }
        }
        return retVal;
    }


}
