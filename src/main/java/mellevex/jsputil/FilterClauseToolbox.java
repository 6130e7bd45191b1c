package mellevex.jsputil;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;

import java.util.Properties;

public class FilterClauseToolbox {

	/**
	 * @param filter the filters, keyed by colid
	 * @return the SQL filter clause, each condition starting with " AND "
	 */
	public static String createFilterClause(Properties filter) {
		return IMBaseFieldManager.DEFAULTFIELDMANAGER.createFilterClause(filter);
	}

	/**
	 * @param filterFile a .rec filter file with qf_ entries
	 * @return the SQL filter clause built from the file
	 */
	public static String getFilterClause(String filterFile) {
		return IMType.createFilterClause(filterFile);
	}
}
