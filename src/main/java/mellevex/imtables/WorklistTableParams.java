/*
 * Holds the paging, sorting, filtering and access settings of a worklist table, read from an HTTP
 * request, a session or a saved list file, and turns them into URL parameters and hidden form
 * fields. Each constructor fills the list descriptor and options and then builds the access list
 * via createAccessList. The session constructor sets the admin flag and profile user before that
 * call, because createAccessList reads them. createPassParams fills m_passParams once; getPageLink
 * and getFilterLink then build links from it. The print*AsForm methods write the same options as
 * hidden inputs so they survive a form submit.
 */
package mellevex.imtables;

import mellevex.actions.UserList;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.FolderToolbox;
import mellevex.lists.ListDescriptor;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class WorklistTableParams
  extends TableParams
{
    
  /**
   * Request and list-file key for the maximum row count; parsed into m_rowLimit.
   */
  public static final String RESULTLIMIT="cResultLimit";
  
  
  public String     m_user;
  String     m_quickview;
  boolean    m_prefetch = false;
  String     m_priorityFirst;
  String     m_changedFirst;
  boolean    m_localOnly;

  // access list: all the filter conditions set by the associated user.
  UserList m_accessList;

  public boolean  m_isAdmin = false;
   
  String   m_workstationID;

  /**
   * Profile user of the session; createAccessList uses it in place of a group name ("#...") when
   * the user is not an admin.
   */
  String   m_loggedUser;
  
  boolean returnBlank = false; // set to true when the user shall see EMPTY list.

  /**
   * -1 means no limit was given; a missing or unparsable value keeps -1, and links and forms only
   * carry the limit when it is 0 or more.
   */
  int     m_rowLimit = -1;
  
  protected final static boolean DEBUG = false;
  protected static Syslog m_logger = new Syslog
    ("WorklistTableParams", 0, IMEnv.getEnv ("LOG_FACILITY"));

  protected static void DEBUG (String s) {
  }
  
  public java.util.List<ListDescriptor> getCompoundLists () {
    return m_listDesc.getCompLists();
  }
  
  public boolean isFolder() {
    return m_listDesc.isStateFolder();
  }
  
  public boolean isNewCompound() {
    return m_listDesc.isStateNewCompound();
  }
  
  private String getFullListName (boolean encode) {
    // Gives "owner/name"; with encode set, the whole string is URL-encoded, including the slash.
    String list = m_listDesc.getListOwner() + "/" + m_listDesc.getListName();
    if (encode) {
      return (Helper.URLEncode (list));
    }
    return list;
  }
  
  public String getFolderName(boolean encode) {
    // Empty for anything but a folder, so callers can append the result without checking the
    // state.
    if (!isFolder()) {
      return "";
    }
    return (getFullListName (encode));
  }
  
  public String getListName (boolean encode) {
    if (!m_listDesc.isStateSaved()) {
      return "";
    }
    return getFullListName (encode);
  }
  
  private void createAccessList (String user) {
    m_accessList = new UserList();
    String doctor = user;
    // A leading "#" marks a group name; only admins get that group's filters, and other users fall
    // back to the profile user's filters.
    if (user.startsWith ("#") && !m_isAdmin) {
      doctor = m_loggedUser; // names of user groups not taken into consideration
    }
    String filterfn = IMEnv.getEnv("USERS_DATA") + "/" + doctor + "/filters/.access.rec";
        // A personal access file wins; the database lookup below only runs when that file is
        // missing.
        if (new File(filterfn).exists()) {
      m_accessList.setUser (doctor);
      m_accessList.setList (".access");
    } else { // the file doesn't exist
      String query;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
	query = "select AGROUP from " + IMEnv.getEnv("ACCESSTBL") + " where ID=?";
	ps = IMEnv.getDB().prepareStatement(query);
	ps.setString(1, doctor);
	rs = ps.executeQuery();
	// Uses the group's ".access" list. With no matching row, the UserList stays without user or
	// list, and any exception is swallowed, so the worklist is built without the group filter.
	if (rs.next()) {
	  m_accessList.setUser ("#" + rs.getString("AGROUP"));
	  m_accessList.setList (".access");
	}
	rs.close();
      } catch (Throwable th) {
	DEBUG ("querying the group of the user failed.\n");
	DEBUG(Helper.throwable2String(th));
      } finally {
	try { if (rs != null) rs.close(); } catch (Throwable th) { }
	try { if (ps != null) ps.close(); } catch (Throwable th) { }
      }
    }
  }
  
  public WorklistTableParams (IMRequest imRequest, String loggedUser) {
    // parse the parameters.
    super (imRequest, false);
    // Keeps the descriptor the base constructor set when the request has none.
    if (null!=imRequest.getListDescriptor()) {
      m_listDesc = imRequest.getListDescriptor();
    }
    m_user          = loggedUser;
    
    m_workstationID = imRequest.getRemoteAddr();
    
    try {
	String limit = imRequest.digUpVal (RESULTLIMIT);
	if (null!=limit)
	    m_rowLimit   = Integer.parseInt (limit);
    } catch(Throwable th) {
	Helper.DEBUG("WorklistTableParams", Helper.throwable2String(th));
    }

    
	createAccessList (loggedUser);
  }

  // simplified constructor, having no other params than the user.
  public WorklistTableParams(String loggedUser) {

	m_user = loggedUser;
    if (loggedUser != null) {
        createAccessList(loggedUser);
    }
  }


  public WorklistTableParams (IMSession imSession, String currentUser,
                              boolean isAdmin) 
  {
    this (imSession, currentUser, isAdmin, false);
  }
  
  /**
   * Builds the parameters from a saved list file instead of a request: filters, row limit and
   * "cExpMode" (default "none") all come from that file.
   */
  public WorklistTableParams (String loginUser, String imFile, boolean prefetch) {
    super (null, false);
    m_user = loginUser;
    m_listDesc = new ListDescriptor (0, loginUser, imFile);
    createAccessList (loginUser);
    String listFile = m_listDesc.getFileName();
    m_filters = IMType.getSingleFilterProperties (listFile);
    m_prefetch = prefetch;
    IMProperties listProps = new IMProperties();
    listProps.recRead ((listFile));
    try {
      if (listProps.containsKey (RESULTLIMIT)) {
        m_rowLimit = Integer.parseInt (listProps.getProperty (RESULTLIMIT));
      }
    } catch (Throwable th) {
      Helper.DEBUG("WorklistTableParams", Helper.throwable2String(th));
    }
    m_expMode = listProps.getProperty ("cExpMode", "none");
  }
  
  // gets the user logged and default values for sort filter and paging
  // obtained from imSession.imRequest
  public WorklistTableParams (IMSession imSession, String loggedUser, 
    boolean isAdmin, boolean localOnly) 
  {
    // The fields createAccessList reads (m_isAdmin, m_loggedUser) are set before it is called
    // below; initParams runs last, after all worklist fields are in place.
    super(imSession.imRequest, false);
    m_listDesc = imSession.imRequest.getListDescriptor();
    m_loggedUser = imSession.getProfileUser();
    m_user     = loggedUser;
    m_isAdmin = isAdmin;
    // Local-only needs both the caller's permission and the request flag "cLoc" set to exactly
    // "true".
    m_localOnly = localOnly && "true".equals (imSession.imRequest.digUpVal ("cLoc"));
    
    // store the folder properties.
    if (isFolder() && m_listDesc.isStateCustom()) {
      FolderToolbox.saveFolderProps (imSession.imRequest);
    }
    
    // parse the parameters.
    try {
	String limit = imSession.imRequest.digUpVal (RESULTLIMIT);
	if (null!=limit)
	    m_rowLimit   = Integer.parseInt (limit);
    } catch(Throwable th) {
	Helper.DEBUG("WorklistTableParams", Helper.throwable2String(th));
    }
    
    m_quickview    = imSession.imRequest.getVal ("cQV");
	m_priorityFirst = imSession.imRequest.digUpVal ("cStat");
    m_changedFirst = imSession.imRequest.digUpVal ("cChangedFirst");
    m_workstationID = imSession.getClientID();
    
	createAccessList (m_user);
    initParams(imSession.imRequest,true);
  }
  
  
  public String getWorkstationID () {
    if (null==m_workstationID) {
      return "";
    }
    return m_workstationID;
  }
  
  // replaces the filter list by new Properties object.
  // Returns a reference to the previous Properties.
  public Properties setFiltersDirectly (Properties newFilters) {
	Properties old = m_filters;
    m_filters = newFilters;
	return old;
  }
  
  protected void createPassParams() {
  	// Returns early once the base class has marked the parameters built, so later setDefault*
  	// calls do not change links built after that point.
  	if (m_passParamsCreated) return;
    super.createPassParams();
    
    m_passParams.setProperty ("STAT", "&cStat=" + m_priorityFirst);
    m_passParams.setProperty ("CHNG", "&cChangedFirst=" + m_changedFirst);
    m_passParams.setProperty ("LOC",  "&cLoc=" + m_localOnly);
   
    if (m_listDesc.isStateFolder()) {
      m_passParams.setProperty ("FLDR", "&cFolder=" + getFolderName(true));
    }
    
    // Left out at -1, so links without a limit stay unlimited.
    if (m_rowLimit>-1) {
      m_passParams.setProperty ("LIM", "&" + RESULTLIMIT + "=" + m_rowLimit);
    }
    
    // to store the compound list params
    if (m_listDesc.isStateCompound()) {
      StringBuffer compLists = new StringBuffer();
      java.util.List<ListDescriptor> list = m_listDesc.getCompLists();
      // Each entry becomes ";" plus the URL-encoded "owner/name"; substring(1) then drops the
      // leading ";", e.g. two lists give "enc1;enc2".
      for (int idx=0;idx<list.size();idx++) {
        ListDescriptor ld = list.get(idx);
        compLists.append (";" + Helper.URLEncode(ld.getListOwner() + "/" + ld.getListName()));
      }
      if (compLists.length()>0) {
        m_passParams.setProperty ("COMP", "&cCompoundLists=" + compLists.substring(1));
      }      
    }
  }

  /**
  Returns a string, representing the compound list parameters. We need them to 
  open another compound list in MainListPage or save it as a user saved list in
  SaveListPage.
   */
  public String getCompoundListsAsParams () {
    if (m_listDesc.isStateCompound()) {
      // to store the compound list params
      StringBuffer compLists = new StringBuffer();
      java.util.List<ListDescriptor> list = m_listDesc.getCompLists();
      for (int idx=0;idx<list.size();idx++) {
        ListDescriptor ld = list.get(idx);
        compLists.append (";" + Helper.URLEncode(ld.getListOwner() + "/" + ld.getListName()));
      }
      String cl = "";
      if (compLists.length()>0) {
        cl = compLists.substring(1);
      }
      // A compound state with no member lists still yields "&cCompoundLists=" with an empty value.
      return ("&cCompoundLists=" + cl);
    }
    return "";
  }

  public void setDefaultPriorityFirst(String str) {
      m_priorityFirst = str;
  }

  public void setDefaultChangedFirst(String str) {
      m_changedFirst = str;
  }

  public void setDefaultLocalOnly(boolean locOnly) {
      // Prefetch mode always forces local-only off, whatever is passed.
      m_localOnly = locOnly && !m_prefetch;

  }

  // additionally, the compoundlists are appended
  public String getPageLink (TableDescriptor tableDesc, int requestedPage) {
  	createPassParams();
    // Non-compound lists use the base link; compound lists must carry the member lists, which the
    // base link lacks.
    if (!m_listDesc.isStateCompound()) {
      return (super.getPageLink (tableDesc, requestedPage));
    }
    
    StringBuffer q = new StringBuffer();
    q.append (m_passParams.getProperty ("RESULTID", ""));
    q.append (m_passParams.getProperty ("EXTRA", ""));
    q.append (getPassList());
    q.append ("&cPage=" + requestedPage);

    // q always holds "&cPage=...", so substring(1) drops a leading "&": "&cResultID=x&cPage=2"
    // becomes "?cResultID=x&cPage=2", and the compound-list parameter follows.
    String composed = "?" + q.toString().substring (1) + getCompoundListsAsParams();
  	return (tableDesc.getIndexPage() + composed);
  }

  public String getFilterLink(String fieldName, TableDescriptor tableDesc) {
  	createPassParams();
    String tabName = tableDesc.getFieldManager().getTableName(fieldName);
    String tabNameParam = "&cIndexTab=" + tabName;
	String indexPage = "&cIndexPage=" + tableDesc.getIndexPage();
	// cGlobUser is added only when the list's owner differs from the viewing user, so the filter
	// page opens the owner's list.
	String cGlob = m_user.equals(getListUser())?"":"&cGlobUser=" + Helper.URLEncode(getListUser());
    // PAGE is left out so the filter page starts without the current page number.
    String pp = getPassParamsExcept (new String[] { "PAGE" }) +
	  "&cField=" + fieldName + tabNameParam + indexPage + cGlob;
    
    if (! "".equals (pp)) {
      pp = "?" + pp.substring (1); // replace the first '&' with the '?'
    }
    
    String filterPage=tableDesc.getTableProperties().getPage("Filter");
    return (filterPage + pp);
  }
  
  public String getList() {
    return m_listDesc.getListName();
  }
  
  // returns the user that owns the currently viewed list
  public String getListUser() {
    // Saved lists and folders belong to their owner; a compound list is attributed to the owner of
    // its first member list.
    if ((m_listDesc.isStateSaved() || m_listDesc.isStateFolder()) &&
         !m_listDesc.isStateNewCompound()) {
      return m_listDesc.getListOwner();
	} else if (m_listDesc.isStateCompound()) {
      try {
        // An empty or missing member list throws here, is logged, and falls through to m_user.
        return ((ListDescriptor) m_listDesc.getCompLists().get(0)).getListOwner();
      } catch (Throwable th) {
        Helper.DEBUG("WorklistTableParams.getListUser", Helper.throwable2String(th));
      }
    }
    return m_user;
  }
  
  public boolean isPrefetch() {
    return m_prefetch;
  }
  
  public String getQuickViewStudy() {
    return m_quickview;
  }
  
  // Returns a filter clause, which shall be added by the SQL statement to get a
  // table result. This clause is taken from the access list of the user.
  // Returns an empty string when the list is absent.
  public String getAccessFilterClause() {
    // "1=2" is never true, so the AND makes the query return no rows.
    if (returnBlank) {
      return " AND 1=2";
    }
    if (null==m_accessList) {
      return "";
    }
    return m_accessList.getFilterClause();
  }
  
  public String getEditFiltersLink (IMSession imSession,
                                    TableDescriptor tableDesc,
                                    String addURLParams) {
    // Same cGlobUser rule as getFilterLink; a null addURLParams is turned into "" first so the
    // append works.
    if (!m_user.equals(getListUser())) {
      if (addURLParams==null)
        addURLParams = "";
      addURLParams += "&cGlobUser=" + Helper.URLEncode (getListUser());
    }
    return super.getEditFiltersLink(imSession, tableDesc, addURLParams);
  }
  
  public boolean isPriorityFirst() {
    // Anything but exactly "false", including null, counts as true.
    return !("false".equals (m_priorityFirst));
  }
  
  public boolean isChangedFirst() {
    return !("false".equals (m_changedFirst));
  }

  public boolean isLocalOnly() {
    return (m_localOnly);
  }
  
  private static String escapeAttr(Object value) {
    // String.valueOf turns null into "null", so a field that was never set prints value="null".
    // Example: a"b becomes a&quot;b.
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&':  sb.append("&amp;");  break;
        case '<':  sb.append("&lt;");   break;
        case '>':  sb.append("&gt;");   break;
        case '"':  sb.append("&quot;"); break;
        case '\'': sb.append("&#39;");  break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }
  
  public void printStatFirstAsForm(JspWriter out) throws java.io.IOException {
    out.println("<input type=hidden name=cStat value=\"" + 
      escapeAttr(m_priorityFirst) + "\">");
  }
  
  public void printChangedFirstAsForm(JspWriter out) throws java.io.IOException {
    out.println("<input type=hidden name=cChangedFirst value=\"" + 
      escapeAttr(m_changedFirst) + "\">");
  }
  
  // prints the cLoc param
  public void printLocalOnlyAsForm(JspWriter out) throws java.io.IOException {
    // m_localOnly is a boolean, so the value is always "true" or "false".
    out.println ("<input type=hidden name=cLoc value=\"" +
                 m_localOnly + "\">");
  }
  
  // Prints a form field representing that the list is shown as folder.
  public void printFolderAsForm(JspWriter out) throws java.io.IOException {
    if (isFolder()) {
      out.println ("<input type=hidden name=cFolder value=\"" + 
                 escapeAttr(getFolderName(false)) + "\">");
    }
  }

  public void printResultLimitAsForm(JspWriter out) throws java.io.IOException {
    if (m_rowLimit>-1) {
      out.println ("<input type=hidden name=" + RESULTLIMIT + " value=\"" + 
        m_rowLimit + "\">");
    }
  }
  
  // prints the currently shown compound lists
  public void printCompoundListsAsForm(JspWriter out) throws java.io.IOException {
    if (!m_listDesc.isStateCompound()) {
      return;
    }
    // Unlike the URL form, entries here are HTML-escaped rather than URL-encoded, and ";" goes
    // only between entries: "o1/l1;o2/l2".
    StringBuffer form = new StringBuffer ("<input type=\"hidden\" name=\"cCompoundLists\" value=\"");
    java.util.List<ListDescriptor> list = m_listDesc.getCompLists();
    for (int idx=0;idx<list.size();idx++) {
      ListDescriptor ld = list.get(idx);
      form.append (escapeAttr(ld.getListOwner() + "/" + ld.getListName()));
      if (idx < list.size()-1) {
        form.append (";");
      }
    }
    form.append ("\">");
    out.println (form);
  }
  
  // prints the worklist specific form fields, unless called from a java context.
  public void printPageFormParams (IMSession imSession) throws java.io.IOException {
    super.printPageFormParams (imSession);
    // A request with m_context set skips the worklist fields, so only the base class fields are
    // printed.
    if (null!=imSession.imRequest && null!=imSession.imRequest.m_context)
      // called from a java context.
      return;
    // Of the worklist fields, only priority, compound lists and folder are written here;
    // changed-first, local-only and result limit need their own print calls.
    printStatFirstAsForm (imSession.out);
    printCompoundListsAsForm (imSession.out);
    printFolderAsForm (imSession.out);
  }

  public int getRowLimit() {
    // -1 when no limit was set or the value could not be parsed.
    return m_rowLimit;
  }

}
