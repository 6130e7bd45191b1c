/*
 * Declares no mandatory fields and runs no checks; both hooks are empty.
 */
package mellevex.layout.validator;

public class DefaultschFacilityValidator extends DBValidator {
    public void validate() {
    }

    protected void setMandatoryFields() {
    }
}
