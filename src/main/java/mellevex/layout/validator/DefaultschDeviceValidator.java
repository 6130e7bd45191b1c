/*
 * Marks three fields as mandatory errors and runs no further checks in validate.
 */
package mellevex.layout.validator;

public class DefaultschDeviceValidator extends DBValidator {
    protected void setMandatoryFields() {
        setMandatoryError("0DNA");
        setMandatoryError("0DFA");
        setMandatoryError("0DTY");
    }

    public void validate() {
    }
}
