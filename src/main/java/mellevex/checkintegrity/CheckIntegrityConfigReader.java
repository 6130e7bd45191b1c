/*
 * Plugs CheckIntegrityConfiguration into the ConfigReader base through the createNewConfiguration
 * factory, and passes the configuration name on to the base constructor.
 */
package mellevex.checkintegrity;

import mellevex.util.ConfigReader;
import mellevex.util.Configuration;

public class CheckIntegrityConfigReader extends ConfigReader {

  public CheckIntegrityConfigReader (String configName) {
    super (configName);
  }

  protected Configuration createNewConfiguration () {
    return new CheckIntegrityConfiguration ();
  }
}
