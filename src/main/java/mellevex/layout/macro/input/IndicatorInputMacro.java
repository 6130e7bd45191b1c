/*
 * Renders the normality flag of the addendum table as an editable check box or as read-only text.
 * It also supplies the field name, value and pointer that the inherited mandatory check and style
 * lookup use. getHtml returns nothing for the external type and a non-breaking space when
 * normality is hidden; otherwise the mode and the field's editability pick the branch.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.enumeration.IMTypeni;

/**
 * A check box to set the normality indicator in the addendum table.
 */
public class IndicatorInputMacro extends InputMacro {

   public IndicatorInputMacro(LayoutPart parent) {
      super(parent);
   }

   public void checkProperties() throws IMException {
   }

   public void init() throws IMException {
   }

   public String getHtml(String indent, String mode, LayoutDataSource data,
         String path) {
      if (isInType("external")) {
         return "";
      }
      if (!IMTypeni.isNormalityShown()) {
         return indent + "&nbsp;\n";
      }

      String normalityName = data.getFormInputName("addendum", "normality");
      String dispValue = data.getValue("addendum", "normality");

      // Only editonly mode with an editable field gets the check box; every other case falls
      // through to the text branch.
      if (!isInType("external") && mode.equals("editonly")
            && data.isEditable("addendum", "normality")) {
         // omit the check box during external type (referring/requesting) for
         // now
         if (dispValue == null || dispValue.length() == 0
               || IMTypeni.getNumeric(dispValue) == 0) {
            // An empty value, or one whose numeric form is zero, takes the configured default, so
            // the box starts as NORMAL or ABNORMAL.
            dispValue = IMTypeni.isNormalByDefault() ? "NORMAL" : "ABNORMAL";
         }

         StringBuffer ret = new StringBuffer("");
         // The hidden field carries the submitted value; the unnamed check box only rewrites it
         // through its onChange script, so unticking it sets the hidden value to ABNORMAL.
         ret.append(indent + "<input type=hidden name=\"" + normalityName
               + "\" value=\"" + dispValue + "\">\n");
         ret.append(indent
               + "<nobr>"
               + IMTypeni.getNormalityLabel()
               + " <input type=checkbox onChange=\""
               + normalityName
               + ".value=this.checked?'NORMAL':'ABNORMAL\';\""
               + ("NORMAL".equals(dispValue) ? " checked" : "")
               + "></nobr>\n");
         return ret.toString();
      } else {
         if (dispValue == null || dispValue.length() == 0
               || IMTypeni.getNumeric(dispValue) == 0) {
            // Read-only output uses a separate default for unknown values.
            dispValue = IMTypeni.isUnknownNormal() ? "NORMAL" : "ABNORMAL";
         }
         // Only the exact string NORMAL shows the normal text; anything else shows the abnormal
         // one.
         return indent + ("NORMAL".equals(dispValue) ? IMTypeni.getNormalValue() : IMTypeni.getAbnormalValue());
      }
   }

   @Override
   protected String getFieldName() {
      return IMTypeni.getNormalityLabel();
   }

   @Override
   protected String getValue(LayoutDataSource data) {
      return data.getValue("addendum", "normality");
   }

   @Override
   protected FieldPointer getFieldPointer() {
      return new FieldPointer("addendum", "normality");
   }
}
