/*
 * Abstract base grouping the button macros; it adds nothing to Macro.
 */
package mellevex.report.macro.button;

import mellevex.report.macro.Macro;

public abstract class ButtonMacro extends Macro {

}
