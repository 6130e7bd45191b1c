package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.io.File;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/* StoreState methods allows a client to view the contents of a storestate.rec file.
 * So use methods in this class as much as possible when accessing MelleVexDB
 */
public class StoreState
{
	private String    m_study;
	private IMProperties m_content, m_backup;
	private boolean   m_locked;
	private int       m_mode;

	public static final int CREATE_ONLY   = 0; // modes
	public static final int EXISTING_ONLY = 1;
	public static final int EDIT_ANY      = 2;

	static String m_currentStorestateVersion = IMEnv.getEnv("STORESTATE_CURRENT_VERSION");

	static
	{

		System.load(IMEnv.getEnv("UTILS_HOME") + "/lib/libStoreState.so");
		// Note: If env var is not set (no convert support), we set it to 1 (base storestate version)
		if ( m_currentStorestateVersion == null )
		{
		  m_currentStorestateVersion = "1";
		}
	}

	private static native boolean convert(String space, boolean locked);
	private static native boolean lock(String space);
	private static native boolean unlock(String space);
	private static native boolean modify(String space, int m, String[] av, boolean locked);

	public StoreState( String study )
	{
		m_study   = study;
		m_locked  = false;
		m_content = new IMProperties();
		m_mode    = EDIT_ANY;
	}

	public Properties getContent()
	{ return m_content; }

	public String getAttribute( String attr, String defaultValue )
	{ return m_content.getProperty( attr, defaultValue ); }

	public String getAttribute( String attr )
	{ return m_content.getProperty( attr ); }

	public Set<String> getStagedDevices()
	{
    HashSet p = new HashSet();
    String value = m_content.getProperty( "StagedDevices", "" );
    StringTokenizer tkns = new StringTokenizer( value );

		while ( tkns.hasMoreTokens() )
		{
      value = tkns.nextToken();
      if ( ! "NULL".equals( value ) )
			  p.add( value );
		}

		return p;
	}
	/*
	 *getDotcomDevices returns the devices(ownerdevice+stageddevices)
	 *in the properties file storestate.rec
	 * of the study
	 */
  public String[] getDotcomDevices()
  {
    HashSet p = new HashSet();
    String value = m_content.getProperty( "OwnerDevice", "NULL" );

    if ( ! "NULL".equals( value ) )
      p.add( value );

    value = m_content.getProperty( "StagedDevices", "" );

    StringTokenizer tkns = new StringTokenizer( value );

    while ( tkns.hasMoreTokens() )
    {
      value = tkns.nextToken();
      if ( ! "NULL".equals( value ) )
        p.add( value );
    }
    return (String[]) p.toArray(new String[0]);
  }

  // Returns the full archive device name
	// from the storestate.rec file
	public String getArchiveDevice()
	{
		String value = m_content.getProperty("ArchiveDevice");

    if( value == null || "NULL".equals(value) ) {
			return null;
		} else if( value.startsWith("@Archive-") ) {
			return value.substring( 9 );
		} else {
			return null;
		}
	}
	// Returns the archive server name OR null
	public String getArchiveServer()
	{
		String value = getArchiveDevice();

		if ( ( null==value ) || "@TOP".equals(value) )
		{	return value;
		}

		int i = value.indexOf( '@' );
		if (i==-1)
		{	return value;
		} else {
			String server = value.substring(i+1);
			return "".equals(server) ? null : server;
		}
	}
  // returns the next archive device
	// if the archive device sets to '@TOP', then move upward
	// if the next server sets to null or is equivalent to current server, return null
	public String getNextToArchiveDevice(DotcomDevice dev) throws IMException
	{
    String server = getArchiveServer();

    if ( server == null )
    {	return null;
    } else if ( "@TOP".equals(server) )
		{
			if( DotcomConfig.isParentDbOnly() ) {
				return null;
			} else {
				return dev.getParent();
			}
		} else if ( server.equals( dev.getId() ) ) {
			return null;
		} else {
			return IMEnv.getDotcomConfig().getServerNameTowards( server );
    }
  }

	public String getNextToStudyTop(DotcomDevice dev) throws IMException
	{

    String server = getArchiveServer();

    IMEnv.debugLog("getNextToStudyTop(" + m_study + ") [Archive Server=" + server +"]");

    if ( ( null==server ) || "@TOP".equals(server) )
		{
			if ( DotcomConfig.isParentDbOnly() )
			{
				String location = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study );
				IMEnv.debugLog("getNextToStudyTop(" + m_study + ") isParentDbOnly. Check for "+ location + "/.info/order");
				if (location != null && new File(location + "/.info/order").exists())
				{
					IMEnv.debugLog("getNextToStudyTop(" + m_study + ") is an order");
					if(!DotcomConfig.hasMultipleClusters())
					{
						IMEnv.debugLog("getNextToStudyTop(" + m_study + ") Dotcom does NOT have multiple clusters");
						// Since there are no clusters, just send to your parent
						return dev.getParent();
					}
					IMEnv.debugLog("getNextToStudyTop(" + m_study + ") Dotcom has multiple clusters");
				}
				return null;
			} else {
		    return dev.getParent();
			}
		} else if ( server.equals( dev.getId() ) ) {
      return null;
		} else {
      return IMEnv.getDotcomConfig().getServerNameTowards( server );
    }
  }

	public boolean load() throws IMException
	{
		return this.load( null );
	}
	/*
	 * sets the edit mode: CREATE_ONLY, EXISTING_ONLY or EDIT_ANY;
	 * any other value is ignored
	 */
	public void setMode( int mode )
	{
		if ( (mode==CREATE_ONLY) || (mode==EXISTING_ONLY) || (mode==EDIT_ANY) )
		{	m_mode = mode;
		}
	}
	public boolean load( Properties req ) throws IMException
	{

		m_content.clear();
		if ( req != null )
		{	m_content.putAll( req );
		}

		String loc = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study );
		File   sss = new File(loc + "/.info/storestate.rec");

		if ( loc == null || ! sss.exists() )
		{	return false;
		} else {
			m_content.recRead( sss.getAbsolutePath() );
			if( !m_currentStorestateVersion.equals( m_content.getProperty( "Version" ) ) )
			{
		    convert();
				m_content.recRead( sss.getAbsolutePath() );
		  }
			return true;
		}
	}

	void convert() throws IMException
	{
		 if( !StoreState.convert( m_study, m_locked ) )
		 {
			 throw new IMException( "Could not upgrade storestate.rec to new version" );
		 }
	}

	public boolean lock() throws Throwable
	{
		m_locked = StoreState.lock(m_study);
		return m_locked;
	}
	public void unlock()
	{
		if ( ! m_locked )
			return;

		StoreState.unlock(m_study);
		m_locked = false;
	}

	public boolean modify( Vector<String> attrsAndValues ) throws IMException
	{
		boolean result = false;
		// Note: attrsAndValues is a vector of Strings,
		// passed to the native code as a String[]
		result = StoreState.modify( m_study, m_mode, (String[]) attrsAndValues.toArray(new String[0]), m_locked );
		if( result ) load(); // updates itself with new values to succeed this request
		return result;
	}

	public boolean backup() throws IMException
	{
		if ( m_content.isEmpty() )
		{
			if ( ! this.load() ) return false;
		}
		m_backup = new IMProperties();
		m_backup.putAll(m_content);
		return true;
	}
	public boolean restore()
	{
		String loc = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study );
		if ( m_backup == null || m_backup.isEmpty() || loc==null )
		{
			return false;
		} else {
			File sss = new File(loc + "/.info/storestate.rec");
			File tmp = new File(IMEnv.getEnv("TMP") + "/ss_"+ m_study +"_"+ System.currentTimeMillis() +"."+ Helper.getCounter() );

			m_backup.recWrite(tmp.getPath());

			if ( ! tmp.renameTo(sss) )
			{
				tmp.delete();
				return false;
			}
		}
		return true;
	}
}
