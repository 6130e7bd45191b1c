package mellevex.report.macro.label;

import mellevex.report.macro.Macro;

/**
* Base class for macros applied to the "label" portion of the report.
*/
public abstract class LabelMacro extends Macro {

	public LabelMacro() {
		super();
	}

}
