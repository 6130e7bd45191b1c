package mellevex.layout.macro.label;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * This macro looks into the intid's of the addendum block of the DataSource
 * and anchors accordingly
 */
public class AddendumIndicatorMacro extends LabelMacro {

	public AddendumIndicatorMacro(LayoutPart p) {
		super(p);
	}
	
	public void checkProperties() throws IMException {
	}

	public void init() throws IMException {
	}

	/**
	 * Returns HTML code linking to the last addendum, unless the mode is
	 * <tt>printfriendly</tt> or there is no addendum.
	 * @param block
	 * @param mode The layout mode, such as <tt>editonly</tt>, <tt>printfriendly</tt>, etc.
	 * @param source The data source.
	 * @param key The key to data.
	 * @return The HTML code.
	 */
	public String getHtml(String block, String mode, LayoutDataSource source, String key) {
		String root = "";
		int end, backup;

		end = source.getRepeatCount("addendum");			 
			 
		if (!"printfriendly".equals(mode) && end > 0) {

			backup = source.getRepeatPointer("addendum");
			source.setRepeatPointer("addendum", end-1); //zero index
			String intid = source.getValue("addendum", "intid");
			source.setRepeatPointer("addendum", backup);

			String addendumRef = "<A href=\"#section_" + intid + "\">";
			root = "<b>" + addendumRef + "<font color=red><u>" + 
					"The report contains an addendum"+ 
					"</u></font></a></b>"; 
		} else {
			root ="&nbsp;";
		}
		return root;
	}
}
