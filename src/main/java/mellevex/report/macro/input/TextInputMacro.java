package mellevex.report.macro.input;

import mellevex.exception.IMException;
import mellevex.imtables.WorklistResult;
import mellevex.report.macro.Countable;
import mellevex.report.macro.counter.CounterMacro;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * TextInputMacro generates an editable text area.
 */

public abstract class TextInputMacro extends InputMacro implements Countable
{
	protected static final Map PROPERTYMAP = new HashMap();
	static
	{
		PROPERTYMAP.put("source", VALIDSOURCES);
	}

	/**
	 * Data source type in XML (<em>should be</em> one type from VALIDSOURCES).
	 */
	protected String source;

	/**
	 * Field from DataTable.
	 */
	protected String field;

	/**
	 * Name of datalink.
	 */
	String dataLink;

	/**
	 * List of counters linked to this input.
	 */
	List counters = null;

	public TextInputMacro()
	{
		super();
	}

	/**
	 * Return true if passed in string is our datalink.
	 *
	 * @param name	passed in string
	 *
	 * @return true if passed in string is our datalink
	 */

	public boolean isDataLink(String name) { return name.equals(dataLink);}

	/**
	 * Add a counter field.
	 *
	 * @param counter	the counter to modify
	 */

	public void addCounter(CounterMacro counter)
	{
		if (counters == null)
			counters = new ArrayList();
		counters.add(counter);
	}

	/**
	 * Initialize.
	 *
	 * @throws IMException	thrown if a problem is found
	 */

	public void init()
		throws IMException
	{
	}

	/**
	 * Check integrity of this macro.
	 *
	 * @throws IMException	thrown if a problem is found
	 */

	public void check()
		throws IMException
	{
		if (source.equals("external") || isExternal())
			throw new IMException(
				"TextAreaInputMacros can not use external-type source " +
				"or be in external block!");
	}

	/**
	 * Check properties required by this macro.
	 *
	 * @throws IMException	thrown if a problem is found
	 */

	public void checkProperties()
		throws IMException
	{
		String id = getID();
		String me = (id == null ? "" : " " + id);
		dataLink = getProperty("content");
		if (dataLink == null)
			throw new IMException(
				"Required property \"content\" missing " +
				"in TextAreaInputMacro" + me + "!");
		int k = dataLink.indexOf('_');
		if (k < 0)
			throw new IMException(
				"Property \"content\" is malformed in " +
				"TextAreaInputMacro" + me + ": " +
				dataLink);
		source = dataLink.substring(0, k);
		field = dataLink.substring(k + 1);
		if (!checkAttribute("source", source, PROPERTYMAP))
			throw new IMException(
				"Invalid source type for a TextAreaInputMacro: " +
				source + "!");
	}

	/**
	 * Extract value from data table.
	 *
	 * @param interpretationNum
	 * @param addenda
	 * @param interpretations
	 * @param row
	 * @param outpath
	 *
	 * @return value from data table
	 */

	public String getValue(int interpretationNum,
		Vector addenda, Vector interpretations,
		WorklistResult row, String outpath)
	{
		String s = null;
		if (source.equals("external") == (interpretationNum > -1))
			return null;
		Properties interpretation = getInterpretation(interpretationNum,
			source.equals("report"), addenda, interpretations);
		s = interpretation.getProperty(field);
		return s;
	}

	/**
	 * Extract HTML value from data table.
	 *
	 * @param interpretationNum
	 * @param addenda
	 * @param interpretations
	 * @param row
	 *
	 * @return HTML value from data table
	 */

	public String getHTMLValue(int interpretationNum,
		Vector addenda, Vector interpretations, WorklistResult row)
	{
		String s = null;
		if (source.equals("external") == (interpretationNum > -1))
			return null;
		Properties interpretation = getInterpretation(interpretationNum,
			source.equals("report"), addenda, interpretations);
		s = interpretation.getProperty(field + "_html");
		return s;
	}

	/**
	 * Extract Checksum.
	 *
	 * @param interpretationNum
	 * @param addenda
	 * @param interpretations
	 * @param row
	 *
	 * @return checksum
	 */

	public String getChecksum(int interpretationNum,
		Vector addenda, Vector interpretations, WorklistResult row)
	{
		String s = null;
		if (source.equals("external") == (interpretationNum > -1))
			return null;
		Properties interpretation = getInterpretation(interpretationNum,
			source.equals("report"), addenda, interpretations);
		s = interpretation.getProperty(field + "_checksum");
		return s;
	}

	public boolean isEquivalent(String s, String checksum)
	{
		if((checksum == null) || (s == null)) return false;
		return  checksum.equals(createChecksum(s, 10));
	}

	String createChecksum(String meta, int num)
	{
		String base = "QWERTYUIOPASDFGHJKLZXCVBNM1234567890_";
		int bl = base.length();
		while (meta.endsWith(" "))
			meta = meta.substring(0, meta.length() - 1);
		int[] tmp = new int[num];
		for (int i = 0; i < tmp.length; i++)
		{
			tmp[i] = 0;
		}
		for (int i = 0; i < meta.length(); i++)
			for (int j = 0; j < num; j++)
				tmp[j] += ((((i + j + 1) * (i + j + 1))*(int)meta.charAt(i)) & 255);
		for (int i = 0; i < tmp.length; i++)
			tmp[i] = tmp[i] & 255;
		String result = "";
		for (int i = 0; i < num; i++)
			result += base.charAt(tmp[i] % bl);
		return result;
	}

	/**
	 * Extract text from data table (HTML decoded).
	 *
	 * @param interpretationNum
	 * @param addenda
	 * @param interpretations
	 * @param row
	 *
	 * @return text from data table (HTML decoded)
	 */

	public String getText(int interpretationNum,
		Vector addenda, Vector interpretations,
		WorklistResult row, String outpath)
	{
		return Helper.htmlDecode(getTextEncoded(interpretationNum,
			addenda, interpretations, row, outpath));
	}

	/**
	 * Extract (HTML encoded) text from data table.
	 *
	 * @param interpretationNum
	 * @param addenda
	 * @param interpretations
	 * @param row
	 *
	 * @return encoded text from data table
	 */

	public String getTextEncoded(int interpretationNum,
		Vector addenda, Vector interpretations,
		WorklistResult row, String outpath)
	{
		String content =
			getValue(interpretationNum, addenda, interpretations, row, outpath);
		if (content == null) content = "";
		if ((content.startsWith("<rich>")) && (content.endsWith("</rich>")))
		{
			content = content.substring(6, content.length() - 7);
			int openTag = content.indexOf('<');
			int closeTag = content.indexOf('>', openTag);
			while ((openTag > -1) && (closeTag > -1))
			{
				content = (openTag > 0 ? content.substring(0, openTag) : "") +
					(closeTag < content.length() - 1 ?
					content.substring(closeTag + 1) : "");
				openTag = content.indexOf('<');
				closeTag = content.indexOf('>', openTag);
			}
		}
		else
			content = Helper.htmlEncode(content);
		return content;
	}
}
