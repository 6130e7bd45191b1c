/*
 * Builds the HTML "Save list as" form for the list described by the session request's
 * ListDescriptor, or an empty string when there is nothing to save. Colours come from the table
 * properties, and the owner shown comes from the worklist table parameters. Admins with a
 * non-compound list get an owner selector filled from the user and group tables in the database.
 * The save-type options offered depend on whether the list type is 0 and on the right letters in
 * regRights.
 */
package mellevex.lists;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ListSaveForm
{

//-----------------------------------------------------------------------------------------------------------------------------
public static String getListSaveForm(int p_listType, IMSession p_ing, TableDescriptor p_td)
  throws SQLException
{
  ListDescriptor l_ld = p_ing.imRequest.getListDescriptor();

  //nothing to save for folder lists, default lists and already saved lists (unless a new compound list)
  if(    l_ld.isStateFolder()
      || l_ld.isStateDefault()
      || (l_ld.isStateSaved() && !l_ld.isStateNewCompound()))
  {
    return "";
  }

  TableProperties p_tp = p_td.getTableProperties();

  // The cast throws ClassCastException if the table parameters are not WorklistTableParams.
  WorklistTableParams l_tp = (WorklistTableParams)p_td.getTableParams();

  String l_s1 = p_tp.getColor("StudyRowShadow");
  String l_s2 = p_tp.getColor("BlackText");

  StringBuffer  l_sb = new StringBuffer();

  l_sb.append("<TABLE border=1 cellpadding=0 cellspacing=0 width=100%>\n");
  l_sb.append("<TR bgcolor=\"" + l_s1 + "\">\n");
  l_sb.append("<TD valign=\"bottom\" width=\"100%\"><NOBR>\n");
  l_sb.append("<FONT color=\"" + l_s2 + "\">\n");
  l_sb.append("<FONT size=\"4\">\n");
  l_sb.append("<FORM name=\"savForm\" action=\"/cases/lists.jsp\" method=\"post\">\n");

  //just to remember the context
  l_sb.append("<input type=hidden name=\"cContext\" value=\"" + p_ing.imRequest.m_context + "\">\n");

  l_sb.append("<BR><B>&nbsp; Save list as</b>\n");
  l_sb.append("</font>\n");

  // Prefetch, global restriction and archive filter options are offered only for list type 0.
  final boolean    l_bcanUseDefault = (p_listType == 0);
  final boolean    l_bhasAdmin      = p_ing.regRights.indexOf( 'A' ) > -1;

  // Non-admins and compound lists cannot choose the owner; the list user is posted as a hidden
  // field instead.
  boolean          l_bhijacked      = (!l_bhasAdmin)
                                       || l_ld.isStateCompound();

  if(l_bhijacked)
  {
    l_sb.append("<input type=\"hidden\" name=\"cListUser\" value=\"" + l_tp.getListUser() + "\">\n");

    l_sb.append("<B>" + l_tp.getListUser() + "</b>\n");
  }
  else
  {
    l_sb.append("<SELECT name=cListUser size=1 onChange='updateSavForm(\"user\");'>\n");

    Statement l_st  = IMEnv.getDB().createStatement();
    Statement l_st1 = null;
    try
    {
    ResultSet l_rs = l_st
        .executeQuery("SELECT ID FROM " + IMEnv.getEnv("ACCESSTBL") + " ORDER BY ID");

    l_st1 = IMEnv.getDB().createStatement();
    ResultSet l_rs1 = l_st1
        .executeQuery("SELECT ID FROM " + IMEnv.getEnv("GROUPSTBL") + " ORDER BY ID");

    String l_s = null;

    while(l_rs.next() == true)
    {
      l_s = l_rs.getString("ID");

      // The profile user's own entry is preselected.
      if(l_s.equals(p_ing.getProfileUser()) == true)
      {
        l_sb.append("<OPTION value=\"" + l_s + "\" selected>" + l_s + "\n");
      }
      else
      {
        l_sb.append("<OPTION value=\"" + l_s + "\">" + l_s + "\n");
      }
    }
    l_rs.close();

    while(l_rs1.next() == true)
    {
      l_s = l_rs1.getString("ID");

      // Group values carry the entity &#35;, which the browser turns into "#", so groups are
      // posted as "#id".
      l_sb.append("<OPTION value=\"&#35;" + l_s + "\">#" + l_s + "\n");
    }
    l_rs1.close();
    }
    finally
    {
      // The nested finally still closes the second statement if closing the first one throws.
      try
      {
        l_st.close();
      }
      finally
      {
        if(l_st1 != null)
        {
          l_st1.close();
        }
      }
    }

    // l_s1 is reused as the selected attribute for the @system option, which is always listed
    // last.
    l_s1 = "";

    if("@system".equals(p_ing.getProfileUser()) == true)
    {
      l_s1 = " selected";
    }

    l_sb.append("<OPTION value=\"@system\"" + l_s1 + ">@system\n");

    l_sb.append("</select>\n");
  }

  l_sb.append("<SELECT name=\"savetype\" onChange='updateSavForm(\"type\");'>\n");
  l_sb.append("<OPTION value=\"default\">Default\n");

  //can use prefetching
  if(     l_bcanUseDefault
      && (p_ing.regRights.indexOf( 'O' ) > -1) )
  {
    l_sb.append("<OPTION value=\"prefetch\">Prefetch\n");
    l_sb.append("<OPTION value=\"prefetch-lite\">Prefetch thumbnails\n");
  }

  //can save access list instead of default list
  if(     l_bcanUseDefault
      && l_bhasAdmin)
  {
    l_sb.append("<OPTION value=\".access\">Global restriction\n");
  }

  //can save an archive filter if the user can be chosen or the list belongs to the system
  if(     l_bcanUseDefault
      && (p_ing.regRights.indexOf( '@' ) > -1)
      && ( (l_bhijacked == false) ||
           "@system".equals(l_tp.getListUser()) ) )
  {
    l_sb.append("<OPTION value=\".archive\">Archive filter\n");
  }

  // "New" is the preselected save type, named by the text field that follows.
  l_sb.append("<OPTION value=\"new\" SELECTED>New\n");
  l_sb.append("</select>:\n");

  l_sb.append("<INPUT type=\"text\" name=\"cListName\" value=\"\" size=12 onChange='updateSavForm(\"name\");'>\n");
  l_sb.append("&nbsp; &nbsp;\n");
  l_sb.append("<script language=\"JavaScript\">getInputButton(\"Save\",\"cOper\",\"Save\")</script>\n");
  l_sb.append("<INPUT type=hidden name=cEnter value=\"\">\n");
  // The list type is posted back so the save handler knows which kind of list it is.
  l_sb.append("<input type=hidden name=\"cListType\" value=\"" + p_listType + "\">\n");

  l_sb.append("</form>\n");
  l_sb.append("</td>\n");
  l_sb.append("</tr>\n");
  l_sb.append("</TABLE>\n");

  return l_sb.toString();
}

//-----------------------------------------------------------------------------------------------------------------------------
}
