package mellevex.util;

import java.util.Hashtable;

/**
  * A class used for syslog logging.
  *
  * Error messages or variables are logged using Syslog(),
  * error "facility" identifies the type of program that sent the message.
  * Check out the syslog manual pages for details.
  *
  *
  * This is a wrapper for the c run time
  * functions openlog() <br>
  * + closelog() + syslog()
  *
**/

public class Syslog
{


  // 'options' values
	public static final int LOG_PID    = 0x01;
  public static final int LOG_CONS   = 0x02;
	public static final int LOG_ODELAY = 0x04;
	public static final int LOG_NDELAY = 0x08;

	public static final int LOG_NOWAIT = 0x10;
	public static final int LOG_PERROR = 0x20;

  // 'facility' values
	public static final int LOG_KERN     =0;
	/**
	 * Facilities are shifted three bits left so they can be OR-ed with a severity held in the low
	 * three bits. For example, LOG_LOCAL0|LOG_ERR = 128|3 = 131. LOG_FACMASK and LOG_PRIMASK split
	 * the two parts back out.
	 */
	public static final int LOG_USER     =1<<3;
	public static final int LOG_MAIL     =2<<3;
	public static final int LOG_DAEMON   =3<<3;
	public static final int LOG_AUTH     =4<<3;
	public static final int LOG_SYSLOG   =5<<3;
	public static final int LOG_LPR      =6<<3;
	public static final int LOG_NEWS     =7<<3;
	public static final int LOG_UUCP     =8<<3;
	public static final int LOG_CRON     =9<<3;
	public static final int LOG_AUTHPRIV =10<<3;
	public static final int LOG_FTP      =11<<3;
	public static final int LOG_LOCAL0   =16<<3;
	public static final int LOG_LOCAL1   =17<<3;
	public static final int LOG_LOCAL2   =18<<3;
	public static final int LOG_LOCAL3   =19<<3;
	public static final int LOG_LOCAL4   =20<<3;
	public static final int LOG_LOCAL5   =21<<3;
	public static final int LOG_LOCAL6   =22<<3;
	public static final int LOG_LOCAL7   =23<<3;
	public static final int LOG_FACMASK  =0x3F8;

  // 'severity|priority' values
	public static final int LOG_EMERG    =0;
	public static final int LOG_ALERT    =1;
	public static final int LOG_CRIT     =2;
	public static final int LOG_ERR      =3;
	public static final int LOG_WARNING  =4;
	public static final int LOG_NOTICE   =5;
	public static final int LOG_INFO     =6;
	public static final int LOG_DEBUG    =7;
	public static final int LOG_PRIMASK  =0x7;


	 // defines a list of text facilities
	 private static Hashtable FACILITIES = new Hashtable(20);

	static{

		FACILITIES.put(new String("kern"),       new Integer(LOG_KERN));
		// "kern" and "kernel" both map to LOG_KERN.
		FACILITIES.put(new String("kernel"),     new Integer(LOG_KERN));
		FACILITIES.put(new String("user"),       new Integer(LOG_USER));
		FACILITIES.put(new String("mail"),       new Integer(LOG_MAIL));
		FACILITIES.put(new String("daemon"),     new Integer(LOG_DAEMON));
		FACILITIES.put(new String("auth"),       new Integer(LOG_AUTH));
		FACILITIES.put(new String("syslog"),     new Integer(LOG_SYSLOG));
		FACILITIES.put(new String("lpr"),        new Integer(LOG_LPR));
		FACILITIES.put(new String("news"),       new Integer(LOG_NEWS));
		FACILITIES.put(new String("uucp"),       new Integer(LOG_UUCP));
		FACILITIES.put(new String("cron"),       new Integer(LOG_CRON));
		FACILITIES.put(new String("authpriv"),   new Integer(LOG_AUTHPRIV));
		FACILITIES.put(new String("ftp"),        new Integer(LOG_FTP));
		FACILITIES.put(new String("local0"),     new Integer(LOG_LOCAL0));
		FACILITIES.put(new String("local1"),     new Integer(LOG_LOCAL1));
		FACILITIES.put(new String("local2"),     new Integer(LOG_LOCAL2));
		FACILITIES.put(new String("local3"),     new Integer(LOG_LOCAL3));
		FACILITIES.put(new String("local4"),     new Integer(LOG_LOCAL4));
		FACILITIES.put(new String("local5"),     new Integer(LOG_LOCAL5));
		FACILITIES.put(new String("local6"),     new Integer(LOG_LOCAL6));
		FACILITIES.put(new String("local7"),     new Integer(LOG_LOCAL7));

		// A library file found on the classpath is loaded by its path. A resource in a jar or
		// other non-file URL cannot be loaded that way, so the library is then looked up by name
		// on java.library.path.
		java.net.URL lib = ClassLoader.getSystemResource("mellevex/util/libSyslogNative.so");
		try {
			if ( lib != null && "file".equals( lib.getProtocol() ) )
				System.load(new java.io.File(lib.toURI()).getPath());
			else
				System.loadLibrary("SyslogNative");
		} catch (java.net.URISyntaxException e) {
			System.loadLibrary("SyslogNative");
		}
	}

	/**
    *
		* openLog
    *
		* @param ident    the identity label associated with each log message. It should be constant for any given program
		*                 if this is identity different from the previous  it will clear current logging mode,
		*                 and switch back to default (closeLog and openLog again)
		* @param opt      a bitstring formed by OR-ing any of the option constants above.
		*                 if this is option different from previous clear current logging mode (closeLog and openLog again)
		* @param facility the category to which this program belongs.
		*                 previous is set to -1, assume it is starting fresh  need to call openLog.
		*
	*/

	private native static void openLog(String ident, int opt, int facility);

	/**
    *
    * sysLog - It is a method to send message to the syslog.
    *
		* @param priority
		* @param message
		*
	*/

	private native static void sysLog(int priority, String message);
	private native static void closeLog(); // just closes the log

  public static String logValue( String val )
	{
	 	// Null and empty values both become "-", so the logged field is never blank.
	 	if ( null==val || "".equals( val  ) ) return "-";
		return Helper.URLEncode( val );
	}

  // statics for singletonic logging  
	// There is only one link open to syslog at a time
	// this is managed using statics for opening and closing the syslog
	private static boolean s_isConnected = false;
	private static String s_lastIdent   = null;
	private static int    s_lastFacility = -1;
	private static int    s_lastOpt      = -1;
	/**
	 * This is synchronized because the connection state is static and shared by every instance and
	 * thread. When please_close is false, a message is always sent once the link is open.
	 */
	public static synchronized void syslog( int priority, String msg, int facility, int opt, String ident, boolean please_close)
	{
		if ( please_close )
		{
			if( s_isConnected )
			{
				closeLog();
				s_isConnected = false;
			}
		} else {
			// was last log different?
			if ( !s_isConnected || ( s_lastFacility!=facility ) || ( s_lastOpt!=opt ) || ( !ident.equals(s_lastIdent) )  )
			{
				if ( s_isConnected )
					closeLog();
				openLog( ident, opt, facility );
				s_isConnected = true;
				// The last values are recorded only after openLog returns, so they always describe
				// the link that is currently open.
				s_lastIdent    = ident;
				s_lastFacility = facility;
				s_lastOpt      = opt;
			}
			sysLog(priority, msg);
		}
	}

	private String m_Ident;
	private int    m_Facility;
	private int    m_Opt;


	// Creates a Syslog whose facility is looked up by its name, such as "local0"

	public Syslog(String ident, int opt, String facilityName){

    Integer result = (Integer) FACILITIES.get(facilityName);
		m_Ident        = ident;
		// An unknown name, or one in a different case, returns null here and throws
		// NullPointerException. No fallback facility is used.
		m_Facility     = result.intValue();
		m_Opt          = opt;
	}

	// Creates a Syslog with a numeric facility value

	public Syslog(String ident, int opt, int facility){

    m_Ident        = ident;
		m_Facility     = facility;
		m_Opt          = opt;
	}

	/**
  *   method to send message to syslog.
  *
  *   The log is (re)opened with this object's ident, options and facility when needed
  *
  *   @param priority  the priority of the message,
  *                it should be one of the severity values above
  *
  *   @param msg  short message to describe the situation
	*
	*/

	public void syslog( int priority, String msg )
	{
   	syslog(priority, msg, m_Facility, m_Opt, m_Ident, false);
	}

	// clean up  - closelog only once at finalization
	protected void finalize() throws Throwable
	{
   	// This closes the one link shared by all instances, even if another instance opened it. The
   	// next syslog call finds it disconnected and reopens it. The null message is never used on
   	// this path.
   	syslog(0, null, m_Facility, m_Opt, m_Ident, true);
		super.finalize();
	}

}
