/*
 * Holds a dataset, or one item of a sequence, as a set of elements sorted by tag. The set is
 * filled from the text lines of a dump, and SQ lines start nested DicomSequence objects that read
 * their own lines from the same reader. Lookups use tailSet with a key element. Tags in the
 * private group 0xf215 are remapped into the block selected by a private creator line.
 */
package mellevex.dicom;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.TreeSet;
import java.util.Vector;

public class DicomItem extends TreeSet<DicomElement> {

	private static final long serialVersionUID = 1L;

	/**
	 * constant for the name of the Image Med private dicom group.
	 */
	public static final String PB_PRIVATE_GROUP_A = "PB group A";

	/**
	 * constant for the hex value (0xf215) of the Image Med private dicom group.
	 */
	public static final int PB_GROUP = 0xf215;

	/**
	 * Decides what read returns when it meets the item delimiter and when the stream ends.
	 */
	boolean m_isDataset;
	static final DicomTag ITEM_DELIMITER = new DicomTag( 0xfffe, 0xe000 );
	/**
	 * High byte of element numbers for the private block, for example 0x1000. It stays 0 until a
	 * creator line naming PB_PRIVATE_GROUP_A is read.
	 */
	int m_pbBlock;

	public DicomItem(){
		super();
		m_isDataset = false;
		m_pbBlock = 0;
	}
	
	public DicomItem( boolean isDataset ){
		super();
		m_isDataset = isDataset;
		m_pbBlock = 0;
	}
	
	/**
	 * Each line must look like "(0008,0016) UI value": the VR sits at offsets 12 to 13 after the
	 * '(' and the value starts at offset 15. A line with a bad tag is skipped. At an (fffe,e000)
	 * line it returns true for a nested item and false for a dataset. At the end of the stream it
	 * returns true for a dataset and false for a nested item.
	 */
	public boolean read( BufferedReader is ) throws IOException{
		String line = null;
		while( null != (line = is.readLine()) ){
			DicomTag tag = new DicomTag();
			int tagfrom = tag.read( line );
			if( tagfrom == -1 ) // error!
				continue;
			if( tag.equals( ITEM_DELIMITER ) ){
				return !m_isDataset;
			}
			String vr = line.substring( tagfrom + 12, tagfrom + 14 );
			if( vr.equals( "SQ" ) ){
				DicomSequence seq = new DicomSequence( tag );
				seq.read( is );
				add( seq );
			}else{
				String value = line.substring( tagfrom + 15 );
				if(  "Empty Value".equals( value ) )
					value = "";
				// TreeSet.add keeps the first element for a tag, so a later line with the same tag
				// is dropped.
				DicomElement e = new DicomElement( tag, vr, value );
				if( contains( e ) ){
				}
				if( !add( e ) ){
				}
				// a private creator element of the PB group selects the block used for lookups
				if( (tag.getGroup() == PB_GROUP) && ((tag.getElement() & 0xff00 ) == 0) ){
					// A creator at (f215,0012) reading "PB group A" sets the block to 0x1200.
					if( PB_PRIVATE_GROUP_A.equals( value ) )
						m_pbBlock = (tag.getElement() & 0xff) << 8;
				}
			}
		}
		return m_isDataset;
	}
	
	/**
	 * With block 0x1200, a request for (f215,1003) searches for (f215,1203). The first element at
	 * or after the key is returned only if its tag matches. An empty tail, or any other exception,
	 * gives null.
	 */
	public DicomElement getElement( DicomTag tag ){
		try{
			DicomTag searchTag = tag;
			if( (tag.getGroup() == PB_GROUP) && (m_pbBlock  != 0 ) )
				searchTag = new DicomTag( PB_GROUP, m_pbBlock | ( (tag.getElement() & 0xff) ));
			
			DicomElement e = (DicomElement)tailSet( new DicomElement( searchTag ) ).first();
			if( !e.equals( searchTag ) )
				return null;
			return e;
		}catch( Throwable ex ){
			return null;
		}
	}
	
	/**
	 * Searches depth-first: this item first, then each sequence's items in order. Every nested
	 * item applies its own private block.
	 */
	public DicomElement getElementRecursively( DicomTag tag ){
		DicomElement ret = getElement( tag );
		if( ret != null )
			return ret;

		for( DicomElement el: this ){
			if( !(el instanceof DicomSequence) )
				continue;
			Vector<DicomItem>  items = ((DicomSequence)el).getItems();
			if( items == null )
				continue;
			 	
			for( DicomItem item: items ){
				ret = item.getElementRecursively( tag );
				if( ret != null )
					return ret;
			}
		}
		return null;
	}


	public DicomElement getElement( int group, int element ){
		return getElement( new DicomTag( group, element ) );
	}

	public DicomElement getElementRecursively( int group, int element ){
		return getElementRecursively( new DicomTag( group, element ) );
	}


	public String getElementValue( DicomTag tag ){
		DicomElement e = getElement( tag );
		if( e == null )
			return null;
		return e.getValue();
	}

	public String getElementValueRecursively( DicomTag tag ){
		DicomElement e = getElementRecursively( tag );
		if( e == null )
			return null;
		return e.getValue();
	}

	public String getElementValue( int group, int element ){
		return getElementValue( new DicomTag( group, element ) );
	}
	
	public String getElementValueRecursively( int group, int element ){
		return getElementValueRecursively( new DicomTag( group, element ) );
	}

	/**
	 * The default is returned only when the element is missing; a present element with an empty
	 * value returns "".
	 */
	public String getElementValue( DicomTag tag, String def ){
		String ret = getElementValue( tag );
		if( ret == null )
			return def;
		return ret;
	}
	
	public String getElementValueRecursively( DicomTag tag, String def ){
		String ret = getElementValueRecursively( tag );
		if( ret == null )
			return def;
		return ret;
	}
	
	public String getElementValue( int group, int element, String def ){
		return getElementValue( new DicomTag( group, element ), def );
	}
	
	public String getElementValueRecursively( int group, int element, String def ){
		return getElementValueRecursively( new DicomTag( group, element ), def );
	}	
}
