/*
 * Emits HTML for the report key images named one per line in the session's "pics" variable.
 * Outside print and edit mode it first writes a size selector whose option matching "imageSize" is
 * preselected. Each image src is the name, ".", the chosen size, "r", a per-name occurrence count
 * and ".jpg". Width and height come from imageSize or, when that is empty, from the line in
 * "picSizes" at the same position.
 */
package mellevex.report.macro.label;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.util.Helper;
import mellevex.util.ValTokenizer;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements display and re-sizing for report key-images.
 */
public class ReportImagesMacro extends LabelMacro {
	
	public ReportImagesMacro() {
		super();
	}
	
	public void init() throws IMException {
	}
	
	public String getHtml(String indent, String mode, IMSession session,
                          int activeInterpretationId,
                          Vector interpretations, Vector reports,
                          WorklistResult studyInfo, String parentId) {
		String out = "";
		boolean bEdit = "true".equals(session.sessionVariables.getProperty("bEdit"));
		String pics = session.sessionVariables.getProperty("pics");
		String imageSize = session.sessionVariables.getProperty("imageSize");
		if (imageSize == null) {
			imageSize = "";
		}
		
		boolean bPrint = "true".equals(session.request.getParameter("cPrintFriendly"));
		
		// A blank pics list returns an empty string before any selector is written.
		if (pics == null || pics.trim().length() == 0) {
			return out; // no pictures to display
		}
		
		if (! bPrint && ! bEdit) {
			String v;
			imageSize = imageSize.trim();
			String[] c = new String[] { "None", "", "128x128", "256x256", "512x512" };
			out += indent + "<FORM>\n";
			indent = indent(indent);
			out += indent + "<SELECT NAME=\"imgsize\" onChange=\"changeSize(this);\">\n";
			String sIndent = indent(indent);
			for (int j=0; j<c.length; j++) {
				v = c[j];
				// The empty option is submitted as an empty value but labelled "Original".
				if ("".equals(v)) {
					v = "Original";
				}
				// The raw option value is compared, so an empty or missing imageSize preselects
				// "Original".
				if (c[j].equals(imageSize)) {
					out += sIndent + "<OPTION VALUE=\"" + c[j] + "\" selected>&nbsp;" + v + "\n";
				} else {
					out += sIndent + "<OPTION VALUE=\"" + c[j] + "\">&nbsp;" + v + "\n";
				}
			}
			out += unIndent(sIndent) + "</SELECT>\n";
			indent = unIndent(unIndent(sIndent));
			out += indent + "</FORM>\n";
		}
		
		String picSizes = session.sessionVariables.getProperty("picSizes");
		if (picSizes == null) {
			picSizes = "";
		}
		String size = imageSize == null ? "" : imageSize.trim();
		// With "None", the selector is still returned but no images are written.
		if (size.equals("None")) {
			return out;
		}
		String pre = "r";
		String suf = ".jpg";
		
		ValTokenizer vtPics = new ValTokenizer(pics.trim(), '\n');
		// When no size is selected, lines of picSizes are consumed one per picture, so the i-th
		// sizes line describes the i-th picture.
		ValTokenizer vtSize = new ValTokenizer(picSizes.trim(), '\n');
		
		Properties preps = new Properties();
		
		while (vtPics.hasMoreTokens()) {
			String picName = vtPics.nextToken();
			String s = size;
			try {
				if ("".equals(s) && vtSize.hasMoreTokens()) {
					StringTokenizer st = new StringTokenizer(vtSize.nextToken());
					// Only five-field lines are used, taking the last two; for example "a b c 512
					// 384" gives "512x384", and any other count leaves the image without width and
					// height attributes.
					if (st.countTokens() == 5) {
						// skip the first three fields
						st.nextToken();
						st.nextToken();
						st.nextToken();
						String x = st.nextToken(); // width
						String y = st.nextToken(); // height
						s = x + "x" + y;
					}
				}
			} catch (Throwable e) {}
			String imgStr = "";
			if (! "".equals(s)) {
				try {
					// "512x384" becomes width="512" height="384" once the x is replaced by the
					// closing quote and height attribute.
					s = Helper.replace(Helper.htmlEncode(s,false,true), "x", "\" height=\"");
					imgStr = "width=\""+s+"\"";
				} catch (Throwable e) {}
			}
			// Repeated names are numbered in order; with size "256x256", two occurrences of "img1"
			// give img1.256x256r1.jpg and img1.256x256r2.jpg, and with the original size the first
			// gives "img1.r1.jpg".
			String num = preps.getProperty(picName, "0");
			int num0 = 0;
			try {
				num0 = Integer.parseInt(num);
			} catch (Throwable e) {}
			num0++;
			preps.setProperty(picName, "" + num0);
			out += indent + "<A><IMG src=\""+Helper.htmlEncode(picName+"."+size+pre+num0+suf,false,true)+"\" "
            + imgStr + " border=0 vspace=0 hspace=0></a> \n";
		}
		return out;
		
	}
	
	public void checkProperties() throws IMException{
	}
	
}
