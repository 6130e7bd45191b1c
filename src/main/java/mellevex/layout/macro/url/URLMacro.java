package mellevex.layout.macro.url;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

/**
 * Returns a proper URL for various purposes.
 * The output should not contain any <tag>-s or <tag /> -s,
 * it should only contain an un-escaped URL.
 * The caller/user should decide what to do with it!
 */
public abstract class URLMacro extends Macro {
	public URLMacro(LayoutPart instance) {
		super(instance);
	}

	public void checkProperties() throws IMException {
	}
	
	public void init() throws IMException {
	}

	public void checkMandatory(Validator validator) {
	}
}
