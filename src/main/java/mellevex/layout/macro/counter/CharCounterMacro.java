/*
 * Renders the character count of the target macro's text, either as a number right-aligned to
 * seven columns or, when the target is an editable input in edit mode, as a text field that the
 * page's count script updates on blur.
 */
package mellevex.layout.macro.counter;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.input.InputMacro;

public class CharCounterMacro extends CounterMacro {

  public CharCounterMacro(LayoutPart parent) {
    super(parent);
  }
  
  public String getHtml(String prefix, String mode, LayoutDataSource data, String method) {
    String inhalt = target.getText(data, method);
    // A null text counts as zero characters.
    if (inhalt == null) inhalt = "";
    if ((mode.equals("editonly")) && (data.isEditable(source, field)) && (target instanceof InputMacro)) {
      String fieldName = data.getFormInputName(source, field);
      return "<input type=\"text\" name=\"" + fieldName + "cc\" id=\"" + fieldName + "cc\" "+
             "size=\"7\" maxlength=\"7\" value=\""+alignRight(""+inhalt.length(), 7)+"\" "+
             "onblur=\"count(self.document.saveForm." + fieldName + (isRTF(data.getSession()) ? "_cnt" : "") + "," + 
             "self.document.saveForm." + fieldName+"wc" + "," + "self.document.saveForm." + fieldName+"cc" + ")\">";
    }
    return alignRight(""+inhalt.length(), 7);
  }
}
