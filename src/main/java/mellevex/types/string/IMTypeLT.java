package mellevex.types.string;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

// *******************************************************************************************************************

/**
 * Format for large text fields. If the field contains a SR study instance UID, it is shortened to 
 * max 32 chars, the non-shortened field is displayed by a link to 
 * displayLongValue.jsp?cStudy=<SYUI>&cField=<N>. The popup window looks like IMTypeST_LINK, except
 * it displays the complete content of the field instead of the record data, and doen't allow
 * editing.  
 */

public class IMTypeLT extends IMTypeString {
	
	public String displayField (String pVal, String pField, Result pResult, Properties pProperties, IMSession pSession) {
		String mUid = null;
		FieldManager mManager = null;
		if (pResult != null) {
			mUid = pResult.getValue("SYUI");
			mManager = pResult.getFieldManager();
		}
		if (mUid == null || null == mManager || !(mManager instanceof IMFieldManager)) {
			// following is for generating csv reports, which don't have record results, and for 
			// empty SR reports, for which there is no study entry.
			String mRet = super.displayField(pVal, pField, pResult, pProperties, pSession);
			return "".equals(mRet) ? "-" : mRet;		
		}
		String mText = displayFieldText(pVal, null, pResult, pProperties);
		if (mText != null && mText.length() > 32) {
			mText = mText.substring(0, 32);
		  	mText = Helper.htmlEncode(mText);
		  	if ("".equals(mText))
		  		mText = "-";
		  	return "<A href=\"javascript:void IMpopup('/cases/displayLongValue.jsp?cStudy="+mUid+"&cField="+pField+"', 'Study_Comments');\">"+mText+"</A>";
		  	}
		else {
			 // without link
			return Helper.htmlEncode(mText);			
		}
	}

	// *******************************************************************************************************
	
	

/**
 * Writes the value to a temporary file and returns the modification tag referring to it.
 */

protected String createModFileTag (String pTag, String pPos, String pValue) {
if (pTag == null || pPos == null || pValue == null)
	return "";
String mFileName = IMEnv.getEnv ("TMP") + "/multilinetext_mod."+System.currentTimeMillis()+"."+Helper.getCounter();		
Helper.writeTextFile (mFileName, pValue);
return 
	"-t \"("+pTag+")\" "+
	"-r "+pPos+" "+
	"-b \""+mFileName+"\"\n";
	}

// *******************************************************************************************************

/**
 * input fields for field value update. For LT types we REALLY want a textarea
 */

public String inputField(String pField, String pVal, Properties pQfs, IMBaseFieldManager pFManager, boolean pReadOnly, IMSession pSession) 
throws IOException {
	// if UID is given, look up the SR value. Change it only if SR works
	String mUID = pQfs.getProperty("StudyInstanceUID");
	String mVal = pVal;
	if (mUID != null) {
		try {
			mVal = Helper.readValueFromDicom(mUID, pField);
		} catch (SQLException e) { /*completely empty and ignore*/}								  
	}
	String mRet = "";
	if (!pReadOnly) {		
		mRet += inputOldValue(pField, mVal, pQfs.containsKey("EmptyInit"));			
		}	
	mRet += "<TEXTAREA NAME=\"qe_"+pField+"\" WRAP=\"SOFT\" rows=5 cols=20>" + Helper.htmlEncode(mVal) + "</TEXTAREA>";	
	return mRet;
	}
}
