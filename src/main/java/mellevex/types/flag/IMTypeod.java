/*
 * Day-of-week flag type: a value is a string of digit codes from "1" (Mon) to "7" (Sun). The
 * display methods render it as text, input edits it as a checkbox grid, and convertNewValue
 * rebuilds it from the checked boxes. The boxes are named iName + "_r" and are read back as "qi_"
 * + iOID + "_r", so the round trip relies on the "qi_" prefix in the name.
 */
package mellevex.types.flag;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypeod extends IMTypeFlag {

  private static Properties DAYS = new Properties();
  private static String[] DAY_ORDER = {"1", "2", "3", "4", "5", "6", "7"};
  private static final int INPUT_COLS = 3;

  static {
	DAYS.setProperty("1", "Mon");
	DAYS.setProperty("2", "Tue");
	DAYS.setProperty("3", "Wed");
	DAYS.setProperty("4", "Thu");
	DAYS.setProperty("5", "Fri");
	DAYS.setProperty("6", "Sat");
	DAYS.setProperty("7", "Sun");
  }

  /**
   * Maps each character to its day name and joins the names with newlines, skipping unknown
   * characters; e.g. "13x" gives "Mon\nWed".
   */
  public String displayLongText(String iStr) {
	if ((null == iStr) || (iStr.length() == 0)) {
	  return "";
	}
	String result = "";
	for (int i = 0; i < iStr.length(); i++) {
	  String str = DAYS.getProperty(String.valueOf(iStr.charAt(i)));
	  if (str != null) {
		result += "\n" + str;
	  }
	}
	// Drops the newline the loop puts before the first name; input with no known codes stays "".
	if (!"".equals(result)) {
	  result = result.substring(1);
	}
	return result;
  }

  public String displayText(String iStr) {
	if ((null == iStr) || (iStr.length() == 0)) {
	  return "";
	}
	String result = "";
	for (int i = 0; i < iStr.length(); i++) {
	  String str = DAYS.getProperty(String.valueOf(iStr.charAt(i)));
	  if (str != null) {
		result += " ; " + str;
	  }
	}
	// Removes the leading " ; " separator, so "25" becomes "Tue ; Fri".
	if (!"".equals(result)) {
	  result = result.substring(3);
	}
	return result;
  }

  public String input(String iName, String iValue, boolean iSearch, IMSession iSession, Properties iTexts) throws IOException {
	// Ceiling division: 7 days over 3 columns gives 3 rows, and the last row holds only Sun
	// because the inner loop also stops once total reaches 7.
	int rows = DAY_ORDER.length / INPUT_COLS + (0 == DAY_ORDER.length % INPUT_COLS ? 0 : 1);
	StringBuffer result = new StringBuffer("<table border=0 width=\"100%\">\n");
	String extra = "";
	String rootName = iName;
	// The script variable below uses the name without the "qi_" request prefix.
	if (rootName.startsWith("qi_")) {
	  rootName = rootName.substring(3);
	}
	for (int x = 0, total = 0; x < rows; x++) {
	  result.append("<tr>\n");
	  for (int y = 0; (y < INPUT_COLS) && (total < DAY_ORDER.length); y++) {
		result.append("<td>\n");
		try {
		  String value = DAY_ORDER[x * INPUT_COLS + y];
		  String label = Helper.htmlEncode(DAYS.getProperty(value));
		  String checked;
		  if (iValue == null) {
			checked = "";
		  }
		  else {
			// A substring test; since each code is one digit, "135" checks Mon, Wed and Fri.
			checked = (-1 == iValue.indexOf(value) ? "" : " CHECKED");
		  }
		  result.append("<INPUT type=\"checkbox\" name=\"" + iName + "_r\" id=\"" + iName + total + "\" value=\"" + value
						+ "\"" + checked + extra + "> " +
						label + "\n");
		  total++;
		}
		catch (Throwable e) {
		  result.append("&nbsp;\n");
		  Helper.DEBUG("IMTypeod::input", "Exception: " + Helper.toString(e));
		}
		result.append("</td>\n");
	  }
	  result.append("</tr>\n");
	}
	result.append("</table>");
	result.append("<script language=javascript>var inputType_" + rootName + "=\"od\";</script>\n");
	return result.toString();
  }

  public String convertNewValue(HttpServletRequest REQ, String iOID) throws IMException {
	// Checked values are concatenated in request order, e.g. "1" and "3" give "13"; with no box
	// checked the result is "".
	String[] list = REQ.getParameterValues("qi_" + iOID + "_r");
	StringBuffer buf = new StringBuffer("");
	if (list != null) {
	  for (int i = 0; i < list.length; i++) {
		buf.append(list[i]);
	  }
	}
	return buf.toString();
  }

  /**
   * Returns an array of possible string values in proper sequence - its a static members
   * Used in generic output in user lists
   *
   * @return String[] - null if there are no values to consider in this way
   */
  public String[] enumValues() {
	return DAY_ORDER;
  }
}
