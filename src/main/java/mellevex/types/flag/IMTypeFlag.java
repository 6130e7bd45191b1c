package mellevex.types.flag;

import mellevex.types.enumeration.IMTypeEnum;

/**
 * Base of the flag types (a set of predefined values, filtered like a select).
 */
public abstract class IMTypeFlag extends IMTypeEnum {
}
