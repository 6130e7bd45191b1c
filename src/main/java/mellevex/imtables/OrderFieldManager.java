package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.types.IMType;

import java.util.Properties;

public class OrderFieldManager extends IMFieldManager
{
	static String[] EXTRAFIELDS = new String[1];		// add ONUM to the IMFieldManager fields.
	static
	{
		EXTRAFIELDS[0] = "ONUM";
	}

	public static boolean isExtraField(String field)
	{
		for (int i= 0; i < EXTRAFIELDS.length; i++)
			if (EXTRAFIELDS[i].equals(field)) return true;
		return false;
	}

	/** Create the orders specific FieldManager
	  *	@see IMFieldManager
	  */
	public OrderFieldManager()
	{
		super(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), "Orders"); 
		m_filterMode = 0;
	}

	/** "Orders" is returned for all fields.
	  */
	public String getTableName(String name)
	{ 
		return "Orders"; 
	}

	public String display(String value, String field, Result result, Properties high, IMSession session)
    { 
        return (value == null || "".equals(value)
                ? "&nbsp;"
                : IMType.getTypeFor(field, getVR(field)).displayField(value, field, result, high, session));
    }

	/** Only the first value from the array should be displayed
	  */
	public String display(String[] value, String field, Result result, Properties high, IMSession session)
	{
		return (value == null)?"&nbsp;":display(value[0], field, result, high, session);
	}
}
