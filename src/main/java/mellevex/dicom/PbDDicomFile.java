/*
 * Handles dictation objects: MINSOPIUID is a fixed string and RCVDATE and RCVTIME are empty. These
 * values are non-null, so the tag map is never consulted for them.
 */
package mellevex.dicom;

public class PbDDicomFile extends DicomFile {

	protected PbDDicomFile( DicomParser parser ) {
		super( parser );
		
	}
	
	public String getValueForDbNameOnly( String dbName ){
		String ret;
		if( "MINSOPIUID".equals( dbName ) ) {
			ret = "ZZZZZZZ";
		} else if( "RCVDATE".equals( dbName ) ) {
			ret = "";
		} else if( "RCVTIME".equals( dbName ) ) {
			ret = "";
		} else
			ret = super.getValueForDbNameOnly( dbName );
		return ret;
	}


}
