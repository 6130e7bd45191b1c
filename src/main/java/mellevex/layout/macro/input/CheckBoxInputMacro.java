/*
 * Binds a yes/no field to a checkbox. checkProperties resolves the content property into a table
 * and a field. getHtml renders the stored value either as plain yes or no or, in edit mode, as a
 * checkbox backed by two hidden inputs.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

import java.util.Set;

public class CheckBoxInputMacro extends InputMacro {

  
  private String m_sSource;
  private String m_sField;

  public CheckBoxInputMacro(LayoutPart parent)
  {
    super(parent);
  }

  public void checkProperties () throws IMException
  {
    String info;
    
    String id = this.getID();
    if (id == null)
      info = "";
    else
      info = " " + id;

    String content = getProperty("content");
    if (content == null) throw new IMException("Required property \"content\" missing in CheckBoxInputMacro" + info + "!");

    // With an underscore, the content is split at its first one into table and field; without one,
    // it is a colid whose table is looked up and must be unique.
    int posUS = content.indexOf("_");
    if (posUS > -1) {
      m_sSource = content.substring(0,posUS);
      m_sField = content.substring(posUS+1);
    }
    else {
      m_sField = content;
      Set set = IMFieldManager.staticGetTableNames(content);
      if ((set == null) || (set.size() < 1)) {
        throw new IMException("Unknown colid \""+content+"\"  in CheckBoxInputMacro"+info+"!");
      }
      else if (set.size() > 1) {
        throw new IMException("The field with colid \"" + content + "\" is present in multiple tables" +
                              "("+Helper.array2String(set.toArray())+") in CheckBoxInputMacro"+info+"!");
      }
      m_sSource = (String)set.iterator().next();
    }
  }

  public String getHtml(String prefix, String mode, LayoutDataSource data, String method)
  {
    // Only the exact value yes counts as checked; null or any other value renders as no.
    boolean checked = "yes".equals(data.getValue(m_sSource, m_sField));
    String value = (checked ? "yes" : "no");
    String fieldName = "qe_"+data.getFormInputName(m_sSource, m_sField);
    String origName = "qo_"+data.getFormInputName(m_sSource, m_sField);
    if (!"editonly".equals(mode)) return value;
    // The qe_ hidden input carries the edited value, which the checkbox's onclick rewrites to yes
    // or no, while the qo_ input keeps the value as loaded; the checkbox itself has no name, so
    // only the hidden inputs are submitted with the form.
    StringBuffer sb = new StringBuffer("<input type=hidden name=\""+fieldName+"\" id=\""+fieldName+"\" value=\""+value+"\">");
    sb.append("<input type=hidden name=\""+origName+"\" id=\""+origName+"\" value=\""+value+"\">");
    sb.append("<input " + (checked ? "checked=\"checked\" " : "")
                        + "type=checkbox onclick=\"document.getElementById('"+fieldName+"').value=this.checked?'yes':'no'\">");
    return sb.toString();
  }

  public void init() throws IMException {
    //no init done
  }

  @Override
  protected String getFieldName() {
    return IMBaseFieldManager.staticGetUiName(m_sField);
  }

  @Override
  protected String getValue(LayoutDataSource data) 
  {
    return data.getValue(m_sSource, m_sField);
  }

  @Override
  protected FieldPointer getFieldPointer() 
  {
    return new FieldPointer(m_sSource, m_sField);
  }
}
