/*
 * Brings database tables in line with a schema held in metadata tables: field rows joined to their
 * types and to Dctables, plus index rows from the index table. runCommand takes table names from
 * the arguments, or else the three defaults, and skips any name not listed in Dctables. A missing
 * table is built by createTable. An existing table is compared with live JDBC metadata by
 * checkAndFixTableFields, which issues ALTER TABLE statements for columns and indexes and then
 * calls onTableChanged to back-fill data for certain new or changed columns. All statements run on
 * the connection from IMEnv.getDB() and are logged through the shared static logger.
 */
package cases;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.IMScript;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

public class SqlTables extends IMScript
{
	/**
	 * Mode values passed to onTableChanged: ADD after a column was added, CHANGE after an existing
	 * column was altered.
	 */
	static final int CONVERT_MODE_ADD = 1;
	static final int CONVERT_MODE_CHANGE = 2;

	/**
	 * Default tables used when no arguments are given; the names are resolved from the environment
	 * once, when the class loads.
	 */
	static String[] m_tables =
	{
		IMEnv.getEnv("STUDYTBL"),
		IMEnv.getEnv("OBJECTTBL"),
		IMEnv.getEnv("REPORTTBL")
	};

	static Syslog logger;

	static
	{
		try
		{
			// If building the Syslog fails, the error is written with Helper.DEBUG and logger
			// keeps its default null value.
			logger = new Syslog("SqlTables", 0, IMEnv.getEnv("LOG_FACILITY"));
		}
		catch(Throwable t)
		{
			Helper.DEBUG("SqlTables", Helper.throwable2String( t ));
		}
	}

  	/**
  	 * Builds one CREATE TABLE statement: a column per field row in f.ID order, then a clause per
  	 * configured index, then a UNIQUE key on the primary column. Returns true whenever no
  	 * exception is thrown; SQL errors go to the caller.
  	 */
  	static boolean createTable(String tableName)
		throws SQLException, IOException
	{
		int defaultlength = 0;
		StringBuffer tbl = new StringBuffer();
		String primary = null;
		Connection conn = IMEnv.getDB();

		PreparedStatement ps;
		ResultSet rs =
		conn.prepareStatement("SELECT f.DBNAME, f.ISNOTNULL, t.DBTYPE, t.LEN, f.MAXLEN, t.DEFVAL, tab.AUTO_INC FROM " +
				 				IMEnv.getEnv("FIELDSTBL") + " as f, " +
				 				IMEnv.getEnv("TYPESTBL") + " as t, " +
								"Dctables as tab" +
				 				" WHERE f.VR=t.VR and f.COLID=tab.COLID AND tab.TABLENAME='" + tableName + "' ORDER BY f.ID").executeQuery();

		while (rs.next())
		{
			String name		= rs.getString("f.DBNAME");
			// A field named ID becomes the primary candidate, but a later auto_increment field
			// replaces it.
			if( "ID".equals(name) )
				primary = "ID";
			String notnull	= rs.getString("f.ISNOTNULL");
			String type		= rs.getString("t.DBTYPE");
			int len			= rs.getInt("t.LEN");
			int maxlen		= rs.getInt("f.MAXLEN");
			String defval	= rs.getString("t.DEFVAL");
			String autoinc	= rs.getString("tab.AUTO_INC");

			// MAXLEN only narrows the type length and only when nonzero: LEN 64 with MAXLEN 16
			// gives 16, while MAXLEN 0 keeps 64.
			if (maxlen != 0 && maxlen < len)
				len = maxlen;

			String qt = "";
			// The length goes right after the keyword and any suffix is kept, so "VARCHAR BINARY"
			// with len 16 becomes "VARCHAR(16) BINARY"; character types also get quotes for their
			// default.
			if (type.startsWith("CHAR"))
			{
				type = "CHAR(" + len + ")" + type.substring(4);
				qt = "'";
			}
			else if (type.startsWith("VARCHAR"))
			{
				type = "VARCHAR(" + len + ")" + type.substring(7);
				qt = "'";
			}

			tbl.append(name + " " + type);

			if ("Y".equals(notnull))
			{
				tbl.append(" NOT NULL");
			}
			if ("Y".equals(autoinc))
			{
				tbl.append(" auto_increment");
				primary = name;
			}

			// An explicit non-empty default is used unless the column auto-increments; otherwise
			// only a NOT NULL character column gets an empty-string default, and numeric NOT NULL
			// columns get none.
			if (defval != null && !"".equals(defval) && !"Y".equals(autoinc))
			{
				tbl.append(" DEFAULT " + qt + Helper.sqlEncode(defval) + qt);
			}
			else if ("Y".equals(notnull) && !"Y".equals(autoinc) && !"".equals(qt))
			{
				tbl.append(" DEFAULT " + qt + qt);
			}
			// Every column line ends with a comma because the UNIQUE clause is always appended
			// last.
			tbl.append(",\n");
		}
		rs.close();

		String FLDNDXTBL_Select = "SELECT NAME, NDX, TYPE FROM " +
				IMEnv.getEnv("FLDNDXTBL") + " WHERE TABLENAME='" + tableName + "'";

        ps = conn.prepareStatement(FLDNDXTBL_Select);

		logger.syslog (7, FLDNDXTBL_Select);

		rs = ps.executeQuery();
		while (rs.next())
		{
			String name = rs.getString("NAME");
			String ndx  = rs.getString("NDX");
			String type = rs.getString("TYPE");

			logger.syslog (7, name+", "+ndx+", "+type);

			if (name == null) name = "";
			// A missing NAME gives an unnamed index and a missing TYPE gives INDEX, so NAME "k1",
			// NDX "A,B", TYPE null yields "INDEX k1(A,B),".
			if (type == null) type = "INDEX";

			tbl.append(type + " " + name + "(" + ndx + "),\n");
		}

		rs.close();

		StringBuffer sql = new StringBuffer();
	    sql.append("Create Table " + tableName + "(\n");
		// With neither an ID field nor an auto_increment field, an auto-increment ID column is
		// written first and becomes the key.
		if (primary == null) {
			sql.append("ID INT NOT NULL auto_increment,\n");
			primary = "ID";
		}
		// The unique key is named "x" plus the column, e.g. "xID"; checkAndFixTableFields skips an
		// index with that name.
		tbl.append("UNIQUE x" + primary + "(" + primary + ")\n)");
		sql.append(tbl);

		logger.syslog(6, sql.toString());

		ps = conn.prepareStatement(sql.toString());
		ps.execute();

		return true;
	}

	/**
	 * Rewinds rs and scans for a row whose fld column equals val. On success the cursor stays on
	 * that row, and the caller reads it next. Needs a scrollable result set and a non-null val; an
	 * SQLException yields false.
	 */
	static boolean find(ResultSet rs, String fld, String val)
	{
		try {
			rs.beforeFirst();
			while(rs.next()) {
				if( val.equals(rs.getString(fld) ))
					return true;
			}
		}
		catch(SQLException sqle){
			return false;
		}

		return false;
	}

	/**
	 * Describes one index by type, ordered column list and a matched flag. It is used for live
	 * indexes from JDBC metadata and for configured ones from the index table.
	 */
	public static class IndexProp {
		private LinkedList<String> namelist = new LinkedList<String>();
		private String indextype;
		private boolean matched = false;
		private String m_name;

		public void addColumn(String name){
			namelist.add(name);
		}

		public String getColumns() {
			String s = "";
			// Each column is prefixed with a comma and the first comma is then stripped: [A,B]
			// gives ",A,B" and then "A,B". At least one column is required.
			for( Iterator<String> it = namelist.iterator(); it.hasNext(); s += "," + it.next());

			return s.substring(1);
		}

		public void setType (String type){
			indextype = type;
		}

		public void setMatched (boolean flag){
			matched = flag;
		}

		public boolean isMatched (){
			return matched;
		}

		public void setName(String name){
			m_name = name;
		}
		public String getName(){
			return m_name;
		}

		public String getType (){
			return indextype;
		}

		@Override
		public boolean equals(Object param) {
			// Compares type, column order and the matched flag but not the name. A matched index
			// therefore never equals an unmatched one, so a live index cannot be claimed twice by
			// unnamed definitions.
			return (param instanceof IndexProp)?
				((indextype.equals(((IndexProp)param).indextype)) &&
				 (namelist.equals(((IndexProp)param).namelist)) &&
				 (matched == ((IndexProp)param).matched)):false;
		}

		@Override
		public String toString(){
			return getName() + ":" + indextype + " : [" + getColumns() + "] : " + matched;
		}
	}

	/**
	 * Collects ALTER statements in a list and runs them in order. A failing statement sets the
	 * result to false but does not stop the rest. After that the change hooks run for every column
	 * added or changed.
	 */
	static boolean checkAndFixTableFields(String tableName)
	    throws SQLException
	{
		PreparedStatement ps;
		boolean success = true;
		Connection conn = IMEnv.getDB();
		DatabaseMetaData db_md = conn.getMetaData();
		ResultSet rs;

		Vector<String> statements = new Vector<String>();
		HashSet<String> namesAdd = new HashSet<String>();
		HashSet<String> namesModify = new HashSet<String>();
		HashSet<String> names = new HashSet<String>();

		// Holds every live column; names are removed as configured fields are found, and any left
		// over are dropped.
		ResultSet cols = db_md.getColumns(null, null, tableName, "%");
		while (cols.next()) {
			names.add(cols.getString("COLUMN_NAME"));
		}

		rs = conn.prepareStatement("SELECT f.DBNAME, f.ISNOTNULL, " +
		"t.DBTYPE, t.LEN, " +
		"f.MAXLEN, t.DEFVAL, tab.AUTO_INC " +
		"FROM " +
		IMEnv.getEnv("FIELDSTBL") + " as f, " +
		IMEnv.getEnv("TYPESTBL") + " as t, " +
		"Dctables as tab " +
		"WHERE f.VR=t.VR and " +
		"f.COLID=tab.COLID AND " +
		"tab.TABLENAME='" + tableName + "' " +
		"ORDER BY f.ID").executeQuery();

		String name = null;
		String tmp = null;
		String previous = null;

		while (rs.next()) {
			name         = rs.getString("f.DBNAME");

			boolean notnull = "Y".equals(rs.getString("f.ISNOTNULL"));
			// Here defval holds the DBTYPE and fdefval the configured default value.
			String defval   = rs.getString("t.DBTYPE");
			int len         = rs.getInt("t.LEN");
			int maxlen      = rs.getInt("f.MAXLEN");
			String fdefval  = rs.getString("t.DEFVAL");
			boolean autoinc = "Y".equals(rs.getString("tab.AUTO_INC"));

			if (maxlen != 0 && maxlen < len) {
				len = maxlen;
			}

			// A successful find leaves cols on the matching column, and the else branch reads that
			// column's metadata.
			if (!find(cols, "COLUMN_NAME", name)) {
				String quote = "";
				if (defval.startsWith("CHAR")) {
					defval = "CHAR(" + len + ")" + defval.substring(4);
					quote  = "'";
				} else if (defval.startsWith("VARCHAR")) {
					defval = "VARCHAR(" + len + ")" + defval.substring(7);
					quote  = "'";
				}

				tmp = "ALTER TABLE " + tableName + " ADD " + name + " " + defval;

				if (notnull) {
					tmp += " NOT NULL";
				}
				if (autoinc) {
					tmp += " auto_increment";
				}

				if (fdefval != null && !"".equals(fdefval) && !autoinc) {
					tmp += " DEFAULT " + quote + Helper.sqlEncode(fdefval) + quote;
				} else if (notnull && !"".equals(quote)) {
					tmp += " DEFAULT " + quote + quote;
				}

				// A new column goes FIRST for the first configured field, else AFTER the previous
				// configured field, so order follows f.ID: with A, B, C and only B missing, the
				// statement ends "AFTER A".
				if (previous == null) {
					tmp += " FIRST";
				} else {
					tmp += " AFTER " + previous;
				}

				namesAdd.add(name);
				statements.add(tmp);

			} else	{
				boolean col_notnull = "NO".equals(cols.getString("IS_NULLABLE"));
				String col_type     = cols.getString("TYPE_NAME");
				int col_len         = cols.getInt("COLUMN_SIZE");
				String col_def      = cols.getString("COLUMN_DEF");

				boolean notnullOK = col_notnull == notnull;
				// The type is compared with the bare DBTYPE, before any length is inserted.
				boolean typeOK    = col_type.compareToIgnoreCase(defval) == 0;
				boolean lengthOK  = col_len == len;
				boolean defaultOK = false;

				// Both defaults absent counts as OK. A live default must equal the configured
				// value exactly. A configured default with no live default counts as a mismatch.
				if (col_def == null
					&& (fdefval == null || "".equals(fdefval))) {
					defaultOK = true;
				} else if (col_def != null) {
					defaultOK = col_def.equals(fdefval);
				}

				// the length of integer types is not compared
				if (typeOK &&
					("INT".equals(defval) || "BIGINT".equals(defval))
				) {
					lengthOK = true;
				}
				// Any mismatch rewrites the whole column definition with CHANGE, built like the
				// ADD case but without a position.
				if (!notnullOK || !typeOK || !lengthOK || !defaultOK) {

					logger.syslog(7,
						"notNullOK: " + notnullOK +
						"; typeOK: " + typeOK +
						"; lengthOK: " + lengthOK +
						"; defaultOK: " + defaultOK +
						"; type: " + col_type +
						"; ftype: " + defval
					);

					String quote = "";
					if (defval.startsWith("CHAR")) {
						defval = "CHAR(" + len + ")" + defval.substring(4);
						quote  = "'";
					} else if (defval.startsWith("VARCHAR")) {
						defval = "VARCHAR(" + len + ")" + defval.substring(7);
						quote  = "'";
					}

					tmp = "ALTER TABLE " + tableName + " CHANGE " +
					name + " " + name + " " + defval;

					if (notnull) {
						tmp += " NOT NULL";
					}
					if (autoinc) {
						tmp += " auto_increment";
					}
					if (fdefval != null && !"".equals(fdefval) && !autoinc) {
						tmp += " DEFAULT ";

						tmp += (quote + Helper.sqlEncode(fdefval) + quote);

					} else if (notnull && !autoinc && !"".equals(quote)) {
						tmp += " DEFAULT " +
						quote + quote;
					}
					namesModify.add(name);
					statements.add(tmp);

				}

				// Only columns that are both configured and present leave the drop set.
				names.remove(name);
			}

			// previous tracks the last configured field, whether it was added or already present.
			previous = name;
		}

		for (Iterator<String> it = names.iterator();it.hasNext(); ) {
			tmp = it.next();
			// ID is never dropped, so the key column createTable may add survives.
			if (!"ID".equals(tmp)) {
				statements.add("ALTER TABLE " + tableName + " DROP COLUMN " + tmp);
			}
		}

		//
		// Index adjustment
		//
		Map <String, IndexProp> indNames = new TreeMap<String, IndexProp>();
		List <IndexProp> indices = new LinkedList<IndexProp>();
		// getIndexInfo returns one row per index column, and rows are grouped by INDEX_NAME in the
		// order returned. Unnamed entries and the xID key are skipped.
		rs = db_md.getIndexInfo (null, null, tableName, false, false);
		while(rs.next()){
			if ( "".equals(rs.getString("INDEX_NAME"))		||
				"xID".equals(rs.getString("INDEX_NAME")) )
				continue;

			if ( null == indNames.get(rs.getString("INDEX_NAME")) )
				indNames.put(rs.getString("INDEX_NAME"), new IndexProp() );

			((IndexProp)indNames.get(rs.getString("INDEX_NAME"))).addColumn(rs.getString("COLUMN_NAME"));
			((IndexProp)indNames.get(rs.getString("INDEX_NAME"))).setType(
				("false".equals(rs.getString("NON_UNIQUE")))?"UNIQUE":"INDEX");
		}

		rs = conn.prepareStatement("SELECT NAME, NDX, TYPE FROM " +
								IMEnv.getEnv("FLDNDXTBL") +
								" WHERE TABLENAME='" + tableName + "'"
			).executeQuery();

		// Go through the configured index definitions
		while(rs.next()){
			String Name = (null == rs.getString("NAME"))?"":rs.getString("NAME");
			IndexProp ip = new IndexProp();
			// NDX is split on commas without trimming, so "A, B" yields the column " B".
			String[] ndxlist = (rs.getString("NDX")).split(",");

			for(int i = 0; i < ndxlist.length; i++)
				ip.addColumn(ndxlist[i]);

			ip.setType((null == rs.getString("TYPE"))?"INDEX":rs.getString("TYPE"));
			ip.setName(Name);
			indices.add(ip);

			// An unnamed definition claims the first unmatched live index, in sorted name order,
			// that has the same type and columns.
			if ("".equals(Name)){
				// need to search by index properties
				for(Iterator<String> it = indNames.keySet().iterator(); it.hasNext(); )
				{
					String key = it.next();

					if("".equals(Name)
						&& ((IndexProp)indNames.get(key)).equals(ip)
						&& !ip.isMatched() )
					{
						((IndexProp)indNames.get(key)).setMatched(true);
						ip.setMatched(true);
					}
				}
			}
			else
			{
				IndexProp ip_file;
				// A named definition must equal the live index of that name. Otherwise both stay
				// unmatched, so the live one is dropped and the definition is re-added; with no
				// live index it is simply added.
				if( null != (ip_file = (IndexProp)indNames.get(Name)))	{
					if( ip_file.equals(ip)){
						ip_file.setMatched(true);
						ip.setMatched(true);
					}
					else {
						ip_file.setMatched(false);
						ip.setMatched(false);
					}
				} else{
					ip.setMatched(false);
				}
			}
		}

		// Drop existing indices that match no definition
		for(Iterator<String> it = indNames.keySet().iterator(); it.hasNext(); )
		{
			String key = it.next();
			if(!((IndexProp)indNames.get(key)).isMatched())
				statements.add(0,"ALTER TABLE " + tableName + " DROP INDEX " + key);
		}

		for ( Iterator<IndexProp> it = indices.iterator(); it.hasNext(); )
		{
			IndexProp ip = it.next();
			if(!ip.isMatched())
				statements.add("ALTER TABLE " +	tableName + " ADD " +
				ip.getType() + " " + ip.getName() + " (" + ip.getColumns() + ")"
				);
		}

		if (statements.size() > 0)	{
			while (statements.size() > 0)	{
				tmp = statements.remove(0);
				try {
					logger.syslog(6, tmp);
					ps = conn.prepareStatement(tmp);
					ps.execute();
				}
				catch ( SQLException sqle ){
					success = false;
				}
			}

			// After changes, a probe select of ID runs and its errors are ignored.
			try {
				String sql = "select ID from " + tableName + " limit 1";

				logger.syslog( 6, sql );

				ps = conn.prepareStatement(sql);
				ps.execute();
			}
			catch(SQLException e){}
		}

		// Hooks run even if some statements failed. Exceptions from ADD hooks reach the caller,
		// while those from CHANGE hooks are swallowed; set iteration order is unspecified.
		for ( Iterator<String> it = namesAdd.iterator(); it.hasNext(); )
		{
			onTableChanged(tableName, it.next(), CONVERT_MODE_ADD);
		}

		for ( Iterator<String> it = namesModify.iterator(); it.hasNext(); )
		{
			try {
				onTableChanged(tableName, it.next(), CONVERT_MODE_CHANGE);
			}
			catch(SQLException sqle) { /* ignore */ }

		}

		return success;
	}

	/**
	 * Back-fills data after a column change, chosen by table name, field name and mode; pairs not
	 * listed do nothing.
	 */
	static void onTableChanged(String tableName, String fieldName, int mode)
		throws SQLException
	{
		logger.syslog(6, "onTableChanged " + tableName + "(" + fieldName + ":" + mode + ")");

		PreparedStatement ps;

		Connection conn = IMEnv.getDB();

		if (tableName.equals(IMEnv.getEnv("STUDYTBL")))
		{
			// For each study, stores the smallest SOPIUID among its objects with positive rows and
			// columns, or "ZZZZZZZ" when MIN yields null or empty because no such object exists.
			if ("MINSOPIUID".equals(fieldName) && mode == CONVERT_MODE_ADD)
			{
				ps = conn.prepareStatement("select STYIUID from " +
									IMEnv.getEnv("STUDYTBL"));
				ResultSet pob = ps.executeQuery();

				while(pob.next())
				{
					String StyIUID = pob.getString("STYIUID");
					PreparedStatement minps =
									conn.prepareStatement(
									 "select MIN(SOPIUID) as MINSOPI from " +
									 IMEnv.getEnv("OBJECTTBL") +
									 " where STYIUID='" + StyIUID + "' " +
									 "and IROWS>0 and ICOLUMNS>0");
					ResultSet rs = minps.executeQuery();

					if(rs.next()) {
						String sopiuid = rs.getString("MINSOPI");
						if ((null == sopiuid) || "".equals(sopiuid))
							sopiuid = "ZZZZZZZ";

						String sql = "update " + IMEnv.getEnv("STUDYTBL") +
											 " set MINSOPIUID='" + sopiuid + "' " +
											 "where STYIUID='" + StyIUID + "'";

						logger.syslog(6, sql);

						ps = conn.prepareStatement(sql);
						ps.execute();
					}
					rs.close();
				}
				pob.close();
			} else if ("PRIORITY".equals(fieldName) && mode == CONVERT_MODE_ADD) {
				String sql = "update " + IMEnv.getEnv("STUDYTBL") +
												" set PRIORITY=20 where PRIORITY IS NULL";

				logger.syslog(6, sql);

				ps = conn.prepareStatement(sql);
				ps.execute();
			} else if ("REPORTST".equals(fieldName) && mode == CONVERT_MODE_CHANGE) {
				String sql = "update " + IMEnv.getEnv("STUDYTBL") +
												" set REPORTST=0 where REPORTST IS NULL";

				logger.syslog(6, sql);

				ps = conn.prepareStatement(sql);
				ps.execute();
			} else if ("NUMOFOBJ".equals(fieldName) && mode == CONVERT_MODE_ADD) {
				// Counts objects per study; studies with no objects have no group row and are left
				// unchanged.
				String sql = "select STYIUID, " +
						   "count(*) as NUMOBJS " +
						   "from " + IMEnv.getEnv("OBJECTTBL") +
						   " group by STYIUID";

				logger.syslog(6, sql);

				ps = conn.prepareStatement(sql);
				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					String StyIUID = rs.getString("STYIUID");
					int Num = rs.getInt("NUMOBJS");
					String sql2 = "update " + IMEnv.getEnv("STUDYTBL") +
									" set NUMOFOBJ=" + Num +
									" where STYIUID='" + StyIUID + "'";
					logger.syslog(6, sql2);

					ps = conn.prepareStatement(sql2);
					ps.executeUpdate();
				}
				rs.close();
			}
		}
		else if (tableName.equals(IMEnv.getEnv("OBJECTTBL")))
		{
			if ("SIZE".equals(fieldName) && mode == CONVERT_MODE_ADD)
			{
				// Sets NOOFFRAMES to 0 for objects whose SOP class equals the PBREPORT_SOPCLASS
				// setting.
				String sql = "update " + IMEnv.getEnv("OBJECTTBL") +
												" set NOOFFRAMES=0 where SOPCLUID='" +
												IMEnv.getEnv("PBREPORT_SOPCLASS") + "'";

				logger.syslog(6, sql);

				ps = conn.prepareStatement(sql);
				ps.execute();
			} else if ("OMODALITY".equals(fieldName) && mode == CONVERT_MODE_ADD) {
				// The database builds one UPDATE per study with CONCAT, copying the study MODALITY
				// to its objects with nonzero rows and columns. The Java \\' becomes \' inside the
				// SQL literal. Each generated statement runs alone and its failure is ignored.
				String qry =
					"select CONCAT('update " + IMEnv.getEnv("OBJECTTBL") +
					" SET OMODALITY=\\'',MODALITY,'\\' where STYIUID=\\'',STYIUID,'\\' " +
					"AND IROWS<>0 AND ICOLUMNS<>0') as Q from " + IMEnv.getEnv("STUDYTBL");

				ResultSet rs = conn.prepareStatement(qry).executeQuery();
				while(rs.next()) {
					try {
						String sql = rs.getString("Q");

						logger.syslog(6, sql);

						ps = conn.prepareStatement(sql);
						ps.execute();
					} catch(SQLException sqle) { /* ignore */ }
				}
				rs.close();
			}
		}
		else if (tableName.equals(IMEnv.getEnv("REPORTTBL")))
		{
		}
		else if (tableName.equals(IMEnv.getEnv("ARCHIVETBL")))
		{
			if ("NUMOFOBJ".equals(fieldName) && mode == CONVERT_MODE_ADD)
			{
				String sql = "select distinct STYIUID,ARCHDIR from " + IMEnv.getEnv("ARCHIVETBL");

				logger.syslog(6, sql);

				ResultSet rs = conn.prepareStatement(sql).executeQuery();
				while (rs.next())
				{
					String STYIUID = rs.getString("STYIUID");
					String archdir = rs.getString("ARCHDIR");
					// Counts regular files in ARCHIVE_DIR/ARCHDIR/STYIUID; when listFiles returns
					// null, e.g. for a missing directory, the study is skipped.
					String objdir = IMEnv.getEnv("ARCHIVE_DIR") +
									 "/" + archdir + "/" + STYIUID;

					File[] files = new File(objdir).listFiles(
								new FileFilter(){
									public boolean accept( File f ){
										return f.isFile();
									}
								});
					if (files == null)
						continue;
					int nof = files.length;

					sql = "update " + IMEnv.getEnv("ARCHIVETBL") +
									" set NUMOFOBJ=" + nof +
									" where STYIUID='" + STYIUID + "'";
					logger.syslog(6, sql);

					ps = conn.prepareStatement(sql);
					ps.executeUpdate();
				}
				rs.close();
			}
		} else if (tableName.equals(IMEnv.getEnv("ACCESSTBL"))) {
		}
	}

	/**
	 * True when metadata lists a TABLE with this name; an SQLException yields false, which leads
	 * runCommand to try creating it.
	 */
	static boolean existsTable(String tableName) {
		boolean correct = false;
		try {
			ResultSet rs = IMEnv.getDB().getMetaData().getTables(null, null, tableName, new String[] {"TABLE"});
			correct = rs.next();
			rs.close();
		}
		catch(SQLException sqle) {
		}
		return correct;
	}

	/**
	 * After creation, seeds only the GROUPS table with five groups; the first failed insert stops
	 * the rest and is logged.
	 */
	static void onCreateTable(String tableName) {
		if (tableName.equals(IMEnv.getEnv("GROUPSTBL"))) {
			try {
				IMEnv.getDB().createStatement().execute("INSERT INTO " +
																IMEnv.getEnv("GROUPSTBL") +
																" (ID, RIGHTS) VALUES('Admin','ASBQDEFORTPH')"
																);
				IMEnv.getDB().createStatement().execute("INSERT INTO " +
																IMEnv.getEnv("GROUPSTBL") +
																" (ID, RIGHTS) VALUES('Generalist','')"
																);
				IMEnv.getDB().createStatement().execute("INSERT INTO " +
																IMEnv.getEnv("GROUPSTBL") +
																" (ID, RIGHTS) VALUES('Physician','')"
																);
				IMEnv.getDB().createStatement().execute("INSERT INTO " +
																IMEnv.getEnv("GROUPSTBL") +
																" (ID, RIGHTS) VALUES('Radiologist','')"
																);
				IMEnv.getDB().createStatement().execute("INSERT INTO " +
																IMEnv.getEnv("GROUPSTBL") +
																" (ID, RIGHTS) VALUES('Technologist','')"
																);
			}
			catch(SQLException sqle) {
				logger.syslog( 3, "SQL error inserting default groups into GROUPS table" );
			}
		}
	}

	/**
	 * Each argument becomes a property key set to "on", with text up to the first colon removed:
	 * "table:Study" becomes "Study". A null argv gives true and adds nothing.
	 */
	protected boolean parseArguments(String argv[], Properties m_argv){
		int i = 0;

		if(null == argv)
			return true;

		try {
			while(i < argv.length) {
				String s1 = argv[i++];
				int i1 = s1.indexOf(':');

				if (i1 != -1)
					s1 = s1.substring(i1 + 1, s1.length());

				m_argv.setProperty(s1,"on");
			}
		}
		catch(Throwable t) {
			logger.syslog( 3, "Exception while parsing arguments : " + t.toString());
			return false;
		}

		return true;
	}

	protected int runCommand(Properties m_argv, int m_threads){
		boolean isOK = true;

		// Arguments replace the defaults, in the unspecified order of propertyNames.
		String[] tables = m_tables;

		if(!m_argv.isEmpty())
		{
			Vector<String> v = new Vector<String>();
			for( Enumeration<?> e = m_argv.propertyNames(); e.hasMoreElements(); )
				v.add((String)e.nextElement());

			tables = (String[]) v.toArray(new String[0]);
		}

		for (int i = 0; i < tables.length; i++) {
			try {
				PreparedStatement lookup = IMEnv.getDB().prepareStatement("select * from Dctables where TABLENAME=?");
				lookup.setString(1, tables[i]);
				ResultSet rs = lookup.executeQuery();
				// No Dctables row means the table is logged and skipped without affecting the
				// result.
				if (!rs.first()) { //not exist
					logger.syslog( 3, "Skipping unknown table: " + tables[i]);
				}
				else if (existsTable(tables[i])) {
					// The check is written before && isOK so it still runs after an earlier
					// failure.
					isOK = checkAndFixTableFields( tables[i] ) && isOK;
				}
				else  {
					isOK = createTable( tables[i] ) && isOK;
					// Runs only when createTable returned without throwing.
					onCreateTable(tables[i]);
				}
			}
			catch( SQLException sqle ) {
				logger.syslog( 3, "SQL Exception: " + Helper.throwable2String( sqle ) );
				isOK = false;
			}
			catch( IOException ioe ) {
				// An IOException is logged but does not mark the run as failed.
				logger.syslog( 3, "IO Exception: " + ioe.toString());
			}
		}

		// 0 when every processed table succeeded, else -1.
		return isOK?0:-1;
	}

	public static void main(String args[])
	{
		SqlTables M = new SqlTables();
		// The return code is only logged.
		int rc = M.run( args, 0 );

		logger.syslog ( 6, "Return " + rc );
	}
}
