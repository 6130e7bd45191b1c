/*
 * Maps a normality index between its stored numbers (-10, 0, 10), the words ABNORMAL, UNKNOWN and
 * NORMAL, and the labels shown to users. convertValue reduces any input to one of these words, and
 * displayText, convertSQL and filterSQLEqualsClause all build on it. The getters read the GUI
 * configuration on every call, so a changed setting takes effect at once. The setters write into
 * gui.conf under the CONF directory.
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.util.Properties;

/**
* A class for display of normality (normality index).
* The value is stored in DB as -10/0/10 and is displayed
* according to the normality settings (normal/abnormal
* labels, unknown treated as normal or not, etc.)
*/
public class IMTypeni extends IMTypeEnum
{

	public static final String NORMALITYLABEL = "nameOfNormality";
	/**
	 * Maps both the word and the stored number to the stored number. convertSQL only passes it
	 * what convertValue returns, which is NORMAL, ABNORMAL or unmapped text.
	 */
	private static Properties SQL_PROPERTIES;
	/**
	 * Maps words, numbers and MED to a word. Because convertValue catches 0, UNKNOWN and MED
	 * first, only the ABNORMAL, NORMAL, -10 and 10 entries are reached from there.
	 */
	private static Properties DCM_PROPETIES;
	private static String[] VALUE_ORDER;

	static
	{
		// Only the two definite values are offered as choices, so the unknown state 0 is never
		// listed.
		VALUE_ORDER = new String[] { "-10", "10"};
		SQL_PROPERTIES = new Properties();
		SQL_PROPERTIES.setProperty("ABNORMAL", "-10");
		SQL_PROPERTIES.setProperty("UNKNOWN", "0");
		SQL_PROPERTIES.setProperty("NORMAL", "10");
		SQL_PROPERTIES.setProperty("-10", "-10");
		SQL_PROPERTIES.setProperty("0", "0");
		SQL_PROPERTIES.setProperty("10", "10");

		DCM_PROPETIES = new Properties();
		DCM_PROPETIES.setProperty("ABNORMAL", "ABNORMAL");
		DCM_PROPETIES.setProperty("MED", "UNKNOWN");
		DCM_PROPETIES.setProperty("NORMAL", "NORMAL");

		DCM_PROPETIES.setProperty("-10", "ABNORMAL");
		DCM_PROPETIES.setProperty("0", "UNKNOWN");
		DCM_PROPETIES.setProperty("10", "NORMAL");

	}

	public static boolean isNormalByDefault()
	{
		// Anything but the exact string "false" counts as true; the next two getters follow the
		// same rule.
		return !"false".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "isNormalByDefault"));
	}

	public static boolean isNormalityShown()
	{
		return !"false".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "showNormality"));
	}

	public static boolean isUnknownNormal()
	{
		return !"false".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "isUnknownNormal"));
	}

	public static String getNormalityLabel()
	{
		return IMEnv.getConfigProperty(IMEnv.GUI_CONF, NORMALITYLABEL, "Normal:");
	}

	public static String getNormalValue()
	{
		return IMEnv.getConfigProperty(IMEnv.GUI_CONF, "normalValue", "Normal");
	}

	public static String getAbnormalValue()
	{
		return IMEnv.getConfigProperty(IMEnv.GUI_CONF, "abnormalValue", "Alert");
	}

	public static void setNormalByDefault(boolean isNormal)
	{
		IMProperties.setValueInFile(IMEnv.getEnv("CONF") + "/gui.conf", "isNormalByDefault", "" + isNormal);
	}

	public static void setNormalityShown(boolean normalityShown)
	{
		IMProperties.setValueInFile(IMEnv.getEnv("CONF") + "/gui.conf", "showNormality", "" + normalityShown);
	}

	public static void setUnknownNormal(boolean unknownNormal)
	{
		IMProperties.setValueInFile(IMEnv.getEnv("CONF") + "/gui.conf", "isUnknownNormal", "" + unknownNormal);
	}

	public static void setNormalityLabel(String label)
	{
		// A null or empty label is ignored and the file keeps its value; the next two setters
		// follow the same rule.
		if (label != null && label.length() > 0)
		{
			IMProperties.setValueInFile(IMEnv.getEnv("CONF") + "/gui.conf", NORMALITYLABEL, label);
		}
	}
	public static void setNormalValue(String normalValue)
	{
		if (normalValue != null && normalValue.length() > 0)
		{
			IMProperties.setValueInFile(IMEnv.getEnv("CONF") + "/gui.conf", "normalValue", normalValue);
		}

	}
	public static void setAbnormalValue(String abnormalValue)
	{
		if (abnormalValue != null && abnormalValue.length() > 0)
		{
			IMProperties.setValueInFile(IMEnv.getEnv("CONF") + "/gui.conf", "abnormalValue", abnormalValue);
		}
	}

	/**
	 * Parse the input string of normality and return
	 * a normalized value
	 * Setting  the unknownNormal to true changes the
	 * unknown normality behaviour.
	 */
	public static String convertValue(String normalityDCM)
	{
		// unknown normality is considered abnormal unless unknownNormal is set
		if (null == normalityDCM || normalityDCM.length() == 0
			|| "UNKNOWN".equals(normalityDCM)
			|| "0".equals(normalityDCM)
			|| "MED".equals(normalityDCM))
		{
			// Example: with isUnknownNormal true, "MED" gives NORMAL; with it false, "" gives
			// ABNORMAL.
			return isUnknownNormal() ? "NORMAL" : "ABNORMAL";
		}

		if (DCM_PROPETIES.containsKey(normalityDCM))
		{
			return (String) DCM_PROPETIES.get(normalityDCM);
		}

		// Text not in DCM_PROPETIES, such as lowercase "normal", comes back unchanged.
		return normalityDCM;
	}

	public String displayText(String storedText)
	{
		// Only input that converts to NORMAL shows the normal label. Everything else shows the
		// abnormal label, including unmapped text and unknown values when unknown is not normal.
		if ("NORMAL".equals(convertValue(storedText)))
		{
			return getNormalValue();
		}
		else
		{
			return getAbnormalValue();
		}
	}

	//	shows the display text only, no input element
	public String input(
		String colID,
		String value,
		boolean forSearchInput,
		IMSession session,
		Properties reportProperties)
		throws IOException
	{
		return displayText(value);
	}

	public String selectField(
		String htmlColID,
		String currentValue,
		String table,
		IMBaseFieldManager baseRecord)
		throws IOException
	{
		// Offers no selection control, only an HTML non-breaking space.
		return "&nbsp;";
	}


	public String convertSQL(String text)
	{
		// Yields "10" or "-10", or null for text that convertValue leaves unmapped, such as "x".
		return SQL_PROPERTIES.getProperty(convertValue(text));
	}

	public String[] enumValues()
	{
		return VALUE_ORDER;
	}

	public static int getNumeric(String value)
	{
		int res = 0;
		try
		{
			// Unlike convertSQL, this skips convertValue. Blank input and keys not in
			// SQL_PROPERTIES fall back to the unknown value 0, so "ABNORMAL" gives -10, while
			// "MED" and "foo" give 0. The catch also leaves res at 0.
			if (null == value || value.trim().length() == 0)
				res = Integer.parseInt(SQL_PROPERTIES.getProperty("UNKNOWN"));
			else
			{
				res =
					Integer.parseInt(
						SQL_PROPERTIES.getProperty(
							value,
							SQL_PROPERTIES.getProperty("UNKNOWN")));
			}
		} catch (Throwable t)
		{
		}
		return res;
	}

	/**
	* Returns the lower of the two normality values;
	* a missing normality counts as 0
	*/
	public static String getMinNormalityStatus(
		String oldRMLF,
		String newRMLF)
	{
		// Example: old "10" and new null give "0"; old "ABNORMAL" and new "10" give "-10".
		int oldRMLFI = getNumeric(oldRMLF);
		int newRMLFI = getNumeric(newRMLF);
		int finalRMLF = 0;
		if (oldRMLFI < newRMLFI)
			finalRMLF = oldRMLFI;
		else
			finalRMLF = newRMLFI;
		return "" + finalRMLF;
	}

	protected String filterSQLEqualsClause(
		String dbField,
		String userEnteredStr)
	{
		String normal = SQL_PROPERTIES.getProperty("NORMAL");
		String abnormal = SQL_PROPERTIES.getProperty("ABNORMAL");
		String unknown = SQL_PROPERTIES.getProperty("UNKNOWN");
		String sql = "";
		// A search for normal matches 10, plus 0 and NULL when unknown counts as normal. A search
		// for abnormal mirrors this, adding 0 and NULL only when unknown does not count as normal.
		if (normal.equals(convertSQL(userEnteredStr)))
		{
			if (isUnknownNormal())
			{
				sql =
					dbField
						+ " = '"
						+ Helper.sqlEncode(normal)
						+ "' OR "
						+ dbField
						+ " = '"
						+ Helper.sqlEncode(unknown)
						+ "' OR "
						+ dbField
						+ " IS NULL";
			} else
			{
				sql =
					dbField
						+ " = '"
						+ Helper.sqlEncode(normal)
						+ "'";
			}
		} else if (abnormal.equals(convertSQL(userEnteredStr)))
		{
			if (isUnknownNormal())
			{
				sql =
					dbField
						+ " = '"
						+ Helper.sqlEncode(abnormal)
						+ "'";
			} else
			{
				sql =
					dbField
						+ " = '"
						+ Helper.sqlEncode(abnormal)
						+ "' OR "
						+ dbField
						+ " = '"
						+ Helper.sqlEncode(unknown)
						+ "' OR "
						+ dbField
						+ " IS NULL";
			}
		} else
		{
			// Reached only when convertSQL returns null, that is for text that convertValue cannot
			// map. The raw text is then compared after sqlEncode.
			sql =
				dbField + " = '" + Helper.sqlEncode(userEnteredStr) + "'";
		}
		debug("filterSQLEqualsClause:" + sql);
		debug("getClass()=" + this.getClass().toString());
		return sql;
	}

	public boolean isStrictEnum()
	{
		return true;
	}

}
