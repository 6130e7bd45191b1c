/*
 * Abstract Macro subtype with no members of its own.
 */
package mellevex.report.macro.input;

import mellevex.report.macro.Macro;

public abstract class InputMacro extends Macro {

}
