package mellevex.types.string;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

// *******************************************************************************************************************

/**
 * Type for patient names. This type 
 * - replaces "." by " " and shows that as full name for link to the record data, and
 * - provides the link to the case's primary series if the study is in mrbs.
 */

public class IMTypePANM extends IMTypePN {
	
	public String displayFieldText (String pText, String pField, Result pResult, Properties pProperties) {
  	return super.displayText(pText);
  	}
	
	public String displayField (String pVal, String pField, Result pResult, Properties pProperties, IMSession pSession) {
		String mText = Helper.htmlEncode(displayFieldText(pVal, null, pResult, pProperties));
		if (pResult == null || pProperties == null)
			return super.displayField(pVal, pField, pResult, pProperties, pSession);
		long mNimg = 0;
		try {
			mNimg = Long.parseLong(pResult.getValue("NIMG", "0"));
		} catch (Throwable e) {}
		String mStUID = pResult.getValue("SYUI");
		String mStat = pResult.getValue("STAT", "--");
		String mRights = pProperties.getProperty("Rights");
		if (mStUID == null || -1 == mRights.indexOf("O") || mStat.startsWith("-"))
			return mText;
		// if we have got this far, we want to display a hyperlink to the case. However, this
		// only works if this is a table of studies.
		String mSource = pResult.getRecordSource();
		if (pResult instanceof WorklistResult && ((WorklistResult) pResult).isFolder()) {
			if (mNimg > 0)
				return "<A href=\"../cases/getpbs.jsp?cGr="+mStUID+"\">"+mText+"</A>";
			else
				return mText;
			}
		// not a folder: do we have a source at all?
		if (!("LOCAL".equals(mSource)))
			return mText;		
		String mRelOrig = pProperties.getProperty("Relev");
		String mRelens = pProperties.getProperty("RelevParams");
		String mBackens = pProperties.getProperty("BackParams");

		if ("".equals(mText))
			mText = "&nbsp;";		
		if (mRelOrig != null) {
			// CSV report: link to the primary series only if there are images
			if (mNimg > 0)
				return "<A href=\"../cases/getpbs.jsp?cGr="+mStUID+"\">"+mText+"</A>";
			else
				return mText;							
			}
		else {
			if (null == mBackens)
				mBackens = "";
			if (null != mRelens)
				mBackens+=mRelens;
			// prior3 (w/ image count), prior2 if local-only is suppressed
			String mPrior = "3";
			if ("true".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "SuppressLocalOnly", "false"))) {
				mPrior = "2";
			}
			return "<A href='JavaScript: redirPage_prior"+mPrior+"(\""+mStUID+"\")'>"+mText+"</A>";
			}
		}
	
}
