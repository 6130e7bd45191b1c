/*
 * Base for enumerated field types: each gets a select filter, and the field-manager lookup falls
 * back to enumValues(), which subclasses must override.
 */
package mellevex.types.enumeration;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSelect;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;

public class IMTypeEnum extends IMType
{
  public IMFilter getFilter(int type)
  {
    return new IMFilterSelect(type);
  }

  public String[] enumValues()
  {
    throw new RuntimeException("Who the HELL called this???");
  }

  public String[] enumValues(IMBaseFieldManager fm)
  {
    return enumValues();
  }
	
  public boolean isStrictEnum()
  {
    return false;
  }
}
