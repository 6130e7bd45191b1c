/*
 * Handles order objects: MAINST is read from private element (f215,1002), whose leading "-" made
 * createDicomFile choose this class, with "0" as the default.
 */
package mellevex.dicom;

public class OrderDicomFile extends PbRDicomFile {

	protected OrderDicomFile( DicomParser parser ) {
		super( parser );
	}

	public String getValueForDbNameOnly( String dbName ){
		if( "MAINST".equals( dbName ) ){
			return m_parser.getDataset().getElementValue( 0xf215, 0x1002, "0" );
		}
		return super.getValueForDbNameOnly( dbName );
	}
}
