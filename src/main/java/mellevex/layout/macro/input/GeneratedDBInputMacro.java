/*
 * Builds a column value from the required format string: "$" becomes a number from
 * Helper.handleGeneratedNumber and "%" becomes the last two digits of the current year.
 * checkProperties must run first, because it fills the fields that getValue reads. getValue keeps
 * a stored value unless the column is empty or the operation is "EditClone", and it writes any
 * generated value into the root record.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.util.Helper;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class GeneratedDBInputMacro extends GenericDBInputMacro {

	protected static final String EDIT = "edit"; // boolean

	protected static final String FORMAT = "format";

	protected static final String LENGTH = "length";

	protected static final String SEED = "seed";
	
	private boolean m_isEditable = false;

	private String m_format;

	private boolean m_numberNeeded = false;

	private int m_numberLength;

	private int m_seed;

	public GeneratedDBInputMacro(LayoutPart a_cLayoutPart) {
		super(a_cLayoutPart);
	}

	public void checkProperties() throws IMException {
		super.checkProperties();
		String sId = getID();
		String sIdSuffix = (sId == null) ? "" : (" " + sId);

		m_isEditable = "true".equals(getProperty(EDIT));
		m_format = getProperty(FORMAT);
		if (m_format == null) {
			throw new IMException("Required property \"" + FORMAT
					+ "\" missing in GeneratedDBInputMacro" + sIdSuffix
					+ "!");
		}

		// Length and seed are read only when the format has "$". Otherwise getValue never uses
		// them.
		m_numberNeeded = (m_format.indexOf("$") >= 0);

		if (m_numberNeeded) {
			String sLen = getProperty(LENGTH);
			if (sLen != null) {
				try {
					m_numberLength = Integer.parseInt(sLen);
				} catch (Throwable t) {
					throw new IMException("Property \"" + LENGTH
							+ "\" is not integer in GeneratedDBInputMacro"
							+ sIdSuffix + "!");
				}
			}
			else {
				// Zero turns zero-padding off.
				m_numberLength = 0;
			}			

			sLen = getProperty(SEED);
			if (sLen != null) {
				try {
					m_seed = Integer.parseInt(sLen);
				} catch (Throwable t) {
					throw new IMException("Property \"" + SEED
							+ "\" is not integer in GeneratedDBInputMacro"
							+ sIdSuffix + "!");
				}
			}
			else {
				// Without a seed property, 1 is passed to the number generator.
				m_seed = 1;
			}
		}
	}
	
	public String getValue(DBLayoutDataSource a_cDataSource) {
		String sOp = a_cDataSource.getSession().imRequest.getVal("cOp");
		String sValue = a_cDataSource.getValue(m_sTableName, m_sColid);		
		// For an EditClone request a new value is generated even though the copied record already
		// holds one.
		if(sValue == null || "".equals(sValue) || "EditClone".equals(sOp)) {
			String sGen = m_format;
			if(m_numberNeeded) {
				int nGen = Helper.handleGeneratedNumber(m_sColid, m_seed);
				String sGenNb = "" + nGen;
				// Left-pads with zeros up to the configured length, so length 5 and number 42 give
				// "00042". Longer numbers are kept whole.
				if(m_numberLength > 0) {
					int diff = sGenNb.length();
					if(diff < m_numberLength){
						for(int k=0;k<m_numberLength-diff;k++) {
							sGenNb = "0" + sGenNb;
						}
					}
				}	
				sGen = Helper.replace(sGen, "$", sGenNb);
			}
			if(m_format.indexOf("%") != -1) {
				GregorianCalendar cal = new GregorianCalendar();
				String sYear = "" + cal.get(Calendar.YEAR);
				sYear = sYear.substring(sYear.length() - 2);
				sGen = Helper.replace(sGen, "%", sYear);
			}
			// The generated value goes into the entry's root record as well as being returned.
			a_cDataSource.getEntry().getRootRecord().setValue(m_sColid, new String[]{"", sGen});
			return sGen;
		}
		else {
			return sValue;
		}
	}
	
	public boolean isReadOnly(String a_sMode, DBLayoutDataSource a_cDataSource) {
		// Editable only when edit is "true", the mode is exactly "editonly" and the data source
		// allows editing this column.
		return (!m_isEditable) || (!a_sMode.equals("editonly")) || (!a_cDataSource.isEditable(m_sTableName, m_sColid));
	}
}
