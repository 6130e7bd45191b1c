/*
 * Adds restricted=true to the generic DB input macro's extra parameters when the layout property
 * restricted is exactly "true"; otherwise the parent's parameters pass through unchanged.
 */
package mellevex.layout.macro.input;

import mellevex.layout.LayoutPart;

import java.util.Properties;

public class RestrictableInputMacro extends GenericDBInputMacro {

	public RestrictableInputMacro (LayoutPart lPart)	{
		super(lPart);
	}

	protected Properties getExtraPar() {
		Properties oParms = super.getExtraPar();

		if ("true".equals(getProperty("restricted")))	{
			oParms.setProperty("restricted", "true");
		}

		return oParms;
	}

}
