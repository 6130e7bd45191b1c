/*
 * Holds a two-value enumeration, no and yes, whose displayText maps each code to a readable label
 * through a fixed dictionary and returns an empty string for any other value. inputField shows the
 * value as text with hidden fields rather than offering a choice. convertNewValue reads back the
 * hidden qo_PSEX parameter and does not use the given field name.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * RTVD is retrieved field
 * It shows current status of case images
 */

public class IMTypeRTVD extends IMTypeEnum 
{
  static String[] valueRange = { "no", "yes" };
    
  private static Properties DICTIONARY = new Properties();
  static 
  {
    DICTIONARY.setProperty("no", "Not Retrieved");
    DICTIONARY.setProperty("yes", "Retrieved");
  }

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
    // Both hidden inputs use the fixed name qo_PSEX whatever fieldname is, and that is the name
    // convertNewValue reads.
    StringBuffer sb = new StringBuffer("\n<INPUT type=hidden name='qo_").
      append("PSEX").append("' value='");
    sb.append(Helper.htmlEncode(value)).append("'>\n");
    sb.append("<INPUT type=hidden name='qo_").append("PSEX").append("' value='");
    sb.append(Helper.htmlEncode(value)).append("'>\n");
    sb.append("Retrieved="+Helper.htmlEncode(value));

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
    return rq.getParameter("qo_"+"PSEX");
  }

  public String displayText(String value)
  {
    return DICTIONARY.getProperty(value, ""); 
  }

}
