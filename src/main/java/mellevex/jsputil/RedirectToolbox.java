/*
 * Chooses the device URL that a session should be redirected to for a study or an order, and
 * derives the origin of the calling page. A static initializer runs readConfig, which fills four
 * shared Properties tables from the target table and each device's local-IP file; getURL,
 * getClosestRedirectHostForStudy and isRedirectLocalByDefault read them. Host choice tries the
 * study's owner device, then its staged devices, and accepts a candidate when the self device is
 * db-only, or when the client IP is local to it, the study is not being forwarded there and no
 * down marker exists.
 */
package mellevex.jsputil;

import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class RedirectToolbox {

  protected final static boolean DEBUG = false;
  protected static Syslog m_logger = new Syslog ( "RedirectToolbox", 0, IMEnv.getEnv ( "LOG_FACILITY" ) );

  // Debug output is disabled.
  static protected void DEBUG ( String s ) {
  }

  static Properties configs = null;
  static Properties hosts = null;
  static Properties dbHosts = null;
  static Properties locals = null;
  static{readConfig();}

  /**
   * All four tables are replaced with fresh empty objects before they are filled, so repeated
   * calls rebuild the tables from scratch.
   */
  public static synchronized void readConfig(){
    try{
      configs = new Properties();
      hosts = new Properties();
      dbHosts = new Properties();
      locals = new Properties();

      // Only TYPE='C' rows are read.
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
              "select "+
              "ID, "+
              "HOST "+
              "from "+
              IMEnv.getEnv("TARGETTBL")+" "+
              "where "+
              "TYPE='C'");
      ResultSet rs = ps.executeQuery();

      while(rs.next()){

        String id = rs.getString("ID");
        String host = rs.getString("HOST");

        DEBUG( "readConfig: id=" + id + ", ip=" + host );

        // Both tables start from the database HOST; only hosts can later be overridden by a "#
        // Host:" line in the file.
        hosts.setProperty( id, "http://"+host );
        dbHosts.setProperty( id, "http://"+host );

        String content = Helper.readTextFile(IMEnv.getEnv("DICOM_VAR")+"/devices/"+id+"_localIPs.cfg");

        if (content!=null){
          configs.setProperty(id, content);
          for(StringTokenizer tk = new StringTokenizer(content, "\n"); tk.hasMoreTokens(); ){
            String line = tk.nextToken().trim();
            // The substring offsets equal the prefix lengths: "# Host: x" yields "x", and "#
            // ServerLocal: false" yields "false". When a prefix repeats, the last line wins.
            if (line.startsWith("# Host:")){
              String h = line.substring(7).trim();
              hosts.setProperty( id, h );
            }
            if (line.startsWith("# ServerLocal:")){
              String l = line.substring(14).trim();
              locals.setProperty( id, l );
            }
          }
        }
      }
    }catch (Throwable t){ DEBUG ( Helper.throwable2String(t)); }
  }

  public static String getThisHostEnc ( IMSession imSession ) {
    return Helper.URLEncode ( imSession.httpx_host );
  }

  public static String getReferringHost ( IMSession imSession )
    throws IMException,
           SQLException    {


    // Only parent sessions get an origin; every other session gets "".
    if( imSession.isParentSession ){

      // Sources in order: the RefererHost request parameter, then the Referer header, then the
      // lowercase header name.
      String referer = imSession.imRequest.getVal( "RefererHost" );
      if( referer == null ){
        referer = imSession.request.getHeader ( "Referer" );
      }
      if( referer == null ){
        referer = imSession.request.getHeader ( "referer" );
      }
      
      if ( null != referer ) {
        return referer.split("/")[0] + "//" + referer.split("/")[2];
      }else{
        // With no referer, the first TYPE='P' row gives the origin, and PROTOCOL "S" selects
        // https; with no row, the method falls through to "".
        PreparedStatement ps = IMEnv.getDB().prepareStatement(
          "select HOST, PROTOCOL from "+IMEnv.getEnv("TARGETTBL")+" where TYPE='P'"
        );
        ResultSet rs = ps.executeQuery();

        if( rs.next() ){
          String thisHostAddress = rs.getString( "HOST" );
          boolean isHttps = "S".equals( rs.getString( "PROTOCOL" ) );
          rs.close();
          return (isHttps ? "https://" : "http://") + thisHostAddress;
        }
        rs.close();
      }

    }


    return "";
  }

  public static boolean isDbOnly() throws IMException{
    return IMEnv.getDotcomConfig().getSelfDevice().isDbOnly();
  }

  public static String getRedirectForOrder( IMSession imSession, String orderId ){
    StoreState ss = new StoreState(orderId);
    // A load failure is ignored, so the order then has no owner and no staged devices.
    try{ss.load();}catch(Throwable t){}

    String ownerDevice = ss.getAttribute("OwnerDevice", null);
    // Order of choice: owner device, then a single staged device, then the reportsaving.cfg SaveOn
    // device if the dotcom configuration knows it, else the first staged device; with none, getURL
    // receives null and returns null.
    if (ownerDevice != null){
      return getURL( ownerDevice, imSession.regIP, null );
    }

    Set stagedDevices = ss.getStagedDevices();
    if (stagedDevices.size() == 1){
      return getURL( (String)(stagedDevices.iterator().next()), imSession.regIP, null );
    }else{
      String preferredDevice = IMEnv.getConfigProperty(IMEnv.getEnv("CONF")+"/"+"reportsaving.cfg", "SaveOn", null);
      if (preferredDevice != null){
        if (IMEnv.getDotcomConfig().getDevice(preferredDevice) != null){
          return getURL( preferredDevice, imSession.regIP, null );
        }
      }
    }
    return getURL( stagedDevices.isEmpty() ? null : (String)(stagedDevices.iterator().next()), imSession.regIP, null);
  }

  public static String getRedirectForStudy(IMSession s, String studyuid) throws IMException {
    // A null result means no redirect for a self device that is not db-only.
    if ( IMEnv.getDotcomConfig().getSelfDevice().isDbOnly() )
      return getClosestRedirectForStudy ( s, studyuid );
    // else
    return null;
  }

  public static String getClosestRedirectForStudy(IMSession s, String studyuid) throws IMException {
    return getURL(getClosestRedirectHostForStudy( s, studyuid ), s.regIP, studyuid);
  }


  public static String getClosestRedirectHostForStudy(IMSession s, String studyuid) throws IMException {
    return getClosestRedirectHostForStudy ( s, studyuid, IMEnv.getDotcomConfig().getSelfDevice().isDbOnly() );
  }

  public static boolean isDown ( String partnerID ) {
    // A device counts as down while a file named <id>.down exists in VAR.
    File downMarker = new File ( IMEnv.getEnv("VAR") + "/" + partnerID + ".down" );
    return downMarker.exists();
  }

  public static String getClosestRedirectHostForStudy(IMSession s, String studyuid, boolean dbOnly) throws IMException {
    // candidates: the OWNER device first, then the devices of the STAGED list
    StoreState ss = new StoreState(studyuid);
    ss.load();
    // A missing attribute becomes the string "NULL", which is then passed to isChild or skipped by
    // the staged check.
    String ownerDevice =  ss.getAttribute("OwnerDevice", "NULL");
    String stagedDevices = ss.getAttribute("StagedDevices", "NULL");

    DotcomDevice selfDevice = IMEnv.getDotcomConfig().getSelfDevice();

    if (selfDevice == null){
      throw new IMException("The dotcom configuration file does not contain information on current device");
    }

    //Redirection by OwnerDevice has a preference for local devices
    if (selfDevice.isChild(ownerDevice)){ //isOwnerRedirect
      if (dbOnly || (LocalIp.isLocalCore( s.regIP, configs.getProperty(ownerDevice) ) && !isStudyForwardingTo(studyuid, ownerDevice) && ! isDown ( ownerDevice ) ) ) {
      return ownerDevice;
      }
    }
    //Unless dbOnly, redirection by StagedDevice is only for local users
    if (!"NULL".equals(stagedDevices)){ // isStagedRedirect
      // The default StringTokenizer splits on whitespace; the first staged device that is a child
      // and passes the same test as the owner wins.
      for (StringTokenizer tk = new StringTokenizer(stagedDevices); tk.hasMoreTokens(); ){
        String device = tk.nextToken();
        if (selfDevice.isChild(device)){
          if (dbOnly || (LocalIp.isLocalCore( s.regIP, configs.getProperty(device) ) && !isStudyForwardingTo(studyuid, device) && ! isDown ( device ) ))  {
            return device;
          }
        }
      }
    }
    return null;
  }

  public static boolean isStudyForwardingTo(String sopInstId, String host){
    // The reference data may be at a plain path or a hashed path; an empty string marks a path as
    // absent, and when both are absent the answer is false.
    String filename = IMEnv.getEnv("REFCOUNT_VAR")+"/OBJECTFILE/"+ sopInstId;
    if (!(new File(filename)).exists()){
      filename = "";
    }
    String hashedFilename = IMEnv.getEnv("REFCOUNT_VAR")+"/OBJECTFILE/"+ DirHash.getHashed(sopInstId);
    if (!(new File(hashedFilename)).exists()){
      if (filename.length() == 0){
        Helper.DEBUG("RedirectionToolbox", "isStudyForwardingTo: Warning! Reference directory in OBJECTFILE not found!");
        return false;
      }else{
        hashedFilename = "";
      }
    }

    List<String> options = new ArrayList<>();
    options.add("grep");
    options.add("-r");
    options.add("-e");
    options.add("\"^REFERRER=\\\"forward_"+host+"\\\"\"");
    options.add("-e");
    options.add("\"^REFERRER=\\\"autoforward\\\"\"");
    if (filename.length() > 0){
      options.add(filename);
    }
    if (hashedFilename.length() > 0){
      options.add(hashedFilename);
    }

    RunCommandResult rcr = Helper.runCommandEx(options.toArray(new String[0]), null);
    // grep exits 0 on a match, 1 on no match and higher on error, so both a match and a failed
    // grep return true.
    if (rcr.getExitCode() > 1){
      Helper.DEBUG("RedirectionToolbox", "isStudyForwardingTo: Warning! Grepping failed ("+rcr.getExitCode()+"): "+rcr.getError());
    }
    return rcr.getExitCode() != 1;
  }

  public static String getURL(String deviceId, String regIP, String studyUid) {
    Helper.DEBUG("RedirectToolbox.getURL", "called with host="+deviceId+" regIP="+regIP+" study="+studyUid);

    if (deviceId == null){
      return null;
    }

    // A study UID adds the forwarding check; with a null UID, locality depends only on the client
    // IP.
    boolean isLocal = LocalIp.isLocalCore(regIP, configs.getProperty(deviceId)) && (studyUid == null || !isStudyForwardingTo(studyUid, deviceId));

    String URL = hosts.getProperty(deviceId);
    try{
      if (!isLocal && IMEnv.getDotcomConfig().getSelfDevice().isDbOnly() ){
      	URL = dbHosts.getProperty(deviceId);
      }
    } catch (IMException iex){
      Helper.DEBUG("RedirectToolbox.getURL", Helper.throwable2String(iex));
    }

    DEBUG( "getURL: host=" + deviceId + " URL=" + URL );
    if ( URL == null ) {
      DEBUG ( Helper.props2String ( hosts ) );
    }

    return URL;
  }

  public static boolean isRedirectLocalByDefault( IMSession s, String deviceId ) throws IMException{
    // A null device counts as local.
    if(deviceId == null) return true;
    if(isDbOnly()){
      return LocalIp.isLocalCore( s.regIP, configs.getProperty(deviceId) );
    } else {
      // Any value other than exactly "false", including a missing entry, counts as local.
      return !"false".equals( locals.getProperty( deviceId ) );
    }
  }


}
