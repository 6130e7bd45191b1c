/*
 * Pairs a DICOM tag with its value representation and text value. Ordering and equality depend
 * only on the tag, so a sorted set holds at most one element per tag.
 */
package mellevex.dicom;

public class DicomElement implements Comparable<DicomElement> {
	
	DicomTag m_tag;
	String m_vr;
	String m_value;
	
	/**
	 * Leaves VR and value null; DicomItem.getElement uses this form only as a search key for
	 * tailSet.
	 */
	DicomElement( DicomTag tag ){
		m_tag = tag;
		m_vr = null;
		m_value = null;
	}

	public DicomElement( DicomTag tag, String vr, String value ){
		m_tag = tag;
		m_vr = vr;
		m_value = value;
	}

	public DicomElement( int group, int element, String vr, String value ){
		m_tag = new DicomTag( group, element );
		m_vr = vr;
		m_value = value;

	}
	
	
	public DicomTag getTag(){
		return m_tag;
	}
	
	public String getVR(){
		return m_vr;
	}

	public String getValue(){
		return m_value;
	}
	
	/**
	 * Compares tags only, so two elements with the same tag but different values count as equal in
	 * a TreeSet.
	 */
	public int compareTo( DicomElement element ){
		return m_tag.compareTo( element.getTag() );
	}


	public boolean equals( DicomTag tag ){
		if( tag == null )
			return false;
		return m_tag.equals( tag );
	}

	public boolean equals( DicomElement element ){
		if( element == null )
			return false;
		return equals( element.getTag() );
	}

	/**
	 * A DicomTag argument is matched against this element's tag. Any other object is cast to
	 * DicomElement, and a failed cast gives false.
	 */
	public boolean equals( Object o ){
		try{
			if( o instanceof DicomTag )
				return equals( (DicomTag)o );
			else
				return equals( (DicomElement)o );
		}catch( ClassCastException ex ){
			return false;
		}catch( NullPointerException ne ){
			return false;
		}
	}
}
