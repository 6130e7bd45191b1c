/*
 * Renders a user-table cell that shows either the logged-in or the not-logged-in text given to the
 * constructor. When the configured field yields a user id, the text is wrapped in a link to
 * userslogged.jsp that carries the id and the user's current login state. The Result must be a
 * UsersResult, and this action cannot be used in secondary rows.
 */
package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.Action;
import mellevex.tables.Result;
import mellevex.tables.TableProperties;
import mellevex.util.Helper;
import mellevex.util.IMMultiValProperties;

import java.io.IOException;

/**
 * Cell content showing "logged in"/"not logged in"
 *
 * @see mellevex.tables.Action
 * @see mellevex.imtables.UsersResult
 */

public class UsersLoggedAction extends Action {
  public UsersLoggedAction(TableProperties tp, String field, String logged, String notLogged){
    super(tp,field);
    m_bgColorName="StudyRowShadow";
    m_loggedTxt=logged;
    m_notLoggedTxt=notLogged;
  }
  /**
   * implementation of getContent()
   *
   * @see mellevex.tables.Action
   * @see mellevex.imtables.UsersResult
   */
  public String getContent(IMSession env, Result res, String extraParam) throws IOException {
    String href=null;
    String tx=m_notLoggedTxt;
    String loggedInNow;
    // Any Result that is not a UsersResult fails here with a ClassCastException.
    UsersResult subres=(UsersResult)res;
    String user=null;

    // If reading the field fails for any reason, user stays null, and the cell shows the
    // not-logged text with no link.
    if(m_field!=null)
      try { user=res.getValue(m_field); } catch(Throwable e) { }
    if (user!=null) {
      loggedInNow=subres.isLogged(user)?"true":"false";
      // The user id is URL-encoded, and the parameter name is kept exactly as the page reads it.
      href="userslogged.jsp?id="+Helper.URLEncode(user)+"&logedInNow="+loggedInNow;
      if(subres.isLogged(user)) tx=m_loggedTxt;
    }
    StringBuffer content = new StringBuffer(128);

    if(href!=null)content.append("<A HREF=\""+href+"\">");
    content.append(tx);
    if(href!=null)content.append("</A>");

    return content.toString();
  }
  public void printContent(IMSession iSession, IMMultiValProperties extraParam) throws IOException {
    // This always throws, so the action is usable only through getContent.
    throw new RuntimeException(getClass().getName()+" is not prepared to be used in secondary rows.");
  }
  String m_loggedTxt;
  String m_notLoggedTxt;
}
