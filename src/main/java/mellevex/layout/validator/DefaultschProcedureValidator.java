/*
 * Marks three fields as mandatory errors. validate also requires 0HTI to be a positive integer,
 * naming the field by its label in each error.
 */
package mellevex.layout.validator;

public class DefaultschProcedureValidator extends DBValidator {
    protected void setMandatoryFields() {
        setMandatoryError("0HNA");
        setMandatoryError("0HTY");
        setMandatoryError("0HTI");
    }

    public void validate() {
        String timeStr = getValue("0HTI");
        // Empty is left to the mandatory check, so only a non-empty value is parsed. For example,
        // "0" gives "must be positive" and "abc" gives "is not a valid number".
        if (!"".equals(timeStr)) {
            try {
                if (Integer.parseInt(timeStr) <= 0) {
                    m_errors.add(getLabel("0HTI") + " must be positive.");
                }
            } catch (Throwable t) {
                m_errors.add(getLabel("0HTI") + " is not a valid number.");
            }
        }

    }
}
