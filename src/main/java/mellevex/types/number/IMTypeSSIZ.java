/*
 * Shows a byte count in binary units: under 1024 as is, otherwise in K, M or G with two decimals;
 * null or non-numeric input gives "??".
 */
package mellevex.types.number;

import mellevex.tables.Result;

import java.util.Properties;

public class IMTypeSSIZ
    extends IMTypeNumber {

  public String displayFieldText(String iStr, String iDefault, Result iResult, Properties iTexts) {
    String result = iDefault;
    try {
      double l = Double.valueOf(iStr).longValue();
      if (l < 1024) {
        result = Double.toString(l);
      }
      else if (l < 1024 * 1024) {
        // Dividing by 10.24, rounding and dividing by 100 keeps two decimals of the 1024 unit:
        // 1536 gives 150, then "1.5K".
        result = Double.toString(Math.round(l / 10.24) / 100.0) + "K";
      }
      else if (l < 1024 * 1024 * 1024) {
        result = Double.toString(Math.round(l / 1024 / 10.24) / 100.0) + "M";
      }
      else {
        result = Double.toString(Math.round(l / 1024 / 1024 / 10.24) / 100.0) + "G";
      }
    }
    catch (Throwable e) {
      result = "??";
    }
    return result;
  }

  /**
   *
   * @param iStr String
   * @param iResult Result
   * @param iTexts Properties
   * @return String
   */
  public String display(String iStr, Result iResult, Properties iTexts) {
    return displayFieldText(iStr, null, iResult, iTexts);
  }
}
