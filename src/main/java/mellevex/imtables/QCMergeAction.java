package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.Action;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.util.IMMultiValProperties;

import java.io.IOException;
import java.util.Properties;

public class QCMergeAction extends Action {

	private FieldManager 	m_fm;
	private String[]		m_fields;

	public QCMergeAction(TableDescriptor descriptor, String field) {
		super(descriptor.getTableProperties(), field);
		m_fm = descriptor.getFieldManager();
		// get all QC Merge content for merging study details
		String[] fields = descriptor.getTableParams().getFields();
		if(fields == null) {
			m_fields = new String[1];
			m_fields[0] = field;
		}
		else {
			//does the field already exist.
			boolean fieldFound = false;
			int mergeIndex = 0;
			for (int i = 0; i < fields.length; i++) {
				if(field.equals(fields[i])) {
					fieldFound = true;
				}
			}
			if(fieldFound) {
				m_fields = fields;
			}
			else {
				m_fields = new String[fields.length + 1];
				for (int i = 0; i < fields.length; i++) {
					m_fields[i] = fields[i];
				}
				m_fields[m_fields.length -1] = field;
			}
		}
	}

	/**
	 * Return the requested study's attributes specified by m_fields,<p>
	 * except the one defined by m_field. <p>
	 * Format is: <field1val> <field2val> ... <fieldnval>
	 * @param studyUid the study to describe
	 * @param rs the result used to look up the study
	 * @param imSes the current session
	 * @return the attribute values, each preceded by two spaces
	 */
	public String getStudyAttributes(String studyUid, QCMergeResult rs, IMSession imSes) {
		Properties studyProp = rs.getStudyPrp(studyUid, m_fields);
		String fields = "";
		try {
			for (int i = 0; i < m_fields.length; i++) {
				if(m_field.equals(m_fields[i])) continue;
				String tmp = studyProp.getProperty(m_fields[i]);
				if(tmp != null && !"".equals(tmp)) {
					fields = fields + "  "
						+ m_fm.display(tmp, m_fields[i], rs, null, imSes);
				}
				else {
					fields = fields + "  "
						+ "-";
				}
			}
		} catch(Throwable t) {}
		return fields;
	}

	/**
	 * Creates the content for the select-box based on the studyuids returned
	 * from the matching mechanism.
	 */
	public String getContent(IMSession imSes, Result rs, String params)	throws IOException {
		String studyUid = rs.getValue(m_field);
		QCMergeResult result = (QCMergeResult)rs;
		String[] s = result.getMatchingStudies();
		StringBuffer sb = new StringBuffer(512);
		sb.append("<SELECT NAME=\"match_" + studyUid + "\">\n");
		if(s == null || s.length == 0) sb.append("<OPTION VALUE=\"NONE\"> NONE\n");
		try {
			for (int i = 0; i < s.length; i++) {
				if(s[i] == null) continue;
				String content = getStudyAttributes(s[i], result, imSes);
				if(!"".equals(content))
					sb.append("<OPTION VALUE=\"" + s[i] + "\"> " + content.substring(2) + "\n");
			}
		} catch(Throwable t) {}
		sb.append("</SELECT>\n");
		return sb.toString();
	}

    public void printContent(IMSession imSes, IMMultiValProperties prp) throws IOException {
    	throw new RuntimeException(getClass().getName() + " is not prepared to be used in secondary rows.");
    }

}
