package mellevex.imtables;

import mellevex.actions.UserList;
import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterDate;
import mellevex.filters.IMFilterNumber;
import mellevex.filters.IMFilterPNString;
import mellevex.filters.IMFilterPersonName;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.filters.IMFilterSelect;
import mellevex.filters.IMFilterString;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.WorklistToolbox;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.SQLFilter;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeEnum;
import mellevex.types.flag.IMTypeFlag;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * Field manager reading the field descriptors from the Dcfields table and the types table.
 * Each field can belong to one or more of the tables listed in Dctables.
 *
 * An IMBaseFieldManager object can be instantiated without any paramter, which will instantiate it
 * using the default database, without any table-specific further limiting.  One can also pass an array
 * with table-names (found in the Dctables table) to limit the field manager to a set (or one) of tables.
 * This way field descriptors are only returned for those fields belonging to any of the tables specified,
 * all other methods are invoked on those.
 */
public class IMBaseFieldManager extends FieldManager implements SQLFilter {

    /**
     * Config file with the table prefixes, written by setTablePrefix().
     */
    private static final String TABPREFCFG = IMEnv.getEnv("CONF") + "/tabprefcfg.conf";
    private static final String TABNAMECFG = IMEnv.getEnv("CONF") + "/tabnamecfg.conf";
    private static IMProperties TABLEPREFIXES;
    private static IMProperties TABLENAMES = new IMProperties();
    public static final IMBaseFieldManager DEFAULTFIELDMANAGER;
    private static Map<String, Set<String>> DBNAMEMAP;

    public static final List<String> ALLTABLES;
    public static final Set<String> INTERNALFIELDS;
    public static final Set<String> AUTOINCFIELDS;

    static {
        TABLENAMES.setProperty("Access", "User accounts");
        TABLENAMES.setProperty("Archive", "Archive table");
        TABLENAMES.setProperty("CacheState", "Workstation cache state");
        TABLENAMES.setProperty("Dcobject", "Object information");
        TABLENAMES.setProperty("Dcreport", "Report information");
        TABLENAMES.setProperty("MPPS", "Procedure steps");
        TABLENAMES.setProperty("Orders", "PACS - Orders");
        TABLENAMES.setProperty("Dcstudy", "Study information");
        TABLENAMES.setProperty("Groups", "User groups");
        TABLENAMES.setProperty("QR", "External archive query information");
        TABLENAMES.setProperty("SchedulerCombinedProcedure", "Scheduler Combined Procedure");
        TABLENAMES.setProperty("SchedulerDevice", "Scheduler Device");
        TABLENAMES.setProperty("SchedulerDeviceProcedure", "Scheduler Device Procedure");
        TABLENAMES.setProperty("SchedulerFacility", "Scheduler Facility");
        TABLENAMES.setProperty("SchedulerGeneratedNumbers", "Scheduler Generated Numbers");
        TABLENAMES.setProperty("SchedulerICD9", "Scheduler ICD9");
        TABLENAMES.setProperty("SchedulerInsurer", "Scheduler Insurer");
        TABLENAMES.setProperty("SchedulerLog", "Scheduler Log");
        TABLENAMES.setProperty("SchedulerOrder", "Scheduler Order");
        TABLENAMES.setProperty("SchedulerOrderInsurer", "Scheduler Order Insurer");
        TABLENAMES.setProperty("SchedulerOrderReferrer", "Scheduler Order Referring Physician");
        TABLENAMES.setProperty("SchedulerPatient", "Scheduler Patient");
        TABLENAMES.setProperty("SchedulerPatientInsurer", "Scheduler Patient Insurer");
        TABLENAMES.setProperty("SchedulerProcedure", "Scheduler Procedure");
        TABLENAMES.setProperty("SchedulerProcedureICD9", "Scheduler Procedure ICD9");
        TABLENAMES.setProperty("SchedulerProcedureInterRelation", "Scheduler Procedure Relationships");
        TABLENAMES.setProperty("SchedulerReferrer", "Scheduler Referring Physician");
        // The config file is read after the built-in names, so its entries override them;
        // setTableUiName writes back to the same file.
        TABLENAMES.recRead(TABNAMECFG);
        TABLEPREFIXES = new IMProperties();
        TABLEPREFIXES.setProperty(IMEnv.getEnv("SCHEDULERREFERRERTBL"), "Ref. Phys. ");
        TABLEPREFIXES.setProperty(IMEnv.getEnv("SCHEDULERINSURERTBL"), "Ins. Prov. ");
        // Read after the built-in prefixes, whose keys are table names taken from the environment,
        // so the file overrides them; setTablePrefix writes back here.
        TABLEPREFIXES.recRead(TABPREFCFG);

        // This must be built with no table list, because getColidSet needs TABLEMAPCACHE, which is
        // only assigned at the end of this block.
        DEFAULTFIELDMANAGER = new IMBaseFieldManager();
        DBNAMEMAP = new HashMap<String, Set<String>>();

        ALLTABLES = new ArrayList<String>();
        INTERNALFIELDS = new HashSet<String>();
        AUTOINCFIELDS = new HashSet<String>();
        String query = "select distinct TABLENAME from Dctables order by TABLENAME";
        try {
            ResultSet rs = IMEnv.getDB().createStatement().executeQuery(query);
            while (rs.next()) {
                String tablename = rs.getString("TABLENAME");
                ALLTABLES.add(tablename);
            }
        } catch (SQLException exc) {
            Helper.DEBUG("IMBaseFieldManager", "the query " + query + " caused " + Helper.throwable2String(exc));
        }

        query = "select distinct COLID from Dctables where AUTO_INC='Y'";
        try {
            ResultSet rs = IMEnv.getDB().createStatement().executeQuery(query);
            while (rs.next()) {
                AUTOINCFIELDS.add(rs.getString("COLID"));
            }
        } catch (SQLException exc) {
            Helper.DEBUG("IMBaseFieldManager", "the query " + query + " caused " + Helper.throwable2String(exc));
        }

        // Every colid that shares a DBNAME with an auto-increment colid counts as internal, not
        // only the auto-increment colid itself.
        query = "select distinct f2.COLID from Dctables join Dcfields as f1 on Dctables.COLID=f1.COLID "
                + "AND Dctables.AUTO_INC='Y' join Dcfields as f2 on f1.DBNAME=f2.DBNAME";
        try {
            ResultSet rs = IMEnv.getDB().createStatement().executeQuery(query);
            while (rs.next()) {
                INTERNALFIELDS.add(rs.getString("f2.COLID"));
            }
        } catch (SQLException exc) {
            Helper.DEBUG("IMBaseFieldManager", "the query " + query + " caused " + Helper.throwable2String(exc));
        }
        add2Internal("FLDR");
        add2Internal("PACD");
        add2Internal("0ZBL");
        add2Internal("0ZGR");

        query = "select COLID, DBNAME from Dcfields";
        try {
            ResultSet rs = IMEnv.getDB().createStatement().executeQuery(query);
            while (rs.next()) {
                String dbname = rs.getString("DBNAME");
                String colid = rs.getString("COLID");
                // One DBNAME may map to several colids, one per Dcfields row using it.
                if (!DBNAMEMAP.containsKey(dbname))
                    DBNAMEMAP.put(dbname, new HashSet<String>());
                DBNAMEMAP.get(dbname).add(colid);
            }
        } catch (SQLException exc) {
            Helper.DEBUG("IMBaseFieldManager", "the query " + query + " caused " + Helper.throwable2String(exc));
        }
        m_logger = new Syslog("IMFieldManager", 0, IMEnv.getEnv("LOG_FACILITY"));
        // The declaration of TABLEMAPCACHE below has no initializer, so this assignment is kept.
        TABLEMAPCACHE = new HashMap<String, Set<String>>();
    }


    /**
     * The prefix must not be null. The file is rewritten only when the value actually changes.
     */
    public static final void setTablePrefix(String tablename, String prefix) {
        if (prefix.equals(TABLEPREFIXES.getProperty(tablename)))
            return;
        TABLEPREFIXES.setProperty(tablename, prefix);
        TABLEPREFIXES.recWrite(TABPREFCFG);
    }

    public static final String getTablePrefix(String tablename) {
        return (tablename == null) ? "" : (String) TABLEPREFIXES.getProperty(tablename, "");
    }

    public static final void setTableUiName(String tablename, String uiname) {
        if (uiname.equals(TABLENAMES.getProperty(tablename)))
            return;
        TABLENAMES.setProperty(tablename, uiname);
        TABLENAMES.recWrite(TABNAMECFG);
    }

    public static final String getTableUiName(String tablename) {
        // A table without a UI name shows its own name; a null table gives "".
        return (tablename == null) ? "" : (String) TABLENAMES.getProperty(tablename, tablename);
    }

    private static void add2Internal(String colid) {
        if (!INTERNALFIELDS.add(colid))
            Helper.DEBUG("IMBaseFieldManager", "Added colid " + colid + " twice.");
    }

    public static Set<String> getColidsForDBName(String dbname) {
        // Returns null for an unknown DBNAME; otherwise the set stored in DBNAMEMAP itself, so
        // changes to it affect later calls.
        return DBNAMEMAP.get(dbname);
    }

    /**
     * Returns a field manager suited to the given page URI or table name(s).
     *
     * <p>Note: This method does <b>not</b> set any m_debug string.
     */
    public static final IMBaseFieldManager createFieldManager(IMSession session, String uri, String table) {
        IMBaseFieldManager fm = null;
        // Order matters: Archive and QR are recognised by URI or table before any table list is
        // handled. On /cases/index.jsp a table is ignored and the full IMFieldManager is used.
        if ("/archive/index.jsp".equals(uri) || "Archive".equals(table)) {
            fm = new ArchivesFieldManager(ArchivesFieldManager.EP_ARCHIVES);
        } else if ("/qr/index.jsp".equals(uri) || "QR".equals(table)) {
            fm = new ArchivesFieldManager(ArchivesFieldManager.QR_ARCHIVES);
        } else if (table != null && !"/cases/index.jsp".equals(uri)) {
            if (table.equals("UsersLists")) {
                UserList ul = new UserList();
                ul.setListUserRights(session.regRights);
                fm = new UserListFieldManager(ul);
            } else if (table.equals("UserFilterLists")) {
                fm = new UserFilterListFieldManager();
            } else if (table.equals("UsersFolders")) {
                fm = new UserFolderFieldManager();
            } else if (table.equals("TaskQueue")) {
                fm = new TaskQueueFieldManager();
            } else if (table.equals("Orders")) {
                fm = new OrderFieldManager();
            } else if (table.equals("SystemMessages")) {
                fm = new SystemMessageFieldManager();
            } else if (table.equals("Logs")) {
                fm = new IMLogsFieldManager();
            } else if (table.indexOf(',') == -1) {
                fm = new IMBaseFieldManager(new String[]{table});
                if ("Archive".equals(table))
                    fm.setFilterMode(INDEPENDENT);
            } else {
                // StringTokenizer skips empty tokens, so "A,,B" gives {"A","B"}. The loop body is
                // empty because its update expression fills the array.
                StringTokenizer st = new StringTokenizer(table, ",");
                String[] tables = new String[st.countTokens()];
                for (int i = 0; st.hasMoreTokens(); tables[i++] = st.nextToken()) ;
                fm = new IMBaseFieldManager(tables);
            }
        } else if (uri == null || uri.length() == 0 || "/cases/index.jsp".equals(uri)) {
            fm = new IMFieldManager(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), WorklistToolbox.SQLTABLES);
            fm.setFilterMode(INDEPENDENT);
        } else {
            fm = new IMBaseFieldManager();
        }
        return fm;
    }

    /**
     * Debug text returned by getDebug().
     */
    String m_debug = "";

    String[] m_extraFields;

    private static Map<String, Set<String>> TABLEMAPCACHE;

    int m_filterMode;

    String[] m_tableNames;

    /**
     * The first string is the colid and the second the field descriptor,
     * which is a class that encapsulates all the other string.
     */
    Hashtable<String, FieldDescriptor> m_fieldDescriptors;

	protected static Syslog m_logger;

	protected static final boolean DEBUG = false;

	/**
	 * Filter modes handed to IMType.getFilter; initFieldManager sets COMPLETE.
	 */
	public static final int COMPLETE = 0;
	public static final int INDEPENDENT = -10;

	public static final int Q_R = -20;

    public IMBaseFieldManager() {
        this(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"));
    }

    public IMBaseFieldManager(String[] tables) {
        this(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), tables);
    }

    public IMBaseFieldManager(String fields, String types) {
        this(fields, types, null);
    }
	/**
	 * @param fields	the table name of the table which fields are to be selected
	 * @param types		the table name of the table from which field types are to be taken
     * @param tables    an array with table names to get limited descriptors for,
     *                  or null if all fields should be read
	 */
	public IMBaseFieldManager(String fields, String types, String[] tables) {
        m_tableNames = tables;
        initFieldManager(fields, types);
	}

    /**
     * Synchronized because the cache is static and shared. An empty set from a failed query is
     * cached too and returned from then on, and all callers get the same set instance.
     */
    public synchronized static Set<String> getColidSet(String table) {
        if (TABLEMAPCACHE.containsKey(table))
            return TABLEMAPCACHE.get(table);
        Set<String> colids = new HashSet<String>();
        try {
            PreparedStatement stmt = IMEnv.getDB().prepareStatement("select COLID from Dctables where TABLENAME=?");
            stmt.setString(1, table);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
                colids.add(rs.getString("COLID"));
            rs.close();
        } catch (SQLException exc) {
            Helper.ERRORLOG("IMBaseFieldManager", "querying colids for table " + table + " failed:" + Helper.throwable2String(exc));
        }
        TABLEMAPCACHE.put(table, colids);
        return colids;
    }

    /**
     * Returns pairs of colids of the two tables whose fields share the same DBNAME,
     * the colid of table1 always first.
     */
    public static List<String[]> getCommonFields(String table1, String table2) {
        // If one table has two colids with the same DBNAME, only the last one seen is paired.
        List<String[]> fields = new ArrayList<String[]>();
        Set<String> cols1 = getColidSet(table1);
        HashMap<String, String> dbnamemap = new HashMap<String, String>();
        for (String colid : cols1)
            dbnamemap.put(staticGetDbName(colid), colid);

        Set<String> cols2 = getColidSet(table2);
        HashMap<String, String> dbnamemap2 = new HashMap<String, String>();
        for (String colid : cols2)
            dbnamemap2.put(staticGetDbName(colid), colid);
        // keySet is a view, so retainAll also removes from dbnamemap every DBNAME that table2
        // lacks.
        Set<String> keyset = dbnamemap.keySet();
        keyset.retainAll(dbnamemap2.keySet());
        for (String dbname : keyset)
            fields.add(new String[]{dbnamemap.get(dbname), dbnamemap2.get(dbname)});
        return fields;
    }

	protected void debug(String message) {
	}

	/**
	 * These static getters go through DEFAULTFIELDMANAGER, which holds every field regardless of
	 * any table list.
	 */
	public static String staticGetDbName(String col_id) {
		return DEFAULTFIELDMANAGER.getDbName(col_id);
	}
	public static String staticGetVR(String col_id) {
		return DEFAULTFIELDMANAGER.getVR(col_id);
	}
   public static Set<String> staticGetTableNames(String col_id) {
      return DEFAULTFIELDMANAGER.getTableNames(col_id);
   }
   public static Set<String> staticGetTableNames(Set<String> col_ids) {
      return DEFAULTFIELDMANAGER.getTableNames(col_ids);
   }
	public static String staticGetDbType(String col_id) {
		return DEFAULTFIELDMANAGER.getDbType(col_id);
	}
	public static String staticGetUiName(String col_id) {
		return DEFAULTFIELDMANAGER.getHeaderName(col_id);
	}
	public static boolean staticIsChar(String col_id) {
		return DEFAULTFIELDMANAGER.isChar(col_id);
	}

	/*-----------------------start of functions operating on the output------------------------*/

	@Override
	public String displayFilter(String filter, String colID) {
		String vr=getVR(colID);
		debug("displayFilter "+filter+" "+colID+" "+vr);
		try {
			IMType type=IMType.getTypeFor(colID, vr);
			String edes=type.displayFilter(filter);
			debug(type.getClass()+"->"+edes);
			return edes;
		} catch (Throwable exc) {
			// A RuntimeException's message is returned as the displayed filter; any other
			// throwable gives a summary of VR, filter and field.
			if (exc instanceof RuntimeException) {debug(Helper.throwable2String(exc));return exc.getMessage();}
			else return "VR: "+vr+" Filter: "+filter+" Field: "+colID;
		}
    }

	/*
	 * Canonizes the value through the field's type and formats it for display.
	 */
	@Override
	public String displayProcessable(String value, String colid) {
		IMType type=IMType.getTypeFor(colid, getVR(colid));
		// The value is canonized before display, so differently written inputs display alike.
		return type.displayProcessable(type.canonize(value));
	}

	@Override
	public String displayText(String field, String colid, Result result, Properties destinfo) {
		if ( field == null || "".equals(field) ) {
			return "";
		}
		String edes = "";
		return IMType.getTypeFor(colid, getVR(colid)).displayFieldText(field, colid, result, destinfo);
	}

    @Override
    public String displayText(String[] field, String colid, Result result, Properties uinfo) {
        if (field == null || field.length == 0)
            return "";
        String ret = "";
        IMType type = IMType.getTypeFor(colid, getVR(colid));
        for (int i = 0; i < field.length; i++) {
            String res = null;
            if (field[i] != null)
                res = type.displayFieldText(field[i], colid, result, uinfo);
            if (res != null && !"".equals(res))
                ret += "; " + res;
        }
        // ret is shorter than 2 only when nothing was added; otherwise the leading "; " is cut.
        // For example, {"a", null, "b"} gives "a; b".
        if (ret.length() < 2)
            return ret;
        else
            return ret.substring(2);
    }

    public String displayText(String filter, String colID) {
        IMType type = IMType.getTypeFor(colID, getVR(colID));
        return type.displayText(filter);
    }

    @Override
    public String display(String field[], String colid, Result result, Properties uinfo, IMSession session) {
        if (field == null) {
            return "&nbsp;";
        }
        String ret = "";
        IMType type = IMType.getTypeFor(colid, getVR(colid));
        for (int i = 0; i < field.length; i++) {
            String res = null;
            if (field[i] != null) {
                res = type.displayField(field[i], colid, result, uinfo, session);
            }
            if (res != null && !"".equals(res)) {
                ret += "; " + res;
            }
        }
        // An empty array or only empty results also give "&nbsp;", as a null array does.
        if (ret.equals("")) {
            return "&nbsp;";
        }
        return ret.substring(2);
    }

    @Override
    public String display(String field, String colid, Result result, Properties uinfo, IMSession session) {
        if (field == null || "".equals(field)) {
            return "&nbsp;";
        }
        String ret = "&nbsp;";
        return IMType.getTypeFor(colid, getVR(colid)).displayField(field, colid, result, uinfo, session);
    }

	@Override
	public String getHeaderName(String col_id) {
		FieldDescriptor fd=(FieldDescriptor)m_fieldDescriptors.get(col_id);
		if (fd==null) return null;
		else {
			// getTableName(col_id) picks the first listed table containing the field. With tables
			// {A, B}, a field only in B gets B's prefix, and a field in A gets none.
			String prefix="";
			// fields not belonging to the first table get the prefix of the table they belong to
			if (m_tableNames != null && m_tableNames.length > 0 &&
				!getTableNames(col_id).contains(m_tableNames[0])) prefix=getTablePrefix(getTableName(col_id));
			return prefix+fd.getUiName();
		}
	}
    /**
     * Returns the first of the table names this field manager is limited to.
     * @return the first table name, or null if there are none
     */
    @Override
    public String getTableName() {
        if (null == m_tableNames || m_tableNames.length == 0)
            return null;
        else
            return m_tableNames[0];
    }
    public boolean isChar(String col_id){
		try{
			return ((getDbType(col_id).indexOf("CHAR"))>-1);
		}catch(Throwable exc){/* unknown field: treated as character field */;}
		return true;
	}
	public String getModFlag(String col_id) {
		FieldDescriptor fd=(FieldDescriptor)m_fieldDescriptors.get(col_id);
		if (fd==null) return null;
		else return fd.getModFlag();
	}
	public String getDebug() {return m_debug;}
	public String[] getFields(){
		Vector fs=new Vector();
		String query="";
		try{
			Connection connect = IMEnv.getDB();
			String table="",where="";
			// The join repeats a COLID once per table, hence DISTINCT. On SQL failure this returns
			// null, not an empty array.
			table="Dcfields natural join Dctables";
			where=createOrClauseFromTableNames();
			if(!"".equals(where))where=" where "+where;
			query="SELECT DISTINCT COLID FROM "+table+where+" ORDER BY UINAME";
			PreparedStatement stmt = connect.prepareStatement(query);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				fs.add(rs.getString("COLID"));
			}
			rs.close();
		}catch(SQLException exc){
			Helper.DEBUG("IMFieldManager.getFields", "the query \"" + query + "\" caused:");
			Helper.DEBUG("IMFieldManager.getFields", Helper.throwable2String(exc));
			return null;
		}
		return (String[])fs.toArray(new String[0]);
	}

	/**
	 * Sets the filter mode (COMPLETE, INDEPENDENT or Q_R) passed to the field types
	 * when their filters are requested. In Q_R mode processFilter() also marks the
	 * filter properties with "QR" and the VR.
	 *
	 * @param mode the filtermode
	 */
	public void setFilterMode(int mode) {
        this.m_filterMode = mode;
	}

	/**
	 * Returns the filter mode for testing or switching between modes
	 *
	 * @return an int representing the filter mode
	 */
	public int getFilterMode() {
	   return m_filterMode;
	}

	public IMFilter getFilterFor(String col_id) {
		IMType ty=IMType.getTypeFor(col_id,getVR(col_id));
		return ty.getFilter(m_filterMode);
	}

	@Override
	public String getTableName(String col_id) {
		try {
			// Returns null when there is no table list (caught below) or the field is in none of
			// the listed tables.
			Set valids = getTableNames(col_id);
			// the first of m_tableNames containing the field is chosen
			for (int i=0;i<m_tableNames.length;i++)
				if (valids.contains(m_tableNames[i]))
					return m_tableNames[i];
		} catch (Throwable exc) {}
		return null;
	}

	@Override
	public String[] getTableNames() {
		return m_tableNames;
	}

    /**
     * Returns the input form of the filter for the given field.
     */
    @Override
    public String inputFilter(String col_id, String filter, Properties uinfo) {
        if (!isFilterable(col_id))
            return "";

        String vr = getVR(col_id);

        IMType type = IMType.getTypeFor(col_id, vr);
        IMFilter typefilter = type.getFilter(m_filterMode);
        Properties props = new Properties();

        props.setProperty("UIName", getHeaderName(col_id));
        // Date, number and search filters never get option lists and return here.
        boolean nontable = (typefilter instanceof IMFilterDate) || (typefilter instanceof IMFilterNumber) || (typefilter instanceof IMFilterSearch);

        if (nontable)
            return typefilter.input(col_id, vr, filter, props);

        boolean isSelect = (typefilter instanceof IMFilterSelect);
        boolean isFlag = (type instanceof IMTypeFlag);
        boolean isSearchSelect = (typefilter instanceof IMFilterSearchSelect);
        String[] values = null;
        boolean forceSelect = false;
        props.setProperty("VR", vr);

        int i = 0;
        // Enum values become Option_0 to Option_(n-1). i counts the options so far, and database
        // values continue from it.
        if (isSelect || isFlag) {
            IMType ty = IMType.getTypeFor(col_id, vr);
            if (ty instanceof IMTypeEnum) {
                values = ((IMTypeEnum) ty).enumValues(this);
                forceSelect = ((IMTypeEnum) ty).isStrictEnum();
            }
            if (values != null) {
                i = values.length;
                for (int j = 0; j < i; j++)
                    props.setProperty("Option_" + String.valueOf(j), values[j]);
            }

        }
        boolean isPN = typefilter instanceof IMFilterPersonName;
        // Unless the enum is strict, select, search-select and person name filters get the
        // distinct values of the column as further options. With an "OptLimit" of 0, or more
        // values than that limit and a search style filter text, a search filter is returned instead.
        if (!(forceSelect) && (isSelect || isSearchSelect || isPN)) {
            // A missing, negative or unparsable OptLimit means no limit; 0 skips the query
            // entirely.
            int maxmatches = Integer.MAX_VALUE;
            if (isSearchSelect || isPN) {
                try {
                    maxmatches = Integer.parseInt(uinfo.getProperty("OptLimit", "-1"));
                } catch (Throwable tx) {
                }
                if (maxmatches == 0) {
                    if (isSearchSelect)
                        return (new IMFilterSearch(0)).input(col_id, vr, filter, props);
                    else if (isPN)
                        return typefilter.input(col_id, vr, filter, props);
                }
                if (maxmatches < 0)
                    maxmatches = Integer.MAX_VALUE;
            }
            String dbname = getDbName(col_id), table = getTableName(col_id);
            String query = "SELECT DISTINCT " + dbname + " FROM " + table
                    + " WHERE " + dbname + " IS NOT NULL";

            // Values already listed as enum options are excluded, and they are quoted only for
            // character columns. For example, {"A","B"} gives NOT IN ('A','B'), and numeric {1,2}
            // gives NOT IN (1,2).
            if (0 < i) {
                String st = isChar(col_id) ? "'" : "";
                String expr = query + " AND " + dbname
                        + " NOT IN (" + st + Helper.sqlEncode(values[0]);
                for (int j = 1; j < i; j++)
                    expr += st + ',' + st + Helper.sqlEncode(values[j]);
                query = expr + st + ')';
            }
            query += " ORDER BY " + dbname;
            Statement stmt = null;
            try {
                Connection conn = IMEnv.getDB();
                stmt = conn.createStatement();
                ResultSet result = stmt.executeQuery(query);
                // Jumping to the last row gives the row count; beforeFirst rewinds so the options
                // can be read. The result set must allow scrolling for this.
                result.last();
                // Going over the limit only matters with a search-style filter text. With OptLimit
                // 50 and 120 values, such a text gets a search input, while any other text still
                // lists all 120 options.
                if (result.getRow() > maxmatches) {
                    if (isPN && (IMFilterString.isFilterSearchStyle(filter) || IMFilterPNString.isFilterPNStyle(filter)))
                        return typefilter.input(col_id, vr, filter, props);
                    else if (isSearchSelect && IMFilterString.isFilterSearchStyle(filter))
                        return (new IMFilterSearch(0)).input(col_id, vr, filter, props);
                }
                result.beforeFirst();
                while (result.next()) {
                    props.setProperty("Option_" + String.valueOf(i), result.getString(1));
                    i++;
                }
            } catch (Throwable t) {
                Helper.DEBUG("IMBaseFieldManager.inputFilter", Helper.throwable2String(t));
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException exc) {
                    }
                }
            }
        }
        // OptionsCounter counts enum and database options together.
        props.setProperty("OptionsCounter", String.valueOf(i));
        return typefilter.input(col_id, vr, filter, props);

    }

	/**
	 * Returns true if the field belongs to the table specified.
	 * @param col_id will be tested whether or not it is in a specific table
	 * @param TABLENAME is the table subject to this test
	 * @return true or false
	 */
	@Override
	public boolean isInTable(String col_id, String TABLENAME) {
		return getTableNames(col_id).contains(TABLENAME);
	}

	/**
	 * Returns true if the field belongs to any of the tables specified.
	 * @param col_id will be tested whether or not it is in one of the tables
	 * @param tables are the tables subject to this test
	 * @return true or false
	 */
	public boolean isInTables(String col_id, String[] tables) {
		boolean ret=false;
		try {
			// A null table array ends up in the catch and gives false.
			for (int i=0;i<tables.length;i++) ret=ret||isInTable(col_id,tables[i]);
		} catch (Throwable exc) {
			// stays false
		}
		return ret;
	}

    @Override
    public String processFilter(String col_id, Map<String, String[]> parms) {
        if (!isFilterable(col_id))
            return "";

        Properties filterprops = new Properties();
        String vr = getVR(col_id);
        // Only in Q_R mode are "QR" and the VR passed on to the filter.
        if (m_filterMode == Q_R) {
            filterprops.setProperty("QR", "");
            filterprops.setProperty("VR", vr);
        }
        return IMType.getTypeFor(col_id, vr).getFilter(m_filterMode).process(col_id, parms, filterprops);
    }
	/**
	 * Builds the AND clauses for all filters in the given properties.
	 *
	 * @param search the filters, keyed by colid
	 * @return the concatenated AND clauses
	 */
	public String createFilterClause(Properties search) {
		return createFilterClause(search, (String[]) null);
	}

	/**
	 * Builds the AND clauses for those filters in the given properties whose
	 * fields belong to the given table.
	 *
	 * @param search the filters, keyed by colid
	 * @param tablename the table the fields must belong to, or null for all fields
	 * @return the concatenated AND clauses
	 */
	public String createFilterClause(Properties search, String tablename) {
		String[] tables = null;
		if (tablename != null) {
			tables = new String[1];
			tables[0] = tablename;
		}
		return createFilterClause(search, tables);
	}

	public String createFilterClause(Properties search, String[] tables) {
		String where = "";
		try {
			// propertyNames includes the defaults of the Properties. Fields outside the given
			// tables are skipped, and any throwable stops the loop, returning the clauses built so
			// far.
			for (Enumeration e = search.propertyNames();e.hasMoreElements();){
				String colid = (String)e.nextElement();
				if ( tables != null && ! isInTables(colid,tables) ) continue;
				String filter=(String)search.getProperty(colid);
				String sel = getFilterAndClause(filter, colid);
				where += sel;
			}
		} catch ( Throwable exc ) {}
		return where;
	}

	public String getDbName(String col_id){
		FieldDescriptor fd=m_fieldDescriptors.get(col_id);
		if (fd==null) return null;
		else return fd.getDbName();
	}

	public String getVR(String col_id){
		FieldDescriptor fd= m_fieldDescriptors.get(col_id);
		if (fd==null) return null;
		else return fd.getVR();
	}

	public String getDbType(String col_id){
		FieldDescriptor fd=(FieldDescriptor)m_fieldDescriptors.get(col_id);
		if (fd==null) return null;
		else return fd.getDbType();
	}

	public String getDicomTag(String col_id){
		FieldDescriptor fd=(FieldDescriptor)m_fieldDescriptors.get(col_id);
		if (fd==null) return null;
		else return fd.getDicomTag();
	}

	public String getLength(String col_id){
		FieldDescriptor fd=(FieldDescriptor)m_fieldDescriptors.get(col_id);
		if (fd==null) return null;
		else return fd.getLength();
	}

	public int getMaxLen(String col_id){
		FieldDescriptor fd=(FieldDescriptor)m_fieldDescriptors.get(col_id);
		if (fd==null) return 0;
		else return fd.getMaxLen();
	}

	@Override
	public String getDefSort(String col_id){
		FieldDescriptor fd=(FieldDescriptor)m_fieldDescriptors.get(col_id);
		if (fd==null) return null;
		else return fd.getDefSort();
	}

	public Set<String> getTableNames(String col_id){
		FieldDescriptor fd=(FieldDescriptor)m_fieldDescriptors.get(col_id);
		// returns an empty set
		if (fd==null) return new HashSet<String>();
		else return fd.getTableNames();
	}
	public Set<String> getTableNames(Set<String> col_ids){
		Set<String> ret=new HashSet<String>();
		Iterator<String> it=col_ids.iterator();
		// col_ids must not be empty, or next() throws. The result is the intersection: x in {A,B}
		// and y in {B,C} give {B}.
		ret.addAll(getTableNames(it.next()));
		while (it.hasNext())ret.retainAll(getTableNames(it.next()));
		return ret;
	}

	public String getFilterAndClause(String filter, String colID) {
		String dbname=getDbName(colID);
        return IMType.getTypeFor(colID, getVR(colID)).filterSQLClauseAND(dbname, filter);
	}


	public boolean isMatching(String colid, String f_v, String v, boolean default_result) {
	    try {
	      return IMType.getTypeFor(colid, getVR(colid)).isMatching(f_v, v, default_result);
	    } catch ( Throwable t ) {
	      return default_result;
	    }
	}

	protected String createOrClauseFromTableNames() {
		StringBuffer sb=new StringBuffer();
		if (m_tableNames!=null)
			for (int i=0;i<m_tableNames.length;i++)
				sb.append(" or TABLENAME='"+Helper.sqlEncode(m_tableNames[i])+"'");
		// substring(4) strips the leading " or ". With no table names the result is "".
		if (sb.length()>0) return "("+sb.substring(4)+")";
		else return sb.toString();
	}


	/*-----------------------------start of functions actually used in various forms----------------------------*/

    public void inputField(IMSession session, String col_id, String visual, Properties uinfo) throws IOException {
        inputField(session, col_id, visual, uinfo, false);
    }
	public void inputField(IMSession session, String col_id, String visual, Properties uinfo, boolean first) throws IOException
	{
		String vr = getVR(col_id);
        IMType typ = IMType.getTypeFor(col_id, vr);
        session.out.println("<!-- calling inputField method of "+col_id+","+vr+","+first+","+visual+"-->");
        session.out.println(typ.inputField(col_id, visual, uinfo, this, first, session));
	}

	/**
	 * Converts the submitted data of the field through the field's type.
	 *
	 * @param request
	 * @param col_id
	 * @return the converted value
	 * @throws IMException
	 */
	public String convertInputField(HttpServletRequest request,String col_id) throws IMException
	{
		return IMType.getTypeFor(col_id,getVR(col_id)).convertInputField(request, col_id);
	}

	public void selectField(JspWriter out, String col_id, String visual, String uiName) throws IOException
	{
		out.println (IMType.getTypeFor(col_id, getVR(col_id)).selectField(col_id, visual, uiName, this));
	}

	public String createUpdateClause(String col_id, String data)
	{
		return IMType.getTypeFor(col_id, getVR(col_id)).createUpdateClause(col_id, data, this);
	}

	public String createModFileEntry(String col_id, String data)
	{
		return IMType.getTypeFor(col_id, getVR(col_id)).createModFileEntry(col_id, data, this);
	}

	protected void initFieldManager(String fieldstbl, String typestbl)
	{
		try
		{
		    m_fieldDescriptors = new Hashtable<String, FieldDescriptor>();
			m_filterMode = COMPLETE;
			// DEFAULTFIELDMANAGER is null only while it is being built in the static initializer.
			// That instance alone queries the database; every later instance copies the same
			// descriptor objects from it. They are therefore shared, and a label changed by
			// resetLabelNames on one manager shows in all of them.
			if (DEFAULTFIELDMANAGER != null) {
				// copy the descriptors from the default field manager:
				Set<String> colidslist = DEFAULTFIELDMANAGER.m_fieldDescriptors.keySet();
				// With a table list, only the colids of those tables (plus m_extraFields if
				// already set) are copied; without one, every field of the default manager is
				// copied.
				if (m_tableNames != null) {
					colidslist = new HashSet<String>();
                    // only the columns of the given tables and the extra fields:
					for (int arrcnt = 0; arrcnt < m_tableNames.length; arrcnt++)
						colidslist.addAll(getColidSet(m_tableNames[arrcnt]));
					if (m_extraFields != null)
						colidslist.addAll(Arrays.asList(m_extraFields));
				}
				for (String colid : colidslist) {
					m_fieldDescriptors.put(colid, DEFAULTFIELDMANAGER.m_fieldDescriptors.get(colid));
				}
				return;
			}
			// For tables {"A","B"} this gives "(TABLENAME='A' or TABLENAME='B') and " in front of
			// the type join condition; with no table list it is empty.
			String where = createOrClauseFromTableNames();
			if (!"".equals(where)) where += " and ";
			String query = "select ID,COLID,UINAME,DBTYPE,DBNAME,f.VR,DICOMTAG,TABLENAME,LEN,MAXLEN,MODFLAG,f.DEFSORT,t.DEFSORT from "
				+fieldstbl+" f natural left join Dctables, "+typestbl+" t WHERE "+where+"f.VR=t.VR ORDER BY ID";

			Connection connect=IMEnv.getDB();
			PreparedStatement myStatement=connect.prepareStatement(query);
			ResultSet rs=myStatement.executeQuery();
			String dbName = "";
			String dbType = "";
			String dicomg = "";
			String vr = "";
			String uiName = "";
			String defSort = "";
			String modFlag = "";
			Set<String> tableName = new HashSet<String>();
			String pLen = "";
			int maxLen = 0;
			/* format the data */
			String currColID = null;
			IMProperties fieldnames = new IMProperties();
			fieldnames.recRead(IMEnv.getEnv("CONF") + "/fieldNames.rec");
            String lastid = "";
			// Rows arrive ordered by ID, and one ID may span several rows, one per Dctables entry
			// of the join. This loop folds those extra rows so they only add their TABLENAME. If
			// the result set runs out inside it, the outer loop stops and the pending descriptor
			// is written after the loop.
			while (rs.next()) {
                boolean ok = true;
                // further rows with the same ID only add their table names
                for (; ok && lastid.equals(rs.getString("ID")); ok = rs.next()) {
                    // add the table name if any was set in the column:
                    String tabname = rs.getString("TABLENAME");
                    if (tabname != null && !"NULL".equals(tabname))
                        tableName.add(tabname);
                }
                // if there are no more rows to check, break the loop
                if (!ok)
                    break;
                // lastid specifies the ID field of the last row read
                lastid = rs.getString("ID");
                String colid = rs.getString("COLID");
				// Rows are ordered by ID, not COLID, so only consecutive rows with the same COLID
				// merge into one descriptor. A COLID that comes back after a different one starts
				// over, and its new descriptor replaces the earlier one in the map.
				if (! colid.equals(currColID)) {
					// this is either the first run or a new fieldid - write and reset the data
					if (currColID != null) {
						if (dicomg.equals("null|null")) {
							dicomg="["+currColID+"]";
						}
						FieldDescriptor fd = new FieldDescriptor(dbName.substring(1),dbType.substring(1),uiName,vr.substring(1),dicomg.substring(1),defSort,modFlag,tableName,pLen.substring(1),maxLen);
						m_fieldDescriptors.put(currColID,fd);
					}
					currColID = colid;
					dbName = "";
					dbType = "";
					dicomg = "";
					vr = "";
					uiName = "";
					defSort = "";
					modFlag = "";
					tableName = new HashSet<String>();
					pLen = "";
					maxLen = 0;
				}
				// Each row appends its value with a leading separator, which substring(1) strips
				// when the descriptor is built. For example, DBNAME rows "a" and "b" give ",a,b"
				// and then "a,b". DICOMTAG and VR use "_" as the separator instead.
				dbName += "," + rs.getString("DBNAME");
				dbType += "," + rs.getString("DBTYPE");
				dicomg += "_" + rs.getString("DICOMTAG");
				vr += "_" + rs.getString("VR");
				pLen += "," + rs.getString("LEN");
				// Field and type DEFSORT are concatenated for every row with no separator; a NULL
				// column adds the text "null".
				defSort+=rs.getString("f.DEFSORT")+rs.getString("t.DEFSORT");
				// MODFLAG, UINAME, TABLENAME and MAXLEN are taken per row, so the last row of a
				// COLID wins, and a name from fieldNames.rec overrides UINAME.
				modFlag = rs.getString("MODFLAG");
				uiName = rs.getString("UINAME");
				tableName.add(rs.getString("TABLENAME"));
				maxLen=rs.getInt("MAXLEN");

                // check if the field is known to have a user-defined name -- if so, use that
				if(fieldnames.getProperty(colid) != null)
					uiName = (String)fieldnames.getProperty(colid);
			}
			rs.close();
			if (currColID != null) {
				if (dicomg.equals("null|null")) {
					dicomg="["+currColID+"]";
				}
				FieldDescriptor fd = new FieldDescriptor(dbName.substring(1),dbType.substring(1),uiName,vr.substring(1),dicomg.substring(1),defSort,modFlag,tableName,pLen.substring(1),maxLen);
				m_fieldDescriptors.put(currColID,fd);

			}
		}catch(Throwable exc){
			Helper.DEBUG("IMFieldManager.initIMFieldManager",Helper.throwable2String(exc));
		}
	}

	/**
	 * used to reset the name of a field in the field list when the name
	 * of the field has been changed.
     *
     * Doesn't display anything on output.
	 */
	public void resetLabelNames() {
		IMProperties fieldnames = new IMProperties();
        fieldnames.recRead(IMEnv.getEnv("CONF")+"/fieldNames.rec");
        // Colids in fieldNames.rec without a descriptor are skipped. The label is changed on the
        // shared descriptor object.
        for (Enumeration en = fieldnames.keys(); en.hasMoreElements();)
        {
            String colid = (String)en.nextElement();
            // -- replace default field label with new label --
            try {
            	((FieldDescriptor)m_fieldDescriptors.get(colid)).m_uiname = (String)fieldnames.getProperty(colid);
            } catch (NullPointerException exc) {
                // colid without a field descriptor
            }
        }
	}

	public IMFilter getFilter(String col_id) {
		return IMType.getTypeFor(col_id,getVR(col_id)).getFilter(m_filterMode);
	}


	/**
	 * Sets the special tables to a (possibly null) array of table names.
	 *
	 * @param tables the array of table names to set
	 */
	public void setTableNames(String[] tables) { this.m_tableNames = tables; }
	/**
	 * Sets the special tables to a single table with the given name.
	 *
	 * @param table the name of the (one) table name to set
	 */
	public void setTableName(String table) {
		// Changing the table list does not reload descriptors; only header prefixes and table
		// lookups follow the new list.
		m_tableNames = new String[1];
		m_tableNames[0] = table;
	}

	/**
	 * This function returns a Vector of colids, sorted alphabetically by header name.
	 * Of colids with the same header name only the last one is kept.
	 * @param col_ids the list of col_ids to sort
	 * @return Vector<String> containing sorted colid values
	 */
	public Vector<String> sortByHeaderName(Collection<String> col_ids) {
		TreeMap<String, String> hm=new TreeMap<String, String>();
		for (String col_id : col_ids) {
			String uiname=getHeaderName(col_id);
			// Unknown fields sort under "???". The TreeMap keeps only the last colid per header
			// name.
			hm.put(uiname==null?"???":uiname,col_id);
		}
		return new Vector<String> (hm.values());
	}
}
