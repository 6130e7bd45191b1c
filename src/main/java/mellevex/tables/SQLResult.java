package mellevex.tables;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class implements the Result class for an SQL based result set. It patches together the various methods needed for
 * an SQL based result set and limits developers having to do that themselves. One of the most common problems that this
 * solves is extracting columns from the results based on the field manager. Another is paging and filtering.
 *
 * The idea is to use a field manager that can turn the required columns into the REF columns in SQL.
 *
 * Paged results use a LIMIT clause built from the page and page size of the table params. If these are missing then
 * the LIMIT is not generated.
 */
public class SQLResult extends Result {
  /** The result set of the select query */
  protected ResultSet m_rs;

  /** The SQL name of the table from which the data is queried */
  protected String m_sqlTable;

  /**
   * The query string that produces the entire array, including the required fields.
   */
  protected String m_selectQuery;
  protected String m_countQuery;

  /**
   * The result of COUNT(*) of the requested query. It counts the number of elements in the entire result
   */
  protected int m_numOfResult = -1;

  /**
   * The field manager seen as an SQL filter
   */
  protected SQLFilter m_sqlFilter;

  /**
   * The ID fields of the rows.
   */
  protected String[] m_idFields = null;

  /**
   * Creates an empty result from a table descriptor. The field manager of the descriptor must also be an SQLFilter.
   *
   * @param desc the table descriptor
   */
  public SQLResult(TableDescriptor desc) {
    super(desc);
    // Throws ClassCastException if the descriptor's field manager is not an SQLFilter.
    m_sqlFilter = (SQLFilter) m_fieldManager;
    m_selectQuery = null;
    m_countQuery = null;
    m_rs = null;
    m_sqlTable = m_fieldManager.getTableName();
  } //end Constructor constructor

  /**
   * Creates an empty result from a table descriptor with the given ID fields.
   *
   * @param desc     the table descriptor
   * @param idFields the names of the fields that identify a row
   */
  public SQLResult(TableDescriptor desc, String[] idFields) {
    this(desc);
    m_idFields = idFields;
  }

  /**
   * Creates an empty result. The field manager must also be an SQLFilter.
   *
   * @param fm   A valid FieldManager with a valid database table.
   * @param tp   A pointer to a tableparams with the ready values
   * @param rf   An array that holds the names of the fields, besides the ones that are displayed in the table, that are
   *             needed to generate a valid recordset
   */
  public SQLResult(FieldManager fm, TableParams tp, String[] rf) {
    super(fm, tp, rf);
    m_sqlFilter = (SQLFilter) m_fieldManager;
    m_selectQuery = null;
    m_countQuery = null;
    m_rs = null;
    m_sqlTable = m_fieldManager.getTableName();
  } // end SQLResult

  /**
   * Creates a the string for createQuery
   */
  protected String createSelectFields() {
    String[] f = getFields(m_tableParams.getFields());
    String select = "";
    try {
      for (int i = 0; i < f.length; i++) {
        String str = m_sqlFilter.getDbName(f[i]);
        // Fields without a database name are skipped, so the select list only holds real columns.
        if (str != null && !"".equals(str)) select += "," + str;
      }
      // Drops the leading comma added before the first column.
      if (!"".equals(select)) select = select.substring(1);
    } catch (Throwable e) {
    }
    return select;
  }

  /**
   * Creates a the string for createQuery
   */
  protected String createWhereClause() {
    Properties params = m_tableParams.getFilters();
    String where = "";
    String join = "";
    where = m_sqlFilter.createFilterClause(params, m_sqlTable);
    // The first four characters of the filter clause are dropped and replaced by " WHERE", so the
    // clause must begin with a four-character connector such as " AND"; an empty clause adds no
    // WHERE at all.
    if (!"".equals(where)) where = " WHERE" + where.substring(4);
    return where;
  } // end filterClause

  /**
   * Creates a the string for createQuery
   */
  protected String createOrderClause() {
    String[] sort = m_tableParams.getSort();
    String ret = "";

    try {
      for (int i = 0; i < sort.length; i++) {
        // Each sort entry carries a two-character prefix before the field name; "d_" sorts
        // descending and any other prefix ascending.
        String name = sort[i].substring(2);
        if (m_fieldManager.isInTable(name, m_sqlTable)) {
          String dbName = m_sqlFilter.getDbName(name);
          String orderBy = sort[i].startsWith("d_") ? " DESC" : "";
          /** The db name may list several comma separated columns,
           * each of them gets the sort direction */
          int fromIndex = 0;
          int toIndex = -1;
          // Example: a db name "a,b" sorted with "d_" appends ",a DESC,b DESC", so every column of
          // a multi-column field sorts the same way.
          while (-1 != (toIndex = dbName.indexOf(',', fromIndex))) {
            ret += "," + dbName.substring(fromIndex, toIndex) + orderBy;
            fromIndex = toIndex + 1;
          }
          ret += "," + dbName.substring(fromIndex) + orderBy; // add the last element
        }
      }
    } catch (Throwable e) {
    }

    if (!"".equals(ret)) ret = " ORDER BY " + ret.substring(1);
    return ret;
  } // end createOrderClause

  /**
   * Creates a the string for createQuery
   */
  protected String createLimitClause() {
    int page = m_tableParams.getPage();
    int size = m_tableParams.getPageSize();
    String ret = "";

    if (page > 0 && size > 0) {
      // Pages count from 1 and MySQL-style "LIMIT offset,count" is used, e.g. page 3 with size 20
      // gives " LIMIT 40,20". A page or size of zero or less leaves the query unpaged.
      ret = " LIMIT " + (size * (page - 1)) + "," + size;
    }
    return ret;
  } // end createLimitClause

  /**
   * Builds the select query from the fields, filters, sorting and paging of the table params, and the matching count
   * query.
   */
  protected void createQuery() {
    String fields = createSelectFields();
    String where = createWhereClause();
    String order = createOrderClause();
    String limit = createLimitClause();
    m_selectQuery = "select " + fields + " from " + m_sqlTable + where + order + limit;
    // The count query shares the WHERE clause but has no ORDER BY or LIMIT, so it counts the whole
    // filtered result rather than one page.
    m_countQuery = "select count(*) as NUMOFREC from " + m_sqlTable + where;
    Helper.DEBUG("SQLResult::createQuery", "QUERY:" + m_selectQuery);
  } // end createQuery

  /**
   * Generates the table that will hold the result of the query. This function may be called once and only via the next()
   * function.
   *
   * @return true if the querry was executed succesfully, false otherwise
   */
  protected boolean generateResult() {
    createQuery();
    // Cleared before counting so that a failed count leaves -1 and a later countAll() runs the
    // count again.
    m_numOfResult = -1;
    if (m_selectQuery == null || m_countQuery == null) return false;
    try {
      // The statement stays open together with the result set and is only closed in close(), which
      // gets it back through getStatement().
      m_rs = IMEnv.getDB().prepareStatement(m_selectQuery).executeQuery();
    } catch (SQLException ex) {
      return false;
    }
    return runCountQuery();
  } // end generateResult

  /**
   * This generates the result to the count query.
   *
   * @return true if the query ran
   */
  protected boolean runCountQuery() {
    if (m_countQuery == null) { // Query hasn't been generated yet
      createQuery();
    }
    if (m_countQuery == null) {
      Helper.DEBUG("SQLResult.runCountQuery", "m_countQuery could not be generated");
      return false;
    }
    try {
      PreparedStatement st = IMEnv.getDB().prepareStatement(m_countQuery);
      try {
        ResultSet rs = st.executeQuery();
        if (rs.next()) {
          m_numOfResult = rs.getInt("NUMOFREC");
        }
      } finally {
        st.close();
      }
    } catch (SQLException e) {
      Helper.DEBUG("SQLResult.runCountQuery", "query " + m_countQuery +
          " caused " + Helper.throwable2String(e));
      return false;
    }
    // Also false when the count query returned no row.
    return m_numOfResult > -1;
  }

  /**
   * Increments the internal counter by one. Returns true if there is yet another value
   */
  protected boolean nextRow() {
    if (m_rs == null) return false;
    boolean ret = false;
    try {
      ret = m_rs.next();
    } catch (SQLException e) {
    }
    return ret;
  } // end nextRow

  /**
   * Closes the held ResultSet.
   */
  public void close() {
    if (m_rs != null) {
      try {
        // The statement must be fetched before the result set is closed, because getStatement()
        // throws on a closed result set.
        Statement st = m_rs.getStatement();
        m_rs.close();
        m_rs = null;
        if (st != null) st.close();
      } catch (SQLException e) {
      }
    }
  }

  /**
   * Reset this instance's result set. This should put it in the state it was just before from the first result.
   *
   * @return true if the reset was successful
   */
  public boolean reset() {
    if (m_rs == null) return false;
    boolean ret = true;
    try {
      // beforeFirst() throws on a forward-only result set, in which case reset() returns false.
      m_rs.beforeFirst();
    } catch (SQLException e) {
      ret = false;
    }
    return ret;
  } // end reset

  /**
   * Public access to getFieldValue.
   */
  public String getFldVal(String fieldName, String defVal) {
    return getFieldValue(fieldName, defVal);
  }

  /**
   * Given the name of the field return its value. Values of multi-column fields are joined with '_'.
   */
  protected String getFieldValue(String fieldName, String defVal) {
    // Returns null, not defVal, while no query has produced a result set.
    if (m_rs == null) {
      return null;
    }
    String ret = null;
    try {
      String dbCol = m_sqlFilter.getDbName(fieldName);
      if (dbCol == null) return defVal; // Field Manager has no such field name
      StringTokenizer st = new StringTokenizer(dbCol, ",");
      ret = "";
      while (st.hasMoreTokens()) {
        String tag = st.nextToken();
        // Example: a field mapped to "first,last" with values "Ann" and NULL yields "Ann_"; NULL
        // columns become empty strings.
        String val = m_rs.getString(tag);
        if (val == null) val = "";
        ret += "_" + val;
      }
      if (ret.length() > 0) ret = ret.substring(1);
    } catch (SQLException e) {
      // On a database error the exception text is returned instead of defVal.
      return e.toString();
    }
    return ret == null ? defVal : ret;
  }

  /**
   * Return the field present at the current location of the row result
   */
  protected String[] getFieldValues(String name) {
    String val = getFieldValue(name, null);
    if (val == null) return null;
    String[] ret = {val};
    return ret;
  }

  /**
   * Returns the number of rows in this result.
   */
  public int countAll() {
    // Run the count query only if it has not been run yet
    if (m_numOfResult < 0) runCountQuery();
    return m_numOfResult;
  } // end countAll

  public String getDebug() {
    return m_selectQuery + "\n" +
        m_countQuery + "\n";
  }

  /** Returns the ID fields passed in when the object was created,
   * otherwise defers to the superclass */
  public String[] getIDFields() {
    if (m_idFields == null) return super.getIDFields();
    else return m_idFields;
  }
}  //Closing class
