package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.util.Properties;

public class DeviceConfig
{

  public static final int DC_BOOL_NULL = 0;
  public static final int DC_BOOL_TRUE = 1;
  public static final int DC_BOOL_FALSE = 2;

  public static final int DC_INT_NULL = -256;

  public static int stringToDcBool(String value)
  {
    if ("true".equals(value))
    {
      return DC_BOOL_TRUE;
    }
    else if ("false".equals(value))
    {
      return DC_BOOL_FALSE;
    }
    else
    {
      return DC_BOOL_NULL;
    }
  }

  public static int convert2Int(String entry, String fieldName, int minValue, int maxValue) throws IMException
  {
    int val;
    try
    {
      val = Integer.parseInt(entry);
      if (minValue != Integer.MAX_VALUE && val < minValue) throw new Throwable();
      if (maxValue != Integer.MIN_VALUE && val > maxValue) throw new Throwable();
    }
    catch (Throwable t)
    {
      String err = fieldName + " should be an integer";
      err += minValue != Integer.MAX_VALUE
          ? (maxValue != Integer.MIN_VALUE ? " between " + minValue + " and " + maxValue : " greater than or equal to " + minValue)
          : " less than or equal to " + maxValue;
      throw new IMException(err);
    }
    return val;
  }

  public static String convert2ID(String entry, String fieldName) throws IMException
  {
    if (entry == null || entry.length() == 0 || Helper.containsAny(entry, "()',\" \\\n\t=#@"))
      throw new IMException(fieldName + " should not be empty and may not contain ()',\" \\\n\t=#@ characters.");
    return entry;
  }

  public static String convert2TS(String entry, String fieldName) throws IMException
  {
    if (!("xd".equals(entry) || "xB".equals(entry) || "xE".equals(entry) || "xI".equals(entry)
        || "xb".equals(entry) || "xe".equals(entry) || "xi".equals(entry)))
      throw new IMException("Invalid value for " + fieldName + ": " + entry);
    return entry;
  }

  public static String convert2AE(String entry, String fieldName) throws IMException
  {
    if (entry == null || entry.length() == 0 || Helper.containsAny(entry, "()',\" \\\n\t=#*"))
      throw new IMException(fieldName + " should not be empty and may not contain ()',\" \\\n\t=#* characters.");
    return entry;
  }


  String m_device;
  String m_preferredTS;
  String m_storescuFlags;
  int m_caseInsensitive;
  int m_emptyMatching;
  String m_hardEdit;
  String m_removePrivateTags;
  int m_queryRetrieveLimit;
  String m_qrModel;
  String m_qrLevel;
  int m_sendTimeout;
  int m_receiveTimeout;
  int m_connectionTimeout;
  int m_waitTimeout;
  int m_sendingUpdates;

  String getStringValue(Properties properties, String name, String defaultValue)
  {
    return properties.getProperty(name, defaultValue);
  }

  void setStringValue(Properties properties, String name, String value)
  {
    if (value == null)
    {
      if (m_device != null) properties.remove(name);
    }
    else properties.setProperty(name, value);
  }

  int getIntValue(Properties properties, String name, int defaultValue)
  {
    int result = defaultValue;
    try
    {
      result = Integer.parseInt(properties.getProperty(name));
    }
    catch (Throwable t) { }
    return result;
  }

  void setIntValue(Properties properties, String name, int value)
  {
    if (value == DeviceConfig.DC_INT_NULL)
    {
      if (m_device != null) properties.remove(name);
    }
    else properties.setProperty(name, "" + value);
  }

  int getDcBoolValue(Properties properties, String name, int defaultValue)
  {
    String value = properties.getProperty(name);
    if ("true".equals(value)) return DC_BOOL_TRUE;
    else if ("false".equals(value)) return DC_BOOL_FALSE;
    else return defaultValue;
  }

  void setDcBoolValue(Properties properties, String name, int value)
  {
    if (value == DC_BOOL_TRUE) properties.setProperty(name, "true");
    else if (value == DC_BOOL_FALSE) properties.setProperty(name, "false");
    else
    {
      if (m_device != null) properties.remove(name);
    }
  }

  protected void getSettingsFromWithNull(Properties properties)
  {
    m_preferredTS = getStringValue(properties, "TRANSFER_SYNTAX", null);
    m_storescuFlags = getStringValue(properties, "STORESCU_FLAG", null);
    m_caseInsensitive = getDcBoolValue(properties, "CASE_INSENSITIVE", DeviceConfig.DC_BOOL_NULL);
    m_emptyMatching = getDcBoolValue(properties, "EMPTY_MATCHING", DeviceConfig.DC_BOOL_NULL);
    m_hardEdit = getStringValue(properties, "HARD_EDIT", null);
    m_removePrivateTags = getStringValue(properties, "REMOVE_PRIVATE_TAGS", null);
    m_queryRetrieveLimit = getIntValue(properties, "QUERY_RETRIEVE_LIMIT", DeviceConfig.DC_INT_NULL);
    m_qrModel = getStringValue(properties, "MODEL", null);
    m_qrLevel = getStringValue(properties, "LEVEL", null);
    m_sendTimeout = getIntValue(properties, "SEND_TIMEOUT", DeviceConfig.DC_INT_NULL);
    m_receiveTimeout = getIntValue(properties, "RECEIVE_TIMEOUT", DeviceConfig.DC_INT_NULL);
    m_connectionTimeout = getIntValue(properties, "CONNECTION_TIMEOUT", DeviceConfig.DC_INT_NULL);
    m_waitTimeout = getIntValue(properties, "WAIT_TIMEOUT", DeviceConfig.DC_INT_NULL);
    m_sendingUpdates = getDcBoolValue(properties, "SENDING_UPDATES", DeviceConfig.DC_BOOL_NULL);
  }

  protected void getSettingsFromWithDefault(Properties properties)
  {
    m_preferredTS = getStringValue(properties, "TRANSFER_SYNTAX", "xe");
    m_storescuFlags = getStringValue(properties, "STORESCU_FLAG", "-R");
    m_caseInsensitive = getDcBoolValue(properties, "CASE_INSENSITIVE", DeviceConfig.DC_BOOL_TRUE);
    m_emptyMatching = getDcBoolValue(properties, "EMPTY_MATCHING", DeviceConfig.DC_BOOL_FALSE);
    m_hardEdit = getStringValue(properties, "HARD_EDIT", "AUTO");
    m_removePrivateTags = getStringValue(properties, "REMOVE_PRIVATE_TAGS", "NO");
    m_queryRetrieveLimit = getIntValue(properties, "QUERY_RETRIEVE_LIMIT", 200);
    m_qrModel = getStringValue(properties, "MODEL", "STUDY");
    m_qrLevel = getStringValue(properties, "LEVEL", "STUDY");
    m_sendTimeout = getIntValue(properties, "SEND_TIMEOUT", 30);
    m_receiveTimeout = getIntValue(properties, "RECEIVE_TIMEOUT", 30);
    m_connectionTimeout = getIntValue(properties, "CONNECTION_TIMEOUT", 30);
    m_waitTimeout = getIntValue(properties, "WAIT_TIMEOUT", 30);
    m_sendingUpdates = getDcBoolValue(properties, "SENDING_UPDATES", DeviceConfig.DC_BOOL_TRUE);
  }

  void initNull()
  {
    IMProperties properties;

    properties = new IMProperties();
    if (m_device != null)
    {
      properties.recRead(IMEnv.getEnv("DICOM_VAR") +"/devices/"+ m_device +".cfg");
    }
    getSettingsFromWithNull(properties);
  }

  void initDefault()
  {
    IMProperties properties;

    properties = new IMProperties();
    properties.recRead(IMEnv.getEnv("DICOM_VAR") +"/pb-scp.cfg");
    if (m_device != null)
    {
      properties.recRead(IMEnv.getEnv("DICOM_VAR") +"/devices/"+ m_device +".cfg");
    }
    getSettingsFromWithDefault(properties);
  }

  /**
   * Constructs configuration for specified device.
   *
   * @param device device name for obtaining its configuration
   */
  public DeviceConfig(String device)
  {
    this(device, false);
  }

  /**
   * Constructs configuration for specified device.
   *
   * @param device device name for obtaining its configuration
   * @param showAll true - device configuration file will be the only source for
   *                  obtaining configuration values
   */
  public DeviceConfig(String device, boolean showAll)
  {
    m_device = device;
    if (showAll) initNull();
    else initDefault();
  }

  protected void fillSettings(Properties properties)
  {
    setStringValue(properties, "TRANSFER_SYNTAX", m_preferredTS);
    setStringValue(properties, "STORESCU_FLAG", m_storescuFlags);
    setDcBoolValue(properties, "CASE_INSENSITIVE", m_caseInsensitive);
    setDcBoolValue(properties, "EMPTY_MATCHING", m_emptyMatching);
    setStringValue(properties, "HARD_EDIT", m_hardEdit);
    setStringValue(properties, "REMOVE_PRIVATE_TAGS", m_removePrivateTags);
    setIntValue(properties, "QUERY_RETRIEVE_LIMIT", m_queryRetrieveLimit);
    setStringValue(properties, "MODEL", m_qrModel);
    setStringValue(properties, "LEVEL", m_qrLevel);
    setIntValue(properties, "SEND_TIMEOUT", m_sendTimeout);
    setIntValue(properties, "RECEIVE_TIMEOUT", m_receiveTimeout);
    setIntValue(properties, "CONNECTION_TIMEOUT", m_connectionTimeout);
    setIntValue(properties, "WAIT_TIMEOUT", m_waitTimeout);
    setDcBoolValue(properties, "SENDING_UPDATES", m_sendingUpdates);
  }

  /**
   * Saves configuration values to the device configuration file.
   */
  public final void save()
  {
    IMProperties properties;
    String fileName;

    properties = new IMProperties();
    if (m_device == null)
    {
      fileName = IMEnv.getEnv("DICOM_VAR") +"/pb-scp.cfg";
    }
    else
    {
      fileName = IMEnv.getEnv("DICOM_VAR") +"/devices/"+ m_device +".cfg";
    }
    properties.recRead(fileName);
    fillSettings(properties);
    properties.recWrite(fileName);

    ConfigQR.generateQRConfig();
  }


  /**
   * Returns a preferred transfer syntax.
   *
   * @return a string with a preferred transfer syntax
   */
  public String getPreferredTS() { return m_preferredTS; }

  /**
   * Returns storescu flags.
   *
   * @return a string with storescu flags
   */
  public String getStorescuFlags() { return m_storescuFlags; }

  /**
   * Returns the character sensness value.
   *
   * @return a character sensless value (in form of DC_XXX constants)
   */
  public int getCaseInsensitive() { return m_caseInsensitive; }

  /**
   * Returns the empty matching value.
   *
   * @return the empty matching value (in form of DC_XXX constants)
   */
  public int getEmptyMatching() { return m_emptyMatching; }

  /**
   * Returns the hard edit value.
   *
   * @return the hard edit value
   */
  public String getHardEdit() { return m_hardEdit; }

  /**
   * Returns the remove private tags value.
   *
   * @return the remove private tags value
   */
  public String getRemovePrivateTags() { return m_removePrivateTags; }

  /**
   * Returns the query retrieve limit.
   *
   * @return the query retrieve limit
   */
  public int getQueryRetrieveLimit() { return m_queryRetrieveLimit; }

  /**
   * Returns the query/retrieve model.
   *
   * @return the query/retrieve model
   */
  public String getQrModel() { return m_qrModel; }

  /**
   * Returns the query/retrieve level.
   *
   * @return the query/retrieve level
   */
  public String getQrLevel() { return m_qrLevel; }

  /**
   * Returns the send timeout.
   *
   * @return the send timeout
   */
  public int getSendTimeout() { return m_sendTimeout; }

  /**
   * Returns the receive timeout.
   *
   * @return the receive timeout
   */
  public int getReceiveTimeout() { return m_receiveTimeout; }

  /**
   * Returns the connection timeout.
   *
   * @return the connection timeout
   */
  public int getConnectionTimeout() { return m_connectionTimeout; }

  /**
   * Returns the wait timeout.
   *
   * @return the wait timeout
   */
  public int getWaitTimeout() { return m_waitTimeout; }

  /**
   * Returns the sending updates value.
   *
   * @return the sending updates value (in form of DC_XXX constants)
   */
  public int getSendingUpdates() { return m_sendingUpdates; }


  /**
   * Sets preferred transfer syntax.
   *
   * @param preferredTS a preferred transfer syntax
   * @return true - the value has been modified
   */
  public boolean setPreferredTS(String preferredTS)
  {
    boolean rc = null == preferredTS ? null != m_preferredTS :
        !preferredTS.equals(m_preferredTS);
    m_preferredTS = preferredTS;
    return rc;
  }

  /**
   * Sets storescu flags.
   *
   * @param storescuFlags storescu flags
   * @return true - the value has been modified
   */
  public boolean setStorescuFlags(String storescuFlags)
  {
    boolean rc = null == storescuFlags ? null != m_storescuFlags :
        !storescuFlags.equals(m_storescuFlags);
    m_storescuFlags = storescuFlags;
    return rc;
  }

  /**
   * Sets the character sensitiveness value.
   *
   * @param caseInsensitive a character sensless value (in form of DC_XXX constants)
   * @return true - the value has been modified
   */
  public boolean setCaseInsensitive(int caseInsensitive)
  {
    boolean rc = caseInsensitive != m_caseInsensitive;
    m_caseInsensitive = caseInsensitive;
    return rc;
  }

  /**
   * Sets empty matching value.
   *
   * @param emptyMatching the empty matching value (in form of DC_XXX constants)
   * @return true - the value has been modified
   */
  public boolean setEmptyMatching(int emptyMatching)
  {
    boolean rc = emptyMatching != m_emptyMatching;
    m_emptyMatching = emptyMatching;
    return rc;
  }

  /**
   * Sets the hard edit value.
   *
   * @param hardEdit the hard edit value
   * @return true - the value has been modified
   */
  public boolean setHardEdit(String hardEdit)
  {
    boolean rc = null == hardEdit ? null != m_hardEdit : !hardEdit.equals(m_hardEdit);
    m_hardEdit = hardEdit;
    return rc;
  }

  /**
   * Sets the remove private tags value.
   *
   * @param removePrivateTags the remove private tags value
   * @return true - the value has been modified
   */
  public boolean setRemovePrivateTags(String removePrivateTags)
  {
    boolean rc = null == removePrivateTags ? null != m_removePrivateTags : !removePrivateTags.equals(m_removePrivateTags);
    m_removePrivateTags = removePrivateTags;
    return rc;
  }

  /**
   * Sets the query retrieve limit.
   *
   * @param queryRetrieveLimit the query retrieve limit
   * @return true - the value has been modified
   */
  public boolean setQueryRetrieveLimit(int queryRetrieveLimit)
  {
    boolean rc = queryRetrieveLimit != m_queryRetrieveLimit;
    m_queryRetrieveLimit = queryRetrieveLimit;
    return rc;
  }

  /**
   * Sets the query/retrieve model.
   *
   * @param qrModel the query/retrieve model
   * @return true - the value has been modified
   */
  public boolean setQrModel(String qrModel)
  {
    boolean rc = null == qrModel ? null != m_qrModel : !qrModel.equals(m_qrModel);
    m_qrModel = qrModel;
    return rc;
  }

  /**
   * Sets the query/retrieve level.
   *
   * @param qrLevel the query/retrieve level
   * @return true - the value has been modified
   */
  public boolean setQrLevel(String qrLevel)
  {
    boolean rc = null == qrLevel ? null != m_qrLevel : !qrLevel.equals(m_qrLevel);
    m_qrLevel = qrLevel;
    return rc;
  }

  /**
   * Sets the send timeout.
   *
   * @param sendTimeout the send timeout
   * @return true - the value has been modified
   */
  public boolean setSendTimeout(int sendTimeout)
  {
    boolean rc = sendTimeout != m_sendTimeout;
    m_sendTimeout = sendTimeout;
    return rc;
  }

  /**
   * Sets the receive timeout.
   *
   * @param receiveTimeout the receive timeout
   * @return true - the value has been modified
   */
  public boolean setReceiveTimeout(int receiveTimeout)
  {
    boolean rc = receiveTimeout != m_receiveTimeout;
    m_receiveTimeout = receiveTimeout;
    return rc;
  }

  /**
   * Sets the connection timeout.
   *
   * @param connectionTimeout the connection timeout
   * @return true - the value has been modified
   */
  public boolean setConnectionTimeout(int connectionTimeout)
  {
    boolean rc = connectionTimeout != m_connectionTimeout;
    m_connectionTimeout = connectionTimeout;
    return rc;
  }

  /**
   * Sets the wait timeout.
   *
   * @param waitTimeout the wait timeout
   * @return true - the value has been modified
   */
  public boolean setWaitTimeout(int waitTimeout)
  {
    boolean rc = waitTimeout != m_waitTimeout;
    m_waitTimeout = waitTimeout;
    return rc;
  }

  /**
   * Sets the sending updates value.
   *
   * @param sendingUpdates the sending updates value (in form of DC_XXX constants)
   * @return true - the value has been modified
   */
  public boolean setSendingUpdates(int sendingUpdates)
  {
    boolean rc = sendingUpdates != m_sendingUpdates;
    m_sendingUpdates = sendingUpdates;
    return rc;
  }

}
