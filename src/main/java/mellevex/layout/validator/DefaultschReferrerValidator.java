/*
 * Validator whose only rule is a mandatory-field setting for 0XNA.
 */
package mellevex.layout.validator;

public class DefaultschReferrerValidator extends DBValidator {
    protected void setMandatoryFields() {
        this.setMandatory("0XNA", false);
    }

    public void validate() {
    }
}
