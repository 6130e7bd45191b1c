/*
 * Builds the HTML for one result row's action cell: a lock-state icon, then view, retrieve,
 * validate and edit buttons, then any further actions. Which button or placeholder appears in each
 * slot depends on whether the record source is LOCAL, whether the study is staged, and whether the
 * study is editable. The m_action and m_placeHolder arrays share slot positions: 0 view, 1
 * retrieve, 2 tValidate, 3 edit.
 */
package mellevex.imtables;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.EditToolbox;
import mellevex.tables.Action;
import mellevex.tables.MultiAction;
import mellevex.tables.Result;
import mellevex.tables.TableProperties;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.StoreState;

import java.io.IOException;
import java.sql.SQLException;

public
class RelevantAction extends MultiAction {

  /**
   * HTML emitted in place of a button that does not apply; a missing entry falls back to a newline
   * through the catch around each use.
   */
  String[] m_placeHolder;

public
  RelevantAction(TableProperties tprop, Action[] action, String[] placeholder) {
    super(tprop, action);
    m_placeHolder = placeholder;
  }

  public static
  String getImage(String name, int width, int height, String extra) {
    return "<script language=\"JavaScript\">getImage(\"" + name + "\", " + width + ", " + height + ", \"" + extra + "\");</script>";
  }

  public
  String getContent(IMSession session, Result res, String id)
    throws IOException {

    // At least the view and retrieve actions are needed; otherwise the cell is empty.
    if (m_action == null || m_action.length < 2)
      return "";

    StringBuffer sBuf = new StringBuffer(256);

    sBuf.append("<nobr>\n");

    // The cast requires res to be a RelevantResult.
    String RSRC = ((RelevantResult)res).getRecordSource();
    String syui = res.getValue("SYUI");
    boolean isLocal = "LOCAL".equals(RSRC);

    try {
      // A study reached through a proxy is not treated as local; if the lookup throws, isLocal
      // keeps only the LOCAL check.
      isLocal &= (Dotcom.getProxyIP(session, syui, false) == null) ;
    } catch (IMException e) {
      Helper.DEBUG("RelevantAction.getContent", Helper.throwable2String(e));
    } catch(SQLException e) {
      Helper.DEBUG("RelevantAction.getContent", Helper.throwable2String(e));
    }
   
    
    if (isLocal) {
      boolean isEditable = false;
      try {
        // The study counts as editable only when this call returns without IMGeneralException.
        EditToolbox.isStudyEditable(syui, "", "");
        isEditable = true;
      } catch(IMGeneralException e)
        {}

      if (isEditable) {
        //
        // Put in the semaphore for protection
        //
        IMLock lock = new IMLock("r_" + syui, session);
        String regID = lock.getLockOwner();
        // An owner name is shown only while the lock is held.
        if (!lock.isLocked())
          regID = null;

        boolean mylock = session.regID.equals(regID); 

        // Quoted only for the tooltip text, after the ownership comparison above.
        if (regID != null) regID = "'" + regID + "'";

        if (regID != null) {
          if (mylock)
            sBuf.append(getImage("semOwn", 10, 20, " alt=\\\"Locked by you\\\" title=\\\"Locked by you\\\"") + "\n");
          else
            sBuf.append(getImage("semLocked", 10, 20, " alt=\\\"Locked by " + regID + "\\\" title=\\\"Locked by " + regID + "\\\"") + "\n");
        } else {
          sBuf.append(getImage("semUnlocked", 10, 20, " alt=\\\"Not locked\\\" title=\\\"Not locked\\\"") + "\n");
        }
      } else {
        // Editable-but-not-local and not-editable studies both get the same non-lockable icon.
        sBuf.append(getImage("semNotLockable", 10, 20, "") + "\n");
      }
    } else {
      sBuf.append(getImage("semNotLockable", 10, 20, "") + "\n");
    }

    if ("LOCAL".equals(RSRC)) {
      sBuf.append(m_action[0].getContent(session, res));
      /* Compose View Button */
    } else {
      try { sBuf.append(m_placeHolder[0]); } catch (Throwable t) { sBuf.append("\n"); }
      /* Placeholder for View Button */
    }
  
    StoreState state = new StoreState(syui);
    try {
      // A failed load is ignored; StageState then falls back to "None", so the study is not
      // treated as staged.
      state.load();
    } catch (IMException e) {};
    boolean isStaged = ("Staged".equals(state.getAttribute("StageState","None")));

    // The retrieve slot shows a retrieving icon for staged studies, a placeholder for local ones,
    // and the retrieve button for all other remote ones.
    if ("LOCAL".equals(RSRC) || isStaged) {
      if (isStaged) {
        String prop = "";
        if(!"".equals(prop))
        sBuf.append("<a href=\"" + prop + "\">\n");
        sBuf.append("<script language=\"JavaScript\">getImage('get.d', 16, 20, ' alt=\\\"The study is retrieving\\\"');</script>\n");
        if(!"".equals(prop))
        sBuf.append("</A>\n");
      }   
      else {
        try { sBuf.append(m_placeHolder[1]); } catch (Throwable t) { sBuf.append("\n"); }
      /* Placeholder for Retrieve Button */
      }
    } else {
      /* Compose Retrieve Button */
      sBuf.append(m_action[1].getContent(session, res));
    }

    // Checked again here since the earlier result is scoped to the local branch.
    boolean isEditable = false;
    try {
      EditToolbox.isStudyEditable(syui, "", "");
      isEditable = true;
    } catch(IMGeneralException e)
      {}

    if ("LOCAL".equals(RSRC)) {
      /* Compose tValidate Button */
      if (m_action.length > 2)
        sBuf.append(m_action[2].getContent(session, res));
      // Uses slot 3's placeholder when the study is not editable or no edit action was given.
      if (isEditable && m_action.length > 3) {
        /* Compose Edit Button */
        sBuf.append(m_action[3].getContent(session, res));
      } else {
        try { sBuf.append(m_placeHolder[3]); } catch (Throwable t) { sBuf.append("\n"); }
        /* Place Holder for Edit Button */
      }
    } else {
      try { sBuf.append(m_placeHolder[2]); } catch (Throwable t) { sBuf.append("\n"); }
      /* Place Holder for tValidate Button */
      try { sBuf.append(m_placeHolder[3]); } catch (Throwable t) { sBuf.append("\n"); }
      /* Place Holder for Edit Button */
    }

    // Actions from index 4 on are appended unconditionally, for local and remote records alike.
    for (int i = 4; i < m_action.length; i++) {
      sBuf.append(m_action[i].getContent(session, res));
    }

    sBuf.append("</nobr>\n");

    return sBuf.toString();
  }
}
