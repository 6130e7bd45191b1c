package mellevex.imtables;

import mellevex.actions.UserList;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.FilterClauseToolbox;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.types.flag.IMTypeur;
import mellevex.util.FilterNames;
import mellevex.util.Helper;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Properties;

/**
 * Shows the user and group list files as a result set.
 */
public class UserListResult extends TextFileResult {
  /**
   * @param td table descriptor
   * @param user user whose lists shown
   * @param type list type
   */
  public UserListResult(TableDescriptor td, String user, int type) {
    super(td);
    m_ilistType = type;
    if(user.equals("@support")) {
      m_admin = true;
      m_user = "@support";
      m_rights = IMTypeur.fullRight(); // rights of support user
    } else {
      m_user = user;
      try { // Select user's access rights
        Connection db=IMEnv.getDB();
        PreparedStatement ps=db.prepareStatement("SELECT RIGHTS FROM "+IMEnv.getEnv("ACCESSTBL")+" WHERE ID=?");
        ps.setString(1,m_user);
        ResultSet rs=ps.executeQuery();

        if(!rs.next()) {
          DEBUG("List User not found!");
          return;
        }

        m_rights = rs.getString("RIGHTS");
      } catch(Throwable e) {
        DEBUG("Constructor SQL Error: "+e.getMessage());
        return;
      }
      m_admin =  (m_rights.indexOf('A')!=-1);
    }
    super.objectInit();
  }
  /** returns list files sorted case-insensitively.
   * @param listUser user, group or "@system"
   * @return array of names, including extension (.rec)
   */
  private String[] sortedListFiles(String listUser) {
    File f;
    String[] ls;
    f = new File(GenericUserList.getListFolderName(m_ilistType, listUser));
    if(!f.exists()) {
      f.mkdir();
      return new String[0];
    }
    ls = f.list(new FilterNames(".rec",2));
    Helper.sortCaseInSensitive(ls);
    return ls;
  }
  /**
   * Count list rows
   * @param user owner (rights of user)
   * @param fileName file complete name of list file
   * @return number of study/instances
   */
  public static int studyCounter(String user, String fileName) {
    ListDescriptor ld = new ListDescriptor(0, user, fileName);
    return GenericUserList.countListElements(ld);
  }
  /**
   * Find global restrictions for a user
   * @param user whose restrictions are needed
   * @return filter clause from getFilterClause() or null if no global restrictions
   */
  public static String getGlobalRestrictionClause(String user) {
    String fn = GenericUserList.getListFileName(0, user, ".access");
    return (new File(fn)).exists() ? FilterClauseToolbox.getFilterClause(fn) : null;
  }
  /**
   * creates the text file.
   * The text file contains the user and list in one line,
   * separated by blanks. the first Blank is between the fields,
   * the second Blank is between the "end of the fields" and the "encoded UserList".
   * Encoded means that Blank, CR, LF, #, &,+, ? are passed to URI-Encoding
   * @return true on success
   */
  protected boolean createTextFile() {
    Properties filters = m_descriptor.getFilters();
    String listUserFilter = filters.getProperty("LUSR");

    String[] lfs;
    StringBuffer content = new StringBuffer();
    String lx;
    int i,j;
    LinkedList luser = new LinkedList();

    if(!m_admin) {
      luser.add(m_user);
      try {
        // include user's group
        Connection db=IMEnv.getDB();
        PreparedStatement ps=db.prepareStatement("SELECT AGROUP FROM "+IMEnv.getEnv("ACCESSTBL")+" WHERE ID=?");
        ps.setString(1,m_user);
        ResultSet rs=ps.executeQuery();
        if(rs.next()) luser.add("#"+rs.getString("AGROUP"));
        rs.close();
      } catch(Throwable e) {
        DEBUG("Constructor Error: "+e.getClass()+" : "+e.getMessage());
        return false;
      }
    } else {
      // all users as owner
      try {
        Connection db=IMEnv.getDB();
        Statement st=db.createStatement();
        ResultSet rs=st.executeQuery("SELECT ID FROM "+IMEnv.getEnv("ACCESSTBL"));
        while(rs.next()) {
          lx=rs.getString("ID");
          if(listUserFilter==null||IMType.getTypeFor("PN").isMatching(listUserFilter,lx,false))
            luser.add(lx);
        }
        rs.close();
        if(listUserFilter==null||IMType.getTypeFor("PN").isMatching(listUserFilter,"@system",false))
          luser.add("@system");
        // all user groups
        rs=IMEnv.getDB().createStatement().executeQuery("SELECT ID FROM "+IMEnv.getEnv("GROUPSTBL"));
        while(rs.next()) {
          lx="#"+rs.getString("ID");
          if(listUserFilter==null||IMType.getTypeFor("PN").isMatching(listUserFilter,lx,false))
            luser.add(lx);
        }
        rs.close();
      } catch(Throwable e) {
        DEBUG("Constructor Error: "+e.getClass()+" : "+e.getMessage());
        return false;
      }
    }

    /*
     * all own lists as set for ignoring the user group lists of member, if
     * own lists in content sets, so a user has to take care about not
     * to have lists as a member of both, his (overwritten) own lists and as a user group list
     */
    HashSet ownSet = new HashSet();
    lfs=sortedListFiles(m_user);
    for(i=0;i<lfs.length;i++)
      ownSet.add(lfs[i]);
    UserList actionList = new UserList();// used to calculate rights
    actionList.setListUserRights(m_rights);
    Object ar=null;
    String[] ls=(String[])luser.toArray(new String[0]);
    ls=Helper.sortCaseInSensitive(ls);
    for(i=0;i<ls.length;i++) { // for all users
      actionList.setUser(ls[i]);
      lfs=sortedListFiles(ls[i]);
      for(j=0;j<lfs.length;j++) { // for all lists of list-user
        if(m_admin || !lfs[j].startsWith(".")) { // e.g. do not show ".access" files
          if(m_admin || ls[i].equals(m_user) || !ownSet.contains(lfs[j])) { // exclude overwriten lists
            // making actionList = group + own fit together
            lx=lfs[j];
            lx=lx.substring(0,lx.length()-4); // strip off the extension
            actionList.setList(lx);
            if("".equals(lx)) lx="\t.\t";
            // to avoid the problem reading an empty column field:
            // put an '.' there, if there is no listname (for group lists)
            // "str1"+" "+"str2"+" "+"#n" should have always
            // three elements when splited using " "
            content.append(Helper.URLEncode(ls[i]))
              .append(' ').append(Helper.URLEncode(lx))
              .append(' ').append("#").append(actionList.getActionsStates())
              .append('\n');
          }
        }
      }
    }
    Helper.writeTextFile(IMEnv.getEnv("TMP") + "/txt." + m_resultID + ".content", content.toString());
    String[] fs = ((IMFieldManager)m_fieldManager).getFields();

    m_metaData.setFields(fs);
    m_metaData.setSorts(new String[] {"a_LUSR", "a_LLST"});
    return true;
  }
  public String[] getIDFields()
  {
    return new String[] { "LUSR", "LLST" };
  }
  /** get List type.
   * @return list type */
  public int getListType() {
    return m_ilistType;
  }
  int m_ilistType;
  String m_user;
  String m_rights;
  boolean m_admin;
}
