/*
 * Command-line script that accepts any arguments and runs one re-collect through DotcomConfig,
 * returning 0 on success or 1 after logging whatever was thrown.
 */
package dotcom;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.util.IMScript;

import java.util.Properties;

/**
 * Command line script running a re-collect
 *
 */
public class ReCollect extends IMScript {

  protected boolean parseArguments(String[] args, Properties cgi) {
    return true;
  }

  /**
   * Starts a batch collect
   */
  protected int runCommand(Properties arg, int count) {
    try {
      DotcomConfig.reCollect(null, null);
      return 0;
    } catch (Throwable ex) {
      IMEnv.debugLog(" ReCollect : " + ex.toString());
      return 1;
    }
  }

}
