package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

//The attributes of a button macro may be
// (optional) id (A word containing the id of the button, which can be used to tailor the check process, should therefore be included wherever possible)
public class UnfinalButtonMacro extends ButtonMacro {
	
public UnfinalButtonMacro(LayoutPart parent) { super(parent); }

public void checkProperties() throws IMException {}

public void init() throws IMException {}

public void check() throws IMException {
	// Must not be in externals
	if (isInType("external")) throw new IMException("Unfinal button may not be added to externals!");
}

public String getHtml(String indent, String mode, LayoutDataSource lds, String dumpCode) {
	String statid = lds.getValue("addendum","statid","CREATED");
	boolean approveRight = lds.getSession().regRights!=null && lds.getSession().regRights.indexOf('@') > -1;
	if (approveRight && "APPROVED".equals(statid) && "viewonly".equals(mode)) {
		String sopiuid = lds.getValue("addendum","sopiuid");
		StringBuffer buff = new StringBuffer(512);
		buff.append(indent+"<A HREF=\"/cases/unfinal.jsp?cSOPIUID="+sopiuid+"\" ");
		buff.append("onMouseOver=\"window.status='Unfinal'\">\n");
		indent = indent(indent);
		buff.append(indent+"Unfinal\n");
		indent = unIndent(indent);
		buff.append(indent+"</a>\n");
		return buff.toString();
	} else return "";
}

}
