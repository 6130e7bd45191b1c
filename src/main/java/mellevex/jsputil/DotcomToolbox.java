/*
 * Static helpers for a multi-host setup that keeps its peer hosts in the table named by the
 * TARGETTBL setting. The code checks a requesting client's IP address against the hosts in that
 * table and looks up rows by their TYPE column. It also passes proxy and query calls on to Dotcom,
 * builds paged listing queries, and starts shell scripts and queued tasks that spread files and
 * study state to other devices. The checkClient overloads all end in checkIPAddress and then may
 * check a registration ID. synchronizeAttributes and setParentStaged each load a study's
 * StoreState, then queue tasks on the TASKD_NET_QUEUE queue.
 */
package mellevex.jsputil;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;

import java.io.File;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/************************************************************************/
/*                                                                      */
/*                              DotcomToolbox                           */
/*                                                                      */
/************************************************************************/

public class DotcomToolbox
{
   /**
    * Resolves clientIP, then walks the selected rows, resolving each HOST to all of its addresses.
    * The first row with a matching address fills a Properties with HOST and with whichever of ID,
    * PORT, AE and TYPE are non-null. The method returns null when no row matches.
    */
   public static Properties checkIPAddress(String clientIP, String type)
   throws Throwable
   {
      // A null address or the literal text "NULL" returns null without touching the database, and
      // checkClient treats that as a denial.
      if ((null == clientIP) || ("NULL".equals(clientIP)))
      {
         return null;
      }

      // If the client address itself can't be resolved, UnknownHostException leaves the method,
      // unlike the per-row lookups below, which are skipped.
      InetAddress clientIA = InetAddress.getByName(clientIP);
      boolean permIP = false;
      Properties result = null;
      String fType = "";

      // Each character of type adds one alternative. For "PC", tmpln is " or TYPE='P' or TYPE='C'"
      // and substring(3) drops the leading " or", giving " where TYPE='P' or TYPE='C'". That is
      // the same as the null default. An empty type leaves fType empty, so every row is scanned.
      if (type == null)
         fType = " where TYPE='P' or TYPE='C'";
      else {
         String tmpln = "";
         for (int i=0;i<type.length();i++)
            tmpln += " or TYPE='" + type.charAt(i) + "'";
         if (!"".equals(tmpln))
            fType = " where" + tmpln.substring(3);
      }

      String sqlQuery = "select * from " + IMEnv.getEnv("TARGETTBL") + fType;
      PreparedStatement st = IMEnv.getDB().prepareStatement(sqlQuery);
      ResultSet rs = st.executeQuery();

      try {
      // permIP ends the scan after the first matching row, and the inner check stops later
      // addresses of the same host from setting it again.
      while(false == permIP && rs.next())
      {
         String permHost = rs.getString("HOST");
         InetAddress[] permIA = null;
         // A host name that can't be resolved leaves permIA null, so that row is skipped and the
         // remaining rows are still checked.
         try { permIA = InetAddress.getAllByName(permHost); }
         catch (java.net.UnknownHostException e) { }

         if (permIA != null)
         {
            for (int j=0; j<permIA.length; j++)
            {
               if (false == permIP && clientIA.equals(permIA[j]))
               {
                  // The result is created only on a match, so a null return always means no row
                  // matched.
                  if (result == null) result = new Properties();
                  result.setProperty("HOST", permHost);

                  if (null != rs.getString("ID"))
                     result.setProperty("ID", rs.getString("ID"));

                  if (null != rs.getString("PORT"))
                     result.setProperty("PORT", rs.getString("PORT"));

                  if (null != rs.getString("AE"))
                     result.setProperty("AE", rs.getString("AE"));

                  if (null != rs.getString("TYPE"))
                     result.setProperty("TYPE", rs.getString("TYPE"));

                  permIP = true;
               }
            }
         }
      }
      } finally { rs.close(); st.close(); }

      return result;
   }

   /**
    * Throws "Permission denied" when checkIPAddress finds no row. With regIDPresent, it also
    * requires cRegID to name a directory under USERS_DATA that PluginToolbox.isInUsersData
    * accepts. imSession.regID is assigned before that check, so it stays set even when the check
    * throws.
    */
   public static Properties checkClient(IMSession imSession, String type, boolean regIDPresent)
   throws Throwable
   {
      Properties result = DotcomToolbox.checkIPAddress(imSession.request.getRemoteAddr(), type);

      if (result == null)
         throw new Throwable("Permission denied");

      if (regIDPresent)
      {
         imSession.regID = imSession.request.getParameter("cRegID");

         // A missing cRegID parameter is joined as the text "null", so the directory test looks
         // for ".../null".
         if (true != (new File(IMEnv.getEnv("USERS_DATA") + "/" + imSession.regID)).isDirectory()
             || !PluginToolbox.isInUsersData(imSession.regID))
            throw new Throwable("Permission denied");
      }

      return result;
   }

   /**
    * Same check, with the registration ID always required.
    */
   public static Properties checkClient(IMSession imSession, String type) throws Throwable
   {
      return DotcomToolbox.checkClient(imSession, type, true);
   }

   /**
    * A null type lets rows of TYPE P or C match.
    */
   public static Properties checkClient(IMSession imSession) throws Throwable
   {
      return DotcomToolbox.checkClient(imSession, null);
   }

   /**
    * Only rows of TYPE C can match.
    */
   public static Properties checkClientC(IMSession imSession) throws Throwable
   {
      return DotcomToolbox.checkClient(imSession, "C");
   }

   /**
    * Only rows of TYPE P can match.
    */
   public static Properties checkClientP(IMSession imSession) throws Throwable
   {
      return DotcomToolbox.checkClient(imSession, "P");
   }

   /**
    * Passes the TARGETTBL table name to Dotcom.getParentHost and returns its answer unchanged.
    */
   public static String getParentHost() throws mellevex.exception.IMException
   {
      String parentClusterHosts=null;
      String targetTbl = IMEnv.getEnv("TARGETTBL");
      parentClusterHosts = Dotcom.getParentHost(targetTbl);
      return parentClusterHosts;
   }

   /**
    * Returns the ID of the first TYPE 'P' row, or null when there is none. The query has no
    * ordering, so with several such rows the database decides which one comes first.
    */
   public static String getParentID() throws java.sql.SQLException
   {
      String parentID = null;

      String sqlQuery = "select ID from " + IMEnv.getEnv("TARGETTBL") + " where TYPE='P'";
      PreparedStatement st = IMEnv.getDB().prepareStatement(sqlQuery);
      ResultSet rs = st.executeQuery();

      try {
      if (rs.next())
         parentID = rs.getString("ID");
      }
      finally { rs.close(); st.close(); }

      return parentID;
   }

   /**
    * Tells whether a TYPE 'C' row has an ID equal to host. host is bound as a parameter, not
    * joined into the SQL text.
    */
   public static boolean isChild(String host) throws java.sql.SQLException
   {
      String sqlQuery = "select ID from " + IMEnv.getEnv("TARGETTBL") + " where TYPE='C' AND ID=?";
      PreparedStatement st = IMEnv.getDB().prepareStatement(sqlQuery);
      st.setString(1, host);
      ResultSet rs =  st.executeQuery();
      // The return value is computed before finally closes the result set and statement.
      try { return rs.first(); }
      finally { rs.close(); st.close(); }
   }

   /** ********************************************************************* */
   /**                                                                       */
   /** proxyURL                                                              */
   /**                                                                       */
   /** @param imSession                                                      */
   /** @param  url                                                           */
   /** @param  qString      Request query string                             */
   /** @param  isPost       Is it post data?                                 */
   /** @return URL result                                                    */
   /** ********************************************************************* */
   @Deprecated
   public static String proxyURL(IMSession imSession, String url, String qString, boolean isPost, boolean throwExecptions)
   {
      // Kept only as a pass-through to Dotcom.proxyURL, with the same arguments in the same order.
      return Dotcom.proxyURL(imSession, url, qString, isPost, throwExecptions);
   }

   @Deprecated
   public static Vector<Properties> proxyQueryURL(IMSession imSession, String url, String qString, boolean isPost)
   {
      return Dotcom.proxyQueryURL(imSession, url, qString, isPost);
   }

   @Deprecated
   public static Vector<Properties> executeQuery(IMSession imSession, String query, String queryURL, boolean addOriginatorHosts)
   {
      return Dotcom.executeQuery(imSession, query, queryURL, addOriginatorHosts);
   }
   
   /** ********************************************************************* */
   /**                                                                       */
   /** executeSelect                                                         */
   /**                                                                       */
   /** Query the active server. Show originator servers if needed.           */
   /** Create records array for display                                      */
   /**                                                                       */
   /** @param  imSession                                                     */
   /** @param  query        Query to display                                 */
   /** @param  countQuery   Query to get the number of affected records      */
   /** @param  title        Title displayed used by displayMessage           */
   /** @return              Properties array                                 */
   /** ********************************************************************* */
   @Deprecated
   public static Properties[] executeSelect(IMSession imSession, String query, String countQuery, String queryURL, String title, boolean addOriginatorHosts)
   {
      return Dotcom.executeSelect(imSession, query, countQuery, queryURL, title, addOriginatorHosts);
   }

   @Deprecated
   public static Properties[] executeSelect(IMSession imSession, String query, String queryURL, String title, boolean addOriginatorHosts)
   {
      // With no count query, Dotcom.executeSelect gets null for countQuery.
      return executeSelect(imSession, query, null, queryURL, title, addOriginatorHosts);
   }

   /** ********************************************************************* */
   /**                                                                       */
   /** executeUpdate                                                         */
   /**                                                                       */
   /** Query the active server. Show originator servers if needed.           */
   /** Create records array for display                                      */
   /**                                                                       */
   /** @param  imSession                                                     */
   /** @param  query           Query                                         */
   /** @param  addOriginatorHosts Should we query originator hosts           */
   /** @return                 Properties array                              */
   /** ********************************************************************* */
   @Deprecated
   public static Properties executeUpdate(IMSession imSession, String query, boolean addOriginatorHosts)
   {
      return Dotcom.executeUpdate(imSession, query, addOriginatorHosts);
   }

   @Deprecated
   public static Properties executeUpdate(IMSession imSession, String query, String queryURL, String title, boolean addOriginatorHosts)
   {
      return Dotcom.executeUpdate(imSession, query, queryURL, title, addOriginatorHosts);
   }

   /** ********************************************************************* */
   /**                                                                       */
   /** listTable                                                             */
   /**                                                                       */
   /**                                                                       */
   /** ********************************************************************* */

   /**
    *  @param  imSession   The session objects
    *  @param  tableName   Table to process
    *  @param  from        Offset of the first record to show
    *  @param  rows        Number of records to show
    *  @param  filter      Filter query
    *  @param  sort        Sorting string
    *  @param  title       Option title for error page
    *
    */

   public static Properties[] listTable(IMSession imSession, String tableName, int from, int rows,
                                 Properties filter, String sort, String title,
                                 boolean addOriginatorHosts)
   {
      // The filter and sort become SQL clauses for a count query and a paged list query. They also
      // become URL parameters, so the query page link can rebuild the same listing.
      String filterQ = "";
      String sortQ = "";

      if(filter != null)
      {
          filterQ = FilterClauseToolbox.createFilterClause(filter);
      }

      if(sort != null)
      {
         sortQ = " order by " + sort;
      }

      // The first four characters of the filter clause are replaced by " where", so both queries
      // share one condition. An empty clause adds no where at all.
      String countQuery = "select count(*) as NUMOFREC from "+ tableName +
                     ("".equals(filterQ) ? "":" where" + filterQ.substring(4));

      // "limit from,rows" takes rows records after skipping from. For example, from=20 and rows=10
      // give "limit 20,10", the 21st to 30th records.
      String listQuery = "select * from "+ tableName +
                     ("".equals(filterQ) ? "":" where" + filterQ.substring(4)) +
                     sortQ +" limit " + String.valueOf(from) + "," + String.valueOf(rows);

      String queryURL = "";

      try
      {
         if(filter != null)
         {
            // Each filter entry becomes "&qf_<name>=<encoded value>". The order follows
            // propertyNames and is not fixed.
            for(Enumeration en = filter.propertyNames(); en.hasMoreElements();)
            {
               String pName = (String)en.nextElement();
               String pValue = filter.getProperty(pName);
               queryURL += "&qf_" + pName + "=" + Helper.URLEncode(pValue);
            }
         }

         if(sort != null)
         {
            queryURL += "&cSort=" + Helper.URLEncode(sort);
         }
      } catch(Throwable  ex){}

      // The query URL carries offset, rows and table, then the filter and sort parameters built
      // above.
      return Dotcom.executeSelect(imSession,
                                           listQuery, countQuery,
                                           "/dotcom/querytable.jsp?offset=" + String.valueOf(from) + "&rows=" +
                                                 String.valueOf(rows) + "&table="+ tableName + queryURL,
                                           title,
                                           addOriginatorHosts);
   }

   /** ******************************************************************** */
   /**                                                                      */
   /** proliferateFile                                                      */
   /**                                                                      */
   /** @params fFilePath  Full path to file to be proliferated              */
   /** ******************************************************************** */

   public static void proliferateFile(String fFilePath)
   {
      // Runs DOTCOM_HOME/proliferate.sh -f <path> with only HOME in the env array. Every exception
      // is swallowed and no result is checked, so the caller can't tell whether it worked.
      try
      {
         String cmdLine[] =
         {
            "",
            "-f",
            ""
         };
         cmdLine[0] = (String) (IMEnv.getEnv("DOTCOM_HOME") + "/proliferate.sh");
         cmdLine[2] = fFilePath;

         String[] env =
         {
            "HOME=" + IMEnv.getEnv("HOME")
         };

         Helper.runCommand(cmdLine, env);
      }
      catch (Throwable ex){}
   }

   /**
    * Synchronizes additionalAttributes between originator and cluster sddtv
    * @param studyUID
    * @param originator
    * @throws SQLException
    * @throws IMException
    */
   public static void synchronizeAttributes(String studyUID, String originator)
      throws SQLException, IMException
   {
      //With an originator, a DB-only device without multiple clusters synchronizes only orders
      if ( originator != null )
      {
         // With an originator, a DB-only device that isn't in multiple clusters forwards nothing
         // unless the study is an order.
         DotcomDevice self = IMEnv.getDotcomConfig().getSelfDevice();
         if (  self.isDbOnly() && !self.hasMultipleClusters()
            && !StudyToolbox.isOrder(studyUID) )
         {
            return;
         }
      }

      StoreState ss = new StoreState(studyUID);
      ss.load();

      // The set removes duplicates, so a device that is both owner and staged gets one task.
      Set devices = new HashSet();

      //Collect the owner and the staged devices
      String owner = ss.getAttribute("OwnerDevice");
      if (owner != null)
         devices.add(owner);
      String staged = ss.getAttribute("StagedDevices");
      if (staged != null)
      {
         // StagedDevices is split on whitespace, using StringTokenizer's default delimiters.
         for (StringTokenizer st = new StringTokenizer( staged ); st.hasMoreTokens(); )
            devices.add(st.nextToken() );
      }
      // The originator is removed from the set, so it never gets a request for the change it sent.
      if (originator != null)
         devices.remove(originator);
      for (Iterator iter = devices.iterator(); iter.hasNext();)
      {
         String device = (String) iter.next();
         //Send setStudyAttribute request
         Helper.startTask( IMEnv.getEnv("CASES_HOME") + "/setStudyAttribute.sh -s \""
                             + studyUID + "\" -H \"" + device + "\"",
                           "0079", IMEnv.getEnv("TASKD_NET_QUEUE"));

      }
   }

   /**
    * Marks the parent device as staged for a study and copies any existing data to it, then queues
    * setstudyprp.sh. It returns early when there is no parent, when the parent is DB-only, or when
    * the parent is already a dotcom device of the study.
    */
   public static void setParentStaged(String studyUID) throws IMException
   {
      DotcomDevice self = IMEnv.getDotcomConfig().getSelfDevice();
      // A missing self device is an error here, unlike a missing parent, which just returns.
      if ( self == null )
         throw new IMException("Dotcom configuration does not contain information on current device");

      String parentDevice = self.getParent();
      if ( parentDevice == null)
         return;

      if ( DotcomConfig.isParentDbOnly() )
         return;

      StoreState state = new StoreState(studyUID);
      state.load();
      // If the parent is already listed, nothing changes, so repeat calls stop here.
      String[] dotcomDevices = state.getDotcomDevices();
      if ( dotcomDevices != null )
      {
         for (int i = 0; i < dotcomDevices.length; i++)
         {
            if ( parentDevice.equals(dotcomDevices[i]) )
               return;
         }
      }

      Vector q = new Vector();
      q.add( "--setstaged" );
      q.add( parentDevice );
      // The staged mark and the "child_<parent>" STUDYDIR reference are written before any copy.
      // They stay in place even if forwarding fails below.
      state.modify( q );
      ReferenceCounter.createReference( "STUDYDIR", studyUID,
         "child_" + parentDevice );

      String dataLocation = RepositoryHandler.getLocation(
         RepositoryHandler.DATA, studyUID);

      boolean mustCopy = false;

      // Copying is needed only when the data location exists and holds at least one entry whose
      // name doesn't start with a dot. A directory holding only ".tmp" needs no copy.
      if ( dataLocation != null)
      {
         String[] files = (new File(dataLocation)).list();
         if ( files != null )
         {
            for (int i = 0; i < files.length; i++)
            {
               if ( !files[i].startsWith(".") )
               {
                  mustCopy = true;
                  break;
               }
            }
         }
      }

      if ( mustCopy )
      {
         String[] cmdLine = new String[5];
         String[] env = new String[1];
         cmdLine[0] = IMEnv.getEnv("CASES_HOME") + "/dcfwd.sh";
         cmdLine[1] = "-s";
         cmdLine[2] = studyUID;
         cmdLine[3] ="-H";
         cmdLine[4] = parentDevice;

         env[0] = "HOME=" + IMEnv.getEnv("HOME");

         // runCommandEx returns an exit code. A non-zero code throws IMException, so the
         // setstudyprp.sh task below is not queued.
         RunCommandResult result = Helper.runCommandEx( cmdLine, env);

         if ( result.getExitCode() != 0)
            throw new IMException("Could not start forwarding existing objects");
      }

      // Queued last, after the state change and any forwarding have succeeded.
      Helper.startTask( IMEnv.getEnv("CASES_HOME") +
                        "/setstudyprp.sh -s " + studyUID + " -o setparentstaged" +
                        " -H " + parentDevice,
                        "0192",
                        IMEnv.getEnv("TASKD_NET_QUEUE"));
   }
}
