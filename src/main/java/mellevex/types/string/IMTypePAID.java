package mellevex.types.string;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

// ************************************************************************************************

/**
 * Type for patient ID.
 *
 */

public class IMTypePAID extends IMTypeString {
	  
	  // ******************************************************************************************
	  
	  /**
	   * Text input for the patient ID. Add a hidden field with the old value if not pInput
	   * and not EmptyInit.
	   */
	  
	  public String inputField (String pField, String pVal, Properties pQfs, IMBaseFieldManager pFManager, boolean pInput, IMSession pSession) 
	  throws IOException {
		if (pInput) {
			String mExtr = inputTextEdit(pField, pVal, "16", "64", pInput);
			return mExtr;
			}
		else if (pQfs.containsKey("EmptyInit")) {
			return inputTextEdit(pField, pVal, "16", "64", pInput);			
			}
		  else {
			String mExtr = "\n<INPUT type=hidden name='qo_"+pField+"' value='"+Helper.htmlEncode(pVal)+"'>\n";
			return mExtr+inputTextEdit(pField, pVal, "16", "64", pInput);
			}
		}
	  
	  // ***********************************************************************************************************
	  
	  /**
	   * allow to change UPI to anything - don't use * (so that one can use * for wildcard, if necessary)
	   */
	  
	  public String convertNewValue (HttpServletRequest pReq, String pField) throws IMException {
	    String mValue = pReq.getParameter("qe_"+pField);	    	   	    
	    return "*".equals(mValue) ? null : mValue;
	    }
	  
}
