/*
 * Shows a stored pair such as "640_480" as "640x480", and nothing for null or "0_0".
 */
package mellevex.types.number;

public class IMTypeUS_US
    extends IMTypeNumber {

  public String displayText(String iStr) {
    return (null == iStr) || ("0_0".equals(iStr)) ?
        "" :
        iStr.replace('_', 'x');
  }
}
