/*
 * Points the generic ConfigReader at the dotcom config file and supplies empty DotcomConfig
 * instances to load into.
 */
package mellevex.dotcom;

import mellevex.util.ConfigReader;
import mellevex.util.Configuration;

public class DotcomConfigReader extends ConfigReader
{
  public DotcomConfigReader()
  {
    super(DotcomConfig.DOTCOM_CONFIG_FILE);
  }

  protected Configuration createNewConfiguration()
  {
    return new DotcomConfig();
  }

}
