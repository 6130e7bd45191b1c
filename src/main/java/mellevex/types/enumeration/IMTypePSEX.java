/*
 * Renders a three-value enumeration either as browser script or as HTML. With js set, inputField
 * returns script that walks the options of the form's qe_ select, marks the one matching value,
 * then assigns the value directly. Otherwise it builds a select, preceded by a hidden qo_ field
 * with the prior value unless EmptyInit is present. convertNewValue reads the qe_ parameter back.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypePSEX extends IMTypeEnum 
{
  static String[] valueRange = { "F", "M", "O" };

  public String[] enumValues()
  {
    return valueRange;
  }

  public String inputField(
			   String fieldname, String value,
                           Properties pr,
                           IMBaseFieldManager fm,
			   boolean js,
                           IMSession s) throws IOException
  {
    Helper.DEBUG("IMTypePSEX.inputField", "called");
    // The generated code refers to a form object named f that the page's script must define. The
    // value goes into the comparison as given and into the assignment through jsConvert.
    if (js)
      return new StringBuilder().append("for (i = 0 ; i < f.qe_").
        append(fieldname).append(".options.length; i++)\n{\n").
        append("  if (f.qe_").append(fieldname).
        append(".options[i].value == \"").append(value).append("\")\n").
        append("    f.qe_").append(fieldname).
        append(".options[i].selected = true;\n}\n").
        append("f.qe_").append(fieldname).append(".value=").
        append("'").append(jsConvert(value)).append("';\n").toString();

    // pr may be null here; the check keeps the EmptyInit lookup from throwing, and pr is then
    // handed on to inputSelect as it is.
    if (pr != null && pr.containsKey("EmptyInit"))
      return inputSelect(fieldname, value, valueRange, pr, true, false).toString();

    StringBuffer sb = new StringBuffer("\n<INPUT type=hidden name='qo_").
      append(fieldname).append("' value='");
    sb.append(Helper.htmlEncode(value)).append("'>\n");
    sb.append(inputSelect(fieldname, value, valueRange, pr, true, false));

    return sb.toString();
  }

  public String selectField(String fieldname, 
                            String value, 
                            String inputName, 
                            IMBaseFieldManager fm) throws IOException
  {
    return "&nbsp;";
  }

  public String convertNewValue(HttpServletRequest rq, String fieldname)
    throws IMException
  {
    return rq.getParameter("qe_"+fieldname);
  }
}
