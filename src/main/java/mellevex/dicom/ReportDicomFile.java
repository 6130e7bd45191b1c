package mellevex.dicom;

import java.util.Vector;

/**
 * Report Sequence structure:
 * 
 * DataSet
 * |
 * |-- (F215,1031) Results Sequence -> first DicomItem is the Results
 * |-- (F215,1032) Interpretation Sequence -> Interpretations
 *                  DicomItem 1
 *                  DicomItem 2
 */
public class ReportDicomFile extends DicomFile {

	static final DicomTag RESULTS_SEQUENCE = new DicomTag(0xF215, 0x1031);
	static final DicomTag INTERPRETATION_SEQUENCE = new DicomTag(0xF215, 0x1032);

	public static final int DATASET = 0;
	public static final int RESULTS_ITEM = 1;
	public static final int INTERPRETATION_ITEM = 2;

	int m_currentItemType;
	int m_currentItemNumber;

	DicomItem m_results = null;
	/**
	 * Both stay null when the matching sequence is absent or unreadable, because the constructor
	 * swallows any failure.
	 */
	Vector<DicomItem> m_interpretations = null;

    protected ReportDicomFile(DicomParser parser) {
        super(parser);

		m_currentItemType = DATASET;
		m_currentItemNumber = 0;
		try {
			// Only the first item of the Results sequence is kept.
			m_results = (DicomItem) ((DicomSequence) m_parser.getDataset().getElement(RESULTS_SEQUENCE)).getItems().elementAt(0);
		} catch (Throwable ignore) {}
		try {
			m_interpretations = ((DicomSequence) m_parser.getDataset().getElement(INTERPRETATION_SEQUENCE)).getItems();
		} catch (Throwable ignore) {}
    }

	/**
	* Defines the current context for several
	* attributes. <code>type</code> must be
	* DATASET, RESULTS_ITEM or INTERPRETATION_ITEM.
	*
	* @param type Item type
	* @param nr Item number
	*/
	public int setCurrentItem(int type, int nr) {
		// The sum matches the encoding used by setCurrentItem(int), so for contexts set that way
		// the result can be passed back to it. For example, (INTERPRETATION_ITEM, 1) returns 3.
		int previous = m_currentItemType + m_currentItemNumber;
		m_currentItemType = type;
		m_currentItemNumber = nr;
		return previous;
	}

	/**
	 * Defines the current context for several
	 * attributes. Valid values are:
	 *   0) DATASET
	 *   1) RESULTS_ITEM
	 *   2+) INTERPRETATION_ITEM 1, 2, ...
	 *
	 * @param type type or interpretation nr
	 */
	public int setCurrentItem(int type) {
		// Values above INTERPRETATION_ITEM select interpretation element type - 2, so 2 gives
		// element 0 and 3 gives element 1. The values 0 and 1 keep item number 0.
		return setCurrentItem(type > INTERPRETATION_ITEM ? INTERPRETATION_ITEM : type,
			type > INTERPRETATION_ITEM ? type - INTERPRETATION_ITEM : DATASET
		);
	}

	/**
	 * Get data based on a DICOM tag.
	 * 
	 * @param tag DICOM tag
	 *
	 * @return data or null if not found
	 */
	String getValueForTag(String tag) {
		// Any type other than RESULTS_ITEM or INTERPRETATION_ITEM reads from the dataset.
		DicomItem item = m_parser.getDataset();
		if (m_currentItemType == RESULTS_ITEM) {
			item = m_results;
		} else if (m_currentItemType == INTERPRETATION_ITEM) {
			item = (DicomItem) m_interpretations.elementAt(m_currentItemNumber);
		}
		// A missing Results item yields null instead of a lookup.
		if (item == null) {
			return null;
		}
		return getValueForTagFromItem(item, tag);
	}

	/**
	 * Retrieves data for a given database name, in the
	 * context of an Interpretation.
	 * 
	 * @param dbName database name
	 *
	 * @return the corresponding data
	 */
	String getValueFromCurrentInterpretation(String dbName) {
		String tag = getTagForDbName(dbName);
		return getValueForTagFromItem(m_interpretations.elementAt(m_currentItemNumber), tag);
	}

	/**
	 * Retrieves data for a given database name, depending
	 * on the current context.
	 *
	 * @param name database name
	 *
	 * @return the corresponding data
	 */
	@Override
	public String getValueForDbName(String name) {
		if ("MAINST".equals(name)) {
			return m_parser.getDataset().getElementValue(0xF215, 0x1002, "0");
		} else if ("MINSOPIUID".equals(name)) {
			return "ZZZZZZZ";
		} else if ("RCVDATE".equals(name)) {
			return "";
		} else if ("RCVTIME".equals(name)) {
			return "";
		}
		// Any failure in the context-specific lookups, such as a missing item or sequence, returns
		// null rather than the dataset value.
		try {
			if (m_currentItemType == INTERPRETATION_ITEM) {
				if ("SOPIUID".equals(name)) {
					// Without interpretations, the SOPIUID of the Results item is returned
					// instead.
					return m_interpretations == null ? (
						m_results == null ? null : getValueForTagFromItem(m_results, getTagForDbName("SOPIUID"))
					) : getValueFromCurrentInterpretation("SOPIUID");
				} else if ("PBRIUID".equals(name)) {
					return getValueForTagFromItem(m_parser.getDataset(), getTagForDbName("SOPIUID"));
				} else if ("STYIUID".equals(name)) {
					return getValueForTagFromItem(m_parser.getDataset(), getTagForDbName("STYIUID"));
				} else if ("RESID".equals(name)) {
					return getValueForTagFromItem(m_results, getTagForDbName("RESID"));
				} else if ("RESIUID".equals(name)) {
					// Without a RESID in the Results item, RESIUID falls through to the superclass
					// lookup.
					if (getValueForTagFromItem(m_results, getTagForDbName("RESID")) != null) {
						return getValueForTagFromItem(m_results, getTagForDbName("SOPIUID"));
					}
				} else if ("ITYPE".equals(name)) {
					// ITYPE is reported as "RESULT" when only the Results item exists.
					return m_interpretations == null ? (m_results == null ? null : "RESULT") : getValueFromCurrentInterpretation("ITYPE");
				} else {
					return getValueFromCurrentInterpretation(name);
				}
			} else if (m_currentItemType == RESULTS_ITEM && "SOPIUID".equals(name)) {
				return m_results == null ? null : getValueForTagFromItem(m_results, getTagForDbName("SOPIUID"));
			}
		} catch (Throwable ignore) {
			return null;
		}
		return super.getValueForDbName(name);
	}

	/**
	 * Null and unknown statuses map to 0.
	 */
	public static int convertStatusId(String status) {
		if (status == null) {
			return 0;
		} else if ("CREATED".equals(status)) {
			return 50;
		} else if ("RECORDED".equals(status)) {
			return 60;
		} else if ("TRANSCRIBED".equals(status)) {
			return 80;
		} else if ("APPROVED".equals(status)) {
			return 100;
		}
		return 0;
	}

	/**
	 * Retrieves the status as defined in the database.
	 *
	 * @return database status
	 */
	public int getReportStatus() {
		// -1 means there is no Results item, which keeps it distinct from 0 for an unknown status.
		if (m_results == null) {
			return -1;
		}
		int oldNumber = m_currentItemNumber;
		int oldType = m_currentItemType;
		// getValueFromCurrentInterpretation reads the current item number, so the context is
		// switched to the first interpretation and restored afterwards.
		m_currentItemNumber = 0;
		m_currentItemType = INTERPRETATION_ITEM;
		String status = m_interpretations == null ? null : getValueFromCurrentInterpretation("ISTATUS");
		m_currentItemNumber = oldNumber;
		m_currentItemType = oldType;
		return convertStatusId(status);
	}

	/**
	 * Retrieves the amount of interpretations.
	 *
	 * @return number of interpretations
	 */
	public int getNumberOfInterpretations() {
		return m_interpretations == null ? 0 : m_interpretations.size();
	}

}
