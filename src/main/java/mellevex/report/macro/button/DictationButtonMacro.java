/*
 * Renders a ListenDictation button that links to the row's soundreference. A row without one gets
 * the disabled ".d" variant, and print-friendly mode gets only a space.
 */
package mellevex.report.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.util.Button;

import java.util.Properties;
import java.util.Vector;

public class DictationButtonMacro extends ButtonMacro {
  
  public void init() throws IMException {
  }

  public void checkProperties() throws IMException {
  }
  
  public String getHtml(String pPrefix, 
                        String pMode, 
                        IMSession pSession, 
                        int pIndex, 
                        Vector pData, 
                        Vector pFields, 
                        WorklistResult pDispatcher,
                        String pRenderKey) {
    // Checked first, so print mode never reads the row; pMode must not be null.
    if (pMode.equals("printfriendly")) return "&nbsp;";
    Properties tmpRow = (Properties) pData.get(pIndex);
    String tmpSoundRef = tmpRow.getProperty("soundreference");
    String tmpResult = "";
    // Only a null soundreference disables the button; an empty string still produces a link with
    // an empty href.
    if (tmpSoundRef != null) {
      tmpResult += "<A HREF=\"" + tmpSoundRef + "\" onMouseOver=\"window.status='Listen Dictation'; return true\">" + Button.getJsButton(pSession ,"ListenDictation","") + "</a>";
    } else {
      // We do not provide link
      tmpResult += Button.getJsButton(pSession ,"ListenDictation.d","");
    }
    return tmpResult;
  }
}
