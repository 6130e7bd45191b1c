/*
 * Renders the word count of the target macro's text padded to seven columns or, for an editable
 * input target in edit mode, as a text field named after the form input plus wc that the page's
 * count script recomputes on blur.
 */
package mellevex.layout.macro.counter;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.input.InputMacro;

public class WordCounterMacro extends CounterMacro {

  public WordCounterMacro(LayoutPart parent) {
    super(parent);
  }
  
  public String getHtml(String prefix, String mode, LayoutDataSource data, String method) {
    // Null text is left as is; countWord reports it as zero.
    String inhalt = target.getText(data, method);
    if ((mode.equals("editonly")) && (data.isEditable(source, field)) && (target instanceof InputMacro)) {
      String fieldName = data.getFormInputName(source, field);
      return "<input type=\"text\" name=\"" + fieldName + "wc\" id=\"" + fieldName + "wc\" "+
             "size=\"7\" maxlength=\"7\" value=\""+countWord(inhalt)+"\" "+ 
             "onblur=\"count(self.document.saveForm." + fieldName + (isRTF(data.getSession()) ? "_cnt" : "") + "," + 
             "self.document.saveForm." + fieldName+"wc" + "," + "self.document.saveForm." + fieldName+"cc" + ")\">";
    }
    return countWord(inhalt);
  }
}
