/*
 * Provides an enumeration whose values are loaded once, when the class initialises, from a
 * newline-separated text file under the user's home directory, and which can be rewritten at run
 * time. Both steps replace the static array that enumValues and inputField read. The form shows a
 * select, plus a hidden qo_ field with the prior value unless EmptyInit is set. convertInputField
 * joins the submitted qe_ values with backslashes and returns null when they match that prior
 * value. Display turns the backslash separators into line breaks.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class IMTypeCPT4 extends IMTypeEnum 
{
  /**
   * Shared by every instance and replaced, not edited, by readValues and writeValues; it stays
   * empty if the file yields nothing.
   */
  static String[] valueRange =
  {
  };

  static {
    readValues();
  }

  public static void readValues() {
    String rawlist = Helper.readTextFile(System.getProperty("user.home") +
                                         "/var/conf/cpt4.cfg");
    // A null or empty read keeps the current array. StringTokenizer drops blank lines, so "A\n\nB"
    // gives two entries.
    if (null != rawlist && 0 < rawlist.length()) {
      StringTokenizer st = new StringTokenizer(rawlist, "\n");
      valueRange = new String[st.countTokens()];
      int i = 0;
      while (st.hasMoreTokens()) {
        valueRange[i++] = st.nextToken();
      }
    }
  }

  /**
   * File and list change only for a non-empty array, and the in-memory list switches only after
   * the write; each value ends with a newline, which is what readValues splits on.
   */
  public static void writeValues(String[] values) {
    if (null != values && 0 < values.length) {
      StringBuffer rawlist = new StringBuffer();
      int len = values.length;
      for (int i = 0; i < len; i++)
        rawlist.append(values[i]).append('\n');
      Helper.writeTextFile(System.getProperty("user.home") + "/var/conf/cpt4.cfg", rawlist.toString());
      valueRange = values;
    }
  }

  public String[] enumValues()
  {
    return valueRange;
  }

  public String selectField(String fieldname, 
                            String value, 
                            String inputName, 
                            IMBaseFieldManager fm) throws IOException
  {
    return "&nbsp;";
  }

  public String inputField(
			   String fieldname, String value, Properties pr, 
                           IMBaseFieldManager fm,
			   boolean js, IMSession s) throws IOException
  {
    if (pr.containsKey("EmptyInit"))
      return inputSelect(fieldname, value, valueRange, pr, true, false).toString();

    StringBuffer sb = new StringBuffer("\n<INPUT type=hidden name='qo_").
      append(fieldname).append("' value='");
    sb.append(Helper.htmlEncode(value)).append("'>\n");

    sb.append(inputSelect(fieldname, value, valueRange, pr, true, false));

    return sb.toString();
  }

  public String convertInputField(HttpServletRequest rq, String fieldname)
    throws IMException
  {
    String values[] = Helper.
      sortCaseInSensitive(rq.getParameterValues("qe_"+fieldname));
    if( values==null) return null;
    int len = values.length;
    // A lone * means no selection, and * entries among other values are skipped too.
    if( len==0 || (len==1 && "*".equals(values[0]))) return null;
    StringBuffer sb = new StringBuffer();
    for( int i=0; i < len; i++)
    {
      if( "*".equals(values[i])) continue;
      // Each kept value is prefixed with a backslash, e.g. {A, B} builds \A\B, which becomes A\B
      // once the first character is deleted.
      sb.append('\\').append(values[i]);
    }
    // cut first backslash out
    String result =  sb.deleteCharAt(0).toString();
    // When the form carried the prior value in qo_ and it equals the joined result, null is
    // returned so an unchanged field is not written.
    String oldv = rq.getParameter("qo_"+fieldname);
    if( oldv!=null)
    {
      if( result==null ) return null;
      if( result.equals(oldv))  return null;
    }
    return result;
  }

  public String displayFieldText(String value,
					String winName,
					Result resultSet,
					Properties pr)
  {
    if (null == value)
	return "";
    // Each backslash separator becomes a newline, e.g. A\B displays as two lines.
    return value.replace('\\','\n');
  }

  public String displayField(String value,
					String winName,
					Result resultSet,
					Properties pr,
					IMSession s)
  {
    return Helper.htmlEncode(displayFieldText(value, winName, resultSet, pr), true, 
			      true);
  }
}
