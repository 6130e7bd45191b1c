package mellevex.types.string;

import mellevex.actions.UserList;
import mellevex.imsession.IMSession;
import mellevex.lists.GenericUserList;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

// ************************************************************************************************

/**
 * Type to display folder/list name (using cForeignKey). Table folder shows user name, too.
 *
 */


public class IMTypeLLST extends IMTypeString {

	public String displayField (String pVal, String pField, Result pResult, Properties pProperties, IMSession pSession) {
		String mText = displayFieldText(pVal, pField, pResult, pProperties);
		String mHtml = Helper.htmlEncode(mText,true);

		// build full name if owner is not empty
		String mOwner = pResult.getValue("LUSR", "");
		// The link key is "owner/list" when LUSR is set, e.g. "bob" and "work" give "bob/work",
		// and the bare list name otherwise.
		String mKey = Helper.URLEncode("".equals(mOwner) ? mText : mOwner+"/"+mText);

		// get list type from parameter - use 0 (folders) as default
		int mType = 0;
		try {
			// A non-numeric cListType leaves the type at 0 (folders).
			mType = Integer.parseInt(pSession.imRequest.getVal("cListType","0"));
		} catch (NumberFormatException e) {}

		// if compound, print italic bold
		boolean mCompound = UserList.isCompound(mType, mOwner, mText);
		String mCont = UserList.getProperty(mType, mOwner, mText, "cContainerLists");
		String mComp = UserList.getProperty(mType, mOwner, mText, "cCompoundLists");
		String mRet = "";
		if (mCont.length() > 0) {
			// Newline-separated container names are shown as a comma list in parentheses.
			mRet += " ("+Helper.htmlEncode(mCont.replace('\n', ','),true)+")";
		}
		if (mComp.length() > 0) {
			mRet += " : "+Helper.htmlEncode(mComp.replace('\n', '+'),true);
		}
		// The query parameter name carries the type, e.g. cList_0.
		return "<A href='"+ GenericUserList.INDEXPAGES[mType].get(0) +"?cList_"+mType+"="+mKey+"'>"+
				(mCompound ? "<b><i>" : "") +
				mHtml +
				(mCompound ? "</b></i>" : "") +
				"</A>"+
				mRet;
	}

}
