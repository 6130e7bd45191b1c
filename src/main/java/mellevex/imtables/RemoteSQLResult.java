/*
 * Runs a table query through Dotcom.executeSelect on a session and serves the returned rows to the
 * SQLResult base. generateResult builds the select and count queries plus a tablequery.jsp URL
 * that carries fields, sort, filters and paging. In print mode the returned array is not parsed.
 * Otherwise element 0 of the returned Properties array carries NUMOFREC, and nextRow and
 * getFieldValue walk the later elements through the shared m_currentRow cursor.
 */
package mellevex.imtables;

import mellevex.dotcom.Dotcom;
import mellevex.imsession.IMSession;
import mellevex.tables.FieldManager;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.util.Properties;
import java.util.StringTokenizer;

public class RemoteSQLResult extends SQLResult {

  IMSession m_is;
  String m_selfProperty;
  boolean m_isOut;
  int m_offset;
  int m_rows;
  int m_currentRow;
  Properties[] m_result;

  public RemoteSQLResult(TableDescriptor td, IMSession is, String selfProp) {
    super(td);
    m_is = is;
    m_selfProperty = selfProp;
    m_isOut = false;
    m_offset = 0;
    m_rows = -1;
    m_currentRow = 0;
    m_result = null;

    m_sqlTable = m_fieldManager.getTableName();
  }

  public RemoteSQLResult(FieldManager fm, TableParams tp, String[] resultId, IMSession is, String selfProp) {
    super(fm, tp, resultId);
    m_is = is;
    m_selfProperty = selfProp;
    m_isOut = false;
    m_offset = 0;
    m_rows = -1;
    m_currentRow = 0;
    m_result = null;

    m_sqlTable = m_fieldManager.getTableName();
  }

  /**
   * Joins the requested field names with newlines, URL-encodes them and adds the "cFields="
   * prefix, so {"A","B"} becomes the encoded "A\nB"; an empty list or any failure yields "".
   */
  private String getPassFields() {
    String[] fields = getFields(m_tableParams.getFields());
    String passFields = "";
    try
    {
      for(int i=0; i<fields.length; i++) {
        passFields += "\n" + fields[i];
      }
    }catch (Throwable t){}
    if (! "".equals(passFields)) passFields = "cFields=" + Helper.URLEncode(passFields.substring(1));

    return passFields;
  }

  protected boolean generateResult() {

    createQuery();
    m_numOfResult = -1;
    if (m_selectQuery == null || m_countQuery == null) return false;

    TableParams tp = m_tableParams;
    FieldManager fm = m_fieldManager;
    String prp = "";
    if (null != m_selfProperty) prp = "&selfprp=" + m_selfProperty;

    String arg = getPassFields() +
      tp.getPassSort() +
      tp.getPassFilters() +
      tp.getPassPage() +
      tp.getPassPageSize() +
      "&table=" + fm.getTableName() + prp;

    String tablequery = "/dotcom/tablequery.jsp?" + arg;
    m_result = Dotcom.executeSelect(m_is, m_selectQuery, m_countQuery, tablequery, m_selfProperty, m_isOut);

    // Print mode returns true whatever executeSelect returned, leaving m_numOfResult at -1.
    if (m_isOut) return true;

    if (m_result == null) return false;

    // A missing or non-numeric NUMOFREC leaves m_numOfResult at -1, which the next check turns
    // into failure.
    try { m_numOfResult = Integer.parseInt(m_result[0].getProperty("NUMOFREC")); } catch(Throwable t) {}
    if (m_numOfResult < 0) return false;
    return true;  //On Success
  }

  public boolean printResult() {
    // The flag is never cleared, so later generateResult calls on this object also run in print
    // mode.
    m_isOut = true;
    return generateResult();
  }

  protected boolean nextRow() {
    if (m_result == null) return false;

    boolean ret = false;
    try
    {
      // m_currentRow starts at 0, so the first call moves to index 1, past the count record;
      // stepping beyond the array end throws and is reported as false.
      m_currentRow ++;
      ret = (m_result[m_currentRow] != null);
    }catch (Throwable t) {}

    return ret;
  }

  protected String getFieldValue(String field, String defaultValue) {
    if (m_result == null) return null;

    String fv = null;
    try
    {
      String dbName = m_sqlFilter.getDbName(field);
      // A display field may map to several comma-separated columns, whose values are joined with
      // "_" and a missing value counts as empty, so "A,B" with only B="x" gives "_x".
      StringTokenizer st = new StringTokenizer(dbName, ",");
      String value = "";
      while (st.hasMoreTokens()) {
        String tablefield = st.nextToken();
        String v = m_result[m_currentRow].getProperty(tablefield);
        if (v == null) v = "";
        value += "_" + v;
      }
      if (value.length() > 0) value = value.substring(1);
      fv = value;
    }catch (Throwable t) {}

    // A null result set gives null, while an exception during the lookup gives defaultValue.
    return (fv == null)? defaultValue: fv;
  }
}
