/*
 * Renders a character count of the text held by the Countable macro this counter is bound to,
 * right-aligned to seven characters. In "editonly" mode, when the interpretation is not final and
 * the target is an InputMacro, it emits a seven-wide text field instead. That field's onblur calls
 * a client-side count function with the text, word-count and character-count fields.
 */
package mellevex.report.macro.counter;

import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.report.macro.input.InputMacro;

import java.util.Properties;
import java.util.Vector;

public class CharCounterMacro extends CounterMacro {
	
	public String getHtml(String id, String mode, IMSession session, int interp, Vector intVect, Vector deltaVect, WorklistResult result, String an) {
		String text=target.getText(interp, intVect, deltaVect, result, an);
		Properties interpProps=getInterpretation(interp, "report".equals(source), intVect, deltaVect);
		String intnum=interpProps.getProperty("InterpretationNum");
		if (text==null) text="";
		// Plain output: a five-character text yields "      5" (six spaces, then the digit).
		if (!mode.equals("editonly") || isFinal(interpProps) || !(target instanceof InputMacro)) return alignRight(""+text.length(), 7);
		String txtfld=field;
		// With field "notes" and InterpretationNum 3, the name becomes "int3_notes" and the input
		// is named "int3_notescc".
		if (source.equals("addendum")) txtfld="int"+intnum+"_"+field;
		String res="<input type=\"text\" name=\""+txtfld+"cc\" id=\""+txtfld+"cc\" size=\"7\" maxlength=\"7\" value=\""+alignRight(""+text.length(),7)+"\" ";
		// When rich text is enabled for a TextAreaInputMacro target, the first argument names the
		// "_cnt"-suffixed field rather than the plain one.
		res+="onblur=\"count(self.document.saveForm."+txtfld+(isRTF(session) ? "_cnt" : "")+","+"self.document.saveForm."+txtfld+"wc,"+"self.document.saveForm."+txtfld+"cc"+")\">";
		return res;
	}

}
