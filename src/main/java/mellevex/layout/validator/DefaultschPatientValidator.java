package mellevex.layout.validator;

import java.util.Properties;

public class DefaultschPatientValidator extends DBValidator {
    protected void setMandatoryFields() {
        setMandatoryError("0NAM");
        setMandatoryError("0SSN");

        if ("yes".equals(getValue("0MIN")))
            setMandatoryWarning("0GUN");
    }

    public void validate() {
        shouldBeUnique("0SSN", "patientPage", new String[]{"0NAM", "0UPI"});
        shouldBeUnique("0UPI", "patientPage", new String[]{"0NAM", "0SSN"});
        shouldBeUnique("0NAM", "patientPage", new String[]{"0UPI", "0SSN"});

        //Patient has at least one Order whose status is greater than or equal to -30 or
        //current panel is Patient Check-In, then Sex properties of Patient should be filled                                    
        String patientID = getValue("0PAI");

        Properties filters = new Properties();
        if (!"".equals(patientID)) {
            filters.setProperty("0ZPI", patientID);
            filters.setProperty("0ZST", "-30:");
            DBIterator intrator = getDBIterator(new String[]{"0ZAN"}, filters);

            if ("schPatient.CheckIn".equals(getFullLayoutType()) || (!intrator.isEmpty())) {
                shouldBeFilled(new String[]{"0SEX"});
            }
        }
    }
}
