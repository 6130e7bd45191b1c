/*
 * Shows stored integers as upper-case hexadecimal and converts hexadecimal input back to a decimal
 * string for SQL; empty or unparseable input gives "0".
 */
package mellevex.types.string;

/**
 * Integer value displayed as upper-case hex.
 */
public class IMTypeiS extends IMTypeString {
    /**
     * The sign is stripped before formatting and put back afterwards, so "-26" displays as "-1A"
     * and "255.9" as "FF".
     */
    public String displayText(String val) {
	String neg = "";
	String tmp = (val == null) ? "" : val.trim();
        if (null == val || tmp.length() == 0)
	    return "0";
	
        if (tmp.startsWith("-")) {
	    neg = "-";
	    tmp = tmp.substring(1);
	}

	String ret = "0";
	try {
	    ret = neg +
		Long.toHexString(Double.valueOf(tmp).intValue()).toUpperCase();
	} catch (Throwable t) {
	}
	return ret;
    }

    public String convertSQL(String val) {
        if (null == val || val.trim().length() == 0)
	    return "0";

	String ret = "0";
	try {
                Long tmp = Long.valueOf(val.trim(), 16); 
                // Keeps the sign but only the low 31 bits of the magnitude, so "-1A" gives "-26"
                // and "100000001" gives "1".
                long value = (tmp.longValue() < 0)
                    ? -((-tmp.longValue()) & ((long)0x7FFFFFFF))
                    : tmp.longValue() & ((long)0x7FFFFFFF);
                
                int vali = (int)value;
                ret = new Integer(vali).toString();
	} catch (Throwable t) {
	}
        return ret;
    }
}
