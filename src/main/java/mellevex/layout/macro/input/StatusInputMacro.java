/*
 * Emits the status editor for an addendum record. In editonly mode on a source that is not a final
 * report, it writes a hidden copy of the current status, the status input built by the si type,
 * hidden UID and type fields, and a script that hooks the status field's onchange to doChange. In
 * every other case it writes only a non-breaking space marker.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypesi;

/**
 * Renders the addendum status input together with hidden fields for the
 * original status, the UID and the type.
 */

public class StatusInputMacro extends InputMacro	{

	public StatusInputMacro (LayoutPart lPart)	{
		super(lPart);
	}

	public void checkProperties () throws IMException	{}
	public void init() throws IMException	{}

	public String getHtml (String indent, String mode, LayoutDataSource aSource, String sContext)	{
		String sResult = "";

		// Any mode other than editonly gets no input, and neither does a report data source marked
		// final; a source that is not a ReportDataSource always gets the input in editonly mode.
		if ((!"editonly".equals(mode))
				||
			((aSource instanceof ReportDataSource)
				&&
			((ReportDataSource) aSource).isFinal())) {
			sResult = indent + "&nbsp";
    } else {

			// Rights come from session variables as string flags, so an absent flag counts as
			// false; the status input gets the negated approve right and the admin right.
			boolean bIsAdmin  = "true".equals(aSource.getSession().sessionVariables.getProperty("bAdminRight"));
			boolean bIsAuthor = "true".equals(aSource.getSession().sessionVariables.getProperty("bApproveRight"));

			// Missing values default to CREATED status and AMENDMENT type, and the type is
			// upper-cased, so a stored "amendment" is submitted as AMENDMENT; the UID has no
			// default, and when it is null its hidden field is skipped.
			String sStatusID = aSource.getValue("addendum", "statid", "CREATED");
			String sTypeID = aSource.getValue("addendum", "typeid", "AMENDMENT").toUpperCase();
			String sUID = aSource.getValue("addendum", "sopiuid");

			//original value that was before input. needed to determine the status
			sResult+= indent + "<INPUT TYPE=HIDDEN NAME=" + aSource.getFormInputName("addendum", "statid") + "_orig " +
										"value=\"" + ((IMTypesi) IMType.getTypeFor("si")).getPBStatus(sStatusID) + "\">\n";
			//the input box
			sResult+= indent +
				((IMTypesi) IMType.getTypeFor("si")).input(aSource.getFormInputName("addendum", "statid")+"", sStatusID, !bIsAuthor, bIsAdmin) + "\n";
			//add the UID
			if (sUID!= null)	{
				sResult+= indent + "<INPUT TYPE=HIDDEN NAME=\"" + aSource.getFormInputName("addendum", "sopiuid") +
					"\" VALUE=\"" + sUID + "\">\n";
			}
			//fill in the type
			sResult+= indent + "<INPUT TYPE=HIDDEN NAME=\"" + aSource.getFormInputName("addendum", "typeid") +
				"\" VALUE=\"" + sTypeID + "\">\n";
			//javascript for highlight
			sResult+= indent + "<SCRIPT language=\"JavaScript\">\n";
			String sNextIndent = indent(indent);
			// The statid form input name is also used as the property name on the saveForm form
			// object, so the page's form must be named saveForm.
			sResult += sNextIndent + "self.document.saveForm."+aSource.getFormInputName("addendum", "statid")+".onchange = doChange;\n";
			sNextIndent = unIndent(sNextIndent);
			sResult+= sNextIndent + "</SCRIPT>\n";
		}

		return sResult;
	}

	protected String getFieldName()	{
		return "status";
	}

	protected String getValue (LayoutDataSource aSource)	{
		return "X";
	}

	protected FieldPointer getFieldPointer()	{
		return new FieldPointer("addendum", "statid");
	}

}
