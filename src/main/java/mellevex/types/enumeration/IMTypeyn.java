/*
 * Handles a yes/no field whose only allowed values are "no" and "yes". Depending on a flag and on
 * the field's properties, it builds either a JavaScript snippet or HTML form markup. A submitted
 * value is read back from the request parameter named qe_ plus the table tag.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypeyn extends IMTypeEnum {

   public IMTypeyn() {
   }

   static String[] valueRange = { "no", "yes" };

   public String[] enumValues() {
      return valueRange;
   }

   public String inputField(
      String tableTag,
      String enumValue,
      Properties qeph,
      IMBaseFieldManager bfm,
      boolean QEONLY,
      IMSession imSession)
      throws IOException {

      Helper.DEBUG("IMTypeyn.inputField", "called");
      // In this mode the result is JavaScript, not HTML: it selects the option of the form field
      // f.qe_<tag> whose value matches, then sets the field's value.
      if (QEONLY) {
         return "for (i = 0 ; i < f.qe_"
            + tableTag
            + ".options.length; i++)\n"
            + "{\n"
            + "  if (f.qe_"
            + tableTag
            + ".options[i].value == '"
            + IMTypeEnum.jsConvert(enumValue)
            + "')\n"
            + "    f.qe_"
            + tableTag
            + ".options[i].selected = true;\n"
            + "}\n"
            + "f.qe_"
            + tableTag
            + ".value='"
            + IMTypeEnum.jsConvert(enumValue)
            + "';\n";

      } else if (qeph != null && qeph.containsKey("EmptyInit")) {
         return inputSelect(tableTag, enumValue, valueRange, qeph, true, false).toString();
      } else {
         StringBuffer sb = new StringBuffer();
         // The hidden qo_ field keeps the value the form started with, and it is written before
         // the select list.
         sb.append(
            "\n<INPUT type=hidden name='qo_"
               + tableTag
               + "' value='"
               + Helper.htmlEncode(enumValue)
               + "'>\n");
         sb.append(inputSelect(tableTag, enumValue, valueRange, qeph, true, false));

         return sb.toString();
      }
   }

   public String selectField(
      String sTag,
      String sValue,
      String paramKey,
      IMBaseFieldManager imFieldManager)
      throws IOException {

      return "&nbsp;";
   }

   public String convertNewValue(HttpServletRequest request, String dbTag) throws IMException {
      return request.getParameter("qe_" + dbTag);
   }
}
