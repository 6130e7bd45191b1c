/*
 * Builds the column set for a table of user lists: three fixed columns (user ID, list name, item
 * count) come first, followed by one column for each action in the given UserList, and each column
 * gets a FieldDescriptor keyed by its field id. Cell rendering sends non-empty values through the
 * IMType chosen by field id and VR. The item-count column alone is typed INT and is left out of
 * sorting and filtering.
 */
package mellevex.imtables;

import mellevex.actions.UserList;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.types.IMType;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

/** This manages the fields from one or several user lists.
 */

public class UserListFieldManager extends IMFieldManager {
  /** Requires an UserList object. */
  public UserListFieldManager(UserList rights) {
    super(IMEnv.getEnv("FIELDSTBL"),IMEnv.getEnv("TYPESTBL"), "UsersLists");
    m_filterMode=0;
    m_fieldDescriptors = new Hashtable();
    String actions[],fids[],names[], kinds[];
    actions = rights.getActionsNameArray();
    fids = rights.getActionsFIDarray();
    // The array holds 3 fixed slots plus one per action, so a UserList with 2 actions yields 5
    // fields, and indices 3 and 4 take fids[0] and fids[1].
    m_fid = new String[3+fids.length];
    names = new String[m_fid.length];
    kinds = new String[m_fid.length];

    m_fid[0]="LUSR";//"User ID";
    m_fid[1]="LLST";//"List Name";
    m_fid[2]="LITM";//"#items";
    names[0]="User ID";
    names[1]="List Name";
    names[2]="#Items";
    kinds[0]="ui";
    kinds[1]="LO";
    kinds[2]="IS";

    for (int i=3; i<m_fid.length; i++){
      m_fid   [i]=fids[i-3];
      names[i]=actions[i-3];
      kinds[i]="ac";
    }

    String tip="",pat="",wid="",align="",fmt="";
    FieldDescriptor fd;
    Set tn = new HashSet();
    tn.add("UsersLists");
    String length = "64";
    int ps=0;
    // Every descriptor shares the same empty tip, pattern, width, alignment and format, the single
    // table-name set and length "64". A repeated field id replaces the earlier descriptor in the
    // table.
    for (int i=0; i<m_fid.length; i++){
      fd = new FieldDescriptor(tip,pat,names[i],kinds[i],wid,align,fmt,tn,length,ps);
      m_fieldDescriptors.put(m_fid[i],fd);
    }
  }

  /** returns the fields for this FieldManager
    * @return an array of the fields
    */
  public String[] getFields   ()               {return m_fid;}

  /**
   * Builds a UserList from the session's registered rights and a temporary manager, only to return
   * its field ids.
   */
  public static String[] getFields(IMSession env) {
    UserList rights = new UserList();
    rights.setListUserRights(env.regRights);
    UserListFieldManager fm = new UserListFieldManager(rights);
    return fm.getFields();
  }

  /** returns the IMD Atype/VR of the field
    * @param colid the field
    * @return the VR
    */
  public String getIMDbType     (String colid)   {
    // Any id other than LITM, unknown ids included, is reported as CHAR.
    if ("LITM".equals(colid)) return "INT";
return "CHAR";
  }
  public String getTableName    (String colid)   {
    return "UsersLists";
  }
  public String display(String val, String colid, Result res, Properties nogo, IMSession env) {
    // A null or empty value renders as a non-breaking space instead of going through the type
    // renderer.
    if(val!=null&&!"".equals(val)) {
      String noshow="&nbsp;";
      String vr;
      IMType display;
      vr=getVR(colid);
      display=IMType.getTypeFor(colid,vr);
      return display.displayField(val,colid, res, nogo, env);
    } else {
      return "&nbsp;";
    }
  }
  public String display(String[] val, String colid, Result res,Properties nogo, IMSession env) {
    if (val==null)return "&nbsp;";
    // Only the first value of the array is rendered, and any further entries are ignored.
    return display(val[0],colid,res,nogo, env);
  }
  public boolean isSortable(String colid) {
    // The item count can be neither sorted nor filtered on.
    return !"LITM".equals(colid);
  }
  public boolean isFilterable(String colid) {
    return !"LITM".equals(colid);
  }

  String[] m_fid;

}
