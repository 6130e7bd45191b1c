/*
 * Holds a DICOM group and element number, ordered by group and then by element. read parses a tag
 * from the "(gggg,eeee)" prefix of a dump line.
 */
package mellevex.dicom;

public class DicomTag implements Comparable<DicomTag> {

	int m_group;
	int m_element;

	public DicomTag(){
		m_group = 0;
		m_element = 0;
	}

	public DicomTag( int group, int element ){
		m_group = group;
		m_element= element;
	}
	
	public int getGroup(){
		return m_group;
	}

	public int getElement(){
		return m_element;
	}

	/**
	 * Returns the index of '(' or -1. For "  (0010,0020) LO x" it returns 2 with group 0x10 and
	 * element 0x20. Empty or all-whitespace lines, a missing ')' or ',', a comma after ')' and bad
	 * hex all give -1, and the fields are left unchanged.
	 */
	public int read( String line ) {
		if( (line == null) || ("".equals( line ))  ){
			return -1;
		}
		
		int from = 0; // skip leading whitespace up to '('
		int length = line.length();
		char c = line.charAt( from );
		while( Character.isWhitespace( c ) && (from < length - 1) ){
			from++;
			c = line.charAt( from );
		}
		if( (from == length - 1) || (c != '(' ) )
			return -1;
		int dpos = line.indexOf( ')', from );
		if( dpos == -1 )
			return -1;
		int cpos = line.indexOf( ',', from );
		if( (cpos == -1) || (cpos > dpos ) )
			return  -1;
		String group = line.substring( from + 1, cpos );
		String element = line.substring( cpos + 1, dpos );
		try{
			int i_g = Integer.parseInt( group, 16 );
			int i_e = Integer.parseInt( element, 16 );
			m_group = i_g;
			m_element = i_e;
		}catch( NumberFormatException ex ){
			return -1;
		}
		return from;
	}
	
	/**
	 * Equal groups compare by element difference; otherwise the group difference decides.
	 */
	public int compareTo( DicomTag tag ){
		if( tag.getGroup() == m_group )
			return m_element - tag.getElement();
		
		return m_group - tag.getGroup();
	}

	public boolean equals( DicomTag tag ){
		if( tag == null )
			return false;
		return (tag.getGroup() == m_group ) &&  ( tag.getElement() == m_element );
	}
	
	/**
	 * Anything that is not a DicomTag, including a DicomElement, compares as not equal.
	 */
	public boolean equals( Object o ){
		try{
			return equals( (DicomTag)o );
		}catch( ClassCastException ex ){
			return false;
		}
	}
}
