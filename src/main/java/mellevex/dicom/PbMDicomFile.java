package mellevex.dicom;

/**
 * PbM study
 */
public class PbMDicomFile extends DicomFile {

	String m_study = null;
	String m_series = null;
	String m_object = null;

	protected PbMDicomFile(DicomParser parser) {
		super(parser);
	}

	/**
	 * Sets the UIDs for retrieving properties from the original
	 * Study, Series, or Object from PACS.
	 *
	 * @param study Study UID
	 * @param series Series UID
	 * @param object Object UID
	 */
	public void setUIDs(String study, String series, String object) {
		m_study = study;
		m_series = series;
		m_object = object;
	}

	/**
	 * Clears the UID information.
	 */
	public void clearUIDs() {
		m_study = null;
		m_series = null;
		m_object = null;
	}

	/**
	 * Retrieves data given a DICOM tag from the original PACS.
	 * To be implemented.
	 *
	 * @param tag DICOM tag
	 *
	 * @return the corresponding data
	 */
	public String getValueForUIDs(String tag) {
		return null;
	}

	/**
	 * Retrieves a value from the database. Obtains it
	 * from PACS if corresponding UIDs were set.
	 *
	 * @param name database name
	 *
	 * @return the corresponding data
	 */
	@Override
	public String getValueForDbNameOnly(String name) {
		if (m_study != null) { // we have UIDs
			return getValueForUIDs(getTagForDbName(name));
		}
		if ("MINSOPIUID".equals(name)) {
			return "ZZZZZZZ";
		} else if ("RCVDATE".equals(name)) {
			return "";
		} else if ("RCVTIME".equals(name)) {
			return "";
		}
		return super.getValueForDbNameOnly(name);
	}

}
