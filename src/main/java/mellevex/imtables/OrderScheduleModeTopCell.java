/*
 * Renders a toolbar cell with one button for each order schedule mode: all orders, scheduled
 * orders and unscheduled orders. The current mode is read from the request value
 * cOrderScheduleMode, falling back to SCH_DEFAULT. The matching mode is drawn as a pressed image
 * with no action. The other modes are links that call redirPage_Exp with that mode's URL-encoded
 * name. Each mode string serves as the button label, the request value and the key into the
 * image-name table.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TopCell;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class OrderScheduleModeTopCell extends TopCell {

	/**
	 * Equals the number of entries returned by getModes.
	 */
	public final static int SCH_MODENUM = 3;

	public final static String  SCH_NONE				= "All Orders";
	public final static String	SCH_SCHEDULED			= "Scheduled Orders";
	public final static String	SCH_UNSCHEDULED			= "Unscheduled Orders";
	/**
	 * Passed to digUpVal in printContent as the fallback mode.
	 */
	public final static String	SCH_DEFAULT				= SCH_UNSCHEDULED;

	/**
	 * A new array is built on each call, and its order sets the left-to-right order of the
	 * buttons.
	 */
	private final static String[] getModes() {
    	return new String[] {
			SCH_NONE,
			SCH_SCHEDULED,
			SCH_UNSCHEDULED
    	};
    }

	/**
	 * Maps each mode string to an image base path, and getPart appends ".p" for the selected mode.
	 */
	private static Properties SCH_MODE_IMG_NAMES;
	static {
		SCH_MODE_IMG_NAMES = new Properties();
		SCH_MODE_IMG_NAMES.setProperty(SCH_NONE, 		"/art/b/expOrderSchedule");
		SCH_MODE_IMG_NAMES.setProperty(SCH_SCHEDULED, 	"/art/b/expSchedule");
		SCH_MODE_IMG_NAMES.setProperty(SCH_UNSCHEDULED, "/art/b/expOrder");
	}
	/**
	 * Properties.getProperty returns null for a string that is not one of the three mode keys.
	 */
	public static String getSchImageName(String mode) {
		return (String)SCH_MODE_IMG_NAMES.getProperty(mode);
	}
	TableDescriptor		m_descriptor;

    public OrderScheduleModeTopCell(TableDescriptor descriptor) {
		super(descriptor.getTableProperties(), null);
		m_descriptor = descriptor;
	}
    public OrderScheduleModeTopCell(TableDescriptor descriptor, Properties props) {
		super(descriptor.getTableProperties(), props);
		m_descriptor = descriptor;
	}

    public void printContent(IMSession imSes) throws IOException, IMException {
		JspWriter out = imSes.out;

		String mode = imSes.imRequest.digUpVal("cOrderScheduleMode", SCH_DEFAULT);
		String[] modes = getModes();
		for (int i = 0; i < modes.length; i++) {
			// Each button is preceded by its own separator cell, so three modes give three
			// separators.
			printSeparatorTD(imSes);
			out.print(getPart(imSes, modes[i], mode));
		}
    }

	private String getPart(IMSession imSes, String modeName, String mode) {
		// Plain string equality decides the pressed button, so if the request value matches no
		// mode, all three are drawn as links.
		if(modeName.equals(mode)) {
			return JSHelper.getJsButton(imSes, getSchImageName(modeName) +".p", 0, 0, "Show "+ modeName);
		}
		else return JSHelper.getJsButtonLink(imSes, "redirPage_Exp('&cOrderScheduleMode="+ Helper.URLEncode(modeName) +"')",
					getSchImageName(modeName), 0, 0, "Show "+ modeName);
	}
}
