/*
 * Renders a fixed list of fourteen codes as a select. A value that already holds several
 * backslash-separated codes is shown read-only instead. The select is preceded by a hidden qo_
 * field with the prior value unless EmptyInit is set. convertNewValue returns the submitted qe_
 * parameter unchanged, and display replaces backslashes with semicolons.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Modality enumerated
 */

public class IMTypeMODA extends IMTypeEnum 
{
  static String[] valueRange = { "CR", "CT", "DX", "ES", "MG", "MR", "NM", "OT",
    "RF", "RG", "SC", "US", "XA", "PT" };

  public String[] enumValues()
  {
    return valueRange;
  }

  public String inputField(
			   String fieldname, String value, Properties pr,
                           IMBaseFieldManager fm,
			   boolean js, IMSession s) throws IOException
  {
    // A single-choice select cannot hold a multi-valued entry, so it is displayed instead, e.g.
    // CT\MR shows as CT;MR.
    if (value!=null && value.indexOf("\\") != -1)
	return displayField(value, null, null, null, s);

    // With EmptyInit no hidden qo_ field is written, so no prior value travels with the form.
    if (pr.containsKey("EmptyInit"))
      return inputSelect(fieldname, value, valueRange, pr, true, false).toString();

    StringBuffer sb = new StringBuffer("\n<INPUT type=hidden name='qo_").
      append(fieldname).append("' value='");
    sb.append(Helper.htmlEncode(value)).append("'>\n");

    sb.append(inputSelect(fieldname, value, valueRange, pr, true, false));

    return sb.toString();
  }

  public String convertNewValue(HttpServletRequest rq, String fieldname)
    throws IMException
  {
    return rq.getParameter("qe_"+fieldname);
  }

  public String selectField(String fieldname, 
                            String value, 
                            String inputName, 
                            IMBaseFieldManager fm) throws IOException
  {
    return "&nbsp;";
  }

  public String displayFieldText(String value,
					String winName,
					Result resultSet,
					Properties pr)
  {
    if (null == value)
	return "";
    return value.replace('\\',';');
  }

  public String displayField(String value,
					String winName,
					Result resultSet,
					Properties pr,
					IMSession s)
  {
    return Helper.htmlEncode(displayFieldText(value, winName, resultSet, pr));
  }
}
