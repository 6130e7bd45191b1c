/*
 * Builds on IMTypest, taking its values from the parent's enumImageValues list rather than its
 * own. It shows text through the parent's displayText, HTML-encoded for the page. As a select
 * field it renders only a non-breaking space.
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

public class IMTypeRPST extends IMTypest
{
  public String[] enumValues()
  {
    return super.enumImageValues();
  }
	
  public String displayFieldText(String value, String winname, Result resultSet, Properties pr)
  {
    return super.displayText(value);
  }
  
  public String displayField(String value, String winname, Result resultSet, Properties pr, IMSession s)
  {
    return Helper.htmlEncode(displayFieldText(value, winname, resultSet, pr));
  }
  
  public String selectField(String fname, String value, String iname, IMBaseFieldManager fm) throws IOException
  {
    return "&nbsp;";
  }
}
