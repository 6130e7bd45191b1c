package mellevex.tables;

import java.util.Properties;

public interface SQLFilter {
  public String getFilterAndClause(String name, String value);

  /** Converts the filter array stored in table params to a filter clause */
  public String createFilterClause(Properties filter);

  /** Converts the filter array stored in table params to a filter clause.
   * the tableName is used to strip away columns that are not part of the
   * table specified. Useful for processing SERIES filter values in a 
   * STUDY table. */
  public String createFilterClause(Properties filter, String tableName);

  /** Converts the filter array stored in table params to a filter clause.
   * the tableName is used to strip away columns that are not part of the
   * table specified. Useful for processing SERIES filter values in a
   * STUDY table. */
  public String createFilterClause(Properties filter, String[] tableNames);

  public String getDbName(String tag);
}
