/*
 * Base for input macros: subclasses name their field, read its value and point to it. The shared
 * methods use these three to report missing mandatory input to a validator and to pick a CSS class
 * from that validator's status for the field.
 */
package mellevex.layout.macro.input;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

/**
 * the basic class for all input related Macros - they provide the basic
 * methods.
 */
public abstract class InputMacro extends Macro {

	public InputMacro(LayoutPart parent) {
		super(parent);
	}

	public void checkMandatory(Validator validator) {
        String val = getValue(validator.getDataSource());
        // Null or empty values are reported; any non-empty string passes.
        if (val == null || val.length() < 1) {
            validator.checkMand(getFieldPointer(), getFieldName());
        }
	}

    
    protected String getFieldUIName(String colid) {
        return IMBaseFieldManager.staticGetUiName(colid);
    }
    
    protected abstract String getFieldName();
    protected abstract String getValue(LayoutDataSource data);
    protected abstract FieldPointer getFieldPointer();

    
    /**
     * @see mellevex.layout.macro.Macro#getStyleClass
     */
    public String getStyleClass(String mode) {
        String mandStatus;
        // Without a validator on the root, the status stays empty and no class is returned.
        if (getRoot().getValidator() == null) {
            mandStatus = "";
        } else {
            mandStatus = getRoot().getValidator().getMandStatus(
                    getFieldPointer());
        }
        // Statuses other than warning and error also yield an empty class.
        if ("warning".equals(mandStatus)) {
            return "LayoutInputMandatoryWarning";
        }
        if ("error".equals(mandStatus)) {
            return "LayoutInputMandatoryError";
        }
        return "";
    }
}
