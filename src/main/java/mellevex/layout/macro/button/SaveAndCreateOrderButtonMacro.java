package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;

//The attributes of a button macro may be
// (optional) id (A word containing the id of the button, which can be used to tailor the check process, should therefore be included wherever possible)
public class SaveAndCreateOrderButtonMacro extends ButtonMacro {
  
public SaveAndCreateOrderButtonMacro(LayoutPart parent) { super(parent); }

public void init() throws IMException {}
	
public String getHtml(String indent, String mode, LayoutDataSource lds, String dumpCode) {
	if (mode.equals("editonly") && !"schPatient.CheckIn".equals(getRoot().getFullLayoutType())) {
		StringBuffer buff = new StringBuffer(1024);
		buff.append(indent+"<A HREF=\"javascript:doSubmit(self.document.saveForm,'SaveAndCreateOrder');\" ");
		buff.append("onMouseOver=\"window.status='Save and create order'; return true\">");
		buff.append(Button.getJsButton(lds.getSession(),"SaveOrder",""));
		buff.append("</a>\n");
		return buff.toString();
	} else return "&nbsp;";
}
public void checkProperties() throws IMException {}

}
