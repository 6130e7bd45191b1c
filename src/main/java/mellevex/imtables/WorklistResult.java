/*
 * Selects the study keys for a paged worklist view with one SQL query, then loads each displayed
 * row's values through per-study follow-up queries. createQuery builds the SELECT, FROM, WHERE and
 * ORDER BY parts from the table params, filters, compound lists and sort fields, adding joins only
 * when a field, filter or clause needs them, and it also stores a count query. generateResult runs
 * the query and records the row count. nextRow then skips to the requested page and fills
 * m_rowValues from the study, object, cache and report tables, and getFieldValue and
 * getFieldValues read that map. Neighbour lookup, prior expansion and the row limit all reuse the
 * same query builder.
 */
package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.lists.ListDescriptor;
import mellevex.tables.ExpandableResult;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.SQLResult;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMMultiValProperties;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * returns the results for a worklist
 */
public class WorklistResult extends SQLResult implements ExpandableResult, Limited {

	// table names
	String m_studyTable, m_objectTable, m_cacheTable, m_reportTable;
	/**
	 * Appended as-is to the where clause, after the filters and list conditions and before the
	 * STYIUID and LOADED rewrites, so a non-empty value needs its own leading " AND ". Only the
	 * four-argument constructor sets it.
	 */
	String m_extraWhereClausePart = "";

	/**
	 * Built by createQuery as a comma-separated list of the db names of study-table fields.
	 * fillStudyValues uses it as its select list, so createQuery must run first.
	 */
	String m_studySelect;		// select clause with fields from study table only
	Properties m_studyDbNames;	// Hashtable with fields from study table (properties names-dbnames)
	/**
	 * Created only when a requested field lies in Dcobject. While it is null, fillObjectValues
	 * adds nothing.
	 */
	Properties m_objectDbNames;	// Hashtable with fields from object table

	/**
	 * m_firstRow is the zero-based offset of the page, m_countRows is the page size or -1 for all
	 * rows, and m_rowCounter counts the cursor rows that nextRow has consumed.
	 */
	int m_firstRow, m_countRows, m_rowCounter;
	/**
	 * -1 means unlimited. countAll, nextRow and isComplete compare against this value.
	 */
	int m_rowLimit = -1;		// limit the rows returned

	/**
	 * Values of the current row keyed by field name. Object-table fields can hold several values
	 * per study, so each entry is an array.
	 */
	Hashtable<String,String[]> m_rowValues;

	// flags
	boolean m_getWstCacheState;	// flag: need the states of the workstation cache
	boolean m_getReportDateTime;	// flag: need the report datetime

	/**
	 * Copied from WorklistTableParams in initWorklistResult. createQuery derives its per-query
	 * join flags from these.
	 */
	boolean m_prefetch, m_priorityFirst, m_changedFirst, localOnly;	// flag for data collected from WorklistTable

	/**
	 * In createOrderClause, rows with PRST 10 and a STAT below this value sort first. The default
	 * is 100.
	 */
	int m_highBoundary;			// boundary of stat in priority first
	/**
	 * When true, createQuery ignores page and pageSize and returns all rows.
	 */
	boolean m_listWholeTable;		// flag: update list refreshingTable (NOT single row)

	// fields that need to be always collected
	static final String[] wlrRequiredFields = {"PANM", "DATE", "SYUI", "STAT", "PRST", "NIMG", "NIST", "CHGD", "NSRC", "SONR"};

	/**
	 * While false, whereClause restricts rows to the folder named by the params.
	 */
	private boolean isGlobal = false;

	public void setGlobal(boolean isGlobal) {
	    this.isGlobal = isGlobal;
	}

	/**
	 * Reads the table names from the environment, falling back to CacheState when no cache table
	 * is configured. It casts m_tableParams to WorklistTableParams, so the superclass constructor
	 * must already have set it, and any other params type fails here with ClassCastException.
	 */
	private void initWorklistResult(boolean listWholeTable) {
		m_rowValues = new Hashtable<String,String[]>();
		m_studyTable	= IMEnv.getEnv("STUDYTBL");
		m_objectTable	= IMEnv.getEnv("OBJECTTBL");
		m_reportTable	= IMEnv.getEnv("REPORTTBL");
		m_cacheTable	= IMEnv.getEnv("CACHETBL");
		if (m_cacheTable == null) m_cacheTable = "CacheState";
		m_requiredFields	= wlrRequiredFields;
		m_expMode		= m_tableParams.getExpMode();

		WorklistTableParams tblParams = (WorklistTableParams)m_tableParams;
		m_prefetch		= tblParams.isPrefetch();
		m_priorityFirst	= tblParams.isPriorityFirst();
		m_changedFirst	= tblParams.isChangedFirst();
		localOnly		= tblParams.isLocalOnly();

		m_rowLimit		= tblParams.getRowLimit();

		m_listWholeTable	= listWholeTable;
		m_highBoundary		= 100;

		m_recordSource	= "LOCAL";

		// local changes on single record
		m_getWstCacheState	= false;
		m_getReportDateTime	= false;
	}

	/*
	* results for a whole table
	*/
	public WorklistResult(TableDescriptor tblDesc) {
		super(tblDesc);
		// An updating descriptor makes the result cover the whole table instead of one page.
		initWorklistResult(tblDesc.isUpdating());
	}

	public WorklistResult(TableDescriptor tblDesc, boolean updateWholeTable) {
		super(tblDesc);
		initWorklistResult(updateWholeTable);
	}

	/*
	* used for single record results
	* creates editable result
	*/
	public WorklistResult(FieldManager fieldManager, TableParams tblParams, boolean updateWholeTable) {
		super(fieldManager, tblParams, null);
		initWorklistResult(updateWholeTable);
	}

	public WorklistResult(FieldManager fieldManager, TableParams tblParams, boolean updateWholeTable, String extraWhere) {
		this(fieldManager, tblParams, updateWholeTable);
		m_extraWhereClausePart = extraWhere;
	}

	/**
	 * Caps the superclass count at the row limit. For example, a limit of 50 with 120 matching
	 * rows gives 50, and any negative limit returns the full count.
	 */
	public int countAll() {
		if(m_rowLimit < 0)
			return super.countAll();
		else
			return Math.min(m_rowLimit, super.countAll());
	}

	public void setHighBoundary(int hb) {
		m_highBoundary = hb;
	}

	public int getHighBoundary() {
		return m_highBoundary;
	}

	// returns the select-clause
	protected String selectClause(boolean prefetch, boolean needGroupByInSQL) {
		// s.STYIUID always comes first because nextRow, findRowByID and the neighbour queries read
		// it. Prefetch adds PNAME, MODALITY and a per-study COUNT(*) named N, which pair with the
		// GROUP BY added in createQuery. Otherwise DISTINCT is used when joins could repeat a
		// study row.
		String select = "s.STYIUID";
		if (prefetch) {
			select += ",PNAME,MODALITY,COUNT(*) as N";
		} else if (needGroupByInSQL) {
				select = "DISTINCT " + select;
		}
		return select;
	}

	// returns the from-clause
	protected String fromClause(boolean needObjectTable, boolean needCacheState, boolean needReportTable) {
		// The aliases s, o, r, o2 and c must match the prefixes used in the where and order
		// clauses. Every join is a LEFT JOIN, so studies without object, report or cache rows stay
		// in the result.
		String from = m_studyTable + " as s ";
		if (needObjectTable)	from += " LEFT JOIN " + m_objectTable + " as o USING(STYIUID) ";
		if (needReportTable)
			from += " LEFT JOIN "+m_reportTable+" as r ON r.STYIUID=s.STYIUID AND r.ITYPE='REPORT'" +
					" LEFT JOIN "+m_objectTable+" as o2 ON r.PBRIUID=o2.SOPIUID ";
		if (needCacheState)		from += " LEFT JOIN "+m_cacheTable+" as c USING(STYIUID) ";
		return from;
	}

	// list of all fields occuring in table Dcobject
	private final static String[] OBJECTFIELDS;
	static {
		// Runs once when the class loads. It collects the Dcobject columns whose COLID belongs to
		// no table other than Dcobject and QR. On SQLException the array keeps only the names read
		// so far, possibly none, and replaceObjectFields then prefixes nothing.
		List<String> fields = new ArrayList<String>();
		try {
			Statement stmt = IMEnv.getDB().createStatement();
			ResultSet rs = stmt.executeQuery("select DBNAME from Dcfields natural join Dctables where TABLENAME='Dcobject' " +
					"AND COLID NOT IN (select colid from Dctables where TABLENAME not in ('Dcobject', 'QR'))");
			while (rs.next()) {
				fields.add(rs.getString("DBNAME"));
			}
		} catch (SQLException sqle) {

		}
		OBJECTFIELDS = fields.toArray(new String[]{});
	}

	// escapes a value for use inside a quoted SQL string literal
	private static String escapeLiteral(String value) {
		// String.valueOf turns null into the text null. Backslashes are doubled first, then
		// quotes, so O'Neil becomes O''Neil.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Adds the o. prefix to each whole-word occurrence of an object column. The character before
	 * the name must be a space, comma or opening parenthesis, and the character after it must be a
	 * space, comma, closing parenthesis or comparison sign. For example, if MODALITY is listed,
	 * "AND MODALITY='CT'" becomes "AND o.MODALITY='CT'", while "o.MODALITY" and "s.STYIUID" are
	 * left alone because of the dot.
	 */
	private static String replaceObjectFields(String where)  {
		String w = where;
		String left=" ,(", right=" ,)=<>!";
		for (int i=0; i < OBJECTFIELDS.length; i++) {
			String f = OBJECTFIELDS[i];
			int p = w.indexOf(f);
			while (p > -1) {
				// check delimiters left and right
				if ((p==0||left.indexOf(w.charAt(p-1)) > -1) &&
					(p+f.length()==w.length()||right.indexOf(w.charAt(p+f.length())) > -1)) {
					Helper.DEBUG("replaceObjectFields", "p="+p+" result.charAt(p-1)="+w.charAt(p-1)+" result.cha");
					w = w.substring(0,p) + "o." + w.substring(p);
				}
				// After a prefix is inserted the name starts at p+2, so searching from p+3 skips
				// it and no name is prefixed twice.
				p = w.indexOf(f, p+3);
			}
		}

		return w;
	}

	/**
	* returns the where-clause
	*/
	protected String whereClause(boolean prefetch, boolean localOnly,  String wsID, Properties filters) {
		// A refreshing table ignores the filters, the lists and the folder, and selects only the
		// studies named by request parameters. A parameter id_X contributes 'X' to the IN list.
		// With no id_ parameters, " AND 1=2" matches nothing.
		if (m_descriptor != null && m_descriptor.isUpdating()) {
			IMRequest req = (IMRequest)m_tableParams.getRequest();
			StringBuffer studyList = new StringBuffer(" AND STYIUID IN (");
			Enumeration pns = req.getParameterNames();
			boolean first = true;
			while (pns.hasMoreElements()) {
				String pn = (String)pns.nextElement();
				if (pn.startsWith("id_")) {
					// quotes in the request parameter must not end the SQL literal
					studyList.append((first ? "" : ", ") + "'" + escapeLiteral(pn.substring(3)) + "'");
					first = false;
				}
			}
			if (first) {
				// nothing
				return " AND 1=2";
			}
			studyList.append(")");
			return studyList.toString();
		}

		WorklistTableParams params = (WorklistTableParams)m_tableParams;
		// Both parts are expected to start with AND, and createQuery later strips the first four
		// characters.
		String where = m_sqlFilter.createFilterClause(filters) + params.getAccessFilterClause();

		Syslog syslog = new Syslog("WorklistResult", 0, IMEnv.getEnv("LOG_FACILITY"));
		// Each list's filter becomes one OR group. A list file that does not exist is logged at
		// level 3 and skipped. A list whose filter yields no AND condition adds (1=1), which
		// matches every row.
		List lists = params.getCompoundLists();
		String user = params.getListUser();
		if (lists != null) {
			StringBuffer listWhereBuf = new StringBuffer();
			for (int i = 0; i < lists.size(); i++) {
				String listFile =((ListDescriptor)lists.get(i)).getFileName();
				if (!new File(listFile).exists()) {
					syslog.syslog(3, "list not found : " + user + "/" + lists.get(i));
					continue;
				}
				Properties listFilters = IMType.getSingleFilterProperties(listFile);
				String listWhere = m_sqlFilter.createFilterClause(listFilters).trim();
				if (listWhere.startsWith("AND")) {
					listWhere = listWhere.substring(3).trim();
					listWhereBuf.append(" OR (" + listWhere + ")");
				} else {
					listWhereBuf.append(" OR (1=1)");
				}
			}
			String listWhere = listWhereBuf.toString();
			if (listWhere.length() > 0) {
				// Drops the leading " OR ". With a single group the outer parentheses are removed
				// too, so " OR (A=1)" becomes "A=1", while "(A=1) OR (B=2)" keeps them.
				listWhere = listWhere.substring(4);
				if (listWhere.indexOf(") OR (") == -1)
					listWhere = listWhere.substring(1, listWhere.length() - 1);

				where += " AND (" + listWhere + ")";
			}

		}
		where += m_extraWhereClausePart;

		where = Helper.replace(where, "STYIUID", "s.STYIUID");

		// A LOADED value counts only for this workstation's cache row and is 0 otherwise. The same
		// expression is reused below for the local-only condition.
		String loadedExpr = "IF(WSID='" + escapeLiteral(wsID) + "',LOADED,0)";
		// replace loaded flag
		String result = Helper.replace(where, "LOADED", loadedExpr);

		// Prefetch keeps only rows with non-zero IROWS and ICOLUMNS, and it overrides the
		// local-only restriction.
		if (prefetch) {
			result += " AND o.IROWS<>0 AND o.ICOLUMNS<>0";
			localOnly = false;
		}

		// filter only local images
		if (localOnly)
			result += " AND " + loadedExpr + ">0";

		// filter by folder
		if (!isGlobal)
			result += " AND FOLDER='" + escapeLiteral(params.getFolderName(false)) + "'";

		// fields in Dcobject must be prefixed
		result = replaceObjectFields(result);

		return result;
	}

	/**
	 * Sort entries carry a two-character prefix: d_ sorts descending and anything else ascending.
	 * When getSortWithExtras returns null, getExtraSorts is used instead. The priority and changed
	 * terms come before all sort fields.
	 */
	protected String createOrderClause() {
		String[] sortFields = getSortWithExtras(m_tableParams.getSort());
		if (sortFields == null) {
			sortFields = getExtraSorts();
		}
		String orderFields = "";
		if (m_priorityFirst) {
			// stat objects first
			String dbPRST = m_sqlFilter.getDbName("PRST");
			String dbSTAT = m_sqlFilter.getDbName("STAT");
			// A boolean sorted DESC puts true first. For example, PRST 10 with STAT 50 and a
			// boundary of 100 sorts ahead of the other rows.
			orderFields += ",(" + dbPRST + "=10 AND " + dbSTAT + "<" + m_highBoundary + ") DESC";
		}
		if (m_changedFirst) {
			// changes first
			String dbCHGD = m_sqlFilter.getDbName("CHGD");
			String dbSTAT = m_sqlFilter.getDbName("STAT");
			orderFields += ",(NOT isnull(" + dbCHGD + ") AND " + dbCHGD + "='true' AND " + dbSTAT + ">0) DESC";
		}
		try {
		// A db name listing several columns becomes one term per column, each with the same
		// direction. For example, d_X mapped to "A,B" yields ",A DESC,B DESC". Any exception here
		// is swallowed and the terms built so far are kept.
		for (int i=0; i < sortFields.length; i++) {
			String fname = sortFields[i].substring(2);
			String dbfname = m_sqlFilter.getDbName(fname);
			String asc = (sortFields[i].startsWith("d_")) ? " DESC" : "";
			int head = 0;
			int pos = -1;
			while (-1 != (pos=dbfname.indexOf(',',head))) {
				orderFields += "," + dbfname.substring(head,pos) + asc;
				head = pos+1;
			}
			orderFields += "," + dbfname.substring(head) + asc;
		}
		} catch (Throwable thr) {
		}

		if(!"".equals(orderFields)) {
			orderFields = Helper.replace(orderFields, "STYIUID", "s.STYIUID");
			String wsID = ((WorklistTableParams)m_tableParams).getWorkstationID();
			orderFields = Helper.replace(orderFields, "LOADED", "IF(WSID='"+escapeLiteral(wsID)+"',LOADED,0)");
			// substring(1) drops the leading comma that every term carries.
			orderFields = " ORDER BY " + orderFields.substring(1);
		}

		orderFields = replaceObjectFields(orderFields);
		return orderFields;
	}

	protected void createQuery() {
		m_selectQuery = createQuery("");
	}

	/**
	 * Fills the paging fields, m_studyDbNames, m_objectDbNames, the fetch flags and m_countQuery
	 * as side effects, so every call resets row counting. additionalWhere is placed directly
	 * before the generated conditions.
	 */
	protected String createQuery(String additionalWhere) {
		StringBuffer query = new StringBuffer(100);

		String[] fields = getFields(m_tableParams.getFields());
		if (m_descriptor != null && m_descriptor.isUpdating()) {
			// A refreshing table selects its refreshing fields instead of the displayed ones.
			fields = getFields(m_refreshingFields.toArray(new String[0]));
		}

		int page		= m_tableParams.getPage();
		int pageSize	= m_tableParams.getPageSize();
		Properties filters = m_tableParams.getFilters();

		IMFieldManager fieldManager = (IMFieldManager)m_fieldManager;

		String wsID = ((WorklistTableParams)m_tableParams).getWorkstationID();

		// For example, page 3 with 25 rows per page gives m_firstRow 50 and m_countRows 25. A page
		// or page size of 0, or a whole-table listing, returns every row.
		if (page > 0 && pageSize > 0 && !m_listWholeTable) {
			m_firstRow = pageSize * (page-1);
			m_countRows = pageSize;
		} else {
			m_firstRow = 0;
			m_countRows = -1;
		}
		m_rowCounter = 0;
		// The first three flags decide the joins of the main query, which also needs them for
		// sorting. The condition flags decide the joins of the count query, which only needs joins
		// its WHERE part uses.
		boolean prefetch		= m_prefetch;
		boolean localOnly		= this.localOnly && !m_prefetch;
		boolean joinReport		= false;
		boolean conditionObject	= false;
		boolean conditionLocal	= this.localOnly && !m_prefetch;
		boolean conditionReport	= false;

		m_studySelect = "";
		// Study-table fields go into the per-row select. A filtered object-table field forces the
		// object join, LOAD asks for the cache state, and RPDT asks for the report date, joining
		// the report table when RPDT is filtered.
		for (int i=0; i < fields.length; i++) {
			String wrField = fields[i];
			String fieldDbName = m_sqlFilter.getDbName(wrField);

			if (fieldManager.isInTable(wrField, "Dcstudy")) {
				if (m_studyDbNames == null) {
					m_studyDbNames = new Properties();
				}
				m_studyDbNames.setProperty(wrField, fieldDbName);
				m_studySelect += "," + fieldDbName;
			} else if(fieldManager.isInTable(wrField, "Dcobject")) {
				if (m_objectDbNames == null) {
					m_objectDbNames = new Properties();
				}
				m_objectDbNames.setProperty(wrField, fieldDbName);
				if (filters != null && filters.getProperty(wrField) != null) {
					prefetch = true;
					conditionObject = true;		// a join for the object table is needed
				}
			} else if ("LOAD".equals(wrField)) {
				m_getWstCacheState = true;

				if (filters != null && filters.getProperty("LOAD")!=null) {
					localOnly = true;
					conditionLocal  = true;		// a join for the cache table is needed
				}
			}
			if("RPDT".equals(wrField)) {
				m_getReportDateTime = true;
				if (filters != null && filters.getProperty("RPDT")!=null) {
					joinReport = true;			// if RPDT is in the filter and SQL sort: join the report table
					conditionReport  = true;
				}
			}
		}
		if (!"".equals(m_studySelect)) {
			m_studySelect = m_studySelect.substring(1);
		}
		String orderClause = createOrderClause();
		String whereClause = whereClause(m_prefetch, this.localOnly, wsID, filters);
		// The finished clauses are inspected as text. Any LOADED needs the cache join, and any
		// o2.IMGDATE or o2.IMGTIME needs the report join.
		if ( -1 != orderClause.indexOf("LOADED") ) {
			localOnly = true;
		}
		if ( -1 != whereClause.indexOf("LOADED") ) {
			localOnly = true;
			conditionLocal = true;
		}
		if ( -1 != orderClause.indexOf("o2.IMGDATE") || -1 != orderClause.indexOf("o2.IMGTIME") ) {
			joinReport = true;
		}
		if ( -1 != whereClause.indexOf("o2.IMGDATE") || -1 != whereClause.indexOf("o2.IMGTIME") ) {
			joinReport = true;
			conditionReport = true;
		}

		// selectClause receives m_prefetch, not prefetch, so a join forced only by an object
		// filter adds DISTINCT but no prefetch columns.
		boolean needJoin = prefetch || localOnly || joinReport; // will a join be executed?
		// first generate the select clause
		query.append("SELECT " + selectClause(m_prefetch, needJoin));

		// now generate the from clause
		StringBuffer countQuery = new StringBuffer("select count(*) as NUMOFREC");
		query.append(" FROM "+fromClause(prefetch, localOnly, joinReport));
		countQuery.append(" FROM "+fromClause(conditionObject, conditionLocal, conditionReport));

		// and the where clause
		if (!"".equals(whereClause) || additionalWhere.length() > 0) {
			// With an additionalWhere the leading " AND" stays and links whereClause to it.
			// Without one it is removed so the clause starts cleanly.
			if (additionalWhere.length() == 0) {
				whereClause = whereClause.substring(4);	// strip off AND
			}
			query.append(" WHERE "+additionalWhere+whereClause);
			countQuery.append(" WHERE "+additionalWhere+whereClause);
		}
		// Pairs with COUNT(*) in the prefetch select, giving one row per study.
		if (m_prefetch) {
			query.append(" GROUP BY s.STYIUID ");
		}

		query.append(orderClause);
		m_countQuery = countQuery.toString();
		return query.toString();
	}

	/**
	 * m_numOfResult is set to -1 first, so a failed query leaves it at -1. Jumping to the last row
	 * reads the total, and beforeFirst rewinds the cursor so nextRow starts at the first row. On
	 * SQLException the error is logged and false is returned, leaving m_hasResult untouched.
	 */
	protected boolean generateResult() {
		createQuery();
		m_numOfResult = -1;
		if (m_selectQuery == null) {
			return false;
		}
		try {
			PreparedStatement pstmt = IMEnv.getDB().prepareStatement(m_selectQuery);

			m_rs = pstmt.executeQuery();

			m_rs.last();
			m_numOfResult = m_rs.getRow();
			m_rs.beforeFirst();	// move cursor back to position it at the first row

		} catch (SQLException sqle) {
			Helper.DEBUG("WorklistResult.generateResult", "the query " + m_selectQuery + " throwed " + Helper.throwable2String(sqle));
			return false;
		}

		m_hasResult = true;
		return true;
	}

	/**
	* this function collects the values for the fields from the table Dcstudy and stores it in the given Hashtable
	* @param	STYIUID	gives the study which should be read
	* @return true if no database error occurred
	*/
	private boolean fillStudyValues(String STYIUID, Hashtable<String,String[]> rowValues) {
		// Runs one query per row. A field whose db name lists several columns gets their values
		// joined with underscores, with a null counting as empty, so values x and y give "x_y". If
		// no study row matches, nothing is added and the result is still true.
		int i=0;
		String studyPart = " where STYIUID=?";

		String query = "select "+m_studySelect+" from "+m_studyTable+studyPart;

		PreparedStatement pstmt = null;
		try {
			pstmt = IMEnv.getDB().prepareStatement(query);
			pstmt.setString(1, STYIUID);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				Enumeration pns = m_studyDbNames.propertyNames();
				while(pns.hasMoreElements()) {
					String fld = (String)pns.nextElement();
					String dbflds = m_studyDbNames.getProperty(fld);
					StringTokenizer st = new StringTokenizer(dbflds, ",");
					String key = "";
					while (st.hasMoreTokens()) {
						String part = rs.getString(st.nextToken());
						if (part==null)	part = "";		// missing values count as empty
						key += "_" + part;
					}
					// Drops the underscore that precedes the first part.
					if (key.length() > 0) {
						key = key.substring(1);
					}

					String[] val = new String[1];
					val[0]=key;
					rowValues.put(fld, val);
				}
			}
			rs.close();
		} catch (SQLException sqle) {
			DEBUG(sqle.toString());
			return false;
		} finally {
			if (pstmt != null) try { pstmt.close(); } catch (SQLException e) {}
		}
		return true;
	}

	/**
	* fillObjectValues fills the Hashtable with field values from the Dcobject table
	* @param	STYIUID	row of study
	* @param	rowValues	Hashtable to store values
	*/
	private void fillObjectValues(String STYIUID, Hashtable<String,String[]> rowValues) {
		// Runs one DISTINCT query per object field over the study's objects whose FNAME does not
		// start with SR. Multi-column names are concatenated in SQL, so "A,B" becomes
		// CONCAT(A,'_',B) under the alias A_B. Null and empty values are dropped. A field with no
		// values, or whose query fails, is simply absent from the map.
		if (null==m_objectDbNames) return;	// no DbNames for object
		Enumeration fields = m_objectDbNames.propertyNames();
		while(fields.hasMoreElements()) {
			String fld = (String)fields.nextElement();
			String dbfld = m_objectDbNames.getProperty(fld);
			String query = null;
			Vector<String> values = null;
			String alias = dbfld.replace(',','_');
			if (dbfld.indexOf(",") == -1) {
				query = "select distinct "+dbfld+" from "+
					m_objectTable+" where STYIUID=? and FNAME not like 'SR%' order by "+dbfld;
			} else {
				String fields2 = Helper.replace(dbfld, ",", ",\'_\',");
				query = "select distinct CONCAT("+fields2+") as "+alias+" "+
					"from "+m_objectTable+" where STYIUID=? and FNAME not like 'SR%' order by "+alias;
			}
			PreparedStatement pstmt = null;
			try {
				pstmt	= IMEnv.getDB().prepareStatement(query);
				pstmt.setString(1, STYIUID);
				ResultSet rs			= pstmt.executeQuery();
				values = new Vector<String>();
				while (rs.next()) {
					String v = rs.getString(alias);
					if (null!=v && !"".equals(v))
						values.add(v);
				}
				rs.close();
				if (!values.isEmpty()) {
					String[] vals = values.toArray(new String[]{});
					rowValues.put(fld, vals);
				}
			} catch (SQLException sqle) {
			} finally {
				if (pstmt != null) try { pstmt.close(); } catch (SQLException e) {}
			}
		}
	}

	/**
	 * Runs only when LOAD was requested. A missing cache row gives "0". After an SQLException the
	 * value stays null, and LOAD then maps to a one-element array holding null.
	 */
	private void fillCacheState(String studyUID, String workstationID, Hashtable<String,String[]> rowValues) {
		if (!m_getWstCacheState) return;
		String val=null;
		PreparedStatement stmt = null;
		try {
			stmt = IMEnv.getDB().prepareStatement("SELECT LOADED FROM "+m_cacheTable+" WHERE WSID=? AND STYIUID=?");
			stmt.setString(1, workstationID);
			stmt.setString(2, studyUID);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				val = rs.getString("LOADED");
			} else val="0";
		} catch (SQLException ex) {
			DEBUG(ex.getMessage());
		} finally {
			if (stmt != null) try { stmt.close(); } catch (SQLException e) {}
		}
		rowValues.put("LOAD", new String[]{val});
	}

	private void fillReportDateTime(String studyUID, Hashtable<String,String[]> rowValues) {
		if (!m_getReportDateTime) return;
		// Uses the fixed table names Dcobject and Dcreport rather than the configured ones. Only
		// the first row is used, joined as IMGDATE_IMGTIME, and without a report the value is "".
		String query = "select distinct IMGDATE,IMGTIME "+
			"from Dcobject as o inner join Dcreport as r on r.PBRIUID=o.SOPIUID AND r.ITYPE='REPORT' " +
			"where o.STYIUID=?";
		String dt="";
		PreparedStatement stmt = null;
		try {
			stmt = IMEnv.getDB().prepareStatement(query);
			stmt.setString(1, studyUID);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				dt = rs.getString("IMGDATE")+"_"+rs.getString("IMGTIME");
			}
		} catch (SQLException sqle) {
			DEBUG(sqle.getMessage());
		} finally {
			if (stmt != null) try { stmt.close(); } catch (SQLException e) {}
		}
		rowValues.put("RPDT", new String[]{dt});
	}

	/**
	* gets the values of the study table
	* @return true, if a following row exists
	*/
	protected boolean nextRow() {
		if(m_rs==null) {
			return false;
		}
		boolean nextRecordExists = false;
		try {
			// Consumes cursor rows until m_rowCounter reaches the page offset.
			while(m_rowCounter<m_firstRow && m_rs.next())
				m_rowCounter++;
			if(m_countRows==-1)
				nextRecordExists = m_rs.next();
			else
				nextRecordExists = (m_rowCounter < m_firstRow+m_countRows) && m_rs.next();
		} catch(SQLException sqle) {
			Helper.DEBUG("WorklistResult.nextRow", Helper.throwable2String(sqle));
		}
		// Once more rows than the limit have been counted, no further row is returned.
		if(m_rowLimit>0 && m_rowCounter>m_rowLimit) nextRecordExists = false;

		String[] vals = null;
		if(nextRecordExists) {
			m_rowValues.clear();
			try {
				String studyUID = m_rs.getString("STYIUID");
				// A failing study lookup ends iteration. The other lookups only leave their fields
				// missing.
				nextRecordExists = fillStudyValues(studyUID, m_rowValues);
				fillObjectValues(studyUID, m_rowValues);
				fillCacheState(studyUID, ((WorklistTableParams)m_tableParams).getWorkstationID(), m_rowValues);
				fillReportDateTime(studyUID, m_rowValues);
			} catch (SQLException sqle) {
				Helper.DEBUG("WorklistResult.nextRow", Helper.throwable2String(sqle));
				nextRecordExists = false;
			}
		}
		m_rowCounter++;
		// When the last row of the page has been returned, the rest of the cursor is consumed so
		// m_numOfResult holds the full total. For example, 50 plus 25 stops at a counter of 75.
		// When all rows are listed, m_countRows is -1 and this test never matches.
		if(m_rowCounter==m_firstRow+m_countRows) { // we have the last row ==> adjust numOfResult unless prefetching
			if (!m_prefetch) {	// count others
				try {
					while (m_rs.next()) {
						m_rowCounter++;
					}
				} catch (SQLException x) {}
				m_numOfResult = m_rowCounter;
			}
		} else if(!nextRecordExists) {	// the last row already returned
			// The counter was incremented once past the final row. For example, 10 rows give a
			// counter of 11 on the failing call, so the result is 10.
			m_numOfResult = m_rowCounter-1;
		}
		return nextRecordExists;
	}

	public boolean reset() {
		boolean ok = super.reset();
		// Clearing the counter lets nextRow redo the page skip from the start.
		if(ok)
			m_rowCounter = 0;
		return ok;
	}

	/**
	 * Scans from the start while ignoring paging. It returns the ids of the rows before and after
	 * id, with null at either end, and loads id's values into m_rowValues. It returns null if id
	 * is missing or its study lookup fails. The cursor is left just past the following row.
	 */
	public String[] findRowByID(String id) {
		if(m_rs==null) {
			return null;
		}
		reset();	// move cursor to first row
		String[] idsOfNeighboured = new String[2];
		idsOfNeighboured[0]=null;
		idsOfNeighboured[1]=null;
		try {
			boolean found=false;
			while (m_rs.next()){
				String idOfRow = m_rs.getString("STYIUID");
				if(id.equals(idOfRow)) {
					found = true;
				} else if(found) {
					idsOfNeighboured[1]=idOfRow;
					break;
				} else {
					idsOfNeighboured[0]=idOfRow;
				}
			}
			if(!found) return null;
		} catch(SQLException sqle) {}
		m_rowValues.clear();
		if(!fillStudyValues(id, m_rowValues)) return null;
		fillObjectValues(id, m_rowValues);
		fillCacheState(id, ((WorklistTableParams)m_tableParams).getWorkstationID(), m_rowValues);
		fillReportDateTime(id, m_rowValues);
		return idsOfNeighboured;
	}

	/**
	 * Joins multiple values with a backslash, so {CT, MR} gives "CT\MR". An empty array gives "".
	 */
	protected String getFieldValue(String key, String defVal) {
		String[] vals = getFieldValues(key);
		if(vals==null)
			return defVal;
		else {
			String allValues = "";
			for(int i=0; i<vals.length; i++)
				allValues += "\\" + vals[i];
			if(!"".equals(allValues))
				allValues = allValues.substring(1);
			return allValues;
		}
	}

	protected String[] getFieldValues(String key) {
		if(m_rs==null) return null;
		return (String[])m_rowValues.get(key);
	}

	/**
	 * Reads a column directly from the current cursor row. A missing column or an SQL error yields
	 * the default.
	 */
	public String getPrefetchFieldValue(String key, String defVal) {
		if(m_rs==null) return defVal;
		String s = null;
		try { s = m_rs.getString(key);
		} catch(SQLException sqle) {}
		if(s==null) return defVal;
		else return s;
	}
	public String getPrefetchFieldValue(String key) {
		return getPrefetchFieldValue(key, null);
	}

	/**
	 * Checks whether the study exists in the study table under the access filter. substring(4)
	 * removes the filter's leading AND. If building the filter throws, only the id is checked.
	 */
	public boolean isInAccessList(String suid) {
		if(suid==null) return false;
		WorklistTableParams params = (WorklistTableParams)m_tableParams;
		String whereClause = " WHERE STYIUID=?";
		String accessFilter = "";
		try {
			accessFilter += params.getAccessFilterClause();
		} catch (Throwable thr) {
		}
		if(!"".equals(accessFilter)) {
			whereClause += " AND " + accessFilter.substring(4);
		}
		try {
			PreparedStatement pstmt = IMEnv.getDB().prepareStatement("SELECT STYIUID from "+m_studyTable+whereClause);
			pstmt.setString(1, suid);
			ResultSet rs = pstmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			rs.close();
		} catch (SQLException sQLException) {
			return false;
		}
		return true;
	}

	public boolean isOpenable() {
		// A STAT starting with "-" marks a row as not openable. "--" is passed as the default, so
		// a row without STAT is also not openable.
		return !getValue("STAT", "--").startsWith("-");
	}

	public boolean isFolder() {
		if (m_tableParams instanceof WorklistTableParams) {
			return ((WorklistTableParams)m_tableParams).isFolder();
		} else {
			return false;
		}
	}

	/**
	 * Used in createOrderClause when no sort is given, ordering rows by DATE and then SYUI.
	 */
	public String[] getExtraSorts() {
		return new String[]{"a_DATE", "a_SYUI"};
	}

	// recursive function to compose a where fragment for getting neighboured rows
	private String getOrderFilterPart(String[] sortFields, Properties rowValues, int index, boolean forward) {
		String fnameSign = sortFields[index];
		boolean backward = fnameSign.startsWith("a");
		if (!forward) {
			backward = !backward;
		}
		String fname = fnameSign.substring(2);
		String dbfname = ((IMFieldManager)m_fieldManager).getDbName(fname);
		int pos = dbfname.indexOf(",");
		if (pos != -1) {
			String dbfield1 = dbfname.substring(0,pos);
			String dbfield2 = dbfname.substring(pos+1);
			dbfname = "CONCAT(" + dbfield1 + ", '_', " + dbfield2 + ")";
		}

		String val = escapeLiteral(rowValues.getProperty(fname));
			String result = "";
			if (index < sortFields.length-1) {
				result = "(" + dbfname +(backward?">'":"<'") + val + "' OR "+
					dbfname + "='" + val +"' AND " +
					getOrderFilterPart(sortFields, rowValues, index+1, forward) +")";
			} else {
				result = dbfname + (backward?">=":"<=") +"'"+val+"'";
			}
			return result;
	}

	/**
	 * Reuses the full worklist query with an ordering condition added. The next row is the first
	 * result of the forward query, and the previous row is the last result of the backward one
	 * because both keep the same ORDER BY. The SYUI != condition excludes the row itself, and
	 * column 1 is s.STYIUID. Each createQuery call also resets the paging state.
	 */
	public String[] getNeighbourRowsByValues(Properties fieldValues) throws SQLException {
		String[] neighbours = new String[2];
		neighbours[0] = null;
		neighbours[1] = null;
		String[] sortFields = getSortWithExtras(m_tableParams.getSort());

		StringBuffer addWhere = new StringBuffer(getOrderFilterPart(sortFields, fieldValues, 0, true));
		String fname = "SYUI";
		String dbfname = ((IMFieldManager)m_fieldManager).getDbName(fname);
		String val = fieldValues.getProperty(fname);
		addWhere.append(" AND " + dbfname + "!='" + escapeLiteral(val) + "'");

		String countQuery = createQuery(addWhere.toString());
		Helper.DEBUG("WorklistResult.getNeighbourRowsByValues", "next query=" + countQuery);
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery(countQuery);
		if (rs.first()) {
			neighbours[1] = rs.getString(1);
		}

		addWhere = new StringBuffer(getOrderFilterPart(sortFields, fieldValues, 0, false));
		fname = "SYUI";
		dbfname = ((IMFieldManager)m_fieldManager).getDbName(fname);
		val = fieldValues.getProperty(fname);
		addWhere.append(" AND " + dbfname + "!='" + escapeLiteral(val) + "'");
		String countQuery2 = createQuery(addWhere.toString());
		Helper.DEBUG("WorklistResult.getNeighbourRowsByValues", "prev query=" + countQuery2);
		rs = IMEnv.getDB().createStatement().executeQuery(countQuery2);
		if (rs.last()) {
			neighbours[0] = rs.getString(1);
		}
		return neighbours;
	}

	// Expandable Result methods
	public String getExpMode() { return m_expMode; }
	public boolean isExpanded() {
		// A refreshing table never shows expanded rows.
		if (m_descriptor != null && m_descriptor.isUpdating()) return false;
		return !"none".equals(m_expMode);
	}

	public String[] getExpandModes() {
		return new String[]{"relevant priors", "all priors"};
	}

	/**
	 * Needs the SYUI of the current row. It passes mode 4 for relevant priors and 3 for all
	 * priors, and skips the primary study among the returned rows. In prefetch mode the fields
	 * become PREFETCH_COLIDS, and each value is read from the grouped query's column at the same
	 * index in PREFETCH_FIELDS.
	 */
	public SingleRowResult[] expandRow(IMSession session) {
		String SYUI = getFieldValue("SYUI", "");
		if (SYUI == null || SYUI.length() == 0) {
			throw new RuntimeException("Failed to identify primary row.");
		}

		String[] fields = getFields(m_tableParams.getFields());
		if (!("all priors".equals(m_expMode) || "relevant priors".equals(m_expMode))) {
			throw new RuntimeException("Unhandled expansion type: " + m_expMode);
		}

		if (m_prefetch) {
			fields = PREFETCH_COLIDS;
		}
		RelevantResult relevResult = PriorToolbox.getPriorResult(session, SYUI,
				("relevant priors".equals(m_expMode))?4:3, fields, m_prefetch);

		List expRows = new ArrayList();
		if (m_prefetch) {
			relevResult.generateResult();
			relevResult.m_wr.reset();
			while (relevResult.m_wr.next()) {
				String prevSYUI = relevResult.m_wr.getFieldValue("SYUI", null);
				Helper.DEBUG("WorklistResult.expandRow", "relevResult for "+SYUI+" contains "+prevSYUI);

				if (SYUI.equals(prevSYUI)) continue;
				IMMultiValProperties props = new IMMultiValProperties();
				for (int i=0; i<fields.length; i++) {
					String fld = fields[i];
					String val = relevResult.m_wr.getPrefetchFieldValue(PREFETCH_FIELDS[i]);
					props.setPropertyArray(fld, new String[]{val});
				}
				SingleRowResult result = new SingleRowResult(relevResult, props, m_rowNum, this.getIDFields());
				result.setRefreshingFields((String[])m_refreshingFields.toArray(new String[0]));
				expRows.add(result);
			}
		} else {

			while(relevResult.next()) {
				String prevSYUI = relevResult.getFieldValue("SYUI", null);
				if (SYUI.equals(prevSYUI)) continue;
				IMMultiValProperties props = new IMMultiValProperties();
				for (int i=0; i < fields.length; i++) {
					String fld = fields[i];
					String[] vals = relevResult.getFieldValues(fld);
					props.setPropertyArray(fld, vals);
				}
				SingleRowResult result = new SingleRowResult(relevResult, props, m_rowNum, this.getIDFields());
				result.setRefreshingFields((String[])m_refreshingFields.toArray(new String[0]));
				expRows.add(result);
			}
		}
		// Stored so getExpandedRowCount can report it later.
		m_expRowsCount = expRows.size();
		return (SingleRowResult[])expRows.toArray(new SingleRowResult[]{});
	}

	public String[] getIDFields() {
		return new String[]{"SYUI"};
	}

	/**
	 * -1 until expandRow has run.
	 */
	private int m_expRowsCount = -1;

	/**
	 * Parallel to PREFETCH_FIELDS, so both arrays must keep the same length and order. The names
	 * in PREFETCH_FIELDS match the prefetch select columns.
	 */
	private final static String[] PREFETCH_COLIDS = new String[]{"SYUI", "PNAM", "N___", "MODY"};

	private final static String[] PREFETCH_FIELDS = new String[]{"STYIUID", "PNAME", "N", "MODALITY"};

	public int getLimit() {
		return m_rowLimit;
	}

	public boolean isComplete() {
		// Complete when there is no limit or the limit covers every row. For example, a limit of
		// 50 with 40 matching rows gives true.
		return m_rowLimit == -1 || m_rowLimit >= super.countAll();
	}

	/**
	 * if true, the limit is applied after collecting all rows
	 */
	public boolean isPostLimit() {
		return true;
	}

	public int getExpandedRowCount(IMSession session) {
		return m_expRowsCount;
	}
}
