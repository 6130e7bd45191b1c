package mellevex.imsession;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomConfigReader;
import mellevex.exception.IMException;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.IMPropsConfigReader;
import mellevex.util.IMPropsConfiguration;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Implements an environment object for IMSession.
 */
public class IMEnv {
    
    public static final String DEFAULT_USERS_TIMEOUT_MINUTES = "60";
    
    public static final String SECURE = "On"; // Authentication required
    
    public static final String AUTO = "Auto"; // Session starts at 1st access
    
    public static final String INSECURE = "Off";
    
    static Properties ENV = null;        //Properties read from setenv.prp

    // DataBase connection parameters
    private static int CONNECTIONCOUNT = 2;
    
    static {
        try {
            CONNECTIONCOUNT = Integer.parseInt(System.getProperty("MaxDBConnections", "2"));
        } catch(NumberFormatException e) {
            //NoOp
        }
    }
    
    static Connection[] IMDBS = new Connection[CONNECTIONCOUNT];
    private static int[] connectionCounters = new int[CONNECTIONCOUNT];
    
    static {
        for(int i = 0; i < CONNECTIONCOUNT; i++) {
            connectionCounters[i] = 0;
        }
    }
    
    private static int[] connectionQueueSizes = new int[CONNECTIONCOUNT];
    
    static {
        for(int i = 0; i < CONNECTIONCOUNT; i++) {
            connectionQueueSizes[i] = 0;
        }
    }
    
    private static int lastReturnedConnection = 0;
    
    private static final Integer[] MUTEXES = new Integer[CONNECTIONCOUNT];
    
    static {
        for(int i = 0; i < CONNECTIONCOUNT; i++) {
            MUTEXES[i] = new Integer(i);
        }
    }
    
    private static final String GBCMUTEX = "gbcmutex";
    
    static final int JDBC_CONNECTION_LIMT = -1;
    
    // Security Properties from security.rec
    static IMProperties secProp = new IMProperties();
    @Deprecated
    public static String secure = "Auto";
    @Deprecated
    public static String timeout = "60";
    
    //Syslog instance for logging
    static Syslog debugLogger = null;

    static DotcomConfigReader dotcomConfigReader;
    
    //Static Initializations
    static {
        try {
            readENV();// Get environment from setenv.prp
            
            try {
                for(int i = 0; i < CONNECTIONCOUNT; i++) {
                    createDBconnection(i);
                }
            } catch(Throwable t) {
                debugLog("IMEnv::INIT Initial creation of BD connections failed: "
                         + Helper.throwable2String(t));
            }
            
            readSecProp();    //reads security properties
            
            dotcomConfigReader = new DotcomConfigReader();
        } catch(Throwable t) {
            debugLog("IMEnv::INIT Initializing IMEnv failed: "
                     + Helper.throwable2String(t));
            throw new RuntimeException(Helper.throwable2String(t));
        }
    }

    // Frequently used files
    public static final String TASKD_RC = getEnv("TASKD_RC");
    public static final String ARCHIVE_CONF
        = getEnv("ARCHIVE_VAR") + "/archive.cfg";
    public static final String GUI_CONF = getEnv("CONF") + "/gui.conf";
    public static final String SITE_CONF = getEnv("CONF") + "/site.conf";
    public static final String SECURITY_REC = getEnv("CONF") + "/security.rec";
    
    // Common configuration map
    static Map<String, IMPropsConfigReader> COMMONCONFIGMAP
                = Collections.synchronizedMap(
                                    new HashMap<String, IMPropsConfigReader>());
    
    /*----------------------------------------------------------------*/
    
    public static int getConnectionCount() {
        return CONNECTIONCOUNT;
    }
    
    static synchronized boolean needReconnectJDBC(int connectionNo) {
        // Tells if the JDBC connection should be recreated; always false.
        return false;
    } 
    
    /**
     * Returns commonly used IMProperties by class name and its extension form.
     * (It is recommended to use IMPropsConfigReader instead for configuration
     * property files)
     * @param configName configuration name. Must be the same as configuration
     *                   file name with ".prp" extension. e.g.) a.prp -> 'a'
     * @return IMProperties config
     */
    public static IMProperties getConfigProperties(String configName) {
        if(!COMMONCONFIGMAP.containsKey(configName)) {
            COMMONCONFIGMAP.put(configName,
                                new IMPropsConfigReader(configName));
        }
        
        IMPropsConfigReader configReader = COMMONCONFIGMAP.get(configName);
        configReader.checkAndLoad();
        
        return ((IMPropsConfiguration)configReader.getConfiguration())
                    .getProperties();
    }
    
    /**
     * Returns commonly used IMProperties by class name and its extension form.
     * (It is recommended to use IMPropsConfigReader instead for configuration
     * property files)
     * @param configName configuration name. Must be the same as configuration
     *                   file name with ".prp" extension.
     * @param extensionName configuration's unique name.
     * @return IMProperties config
     */
    public static IMProperties getConfigProperties(String configName,
                                                   String extensionName) {
        String configKey = configName + " & " + extensionName;
        if(!COMMONCONFIGMAP.containsKey(configKey)) {
            COMMONCONFIGMAP.put(configKey,
                                new IMPropsConfigReader(configName,
                                                        extensionName));
        }
        
        IMPropsConfigReader configReader = COMMONCONFIGMAP.get(configKey);
        configReader.checkAndLoad();
        
        return ((IMPropsConfiguration)configReader.getConfiguration())
                    .getProperties();
    }
    
    
    /**
     * Returns commonly used IMProperties by class name and its extension form.
     * @param classSignatureArray classSignatureArray[0] configName.
     *                            classSignatureArray[1] extensionName
     * @return IMProperties config
     */
    public static IMProperties getConfigProperties(
                                               String[] classSignatureArray) {
        if(classSignatureArray.length < 2) {
            return getConfigProperties(classSignatureArray[0]);
        } else {
            return getConfigProperties(classSignatureArray[0],
                                       classSignatureArray[1]);
        }
    }
    
    /**
     * Returns prefix of config file - varies by the environment.
     * All config file names will have the same prefix.
     * That's how mellevex tells between the configs for regular mellevex and
     * Misys mellevex.
     * @return prefix of config file name.
     */
    public static String getCompPrefix() {
        String prefix = getEnv("COMP_PREF");
        
        if(prefix == null || prefix.length() == 0) {
            if(DicomSrvToolbox.getProductType().equals("Misys IM")) {
                prefix = ".misys";
            } else {
                prefix = "";
            }
        }
        
        return prefix;
    }
    
    /**
     * Returns value of specified property and configuration.
     * @param configName specified configuration. (It is recommended to use
     *                   IMPropsConfigReader instead for configuration property
     *                   files)
     * @param property specified property.
     * @param defaultValue default property value.
     * @return specified property value.
     */
    public static String getConfigProperty(String configName,
                                           String property,
                                           String defaultValue) {
        return getConfigProperties(configName).getProperty(property,
                                                           defaultValue);
    }
    
    
    /**
     * Returns value of specified property and configuration.
     * @param classSignatureArray an array of signature of a class that uses
     *                            IMPropertiesConfiguration instead of IMProps.
     *              classSignatureArray[0] configName.
     *              classSignatureArray[1] extensionName
     * @param property specified property.
     * @param defaultValue default property value.
     * @return specified property value.
     */
    public static String getConfigProperty(String[] classSignatureArray,
                                           String property,
                                           String defaultValue) {
        return getConfigProperties(classSignatureArray)
                                 .getProperty(property, defaultValue);
    }
    
    
    /**
     * Returns value of specified property and configuration.
     * @param configName specified configuration. (It is recommended to use
     *                   IMPropsConfigReader instead for configuration
     *                   property files)
     * @param property specified property.
     * @return specified property value.
     */
    public static String getConfigProperty(String configName,
                                           String property) {
        return getConfigProperty(configName, property, null);
    }
    
    
    /**
     * Returns value of specified property and configuration.
     * @param classSignatureArray an array of signature of a class that uses
     *                            IMPropertiesConfiguration instead of IMProps.
     *              classSignatureArray[0] configName.
     *              classSignatureArray[1] extensionName
     * @param property specified property.
     * @return specified property value.
     */
    public static String getConfigProperty(String[] classSignatureArray,
                                           String property) {
        return getConfigProperties(classSignatureArray)
                                     .getProperty(property, null);
    }
    
    
    /**
     * Reads ENV from file setenv.prp
     */
    public static void readENV() throws IMException {
        try {
            ENV = new Properties();
            FileInputStream fis = new FileInputStream(
              System.getProperty("user.home") + "/etc/setenv.prp");
            ENV.load(fis);
            fis.close();
            
            File ldapFile = new File(ENV.getProperty("CONF") + "/ldap.cfg");
            if(!ldapFile.exists()) {
                return;
            }
            fis = new FileInputStream(ldapFile);
            ENV.load(fis);
            fis.close();
        } catch(IOException ioe) {
            throw new IMException("Error loading Environment variables.");
        }
    }
    
    
    /**
     * Returns ENV the Environment that was read.
     */
    public static Properties getENV() {
        return ENV;
    }
    
    
    /**
     * Returns a named parameter from ENV.
     */
    public static String getEnv(String variable) {
        return ENV.getProperty(variable);
    }
    
    
    /**
     * Reads secProp from file security.rec
     */
    @Deprecated
    public static void readSecProp() {
        secProp.recRead(ENV.getProperty("CONF") + "/security.rec");
        secure = secProp.getProperty("optSecure", "Off");
        timeout = secProp.getProperty("optTimeout", "60");
    }
    
    /**
     * This command will eliminate possibility to change security properies!
     * All resource should be manaded via IMPropsConfiguration.
     * It is not synchronized at this moment!!!
     * @return Properties read from security.rec
     */
    @Deprecated
    public static Properties getSecurityProperties() {
        return secProp;
    }
    
    
    /**
     * Returns a named parameter from secProp.
     */
    @Deprecated
    public static String getSecProp(String variable) {
        return secProp.getProperty(variable);
    }
    
    
    /*-----------------------------------------------------------------*/
    
    private static synchronized void alterQueueSize(int connNo,
                                                    boolean increase) {
        if(increase) {
            connectionQueueSizes[connNo]++;
        } else {
            connectionQueueSizes[connNo]--;
        }
    }
    
    // Picks the next idle connection (or the one with the shortest queue)
    // in round-robin order and makes sure it is usable.
    private static int getBestConnection() throws SQLException {
        int bestConnection = -1;
        
        synchronized(GBCMUTEX) {
            bestConnection = (lastReturnedConnection + 1) % CONNECTIONCOUNT;
            
            int queueLen = connectionQueueSizes[bestConnection];
            for(int i = 0; i < CONNECTIONCOUNT; i++) {
                int n = (i + lastReturnedConnection + 1) % CONNECTIONCOUNT;
                if(connectionQueueSizes[n] == 0) {
                    lastReturnedConnection = n;
                    bestConnection = n;
                    break;
                } else if(connectionQueueSizes[n] < queueLen) {
                    queueLen = connectionQueueSizes[n];
                    bestConnection = n;
                }
            }
            lastReturnedConnection = bestConnection;
            
            alterQueueSize(bestConnection, true);
        }
        try {
            synchronized(MUTEXES[bestConnection]) {
                if(!hasIMDBconnection(bestConnection)) {
                    createDBconnection(bestConnection);
                }
            }
        } catch(SQLException sqle) {
            throw sqle;
        } finally {
            alterQueueSize(bestConnection, false);
        }
        
        return bestConnection;
    }
    
    @Deprecated
    public static Connection getIMDB() throws IMException {
        try {
            return getDB();
        } catch(SQLException sqle) {
            throw new IMException(
              "Error connecting to SQL server. Try later...");
        }
    }
    
    public static Connection getDB() throws SQLException {
        int connNo = getBestConnection();
        return IMDBS[connNo];
    }
    
    static boolean hasIMDBconnection(int connNo) {
        if(IMDBS[connNo] == null) {
            return false;
        }
        try {
            if(IMDBS[connNo].isClosed()) {
                return false;
            }
            if(needReconnectJDBC(connNo)) {
                return false;
            }
            Statement slct = IMDBS[connNo].createStatement();
            ResultSet rslt = slct.executeQuery("select 1");
            rslt.close();
            slct.close();
            return true;
        } catch(Throwable t) {
            return false;
        }
    }
        
    private static void createDBconnection(int connNo) throws SQLException {
      try {
        String host
            = ENV.getProperty("MYSQL_HOST", "localhost")
                     + ":" + ENV.getProperty("MYSQL_TCP_PORT");
        
        // Standard JDBC properties go as query in URL
        String url
            = "jdbc:mysql://" + host + "/imagemedical?dontTrackOpenResources=true";
        Class.forName(ENV.getProperty("MYSQL_JDBC_DRIVER")).newInstance();
            
        IMDBS[connNo] = DriverManager.getConnection(url,
                                                    ENV.getProperty("USER"),
                                                    null);
       } catch (SQLException e) {
           // Rethrow SQL-Exception as is.
           throw e;
       } catch (Throwable t) {
           throw new SQLException("No Environment for SQL connection!");
       }
    }
    
    
    
    /**
     * Writes message msg to debug logger
     */
    public static void debugLog(String msg) {
        if(debugLogger == null) {
            debugLogger = new Syslog("jsplogger",
                                     0,
                                     IMEnv.getEnv("LOG_FACILITY"));
        }
        debugLogger.syslog(7, msg);
    }

    public static DotcomConfig getDotcomConfig() {
        dotcomConfigReader.checkAndLoad();
        return (DotcomConfig)dotcomConfigReader.getConfiguration();
    }
}
