/*
 * Access-right flag type: a value is a string of one-character right codes, where "g" means group
 * rights apply and "@" means support. input draws a "g" checkbox that disables the other right
 * boxes through a generated change() script. On pages whose describing URL contains "chgroup.jsp",
 * it hides both "g" and the support box. Support is also hidden unless the session's regRights
 * contain "@" or "X", the same letter displayText shows in place of "@".
 */
package mellevex.types.flag;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class IMTypeur
    extends IMTypeFlag {

  private static Properties RIGHTS = new Properties();
  private static String[] RIGHT_ORDER = {"g", "A", "S", "B", "Q", "D", "E", "F", "O", "R", "T", "P", "H", "@"};
  private static final int INPUT_COLS = 4;

  static {
	RIGHTS.setProperty("g", "Use Group Rights");
	RIGHTS.setProperty("A", "Admin");
	RIGHTS.setProperty("S", "Archive");
	RIGHTS.setProperty("B", "Billing access");
	RIGHTS.setProperty("Q", "Correction");
	RIGHTS.setProperty("D", "Delete");
	RIGHTS.setProperty("E", "Edit");
	RIGHTS.setProperty("F", "Forward/Export");
	RIGHTS.setProperty("O", "Open");
	RIGHTS.setProperty("R", "Report");
	RIGHTS.setProperty("T", "Transcribe");
	RIGHTS.setProperty("P", "DICOM Printing");
	RIGHTS.setProperty("H", "Scheduling");
	RIGHTS.setProperty("@", "Support");
  }

  public String displayLongText(String iStr) {
	if ((null == iStr) || (iStr.length() == 0)) {
	  return "";
	}
	String result = "";
	for (int i = 0; i < iStr.length(); i++) {
	  String prop = RIGHTS.getProperty(String.valueOf(iStr.charAt(i)));
	  if (prop != null) {
		result += "\n" + prop;
	  }
	}
	if (!"".equals(result)) {
	  result = result.substring(1);
	}
	return result;
  }

  /**
   * Operator -20 selects a free-text search filter; every other operator gets a select-style
   * filter.
   */
  public IMFilter getFilter(int iOperator) {
    if (iOperator == -20) {
	  // Text filter
      return new IMFilterSearch(iOperator);
    }
	return new IMFilterSearchSelect(iOperator);
  }

  public String displayText(String iStr) {
	return (iStr == null ? "" : Helper.replace(iStr, "@", "X"));
  }

  /**
   *
   * @param iName String
   * @param iValue String - The selected flags
   * @param iSearch boolean
   * @param iSession IMSession
   * @param iTexts Properties
   * @throws IOException
   * @return String
   */
  public String input(String iName, String iValue, boolean iSearch, IMSession iSession, Properties iTexts) throws IOException {
	int rows = RIGHT_ORDER.length / INPUT_COLS + (0 == RIGHT_ORDER.length % INPUT_COLS ? 0 : 1);
	String result = "<table border=0 width=\"100%\">\n";
	String extra = "";
	String OnClick = "g";
        // On the group-change page there is no group-rights box, no support box and no script.
        boolean chgroup = iSession.getDescribingURLString().indexOf("chgroup.jsp") != -1;

	if (!chgroup) {
	  String trainv = OnClick;
	  String label = Helper.htmlEncode(RIGHTS.getProperty(trainv));
	  String checked;
	  // When "g" is already set, extra disables every right checkbox rendered below, matching what
	  // change() does when the box is clicked.
	  if (-1 == iValue.indexOf(trainv)) {
		checked = "";
	  }
	  else {
		checked = " CHECKED";
		extra = " DISABLED";
	  }
	  result += "<tr>\n<td>\n";
	  result += "<INPUT type=\"checkbox\" name=\"" + iName + "_r\""
		  + " value=\"" + trainv + "\"" + checked + " id=\"checker\""
		  + " onclick=\"change()\""
		  + "> " + label + "\n";
	  result += "</td>\n</tr>\n";
	}
	int iter = 0;
	for (int x = 0; x < rows; x++) {
	  result += "<tr>\n";
	  // Starting one past "g" at index 0, the 13 remaining codes fill 4 rows of 4. Indexes 14 to
	  // 16 run past RIGHT_ORDER and land in the catch, which writes a blank cell.
	  for (int y = 0; (y < INPUT_COLS); y++) {
		result += ("<td>\n");
		try {
		  String value = RIGHT_ORDER[x * INPUT_COLS + y + 1];
		  String label = Helper.htmlEncode(RIGHTS.getProperty(value));
		  String checked = (-1 == iValue.indexOf(value) ? "" : " CHECKED");
		  if (("@".equals(value) && iSession.regRights.indexOf("@") == -1 && iSession.regRights.indexOf("X") == -1) || (chgroup && "@".equals(value))) {
			// no output for "Support" rights if not authorized
		  }
		  else {
			result += "<INPUT type=\"checkbox\" name=\"" + iName + "_r\""
				+ " id=\"id_" + iter + "\" value=\"" + value + "\"" + checked + extra + "> " +
				label + "\n";
		  }
		  // iter counts every code found, including a hidden support box. It gives both the id
		  // suffix and the loop bound used by change().
		  iter++;
		}
		catch (Throwable e) {
		  result += "&nbsp;\n";
		}
		result += ("</td>\n");
	  }
	  result += ("</tr>\n");
	}
	// Same test as chgroup above.
	if (iSession.getDescribingURLString().indexOf("chgroup.jsp") == -1) {
	  result += "<script language=\"JavaScript\">" + '\n' +
		  "  function change() {" + '\n' +
		  "    for (var i=0; i<" + iter + "; i++) {" + '\n' +
		  "      var obj=document.getElementById(\"id_\"+i)" + '\n' +
		  "      if (document.getElementById(\"checker\").checked == true) {" + '\n' +
		  "        obj.disabled = true;" + '\n' +
		  "      }" + '\n' +
		  "      else {" + '\n' +
		  "        obj.disabled = false;" + '\n' +
		  "      }" + '\n' +
		  "    }" + '\n' +
		  "  }" + '\n' +
		  "</script>" + '\n';
	}
	result += ("</table>");
	return result;
  }

  /**
   * Joins all property values; Properties enumeration order is not defined, so the order of codes
   * in the result is not fixed.
   */
  public String convertInput(Properties iValue) {
	StringBuffer result = new StringBuffer();
	Enumeration e = iValue.propertyNames();
	while (e.hasMoreElements()) {
	  result.append(iValue.getProperty((String) e.nextElement()));
	}
	return result.toString();
  }

  public static String fullRight() {
	StringBuffer result = new StringBuffer();
	// Skips "g" at index 0, giving every right code: "ASBQDEFORTPH@".
	for (int i = 1; i < RIGHT_ORDER.length; i++) {
	  result.append(RIGHT_ORDER[i]);
	}
	return result.toString();
  }

  /**
   * Returns an array of possible string values in proper sequence - its a static members
   * Used in generic output in user lists
   *
   * @return String[] - null if there are no values to consider in this way
   */
  public String[] enumValues() {
	return RIGHT_ORDER;
  }
}
