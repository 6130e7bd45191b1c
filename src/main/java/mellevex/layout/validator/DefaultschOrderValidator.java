/*
 * Checks an order and the records linked to it, adding warnings to m_warnings and using inherited
 * helpers for unique, filled and attachment checks. validate first parses 0ZST into depth, then
 * walks referrer rows, then insurer relation rows with their insurer rows. It next crosses every
 * patient row with every procedure row and that procedure's inter-relation rows. The last blocks
 * run only for certain depth values: -30 and above, exactly -35, and exactly -40. escapeHtml gives
 * the HTML form of an insurer name, while the plain-text message keeps it unchanged.
 */
package mellevex.layout.validator;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DefaultschOrderValidator extends DBValidator {
    /**
     * Both fields are reported through setMandatoryError, inherited from DBValidator.
     */
    protected void setMandatoryFields() {
        setMandatoryError("0ZPI");
        setMandatoryError("0ZRI");
    }

    public void validate() {
        String depthStr = getValue("0ZST");
        // -80 is the fallback when parsing fails. It is below -30 and is neither -35 nor -40, so
        // none of the depth-gated blocks at the end run.
        int depth = -80;

        // Throwable is caught, so a null or non-numeric value, which makes parseInt throw
        // NumberFormatException, simply keeps the fallback.
        try {
            depth = Integer.parseInt(depthStr);
        } catch (Throwable t) {
        }

        // "orderPage" is the same target name that MessageList.addLink resolves to
        // /scheduler/orders.jsp.
        shouldBeUnique("0ZAN", "orderPage");

        //Check Referring physicians, it has the following warnings:
        //1.Referring physician should not be empty.

        String refName = null;
        RecordIterator refRecIter = getIterator(m_schOrderReferrerTable);

        // Each referrer row with an empty 0YRI adds its own warning, so two such rows add the
        // message twice.
        if (!refRecIter.isEmpty()) {
            while (refRecIter.next()) {
                refName = refRecIter.getValue("0YRI");
                if ("".equals(refName))
                    m_warnings.add("A referring physician should be selected.");
            }
        }

        //Check Insurers, it has the following warning:
        //When insurance company requires pre-certification, pre-certification number should not be empty.

        RecordIterator insRelRecIter = getIterator(m_schOrderInsurerTable);

        String preCertificationRequired = null;
        String insurerName = null;

        // 0IPR is read from the insurer row but 0QCN from the relation row. A warning needs the
        // insurer to say exactly "yes" while that relation's 0QCN is empty.
        while (insRelRecIter.next()) {
            RecordIterator insRecIter = insRelRecIter.getIterator(m_schInsurerTable);

            while (insRecIter.next()) {
                preCertificationRequired = insRecIter.getValue("0IPR");

                if ("yes".equals(preCertificationRequired) && "".equals(insRelRecIter.getValue("0QCN"))) {
                    insurerName = insRecIter.getValue("0INA");
                    // addEx stores two forms: the escaped name goes to the HTML list and the raw
                    // name to the text list. For example, a name A&B shows as A&amp;B only in the
                    // HTML form.
                    m_warnings.addEx("Insurance Company " + escapeHtml(insurerName) + " requires a pre-certification number.",
                            "Insurance Company " + insurerName + " requires a pre-certification number.");
                }
            }
        }

        String strPR = getValue("0ZPR");

        // Only an exact "yes" triggers the attachment check; any other value, empty included,
        // skips it.
        if ("yes".equals(strPR)) {
            // Check if it is recorded that the waiver form has been attached.
            shouldHaveAttachment("Patient is pregnant", "order", "Waiver Form");

        }
        String strA1 = getValue("0ZA1");
        // Contrast counts as used when 0ZA1 is neither empty nor "---". For example, "---" gives
        // false and "X" gives true; null also gives true, since "".equals(null) is false.
        boolean usesContrast = !"".equals(strA1) && !"---".equals(strA1);
        RecordIterator patRecIter = getIterator(m_schPatientTable);
        RecordIterator orderProcRecIter = null;
        String modality = null;

        // Checks below sit inside both loops, so a warning can repeat once for each patient row
        // and once for each procedure row.
        while (patRecIter.next()) {
            // Any 0SEX other than exactly "F", empty included, counts as not female here.
            if ((!"F".equals(patRecIter.getValue("0SEX")))) {
                if ("yes".equals(getValue("0ZPR"))) {
                    m_warnings.add("Patient is not female and pregnancy is indicated.");
                }

                if (!"".equals(getValue("0ZLM")))
                    m_warnings.add("Patient is not female and last menstrual period is indicated.");
            }
            // A new procedure iterator is fetched for each patient row, because the inner while
            // loop advances it until next returns false.
            orderProcRecIter = getIterator(m_schProcedureTable);
            while (orderProcRecIter.next()) {
                modality = orderProcRecIter.getValue("0HTY");

                // This check does not depend on modality, so it can add one warning per procedure
                // row.
                if ((usesContrast) && ("yes".equals(patRecIter.getValue("0PKP")))) {
                    m_warnings.add("Contrast agent is used and patient has Kidney problems.");
                }
                // "MR" and "CT" each have their own patient-flag checks; any other modality goes
                // straight to the relation checks below.
                if ("MR".equals(modality)) {
                    // Each MR flag is tested on its own, so a patient with several "yes" flags
                    // gets one warning per flag.
                    if ("yes".equals(patRecIter.getValue("0PAC"))) {
                        m_warnings.add("An MR procedure is scheduled, and patient has a pacemaker.");
                    }
                    if ("yes".equals(patRecIter.getValue("0MET"))) {
                        m_warnings.add("An MR procedure is scheduled, and patient has metal implants.");
                    }
                    if ("yes".equals(patRecIter.getValue("0WWM"))) {
                        m_warnings.add("An MR procedure is scheduled, and patient works with metal.");
                    }
                    if ("yes".equals(patRecIter.getValue("0HOC"))) {
                        m_warnings.add("An MR procedure is scheduled, and patient has history of cancer.");
                    }
                    if ("yes".equals(patRecIter.getValue("0HOB"))) {
                        m_warnings.add("An MR procedure is scheduled, and patient has history of brain tumor.");
                    }
                    if ("yes".equals(patRecIter.getValue("0PSU"))) {
                        m_warnings.add("An MR procedure is scheduled, and patient has surgeries.");
                    }
                    if (usesContrast && ("yes".equals(patRecIter.getValue("0PAH")))) {
                        m_warnings.add("An MR procedure is scheduled, and patient has Asthma/Hay fever and contrast agent is used.");
                    }
                } else if ("CT".equals(modality)) {
                    if ("yes".equals(patRecIter.getValue("0DIA"))) {
                        m_warnings.add("A CT procedure is scheduled, and patient is diabetic.");
                    }
                    if ("yes".equals(patRecIter.getValue("0MMY"))) {
                        m_warnings.add("A CT procedure is scheduled, and patient has multiple myeloma.");
                    }
                    if ("yes".equals(patRecIter.getValue("0PIV"))) {
                        m_warnings.add("A CT procedure is scheduled, and patient had a problem with I.V. contrast dye prevention.");
                    }
                    // Unlike the other CT flags, this medication warning also needs contrast to be
                    // used.
                    if ((usesContrast) && ("yes".equals(patRecIter.getValue("0PGL")))) {
                        m_warnings.add("A CT procedure is scheduled, and patient takes Glucophage, please do not take the medicine for 48 hours after the exam is completed.");
                    }
                    if ("yes".equals(getValue("0ZBW"))) {
                        //Blood work is recorded as completed: warn if the patient is over 50 years old.
                        String birthDate = patRecIter.getValue("0BDT");

                        // Adds 50 years to the birth date and warns if the result is earlier than
                        // getOrderCalendar(depth). For example, birth year Y plus 50 falling
                        // before the order calendar warns. Any parse or calendar exception is
                        // swallowed, so a bad date adds nothing.
                        if (!"".equals(birthDate)) {
                            try {
                                GregorianCalendar bd = getCalendarFromDate(birthDate);

                                bd.add(Calendar.YEAR, 50);
                                if (bd.before(getOrderCalendar(depth))) {
                                    m_warnings.add("A CT procedure is scheduled, and patient has blood work been completed and over 50 years old.");
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                }
                String schedStart = getValue("0ZSS");
                RecordIterator relationIterator = orderProcRecIter.getIterator(m_schProcedureInterRelationTable);

                String relProcCode = null, relationType = null, relOrderName = null;

                // shouldNotBeRelatedProcedures is called only when 0RU1, 0RPC and the order's 0ZSS
                // are all non-empty and 0RTY is exactly "NotPaidInCaseOf". It receives the order's
                // 0ZPI and the field list 0ZAN and 0ZSS.
                while (relationIterator.next()) {
                    relProcCode = relationIterator.getValue("0RPC");
                    relationType = relationIterator.getValue("0RTY");
                    relOrderName = relationIterator.getValue("0RU1");

                    if ((!"".equals(relOrderName)) && (!"".equals(relProcCode))) {
                        if ((!"".equals(schedStart)) && "NotPaidInCaseOf".equals(relationType)) {
                            shouldNotBeRelatedProcedures(getValue("0ZPI"), relProcCode, relOrderName, schedStart,
                                    "Order may not be paid if it's a result of the same existing condition.",
                                    new String[]{"0ZAN","0ZSS"});
                        }
                    }
                }

            }
        }

        // Runs for depth -30 and above, so the -80 fallback, -35 and -40 all skip it. The patient
        // iterator is fetched again because the loop above ran the earlier one until next returned
        // false.
        if (depth >= -30) {
            if (!"yes".equals(getValue("0ZIE")))
                m_warnings.add("Insurance eligibility is not confirmed.");

            patRecIter = getIterator(m_schPatientTable);
            while (patRecIter.next()) {
                String birthDate = patRecIter.getValue("0BDT");
                String sex = patRecIter.getValue("0SEX");

                if (!"".equals(birthDate)) {
                    try {
                        GregorianCalendar bd = getCalendarFromDate(birthDate);

                        // A female patient whose birth date plus 13 years is earlier than the
                        // order calendar must have 0ZPR and 0ZLM filled. Unparseable birth dates
                        // are ignored.
                        bd.add(Calendar.YEAR, 13);
                        if (bd.before(getOrderCalendar(depth)) && ("F".equals(sex))) {
                            shouldBeFilled(new String[]{"0ZPR", "0ZLM"});
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        // -35 and -40 are exact matches, each adding its own single check.
        if (depth == -35) {
            shouldBeFilled(new String[]{"0ZRF"});
        }

        if (depth == -40) {
            String schedStart = getValue("0ZSS");

            // An empty or "_" start is skipped. Adding 12 hours before comparing with now means a
            // start 11 hours ago does not warn but one 13 hours ago does. Any exception from
            // parsing this date is not caught here and leaves validate.
            if (!"".equals(schedStart) && !"_".equals(schedStart)) {
                GregorianCalendar calendar = getCalendarFromDate(schedStart);

                calendar.add(GregorianCalendar.HOUR, 12);

                if (calendar.before(new GregorianCalendar())) {
                    m_warnings.add("This Order is scheduled in the past and its Status is Scheduled.");
                }
            }
        }
    }

    /**
     * Replaces < > & " ' with entities and copies every other character, so "a<b" becomes
     * "a&lt;b"; null stays null. Sixteen spare characters allow for the longer replacements.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
