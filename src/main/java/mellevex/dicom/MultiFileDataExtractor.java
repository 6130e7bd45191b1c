/*
 * Combines a report file with an image file. Lookups ask the report file first and fall back to
 * the image file. The date and time are computed across both files.
 */
package mellevex.dicom;

public class MultiFileDataExtractor implements DataExtractor {
	DicomFile m_pbrFile;
	DicomFile m_minsopiFile;
	
	MultiFileDataExtractor( DicomFile pbrFile, DicomFile minsopiFile ){
		m_pbrFile = pbrFile;
		m_minsopiFile = minsopiFile;
	}

	public String getValueForDbName( String dbName ){
		
		String ret = null;
		if( m_pbrFile != null ){
			ret = m_pbrFile.getValueForDbName( dbName );
			if( ret != null )
				return ret;
		}

		if( m_minsopiFile != null )
			return m_minsopiFile.getValueForDbName( dbName );

		return null;
	}

	/**
	 * Builds an array of only the non-null files, report file first. At each priority level the
	 * report file's date therefore wins.
	 */
	public void calcTheDateTime() {
		int length = 0;
		if( m_pbrFile != null )
			length++;
		if( m_minsopiFile != null )
			length++;
		DicomFile parserlist[] = new DicomFile[length];
		length = 0;
		if( m_pbrFile != null )
			parserlist[length++] = m_pbrFile;
		if( m_minsopiFile != null )
			parserlist[length++] = m_minsopiFile;
		DicomFile.calcTheDateTime( parserlist );
	}

}
