/*
 * Wraps a one-table query as a cursor for the validators. The constructor turns column ids and
 * filter properties into TableParams, finds the table those columns belong to and builds an
 * SQLResult over it. isEmpty, next and getValue then pass straight through to that result.
 */
package mellevex.layout.validator;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.SQLResult;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class DBIterator extends IMIterator {
	private SQLResult m_SQLResult;
	
	protected DBIterator(String[] colIds, Properties filters) {
		TableParams tableParams = new TableParams();
		tableParams.setFilters(filters);
		tableParams.setFields(colIds);
		tableParams.setPageSize(0);
		
		// The column ids must resolve to exactly one table. Duplicate ids collapse in the set, an
		// empty array gives zero tables and throws, and columns from two tables also throw.
		HashSet colSet = new HashSet();
		colSet.addAll( Arrays.asList(colIds) );
		Set tableNames = IMBaseFieldManager.staticGetTableNames(colSet);
		if (tableNames.size() != 1) {
			throw new RuntimeException("Invalid colid set in DBIterator:" + Helper.toString(colIds));
		}
		IMBaseFieldManager fieldManager = new IMBaseFieldManager(new String[] {(String)tableNames.iterator().next()});		
		m_SQLResult = new SQLResult(fieldManager, tableParams, null);		
	}
	
	public boolean isEmpty() {        
        return m_SQLResult.countAll() <= 0;     
    }
	
	public boolean next() {
		return m_SQLResult.next();
	}
	
	public String getValue(String colId) {
		return m_SQLResult.getValue(colId);
	}
}
