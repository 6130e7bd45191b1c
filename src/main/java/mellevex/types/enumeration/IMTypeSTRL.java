/*
 * Fixed enumeration of the three codes B, C and P.
 */
package mellevex.types.enumeration;

public class IMTypeSTRL extends IMTypeEnum 
{
  static String[] valueRange = { "B", "C", "P" };

  public String[] enumValues()
  {
    return valueRange;
  }
}
