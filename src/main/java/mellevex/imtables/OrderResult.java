/*
 * Builds a text-file result listing orders from the study table, one line per order. Rows with
 * MAINST below zero are grouped by PSTYIUID, and rows without a PSTYIUID each stand alone under
 * their STYIUID. createTextFile collects those keys, or takes the single group given to the
 * constructor, and queries each key with the columns of the requested fields. It writes
 * space-separated, URL-encoded values to a content file under TMP, then sets the metadata fields
 * and writes the content meta. getValue joins fields that map to several columns.
 */
package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class OrderResult extends TextFileResult {
	IMRequest 		m_request;
	IMFieldManager  m_fieldManager;
	/**
	 * When set, createTextFile skips the table scan and emits only this PSTYIUID group.
	 */
	String			singleOrderGroup = null;

	public OrderResult(FieldManager fm, TableDescriptor descriptor,	String[] columns) {
		this(fm, descriptor, columns, null);
	}

	public OrderResult(FieldManager fm, TableDescriptor descriptor,	String[] columns, String singleOrderGroup) {
		super(fm, descriptor.getTableParams(), columns);
		this.singleOrderGroup = singleOrderGroup;
		TableParams tP = descriptor.getTableParams();
		m_fieldManager = (IMFieldManager)descriptor.getFieldManager();
		m_request = tP.getRequest();
		m_request.expandList("/cases/orders.jsp");
		// objectInit runs last, after singleOrderGroup, m_fieldManager and m_request are set.
		objectInit();
	}

	protected boolean createTextFile() {
		Statement st = null;
		List psUids = new ArrayList();
		List stUids = new ArrayList();
		// Grouped orders come first, then standalone studies; the order of the two lists is the
		// line order of the file.
		if(singleOrderGroup == null) {
			try {
				st = IMEnv.getDB().createStatement();
				ResultSet rs = st.executeQuery("SELECT distinct PSTYIUID FROM " + IMEnv.getEnv("STUDYTBL") + " where MAINST < 0");
				while (rs.next()) {
					String psuid = rs.getString("PSTYIUID");
					// Null or empty group keys are skipped here; those rows are picked up by the
					// second query through their STYIUID.
					if(psuid != null && psuid.length() > 0) {
						Helper.DEBUG("OrderResult.createTextFile", "adding PSTYIUID: "+ psuid);
						psUids.add(psuid);
					}
				}
				rs = st.executeQuery("SELECT distinct STYIUID FROM " + IMEnv.getEnv("STUDYTBL") + " where MAINST < 0 and (PSTYIUID='' or PSTYIUID is NULL)");
				while (rs.next()) {
					String stuid = rs.getString("STYIUID");
					Helper.DEBUG("OrderResult.createTextFile", "adding STYIUID: "+ stuid);
					stUids.add(stuid);
				}

			} catch(Throwable t) {
				String msg = t.getMessage();
				if(msg == null || msg.length() == 0)
					msg = Helper.throwable2String(t);
				Helper.DEBUG("OrderResult.createTextFile", "error: "+ msg);
				DEBUG("Constructor Error: " + t.getClass() + " : " + msg);
				// A failed scan produces no file; false is returned before any output is written.
				return false;
			} finally {
				try { if (st != null) st.close(); } catch (SQLException e) { }
			}

		}
		else
			psUids.add(singleOrderGroup);

		StringBuffer sb = new StringBuffer();
		String[] ff = getFields(m_request.getVals("cFields"));
		// PSTYIUID is always selected; PSYU and extra fields add no column, since extra fields are
		// computed rather than read from the table.
		String selectList = "PSTYIUID";
		for (int i = 0; i < ff.length; i++) {
			String field = ff[i];
			if(field.equals("PSYU") || OrderFieldManager.isExtraField(field)) continue;
			// getDbName may return several comma-separated columns, which go into the select list
			// as they are.
			selectList += "," + m_fieldManager.getDbName(field);
		}

		// Index i walks psUids first, then stUids offset by psUids.size(); e.g. with 2 groups and
		// 3 studies, i=3 reads stUids.get(1).
		for (int i = 0; i < psUids.size() + stUids.size(); i++) {
			String psuid = null;
			String stuid = null;
			if(i < psUids.size())
				psuid = (String)psUids.get(i);
			else
				stuid = (String)stUids.get(i - psUids.size());
			int k = 0;
			ResultSet rs = null;
			PreparedStatement ps = null;
			try {
				String query  = "SELECT " + selectList + " FROM " + IMEnv.getEnv("STUDYTBL") + " where MAINST < 0 AND PSTYIUID=?";
				String uid = psuid;
				if(stuid != null) {
					query  = "SELECT " + selectList + " FROM " + IMEnv.getEnv("STUDYTBL") + " where MAINST < 0 AND STYIUID=?";
					uid = stuid;
				}
				ps = IMEnv.getDB().prepareStatement(query);
				ps.setString(1, uid);
				rs = ps.executeQuery();
				// get row count
				rs.last();
				// k ends as the row count: for 3 rows last() sits on row 3, k is set to 2, and the
				// first() branch adds 1, giving 3.
				k = rs.getRow() - 1;
				rs.beforeFirst();

				Map values = new HashMap();
				// Only the first row of the key is read, so each field's list holds one value; the
				// lists are joined with ';' below.
				if (rs.first()) {
					k++;
					for (int j = 0; j < ff.length; j++) {
						String field = ff[j];
						if(OrderFieldManager.isExtraField(field)) continue;
						// Values are URL-encoded before being placed between the space separators.
						String val = Helper.URLEncode(getValue(rs, field));
						List list = (List)values.get(field);
						if(list == null) {
							list = new ArrayList();
							values.put(field, list);
						}
						if(!list.contains(val))
							list.add(val);
					}

				}// if rs.first()
				for (int j = 0; j < ff.length; j++) {
					String field = ff[j];
					String val = "";
					if(OrderFieldManager.isExtraField(field)) {
						// ONUM is the only extra field with a value, the key's row count; any
						// other extra field throws, and the catch below turns that into a false
						// return.
						if("ONUM".equals(field))
							val = ""+k;
						else throw new RuntimeException("Extra field "+ field +" unhandled!");
					}
					else {
						List list = (List)values.get(field);
						val = (String)list.get(0);
						for (int n = 1; n < list.size(); n++) {
							val += ";"+ (String)list.get(n);
						}
					}
					sb.append(val);
					if(j == ff.length - 1) sb.append("\n");
					else sb.append(" ");
				}
			} catch(Throwable t) {
				String msg = t.getMessage();
				if(msg == null || msg.length() == 0)
					msg = Helper.throwable2String(t);
				DEBUG("Constructor Error: " + t.getClass() + " : " + msg);
				Helper.DEBUG("OrderResult.createTextFile", "error: "+ Helper.throwable2String(t));
				return false;
			} finally {
				try { if (ps != null) ps.close(); } catch (SQLException e) { }
			}
		}
		// The file name is built from m_resultID; any failing key returns false before this write,
		// so no partial file is written.
		Helper.writeTextFile(IMEnv.getEnv("TMP") + "/txt."+ m_resultID + ".content", sb.toString());
		m_metaData.setFields(ff);
		writeContentMeta();
		return true;
	}

	private String getValue(ResultSet rs, String field) throws SQLException {
		// A field may map to several comma-separated columns; their values are joined with '_',
		// e.g. columns A,B holding x and y give "_x_y", trimmed to "x_y".
		String dbName = m_fieldManager.getDbName(field);
		StringTokenizer st = new StringTokenizer(dbName, ",");
		String value = "";
		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			value += "_"+ rs.getString(token);
		}
		if(value.length() > 0)
			value = value.substring(1);

		return value;
	}

	public String[] getIDFields() {
		// The ID fields are the required fields held by the base result.
		return m_requiredFields;
	}
}
