/*
 * Renders HTML for the report thumbnails listed one per line in the session variable pics,
 * optionally preceded by a size selector form. The size comes from the session variable imageSize;
 * when it is empty, each picture may take its own width and height from the matching line of
 * picSizes. A per-name counter gives repeated names the successive suffixes r1, r2 and so on.
 */
package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.ValTokenizer;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * ReportImagesMacro variables: pics - a list of filenames,
 * corresponding to small images, ending with r1.jpg, r2.jpg,.. for successive
 * repeats.
 */
public class ReportImagesMacro extends LabelMacro {
	public ReportImagesMacro(LayoutPart instance) {
		super(instance);
	}

	public void init() throws IMException {
	}

	public String getHtml(String indent, String mode, LayoutDataSource dataSource, String path) {
		String html = "";
		boolean bEdit = "true".equals(dataSource.getSession().sessionVariables.getProperty("bEdit"));
		String pics = dataSource.getSession().sessionVariables.getProperty("pics");
		String imageSize = dataSource.getSession().sessionVariables.getProperty("imageSize");
		// The cPrintFriendly request parameter and the bEdit session flag each suppress the size
		// selector below.
		boolean bPrintFriendly = "true".equals(dataSource.getSession().request.getParameter("cPrintFriendly"));
		if (pics == null || pics.trim().length() == 0) {
			return "";
		}

		if (!bPrintFriendly && !bEdit) {
			if (imageSize == null) imageSize = "";
			imageSize = imageSize.trim();

			// The empty entry stands for the unscaled image and is shown as Original, while None
			// hides all images.
			final String[] sizes = { "None", "", "128x128", "256x256", "512x512" };

			html += indent + "<FORM>\n";
			indent = indent(indent);
			html += indent + "<SELECT NAME=\"imgsize\" onChange=\"changeSize(this);\">\n";
			indent = indent(indent);
			for (int i = 0; i < sizes.length; i++) {
				String text = sizes[i];
				if ("".equals(text)) text = "Original";

				// The option equal to the trimmed imageSize is marked selected, so a null or blank
				// imageSize selects Original.
				if (sizes[i].equals(imageSize)) {
					html += indent + "<OPTION VALUE=\"" + sizes[i] + "\" selected>&nbsp;" + text + "\n";
				} else {
					html += indent + "<OPTION VALUE=\"" + sizes[i] + "\">&nbsp;" + text + "\n";
				}
			}
			indent = unIndent(indent);
			html += indent + "</SELECT>\n";

			indent = unIndent(indent);
			html += indent + "</FORM>\n";
		}

		String picSizes = dataSource.getSession().sessionVariables.getProperty("picSizes");
		if (picSizes == null) picSizes = "";

		final String imgsize = (imageSize == null) ? "" : imageSize.trim();
		// With None, only the selector form is returned, or an empty string when the form was
		// suppressed.
		if (imgsize.equals("None")) return html;

		final String repstr = "r";
		final String ext = ".jpg";

		final ValTokenizer picsv = new ValTokenizer(pics.trim(), '\n');
		final ValTokenizer picSizesv = new ValTokenizer(picSizes.trim(), '\n');

		Properties nums = new Properties();

		while (picsv.hasMoreTokens()) {
			final String pic = picsv.nextToken();
			String imgSize = imgsize;
			try {
				// A picSizes line is consumed only when no global size is set, and it must hold
				// five whitespace-separated tokens, of which the fourth and fifth are width and
				// height; for example "p q r 640 480" gives 640x480.
				if ("".equals(imgSize) && picSizesv.hasMoreTokens()) {
					final StringTokenizer st = new StringTokenizer(picSizesv.nextToken());
					if (st.countTokens() == 5) {
						st.nextToken();
						st.nextToken();
						st.nextToken();
						imgSize = st.nextToken();
						imgSize = imgSize + "x" + st.nextToken();
					}
				}
			} catch (Throwable e) {
			}

			String s = "";
			if (!"".equals(imgSize)) {
				try {
					// For example 256x256 becomes width="256" height="256".
					s = "width=\"" + Helper.replace(imgSize, "x", "\" height=\"") + "\"";
				} catch (Throwable e) {
				}
			}

			// The src uses the global size, so pics "a\nb\na" with imageSize 256x256 yields
			// a.256x256r1.jpg, b.256x256r1.jpg and a.256x256r2.jpg, and an empty size yields
			// a.r1.jpg.
			final String sRep = nums.getProperty(pic, "0");
			int repno = 0;
			try {
				repno = Integer.parseInt(sRep);
			} catch (Throwable t) {
			}
			repno++;

			nums.setProperty(pic, "" + repno);

			html += indent + "<A><IMG src=\"" + pic + "." + imgsize + repstr + repno + ext + "\" " + s + " border=0 vspace=0 hspace=0></a> \n";
		}
		return html;
	}

	public void checkProperties() throws IMException {
	}
}
