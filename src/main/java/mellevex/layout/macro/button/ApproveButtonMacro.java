/*
 * Renders the approve controls of a layout as HTML, and only when the session variable
 * bApproveRight is exactly "true". In "batch approving" mode getHtml hands off to getBatchHtml,
 * which draws previous/next, approve/unapprove, finish and cancel buttons. Those buttons all
 * submit one GET form to batchReportSign.jsp on the referring host. In any other mode, and only
 * for an addendum with status TRANSCRIBED, it emits a hidden POST form to the session's urlName
 * plus an Approve link that submits it. Both paths draw form-name suffixes from one static
 * counter, so each link reaches its own form. check() refuses placement inside an "external" type.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.jsputil.RedirectToolbox;
import mellevex.jsputil.ReportToolbox;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.IMType;
import mellevex.util.Button;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.Properties;

public class ApproveButtonMacro extends ButtonMacro {

	public ApproveButtonMacro(LayoutPart lp) {
		super(lp);
	}

	private static int counter = 0;

	/**
	 * Bumps the static counter shared by every instance and returns the new value, so the first
	 * call yields 1 and the form is named approveForm_1.
	 */
	private static int getCounter() {
		try {
			counter++; 
		} catch (Throwable th) {
			counter = 0;
		}

		return counter;
	}

	public void checkProperties() throws IMException {
		// none needed
	}

	public void init() throws IMException {
		// none needed
	}

	public void check() throws IMException {
		// not allowed in externals
		if (this.isInType("external")) {
			throw new IMException("Approve button may not be added to externals!");
		}
	}

	public String getHtml(String indent, String mode, LayoutDataSource lds, String renderKey) {

		String output = "";

		String addendumStatus = lds.getValue("addendum", "statid", "CREATED");

		/* we're serious when we check this... */
		if (!"true".equals((String) lds.getSession().sessionVariables.getProperty("bApproveRight"))) {
			return output;
		}

		// default behavior for batch approving mode, ignore addendum status
		if ("batch approving".equals(mode)) return getBatchHtml(indent, mode, renderKey, lds);

		/* if already approved, don't offer another approve button */
		if (!"TRANSCRIBED".equals(addendumStatus)) return output;

		// These addendum values go unescaped into the hidden inputs below, which carry them to
		// urlName.
		String sopiuid = lds.getValue("addendum", "sopiuid");
		String typeid = lds.getValue("addendum", "typeid");

		// The form posts to the URL stored in the session rather than a fixed page.
		String urlName = (String) lds.getSession().sessionVariables.getProperty("urlName");

		// The same suffix, for example "_3", names the form and is repeated in the link's doSubmit
		// call, so the two must be built from this one value.
		String FORM_NO = "_" + getCounter();

		output += indent + "<FORM action=\"" + urlName + "\" name=\"approveForm" + FORM_NO + "\" method=post>\n";
		indent = LayoutPart.indent(indent);

		output += indent + "<INPUT type=\"hidden\" name=\"int0_sopiuid\" value=\"" + sopiuid + "\">\n";
		output += indent + "<INPUT type=\"hidden\" name=\"int0_typeid\" value=\"" + typeid + "\">\n";
		// The status id sent with the form is always the constant 100, whatever the current
		// status.
		output += indent + "<INPUT type=\"hidden\" name=\"int0_statid\" value=\"100\">\n";
		// Session-wide hidden fields from ReportToolbox are appended inside the form before it is
		// closed.
		output += ReportToolbox.getCommonHidden(lds.getSession(), indent) + "\n";

		indent = LayoutPart.unIndent(indent);
		output += indent + "</FORM>\n";

		// The link sits after the closed form and reaches it by name through self.document, which
		// is why the name must be unique on the page.
		output += indent + "<A HREF=\"javascript:doSubmit(self.document.approveForm" + FORM_NO + ",'Approve');\" ";
		output += "onMouseOver=\"window.status='Approve'; return true\">";

		// This uses the inherited indent/unIndent rather than the LayoutPart statics used around
		// the form.
		indent = indent(indent);

		output += indent + Button.getJsButton(lds.getSession(), "Approve", "") + "\n";

		indent = unIndent(indent);
		output += indent + "</a>\n";

		return output;
	}

	/**
	 * Renders once per interpretation per render pass, tracked in the properties object tied to
	 * renderKey. It shows navigation only when the item is not both first and last, and closes
	 * with Finish and Cancel.
	 */
	public String getBatchHtml(String indent, String mode, String renderKey, LayoutDataSource lds) {

		Properties ht = getRenderStuff(renderKey);

		String sopiUid = lds.getValue("addendum", "sopiuid");
		String intId = lds.getValue("addendum", "intid");
		// Keys use at most the first 16 characters of intid; a 20-character id keeps only its
		// first 16, so two ids that share those characters count as one.
		if (intId.length() > 16) intId = intId.substring(0, 16);
		String sopiStatus = lds.getValue("addendum", "statid", "CREATED");

		boolean approved = "TRANSCRIBED".equals(sopiStatus);

		if (ht.containsKey("approveButtonMacro_" + intId)) {
			Helper.DEBUG("ApproveButtonMacro", "skipping, already in map");
			return "";
		}
		// The key is recorded before the active-interpretation test, so an interpretation skipped
		// below is also skipped by any later call in the same pass.
		ht.setProperty("approveButtonMacro_" + intId, "true");

		/*
		 * User selected another interpretation; this one should not be
		 * rendered!
		 */
		String activeSopiUid = lds.getSession().request.getParameter("cIntID");
		// With cIntID "ABC.1" and intId "ABC" rendering goes on; an absent or empty cIntID lets
		// every interpretation through.
		if (activeSopiUid != null && activeSopiUid.length() > 0 && !activeSopiUid.startsWith(intId)) {
			Helper.DEBUG("ApproveButtonMacro", "skipping " + intId + ", not the active interpretation (" + activeSopiUid + ")");
			return "";
		}

		String currentID = sopiUid;
		boolean isSelected = "true".equals(lds.getSession().request.getParameter("cIsSelected"));

		boolean isFirst = "true".equals(lds.getSession().request.getParameter("cIsFirst"));
		boolean isLast = "true".equals(lds.getSession().request.getParameter("cIsLast"));

		String FORM_NO = "_" + getCounter();
		String output = "";

		String referringHost = "";
		try {
			// On IMException or SQLException the host stays empty, so the form action becomes the
			// relative path /cases/batchReportSign.jsp.
			referringHost = RedirectToolbox.getReferringHost(lds.getSession());
		} catch (IMException imex) {
			// not a referring host found
		} catch (SQLException sqle) {
			// not a referring host found
		}

		output += indent + "<FORM action=\"" + referringHost + "/cases/batchReportSign.jsp\" name=\"batchApproveForm" + FORM_NO + "\" method=get>\n";
		indent = LayoutPart.indent(indent);
		// cOp starts empty; each link below passes an operation name ("prev", "next", "approve",
		// "unapprove", "finish", "cancel") to doSubmit along with this form.
		output += indent + "<input type=hidden name=\"cContext\" value=\"" + lds.getSession().imRequest.m_context + "\">\n";
		output += indent + "<input type=hidden name=\"cCurrentID\" value=\"" + currentID + "\">\n";
		output += indent + "<input type=hidden name=\"cOp\" value=\"\">\n";

		indent = LayoutPart.unIndent(indent);
		output += indent + "</FORM>\n";

		/* render the form-based navigation buttons, if needed */
		output += indent + "<table cellpadding=0 cellspacing=0 border=0>\n";
		indent = LayoutPart.indent(indent);

		// The navigation row is left out only when the item is both first and last, meaning a
		// batch of one. At either edge the disabled ".d" button is drawn without a link.
		if (!isFirst || !isLast) {
			output += indent + "<tr>\n";
			indent = LayoutPart.indent(indent);

			output += indent + "<td>\n";
			indent = LayoutPart.indent(indent);

			if (!isFirst) {
				output += indent + "<A HREF=\"javascript:doSubmit(self.document.batchApproveForm" + FORM_NO + ",'prev');\" ";
				output += "onMouseOver=\"window.status='Go to previous'; return true\">";
				indent = indent(indent);
				output += indent + Button.getJsButton(lds.getSession(), "Previous", "") + "\n";
				indent = unIndent(indent);
				output += indent + "</a>\n";
			} else {
				output += indent + Button.getJsButton(lds.getSession(), "Previous.d", "") + "\n";
			}

			indent = LayoutPart.unIndent(indent);
			output += indent + "</td>\n";

			output += indent + "<td>\n";
			indent = LayoutPart.indent(indent);

			if (!isLast) {
				output += indent + "<A HREF=\"javascript:doSubmit(self.document.batchApproveForm" + FORM_NO + ",'next');\" ";
				output += "onMouseOver=\"window.status='Go to next'; return true\">";
				indent = indent(indent);
				output += indent + Button.getJsButton(lds.getSession(), "Next", "") + "\n";
				indent = unIndent(indent);
				output += indent + "</a>\n";
			} else {
				output += indent + Button.getJsButton(lds.getSession(), "Next.d", "") + "\n";
			}
			indent = LayoutPart.unIndent(indent);
			output += indent + "</td>\n";

			indent = LayoutPart.unIndent(indent);
			output += indent + "</tr>\n";
		}

		// The flag is true only for status TRANSCRIBED. cIsSelected then chooses between Unapprove
		// and Approve, and only the Approve link gets the defaultButton name and id.
		if (approved) {
			output += indent + "<tr>\n";
			indent = LayoutPart.indent(indent);

			output += indent + "<td colspan=2 align=center>\n";
			indent = LayoutPart.indent(indent);

			if (isSelected) {
				output += indent + "<A HREF=\"javascript:doSubmit(self.document.batchApproveForm" + FORM_NO + ",'unapprove');\" ";
				output += "onMouseOver=\"window.status='Unselect for approval'; return true\">";
				indent = indent(indent);
				output += indent + Button.getJsButton(lds.getSession(), "Unapprove", "") + "\n";
				indent = unIndent(indent);
				output += indent + "</a>\n";
			} else {
				output += indent + "<A name=\"defaultButton\" id=\"defaultButton\" HREF=\"javascript:doSubmit(self.document.batchApproveForm" + FORM_NO + ",'approve');\" ";
				output += "onMouseOver=\"window.status='Select for approval'; return true\">";
				indent = indent(indent);
				output += indent + Button.getJsButton(lds.getSession(), "Approve", "") + "\n";
				indent = unIndent(indent);
				output += indent + "</a>\n";
			}

			indent = LayoutPart.unIndent(indent);
			output += indent + "</td>\n";

			indent = LayoutPart.unIndent(indent);
			output += indent + "</tr>\n";
		} else {

			output += indent + "<tr>\n";
			indent = LayoutPart.indent(indent);

			output += indent + "<td colspan=2>\n";
			indent = LayoutPart.indent(indent);

			output += indent + "This interpretation has<br>";
			output += "been set to <font color=\"red\"><b>";
			// Any other status is shown in red through the "si" type's display text, with no
			// approve option.
			output += IMType.getTypeFor("si").displayText(sopiStatus);
			output += "</b></font>\n";

			indent = LayoutPart.unIndent(indent);
			output += indent + "</td>\n";

			indent = LayoutPart.unIndent(indent);
			output += indent + "</tr>\n";
		}

		// The Finish and Cancel row is emitted in every case that reaches this point.
		output += indent + "<tr>\n";
		indent = LayoutPart.indent(indent);

		output += indent + "<td>\n";
		indent = LayoutPart.indent(indent);

		output += indent + "<A HREF=\"javascript:doSubmit(self.document.batchApproveForm" + FORM_NO + ",'finish');\" ";
		output += "onMouseOver=\"window.status='Finish batch approval'; return true\">";
		indent = indent(indent);
		output += indent + Button.getJsButton(lds.getSession(), "Finish", "") + "\n";
		indent = unIndent(indent);
		output += indent + "</a>\n";

		indent = LayoutPart.unIndent(indent);
		output += indent + "</td>\n";

		output += indent + "<td>\n";
		indent = LayoutPart.indent(indent);

		output += indent + "<A HREF=\"javascript:doSubmit(self.document.batchApproveForm" + FORM_NO + ",'cancel');\" ";
		output += "onMouseOver=\"window.status='cancel batch approval'; return true\">";
		indent = indent(indent);
		output += indent + Button.getJsButton(lds.getSession(), "Cancel", "") + "\n";
		indent = unIndent(indent);
		output += indent + "</a>\n";

		indent = LayoutPart.unIndent(indent);
		output += indent + "</td>\n";

		indent = LayoutPart.unIndent(indent);
		output += indent + "</tr>\n";

		// This unindent matches the indent taken after the table opened, returning to the caller's
		// indentation.
		indent = LayoutPart.unIndent(indent);
		output += indent + "</table>\n";

		return output;
	}
}
