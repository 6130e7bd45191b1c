package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

public abstract class ButtonMacro extends Macro {
	public ButtonMacro(LayoutPart lp) {
		super(lp);
	}

	public String getStyleClass(String mode) {
		return "LayoutButton";
	}

	public void checkMandatory(Validator mv) {
	}

	/** s for a single-quoted JavaScript string: letters, digits and URL characters stay, all else becomes a four-digit unicode escape */
	protected static String escapeJs(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "/:.?=_-~,".indexOf(c) != -1) {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}

}
