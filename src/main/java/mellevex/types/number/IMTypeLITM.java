/*
 * For a stored "#", shows the current element count of the user list named by the row's list type
 * and its LUSR and LLST columns, then formats it as a number; iResult must then be a
 * UserListResult.
 */
package mellevex.types.number;

import mellevex.imtables.UserListResult;
import mellevex.lists.GenericUserList;
import mellevex.lists.ListDescriptor;
import mellevex.tables.Result;

import java.util.Properties;

public class IMTypeLITM extends IMTypeNumber {
    public String displayFieldText(String iStr, String iDefault, Result iResult, Properties iTexts) {
      if ("#".equals(iStr)) {
        String user=iResult.getValue("LUSR");
        String ID=iResult.getValue("LLST");
        iStr=""+GenericUserList.countListElements(new ListDescriptor(((UserListResult) iResult).getListType(), user, ID));
      }
      return super.displayFieldText(iStr, iDefault, iResult, iTexts);
    }
}
