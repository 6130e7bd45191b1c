package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.JSHelper;

//The attributes of a button macro may be
// (optional) id (A word containing the id of the button, which can be used to tailor the check process, should therefore be included wherever possible)
public class SaveAndNewPatientButtonMacro extends ButtonMacro {
  
public SaveAndNewPatientButtonMacro(LayoutPart parent) { super(parent); }

public void init() throws IMException {}

public String getHtml(String indent, String mode, LayoutDataSource lds, String dumpCode) {
	if (mode.equals("editonly")) {
		StringBuffer buff = new StringBuffer(1024);
		buff.append(indent+"<A HREF=\"javascript:doSubmit(self.document.saveForm,'SaveNewPatient');\"> ");
		buff.append(JSHelper.getJsButton(lds.getSession(),"newButton",0,0,
				"Create New Patient","Create New Patient"));
		buff.append("</a>\n");
		return buff.toString();
	} else return "&nbsp;";		
}

public void checkProperties() throws IMException {}
}
