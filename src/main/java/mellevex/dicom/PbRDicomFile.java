package mellevex.dicom;

import java.util.Enumeration;
import java.util.Properties;

/**
 * PbR study
 */
public class PbRDicomFile extends DicomFile {

	/**
	 * Maps database names to the tags looked up inside the (F215,107A) sequence items. Names not
	 * listed here keep the tag from getTagForDbName.
	 */
	static Properties m_tagMap = new Properties();

	static {
        m_tagMap.setProperty("PRIORITY"   , "0040,1003");
        m_tagMap.setProperty("SCHDATE"    , "0040,0002");
        m_tagMap.setProperty("SCHTIME"    , "0040,0003");
        m_tagMap.setProperty("PERFPHNAME" , "0040,0006");
        m_tagMap.setProperty("MAETITLE"   , "0040,0001");
        m_tagMap.setProperty("STATION"    , "0040,0010");
	}

	protected PbRDicomFile(DicomParser parser) {
		super(parser);
	}

	/**
	 * Retrieves a value from the database.
	 * 
	 * @param name database name
	 *
	 * @return the corresponding data
	 */
	@Override
	public String getValueForDbNameOnly(String name) {
		if ("MINSOPIUID".equals(name)) {
			return "ZZZZZZZ";
		}
		return super.getValueForDbNameOnly(name);
	}

	/**
	 * Retrieves a value from the database. Values that are
	 * missing are searched in the items of the (F215,107A) sequence.
	 * 
	 * @param name database name
	 *
	 * @return the corresponding data
	 */
	@Override
	public String getValueForDbName(String name) {
		if ("MAINST".equals(name)) {
			String val = getValueForTag(getTagForDbName(name));
			// A missing or empty MAINST becomes "0" and never falls through to the superclass or
			// the sequence search.
			return (val != null && ! "".equals(val)) ? val : "0";
        }
		String val = super.getValueForDbName(name);
		// The literal string "null" counts as missing, the same as null and "".
		if (val == null || "null".equals(val) || "".equals(val)) {
			String tag = m_tagMap.getProperty(name, getTagForDbName(name));
			DicomSequence el = (DicomSequence) getDicomParser().getDataset().getElement(0xF215, 0x107A);
			if (el != null) {
				// Items are searched in order and the first non-empty value wins, so later items
				// are not read.
				for (Enumeration<?> it = el.getItems().elements(); (val == null || "null".equals(val) || "".equals(val)) && it.hasMoreElements(); ) {
					val = getValueForTagFromItemRecursively((DicomItem) it.nextElement(), tag);
				}
			}
		}
		return val;
	}

}
