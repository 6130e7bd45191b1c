/*
 * Provides static helpers for a plain-text interface endpoint. They create temporary files,
 * collect typed request parameters into Properties, and look up rights for a client IP from a
 * mask-keyed configuration file. isRegOK authorises a request either through the session's login
 * or through those IP rights, and on the IP path it fills in the session identity. The print
 * methods write the "#"-prefixed result headers the endpoint returns.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.types.IMType;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IfaceToolbox {

  public static String createTmpFile(String content, String preamble)
  throws IOException {
    // File.createTempFile throws IllegalArgumentException for a prefix shorter than three
    // characters; the file is created even when content is null, so the path of an empty file is
    // returned.
    File f = File.createTempFile(preamble, ".txt",
				 new File(IMEnv.getEnv("TMP")));
    if (null != content) {
      FileWriter fw = new FileWriter(f);
      fw.write(content);
      fw.close();
    }
    return f.getPath();
  }

  // retrieve all the respective parameters from the request.
  // Note that unrecognized parameters are ignored and properties
  // with a null value are omitted.
  public static Properties processParameters(HttpServletRequest request,
      IMFieldManager fm, String[] parameters) {
    Properties p = new Properties();
    try{
      // A Throwable from any conversion ends the loop, and the parameters collected up to that
      // point are still returned.
      for (int i = 0; i < parameters.length; i++) {
        String v = fm.convertInputField(request,parameters[i]);
            if (null == v) {
              // When the field manager yields nothing, the generic type for "" gets a second try
              // at the raw parameter.
              v = IMType.getTypeFor("").convertInputField(request,parameters[i]);
            }
            if (null != v) {
                p.setProperty(parameters[i], v);
            }
        }
    }
    catch (Throwable t) {
      // catch everything
    }
    return p;
  }

  public static String getRightsForIP(String ip) {
    // use access.cfg if present, else import.cfg
    IMProperties access = new IMProperties();
    // A configuration file that cannot be read means no rights for any IP.
    try {
      if (new File(IMEnv.getEnv("IFACE_VAR") + "/access.cfg").exists()) {
        access.recRead(IMEnv.getEnv("IFACE_VAR") + "/access.cfg");
      } else {
        access.recRead(IMEnv.getEnv("IFACE_VAR") + "/import.cfg");
      }
    } catch (Throwable t) {
      return null;
    }

    try {
      IPMask ipmask = new IPMask(ip);
      // The first key, in propertyNames order, whose mask contains the address wins; an unparsable
      // key or address ends the search and null is returned.
      for (Enumeration e = access.propertyNames(); e.hasMoreElements();) {
        String carrier = (String)e.nextElement();
        IPMask c = new IPMask(carrier);
        if (c.contains(ipmask)) {
          return access.getProperty(carrier);
        }
      }
    } catch (Throwable e) {
    }

    return null;
  }

  public static boolean isRegOK(IMSession mSession) throws IMException {
    String muser;
    String ip;

    mSession.bRegNotNeeded = true;
    // Never cache a response that depends on regID or related.
    mSession.setNonCacheable();
    boolean bRegOK = false;
    try {
      bRegOK = mSession.regOK();
    } catch (Throwable t) {
      bRegOK = false;
    }

    // IP rights are looked up whether or not the session is logged in.
    ip = mSession.request.getRemoteAddr();
    String rights = getRightsForIP(ip);

    try {
    // With no configured rights, an address accepted by DotcomToolbox.checkIPAddress receives full
    // rights.
    if ((null == rights) &&
        (null != DotcomToolbox.checkIPAddress(mSession.request.
						  getRemoteAddr(),
						  null))) {
      rights = IMTypeur.fullRight();
    }
    } catch (Throwable e) {
      Helper.DEBUG("IfaceToolbox","isRegOK:" +
		   Helper.throwable2String(e));
    }

    // A logged-in session with a regID is accepted either way, and only its rights may be
    // replaced.
    if (bRegOK && mSession.regID != null) {
      if (null != rights) {
        // rights configured for the IP take precedence
        mSession.regRights = rights;
      }
      return true;
    } else {
      // Without a login, access depends only on IP rights: none means refusal.
      if (null == rights) {
        return false;
      } else {
	muser = mSession.request.getParameter("cUserID");
	mSession.regID = (muser == null ? "remote:"+ip : muser);
	mSession.regRights = rights;
	if (muser != null) {
	  if ("@support".equals(muser)) {
	    mSession.regRights = IMTypeur.fullRight();
	  } else {
	    // use the user's own rights and group if known
	    PreparedStatement ps = null;
	    try {
	      ps = IMEnv.getDB().prepareStatement
		("SELECT RIGHTS,AGROUP FROM " + IMEnv.getEnv("ACCESSTBL") +
		 " WHERE ID=?");
	      ps.setString(1, muser);
	      ResultSet rs = ps.executeQuery();
	      if (rs.next()) {
		mSession.regRights = rs.getString("RIGHTS");
		mSession.regGroup = rs.getString("AGROUP");
	      }
	      rs.close();
	    } catch (SQLException e) {
	    } finally {
	      if (ps != null) {
		try {
		  ps.close();
		} catch (SQLException e) {
		}
	      }
	    }
	  }
	}

	// Only the IP-authorised path builds the request here.
	mSession.createIMRequest(false);
        return true;
      }
    }
  }

  /**
   * The three print methods share one plain-text format: a "#USERID:" line followed by "#RESULT:",
   * and printResult puts its result on the lines after "#RESULT:".
   */
  public static void printError(IMSession mSession, String message)
  throws IOException {
    mSession.response.setContentType("text/plain");
    mSession.out.println("#USERID: " + mSession.regID);
    mSession.out.println("#RESULT: FAILED");
    mSession.out.println("#ERROR: " + message);
  }

  public static void printOK(IMSession mSession)
  throws IOException {
    mSession.response.setContentType("text/plain");
    mSession.out.println("#USERID: " + mSession.regID);
    mSession.out.println("#RESULT: OK");
  }

  public static void printResult(IMSession mSession, String result)
  throws IOException {
    mSession.response.setContentType("text/plain");
    mSession.out.println("#USERID: " + mSession.regID);
    mSession.out.println("#RESULT:\n" + result);
  }
}
