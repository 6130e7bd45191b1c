/*
 * Numeric column type that turns range filter strings into SQL conditions and checks displayed
 * values against them in memory. A filter is a single value or a "min:max" range with either end
 * optional. Users see '-' in place of ':', and it is converted back before the SQL is built. Each
 * bound goes through checkedNum, which expands a K, M or G suffix by powers of 1024 and falls back
 * to a caller-supplied default when the text is not a number.
 */
package mellevex.types.number;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterNumber;
import mellevex.types.IMType;
import mellevex.util.Helper;

public class IMTypeNumber
    extends IMType {

  public IMFilter getFilter(int iOperator) {
    return new IMFilterNumber(iOperator);
  }

  public String displayFilter(String iStr) {
    return iStr.replace(':', '-');
  }

  /**
   * Returns the number as a double string, so "3K" strips to "3", parses as 3.0 and yields
   * "3072.0". A lone suffix such as "K" has l equal to 0 and returns the default, as does a
   * lowercase suffix.
   */
  static String checkedNum(String iNumber, double iDefault) {
    /* case "123K":  "123*1024"
       case "234M":  "3245*1024*1024"
       case "3.45G":  "3.45*1024*1024*1024"
       case "-NNN":  processed like double, incl. "-"
       else return iDefault
     */
    if ((iNumber == null) || (iNumber.length() == 0)) {
      return String.valueOf(iDefault);
    }
    double factor = 1.0;
    char f = 'N';
    int l = iNumber.length() - 1;
    char last = iNumber.charAt(l);
    String number;
    if (('0' <= last) && (last <= '9')) {
      number = iNumber;
    }
    else if (((last == 'K') || (last == 'M') || (last == 'G')) && (l > 0)) {
      f = last;
      number = iNumber.substring(0, l);
    }
    else {
      return String.valueOf(iDefault);
    }
    if (!Helper.containsOnly(number, "0..9,.-")) {
      return String.valueOf(iDefault);
    }
    double value;
    try {
      value = Double.parseDouble(number);
    }
    catch (NumberFormatException e) {
      return String.valueOf(iDefault);
    }
    if (f == 'K') {
      factor = 1024;
    }
    else if (f == 'M') {
      factor = 1024 * 1024;
    }
    else if (f == 'G') {
      factor = 1024 * 1024 * 1024;
    }
    return String.valueOf(value * factor);
  }

  /**
   *
   * @param iOID String
   * @param iStr String
   * @return String
   */
  public String filterSQLClauseAND(String iOID, String iStr) {
    if ((iOID == null) || (iOID.length() == 0)) {
      return "[ empty dbName at FilNum ]";
    }
    if ((iStr == null) || (iStr.length() == 0)) {
      return "[ empty query string at FilNum ]";
    }
    // '-' becomes ':' again, undoing the mapping done by displayFilter.
    return filterSQLClauseANDNum(iOID, iStr.replace('-', ':'));
  }

  /**
   * Static method for conversion queries from Text filter into SQL clauses
   *
   * @param iOID String
   * @param iQuery String
   * @return String
   */
  public static String filterSQLClauseANDNum(String iOID, String iQuery) {
    StringBuffer result = new StringBuffer("");
    String query = iQuery;
    boolean notMode = false;
    if (query.startsWith("!")) {
      notMode = true;
      query = query.substring(1);
    }
    int dotPOS = query.indexOf(':');
    if (-1 == dotPOS) {
      return " AND " +
          (notMode ? "NOT " : "") + iOID + "=" +
          Helper.replace(checkedNum(query, Long.MAX_VALUE), "E", "E+");
    }
    // An unreadable lower bound becomes Long.MAX_VALUE and an unreadable upper one Long.MIN_VALUE,
    // via checkedNum's default.
    if (dotPOS != 0) {
      result.append(" AND ").append(iOID)
          .append(">=").append(Helper.replace(checkedNum(query.substring(0, dotPOS), Long.MAX_VALUE), "E", "E+"));
    }
    if (!query.endsWith(":")) {
      result.append(" AND ").append(iOID)
          .append("<=").append(Helper.replace(checkedNum(query.substring(dotPOS + 1), Long.MIN_VALUE), "E", "E+"));
    }
    if (notMode && (result.length() != 0)) {
      // substring(5) drops the leading " AND ", so "!5:" on column x gives " AND NOT ( x>=5.0 )".
      // A bare ":" leaves result empty and returns "" even when negated.
      return " AND NOT ( " + result.substring(5) + " )";
    }
    return result.toString();
  }

  /**
   * Method for comparison of query string with result String in a User Browser
   *
   * @param iQuery String
   * @param iStr String
   * @param iDefault boolean
   * @return boolean
   */
  public boolean isMatching(String iQuery, String iStr, boolean iDefault) {
    if ((null == iStr) || ("".equals(iStr)) || (!Helper.containsOnly(iStr, "0..9,.-"))) {
      return iDefault;
    }
    if (iQuery == null) {
      return true;
    }
    int colon = iQuery.indexOf(':');
    // A query without a colon matches every value, since only ranges are checked here.
    if (colon == -1) {
      return true;
    }
    try {
      double val = Double.parseDouble(iStr);
      if (colon != 0) {
        // Unreadable bounds default to the widest double range, so they never exclude a value.
        double min = Double.parseDouble(checkedNum(iQuery.substring(0, colon), -Double.MAX_VALUE));
        if (val < min) {
          return false;
        }
      }
      if (!iQuery.endsWith(":")) {
        double max = Double.parseDouble(checkedNum(iQuery.substring(colon + 1), Double.MAX_VALUE));
        if (max < val) {
          return false;
        }
      }
    }
    catch (Throwable th) {
      // Any parse failure, including one from iStr, yields iDefault.
      return iDefault;
    }
    return true;
  }
}
