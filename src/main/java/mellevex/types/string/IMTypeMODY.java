package mellevex.types.string;

// ******************************************************************************************

/**
 * class for string field MODY. Adds to list of String Array types
 *
 */

public class IMTypeMODY extends IMTypeString {

	static {
		STRING_ARRAY_TYPES.add("class mellevex.types.string.IMTypeMODY");
	}

}
