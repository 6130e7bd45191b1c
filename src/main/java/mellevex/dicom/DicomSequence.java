/*
 * Holds the items of one SQ element. read consumes lines until it meets a line with the sequence's
 * own tag, which returns true. Each (fffe,e000) line starts a new DicomItem that reads the
 * following lines. Other lines are ignored. End of stream returns false.
 */
package mellevex.dicom;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

public class DicomSequence extends DicomElement {

	Vector<DicomItem> m_items = new Vector<DicomItem>();
	static final DicomTag ITEM = new DicomTag( 0xfffe, 0xe000 );

	public DicomSequence( DicomTag tag ){
		super( tag, "SQ", null );
	}
	
	public DicomSequence( int group, int element  ){
		super( group, element, "SQ", null );
	}

	

	public boolean read( BufferedReader is ) throws IOException{
		String line = null;
		while( null != (line = is.readLine())  ){
			DicomTag tag = new DicomTag();
			int tagfrom = tag.read( line );
			if( tagfrom == -1 ) // error!
				continue;
			if( tag.equals( m_tag ) ){
				return true;
			}
			if( tag.equals( ITEM ) ){
				DicomItem item = new DicomItem();
				item.read( is );
				m_items.add( item );
			}
		}
		return false;
	}
	
	public Vector<DicomItem> getItems(){
		return m_items;
	}
}
