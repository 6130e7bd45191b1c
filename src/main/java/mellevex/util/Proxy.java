package mellevex.util;

import mellevex.dotcom.Dotcom;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Static helpers that forward a session's identity to a target host; the boolean variants count a
 * request as successful only when the trimmed body ends with "OK".
 */
public class Proxy {
    private static Syslog debugLogger = null;
        
    static {
	debugLogger = new Syslog("Proxy",0,IMEnv.getEnv("LOG_FACILITY"));
    }

    private static void debugLog(String message) {
	if (null != debugLogger && null != message) {
	    debugLogger.syslog(7, message);
	}
    }


    /**
     * Request a target url by filling all the necessary properties.
     *
     * @param session IMSession essential for knowing what to fill out
     * @param host hostname
     * @param path the path part of the URL
     * @param query url-encoded query parameters from the reqest
     * @param addProp userdefined additional properties
     * @return response body 
     */
    public static String proxyRepURL_(IMSession session, String host,
				      String path, String query,
				      Properties addProp) {
	String responseBody = null;
	try {
	    String sessionID = session.COOKIE.getProperty("sessionid");
	    // For parent sessions, the cookie's first character is dropped. A missing cookie throws
	    // here, and the outer catch then returns null.
	    if (session.isParentSession) {
		// Strip the leading prefix character
		sessionID = sessionID.substring(1);
		// Look up the parent host if none was given
		if (null==host) {
		    try {
			Statement hostStmt = IMEnv.getDB().createStatement();
			try {
			    // If the lookup fails or finds no row, host stays null and the request still goes
			    // ahead.
			    ResultSet hostRS = hostStmt.executeQuery("select HOST from Target where TYPE='P'");
			    if (hostRS.first()) {
				host = hostRS.getString("HOST");
			    }
			} finally {
			    hostStmt.close();
			}
		    } catch(SQLException e){
			Helper.DEBUG("",Helper.throwable2String(e));
		    }
		}
	    }

	    debugLog("proxyRepURL_ "+host+" "+path);
	    boolean isSecure = Dotcom.useSecureProtocol(session, host);
	    String protocol = isSecure ? "https" : "http";
	    String portString = isSecure ? IMEnv.getEnv("HTTPS_PORT") :  IMEnv.getEnv("HTTP_PORT");
	    int portNumber = -1;
	    // The port stays -1 when the variable is missing or not numeric.
	    try { portNumber = Integer.parseInt(portString); } catch (Throwable t) {}

	    Properties addHeaders = new Properties();
	    if (null != session.regID) addHeaders.setProperty("IMRegID", session.regID);
	    if (null != session.regGroup) addHeaders.setProperty("IMRegGroup", session.regGroup);
	    if (null != session.regRights) addHeaders.setProperty("IMRegRights", session.regRights);
	    // This uses the stripped ID, and gives "sessionid=null" when there is no cookie.
	    addHeaders.setProperty("cookie","sessionid="+sessionID);

	    // Called only after the identity headers and cookie are set, so it receives the full
	    // header set.
	    String imLock = IMLock.getPassLockID(session, addHeaders);
	    String addQuery = "";
	    if (null != sessionID) {
		addQuery += "&cSessionID="+Helper.URLEncode(sessionID);
	    }
	    if (null != session.regID) {
		addQuery += "&cRegID="+Helper.URLEncode(session.regID);
	    }
	    if (null != session.regGroup) {
		addQuery += "&cRegGroup="+Helper.URLEncode(session.regGroup);
	    }
	    if (null != session.regRights) {
		addQuery += "&cRegRights="+Helper.URLEncode(session.regRights);
	    }
	    if (null!=imLock) {
		addQuery += "&"+imLock;
	    }
	    boolean addToBody = true;

	    // The marker is detected only with a leading "&", so a query beginning with
	    // "cServerRequestor=" still gets a second one.
	    if ( null!=path && -1!=path.indexOf("&cServerRequestor=")) {
		addToBody = false;
	    } else if (null!=query && -1!=query.indexOf("&cServerRequestor=")) {
		addToBody = false;
	    }

	    if (addToBody) {
		addQuery+="&cServerRequestor=true";
	    }

	    // Add the session and lock parameters to the query if necessary
	    if (!"".equals(addQuery)) {
		// With a null query, "&cSessionID=abc&cServerRequestor=true" becomes
		// "cSessionID=abc&cServerRequestor=true". If the query already has cSessionID, nothing is
		// added, not even the lock or the requestor marker.
		if (null==query) {
		    // Strip off lading "&" at first cParam
		    query = addQuery.substring(1);
		} else if (-1==("&"+query).indexOf("cSessionID")) {
		    // No cParams given: query is already URLEncoded!
		    query+=addQuery;
		}
	    }
	    responseBody = Dotcom.getURL(protocol, host, portNumber, path, query, addHeaders, addProp);

	    debugLog("Resp Body is NULL: "+(null==responseBody));
	} catch (Throwable t) {
	    Helper.ERRORLOG("proxyRepURL_", "An exception has been caught while requesting for "+host+"/"+path+" :" + Helper.throwable2String(t));
	}
	return responseBody;
    }

    /**
     * Request a target url by filling all the necessary properties.
     *
     * @param session IMSession essential for knowing what to fill out
     * @param host hostname
     * @param path the path part of the URL
     * @param query url-encoded query parameters from the reqest
     * @param addProp userdefined additional properties
     * @return true if successfull, false otherwise 
     */
    public static boolean proxyRepURL(IMSession session, String host,
				      String path, String query,
				      Properties addProp) {
	String body = proxyRepURL_(session, host, path, query, addProp);
	if (null==body) { 
	    return false;
	}
	String fixBody = body.trim();
	// A body such as "status: OK\n" counts as success.
	return fixBody.endsWith("OK");
    }
    
    /**
     * Upload a multipart request to a target url
     * by filling all the necessary properties.
     *
     * @param session IMSession essential for knowing what to fill out
     * @param host hostname
     * @param path the path part of the URL
     * @param reqObj the multipart request to be uploaded
     * @param addProp userdefined additional properties
     * @return response body
     */
    public static String getMultipartURL_(IMSession session, String host,
					  String path,
					  MultipartRequest reqObj,
					  Properties addProp){
	String responseBody = null;
	
	try {
	    debugLog("getMultipartURL_ "+host+" "+path);
	    boolean isSecure = Dotcom.useSecureProtocol(session, host);
	    String protocol = isSecure ? "https" : "http";
	    String portString = isSecure ? IMEnv.getEnv("HTTPS_PORT") :  IMEnv.getEnv("HTTP_PORT");
	    int portNumber = -1;
	    try { portNumber = Integer.parseInt(portString); } catch (Throwable t) {}

	    Properties addHeaders = new Properties();
	    addHeaders.setProperty("Content-Type", reqObj.getContentType());
	    if (null != session.regID) addHeaders.setProperty("IMRegID", session.regID);
	    if (null != session.regGroup) addHeaders.setProperty("IMRegGroup", session.regGroup);
	    if (null != session.regRights) addHeaders.setProperty("IMRegRights", session.regRights);
	    // Unlike proxyRepURL_, the parent-session prefix is not stripped here.
	    addHeaders.setProperty("cookie","sessionid="+session.COOKIE.getProperty("sessionid"));

	    String imLock = IMLock.getPassLockID(session, addHeaders);
	    String sessionID = session.COOKIE.getProperty("sessionid");
	    if (null != sessionID) {
		reqObj.addParam("cSessionID",sessionID,0);
	    }
	    if (null != session.regID) {
		reqObj.addParam("cRegID",session.regID,0);
	    }
	    if (null != session.regGroup) {
		reqObj.addParam("cRegGroup",session.regGroup,0);
	    }
	    if (null != session.regRights) {
		reqObj.addParam("cRegRights",session.regRights,0);
	    }
	    // The lock is split at the first "=" and its value decoded before being added as a part.
	    // Without an "=", substring throws and the lock is silently skipped.
	    if (null!=imLock && !"".equals(imLock)) {
		try {
		    int index = imLock.indexOf("=");
		    reqObj.addParam(imLock.substring(0,index),Helper.URLDecode(imLock.substring(index+1)),0);
		} catch (Throwable t){}
	    }

	    responseBody = Dotcom.getMultipartURL(protocol, host, portNumber, path, reqObj.getMultipartBody(), addHeaders, addProp);
	    debugLog("Resp Body is NULL: "+(null==responseBody));
	} catch (Throwable t) {
	    // Failures, including a null reqObj, are swallowed without logging and give null.
	    ;
	}
	return responseBody;
    }


    /**
     * Upload a multipart request to a target url
     * by filling all the necessary properties.
     *
     * @param session IMSession essential for knowing what to fill out
     * @param host hostname
     * @param path the path part of the URL
     * @param reqObj the multipart request to be uploaded
     * @param addProp userdefined additional properties
     * @return true if successful, false otherwise
     */
    public static boolean getMultipartURL(IMSession session, String host,
                                  String path,
                                  MultipartRequest reqObj,
                                  Properties addProp){
	String body = getMultipartURL_(session, host, path, reqObj, addProp); 

	if (null==body) {
	    return false;
	}
	String fixBody = body.trim();
	return fixBody.endsWith("OK");
    }
}
