/*
 * Supplies a fixed list of action names as an enumeration type. enumValues hands back the shared
 * ACTIONS array itself, so every instance and every caller sees the same values in the same order.
 */
package mellevex.types.enumeration;

/*############################################################################*/
/*  actions                                                 */

public final class IMTypeACTN extends IMTypeEnum {
    /**
     * The array is final but its elements are not, so a caller that writes into the array returned
     * by enumValues changes the list for every user of this type. Entries keep their written
     * order, which is not strictly alphabetical (stop comes before start, and the user entries,
     * mainst and viewreport come last).
     */
    public static final String ACTIONS[] = {
        "acquire",
        "archive_get",
        "cfg",
        "checkintegrity",
        "componentrestart",
        "delete",
        "deviceadd",
        "devicedelete",
        "deviceedit",
        "devicehl7",
        "deviceprintercfg",
        "deviceqrsettings",
        "deviceservices",
        "edit",
        "editreport",
        "export",
        "fwd",
        "import",
        "importusers",
        "merge",
        "mergeautocorrectionchanged",
        "mergecorrectionchanged",
        "mergepatient",
        "mergesources",
        "mergestudy",
        "open",
        "order",
        "prefetch",
        "print",
        "put_to_archive",
        "qr_get",
        "qrarmove",
        "qrwlmove",
        "quickview",
        "report",
        "reportfwd",
        "retrieve",
        "servercorrection",
        "serverdicom",
        "serverdisk",
        "serverfiltered",
        "serverhl7",
        "serverinstiution",
        "serverlocalip",
        "servernormality",
        "serverpriors",
        "serverproduct",
        "serverregular",
        "serversecurity",
        "servertimer",
        "signoff",
        "signon",
        "split",
        "stop",
        "start",
        "status",
        "userCREATE",
        "userMODIFY",
        "userDELETE",
        "mainst",
        "viewreport"
    };
    
    /**
     * Returns the static array itself, not a copy.
     */
    public String [] enumValues() { return ACTIONS; }

}
/*############################################################################*/
//----------------------------------------------------------------------------//
// end                                                                  ACTN //
//----------------------------------------------------------------------------//
