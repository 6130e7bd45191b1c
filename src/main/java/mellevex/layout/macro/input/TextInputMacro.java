package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Countable;
import mellevex.layout.macro.counter.CounterMacro;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This macro gets htmlized data from the datasource and lets you input it.
 * The "content" property names the data as source_field.
 */

public abstract class TextInputMacro extends InputMacro implements Countable	{

	public TextInputMacro (LayoutPart lPart)	{
		super(lPart);
	}

	protected static final Map<String, Object>  PROPERTYMAP  = new HashMap<>();
	/** the datasource next level specifier */
	protected String source;
	/** the datas field */
	protected String field;
	/** the value specified by content */
	String dataLink;


	//counting methods

	/**
	 * holds the counters relative to this textarea. null by default.
	 * should be checked for this.
	 */
	List<CounterMacro> counters;

	public boolean isDataLink (String sDataLink)	{
		return sDataLink.equals(dataLink);
	}

	public void addCounter (CounterMacro aCounter)	{
		if (counters == null)
			counters = new ArrayList<>();
		counters.add(aCounter);
	}

	//end of counting methods

	public void init() throws IMException	{
	}

	public void check() throws IMException	{
		//check that we are not registering a textarea for an external source sources
		//or that it is not in an external block
		if (source.equals("external") || isInType("external"))
			throw new IMException("TextAreaInputMacros can not use external-type source or be in external block!");
	}

	public void checkProperties () throws IMException	{
		String sUID = getID();
		String sUIDMsg;
		if (sUID == null)
			sUIDMsg="";
		else
			sUIDMsg = " " + sUID;

		dataLink =  getProperty("content");
		if (dataLink == null)
			throw new IMException("Required property \"content\" missing in TextAreaInputMacro" + sUIDMsg +"!");

		int iDivPos = dataLink.indexOf("_");
		if (iDivPos < 0)
			throw new IMException("Property \"content\" is malformed in TextAreaInputMacro" + sUIDMsg + ": " + dataLink);

		source = dataLink.substring(0, iDivPos);
		field = dataLink.substring(iDivPos + 1);
		checkAttribute("source", source, PROPERTYMAP);
	}

	public String getValue (LayoutDataSource aSource, String sContext)	{
			return aSource.getValue(source, field);
	}

	public String getHTMLValue (LayoutDataSource aSource)	{
			return aSource.getValue(source, field+"_html");
	}

	public String getChecksum (LayoutDataSource aSource)	{
			return aSource.getValue(source, field+"_checksum");
	}


	/**
	 * Check if both inputs are equivalant with respect to their checksum.
	 * this serves as a proxy for actual result equivalence.
	 */
	public boolean isEquivalent (String sTextValue, String sChecksumValue)	{
		return (sChecksumValue!=null && sTextValue!=null &&
						sChecksumValue.equals(createChecksum(sTextValue, 10)));
	}

	String createChecksum (String text, int length)	{
		final String ALPHABET = "QWERTYUIOPASDFGHJKLZXCVBNM1234567890_";
		final int PRIME = ALPHABET.length();  //MUSTNOT be a power of two to be effective
		String sResult = "";

		//ignore the trailing spaces
		while (text.endsWith(" ")) text = text.substring(0, text.length()-1);

		int [] aResult = new int[length];
		for (int i=0; i<aResult.length; i++) aResult[i] =0;

		for (int i=0; i<text.length(); i++)	{
			for (int j=0; j<length; j++)	{
				aResult[j] = (aResult[j] + (((i+j+1)*(i+j+1)*text.charAt(i)) & 255)) & 255;
			}
		}

		for (int i=0; i<length; i++) sResult+=ALPHABET.charAt(aResult[i]%PRIME);

		return sResult;
	}

	public String getTextEncoded (LayoutDataSource aSource, String sContext)	{
		String sTextValue = getValue(aSource, sContext);
	  if (sTextValue == null)	{
			sTextValue = "";
		}

		if (sTextValue.startsWith("<rich>") && sTextValue.endsWith("</rich>"))	{
			sTextValue = sTextValue.substring(6, sTextValue.length()-7);
			// strip the markup tags
			int iStartTagPos = sTextValue.indexOf('<');
			int iEndTagPos = sTextValue.indexOf('>', iStartTagPos);
			while (iStartTagPos > -1 && iEndTagPos > -1)	{
				sTextValue = (iStartTagPos>0?sTextValue.substring(0, iStartTagPos):"") +
					(iEndTagPos<sTextValue.length()-1?sTextValue.substring(iEndTagPos+1):"");
				iStartTagPos = sTextValue.indexOf('<');
				iEndTagPos = sTextValue.indexOf('>', iStartTagPos);
			}
		} else
			sTextValue = Helper.htmlEncode(sTextValue);

		return sTextValue;
	}

	public String getText (LayoutDataSource aSource, String sContext)	{
		return Helper.htmlDecode(getTextEncoded(aSource, sContext));
	}

	protected FieldPointer getFieldPointer()	{
		return new FieldPointer(source, field);
	}


}
