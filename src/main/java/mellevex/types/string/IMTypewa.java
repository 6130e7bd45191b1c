/*
 * Turns a validator result string into "no", "yes" or "error", and with tabs on links it to the
 * scheduler page of its record. displayField reads the layout after '&', maps it to a scheduler
 * page and the ID column for that page, and takes the record ID from the Result. It then builds a
 * link that carries a back URL. Plain text from displayText is used when tabs are off, when both r
 * and t are null, or when no page matches.
 */
package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * Validator result, shown as yes/no/error and linked to the scheduler page of the record.
 */
public class IMTypewa extends IMTypeString {
    public String displayField(String val, String style, Result r, Properties t,
                         IMSession session) {
	if (r == null && t == null || !"true".equals(session.sessionVariables.getProperty("usetabs")))
	    return displayText(val);

	String valdisp = Helper.htmlEncode(displayText(val));

	String link = null;
	String colOfID = null;
	// the part after '&' names the layout of the validator
	String layout = val;
	if (!"no".equals(val)) {
	    // For example, "error&schDevice" gives the layout "schDevice". Without '&' the whole value
	    // is the layout, so "warning" matches no page.
	    int p = val.indexOf("&");
	    if (p != -1)
		layout = val.substring(p + 1, val.length());

	    if ("schOrder".equals(layout) || "schOrder.CheckIn".equals(layout) ||
		"schOrder.CheckOut".equals(layout) || "schOrder.Cancel".equals(layout)) {
		link = "/scheduler/orders.jsp";
		colOfID = "0ZID";
	    } else if ("schPatient".equals(layout) || "schPatient.CheckIn".equals(layout)) {
		link = "/scheduler/patients.jsp";
		colOfID = "0PAI";
	    } else if ("schDevice".equals(layout)) {
		link = "/scheduler/devices.jsp";
		colOfID = "0DID";
	    } else if ("schFacility".equals(layout)) {
		link = "/scheduler/facilities.jsp";
		colOfID = "0FID";
	    } else if ("schInsurer".equals(layout)) {
		link = "/scheduler/insurers.jsp";
		colOfID = "0IID";
	    } else if ("schProcedure".equals(layout)) {
		link = "/scheduler/procedures.jsp";
		colOfID = "0HID";
	    } else if ("schReferrer".equals(layout)) {
		link = "/scheduler/referrers.jsp";
		colOfID = "0XID";
	    }
	}

	// Covers "no" and any unknown layout, so only the listed layouts get a link.
	if (link == null)
	    return displayText(val);

	// now with link
	String from = session.request.getParameter("cContext");
	// The back URL is the host plus the page, keeping the caller's cContext if the request has
	// one.
	String retFrom = session.httpx_host + link;
	if (from != null)
	    retFrom += "?cContext=" + from;
	String originalID = r.getValue(colOfID);
	return "<A href=\"" + link + "?cOp=SeeValidator&cLayout=" + layout +
	    "&c" + colOfID + "=" + originalID + "&cBack=" + Helper.URLEncode(retFrom) +
	    "\">" + valdisp + "</A>";
    }

    public String displayText(String val) {
	if ("no".equals(val))
	    return val;

	// A value without '&' counts as a warning, so it shows "yes". "error&schOrder" shows "error",
	// as does any prefix other than "warning".
	int p = val.indexOf("&");
	String warningOrError = "warning";
	if (p != -1)
	    warningOrError = val.substring(0, p);

	if ("warning".equals(warningOrError))
	    return "yes";
	else
	    return "error";
    }
}
