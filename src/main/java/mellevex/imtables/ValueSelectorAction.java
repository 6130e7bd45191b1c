package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.Action;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.IOException;

/**
 * Cell content for a button with some data start a callBackParent()
 * of the parent document.
 * You are required to declare callBackParent(key, val, disp)
 * @see mellevex.tables.Action
 *
 */
public class ValueSelectorAction extends Action {

  public ValueSelectorAction(TableProperties tp, String field, String inputFieldID, String[] dispFields) {
    super(tp, field);
    m_bgColorName = "StudyRowShadow";
    m_inputFieldID = inputFieldID;
    m_dispFields = dispFields;
    m_dispTypes = new IMType[dispFields.length];
    for(int i=0; i<dispFields.length; i++) {
      m_dispTypes[i] = IMType.getTypeForColid(dispFields[i]);
    }
    m_descriptor = null;
  }

  /* escape backslash and double quote, replace "'" by "`",
   * then encode "%" for the javascript: URL and "&" for the HTML attribute */
  private String protect(String str) {
    String js = Helper.replace(Helper.replace(Helper.replace(str, "\\", "\\\\"), "\"", "\\\""), "'", "`");
    return Helper.replace(Helper.replace(js, "%", "%25"), "&", "&amp;");
  }

  private String getDispValueFrom(int i, Result res) {
    String raw = res.getValue(m_dispFields[i]);
    return m_dispTypes[i].displayText(raw);
  }

  /**
   * implementation
   * @see mellevex.tables.Action
   */
  public String getContent(IMSession env, Result res, String extraParam) throws IOException {
    StringBuffer disp = new StringBuffer(getDispValueFrom(0, res));
    for(int i=1; i<m_dispTypes.length; i++) {
      disp.append("/"+getDispValueFrom(i, res));
    }
    String callback = 
      "javascript:callBackParent(\"" + protect(""+m_inputFieldID) + "\", \"" + protect(""+res.getValue(m_field)) + "\", \"" + protect(""+disp) + "\")";
    return "<A href='" + callback + "'>"
      + "Apply" + "</A>\n";
  }

  private String m_inputFieldID;
  private String[] m_dispFields;
  private IMType[] m_dispTypes;
  protected TableDescriptor m_descriptor;
}
