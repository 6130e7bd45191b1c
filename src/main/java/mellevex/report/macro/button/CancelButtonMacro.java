/*
 * Renders a Cancel link only in editonly mode and a non-breaking space in every other mode. The
 * click calls the page's cancel function on saveForm, passing the current request URL plus the
 * session's urlParam.
 */
package mellevex.report.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.util.Button;

import java.util.Vector;

public class CancelButtonMacro extends ButtonMacro {
  
  public void init() throws IMException {}

  public void checkProperties() throws IMException {}
  
  public String getHtml(String pPrefix, 
                        String pMode, 
                        IMSession pSession, 
                        int pIndex, 
                        Vector pData, 
                        Vector pFields, 
                        WorklistResult pDispatcher,
                        String pRenderKey) {
    // pMode must not be null, because equals is called on it.
    if (pMode.equals("editonly")) {
  		String tmpBaseURL = pSession.httpx_host + pSession.request.getRequestURI();
  		String tmpURLParam = pSession.sessionVariables.getProperty("urlParam");
  		String tmpUserAgent = pSession.request.getHeader("user-agent");
  		// A user agent containing "linux" in any case gets a javascript: href. Others get href="#"
  		// with an onClick that returns false, so the browser doesn't follow the "#".
  		boolean bIsLinux = (tmpUserAgent != null) ? (tmpUserAgent.toLowerCase().indexOf("linux") != -1) : false;
  		String tmpResult = "";
  		// The target is host + request URI + "?" + urlParam; a null urlParam appears as the text
  		// "null".
  		String tmpClick = "cancel(self.document.saveForm,'" + tmpBaseURL + "?" + tmpURLParam + "');";
  		if (bIsLinux) {
        tmpResult += pPrefix + "<A href=\"javascript:" + tmpClick + "\" ";
      } else {
        tmpResult += pPrefix + "<A href=\"#\" onClick=\"" + tmpClick + "; return false;\" ";
      }
      tmpResult += "onMouseOver=\"window.status='Cancel'; return true;\"";
      tmpResult += ">" + Button.getJsButton(pSession ,"Cancel","") + "</A>\n";
      return tmpResult;
    } else {
      return "&nbsp;";
    }
  }
}
