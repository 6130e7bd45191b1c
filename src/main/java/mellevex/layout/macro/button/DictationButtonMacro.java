/*
 * Renders a Listen Dictation button for the addendum's sound reference. In "printfriendly" mode it
 * outputs only a non-breaking space.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Button;

public class DictationButtonMacro extends ButtonMacro {
	public DictationButtonMacro(LayoutPart lp) {
		super(lp);
	}

	public void init() throws IMException {
		// none needed
	}

	public String getHtml(String indent, String mode, LayoutDataSource lds, String renderKey) {

		String output = "";

		if (mode.equals("printfriendly")) {
			output += "&nbsp;";
		} else {

			String dsURL = lds.getValue("addendum", "soundreference");

			// A null sound reference gives the disabled "ListenDictation.d" button with no link;
			// any other value, even an empty one, becomes the href.
			if (dsURL != null) {
				output += "<A HREF=\"" + dsURL + "\" " + "onMouseOver=\"window.status='Listen Dictation'; return true\">" + Button.getJsButton(lds.getSession(), "ListenDictation", "") + "</a>";
			} else {
				output += Button.getJsButton(lds.getSession(), "ListenDictation.d", "");
			}

		}

		return output;
	}

	public void checkProperties() throws IMException {
	}

}
