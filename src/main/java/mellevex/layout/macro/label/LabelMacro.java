package mellevex.layout.macro.label;

import mellevex.layout.LayoutPart;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

/** 
 * Macros implement the data-to-HTML conversion.
 */

abstract public class LabelMacro extends Macro {

/** <p>Constructs a <tt>LabelMacro</tt> object.</p>
 **************************************************************/
	public LabelMacro(LayoutPart p) {
		super(p);
	}
/** Null operation.
 ************************************************************/
	public void checkMandatory(Validator validator) {
	}

}
