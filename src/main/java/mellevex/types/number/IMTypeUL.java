package mellevex.types.number;

public class IMTypeUL
    extends IMTypeNumber {

  /**
   * Method for creation of extra field attribute's part String for onKeyDown field event for filter/search
   * This is the virtual method
   *
   * @return
   */
  protected String getOnKeyDownPart() {
    return " onkeydown=\"return checkForNumber(event)\"";
  }
}
