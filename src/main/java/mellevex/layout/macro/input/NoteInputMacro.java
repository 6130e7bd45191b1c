package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * NoteInputMacro displays an inputm element for Notes, controlled by several
 * permission restrictions.
 */
public class NoteInputMacro extends TextAreaInputMacro {

	public NoteInputMacro(LayoutPart parent) {
		super(parent);
	}

	public void checkProperties() throws IMException {
		setProperty("content", "addendum_note");
		rows = "4";
		super.checkProperties();
	}

	public String getHtml(String indent,
			String mode, LayoutDataSource data, String path) {
        if (    data.getSession().regRights.indexOf(82) == -1 
             && data.getSession().regRights.indexOf(84) == -1)
        {
            // neither right 82 nor right 84 - nothing is shown
            return indent
               + "&nbsp;";
        }
        if (    data.getSession().regRights.indexOf(82) == -1 
             && "editonly".equals(mode))
        {
            // without right 82 the note is only viewed
            mode = "viewonly";
        }
		String parentHtml = super.getHtml(indent, mode, data, path);
		
		if (parentHtml==null || parentHtml.length()==0) {
		    return indent
	         + "&nbsp;";
		} else {
		    return indent
		    + "<table cellpadding=0 cellspacing=0><tr><td>\n"
		    + parentHtml
		    + "</td></tr></table>";
		}
	}
    
    /**
     * as notes should be visible and editable even without a value
     * @see mellevex.layout.macro.Macro#dontHideMe
     */
    public boolean dontHideMe()
    {
        return true;
    }
	
	
}
