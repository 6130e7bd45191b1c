/*
 * Inserts one field value into a report label and also exposes it as a countable data link.
 * checkProperties splits "content" at the first underscore into source and field and validates the
 * source. init, which depends on those values, resolves a display type: from the Dcfields VR for
 * study fields, or otherwise only from the "vr" property. check then rejects invalid combinations,
 * and getHtml formats the value by that type or HTML-encodes it when there is none.
 */
package mellevex.report.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.report.macro.Countable;
import mellevex.report.macro.counter.CounterMacro;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDate;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
* The general class for showing text (e.g. patient/study content)
* Inserts the corresponding "field" value by the "source" type.
*/
	
public class TextLabelMacro extends LabelMacro implements Countable {
	
	/**
	 * Maps property names to their allowed values for checkAttribute; the "source" entry is what
	 * checkProperties checks against.
	 */
	protected static final Map PROPERTYMAP = new HashMap();
	
	protected static final String VR = "vr";
	protected static final String FORMAT = "format";
	
	protected static final Set VALIDFORMATS;
	
	static {
		PROPERTYMAP.put("source", VALIDSOURCES);
		PROPERTYMAP.put(VR, "");
        VALIDFORMATS = new HashSet();
        VALIDFORMATS.add("DefaultNameFormat");
        VALIDFORMATS.add("ListNameFormat");
		PROPERTYMAP.put(FORMAT, VALIDFORMATS);
	}
	
	private String source;
	private String field;
	
	private IMType colType;
	
	public TextLabelMacro() {
		super();
	}
	
	public void init() throws IMException {
		if (source.equals("study")) {
			try {
				// Only rows whose IMTABLE contains "S" match, and only the first row's VR is used.
				String q="select VR from Dcfields where COLID=? AND IMTABLE like \"%S%\"";
				PreparedStatement pStmt=IMEnv.getDB().prepareStatement(q);
				try {
				pStmt.setString(1, field);
				ResultSet rs = pStmt.executeQuery();
				if (rs.next()) {
					String sVr = rs.getString("VR");
					// A "vr" property overrides the database VR, so "vr" set to a date type forces
					// date display for any study column.
					colType = IMType.getTypeFor(properties.getProperty(VR,sVr));
				}
				} finally {
					pStmt.close();
				}
			}
			catch(SQLException exc) {
			}
		}
		else {
			// Non-study sources get a type only from an explicit "vr" property, and without one
			// they fall back to plain encoding.
			if (getProperty(VR)!=null) {
				colType = IMType.getTypeFor(getProperty(VR));
			}
		}
	}

	public void check() throws IMException {
		if (source.equals("external") && !isExternal()) {
			throw new IMException("TextLabelMacros that are not part of external-type blocks, can not use external-type source!");
		}
		// colType stays null when no Dcfields row matches or the query threw an SQLException, and
		// either case is reported here.
		if (source.equals("study") && colType == null) {
			throw new IMException("Invalid fieldName (" + field + ") for a study-source TextLabelMacro!");
		}
	}
	
	public String getHtml(String indent, String mode, IMSession session, int activeInterpretationId, Vector interpretations, Vector reports, WorklistResult studyInfo, String parentId) {		

		String ret = getValue(source, field, activeInterpretationId, interpretations, reports, studyInfo);
		if (colType != null) {
			// Person names use the "format" property when it is non-empty, or ordinary text
			// display otherwise.
			if (colType instanceof IMTypePN) {
				String fmt = getProperty(FORMAT);
				if (fmt != null && fmt.length() > 0) {
					ret = ((IMTypePN)colType).displayNameByFormat(ret, fmt);
				}
				else {
					ret = ((IMTypePN)colType).displayOrdinaryText(ret);
				}
			} else if (colType instanceof IMTypeDate) {
				ret = colType.displayReport(ret);
			}
			else {
				// Types other than person names and dates get the field name and study row as
				// context for display.
				ret = colType.displayFieldText(ret, field, studyInfo, null);
			}
		}
		else {
			// An untyped missing value becomes an empty string, and any other untyped value is
			// HTML-encoded.
			if (ret == null) ret="";
			else ret = Helper.htmlEncode(ret,false,true);
		}

		return ret;
	}

	public void checkProperties() throws IMException {		
		String id = getID();
		String idStr = (id == null) ? "" : (" " + id);
		String content = getProperty("content");
		if (content == null) {
			throw new IMException("Required property \"content\" missing in TextLabelMacro"+idStr+"!");
		}
		int p = content.indexOf("_");
		if (p < 0) {
			throw new IMException("Property \"content\" is malformed in TextLabelMacro"+idStr+": " + content);
		}
		source = content.substring(0,p);
		field = content.substring(p+1);
		
		if (! checkAttribute("source", source, PROPERTYMAP)) {
			throw new IMException("Invalid source type for a TextLabelMacro: " + source + "!");
		}
	}
	
	// Implementation of the Countable interface
	
	public boolean isDataLink(String link) {
		// A link matches only the whole content string, for example "study_PNAME", and not the
		// field name alone.
		return getProperty("content").equals(link);
	}
	
	/**
	 * Counters are not recorded by this macro.
	 */
	public void addCounter(CounterMacro counter) {
		
	}
	
	public String getValue(int activeInterpretationId, Vector interpretations, Vector reports, WorklistResult studyInfo, String parentId) {
		// getHtml in this class does not read the session, indent or mode, so passing null and
		// empty strings still yields the formatted value.
		return getHtml("", "", null, activeInterpretationId, interpretations, reports, studyInfo, parentId);
	}
	
	public String getText(int activeInterpretationId, Vector interpretations, Vector reports, WorklistResult studyInfo, String parentId) {
		// The text form is identical to the value, so it carries the same display formatting and
		// HTML encoding.
		return getValue(activeInterpretationId, interpretations, reports, studyInfo, parentId);
	}
	
}
