/*
 * Adapts one DicomFile to the DataExtractor interface, forwarding value lookups by database name
 * and the date-time calculation to that file.
 */
package mellevex.dicom;

public class SingleFileDataExtractor implements DataExtractor {

	DicomFile m_dicomFile;

	public SingleFileDataExtractor(DicomFile dicomFile) {
		m_dicomFile = dicomFile;
	}

	public String getValueForDbName(String name) {
		return m_dicomFile.getValueForDbName(name);
	}

	public void calcTheDateTime() {
		DicomFile.calcTheDateTime(m_dicomFile);
	}

}
