/*
 * Applies field edits to one study, either locally or by forwarding them to a proxy host's
 * savechanges.jsp. Edits arrive as HTTP request fields or as "s(...)"/"h(...)" tag properties. The
 * parsers run addMod and addChangeProperties on each field, and these append to one shared
 * Properties under keys such as MOD, MERGE_CFG, UPDATE_Dcstudy, UPDATE_Dcobject, DISPLAY and LOG.
 * The local path checks the DontEdit state and the study lock, then updates the object and study
 * tables and launches processedit.sh. After that it starts a sync task and releases the lock. The
 * edit mode chosen in the constructor adds a -H/-S script flag or a cEditMode parameter.
 */
package mellevex.dcprocessing;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.MultipartRequest;
import mellevex.util.Proxy;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * One instance serves one study. The public edit and createOrder methods choose the local or
 * proxied path for each call.
 */
public class EditStudy {

  /**
   * Study UID bound to STYIUID in both UPDATE statements, passed to the script after -s and used
   * for the proxy lookup. When it is null, the lock name becomes "r_neworder" and the lock check
   * is skipped.
   */
  String m_study;
  Syslog m_logger;
  /**
   * Holds one of the EDIT_MODE_* values. Hard adds -H and soft adds -S to the script call, and
   * each sets cEditMode in proxied posts. Default adds neither.
   */
  int m_editMode;

  protected static final boolean DEBUG = false;

  /**
   * Used only by debug(), which does nothing while DEBUG is false.
   */
  protected static Syslog D_logger = new Syslog( "EditStudy", 0, IMEnv.getEnv( "LOG_FACILITY" ) );


  /**
   * Writes at syslog priority 7 only when DEBUG is true, so with the current constant every call
   * returns at once.
   */
  protected void debug( String msg ) {
    if ( !DEBUG ) return;

    D_logger.syslog( 7, msg );

    }


  /**
   * Edit modes as they reach the script and proxy. Only SOFT and HARD change the command line or
   * the post data.
   */
  public static final int EDIT_MODE_DEFAULT = 0;
  public static final int EDIT_MODE_SOFT    = 1;
  public static final int EDIT_MODE_HARD    = 2;

  /**
   * Operational messages go to the LOG_OPER_FACILITY logger, while D_logger uses LOG_FACILITY.
   */
  public EditStudy( String study ) {
    m_study = study;
    m_logger = new Syslog( "EditStudy", 0, IMEnv.getEnv( "LOG_OPER_FACILITY" ) );
    m_editMode = EDIT_MODE_DEFAULT;
    }

  public EditStudy( String study, Syslog logger ) {
    m_study = study;
    m_logger = logger;
    m_editMode = EDIT_MODE_DEFAULT;
    }

  /**
   * Any value outside the mode range falls back to default, so for example 5 or -1 both become
   * EDIT_MODE_DEFAULT.
   */
  public EditStudy( String study, Syslog logger, int editMode ) {
    m_study = study;
    m_logger = logger;
    //Valid interval: [0,2]
    m_editMode = ( editMode > EDIT_MODE_HARD || editMode < EDIT_MODE_DEFAULT ) ? EDIT_MODE_DEFAULT : editMode;
    }

  /**
   * Appends one field to the merge config and the mod text in props. A missing or empty mod flag
   * counts as "A", and a soft edit forces "R". Flag "R" writes "<tag> S" to MERGE_CFG and every
   * other flag writes "<tag> H". For example, a hard edit of a field with flag "A" adds "PANM
   * H\n".
   */
  private void addMod( String tag, String val, IMFieldManager man, Properties props, boolean soft ) {
    m_logger.syslog( 7, "AddMod " + tag + " := [" + val + "] [isSoft = " + soft + "]" );

    String modFlag = man.getModFlag( tag );

    if ( modFlag == null || "".equals( modFlag ) )
      modFlag = "A";

    m_logger.syslog( 7, "ModFlag " + tag + " := [" + modFlag + "]" );

    // Flag "N" is tested before the soft override, so such a field is left out of MOD and
    // MERGE_CFG even for soft edits.
    if ( "N".equals( modFlag ) )
      return;

    if ( soft )
      modFlag = "R";

    // Reading with an empty default lets the first field start both accumulators from nothing.
    String cfg = props.getProperty( "MERGE_CFG", "" );
    String mod = props.getProperty( "MOD", "" );

    String newCfg = cfg + tag + " " + ( "R".equals( modFlag ) ? "S" : "H" ) + "\n";
    String newMod = mod + man.createModFileEntry( tag, val );

    m_logger.syslog( 7, "SetMod := [" + newMod + "] [" + newCfg + "]" );

    props.setProperty( "MERGE_CFG", newCfg );
    props.setProperty( "MOD", newMod );
    }

  /**
   * Reads prefix + "(" + DICOM tag + ")" from props. A composite tag such as "A_B" is split on "_"
   * and the parts are joined with "_": values x and y give "x_y", and two missing parts give "__"
   * then "_" and finally "". A null DICOM tag throws inside the try, and the catch returns "".
   */
  private String getValue( IMProperties props, String tag, IMFieldManager man, String prefix ) {

    String value = "";

    String dicomTag = man.getDicomTag( tag );

    try {
      if ( dicomTag.indexOf( "_" ) == -1 ) {
        value = props.getProperty( prefix + "(" + dicomTag + ")" , "" );
        }
      else {
        StringTokenizer st = new StringTokenizer( dicomTag, "_" );
        while ( st.hasMoreTokens() ) {
          String token = st.nextToken();
          value += "_" + props.getProperty( prefix + "(" + token + ")" , "" );
          }
        if ( !"".equals( value ) )
          value = value.substring( 1 );
        if ( "_".equals( value ) )
          value = "";
        }
      }
    catch ( Throwable thr ) {}

    return value;
    }

  /**
   * Records one changed field in props. It adds SET clauses, each with a leading comma, to the
   * study or object update list according to the tables that hold the tag, and appends display
   * HTML and a log entry. Tags that no table holds are dropped before any display or log text is
   * added.
   */
  private void addChangeProperties( String tag, String value, IMFieldManager man, Properties props, IMSession session ) {

    String display        = props.getProperty( "DISPLAY", "" );
    String log            = props.getProperty( "LOG", "" );
    String updateStudy    = props.getProperty( "UPDATE_Dcstudy", "" );
    String updateObject   = props.getProperty( "UPDATE_Dcobject", "" );

    // MODA is handled as MODY for table lookup, update clause, display and the LOG_MODALITY
    // setting.
    if ( "MODA".equals( tag ) )
      tag = "MODY";

    Set s = man.getTableNames( tag );

    if ( s.isEmpty() )
      return;

    String up = man.createUpdateClause( tag, value );

    m_logger.syslog( 7, "UPDATE " + tag + "[" + value + "] = [" + up + "]" );

    // A null or empty clause leaves both update lists unchanged, but the field still appears in
    // DISPLAY and LOG.
    if ( up != null && !"".equals( up ) ) {
      if ( s.contains( "Dcstudy" ) )
        updateStudy += "," + up;
      if ( s.contains( "Dcobject" ) )
        updateObject += "," + up;
      }

    display += man.getHeaderName( tag ) + " := " + man.display( value, tag, null, null, session ) + "<BR>";
    log += man.getHeaderName( tag ) + ":=\"" + man.display( value, tag, null, null, session ) + "\" ";

    // SYDT and SCHD also add a DATE clause to the study update, whatever tables the tag itself
    // maps to.
    if ( "SYDT".equals( tag ) )
      updateStudy += "," + man.createUpdateClause( "DATE", value );
    else if ( "SCHD".equals( tag ) )
      updateStudy += "," + man.createUpdateClause( "DATE", value );

    // Spaces become underscores in the log copies so the value stays one token in the
    // space-separated syslog line that log() writes.
    if ( "PANM".equals( tag ) && !"".equals( value ) ) {
      props.setProperty( "PATIENT", value );
      props.setProperty( "LOG_PATIENT", Helper.replace( value, " ", "_" ) );
      }

    if ( "MODY".equals( tag ) && !"".equals( value ) ) {
      props.setProperty( "LOG_MODALITY", Helper.replace( value, " ", "_" ) );
      }

    props.setProperty( "UPDATE_Dcstudy", updateStudy );
    props.setProperty( "UPDATE_Dcobject", updateObject );
    props.setProperty( "DISPLAY", display );
    props.setProperty( "LOG", log );
    }

  /**
   * Copies every property of src into target and overwrites existing keys, so caller-supplied
   * values replace computed ones such as MOD. A null src does nothing, and any failure during the
   * copy is ignored.
   */
  private void copyPropertyValues( Properties src, Properties target ) {
    if ( src == null ) return;
    try {
      for ( Enumeration e = src.propertyNames(); e.hasMoreElements(); ) {
        String name = (String)e.nextElement();
        target.setProperty( name, src.getProperty( name ) );
        }
      }
    catch ( Throwable thr ) {}
    }

  /**
   * Builds edit properties from "s"/"h" tag values for every field the manager lists. A non-empty
   * soft value takes priority over the hard value, and a field with neither is skipped. Returns
   * null when the manager has no field list.
   */
  private Properties parseTagProperties( IMProperties props, IMFieldManager man, Properties tagProps, IMSession session ) {

    Properties ret = new Properties();

    String fields[] = man.getFields();

    if ( fields == null ) return null;

    for ( int i = 0; i < fields.length; i++ ) {

      String softVal = getValue( props, fields[ i ], man, "s" );
      String hardVal = getValue( props, fields[ i ], man, "h" );

      if ( softVal != null && !"".equals( softVal ) ) {
        addMod( fields[ i ], softVal, man, ret, true );
        addChangeProperties( fields[ i ], softVal, man, ret, session );
        }
      else if ( hardVal != null && !"".equals( hardVal) ) {
        addMod( fields[ i ], hardVal, man, ret, false );
        addChangeProperties( fields[ i ], hardVal, man, ret, session );
        }
      }
    // Runs after field parsing, so tagProps entries override the accumulated keys.
    copyPropertyValues( tagProps, ret );
    return ret;
    }

  /**
   * Converts each named request field. A null result means the field was not submitted and is
   * skipped. One cSoftEdit=true request parameter makes every field soft.
   */
  public Properties parseRequest( IMSession session, String fields[], IMFieldManager man, Properties props ) throws IMException {

    Properties ret = new Properties();

    boolean soft = "true".equals( session.request.getParameter( "cSoftEdit" ) );

    boolean httpIfaceMode = false;

    if ( session.sessionVariables != null )
        httpIfaceMode = "true".equals( session.sessionVariables.getProperty( "httpIface", "false") );
    

    String error = "";
    for ( int i = 0; i < fields.length; i++ ) {
      String val = null;
      try {
        val = man.convertInputField( session.request, fields[ i ] );
        // In httpIface mode a field the manager does not convert is converted again with the
        // generic type for "".
        if ( httpIfaceMode && val == null ) {
          val = IMType.getTypeFor("").convertInputField( session.request, fields[ i ] );
          }
        }
      catch ( IMException ime ) {
        // Conversion errors are collected under each field's header name so that the remaining
        // fields are still processed. One IMException with all the messages is thrown at the end,
        // and the parsed properties are discarded.
        error += man.getHeaderName( fields[ i ] ) + ":\n" + ime.getMessage() + "\n";
        }
      if ( val != null ) {
        addMod( fields[ i ], val, man, ret, soft );
        addChangeProperties( fields[ i ], val, man, ret, session );
        }
      }
    copyPropertyValues( props, ret );
    if ( !"".equals( error ) )
      throw new IMException( error );

    return ret;
    }

  /**
   * Applies parsed properties locally in a fixed order: editability check, lock check, object
   * table update, study table update, script launch, sync task and then unlock. Each failure
   * returns null before the unlock step, so on those paths the lock is not released here.
   */
  private Properties edit( Properties props, IMFieldManager man, Properties p, IMSession session, String modfile ) {

    m_logger.syslog( 7, "EDIT :: " + m_study );

    boolean unlock = true;
    // The lock is released at the end unless the session variable unlock is exactly "false".
    if ( session.sessionVariables != null )
      unlock = !"false".equals( session.sessionVariables.getProperty( "unlock" ) );

    try {
      StoreState storeState = new StoreState( m_study );
      storeState.load();
      // Returns null for studies marked DontEdit. Errors while loading the store state are ignored
      // and the edit goes on.
      if ( "yes".equals( storeState.getAttribute( "DontEdit") ) ) {
        debug( "Study is not editable!" );
        return null;
        }
      }
    catch ( Throwable thr ) {  /* Nothing to do */ }

    String lockName = m_study == null ? "r_neworder" : "r_" + m_study;
    IMLock lock = new IMLock( lockName, session );

    // The lock is only checked for an existing study. On failure, p receives IMLock=FAILED and the
    // holder's lock info so the caller can report it.
    if ( m_study != null && !lock.checkLock() ) {
        p.setProperty( "IMLock", "FAILED" );
        lock.getLockInfo( p );
        debug( "The study is not locked!" );
        return null;
        }

    String updateObject  	= props.getProperty( "UPDATE_Dcobject", "" );
    String updateStudy   	= props.getProperty( "UPDATE_Dcstudy", "" );
    String mod           	= props.getProperty( "MOD", "" );
    // Read without a default, so a missing MERGE_CFG stays null and no -c file is written.
    String mergeCFG      	= props.getProperty( "MERGE_CFG" );

    m_logger.syslog( 7, "Updates :: " + updateObject + " | " + updateStudy );
    m_logger.syslog( 7, "Mod :: " + mod );
    m_logger.syslog( 7, "Mergecfg :: " + mergeCFG );

    boolean ok = true;

    if ( !"".equals( updateObject ) ) {
      ok = false;
      try {
        // substring(1) drops the leading comma that addChangeProperties put before the first
        // clause, so ",A=1,B=2" becomes "A=1,B=2". Only the study UID is bound as a parameter.
        String cmd = updateObject.substring( 1 );
        String table = IMEnv.getEnv( "OBJECTTBL" );
        String q = "update " + table + " set " + cmd + " where STYIUID=?";

        m_logger.syslog( 7, "Update OBJECT query: " + q );

        PreparedStatement ps = IMEnv.getDB().prepareStatement( q );
        ps.setString( 1, m_study );
        ps.executeUpdate();
        ok = true;
        }
      catch ( Throwable thr ) {}
      m_logger.syslog( 7, "edit::OK1 :" + ok );
      if ( !ok ) return null;
      }


    // Runs only after the object update succeeded, because a failed object update has already
    // returned null.
    if ( !"".equals( updateStudy ) ) {
      ok = false;
      try {
        String cmd = updateStudy.substring( 1 );
        String table = IMEnv.getEnv( "STUDYTBL" );
        String q = "update " + table + " set " + cmd + " where STYIUID=?";

        m_logger.syslog( 7, "Update STUDY query: " + q );

        PreparedStatement ps = IMEnv.getDB().prepareStatement( q );
        ps.setString( 1, m_study );
        ps.executeUpdate();
        ok = true;
        }
      catch ( Throwable thr ) {
        m_logger.syslog( 7, Helper.toString( thr ) );
        }
      m_logger.syslog( 7, "edit::OK2 :" + ok );
      if ( !ok ) return null;
      }

    // The script runs when there is mod text or a caller-supplied mod file, even if there is no
    // MERGE_CFG.
    if ( !"".equals( mod ) || modfile != null ) {
      ok = false;
      try {
        String modfileName = null;
        String mergeCFGFileName = null;

        if ( mergeCFG != null ) {
          // Millisecond time plus a counter keeps temp names apart for concurrent edits.
          mergeCFGFileName = IMEnv.getEnv( "TMP" ) + "/editcfg." + System.currentTimeMillis() + "." + Helper.getCounter();
          Helper.writeTextFile( mergeCFGFileName, mergeCFG );
          }

        if ( !"".equals( mod ) ) {
          modfileName = IMEnv.getEnv( "TMP" ) + "/editmod." + System.currentTimeMillis() + "." + Helper.getCounter();
          Helper.writeTextFileISO( modfileName, mod );
          }

        // Seven fixed slots hold the script path, -u, regID, -s, study, -n and -r. Each optional
        // file pair adds 2 and a non-default mode adds 1. For example, config, mod text and hard
        // mode give 7+2+2+1 = 12, which fills the array exactly.
        int paramSize = 7;

        if ( mergeCFGFileName != null ) paramSize += 2;
        if ( modfileName != null ) paramSize += 2;
        if ( modfile != null )  paramSize += 2;
        if ( m_editMode != EDIT_MODE_DEFAULT ) paramSize++;

        String param[] = new String[ paramSize ];
        String envs[] = new String[ 1 ];

        int ps = 0;

        param[ps++] = IMEnv.getEnv( "IFACE_HOME" ) + "/processedit.sh";
        if ( mergeCFGFileName != null ) {
          param[ps++] = "-c";
          param[ps++] = mergeCFGFileName;
          }

        if ( modfileName != null ) {
          param[ps++] = "-f";
          param[ps++] = modfileName;
          }

        param[ps++] = "-u";
        param[ps++] = session.regID;
        param[ps++] = "-s";
        param[ps++] = m_study;
        param[ps++] = "-n";
        param[ps++] = "-r";
	
	if ( modfile != null ) {
	  param[ps++] = "-m";
	  param[ps++] = modfile;
	  }
        //Hard or soft mode
        if ( m_editMode == EDIT_MODE_HARD )
            param[ps++] = "-H";
        else if ( m_editMode == EDIT_MODE_SOFT )
            param[ps++] = "-S";

        // The child process gets only HOME as its environment.
        envs[0] = "HOME=" + IMEnv.getEnv("HOME");

        String paramStr = "";
        for ( int i = 0; i < param.length; i++ ) paramStr += param[i] + " ";

        m_logger.syslog( 7, paramStr );

        // exec starts the script without waiting, so ok means the launch succeeded and not that
        // the edit finished. The temp files are left for the script.
        Runtime.getRuntime().exec( param, envs );

        ok = true;
        }
       catch ( Throwable thr ) {
         m_logger.syslog( 7, "EXCEPTION " + thr.toString() );
	 }
       }

    m_logger.syslog( 7, "edit::start sync task" );

    // The sync task starts before ok is checked, so it also runs when the launch failed.
    StudySynchronizer.startTask( m_study, false );

    m_logger.syslog( 7, "edit::OK3 :" + ok );

    if ( !ok ) return null;

    if ( unlock ) {
      lock.unlock();
      }

    return props;
    }

  /**
   * Creates a new order from MOD only: it writes the mod text to a temp file and runs
   * processedit.sh with -o through Helper.runCommand. There is no lock check, no SQL and no sync.
   * Returns null when MOD is empty or any step throws.
   */
  private Properties createOrder( Properties props, IMFieldManager man, Properties tagProps, IMSession session ) {

    m_logger.syslog( 7, "CreateOrder :: " + m_study );

    String mod = props.getProperty( "MOD", "" );

    m_logger.syslog( 7, "Mod :: " + mod );

    if ( "".equals( mod ) ) return null;

    boolean ok = false;

    try {
      String modfileName = IMEnv.getEnv( "TMP" ) + "/editmod." + System.currentTimeMillis() + "." + Helper.getCounter();

      Helper.writeTextFile( modfileName, mod );

      String param[] = new String[ 6 ];
      String envs[]  = new String[ 1 ];

      param[0] = IMEnv.getEnv( "IFACE_HOME" ) + "/processedit.sh";
      param[1] = "-f";
      param[2] = modfileName;
      param[3] = "-u";
      param[4] = session.regID;
      param[5] = "-o";

      envs[0] = "HOME=" + IMEnv.getEnv("HOME");

      Helper.runCommand( param, envs );
      Helper.writeTextFile( modfileName, null );
      ok = true;
      }
    catch ( Throwable thr ) {
      m_logger.syslog( 7, "EXCEPTION " + thr.toString() );
      }

    m_logger.syslog( 7, "CreateOrder::OK :" + ok );

    if ( !ok ) return null;

    return props;
    }

  /**
   * Writes one priority-6 syslog line for the edit. multi selects "merge" or "edit" as the type.
   * The dash columns keep the fixed field layout, and extraMsg is placed before the accumulated
   * LOG text.
   */
  private void log( Properties props, boolean multi, String uid, String extraMsg ) {

    String patient   = "-";
    String modality  = "-";
    String log       = "";

    if ( extraMsg != null )
      log = extraMsg;

    String study = m_study.replace( ' ', '_' );

    String type = multi ? "merge" : "edit";

    // props can be null when the edit failed, and the caught exception then keeps the "-"
    // defaults.
    try {
      patient  = props.getProperty( "LOG_PATIENT", "-" );
      modality = props.getProperty( "LOG_MODALITY", "-" );
      log += props.getProperty( "LOG", "" );
      }
    catch ( Throwable thr ) {}

    // URL-encoding keeps the log text as a single space-free token.
    log = "".equals( log ) ? "-" : Helper.URLEncode( log );

    m_logger.syslog( 6, "INFO STUDY " + type + " " + uid + " - " + study + " " + patient + " " + modality + " - - - - - - " + log + " -" );
    }

  /**
   * Rebuilds the edit request for the proxy host. It sends the study, edit mode, unlock and
   * httpIface flags, the field list joined by newlines as cEditFields, and every incoming request
   * parameter except cEditFields.
   */
  private String createPostData( IMSession session, String fields[] ) {

    String ret = "study=" + Helper.URLEncode( m_study );
    
    if ( m_editMode == EDIT_MODE_SOFT ) ret += "&cEditMode=Soft";
    else if ( m_editMode == EDIT_MODE_HARD ) ret += "&cEditMode=Hard";
    
    if (session.sessionVariables != null) {
      String unlock = session.sessionVariables.getProperty( "unlock" );
      if ( unlock != null )
        ret += "&unlock=" + unlock;
      if ( "true".equals( session.sessionVariables.getProperty("httpIface", "false")))
        ret += "&httpIface=true";
      }

    String fieldsStr = "";

    try {
      // A null field array throws inside the try, which leaves fieldsStr empty, so cEditFields is
      // not sent.
      for ( int i = 0; i < fields.length; i++ ) fieldsStr += '\n' + fields[i];
      }
    catch ( Throwable thr ) {}

    if ( !"".equals( fieldsStr ) ) {
      fieldsStr = fieldsStr.substring( 1 );
      ret += "&cEditFields=" + Helper.URLEncode( fieldsStr );
      }
    // Add SoftEdit input if any
    String softEdit = session.request.getParameter("cSoftEdit");
    if ( null != softEdit ) ret += "&cSoftEdit=" + Helper.URLEncode( softEdit );
    // Add other input fields
    for ( Enumeration e = session.request.getParameterNames(); e.hasMoreElements(); ) {
        String inputParamName = (String) e.nextElement();
        String inputParamValues[] = session.request.getParameterValues(inputParamName);
        if ( inputParamValues != null && !"cEditFields".equals(inputParamName) ) {
            for ( int i=0; i<inputParamValues.length; i++ ) {
                ret += '&' + inputParamName + "=" + Helper.URLEncode( inputParamValues[i] );
                }
            }
    }

    if ( "".equals( ret ) ) return null;
    
    return ret;
    }

  /**
   * Form-encodes a merge request in which each property goes out as tag_<name>. Only the values
   * are URL-encoded.
   */
  private String createPostData( Properties props, String extraMsg ) {

    String ret = "cMode=merge&study=" + Helper.URLEncode( m_study );

    if ( m_editMode == EDIT_MODE_SOFT ) ret += "&cEditMode=Soft";
    else if ( m_editMode == EDIT_MODE_HARD ) ret += "&cEditMode=Hard";
    
    if ( extraMsg != null ) ret += "&cExtraMsg=" + Helper.URLEncode( extraMsg );

    for ( Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {

      String name  = (String)e.nextElement();
      String value = props.getProperty( name );

      if ( value == null ) continue;

      ret += '&' + "tag_" + name + "=" + Helper.URLEncode( value );
      }

    return ret;
    }

  /**
   * Multipart form of the merge post. The mod file is the only part added with flag 1, and every
   * other parameter uses 0.
   */
  private MultipartRequest createMultipartPostData( Properties props, String extraMsg, String modFile ) {
    MultipartRequest multipartRequest = new MultipartRequest();

    multipartRequest.addParam( "cMode", "merge", 0 );
    multipartRequest.addParam( "study", m_study, 0 );
    
    if ( m_editMode == EDIT_MODE_SOFT ) multipartRequest.addParam("cEditMode", "Soft", 0 );
    else if ( m_editMode == EDIT_MODE_HARD ) multipartRequest.addParam("cEditMode", "Hard", 0 );
    
    if ( extraMsg != null ) multipartRequest.addParam( "cExtraMsg", extraMsg, 0 );

    if ( modFile != null ) multipartRequest.addParam( "cMModFile", modFile, 1 );

    for ( Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {

      String name  = (String)e.nextElement();
      String value = props.getProperty( name );

      if ( value == null ) continue;

      multipartRequest.addParam( "tag_" + name, value, 0 );
      }

    return multipartRequest;
    }

  /**
   * Parses tag properties and then looks up the proxy for the study. With no proxy it edits
   * locally and logs the result as a merge. With a proxy it forwards the raw props, as multipart
   * when a mod file is given, and returns the parsed properties on success or null on failure.
   */
  public Properties edit( IMProperties props, IMFieldManager man, String extraMsg, IMSession session, Properties p, String modfile, Properties tagProperties  ) {

    Properties t = parseTagProperties( props, man, tagProperties, session );

   if ( t == null ) return null;

    String proxy = null;

    // Any failure in the proxy lookup aborts the edit with null rather than falling back to a
    // local edit.
    try { proxy = Dotcom.getProxyIP( session, m_study, false ); }
    catch ( Throwable thr ) {
      return null;
      }

    if ( proxy == null ) {
      Properties tmp = edit( t, man, p, session, modfile );
      log( tmp, true, session.regID, extraMsg );
      return tmp;
      }

    if ( modfile != null ) {
      return Proxy.getMultipartURL( session, proxy, "/cases/savechanges.jsp", createMultipartPostData( props, extraMsg, modfile ), p) 
              ? t
              : null;
    }
    else {
     return Proxy.proxyRepURL( session, proxy, "/cases/savechanges.jsp", createPostData( props, extraMsg ), p) 
            ? t
            : null;
    }
    }

  /**
   * Same as the full form with no mod file and no tag properties.
   */
  public Properties edit( IMProperties props, IMFieldManager man, String extraMsg, IMSession session, Properties p  ) {
    return edit( props, man, extraMsg, session, p, null, null );
  }

  /**
   * Parses the request, with rh overriding the parsed keys, then runs the -o order script.
   * Conversion errors are thrown before any command runs.
   */
  public Properties createOrder( String fields[], IMFieldManager man, IMSession session, Properties p, Properties rh ) throws IMException {
    return createOrder( parseRequest( session, fields, man, rh ), man, p, session );
    }

  /**
   * Delegates to the request-based edit with no tag properties, so it goes through the lock and
   * table update path rather than the order script.
   */
  public Properties createOrder( String fields[], IMFieldManager man, IMSession session, Properties p ) throws IMException, SQLException {
    return edit( fields, man, session, p, null );
    }

  /**
   * Conversion errors are thrown before the proxy lookup. The local result is logged as "edit".
   * Proxied edits resend the original request fields rather than the parsed properties.
   */
  public Properties edit( String fields[], IMFieldManager man, IMSession session, Properties p, Properties tagProperties  ) throws IMException, SQLException {

    Properties props = parseRequest( session, fields, man, tagProperties );

    String proxy = Dotcom.getProxyIP( session, m_study, false );

    if ( proxy == null ) {
      Properties tmp = edit( props, man, p, session, null );
      log( tmp, false, session.regID, null );
      return tmp;
      }
    else {
      return Proxy.proxyRepURL( session, proxy, "/cases/savechanges.jsp", createPostData( session, fields ), p ) ? props : null;
      }
    }

  /**
   * Request-based edit with no extra properties copied in.
   */
  public Properties edit( String fields[], IMFieldManager man, IMSession session, Properties p  ) throws IMException, SQLException {

    return edit( fields, man, session, p, null );
  }
}
