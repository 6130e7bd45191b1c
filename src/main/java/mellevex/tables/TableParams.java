/*
 * Holds the state of one paged, sorted and filtered table view: visible fields, sort keys, page
 * number and size, refresh interval, filters, result id and extra request parameters. It writes
 * that state back out as URL fragments, JavaScript links and hidden form inputs. A static registry
 * keyed by page path supplies per-page defaults. A caller builds an instance from the request,
 * where initParams reads cSorts, cPage, qf_* and the like, and then calls setDefaults or the
 * setDefault* methods, which fill only what the request left unset. createPassParams caches
 * encoded fragments in m_passParams, and the getPass* and link methods read that cache, so
 * reCreatePassParams is needed after state changes once the cache exists.
 */
package mellevex.tables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.UserListFieldManager;
import mellevex.lists.ListDescriptor;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspWriter;

public class TableParams   {
/**
 * Marker for "no page requested". setDefaultPage, getPage, createPassParams and printPageAsForm
 * compare against it, so it has to lie outside real page numbers; the page-size marker has the
 * same value.
 */
static protected int PAGE_NUMBER_UNDEFINED = -175;
static protected int PAGE_SIZE_UNDEFINED   = -175;
/**
 * Fallbacks that getPage and getPageSize report while the page or size is still the undefined
 * marker.
 */
static protected int DEFAULT_PAGE_NUMBER   = 1;
static protected int DEFAULT_PAGE_SIZE     = 20;
/**
 * List state consulted for isUnSaved and for saved-list links; initParams replaces it with the
 * request's descriptor when the request has one.
 */
protected ListDescriptor m_listDesc = new ListDescriptor(); 

// These maps contains default params for each table
static private Map<String,String[]>   DEFAULTFIELDSMAP   = new HashMap<String,String[]>(); 
/**
 * Sort keys are a direction prefix plus a field code, a_ for ascending and d_ for descending,
 * which is the form getSortLinkChange and printSortAsForm parse.
 */
static private Map<String,String[]>   DEFAULTSORTSMAP    = new HashMap<String,String[]>(); 
/**
 * getDefaultFilters hands out the stored Properties object itself and setDefaultFilters assigns
 * it, so changing an instance's filters in place would change the default for later requests too.
 */
static private Map<String,Properties> DEFAULTFILTERSMAP  = new HashMap<String,Properties>(); 
   
static {
   // A page needs an entry in all three maps, because setDefaults calls getDefaultFields,
   // getDefaultSorts and getDefaultFilters, and each throws for a page missing from its own map.
   DEFAULTFIELDSMAP .put("/archive/dicomdir.jsp", new String[] {"SYDT", "PANM", "PAID", "ACCN", "MODY", "DSCR", "SYUI"});
   // An empty sort array is non-null, so setDefaultSort still assigns it; createPassParams then
   // yields an empty SORT fragment and printSortAsForm writes nothing.
   DEFAULTSORTSMAP  .put("/archive/dicomdir.jsp", new String[] {});
   DEFAULTFILTERSMAP.put("/archive/dicomdir.jsp", new Properties());

   DEFAULTFIELDSMAP .put("/archive/index.jsp", new String[] {"DATE", "PANM", "STAT", "MODY", "PAID", "ACCN", "BDYP", "DSCR", "NOBJ", "RSRC"});
   DEFAULTSORTSMAP  .put("/archive/index.jsp", new String[] {"a_PANM"});
   DEFAULTFILTERSMAP.put("/archive/index.jsp", new Properties());

   DEFAULTFIELDSMAP .put("/cases/index.jsp", new String[] {"DATE", "PANM", "STAT", "MODY", "DSCR", "PHRF", "PHRD", "NIMG"});
   DEFAULTSORTSMAP  .put("/cases/index.jsp", new String[] {"a_DATE"});
   DEFAULTFILTERSMAP.put("/cases/index.jsp", new Properties());

   // The field list registered for /cases/lists.jsp is replaced at lookup time by the
   // session-specific list in getDefaultFields.
   DEFAULTFIELDSMAP .put("/cases/lists.jsp", new String[] {"LUSR", "LLST", "LITM"});
   DEFAULTSORTSMAP  .put("/cases/lists.jsp", new String[] {"a_LUSR", "a_LLST"});
   DEFAULTFILTERSMAP.put("/cases/lists.jsp", new Properties());

   DEFAULTFIELDSMAP .put("/cases/orders.jsp", new String[] {"DATE", "PANM", "MODY", "ONUM"});
   DEFAULTSORTSMAP  .put("/cases/orders.jsp", new String[] {"a_DATE"});
   DEFAULTFILTERSMAP.put("/cases/orders.jsp", new Properties());

   DEFAULTFIELDSMAP .put("/cases/folders.jsp", new String[] {"LUSR", "FLDR", "LITM"});
   DEFAULTSORTSMAP  .put("/cases/folders.jsp", new String[] {"a_LUSR", "a_FLDR"});
   DEFAULTFILTERSMAP.put("/cases/folders.jsp", new Properties());

   DEFAULTFIELDSMAP .put("/iface/worklist.jsp", new String[] {"DATE", "PANM", "STAT", "MODY", "DSCR", "PHRF", "PHRD", "NIMG"});
   DEFAULTSORTSMAP  .put("/iface/worklist.jsp", new String[] {"a_DATE"});
   DEFAULTFILTERSMAP.put("/iface/worklist.jsp", new Properties());

   DEFAULTFIELDSMAP .put("/imadmin/users.jsp", new String[] {"USID", "UNAM", "MAIL", "ADDR", "UPH1", "UPH2", "UGRP", "URGT"});
   DEFAULTSORTSMAP  .put("/imadmin/users.jsp", new String[] {"a_UNAM"});
   DEFAULTFILTERSMAP.put("/imadmin/users.jsp", new Properties());

   DEFAULTFIELDSMAP .put("/imadmin/groups.jsp", new String[] {"GRID", "GRGT"});
   DEFAULTSORTSMAP  .put("/imadmin/groups.jsp", new String[] {"a_GRID"});
   DEFAULTFILTERSMAP.put("/imadmin/groups.jsp", new Properties());
  
   DEFAULTFIELDSMAP .put("/imadmin/messages.jsp", new String[] {"LUSR", "MESG", "ACTV"});
   DEFAULTSORTSMAP  .put("/imadmin/messages.jsp", new String[] {"a_ACTV","a_LUSR","a_MESG"});
   DEFAULTFILTERSMAP.put("/imadmin/messages.jsp", new Properties());
   
   DEFAULTFIELDSMAP .put("/imadmin/logs.jsp", new String[] {"TaskDT", "TLVL", "ACTN", "USID", "Message", "Changes"});
   DEFAULTSORTSMAP  .put("/imadmin/logs.jsp", new String[] {"a_TaskDT"}); 
   {
      // The inner braces only scope prop to this page's entry inside the static initializer.
      Properties prop = new Properties();
      // Filter values are raw expression strings that this class only passes on as qf_ parameters;
      // their syntax is read by code outside this class.
      prop.setProperty("TaskDT","(-24 hours)()()");
      prop.setProperty("TLVL","!\"OBJECT\"");
      DEFAULTFILTERSMAP.put("/imadmin/logs.jsp", prop);
   }

   DEFAULTFIELDSMAP .put("/iface/logs.jsp", new String[] {"TaskDT", "TLVL", "ACTN", "USID", "Message", "Changes"});
   DEFAULTSORTSMAP  .put("/iface/logs.jsp", new String[] {"a_TaskDT"}); 
   {
      Properties prop = new Properties();
      DEFAULTFILTERSMAP.put("/iface/logs.jsp", prop);
   }

   DEFAULTFIELDSMAP .put("/qc/index.jsp", new String[] {"DATE","PANM","PAID","ACCN","MODY"});
   DEFAULTSORTSMAP  .put("/qc/index.jsp", new String[] {"a_DATE"});
   DEFAULTFILTERSMAP.put("/qc/index.jsp", new Properties());
  
   DEFAULTFIELDSMAP .put("/qr/index.jsp", new String[] {"SYDT", "PANM","MODY", "PAID", "ACCN","RSRC"});
   DEFAULTSORTSMAP  .put("/qr/index.jsp", new String[] {"a_SYDT"});
   {
      Properties prop = new Properties();
      prop.setProperty("SYDT","(-1 days)()()");
      DEFAULTFILTERSMAP.put("/qr/index.jsp", new Properties());
   }

   DEFAULTFIELDSMAP .put("/billing/index.jsp", new String[] {"PNAM", "PAID","ACCN","DATE","MODY","SIZE","RADI","INST","DESC"});
   DEFAULTSORTSMAP  .put("/billing/index.jsp", new String[] {"a_PNAM"});
   DEFAULTFILTERSMAP.put("/billing/index.jsp", new Properties());   
   
   DEFAULTFIELDSMAP .put("/imadmin/taskd.jsp", new String[] {"TSKP", "TSKR", "TSKT", "TSKM", "TSKS", "TSKC"});
   DEFAULTSORTSMAP  .put("/imadmin/taskd.jsp", new String[] {"a_TSKP"}); 
   DEFAULTFILTERSMAP.put("/imadmin/taskd.jsp", new Properties());
   
   DEFAULTFILTERSMAP.put("/iface/archivelistExternal.jsp", new Properties());
   DEFAULTFIELDSMAP.put("/iface/archivelistExternal.jsp",  new String[] {"SYDT", "PANM", "MODY", "PAID", "ACCN", "RSRC"});
   DEFAULTSORTSMAP.put("/iface/archivelistExternal.jsp",   new String[] {"a_SYDT"});

   // Both scheduler pages share the same array objects and get an empty filter set, because
   // registerPage is called with null filters.
   String[] schedulerFields = {"0ZST","0ZAN","0NAM","0HNA","0FNA","0DNA","0ZSS","0ZSE","0XNA","0ZWF"};
   String[] schedulerSorts = {"a_0ZST","d_0ZAN"};
   registerPage("/scheduler/orders.jsp",null,schedulerFields,schedulerSorts);
   registerPage("/scheduler/index.jsp",null,schedulerFields,schedulerSorts);
}
/**
 * Adds or replaces one page's defaults at run time. A null filters argument becomes an empty
 * Properties, so a registered page has non-null default filters. The fields and sorts arrays are
 * stored as given, and a null one is later ignored by setDefaultFields or setDefaultSort.
 */
public static void registerPage(String page, Properties filters, String[] fields, String[] sorts) {
   if ( null==filters ) filters=new Properties();
   DEFAULTFILTERSMAP.put(page, filters);   
   DEFAULTFIELDSMAP .put(page, fields);   
   DEFAULTSORTSMAP  .put(page, sorts);   
}

/**
 * Only the fields map is checked, since the static entries and registerPage fill all three maps
 * together.
 */
public static boolean isPageRegistered(String page) {
   return DEFAULTFIELDSMAP.containsKey(page);
}

/**
 * Throws a RuntimeException for an unregistered page and for /cases/dcfieldsb.jsp. For
 * /cases/lists.jsp the registered array is ignored and UserListFieldManager supplies the fields
 * from st, so st has to be usable for that page.
 */
public static String[] getDefaultFields(String page, IMSession st) {
   if("/cases/dcfieldsb.jsp".equals(page)) // corrupt Context fix
      throw new RuntimeException("Error: Corrupt Context detected.");
   if(!DEFAULTFIELDSMAP.containsKey(page))
      throw new RuntimeException("Error: page " + page + " missing in TableParams.DEFAULTFIELDSMAP.");
   String[] ret = DEFAULTFIELDSMAP.get(page);
   if(page.equals("/cases/lists.jsp")) 
      ret = UserListFieldManager.getFields(st);
   return ret;
}
public static String[] getDefaultSorts(String page) {
   if(!DEFAULTSORTSMAP.containsKey(page))
      throw new RuntimeException("Error: page " + page + " missing in TableParams.DEFAULTSORTSMAP.");
   return DEFAULTSORTSMAP.get(page);
}

/**
 * Returns the registered filters, except on the lists and folders pages when the session's
 * regRights contain code 65. In that case a fresh Properties restricting LUSR is built on each
 * call, so the shared default is not touched.
 */
public static Properties getDefaultFilters(String page, IMSession st) {
   if(!DEFAULTFILTERSMAP.containsKey(page))
      throw new RuntimeException("Error: page " + page + " missing in TableParams.DEFAULTFILTERSMAP.");
   Properties ret = DEFAULTFILTERSMAP.get(page);
   // The restriction joins ~-prefixed entries with ";". For user u1 in access group g1 the value
   // is ~g1;~u1;~@system, and with no access row it is ~u1;~@system.
   if(page.equals("/cases/lists.jsp") &&  st.regRights.indexOf(65) !=-1) {
      ret = new Properties();
      // Ids starting with @ get only the @system entry and skip the database lookup.
      if(st.regID.startsWith("@")) ret.setProperty("LUSR", "~@system");
      else {
         try {
            // The table name comes from the environment setting ACCESSTBL, and only the user id is
            // bound as a statement parameter.
            String sql = "SELECT AGROUP FROM " + IMEnv.getEnv("ACCESSTBL")
                       + " WHERE ID=?";
            try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql)) {
               stmt.setString(1, st.regID);
               try (ResultSet rdb = stmt.executeQuery()) {
                  // Only the first matching row's AGROUP is used.
                  if(rdb.next()) 
                     ret.setProperty("LUSR","~"+rdb.getString("AGROUP")+";~" + st.regID+";~@system");
                  else
                     ret.setProperty("LUSR","~" + st.regID+";~@system");
               }
            }
         }
         catch(SQLException ex) {
            // A database error gives the same value as a missing access row, so the page still
            // gets a user restriction.
            ret.setProperty("LUSR","~" + st.regID+";~@system");
         }
      }
   } else if (page.equals("/cases/folders.jsp") &&  st.regRights.indexOf(65) !=-1) {
      // On the folders page, ids starting with @ get an empty filter and other users are limited
      // to their own LUSR entries.
      ret = new Properties();
      if (!st.regID.startsWith("@")) 
         ret.setProperty("LUSR","~" + st.regID);
   }
   return ret;
}

/**
 * Visible field codes in column order; null until the request or a default sets them.
 */
protected String[] m_fields;
/**
 * Copied from the list descriptor's custom state. While true, setDefaultFilters leaves the filters
 * untouched even when they are empty.
 */
protected boolean isUnSaved=false;
/**
 * Sort keys in priority order; printSortAsForm treats the first key as the primary sort.
 */
protected String[] m_sort;
protected int      m_page;
protected int      m_pageSize;
/**
 * -1 means no refresh was requested: getRefresh reports 0, and no cRefr is passed on.
 */
protected int      m_refreshTime;
/**
 * Maps field code to filter expression, taken from qf_ request parameters with the prefix removed.
 */
protected Properties m_filters;
protected String   m_id;
/**
 * Names of further request parameters whose values are copied into links and hidden inputs.
 */
protected String[] m_extraParams;
/**
 * Cache of URL fragments under the keys SORT, FILTER, FIELDS, PAGE, PAGESIZE, REFRESH, RESULTID
 * and EXTRA; each is empty or starts with "&". It is valid only while m_passParamsCreated is true.
 */
protected Properties m_passParams;
protected boolean    m_passParamsCreated;
private String m_queryString;
private IMRequest m_request;
/**
 * Export mode from cExpMode; stays "none" when there is no request.
 */
protected String m_expMode="none";


/**
 * Fills unset state from the page's registered defaults in the order filters, fields, sorts, page
 * 1, size 20. Values read from the request survive because each setDefault* writes only an unset
 * member. Throws for an unregistered page.
 */
public void setDefaults(String page, IMSession st) {
   setDefaultFilters(getDefaultFilters(page, st)); 
   setDefaultFields(getDefaultFields(page, st));
   setDefaultSort(getDefaultSorts(page));   
   setDefaultPage(1);
   setDefaultPageSize(20);   
}

//  Initialisation
// *****************************************************************************
public void initParams(IMRequest rq, boolean createFromRequest)  {
  // Keeps the descriptor from the field initializer when the request carries none.
  if(rq!=null && rq.getListDescriptor()!=null) m_listDesc= rq.getListDescriptor();
  m_fields       =null;
  m_sort         =null;
  m_page         =PAGE_NUMBER_UNDEFINED;
  m_pageSize     =PAGE_SIZE_UNDEFINED;
  m_refreshTime  =-1;
  m_filters      =null;
  m_id           = null;
  m_extraParams  = null;
  m_passParams   = new Properties();
  m_passParamsCreated=false;
  m_request      = rq;
  if(m_request!=null) {
    m_queryString  = m_request.getQueryString();
    m_expMode      = m_request.digUpVal("cExpMode","none");
  }
  if(!createFromRequest) return; 
  
  m_id        = m_request.getVal("cResultID");
  // A cSorts array is used as is; otherwise cSort=DATE with cDir=desc gives {d_DATE}, and cSort
  // alone gives {a_DATE}.
  m_sort      = createSortArray(m_request.digUpVals("cSorts"), m_request.digUpVal("cSort"), m_request.digUpVal("cDir"));
  // Missing or unparsable numbers leave the undefined markers, so defaults can still apply later.
  m_page      = intValue(m_request.getVal("cPage"), PAGE_NUMBER_UNDEFINED);
  m_pageSize  = intValue(m_request.digUpVal("cPageSize"), PAGE_SIZE_UNDEFINED);
  m_refreshTime = intValue(m_request.digUpVal("cRefr"));
  // Has to be set before setDefaultFilters runs, because that method consults it.
  isUnSaved=m_listDesc.isStateCustom(); 
  // Each cFields value may hold several newline-separated codes, which decomposeFields flattens
  // into one array.
  m_fields = decomposeFields(m_request.digUpVals("cFields"));  
  m_filters = new Properties();
  // Every parameter named qf_X becomes filter X; for example, qf_PANM=Smi gives PANM mapped to
  // Smi.
  for (String sName : m_request.digUpParameterNames()) {
     if (sName.startsWith("qf_")) {
        String sValue = m_request.digUpVal(sName);
        m_filters.setProperty(sName.substring(3), sValue);
     }
  }   
}

public TableParams() { 
   // Leaves every member unset and the request null.
   initParams(null,false);
}
public TableParams(IMRequest rq) {
   initParams(rq,true);
}

/**
 * Lets subclasses decide whether state is read from the request.
 */
protected TableParams(IMRequest rq, boolean createFromRequest) {
   initParams(rq, createFromRequest);
}

/**
 * The setDefault* variants write only a null member and ignore a null default. setFields and
 * setSort overwrite whenever they are given a non-null value.
 */
public void setDefaultFields(String[] defflds) {
   if( (m_fields==null) && (defflds !=null) )
      m_fields = defflds;
}
public void setFields(String[] tflds) {
   if(tflds !=null) m_fields = tflds;
}
public void setDefaultSort(String[] defSort) {
   if(m_sort==null && defSort !=null) m_sort = defSort;
}
public void setSort(String[] sort) {
   if(sort!=null) m_sort = sort;
}


/**
 * Applies p only while the page is still the undefined marker.
 */
public void setDefaultPage(int p) {
   if(m_page==PAGE_NUMBER_UNDEFINED)
      m_page = p;
}

public void setDefaultPageSize(int pS) {
   if(m_pageSize==PAGE_SIZE_UNDEFINED)
      m_pageSize = pS;
}
public void setPageSize(int pSz) {
   // Unconditional, unlike setDefaultPageSize; passing the marker value makes the size undefined
   // again.
   m_pageSize= pSz;
}
public void setDefaultRefreshTime(int refreshTime) {
   // Only a positive value replaces an unset refresh, so a default of 0 or less is ignored.
   if(m_refreshTime==-1 && refreshTime>0) m_refreshTime = refreshTime;
}

public void setDefaultFilters(Properties defFilt) {
   // Defaults replace filters that are null or empty, but not while the list state is custom, so a
   // custom list without filters stays unfiltered.
   if( ( (m_filters==null) || (m_filters.size()==0) ) && (defFilt!=null) && (!isUnSaved) )
      m_filters = defFilt;
}
public void setFilters(Properties tFilt) {
   if(tFilt!=null) m_filters = tFilt;
}

public void setExtraParams(String[] extraParams) { m_extraParams=extraParams; }

public void setResultID(String id) {
   m_id = id;
   // Patches the cached RESULTID fragment directly, so pass links pick up the new id without a
   // rebuild. A later rebuild writes the same value from m_id.
   m_passParams.setProperty("RESULTID", "&cResultID="+m_id);
}
public String getResultID() { return m_id; }

//  Get Methods
// *****************************************************************************
public String[]   getFields() { return m_fields; }
public String[]   getSort()   { return m_sort; }
/**
 * Undefined page and page size read as 1 and 20.
 */
public int        getPage()   { return (m_page==PAGE_NUMBER_UNDEFINED ? DEFAULT_PAGE_NUMBER : m_page); }
public int        getPageSize() { return (m_pageSize==PAGE_SIZE_UNDEFINED ? DEFAULT_PAGE_SIZE : m_pageSize); }
public int        getRefresh() { return (-1==m_refreshTime ? 0 : m_refreshTime); }
public Properties getFilters(){ return m_filters; }
public String     getQueryString() { return m_queryString==null ? "" : m_queryString; } 

// **********************************************************************************
public void reCreatePassParams() {
   // Call after changing fields, sorts, filters or other state once any getPass* or link method
   // has run; otherwise the stale cache is returned.
   m_passParamsCreated =false;
   createPassParams();
}

public boolean isUnSaved() {
   return isUnSaved;
}

// *************************************************************************************************
protected void createPassParams() {
  // Builds each fragment once per cache lifetime. Sorts join with commas into one cSorts value, so
  // {a_DATE, d_PANM} gives &cSorts= plus the encoding of a_DATE,d_PANM. Fields join with newlines
  // into cFields, and each filter becomes its own qf_ pair.
  if(m_passParamsCreated) 
    return;
  m_passParams.clear();
  String s="";
  try {
    // With m_sort null the loop throws, and the catch leaves SORT as the empty string.
    for(int i=0; i<m_sort.length; i++) s += "," + m_sort[i];
    // substring(1) drops the comma placed before the first key.
    if(!"".equals(s))
      s = "&cSorts=" + Helper.URLEncode(s.substring(1));
  } catch(Throwable t) {
  }
  m_passParams.setProperty("SORT", s);
  s="";
  if(m_filters!=null) {
     // Properties enumeration order is unspecified, so the qf_ pairs can come out in any order.
     for (Enumeration<?> e = m_filters.propertyNames(); e.hasMoreElements() ;) {
         String key=((String) e.nextElement());
         String value=((String)m_filters.get(key));
         s += "&qf_"+key+"="+Helper.URLEncode(value);
      }
   } 
  m_passParams.setProperty("FILTER", s);
  s="";
  try {
    for(int i=0; i<m_fields.length; i++) s += "\n" + m_fields[i];
    if(!"".equals(s)) s = "&cFields=" + Helper.URLEncode(s.substring(1));
  } catch(Throwable t) {}
  m_passParams.setProperty("FIELDS", s);
  // After clear(), an undefined page or size leaves its key absent, and the getPass* accessors
  // then return "".
  if(m_page!=PAGE_NUMBER_UNDEFINED)
    m_passParams.setProperty("PAGE", "&cPage="+m_page);
  if(m_pageSize!=PAGE_SIZE_UNDEFINED)
    m_passParams.setProperty("PAGESIZE", "&cPageSize="+m_pageSize);
  if(-1==m_refreshTime)
     m_passParams.setProperty("REFRESH", "");
  else
     m_passParams.setProperty("REFRESH", "&cRefr="+m_refreshTime);
  if(null==m_id)
    m_passParams.setProperty("RESULTID", "");
  else
    m_passParams.setProperty("RESULTID", "&cResultID="+m_id);
  s="";
  try {
    // Each non-null value of each named request parameter becomes its own pair: name tab with
    // values 1 and 2 gives &tab=1&tab=2. Without a request the catch leaves EXTRA empty.
    if(null!=m_extraParams) {
              String[] val=null;
      for(int i=0; i< m_extraParams.length; i++) {
         val=m_request.getVals(m_extraParams[i]);
         if(val!=null)
            for(int j=0; j<val.length; j++) {
               if(val[j]==null) continue;
               s += "&" + m_extraParams[i] + "=" + Helper.URLEncode(val[j]);
            }
      }
    }
  }catch(Throwable t) {} 
  m_passParams.setProperty("EXTRA", s);
  m_passParamsCreated=true;
}


/**
 * Each accessor builds the cache if needed and returns its fragment, or "" when the key is absent.
 */
public String getPassFields() { createPassParams(); return m_passParams.getProperty("FIELDS", ""); }
public String getPassFilters() { createPassParams(); return m_passParams.getProperty("FILTER", ""); }
public String getPassSort() { createPassParams(); return m_passParams.getProperty("SORT", ""); }
public String getPassPage() { createPassParams(); return m_passParams.getProperty("PAGE", ""); }
public String getPassPageSize() { createPassParams(); return m_passParams.getProperty("PAGESIZE", ""); }
public String getPassRefresh() { createPassParams(); return m_passParams.getProperty("REFRESH", ""); }
public String getPassResultID() { createPassParams(); return m_passParams.getProperty("RESULTID", ""); }
public String getPassExtraParams() { createPassParams(); return m_passParams.getProperty("EXTRA", ""); }

protected String[] createSortArray(String sSorts, String sSort, String sDir) {
  // With no cSorts, a cSort field becomes a_field, or d_field when cDir is any non-empty string;
  // with neither, the result is null. A cSorts string is split on newlines when one appears after
  // its first character, and on commas otherwise, so "a_DATE,d_PANM" gives {a_DATE, d_PANM}.
  String[] ret=null;
  int idx=0;
  if(sSorts==null) {
    if(sSort!=null) {
      ret = new String[1];
      ret[0] = "a_" + sSort;
      if(null!=sDir && !"".equals(sDir)) ret[0] = "d_" + sSort;
    }
  }
  else {
    String sDelim=",";
    if(sSorts.indexOf('\n')>0)
      sDelim="\n";
    StringTokenizer t = new StringTokenizer(sSorts, sDelim);
    ret  = new String[t.countTokens()];
    while(t.hasMoreTokens()) {
      ret[idx++] = t.nextToken();
    }
  }
  return ret;
}
protected String[] createSortArray(String[] sSorts, String sSort, String sDir) { 
  // A non-null array is returned unchanged; its elements are not split further.
  if(sSorts !=null) return sSorts;
  // The cast selects the String overload; a bare null would fit both overloads and not compile.
  return createSortArray((String)null, sSort, sDir); 
}
protected int intValue(String s, int d) {
  // Returns d when s is null or not a decimal int, since Integer.parseInt throws for both.
  int ret=d;
  try {
    ret = Integer.parseInt(s);
  } catch(Throwable t) {
  }
  return ret;
}
/**
 * The default of -1 equals the unset refresh marker.
 */
protected int intValue(String s) {return intValue(s, -1);}
public static String[] decomposeFields(String[] fields){
  // The first pass counts the newline-separated parts of the non-blank trimmed entries, and the
  // second fills an array of exactly that size. {"DATE\nPANM", " ", "MODY"} gives {DATE, PANM,
  // MODY}. The result is null for a null input or when every entry is blank, and the caller's
  // elements are trimmed in place.
  String[] ret=null;
  try {
    int nn = 0;
    for(int i=0; i< fields.length; i++) {
      fields[i] = fields[i].trim();
      if (!"".equals(fields[i])) {
        nn++;
        int k = -1;
        while (-1 != (k=fields[i].indexOf('\n', k+1))) nn++;
      }
    }
    
    if(nn>0) {
      ret = new String[nn];
      nn=0;
      for(int i=0; i<fields.length; i++) {
        if (!"".equals(fields[i])) {
          int k1=0;
          int k2=0;
          while (-1 != (k2=fields[i].indexOf('\n', k1))) {
            ret[nn++] = fields[i].substring(k1,k2).trim();
            k1 = k2 + 1;
        }
          ret[nn++] = fields[i].substring(k1).trim();
        }                   
      }
    }
  } catch (Throwable t) {}
  return ret;
}

public String getSortLinkFirst(String sFieldName, TableDescriptor tableDesc) {
  // Replaces the whole sort with an ascending sort on sFieldName, wrapped in a call to the page
  // script function redirPage_eSP.
  createPassParams();
  String link = "&cSorts=a_" + sFieldName;  
  return "JavaScript: " +"redirPage_eSP('" + link + "')";
}

public String getSortLinkChange(String sFieldName, TableDescriptor tableDesc) {
  // Flips the direction of the key for sFieldName and keeps the other keys in place: {a_DATE,
  // a_PANM} with PANM gives the encoding of a_DATE,d_PANM. A field that is not in the sort leaves
  // it unchanged.
  createPassParams();
  String link="";
  for(int i=0; i<m_sort.length; i++) {
    // substring(2) strips the two-character a_ or d_ prefix before the comparison.
    if(sFieldName.equals(m_sort[i].substring(2))) {
      link += "," + (m_sort[i].startsWith("d_") ? "a_" : "d_") + m_sort[i].substring(2);
    } else {
      link += "," + m_sort[i];
    }
  }
  if(!"".equals(link))
    link = "&cSorts=" + Helper.URLEncode(link.substring(1));
       
return "JavaScript: " + "redirPage_eSP('" + link + "')";
}

/**
 *  will return a string like ?qf_PNAM=Smi&qf_ML'...
 */
public String getFilterLink(TableDescriptor tableDesc){
 // Joins every cached fragment except PAGE, so the target gets no cPage, then appends cIndexPage
 // and turns the leading "&" into "?". When a context is set, the result is only cContext plus
 // cIndexPage.
 createPassParams();   
 String link = "&cIndexPage=";
 link+=Helper.URLEncode(tableDesc.getIndexPage()); 
 String[] exclude ={"PAGE"};
 link=getPassParamsExcept(exclude)+link;
 if (!"".equals(link))
   link = "?" + link.substring(1);
 return link;
}

/**
 *  for a saved list, the cList_ parameter naming its owner and name
 */
public String getPassList() {
  String s="";
  // A saved list of type T, owned by u1 and named n, gives &cList_T= plus the encoding of u1/n.
  if(m_listDesc.isStateSaved())
    s = "&cList_" + m_listDesc.getListType() + "=" + Helper.URLEncode(m_listDesc.getListOwner() + "/" + m_listDesc.getListName());
  return s;
}

public String getPageLink(TableDescriptor tableDesc, int p) {
  // A saved list gets a plain URL carrying only the result id, extra parameters, the list
  // parameter and cPage. Otherwise the result is a redirPage_eP script call carrying just
  // ?cPage=p.
  createPassParams();
  String link = "?cPage="+p;
  if(m_listDesc.isStateSaved()) {
    link = m_passParams.getProperty("RESULTID", "")
             + m_passParams.getProperty("EXTRA", "")
             + getPassList() + "&cPage="+p;
    // The appended cPage fragment keeps link non-empty, so substring(1) can turn the first "&"
    // into "?".
    link = "?" + link.substring(1);
    link = tableDesc.getIndexPage() + link;
    return link;
  } else {
    link = "?cPage="+p;
  }
  return "JavaScript: " + "redirPage_eP('" + tableDesc.getIndexPage() + link + "')";
}

public String getPassParams() {
  createPassParams();
  return getPassParamsExcept(null);
}
public String getRelevParams() {
  // Nests the full pass parameters, URL-encoded, in a single cTableParams value and appends the
  // field list again outside it.
  return "&cTableParams=" + Helper.URLEncode(getPassParams())+getPassFields();
}

protected String getPassParamsExcept(String[] exclPar) {
   // When the request has a context, only cContext is returned and exclPar is ignored. Otherwise
   // it concatenates the cached fragments whose keys are not in exclPar, and a null exclPar
   // excludes nothing. It reads m_passParams as is, so callers build the cache first.
   if(m_request.m_context!=null) 
      return "&cContext=" +  Helper.URLEncode(m_request.m_context);
   String link = "";
   try {
     for (Enumeration<?> e = m_passParams.propertyNames(); e.hasMoreElements();) {
         String sName = (String) e.nextElement();
         if (isInArray(exclPar, sName))
            continue;
         link += m_passParams.getProperty(sName, "");
      }
   } catch (Throwable t) {}
   return link;
}

public String passParamsExcept(String sName) {
   // Returns "" without a request; otherwise delegates to Helper with the raw request.
   if (m_request==null)
      return "";
   return Helper.passParamsExcept(m_request, sName);
}

public IMRequest getRequest() {
   return m_request;
}

public static final String getBackParams(IMSession st) {
  // The cBack value is the encoded absolute URL of the current request: st.httpx_host, then the
  // URI, then "?" and the query string when one exists.
  String qs= st.request.getQueryString();
  return "&cBack=" + Helper.URLEncode(st.httpx_host + st.request.getRequestURI() + (qs==null ? "" : ("?" + qs)) );
}

public static final String getLoginBackParams(IMSession st) {
  // Same URL as getBackParams, passed under the name cLoginBack.
  String qs= st.request.getQueryString();
  return "&cLoginBack=" + Helper.URLEncode(st.httpx_host + st.request.getRequestURI() + (qs==null ? "" : ("?" + qs)) );
}

private boolean isInArray(String[] arr, String el) {
  if(null!=arr && el!=null)
    for(int i=0; i<arr.length; i++)
      if(el.equals(arr[i]))
        return true;
  return false;
}
//******************************************************************************************
public void printFieldsAsForm(JspWriter out) throws IOException {
  // Writes one hidden cFields input with the codes joined by newlines, which decomposeFields
  // splits back; with fields unset the swallowed exception means nothing is written.
  try {
    String s = "";
    for (int i = 0; i < m_fields.length; i++)
       s += "\n" + m_fields[i];
    if (!"".equals(s))
       out.println("<input type=hidden name=cFields value=\""
                    + Helper.htmlEncode(s.substring(1)) + "\">");
  } catch (Throwable t) { }
 }
 
 public void printFiltersAsForm(JspWriter out) throws IOException {
   // Writes one hidden qf_ input per filter, with name and value HTML-escaped, so initParams reads
   // back the same filters on submit.
   if (m_filters != null) {
     for (Enumeration<?> e = m_filters.propertyNames(); e.hasMoreElements();) {
       String name = (String) e.nextElement();
       String value = (String) m_filters.get(name);
       out.println("<input type=hidden name=\"qf_" + Helper.htmlEncode(name) + "\" value=\"" + Helper.htmlEncode(value) + "\">");
     }
   }
 }

 public void printSortAsForm(JspWriter out) throws IOException {
   // Writes cSorts with every key joined by newlines, then cSort and cDir for the first key only:
   // {d_DATE, a_PANM} gives cSort DATE and cDir desc. Any key not starting with a_ counts as
   // descending, and with no keys nothing is written.
   try {
     String s = "";
     for(int i=0; i<m_sort.length; i++) s += "\n" + m_sort[i];
     if(!"".equals(s))
       out.println("<input type=hidden name=cSorts value=\""
                    + Helper.htmlEncode(s.substring(1)) + "\">");
     String sDir = "";
     if (!m_sort[0].startsWith("a_")) {
       sDir = "desc";
     }
     String sName = m_sort[0].substring(2);
     out.println("<input type=hidden name=cSort value=\"" + Helper.htmlEncode(sName) + "\">");
     out.println("<input type=hidden name=cDir value=\"" + sDir + "\">");
 
  } catch (Throwable t) {}
 }
 public void printPageAsForm(JspWriter out) throws IOException {
    // Page, page size and refresh inputs appear only when set, so an unset value can still take a
    // default on the next request.
    if(PAGE_NUMBER_UNDEFINED!=m_page)
      out.println("<input type=hidden name=cPage value=\""+m_page + "\">");
 }

  public void printPageSizeAsForm(JspWriter out) throws IOException {
    if(PAGE_SIZE_UNDEFINED!=m_pageSize)
      out.println("<input type=hidden name=cPageSize value=\""+m_pageSize + "\">");
  }

  public void printRefreshAsForm(JspWriter out) throws IOException {
    if(-1!=m_refreshTime)
      out.println("<input type=hidden name=cRefr value=\""+m_refreshTime + "\">");
  }
  
  public void printResultIDAsForm(JspWriter out) throws IOException {
    if(null!=m_id)
      out.println("<input type=hidden name=cResultID value=\"" + Helper.htmlEncode(m_id) + "\">");
  }
  
  public void printExtraParamsAsForm(JspWriter out) throws IOException {
    // Writes the same values as the EXTRA fragment, as hidden inputs instead of URL pairs.
    if(null==m_extraParams || m_request ==null) return;
    String[] val=null;
    for(int i=0; i< m_extraParams.length; i++) {
       val =m_request.getVals(m_extraParams[i]);
       if(val!=null)
          for(int j=0; j<val.length; j++) {
             if(val[j]==null) continue;
             out.println("<input type=hidden name=\"" + m_extraParams[i] + "\" value=\"" + Helper.htmlEncode(val[j]) + "\">");
          }
    }
  }
  public void printLocalOnlyAsForm(JspWriter out) throws IOException{
     if(m_request ==null) return;
     // Copies every non-null cLoc request value into its own hidden input.
     String[] sLoc= m_request.getVals("cLoc");
     if(sLoc!=null)
       for(int i=0;i<sLoc.length; i++) {
          if(sLoc[i]==null) continue;
          out.println("<input type=hidden name=\"cLoc\" value=\"" + Helper.htmlEncode(sLoc[i]) + "\">");
       }
  }
  
  public void printPageFormParams(IMSession st) throws IOException {
     // With a context only the cContext input is written. Otherwise sorts, filters, fields, result
     // id, extra parameters and cLoc are written, but not page, page size or refresh.
     if(printContextFormParam(st)) return;
     printSortAsForm(st.out);
     printFiltersAsForm(st.out);
     printFieldsAsForm(st.out);
     printResultIDAsForm(st.out);
     printExtraParamsAsForm(st.out);
     printLocalOnlyAsForm(st.out);
  }

  /**
   * return true if context found
   */
  public boolean printContextFormParam(IMSession st) throws IOException { 
     // Uses the session's request object rather than m_request.
     if(st.imRequest!=null && st.imRequest.m_context!=null) {
        st.out.println("<input type=hidden name=\"cContext\" value=\"" +  Helper.htmlEncode(st.imRequest.m_context) + "\">\n");
        return true;
     }
  return false;
  } 
  
  private String getIndexTabParam(TableDescriptor tableDesc) {
     // param cIndexTab 
     String[] tabs = tableDesc.getFieldManager().getTableNames();
     if(tabs==null) return "";
     String param="";
     for(int i=0; i<tabs.length; i++) {
        param+=","+tabs[i];
     }
     if(! ("".equals(param)) ) param="&cIndexTab="+Helper.URLEncode(param.substring(1));
     return param;
  }
 
  
  public String getEditFieldsLink(TableDescriptor tableDesc, String extraParams){ 
     // Builds the URL of the table's Fields page from all cached fragments, or just cContext when
     // a context is set, then cIndexTab, cIndexPage and extraParams, with the leading "&" replaced
     // by "?". extraParams is appended as is, so it is expected to start with "&".
     createPassParams();
     String link=getIndexTabParam(tableDesc);
     link+="&cIndexPage=";
     link+=Helper.URLEncode(tableDesc.getIndexPage()); 
     link=getPassParamsExcept(null)+link;
     if(extraParams!=null) link+=extraParams;
     if (!"".equals(link))
       link = "?" + link.substring(1);
     link = tableDesc.getTableProperties().getPage("Fields")+link;
     return link;
  }
   
  public String getEditFiltersLink(IMSession st,TableDescriptor tableDesc, String extraParams) {
     String link="";
     // With a context, the link carries only cContext, cIndexPage and cIndexTab, and extraParams
     // is not added. Otherwise it mirrors getEditFieldsLink but drops PAGE.
     if(st.imRequest!=null && st.imRequest.m_context!=null) {
        link+= "?cContext=" +  Helper.URLEncode(st.imRequest.m_context);
        link+= "&cIndexPage="+Helper.URLEncode(tableDesc.getIndexPage());
        link+=getIndexTabParam(tableDesc);
     } else {
        createPassParams();   
        link+=getIndexTabParam(tableDesc);
        link+="&cIndexPage=";
        link+=Helper.URLEncode(tableDesc.getIndexPage()); 
        String[] exclude ={"PAGE"};
        link=getPassParamsExcept(exclude)+link;
        if(extraParams!=null) link+=extraParams;
        if (!"".equals(link)) link = "?" + link.substring(1);
     }
     link = tableDesc.getTableProperties().getPage("Filter")+link;
     return link;
  }
  
  public String getEditSortsLink(TableDescriptor tableDesc, String extraParams) {
     // Builds the link like the no-context branch of getEditFiltersLink and adds cSortNum from the
     // table's sort depth. tabs[0] is read unconditionally, so the field manager has to report at
     // least one table name.
     createPassParams();
     String[] tabs = tableDesc.getFieldManager().getTableNames();
     StringBuffer tabsAna = new StringBuffer(tabs[0]);          
     for(int i=1; i<tabs.length; i++) {
        tabsAna.append(",");
        tabsAna.append(tabs[i]);
     }
     String link="&cIndexTab="+Helper.URLEncode(tabsAna.toString()); 
     link+="&cIndexPage="+Helper.URLEncode(tableDesc.getIndexPage()); 
     link+="&cSortNum="+tableDesc.getSortDepth();
     String[] exclude ={"PAGE"};
     link=getPassParamsExcept(exclude)+link;
     if(extraParams!=null) link+=extraParams;
     if (!"".equals(link)) link = "?" + link.substring(1);
     link = tableDesc.getTableProperties().getPage("Sorts")+link;
     return link;
  } 
  public String getExpMode() {
     // Export mode read from cExpMode during initialisation; "none" when there was no request.
     return m_expMode;
  }

}
