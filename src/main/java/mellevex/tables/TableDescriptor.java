/*
 * Collects a table's settings: its result, field manager, parameters, properties, feature flags,
 * extra columns, highlighted row and top cells. The sort, page, filter and refresh getters consult
 * the TableParams only while their flag is on, and otherwise return null or -1. The params must
 * therefore be set before those getters run with a flag enabled. getFields merges parameter fields
 * with extra-column fields, and refresh choices are read from a config file with built-in defaults
 * as fallback.
 */
package mellevex.tables;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class TableDescriptor {

	/**
	 * Every constructor starts here: sorting, filtering and paging are on, refresh is off, sort
	 * depth is 1, and all references are null.
	 */
	private void initTableDescriptor( String indexPage ) {
		m_result = null;
		m_fieldManager = null;
		m_tableParams = null;
		m_tableProperties = null;
		m_sortable = true;
		m_filterable = true;
		m_pageing = true;
		m_refresh = false;
		m_extraColumns = null;
		m_tablePackage = null;
		m_indexPage = indexPage;
		m_highRowID = null;
		m_highRowValue = null;
		m_sortDepth = 1;
		m_topCells = null;
		m_refreshConfigFileName = null;
	}

	public TableDescriptor() {
		initTableDescriptor( null );
	}

	public TableDescriptor( String indexPage ) {
		initTableDescriptor( indexPage );
	}

	/**
	 * The explicit flags override the defaults that were set just above.
	 */
	public TableDescriptor( String indexPage, boolean sortable, boolean filterable, boolean pageing, boolean refresh ) {
		initTableDescriptor( indexPage );
		m_sortable = sortable;
		m_filterable = filterable;
		m_pageing = pageing;
		m_refresh = refresh;
	}

	// setters

	public void setIndexPage( String indexPage ) {
		m_indexPage = indexPage;
	}

	public void setResult( Result result ) {
		m_result = result;
	}

	public void setFieldManager( FieldManager fieldManager ) {
		m_fieldManager = fieldManager;
	}

	public void setTableParams( TableParams tp ) {
		m_tableParams = tp;
	}

	public void setTableProperties( TableProperties tableProperties ) {
		m_tableProperties = tableProperties;
	}

	public void setTablePackage( String tablePackage ) {
		m_tablePackage = tablePackage;
	}

	public void setHighRow( String fieldName, String value ) {
		m_highRowID = fieldName;
		m_highRowValue = value;
	}

	public void setSortDepth( int sortDepth ) {
		m_sortDepth = sortDepth;
	}

	public void setTopCells( TopCell[] topCells ) {
		m_topCells = topCells;
	}

	public void setTopCells( List<TopCell> topCells ) {
		// The list is copied into a new array, so later changes to the list are not seen here.
		m_topCells = (TopCell[])topCells.toArray( new TopCell[0] );
	}

	public void setRefreshConfigFileName( String refreshConfigFileName ) {
		m_refreshConfigFileName = refreshConfigFileName;
	}

	// Extras
	public void addExtraColumn( /* must be unique */ String id, Column col ) {
		// The map is created lazily, so getExtraColumns returns null until the first column is
		// added.
		if ( null == m_extraColumns ) m_extraColumns = new Hashtable<String, Column>();
		// Header and cell are linked back to this descriptor before the column is stored.
		col.getHeader().setTableDescriptor( this );
		col.getCell().setTableDescriptor( this );
		// Reusing an id replaces the earlier column.
		m_extraColumns.put( id, col );
	}

	// getters
	public Result getResult() {
		return m_result;
	}

	public FieldManager getFieldManager() {
		return m_fieldManager;
	}

	public TableParams getTableParams() {
		return m_tableParams;
	}

	public TableProperties getTableProperties() {
		return m_tableProperties;
	}

	public boolean isSortable() {
		return m_sortable;
	}

	public boolean isFilterable() {
		return m_filterable;
	}

	public boolean hasPageing() {
		// Paging counts only when it is enabled and the page size is positive, so a page size of 0
		// means no paging.
		return m_pageing && getPageSize() > 0;
	}

	public boolean hasRefresh() {
		return m_refresh;
	}

	// Extras

	public Hashtable<String, Column> getExtraColumns() {
		return m_extraColumns;
	}

	public String[] getExtraFields() {
		if ( null == m_extraColumns ) {
			return null;
		}
		Vector<String> v = new Vector<String>();
		// Order follows Hashtable enumeration, which is unspecified.
		Enumeration<Column> e = m_extraColumns.elements();
		while ( e.hasMoreElements() ) {
			try {
				// A column whose field lookup throws contributes no field.
				v.add( ( e.nextElement () ).getField() );
			} catch (Throwable th ) {
			}
		}
		return (String[])v.toArray(new String[0]);
	}

	public String[] getFields() {
		// Parameter fields come first, then extra fields, with duplicates dropped at their first
		// occurrence: {a,b} and {b,c} give {a,b,c}. When both sources are missing, the result is
		// an empty array, not null.
		String[] rs = null;
		if ( m_tableParams != null ) rs = m_tableParams.getFields();
		String[] es = getExtraFields();

		Vector<String> vr = new Vector<String>();
		if ( rs != null ) {
			for ( int i=0; i<rs.length; i++ ) {
				if ( !vr.contains( rs[i] ) ) {
					vr.add( rs[i] );
				}
			}
		}

		if ( es != null ) {
			for ( int i=0; i<es.length; i++ ) {
				if ( !vr.contains( es[i] ) ) {
					vr.add( es[i] );
				}
			}
		}

		return (String[])vr.toArray(new String[0]);
	}

	public String[] getSort() {
		// When sorting is on, m_tableParams must be non-null.
		if ( m_sortable ) return m_tableParams.getSort();
		else return null;
	}

	public int getPage() {
		// -1 marks paging as disabled, and getPageSize follows the same rule.
		if ( m_pageing ) return m_tableParams.getPage();
		else return -1;
	}

	public int getPageSize() {
		if ( m_pageing ) return m_tableParams.getPageSize();
		else return -1;
	}

	public Properties getFilters() {
		if ( m_filterable ) return m_tableParams.getFilters();
		else return null;
	}

	public int getRefresh() {
		// -1 means refresh is disabled.
		if ( m_refresh ) return m_tableParams.getRefresh();
		else return -1;
	}

	public String getTablePackage() {
		return m_tablePackage;
	}

	public String getIndexPage() {
		return m_indexPage;
	}

	public String getHighIDField() {
		return m_highRowID;
	}

	public String getHighValue() {
		return m_highRowValue;
	}

	public int getSortDepth() {
		return m_sortDepth;
	}

	public TopCell[] getTopCells() {
		return m_topCells;
	}

	public String[] getRefreshSettings() {
		BufferedReader configReader = null;
		try {
			Vector<String> vect_settings = new Vector<String>();
			String line;

			// The file is reread on every call, so edits take effect without a restart.
			configReader = new BufferedReader(new FileReader(m_refreshConfigFileName));
			while(null != (line = configReader.readLine())) {
				String tmp_str = line.trim();
				// Blank lines and lines starting with # after trimming are skipped, but kept lines
				// are stored untrimmed.
				if(!"".equals(tmp_str) && !tmp_str.startsWith("#")) {
					vect_settings.add(line);
				}
			}

			String[] settings = (String[])vect_settings.toArray(new String[0]);

			return settings;

		} catch(Throwable th) {

			// Any failure, including a null file name, falls back to the shared default list.
			return m_defaultRefreshSettings;
		} finally {
			if (null != configReader) {
				try { configReader.close(); } catch (Throwable t) { }
			}
		}
	}

	public Column getExtFirstCol() {
		return m_extFirstCol;
	}

	public void setExtFirstCol(Column mExtFirstCol) {
		this.m_extFirstCol = mExtFirstCol;
	}

	public boolean isUpdating() {
		return m_isUpdating;
	}

	public void setIsUpdating(boolean isUpdating) {
		this.m_isUpdating = isUpdating;
	}

	Result m_result;
	FieldManager m_fieldManager;
	TableParams m_tableParams;
	TableProperties m_tableProperties;
	boolean m_sortable, m_filterable, m_pageing, m_refresh;
	Hashtable<String, Column> m_extraColumns;
	String m_tablePackage;
	String m_indexPage;
	String m_highRowID, m_highRowValue;
	int m_sortDepth;
	TopCell[] m_topCells;
	boolean m_isUpdating = false;
	Column m_extFirstCol = null; // external column before the first column

	public  String formParams = "";
	/**
	 * Each entry pairs a number of seconds with a label, and 0 means no refresh.
	 */
	static final String[] m_defaultRefreshSettings = { "0    =  No refresh",
	"5    =  5 sec",
	"10   =  10 sec",
	"15   =  15 sec",
	"30   =  30 sec",
	"60   =  1 min",
	"90   =  1 1/2 min",
	"120  =  2 min",
	"300  =  5 min",
	"600  = 10 min",
	"1200 = 20 min",
	"1800 = 30 min" };
	/**
	 * While this is null, getRefreshSettings returns the defaults.
	 */
	String m_refreshConfigFileName;
}
