package mellevex.util;

import java.io.File;

/**
 * A configuration that can be loaded from a file.
 * used by ConfigReader
 */
public interface Configuration {

  /**
   * loads the configuration from the given file
   * @return true when the configuration could be loaded otherwise false
   */
  public boolean load(File configFile);

}
