/*
 * Builds SQL queries over the tables of a layout data source and reads their rows in one of three
 * modes. Each table a field needs is placed in its chain of parent tables, and these chains are
 * joined by natural left joins. createQuery produces a select query and a count query. In
 * SQL_11_MODE the select query returns the fields themselves; in the other modes it returns
 * distinct main-ID values. On each nextRow, RECORD_MODE hands the ID to the data source, while
 * SQL_1N_MODE runs fillRecord to gather every field's distinct values for that ID into
 * m_actRecord, which getFieldValues then serves.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class DBLDSWrapperNatSqlResult extends SQLResult {
	//field modes
	public static final int RECORD_MODE= 0;
	/**
	 * One result row per main ID; each field can carry several values, collected by a follow-up
	 * query for each row.
	 */
	public static final int SQL_1N_MODE= 1;
	/**
	 * Fields are read straight from the main query's current row, so each has at most one value.
	 */
	public static final int SQL_11_MODE= 2;

	private TableDescriptor m_tDesc;
	private int m_iTableMode;
	private DBLayoutDataSource m_dataSource;
	private String m_mainIDFieldDB;
	private String m_mainIDFieldID;
	/**
	 * Field name to the distinct values for the current row's ID; it is only allocated in
	 * SQL_1N_MODE.
	 */
	private Map<String,String[]> m_actRecord;
	/**
	 * Raw SQL condition attached to the generated WHERE clause with AND.
	 */
	private String m_addToWhereClause;
	/**
	 * Merged with the descriptor fields wherever the select list or the record field set is built.
	 */
	private String[] m_requiredFields;


	/**
	 *
	 * @param descriptor
	 * @param ds
	 * @param tablemode SQL_11_MODE, SQL_1N_MODE, RECORD_MODE
	 */
	public DBLDSWrapperNatSqlResult(TableDescriptor descriptor, DBLayoutDataSource ds, int tablemode) {
		super(IMFieldManager.DEFAULTFIELDMANAGER, descriptor.getTableParams(), null);
		this.m_tDesc = descriptor;
		this.m_dataSource= ds;
		this.m_mainIDFieldID= this.m_dataSource.getIDField();
		// The database name can be a comma-separated list; the sort code and fillRecord both check
		// for commas.
		this.m_mainIDFieldDB= IMFieldManager.staticGetDbName(m_mainIDFieldID);
		m_iTableMode= tablemode;
		if (SQL_1N_MODE==tablemode) {
			this.m_actRecord= new HashMap<String, String[]>();
		}
		m_addToWhereClause = null;
	} //DBLDSWrapperNatSqlResult()

	public DBLDSWrapperNatSqlResult(TableDescriptor tDesc,	DBLayoutDataSource ds) {
		// A descriptor without a field list gives RECORD_MODE, otherwise SQL_1N_MODE; SQL_11_MODE
		// is reachable only through the three-argument constructor.
		this(tDesc, ds, tDesc.getFields()==null? RECORD_MODE: SQL_1N_MODE);
	}

	/**
	 * If set and an element of the array does NOT appear in tDesc.getFields(),
	 * it will be added to the table-fields which are initially/default displayed.
	 * @param rfA
	 */
	public void setRequiredFields(String[] rfA) {
		this.m_requiredFields= rfA;
	}

	/**
	 * Method addTable. Builds the chain of parent tables of the given table
	 * (root first) and adds the table at each level to the set of that level.
	 *
	 * @param set
	 * @param table
	 */
	private void addTable(List<Set<String>> set, String table) {
		// Example: table C with parent B, whose parent is A, gives right2left [A,B,C], so set[0]
		// gets A, set[1] gets B and set[2] gets C; level 0 always holds root tables.
		List<String> right2left= new ArrayList<String>();
		right2left.add(table);

		for (String parent= m_dataSource.getParentOf(table); null != parent; parent= m_dataSource.getParentOf(parent)) {
			right2left.add(0, parent);
		}
		//ensure that set has at least size=right2left.size()
		for (int i=set.size(); i<right2left.size(); i++) {
			set.add(new HashSet<String>());
		}
		//now add the tables
		for (int i= 0; i<right2left.size(); i++) {
			set.get(i).add(right2left.get(i));
		}
	}

	private String createSelectClause(List<Set<String>> tables) {
		String[] fieldsA= m_tDesc.getFields();
		if ((null == fieldsA) || (0 == fieldsA.length)) {
			Helper.DEBUG("DBLDSWrapperNatSqlResult.fillRecord", "fields is "+Helper.array2String(fieldsA));
			return null;
		}
		//create a set of unique field-names
		Set<String> fieldSet= new HashSet<String>();
		fieldSet.addAll(Arrays.asList(fieldsA));
		if (null!=m_requiredFields) {
			fieldSet.addAll(Arrays.asList(m_requiredFields));
		}
		StringBuffer where= new StringBuffer("");
		Iterator<String> it= fieldSet.iterator();
		while (it.hasNext()) {
			String field= it.next();
			// Side effect: registers each field's table chain in tables, so the FROM clause built
			// later joins every table the select list touches.
			addTable(tables, m_dataSource.getTableFor(field));
			where.append(","+IMFieldManager.DEFAULTFIELDMANAGER.getDbName(field));
		}
		// Drops the leading comma; the column order follows the HashSet and is not defined.
		return where.substring(1);
	}

	/**
	 *
	 * @param tables list of table-sets, one per join level
	 * @return
	 */
	private String createFromClause(List<Set<String>> tables) {
		String query;
		// An empty level list would leave no base table for the FROM clause.
		if (tables.size()<1) {
			throw new RuntimeException("invalid parameter");
		}
		// Only the first table of level 0 becomes the base; every table at deeper levels is then
		// appended as a natural left join, level by level, so parents come before children.
		StringBuffer tStr= new StringBuffer(tables.get(0).iterator().next());
		for (int i=1; i<tables.size(); ++i) {
			Iterator<String> it= tables.get(i).iterator();
			while (it.hasNext()) {
				tStr.append(" natural left join "+it.next());
			}
		}
		query= tStr.toString();
		return query;
	}

	/**
	 * Replaces any earlier fragment rather than adding to it.
	 */
	public void addToWhereClause(String addToClause) {
		m_addToWhereClause= addToClause;
	}

	@Override
	protected void createQuery() {
		String where="";

		String query, limit;

		// The count query joins only the main table's chain and the filter tables, while the
		// select query also joins sort and select-field tables.
		ArrayList<Set<String>> countTables= new ArrayList<Set<String>>();
		ArrayList<Set<String>> querySelectTables= new ArrayList<Set<String>>();

		addTable(countTables, m_dataSource.getTable());
		addTable(querySelectTables, m_dataSource.getTable());

		String selClause;
		String tailClause= "";

		if (SQL_11_MODE==m_iTableMode) {
			selClause= createSelectClause(querySelectTables);
		} else {
			// Distinct IDs, so a 1:n join yields one row per record; field values come later from
			// fillRecord or the data source.
			selClause= "distinct "+m_mainIDFieldDB; //SQL_1N_MODE, RECORD_MODE
		}

		///////////
		//special part for sort-clause
		String bef, desc;
		int pos1, pos2;

		String[] sort= m_tableParams.getSort();
		String sortQueryField="";
		String field;
		if (sort!=null)	{
			for (int i=0; i<sort.length; i++)	{
				// Each sort entry has a two-character prefix, and "d_" means descending; for
				// example "d_NAME" sorts NAME DESC.
				field= sort[i].substring(2);
				addTable(querySelectTables, m_dataSource.getTableFor(field));
				sortQueryField= IMFieldManager.staticGetDbName(field);
				if (sort[i].startsWith("d_")) {
					desc= " DESC"; //descending
				} else {
					desc= "";
				}
				bef= "";
				pos1= 0;
				// Applies the direction to each column of a composite name: "A,B" with DESC
				// becomes ",A DESC,B DESC".
				while (-1 != (pos2= sortQueryField.indexOf(',', pos1))) {
					bef= bef+","+sortQueryField.substring(pos1, pos2)+desc;
					pos1= pos2+1;
				}
				bef= bef+","+sortQueryField.substring(pos1)+desc;
				tailClause= tailClause+bef;
			}
			if (!"".equals(tailClause)) { //tailClause != ""
				// Strips the leading comma left by the loop before prefixing ORDER BY.
				query= tailClause.substring(1);
				tailClause= " ORDER BY "+query;
			}
		}
		//special part for where-clause
		Properties filter= m_tableParams.getFilters();

		Enumeration enumf= filter.propertyNames();
		String value;
		StringBuffer tmpBuff= new StringBuffer("");
		String  tmpval= "";
		while (enumf.hasMoreElements())	{
			field= (String)enumf.nextElement();
			String table= m_dataSource.getTableFor(field);
			// Filter tables go into both lists, because the count query shares the same WHERE
			// clause.
			addTable(querySelectTables, table);
			addTable(countTables, table);
			value= filter.getProperty(field);
			tmpval= IMFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause(value, field);
			tmpBuff.append(tmpval);
		}
		// The first four characters of the concatenated filter clauses are cut off before WHERE is
		// prefixed; fillRecord applies the same cut for composite IDs.
		if (tmpBuff.length()>0) {
			where= " WHERE"+tmpBuff.substring(4);
		}

		//add custom where-clause
		if (null!=this.m_addToWhereClause && !"".equals(this.m_addToWhereClause)) {
			// The custom fragment starts the WHERE clause when there are no filters; otherwise it
			// is attached with AND.
			if ("".equals(where)) {
				where= " WHERE "+this.m_addToWhereClause;
			} else {
				where= where+" AND "+this.m_addToWhereClause;
			}
		}

		limit= createLimitClause();
		//create the query
		query= "select "+selClause+" from "+createFromClause(querySelectTables)+where+tailClause+limit;
		m_selectQuery= query;
		//create the count-query
		m_countQuery= "select count("+m_mainIDFieldDB+") as NUMOFREC from "+createFromClause(countTables)+where;
		Helper.DEBUG("NatSQL:createQuery", "query="+query);
	} //createQuery()

	/**
	 * @see SQLResult#getFieldValue(String, String)
	 */
	@Override
	protected String getFieldValue(String fname, String defVal) {
		String []s= getFieldValues(fname);
		// A null or empty value array falls back to defVal; otherwise the first value wins.
		return (null==s || 0==s.length)? defVal: s[0];
	} //getFieldValue()

	/**
	 * @param {String} fname
	 * @return
	 */
	protected String[] getFieldValues(String fname) {
		String[] sA= null;

		switch(m_iTableMode) {
			// Relies on the row ID that nextRow passed to setRowID.
			case RECORD_MODE:   sA= m_dataSource.getAllValues(fname);
								break;
			case SQL_1N_MODE:   sA= m_actRecord.get(fname);
								break;
			// Reads the current row of the main query and wraps it as a zero- or one-element
			// array.
			case SQL_11_MODE:	String sA0= super.getFieldValue(fname, null);
								if (null==sA0) {
									sA= new String[0];
								} else {
									sA= new String[1];
									sA[0]= sA0;
								}
								break;
			default: throw new RuntimeException("invalid tablemode: "+m_iTableMode);
		}
		return sA;
	} //getFieldValues()


	/**
	 * @see SQLResult#nextRow()
	 */
	protected boolean nextRow() {
		// super.nextRow advances the main result set; the per-mode work below runs only when a row
		// exists.
		if (!super.nextRow()) {
			return false;
		}
		String value;
		//set IDField
		if (RECORD_MODE == m_iTableMode) {
			value= super.getFieldValue(m_mainIDFieldID, null);
			m_dataSource.setRowID(value);
		} else if (SQL_1N_MODE == m_iTableMode) {
			value= super.getFieldValue(m_mainIDFieldID, null);
			fillRecord(value);
		}
		return true;
	} //nextRow()

	/**
	 * Get IDField
	 * @return String[]
	 */
	public String[] getIDFields() {
		String[] sA= new String[1];
		sA[0]= m_dataSource.getIDField();
		return sA;
	}

	/**
	 * @param id
	 */
	private void fillRecord(String id) {
		String emS, query, where;

		ArrayList<Set<String>> queryTables= new ArrayList<Set<String>>();
		// The ID field's table chain is the starting point; createSelectClause then adds the
		// chains of all record fields.
		addTable(queryTables, this.m_dataSource.getTableFor(this.m_mainIDFieldID));

		if (m_mainIDFieldDB.indexOf(',') == -1) {                        //one ID-Field
			// Character IDs are quoted, with embedded quotes doubled: O'Brien becomes 'O''Brien'.
			emS= IMFieldManager.staticIsChar(m_mainIDFieldID)? "'": "";
			String idVal= ("'".equals(emS) && null != id)? id.replace("'", "''"): id;
			where= " WHERE "+m_mainIDFieldDB+"="+emS+idVal+emS;
		} else {
			where= " WHERE"+ IMFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause(id, m_mainIDFieldID).substring(4);
		}

		query= "select "+this.createSelectClause(queryTables)+" from "+createFromClause(queryTables)+where;
		Helper.DEBUG("NatSQL:fillRecord", "query="+query);

		Set<String> fieldSet= new HashSet<String>();
		fieldSet.addAll(Arrays.asList(this.m_tDesc.getFields()));
		if (null!=m_requiredFields) {
			fieldSet.addAll(Arrays.asList(m_requiredFields));
		}
		String value;
		String fname;
		try	{
			// create a new result-set,
			// the current one is restored afterwards
			m_actRecord.clear();
			Map<String, List<String>> vectMap= new HashMap<String, List<String>>();
			// ----- create result-vector ------
            Iterator<String> it= fieldSet.iterator();
			while (it.hasNext()) {
				vectMap.put(it.next(), new ArrayList<String>());
			}
			// ----- execute query and read data --------
			Statement stmt= IMEnv.getDB().createStatement();
			try {
			ResultSet rs= stmt.executeQuery(query);
			// super.getFieldValue reads m_rs, so the new result set is swapped in for the read
			// loop and the outer one is restored afterwards.
			ResultSet rsOld= this.m_rs;
			this.m_rs= rs;
			try {
				while (rs.next()) {
					it= fieldSet.iterator();
					while (it.hasNext()) {
						fname= it.next();
						value= super.getFieldValue(fname, null);
						// Keeps distinct non-null values in first-seen order; rows giving a, b, a
						// store [a, b].
						if ((null != value) && !vectMap.get(fname).contains(value)) {
							vectMap.get(fname).add(value);
						}
					}
				}
			} catch (Throwable ti) {
				// A read error is only logged, and the values gathered so far are still stored
				// below.
				Helper.DEBUG("NatSQL:fillRecord", Helper.throwable2String(ti));
			}
			this.m_rs= rsOld;
			rs.close();
			} finally {
				stmt.close();
			}
			// send vector with single values to record
			it= fieldSet.iterator();
			while (it.hasNext()) {
				fname= it.next();
				// Fields with no values get an empty array, not null.
				m_actRecord.put(fname, vectMap.get(fname).toArray(new String[0]));
			}
		} catch (SQLException sex) {
			// On SQLException m_actRecord stays cleared or only partly filled.
			Helper.DEBUG("NatSQL:fillRecord", Helper.throwable2String(sex));
		}
	} //fillRecord()
}
