/*
 * Manages saved list filters, each stored as a ".rec" property file under a per-user "filters"
 * folder, with one subfolder per list type. A list is addressed by type, owner and name;
 * getListFileName turns these into a path, and the static property helpers read or rewrite one key
 * of that file. A compound list names its members in COMPOUNDLISTS, and each member names its
 * containers in CONTAINERLISTS. Both hold newline-separated names, each optionally written as
 * "owner/name". save, rename and delete update both sides of each link and return every file they
 * touched, a list that proliferateFiles can pass to an external script. An instance needs setUser
 * before setList, because setList ignores calls while user is null.
 */
package mellevex.lists;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.IMAdminLogger;
import mellevex.jsputil.WorklistToolbox;
import mellevex.tables.Result;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/** generic OO interface for saved user lists */
public class GenericUserList {
  /**
   * Key in a member list's file naming the compound lists that contain it; while it is non-empty,
   * delete refuses to remove that member.
   */
  public static final String CONTAINERLISTS ="cContainerLists";
  /**
   * Key in a compound list's file naming its member lists; a non-empty value makes isCompound
   * true.
   */
  public static final String COMPOUNDLISTS ="cCompoundLists";

  /**
   * Type codes are indexes into LIST_SUBDIRS, LIST_TYPE_NAMES, LIST_TYPE_GUI_NAMES,
   * LIST_TYPE_RIGHTS and INDEXPAGES, so every array must keep one entry per code in this order.
   */
  public static final int LIST_DEFAULT =0;
  public static final int LIST_USERFILTER =LIST_DEFAULT+1;
  public static final int LIST_SCHEDULERPATIENTSFILTER =LIST_DEFAULT+2;
  public static final int LIST_SCHEDULERORDERSFILTER =LIST_DEFAULT+3;
  public static final int LIST_SCHEDULERFACILITIESFILTER =LIST_DEFAULT+4;
  public static final int LIST_SCHEDULERDEVICESFILTER =LIST_DEFAULT+5;
  public static final int LIST_SCHEDULERPROCEDURESFILTER =LIST_DEFAULT+6;
  public static final int LIST_SCHEDULERINSURERSFILTER =LIST_DEFAULT+7;
  public static final int LIST_SCHEDULERREFERRERSFILTER =LIST_DEFAULT+8;
  public static final int LIST_SCHEDULERLOGSFILTER =LIST_DEFAULT+9;
  public static final int LIST_SCHEDULERICD9FILTER =LIST_DEFAULT+10;

  /**
   * Number of type codes; it sizes INDEXPAGES, and a type at or above it is out of range for every
   * per-type array.
   */
  public static final int LIST_NUM =LIST_DEFAULT+11;

  /**
   * Appended after "filters" to form a type's folder; the empty first entry puts work lists
   * directly in the filters folder, and setListFileName compares these strings exactly to recover
   * the type from a path.
   */
  public static final String[] LIST_SUBDIRS= { "",
                                               "/userlists",
                                               "/schedpatients",
                                               "/schedorders",
                                               "/schedfacilities",
                                               "/scheddevices",
                                               "/schedprocedures",
                                               "/schedinsurers",
                                               "/schedreferrers",
                                               "/schedlogs",
                                               "/schedICD9"
                                             };

  /**
   * Type labels passed to the admin log by rename, delete, save and saveSimple.
   */
  public static final String[] LIST_TYPE_NAMES= { "WORKLISTFILTER",
                                                  "USERLISTFILTER",
                                                   "SCHEDULERPATIENTSFILTER",
                                                   "SCHEDULERORDERSFILTER",
                                                   "SCHEDULERFACILITIESFILTER",
                                                   "SCHEDULERDEVICESFILTER",
                                                   "SCHEDULERPROCEDURESFILTER",
                                                   "SCHEDULERINSURERSFILTER",
                                                   "SCHEDULERREFERRERSFILTER",
                                                   "SCHEDULERLOGSFILTER",
                                                   "SCHEDULERICD9FILTER"
                                                 };

  /**
   * Display names for the same type codes, in the same order.
   */
  public static final String[] LIST_TYPE_GUI_NAMES= { "Work list",
                                                      "User list",
                                                      "Scheduler Patient list",
                                                      "Scheduler Order list",
                                                      "Scheduler Facility list",
                                                      "Scheduler Device list",
                                                      "Scheduler Procedure list",
                                                      "Scheduler Insurer list",
                                                      "Scheduler Referrer list",
                                                      "Scheduler Log List",
                                                      "Scheduler ICD9 List"
                                              };

  /**
   * Per-type rights strings, indexed like the other type arrays; only the user list type has a
   * non-empty value.
   */
  public static final String[] LIST_TYPE_RIGHTS= { "",
                                                   "A",
                                                   "",
                                                   "",
                                                   "",
                                                   "",
                                                   "",
                                                   "",
                                                   "",
                                                   "",
                                                   ""
                                                 };

  /**
   * Request parameter names that save and saveSimple copy into a list file; cFields (and cSorts in
   * save) are multi-valued and joined by newlines, the rest are copied only when the request holds
   * a value.
   */
  public static Set<String> USERLISTFIELDS= new HashSet<String>();
  static {
    USERLISTFIELDS.add("cPageSize");
    USERLISTFIELDS.add("cFields");
    USERLISTFIELDS.add("cSorts");
    USERLISTFIELDS.add("cStat");
    USERLISTFIELDS.add("cLoc");
    USERLISTFIELDS.add("cRefr");
    USERLISTFIELDS.add("cExpMode");
    USERLISTFIELDS.add("cOrderScheduleMode");
    USERLISTFIELDS.add("cResultLimit");
  }

  /**
   * Pages registered per type; save passes the first page of the current type to expandList, so
   * each type needs at least one registered page or save fails with a NullPointerException.
   */
  public static final List<String> INDEXPAGES[] =new List[LIST_NUM];
  private static void registerListedPage (int listType,String listedPage) {
    // Creates the per-type list on first use, so one type can collect several pages.
    if (INDEXPAGES[listType]==null) INDEXPAGES[listType]=new ArrayList<String>();
    INDEXPAGES[listType].add(listedPage);
  }
  static {
    // Registration order matters: for work lists "/cases/index.jsp" is entry 0 and is the page
    // save uses.
    registerListedPage(LIST_DEFAULT,"/cases/index.jsp");
    registerListedPage(LIST_DEFAULT,"/cases/getpbs.jsp");
    registerListedPage(LIST_USERFILTER,"/imadmin/users.jsp");
    registerListedPage(LIST_SCHEDULERPATIENTSFILTER,  "/scheduler/patients.jsp");
    registerListedPage(LIST_SCHEDULERORDERSFILTER,  "/scheduler/orders.jsp");
    registerListedPage(LIST_SCHEDULERFACILITIESFILTER,"/scheduler/facilities.jsp");
    registerListedPage(LIST_SCHEDULERDEVICESFILTER,  "/scheduler/devices.jsp");
    registerListedPage(LIST_SCHEDULERPROCEDURESFILTER,"/scheduler/procedures.jsp");
    registerListedPage(LIST_SCHEDULERINSURERSFILTER,  "/scheduler/insurers.jsp");
    registerListedPage(LIST_SCHEDULERREFERRERSFILTER,  "/scheduler/referrers.jsp");
    registerListedPage(LIST_SCHEDULERLOGSFILTER,  "/scheduler/logs.jsp");
    registerListedPage(LIST_SCHEDULERICD9FILTER,  "/scheduler/ICD9.jsp");
  }

  /** return list content of Filter */
  public static Result getListContent (ListDescriptor lde) {
      Result ret =null;
    // Only work lists (type 0) can be fetched; any other type throws a RuntimeException, which
    // countListElements passes on to its caller.
    switch (lde.getListType()) {
        case 0:
              ret=WorklistToolbox.getListContent(lde.getListOwner(),lde.getListName(),false);
             break;
        default:
          throw new RuntimeException("unhandled list type: "+lde.getListType());
    }
    return ret;
  }

  public static int countListElements (ListDescriptor lde) {
    Result listresult=getListContent(lde);
    // Loads the full content through getListContent and counts every row of the result.
    return listresult.countAll();
  }

  ////////////////
  // attributes //
  ////////////////

  protected int m_type =LIST_DEFAULT;

  /**
   * Owner whose folder holds the file; it may differ from the session user when the list was
   * reached through an "owner/name" reference.
   */
  protected String user;   // current user
  /**
   * Bare list name: no folder and no ".rec" suffix.
   */
  protected String list;  // current list name (no other information included!)

  public GenericUserList () {
    super();
  }

  /////////////
  // setters //
  /////////////

  public void setListType (int type) {
    m_type =type;
  }

  public int getListType () {
    return m_type;
  }

  public void setUser (String user) {
    this.user =user;
  }

  public void setList (String list) {
    // Ignores the call while user is unset, so setUser must come first.
    if (user==null || list==null) return;
    this.list = list;
  }

  ////////////////////////////////////////////////////////////////////////////
  // save, delete, rename a list, return array of affected array file names //
  ////////////////////////////////////////////////////////////////////////////

  // all affected list files are modified so that they
  // contain changed CONTAINERLISTS respectively COMPOUNDLISTS properties

  /**
   * Rename list.
   *
   * @param se browser session for admin logging
   */
  public List<String> rename (String newName, IMSession se) {
    // Nothing is renamed without a current list name; an empty result means no files were touched.
    if (list==null) return new ArrayList<String>();
    List<String> ret =new ArrayList<String>();

    // A compound list renames itself in each member's CONTAINERLISTS; any other list renames
    // itself in each container's COMPOUNDLISTS. Only one of the two branches runs.
    if (isCompound(m_type,user,list)) {
      String children =getProperty(m_type,user,list,COMPOUNDLISTS);
      StringTokenizer st =new StringTokenizer(children,"\n");
      while (st.hasMoreTokens()) {
        String        child =st.nextToken();
        String        cuser =user;
        // An entry "bob/a" is resolved in bob's folder; a bare "a" is resolved in the current
        // user's folder.
        int           index =child.indexOf('/');
        if (index>-1) {
          cuser =child.substring(0,index);
          child =child.substring(index+1);
        }
        String        childParents =getProperty(m_type,cuser,child,CONTAINERLISTS);
        StringTokenizer cst =new StringTokenizer(childParents,"\n");
        String        newProp ="";
        while (cst.hasMoreTokens()) {
          String next =cst.nextToken();
          // An old entry can be bare or owner-qualified; the replacement is always written as
          // "user/newName", so bare references become qualified.
          if (next.equals(list)||next.equals(user+"/"+list))
            newProp +="\n"+user+"/"+newName;
          else              newProp +="\n"+next;
        }
        // If the member's key was empty, nothing is written, but its file name is still added to
        // the result.
        if (newProp.length()>0)
          setProperty(m_type,cuser,child,CONTAINERLISTS,newProp.substring(1));
        ret.add(getListFileName(m_type,cuser,child));
      }
    }
    else {
      // Same rewrite in the other direction: each container's member list gets the new name.
      String containers =getProperty(m_type,user,list,CONTAINERLISTS);
      StringTokenizer st =new StringTokenizer(containers,"\n");
      while (st.hasMoreTokens()) {
        String        container =st.nextToken();
        String        cuser =user;
        int           index =container.indexOf('/');
        if (index>-1) {
          cuser    =container.substring(0,index);
          container=container.substring(index+1);
        }
        String        containerChildren =getProperty(m_type,cuser,container,COMPOUNDLISTS);
        StringTokenizer cst =new StringTokenizer(containerChildren,"\n");
        String        newProp ="";
        while (cst.hasMoreTokens()) {
          String next =cst.nextToken();
          if (next.equals(list)||next.equals(user+"/"+list))
            newProp +="\n"+user+"/"+newName;
          else              newProp +="\n"+next;
        }
        if (newProp.length()>0)
          setProperty(m_type,cuser,container,COMPOUNDLISTS,newProp.substring(1));
        ret.add(getListFileName(m_type,cuser,container));
      }
    }

    String listFile =getListFileName();
    File oldFile =new File(listFile);
    // lastIndexOf limits the replacement to the file-name tail: for
    // ".../filters/userlists/abc.rec", renaming "abc" to "xyz" gives
    // ".../filters/userlists/xyz.rec", and folders whose names contain "abc" stay unchanged.
    int pos      =listFile.lastIndexOf(list); // last occurrence

    String newListFile =listFile.substring(0,pos)+
                        Helper.replace(listFile.substring(pos),list,newName);
    File newFile =new File(newListFile);
    // The file is moved only after the references are rewritten, because getProperty and
    // setProperty above build paths from the old name.
    oldFile.renameTo(newFile);

    IMAdminLogger.logFileAction(se, user, LIST_TYPE_NAMES[m_type],
      list+".rec", "RENAME", null, newName);

    // Both the old and the new path are returned, so the caller can propagate the removal and the
    // new file.
    ret.add(listFile);
    ret.add(newListFile);

    // Points this object at the renamed file, so later calls such as save or exists use the new
    // name.
    setList(newName);
    return ret;
  }


  /** Delete a list and return affected list files.
   *
   *  @param se browser session for admin logging
   */
  public List<String> delete (IMSession se) throws IMGeneralException {
    // Without both owner and name there is no file to address, so nothing is touched.
    if (list==null || user==null) return new ArrayList<String>();

    // A list that still appears as a member of some compound list is refused before anything is
    // modified.
    if (!isDeletable(m_type,user,list))
      throw new IMGeneralException("This list cannot be deleted, "
           +"because it is referenced by at least one compound list!"
           ,"cases/lists.jsp","Delete error","/cases/lists.jsp");

    List<String>  ret      =new ArrayList<String>();
    String        children =getProperty(m_type,user,list,COMPOUNDLISTS);
    if (children.length()>0) {
      StringTokenizer st =new StringTokenizer(children,"\n");
      while (st.hasMoreTokens()) {  // for each sub list
        String        child =st.nextToken();
        String        cuser =user;
        int           index =child.indexOf('/');
        if (index>-1) {
          cuser =child.substring(0,index);
          child =child.substring(index+1);
        }
        String        childParents =getProperty(m_type,cuser,child,CONTAINERLISTS);
        StringTokenizer cst =new StringTokenizer(childParents,"\n");
        String        newProp ="";
        while (cst.hasMoreTokens()) {
          String next =cst.nextToken(); // may be prefixed with the owner
          // Keeps every container entry except this list, in either its bare or its "user/list"
          // form.
          if (!next.equals(list) && !next.equals(user+"/"+list)) {
            newProp +="\n"+next;
          }
        }
        // When no container remains, the key is removed, so isDeletable returns true for that
        // member.
        if (newProp.length()>0)
          setProperty(m_type,cuser,child,CONTAINERLISTS,newProp.substring(1));
        else
          removeProperty(m_type,cuser,child,CONTAINERLISTS);
        ret.add(getListFileName(m_type,cuser,child));
      }
    }

    String listFile =getListFileName();
    File   oldFile  =new File(listFile);
    // The file is removed only after each member has dropped its reference to it.
    oldFile.delete();

    ret.add(listFile);

    IMAdminLogger.logFileAction(se, user, LIST_TYPE_NAMES[m_type],
      list+".rec", "DELETE", null);

    return ret;
  }

  //////////////////////////////////////
  // save list, return affected files //
  //////////////////////////////////////

  // all lists referenced as compound lists are modified so that they contain
  // the changed property CONTAINERLISTS; return array of file names of
  // actually modified lists

  private static void passField (IMRequest parset,String parComp,IMProperties listProps) {
    // Absent parameters leave the key out of the file, rather than storing an empty value.
    String val =parset.getVal(parComp);
    if (val!=null) listProps.setProperty(parComp,val);
  }

  public static List<String> saveSimple (IMRequest parset, String listFileName) {
    return saveSimple(parset, listFileName, null);
  }

  /** For non compound list.
   *
   *  @param se optional browser session for admin logging, can be null
   */
  public static List<String> saveSimple (IMRequest parset, String listFileName, IMSession se) {
    // Writes a list that has no compound links: a new property set from the request replaces the
    // file's whole content, and the result holds only listFileName.
    List<String>   ret =new ArrayList<String>();
    IMProperties   listProps =new IMProperties();

    // 1) transmit custom list fields
    Iterator<String> i =USERLISTFIELDS.iterator();
    while (i.hasNext()) {
      String parComp =i.next();
      // Selected fields are joined by newlines: values ["name","date"] are stored as "name\ndate";
      // if the first value is empty, no cFields key is written.
      if ("cFields".equals(parComp)) {
        String vals[] =parset.getVals("cFields");
        if (vals!=null && vals.length>0 && vals[0].length()>0) {
          String        val =vals[0];
          for (int j=1; j<vals.length; j++)
            val +="\n"+vals[j];
          listProps.setProperty("cFields",val);
        }
      }
      else passField(parset,parComp,listProps);
    }

    // 2) transmit hidden search fields
    parset.initParSeq();
    // Every parameter whose name starts with "qf_" is stored as it stands, whatever the list type.
    while (parset.hasMoreParNames()) {
      String parComp =parset.nextParName();
      if (parComp.startsWith("qf_"))
        listProps.setProperty(parComp,parset.getVal(parComp));
    }

    // A list with no status in the request is saved with cStat "true".
    if (!listProps.containsKey("cStat"))
      listProps.setProperty("cStat","true");

    listProps.recWrite(listFileName);


    // The owner and type for the log are parsed back from the path; if the path does not parse,
    // IMException is swallowed, logging is skipped and the save still returns normally.
    if (se != null) {
      try {
        GenericUserList list = new GenericUserList();
        list.setListFileName(listFileName);
        // The logged name is the URL-encoded last path segment, including ".rec".
        IMAdminLogger.logFileAction(se, list.user, LIST_TYPE_NAMES[list.m_type],
          Helper.URLEncode(listFileName.substring(listFileName.lastIndexOf("/")+1)),
          "CREATE", null);
      } catch (IMException e) {}
    }


    ret.add(listFileName);

    return ret;
  }

  public List<String> save (int listType, IMRequest  parset) {
    return save(listType, parset, null);
  }

  /** Save the current list.
   *
   *  @param se optional browser session for admin logging, can be null
   */
  public List<String> save (int listType, IMRequest  parset, IMSession se) {
      // Returns null, not an empty list, when no name is set; the caller has to test for null.
      if (list==null) return null;
      // expandList runs before any parameter is read, with the first page registered for m_type.
      parset.expandList(INDEXPAGES[m_type].get(0));
      List<String>   ret =new ArrayList<String>();
      IMProperties   listProps =new IMProperties();

    // 1) transmit search segments and custom list fields
    Iterator<String> i =USERLISTFIELDS.iterator();
    while (i.hasNext()) {
      String parComp =i.next();
      if ("cFields".equals(parComp)) {
          String vals[] =parset.getVals("cFields");
          if (vals!=null && vals.length>0 && vals[0].length()>0) {
            String val =vals[0];
            for (int j=1; j<vals.length; j++)
              val +="\n"+vals[j];
            listProps.setProperty("cFields",val);
          }
      } else if ("cSorts".equals(parComp)) {
          String vals[] =parset.getVals("cSorts");
          // Unlike cFields, sort values are stored even when the first one is empty.
          if (vals!=null && vals.length>0) {
            String val =vals[0];
            for (int j=1; j<vals.length; j++)
              val +="\n"+vals[j];
            listProps.setProperty("cSorts",val);
          }
      } else passField(parset,parComp,listProps);
    }
    // set status (if unset to true)
    if (!listProps.containsKey("cStat"))
      listProps.setProperty("cStat","true");

    // 2) setup links to compound lists
    // several values are joined by newlines; a single value may hold
    // several lists separated by ';'
    String val =parset.getVal(COMPOUNDLISTS);
    String vals[] =parset.getVals(COMPOUNDLISTS);
    // Several values are joined by newlines; a single value has ';' turned into newlines, so
    // "a;bob/b" becomes "a\nbob/b" with members "a" (this user) and "b" (owned by bob).
    if (val!=null && val.length()>0) {
        String        val1 = null;
        if (vals.length>1 ) {
          val1 =vals[0];
          for (int j=1; j<vals.length; j++)
            val1+="\n"+vals[j];
        } else {
          val1=val.replace(';','\n');
        }
        listProps.setProperty(COMPOUNDLISTS,val1);
        StringTokenizer st =new StringTokenizer(val1,"\n");
        while (st.hasMoreTokens()) {
          String        child =st.nextToken();
          String        cuser =user;
          int           index =child.indexOf('/');
          if (index>-1) {
            cuser =child.substring(0,index);
            child =child.substring(index+1);
          }
          // Member paths use the listType argument, while this list's own file and the log use
          // m_type.
          String        childParents =getProperty(listType,cuser,child,CONTAINERLISTS);
          // Appends "user/list" to the member's existing containers without checking for an
          // existing entry; setProperty changes nothing when the member file does not exist.
          setProperty(listType,cuser,child,CONTAINERLISTS,
                                  childParents
                                  +(childParents.length()==0 ? "" : "\n")
                                  +user+"/"+list);
          // Each member's path is returned even when setProperty changed nothing in it.
          ret.add(getListFileName(listType,cuser,child));
       }
    }

    // 3) pass defined hidden search fields
    parset.initParSeq();
    while (parset.hasMoreParNames()) {
      String parComp =parset.nextParName();
      if (parComp.startsWith("qf_"))
        listProps.setProperty(parComp,parset.getVal(parComp));
    }

    // 4) write to file
    String listFileName =getListFileName();
    listProps.recWrite(listFileName);


    if (se != null) {
      IMAdminLogger.logFileAction(se, user, LIST_TYPE_NAMES[m_type],
        list+".rec", "CREATE", null);
    }


    ret.add(listFileName);

    return ret;
  }

  ///////////////////////////////////
  // aux
  ///////////////////////////////////

  public static String removeOwnerNames (String nams) {
    // Accepts ';' or newline separators and drops each owner prefix up to the first '/': "bob/a;b"
    // gives "a\nb", with no trailing newline.
    nams = nams.replace(';','\n');
    String log ="";
    StringTokenizer st =new StringTokenizer(nams,"\n");
    String parComp ="";
    while (st.hasMoreTokens()) {
      String next =st.nextToken();
      log+="\nnext = "+next;
      int pos =next.indexOf("/");
      if (pos>-1) {
        next =next.substring(pos+1);
        log+="\nnext = "+next;
      }
      parComp+=next;
      log+="\nparComp = "+parComp;
      if (st.hasMoreTokens())
        parComp+="\n";
    }
    return parComp;
  }

  ///////////////////////////////////
  // property access functions     //
  ///////////////////////////////////

  // propagate by calling proliferate.sh in DOTCOM_HOME on a file
  public static void proliferateFile (String fullFileName) {
    try {
      String cmd[] =new String[3];
      String envp[]=new String[1];
      // Runs "$DOTCOM_HOME/proliferate.sh -f file"; any Throwable, including a missing script, is
      // swallowed, so the caller never sees a failure.
      cmd[0]=IMEnv.getEnv("DOTCOM_HOME")+"/proliferate.sh";
      cmd[1]="-f";
      cmd[2]=fullFileName;
        // The child process gets HOME as its only environment variable.
        envp[0]="HOME="+IMEnv.getEnv("HOME");
      Helper.runCommand(cmd,envp);
    } catch (Throwable t) {
    }
  }

  // propagate by calling proliferate.sh in DOTCOM_HOME for a list of files
  public static void proliferateFiles (List<String> fileNames) {
    // Propagates each path in list order, one command per file; duplicates run again.
    for (int i=0,s=fileNames.size(); i<s; i++)
      proliferateFile((String)fileNames.get(i));
  }

  // get property value for specific user and filter name with specific type
  public static List<String> getPropertyList (int type,String user,String filtername,String property) {
      List<String>   ret =new ArrayList<String>();
    // Splits the stored value on newlines; an empty or missing value gives an empty list.
    String sp =getProperty(type,user,filtername,property);
    StringTokenizer st =new StringTokenizer(sp,"\n");
    while (st.hasMoreTokens()) ret.add(st.nextToken());
    return ret;
  }
  /**
   * Reads the whole file on each call and returns "" for a missing file or an absent key, so
   * callers never receive null.
   */
  public static String getProperty (int type,String user,String filtername,String property) {
    String fileName =getListFileName(type,user,filtername);
    File f =new File(fileName);
    if (f.exists()) {
      IMProperties props =new IMProperties();
      props.recRead(fileName);
      return props.getProperty(property,"");
    }
    return "";
  }

  // test if specific property is contained
  public static boolean containsKey (int type,String user,String filtername,String property)
  { return getProperty(type,user,filtername,property).length()>0; }

  /**
   * A list counts as compound only when its COMPOUNDLISTS value is non-empty.
   */
  public static boolean isCompound (int type,String user,String filtername)
  { return containsKey(type,user,filtername,COMPOUNDLISTS); }
  public boolean isCompound ()
  { return containsKey(m_type,user,list,COMPOUNDLISTS); }

  /**
   * An empty or absent CONTAINERLISTS value makes the list deletable.
   */
  public static boolean isDeletable (int type,String user,String filtername)
  { return !containsKey(type,user,filtername,CONTAINERLISTS); }

  // set property of specific user and filter name with specific type
  public static void setProperty (int type,String user,String filtername,
                                  String property,String value) {
    // Rewrites the whole file with one key changed; a missing file is left missing, so links to
    // nonexistent lists are never created.
    String fileName =getListFileName(type,user,filtername);
    File f =new File(fileName);
    if (f.exists()) {
      IMProperties props =new IMProperties();
      props.recRead(fileName);
      props.setProperty(property,value);
      props.recWrite(fileName);
    }
  }

  // remove property of specific user and filter name with specific type
  public static void removeProperty (int type,String user,String filtername,
                                     String property) {
    // Same read-modify-write as setProperty, removing the key instead; a missing file is ignored.
    String fileName =getListFileName(type,user,filtername);
    File f =new File(fileName);
    if (f.exists()) {
      IMProperties props =new IMProperties();
      props.recRead(fileName);
      props.remove(property);
      props.recWrite(fileName);
    }
  }

  ////////
  // IO //
  ////////

  // get folder name of user/name with specific type
  public static String getListFolderName (int type,String user) {
    // For type 1 and user "bob" this gives "$USERS_DATA/bob/filters/userlists"; for type 0 the
    // folder is ".../bob/filters" itself, and an out-of-range type throws
    // ArrayIndexOutOfBoundsException.
    return IMEnv.getEnv("USERS_DATA")+"/"+user+"/filters"+LIST_SUBDIRS[type];
  }

  // get file name of specific list
  public static String getListFileName (int type,String user,String filtername)
  { return getListFolderName(type,user)+"/"+filtername+".rec"; }

  // get file name of current list
  public String getListFileName() {
    // Uses the current type, user and name; with user or name unset, the path contains "null".
    return getListFileName(m_type,user,list);
  }

  // set list file name (sets user, list and list type)
  public void setListFileName (String fileName) throws IMException {
    // Example: "/d/bob/filters/userlists/mine.rec" sets the list to "mine", the type to 1 and the
    // user to "bob".
    if (!fileName.endsWith(".rec"))
      throw new IMException("Malformed list-fileName: "+fileName);

    String listName =fileName.substring(0,fileName.length()-4);

    int pos =listName.lastIndexOf("/");
    // Rejects names with no '/' or with nothing after the last '/'.
    if (pos<0 || pos==listName.length()-1)
      throw new IMException("Malformed list-fileName: "+listName);

    String list =listName.substring(pos+1);
    String path =listName.substring(0,pos+1);

    String subdir = "";
    pos =path.lastIndexOf("/filters/");
    if (pos>-1) {
      // pos+8 is the '/' that ends "/filters", so the subfolder keeps its leading slash
      // ("/userlists"); for a work list, start and end meet and subdir is "".
      subdir =path.substring(pos+8,path.length()-1);
      for (int i=0; i<LIST_SUBDIRS.length; i++) {
        if (subdir.equals(LIST_SUBDIRS[i])) {
          // If no entry matches, the type keeps its previous value.
          setListType(i);
          break;
        }
      }
      // Cuts the path back to the user folder, e.g. "/d/bob".
      path =path.substring(0,pos);
    }

    pos =path.lastIndexOf("/");
    // If "/filters/" was not found, path still ends in '/', so this check always throws.
    if (pos<0 || pos==path.length()-1)
      throw new IMException("Malformed list-fileName: "+path);

    String user =path.substring(pos+1);

    // User is set before the list name, since setList ignores calls while user is null.
    setUser(user);
    setList(list);
  }

  ///////////
  // query //
  ///////////

  // test if specific list name is already in use by this user
  public boolean exists() { return new File(getListFileName()).exists(); }

}
