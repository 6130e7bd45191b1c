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

}
