package mellevex.types.string;

import mellevex.types.IMType;

/**
 * Virtual basis class for all string-representation types.
 */
public abstract class IMTypeString extends IMType {
}
