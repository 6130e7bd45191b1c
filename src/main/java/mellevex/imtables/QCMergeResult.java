/*
 * Reads studies from the field manager's table for the QC merge view and finds near matches for
 * them. The inherited SQL machinery lists rows through createSelectFields and createWhereClause.
 * For the current row of m_rs, getMatchingStudies passes all of its columns to Matching, and
 * getStudyPrp then loads chosen fields of each candidate study by STYIUID. The listStudies flag
 * switches the listing from QC-queued studies to stored ones.
 */
package mellevex.imtables;

import mellevex.dcprocessing.Matching;
import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class QCMergeResult  extends SQLResult {
	// Static Members
	protected static final boolean DEBUG = false;
	protected static Syslog m_logger = new Syslog("QCMergeResult", 0, IMEnv.getEnv("LOG_FACILITY"));
	/**
	 * debug discards its text, so the where-clause trace in createWhereClause is never output.
	 */
	protected void debug(String str) {
	}

	/**
	 * One Matching instance per result, created in both constructors and reused for every
	 * getMatchingStudies call.
	 */
	Matching m_matching;
	boolean	 m_listStudies;

	public QCMergeResult(TableDescriptor descriptor, boolean listStudies) {
		super(descriptor);
		// m_sqlTable is set from the field manager after the base constructor; the matcher and
		// getStudyPrp both query it.
		m_sqlTable = m_fieldManager.getTableName();
		m_matching = new Matching();
		m_listStudies = listStudies;
	}

	public QCMergeResult(FieldManager fm, TableParams params, String[] IDfields, boolean listStudies) {
		super(fm, params, IDfields);
		m_sqlTable = m_fieldManager.getTableName();
		m_matching = new Matching();
		m_listStudies = listStudies;
	}

	/**
	 * All fields.
	 */
	protected String createSelectFields()
	{	return "*";
	}

	/*	Result-specific where clause: QC queued studies only,
	 * 	or the listed studies when m_listStudies is set
	 */
	protected String createWhereClause() {
		// THEDATE is compared as a string with today's date from Helper.longToDate, so queued rows
		// dated after today are held back.
		String today = Helper.longToDate(System.currentTimeMillis());
		String whereClause = " WHERE MAINST<0 AND FOLDER='' AND (THEDATE IS NULL OR THEDATE<='" + today + "')";
		if(m_listStudies)
			whereClause = " WHERE MAINST>=0 AND FOLDER=''";
		String otherfilters = "";
		String myFilters = "";
		Properties filters = m_tableParams.getFilters();
		try {
			// A filter clause that fails to build is dropped, so the listing falls back to the
			// base clause.
			otherfilters = m_sqlFilter.createFilterClause(filters);
		} catch (Throwable t) {
			otherfilters = "";
		}
		if (m_tableParams instanceof WorklistTableParams) {
			try {
				WorklistTableParams tdp = (WorklistTableParams) m_tableParams;
				// If the access clause cannot be built, " AND 1=0" makes the query return no rows.
				myFilters = tdp.getAccessFilterClause();
			} catch (Throwable t) {
				// without an access clause no study may be listed
				myFilters = " AND 1=0";
			}
			// A null access clause adds nothing.
			if (myFilters != null)
				otherfilters += myFilters;
		}
		if (!"".equals(otherfilters)) {
			whereClause += otherfilters;
		}
		debug("WhereClause=" + whereClause);
		return whereClause;
	}

	/**
	 * Collects the current row's information in a Properties object.
	 * @param rs the result set positioned on the row
	 * @return the row's non-null columns, or null if rs is null
	 */
	private Properties getCurrentRowAsPrp(ResultSet rs) {
		if(rs == null) return null;
		Properties currentData = null;
		try {
			currentData = new Properties();
			ResultSetMetaData rsmd = rs.getMetaData();
			// Columns are 1-based; null values are left out, so an absent key stands for a NULL
			// column. An SQLException partway returns the columns read so far.
			for(int i=1; i<=rsmd.getColumnCount(); i++) {
				String columnName = rsmd.getColumnName(i);
				String values = rs.getString(i);
				if(columnName != null && values != null)
					currentData.setProperty(columnName, values);
			}
		}
		catch(SQLException e) {
		}
		return currentData;
	}

	public String[] getMatchingStudies() {
		// Without an open result set there is no current row to match.
		if(m_rs == null) return null;
		String[] matchingStudies = null;
		try {
			Properties currentData = getCurrentRowAsPrp(m_rs);
			// The whole current row is handed to the matcher with the table name; any failure is
			// only logged and leaves the result null.
			matchingStudies = m_matching.getAlmostMatchingStudies(currentData,	m_sqlTable);

			DEBUG(m_matching.getDebug());

			// show data
			Enumeration keys = currentData.propertyNames();
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				String value = currentData.getProperty(key);
				DEBUG(key + " := " + value);
			}
		}
		catch(Throwable t) {
			DEBUG(t.toString());
		}
		if(null == matchingStudies) {
			DEBUG("matchingStudies is NULL");
		} else {
			DEBUG("matchingStudies length is" + matchingStudies.length);
		}
		return matchingStudies;
	}

	/**
	 * Returns particular fields of a certain study as a Properties.
	 * @param study the study instance UID
	 * @param fields the fields to read
	 * @return the non-empty field values, or null if the study is not found
	 */
	public Properties getStudyPrp(String study, final String[] fields) {
		if(study == null || fields == null) {
			DEBUG("getStudyPrp returns null");
			return null;
		}
		Properties studyPrp = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String query = null;
		try {
			studyPrp = null;
			DEBUG("getStudyPrp "+ study);
			// STYIUID is bound as a parameter; the next line only builds a trace string.
			query = "select * from " + m_sqlTable + " where STYIUID=?";
			DEBUG("select * from " + m_sqlTable + " where STYIUID='" + study +"'");
			ps = IMEnv.getDB().prepareStatement(query);
			ps.setString(1, study);
			rs = ps.executeQuery();
			if(rs.next()) {
				DEBUG("getStudyPrp next");
				studyPrp = new Properties();
				for (int j = 0; j < fields.length; j++) {
					// Field names go through the filter's db-name mapping; multi-column fields are
					// joined with '_', with null columns as empty, e.g. values X and NULL give
					// "_X_", trimmed to "X_".
					String dbName = m_sqlFilter.getDbName(fields[j]);
					StringTokenizer st = new StringTokenizer(dbName, ",");
					String value = "";
					while(st.hasMoreTokens()) {
						String token = st.nextToken();
						String attrVal = rs.getString(token);
						if(attrVal == null) attrVal = "";
						value += "_"+ attrVal;
					}
					if(value.length() > 0)
						value = value.substring(1);
					// Fields whose value is empty are not set, which QCMergeAction shows as "-".
					if(!"".equals(value)) {
						DEBUG("getStudyPrp add "+ fields[j]+ " := "+ value);
						studyPrp.setProperty(fields[j], value);
					}
				}
			}
			rs.close();
		}
		catch(SQLException e) {
			DEBUG(e.toString());
		}
		finally {
			try { if(rs != null) rs.close(); } catch(SQLException e) {}
			try { if(ps != null) ps.close(); } catch(SQLException e) {}
		}
		// Returns null when no row has that STYIUID or the query fails before a row is read; a
		// found study with all fields empty gives an empty Properties.
		return studyPrp;
	}

	public String getDebug()
	{	return super.getDebug() + "[" + m_selectQuery + "]";
	}

	public String[] getIDFields() {
		// Rows are identified by the SYUI field alone.
		return new String[] {"SYUI"};
	}

}
