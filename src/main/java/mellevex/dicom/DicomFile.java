/*
 * Wraps a parsed DICOM dataset and resolves database field names to string values.
 * getValueForDbName first tries values derived in getValueForDbNameOnly, which subclasses
 * override. If that gives null, it looks the name up in a static name-to-tag map and reads that
 * tag from the dataset. The map is loaded once from a database table, and fixed private tags are
 * then added. createDicomFile chooses the subclass from the SOP class UID. calcTheDateTime picks
 * one date and time pair, by priority, across one or more files and stores it in each.
 */
package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.File;
import java.util.Properties;
import java.util.TreeMap;

public class DicomFile {

	DicomParser m_parser;
	String m_theDate;
	String m_theTime;


	static final String BasicTextSRSopClassUID   = "1.2.840.10008.5.1.4.1.1.88.11";
	static final String EnhancedSRSopClassUID    = "1.2.840.10008.5.1.4.1.1.88.22";
	static final String ComprehensiveSRSopClassUID   = "1.2.840.10008.5.1.4.1.1.88.33";

	/**
	 * Shared by every instance and null until the first successful load.
	 */
	static  TreeMap<String, String> m_mapDbNameTag = null;
	/**
	 * Returns at once when the map is already loaded. On an SQL failure the map is reset to null
	 * and the exception is rethrown, so the next call tries again.
	 */
	static void fillDbNameTagMap() throws java.sql.SQLException {
		if( m_mapDbNameTag != null )
			return;
		try {
		    m_mapDbNameTag = new TreeMap<String, String>();
		    java.sql.PreparedStatement pstmt = 
		    	IMEnv.getDB().prepareStatement( "select DBNAME, DICOMTAG " +
		    			"from " + IMEnv.getEnv( "FIELDSTBL" ) + 
		    			" where DBNAME<>'' AND DICOMTAG<>''" );
			java.sql.ResultSet rs = pstmt.executeQuery();
			while( rs.next() ){
				String dbName = rs.getString( "DBNAME" );
				String tag = rs.getString( "DICOMTAG" );
				if( (dbName == null) || (tag == null) )
					continue;
				m_mapDbNameTag.put( dbName, tag );	
			}
			rs.close();
		}catch( java.sql.SQLException ex ){
			m_mapDbNameTag = null;
			throw ex;
		}
		// add PB private tags
		m_mapDbNameTag.put( "FIGURE", "f215,1003" );
		// These puts run after the database rows, so they replace any database entry with the same
		// name.
		m_mapDbNameTag.put( "AUTHOR", "4008,010c" );
		m_mapDbNameTag.put( "TYPEID", "4008,0210" );
		m_mapDbNameTag.put( "VERSION", "f215,1010" );
		
		m_mapDbNameTag.put( "NORMALITY", "f215,1006" );
	}

	
	/**
	 * Returns null both when loading fails and when the name has no tag.
	 */
	static String getTagForDbName( String dbName ){
		try{
			fillDbNameTagMap();
			return (String)m_mapDbNameTag.get( dbName );
		}catch( java.sql.SQLException ex ){
			return null;
		}
	}

	private static boolean isSRObject( String sopclass  ){
		return  BasicTextSRSopClassUID.equals( sopclass ) || 
				EnhancedSRSopClassUID.equals( sopclass ) || 
				ComprehensiveSRSopClassUID.equals( sopclass );
	}


	/**
	 * Entries are paired by index, so each date field is read together with the time field at the
	 * same position.
	 */
	private static String[] theDateOrder = 
		{ "STYDATE", "ACQDATE", "SCHDATE", "IMGDATE", "ICRDATE" };
	private static String[] theTimeOrder = 
		{ "STYTIME", "ACQTIME", "SCHTIME", "IMGTIME", "ICRTIME" };

	/**
	 * Scans the priority levels in order and, within each level, the files in order. The first
	 * file with a non-null date supplies that date and its time, even if the time is null. For
	 * example, if no file has STYDATE and the second file has ACQDATE, every file gets the second
	 * file's ACQDATE and ACQTIME. If no date is found, every file gets null.
	 */
	public static void calcTheDateTime( DicomFile[] parserlist ){
		String theDate = null;
		String theTime = null;
		if( parserlist == null )
			return;

		for( int i=0; i<theDateOrder.length; i++ ){
			for( int e=0; e<parserlist.length; e++ ){
				if( parserlist[e] != null ){
					theDate = parserlist[e].getValueForDbName( theDateOrder[i] );
					theTime = parserlist[e].getValueForDbName( theTimeOrder[i] );
				}
				if( theDate != null )
					break;
			}
			if( theDate != null )
				break;
		}
		for( int e=0; e<parserlist.length; e++ ){
			if( parserlist[e] != null )
				parserlist[e].setTheDateTime( theDate, theTime );
		}
	}
	
	public static void calcTheDateTime( DicomFile parser ){
		DicomFile[] a = new DicomFile[1];
		a[0] = parser;
		calcTheDateTime( a );
	}

	
	/**
	 * Calls the overridable getValueForDbName while the subclass constructor has not yet run. The
	 * parser should already hold a parsed dataset, or the date and time come out null.
	 */
	protected DicomFile( DicomParser parser ){
		m_parser = parser;
		m_theDate = null;
		m_theTime = null;
		calcTheDateTime( this );
	}
	
	/**
	 * Deletes the output directory that was passed to DicomParser.parse, if one was given.
	 */
	public void cleanup(){
		String dir = m_parser.getOutputDirectory();
		if( dir != null ){
			Helper.removeDirectoryRecursively( dir );
			dir = null;
		}
	}
	
	
	public DicomParser getDicomParser(){
		return m_parser;
	}

	protected void setTheDateTime( String theDate, String theTime ){
		m_theDate = theDate; m_theTime = theTime;
	}

	/**
	 * The tag name is hexadecimal "group,element". For example, "f215,1003" gives group 0xf215 and
	 * element 0x1003. A null item means the top-level dataset. A missing comma, bad hex or failed
	 * lookup returns null.
	 */
	String getValueForTagFromItem( DicomItem item, String tagname ){
		try{
			int pos = tagname.indexOf( "," );
			int group = Integer.parseInt( tagname.substring( 0, pos ), 16 );
			int element = Integer.parseInt( tagname.substring( pos + 1 ), 16 );
			if( item == null )
				item = m_parser.getDataset();
			return item.getElementValue( group, element );
		}catch( Throwable e ){
			return null;
		}
	}
	
	/**
	 * Same as getValueForTagFromItem, but also searches the items of nested sequences.
	 */
	String getValueForTagFromItemRecursively( DicomItem item, String tagname ){
		try{
			int pos = tagname.indexOf( "," );
			int group = Integer.parseInt( tagname.substring( 0, pos ), 16 );
			int element = Integer.parseInt( tagname.substring( pos + 1 ), 16 );
			if( item == null )
				item = m_parser.getDataset();
			return item.getElementValueRecursively( group, element );
		}catch( Throwable e ){
			return null;
		}
	}
	
	String getValueForTag( String tagname ){
		return getValueForTagFromItem( null, tagname );
	}

	
	/**
	 * Returns null for names it does not derive, which tells getValueForDbName to fall back to the
	 * tag map. RCVDATE is the first eight characters of the file's modification time and RCVTIME
	 * is the rest. SERIUID uses the Series Instance UID (0020,000E) and falls back to the SOP
	 * Instance UID (0008,0018).
	 */
	public String getValueForDbNameOnly( String dbName ){
		String ret;
		if( "SIZE".equals( dbName ) ) {
			ret = "" + getSize();
		} else if( "THEDATE".equals( dbName ) ) {
			ret = m_theDate;
		} else if( "THETIME".equals( dbName ) ) {
			ret = m_theTime;
		} else if( "RCVDATE".equals( dbName ) ) {
			ret = getReceiveDateTime().substring( 0, 8 );
		} else if( "RCVTIME".equals( dbName ) ) {
			ret = getReceiveDateTime().substring( 8 );
		} else if( "SERIUID".equals( dbName ) ) {
			ret = m_parser.getDataset().getElementValue( 0x20, 0x0e );
			if( ret == null ){
				ret = m_parser.getDataset().getElementValue( 0x08, 0x18 );
			}
		} else if( "NOOFFRAMES".equals( dbName ) ) {
			ret = "0";
		} else if( "MAINST".equals( dbName ) ) {
			ret = "0";
		} else if( "MINSOPIUID".equals( dbName ) ) {
			ret = m_parser.getDataset().getElementValue( 0x08, 0x18 );
		} else
			ret = null;
		return ret;
	}
	
	
	/**
	 * Reads the static map directly, so it relies on an earlier successful load. Null keys and
	 * values become empty strings.
	 */
	public Properties toProperties(){
		Properties props = new Properties();
		Object[] keys = m_mapDbNameTag.keySet().toArray();
		for( int e=0; e<keys.length; e++ ){
			String key = (String)keys[e]; 
			String val = getValueForDbName( (String)keys[e] );
			props.setProperty( key == null ? "" : key, val == null ? "" : val );
		}
		return props;
	}

	public String getValueForDbName( String dbName ){
		String ret = getValueForDbNameOnly( dbName );
		if( ret == null ){
			String tag = getTagForDbName( dbName );
			if( (tag != null) && !"".equals( tag ) )
				ret = getValueForTag( tag );
		}
		return ret;
	}
	
	/**
	 * The base class starts no conversion and returns false.
	 */
	public boolean checkAndStartConversion(){
		return false;
	}


    /**
     * Dispatches on the SOP Class UID (0008,0016) and the SOP class UIDs configured in the
     * environment. A missing UID gives a plain DicomFile. For the report class, private element
     * (f215,1002) decides the type: a value starting with "-" gives an OrderDicomFile. A
     * structured report with a non-empty (f215,1032) sequence gives a ReportDicomFile. Everything
     * else falls through to ImageDicomFile.
     */
    public static DicomFile createDicomFile( DicomParser parser ){
      String sopclassuid = parser.getDataset().getElementValue( 0x08, 0x16 );
      if( sopclassuid == null )
    	  return new DicomFile( parser );
      if( sopclassuid.equals( IMEnv.getEnv( "PBMODIFICATION_SOPCLASS" ) ) )
    	  return new PbMDicomFile( parser );
      else if( sopclassuid.equals( IMEnv.getEnv( "PBDICTATION_SOPCLASS" ) ) )
    	  return new PbDDicomFile( parser );
      else if( sopclassuid.equals( IMEnv.getEnv( "PBREPORT_SOPCLASS" ) ) )
    	  if( parser.getDataset().getElementValue( 0xf215, 0x1002, "" ).startsWith( "-" ) )
    		  return new OrderDicomFile( parser );
    	  else
    		  return new PbRDicomFile( parser );
      else if( isSRObject( sopclassuid ) ){
    	  DicomSequence seq = (DicomSequence)parser.getDataset().getElement( 0xf215, 0x1032 );
    	  if( (seq != null) && !seq.getItems().isEmpty() )
    		  return new ReportDicomFile( parser );
      }
      return new ImageDicomFile( parser );
    }

	
    private long getSize(){
    	// Size in bytes of the parsed file. File.length gives 0 when the file does not exist.
    	return new File( m_parser.getFileName() ).length();
    }

    private String getReceiveDateTime(){
    	// The file's modification time is used as its receive time.
    	return Helper.longToDateTime( new File( m_parser.getFileName() ).lastModified() );
    }
}
