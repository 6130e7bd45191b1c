package mellevex.util;

import java.io.File;

/**
 * This is a base class to watch config-changes.
 *
 * When checkAndLoad is called and the file was modified,
 * it will be loaded into a new configuration object.
 */
public abstract class ConfigReader {

  /**
   * Config-file watched
   */
  protected File m_configFile;

  /**
   * optional fallback-Config-file watched
   */
  protected File m_configFile2;

  /**
   * date of the lastloaded config
   */
  long m_lastUpdated;

  /**
   * currently loaded configuration
   */
  Configuration m_configuration;

  /**
   * Default Constructor
   */
  public ConfigReader(String configFilename) {
    m_configFile = new File(configFilename);
    m_configuration = createNewConfiguration();
    m_lastUpdated = 0;
  }

  /**
   * Constructor
   * @param configFilename Configurationfile
   * @param configFallbackFilename fallbackConfigurationfile
   */
  public ConfigReader(String configFilename, String configFallbackFilename ) {
    this(configFilename);
    m_configFile2 = new File(configFallbackFilename);
  }

  /**
   * Get the configuration object which represents the loaded configfile.
   */
  public Configuration getConfiguration() {
    return m_configuration;
  }

  protected abstract Configuration createNewConfiguration();

  /** indicates that the configuration could not be loaded */
  public static final int CHECKLOAD_ERROR = 0;
  /** indicates that the configuration was changed */
  public static final int CHECKLOAD_CHANGED = 1;
  /** indicates that nothing was done */
  public static final int CHECKLOAD_OK = 2;

  /**
   * Check whether configfile has been changed and reload the configfile into the configuration object
   * if config-file modified now.
   */
  public final int checkAndLoad() {
    File toLoad;
    if (m_configFile.exists()) {
      toLoad = m_configFile;
    } else {
      if (null!=m_configFile2) {
        // ...otherwise, take alternative config file
        toLoad = m_configFile2;
      } else {
        // ...otherwise, clear data
        toLoad = m_configFile;

      }
    }

    // files exist?
    if (!toLoad.exists()) {
      // last-updated-time set?
      if (m_lastUpdated==0) {
        // '0' is a reserved timeinfo - used for system startup period - try again next time
        return CHECKLOAD_OK;
      }
      // clear
      if (clear()) {
        m_lastUpdated = 0;
        return CHECKLOAD_CHANGED;
      }
      return CHECKLOAD_ERROR;
    }

    // file did exist now (again)...
    File currentFile = toLoad;
    long fileDate = currentFile.lastModified();
    if (fileDate==m_lastUpdated) {
      // no change
      return CHECKLOAD_OK;
    }
    // config file modified now - load entries
    if (load(currentFile)) {
      // we have it now
      m_lastUpdated = fileDate;
      return CHECKLOAD_CHANGED;
    }
    return CHECKLOAD_ERROR;
  }

  /**
   * Reset configuration object. Needed when files are deleted.
   */
  private final boolean clear() {
    m_configuration = createNewConfiguration();
    return true;
  }

  /**
   * Load configfile into a configuration object
   */
  private final boolean load(File configFile) {
    Configuration newConfiguration = createNewConfiguration();
    boolean isLoaded = newConfiguration.load(configFile);
    if (isLoaded) {
      m_configuration = newConfiguration;
    }
    return isLoaded;
  }

}
