/*
 * Defines how callers look up values by database field name and fill in the shared date and time.
 */
package mellevex.dicom;

public interface DataExtractor {

	public String getValueForDbName( String dbName );
	
	public void calcTheDateTime();
}
