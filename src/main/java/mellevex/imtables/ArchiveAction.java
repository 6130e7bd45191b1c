/*
 * Renders the retrieve-icon cell for one study row. getContent looks up the row's UID in the study
 * table, and a match with an empty FOLDER yields a blank cell. Otherwise the study's stored
 * StageState picks the icon. "Staged" gives a "retrieving" icon, linked to forceRetrieve only for
 * privileged sessions. Any other state gives a "retrieve" icon linked through the configured link
 * text. Any exception during this work leaves the link empty, so the icon script is written
 * without an anchor.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.LinkAction;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ArchiveAction extends LinkAction {
  public ArchiveAction(TableDescriptor desc, String field, String img_base) {
    super(desc, field, img_base, null, null);
    m_bgColorName = "StudyRowShadow";
  }

  public String getContent(IMSession sess, Result res, String pref) throws IOException {
    String link = "";
    String img = "";
    String alt = "";
    String uid;
    String ret="";
    if (m_field != null) {
      try {
        uid = res.getValue(m_field, "");
        PreparedStatement archStmt = IMEnv.getDB().prepareStatement("select STYIUID from " + IMEnv.getEnv("STUDYTBL") +
                                                                    " where STYIUID=? AND FOLDER=''");
        boolean here;
        try {
          archStmt.setString(1, uid);
          ResultSet arch = archStmt.executeQuery();
          // Only whether at least one row exists matters; the selected value is never read.
          here = arch.next();
          arch.close();
        } finally {
          archStmt.close();
        }
        if (here) {
          return "&nbsp;" ; //already here.  'here' icons are for QueryResults only.
        }
        StoreState stst = new StoreState(uid);
        stst.load();
        if ("Staged".equals(stst.getAttribute("StageState", "None"))) {
          img = "get.d";
          alt = "Study is retrieving";
          // Without 65 in the session's registered rights, the staged icon is shown without any
          // link.
          if (sess.regRights.indexOf(65) > -1) {
            link = convertText(sess, "JavaScript:forceRetrieve('$$RSRC$$', '$$SYUI$$');", res, 0);
          }
        } else {
          img = "get";
          alt = "Retrieve study";
          link = convertText(sess, m_link, res, 0);
        }
      }	catch (Throwable ignored) {
        //don't link this icon
      }
    }
    if (!"".equals(link)) {
      ret += "<a href=\"" + link + "\">";
    }
    ret += "<script language=\"JavaScript\">getImage('" + img + ".gif', 16, 20, ' alt=\"" + alt + "\"');</script>";
    if (!"".equals(link)) {
      ret += "</A>";
    }
    if("".equals(ret)) {
      ret="&nbsp;";
    }
    return ret;
  }
}
