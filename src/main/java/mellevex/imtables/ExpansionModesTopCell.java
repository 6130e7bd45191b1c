/*
 * Renders a row of buttons, one for no expansion and one per expand mode of the table's result,
 * marking the mode named by the request's cExpMode. printContent draws the "none" part first, then
 * a separator and part for each mode; getPart chooses between a plain button for the active mode
 * and a link that calls redirPage_Exp.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.tables.ExpandableResult;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TopCell;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

/**
 * Top cell offering the expansion modes of the table's result.
 *
 */
public class ExpansionModesTopCell extends TopCell {
	TableDescriptor m_descriptor;
	/**
	 * Constructor for ExpansionModesTopCell.
	 * @param descriptor
	 */
	public ExpansionModesTopCell(TableDescriptor descriptor) {
		super(descriptor.getTableProperties(), null);
		m_descriptor= descriptor;
	}
	/**
	 * Constructor for ExpansionModesTopCell.
	 * @param descriptor
	 * @param tableParams
	 */
	public ExpansionModesTopCell(TableDescriptor descriptor, Properties tableParams) {
		super(descriptor.getTableProperties(), tableParams);
		m_descriptor= descriptor;
	}
	/**
	 * @see TopCell#printContent(IMSession)
	 */
	public void printContent(IMSession s) throws IOException, IMException {
		JspWriter out= s.out;
		// The descriptor's result must be an ExpandableResult, or this cast throws
		// ClassCastException.
		ExpandableResult result= (ExpandableResult)m_descriptor.getResult();
		// With no cExpMode in the request, "none" is taken as active, so the "No expansion" entry
		// shows as selected.
		String act= s.imRequest.digUpVal("cExpMode", "none");
		String[] emodes= result.getExpandModes();
		out.print(getPart(s, "none", act));
		for (int i= 0; i< emodes.length; i++) {
			printSeparatorTD(s);
			out.print(getPart(s, emodes[i], act));
		}
	} //printContent()

	private String getPart(IMSession s, String mode, String act) {
		String result;
		// Example: modes {"date"} with act "date" gives a "No expansion" link, a separator, then a
		// plain button titled "expanded by date" using the image name plus ".p".
		if (mode.equals(act)) {
			result= JSHelper.getJsButton(s, Result.getExpImageName(mode)+".p", 0, 0,
			mode.equals("none") ? "Not expanded" : "expanded by "+mode);
		} else {
			// The mode is URL-encoded so names with spaces or ampersands survive in the query
			// fragment.
			result= JSHelper.getJsButtonLink(s, "redirPage_Exp('&cExpMode="+Helper.URLEncode(mode)+"')",
			Result.getExpImageName(mode), 0, 0,
			mode.equals("none") ? "No expansion" : "expand by "+mode);
		}
		return result;
	} //getPart()
} //class ExpansionModesTopCell
