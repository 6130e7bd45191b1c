package mellevex.imtables;

import java.util.Properties;

/**
 * a filter object is used to transfere a IMTables-Filter-Object (mellevex.util.Filter)
 * to a IMTables-specific String of the associted Properties.  <br/>
 */
public interface DCMFilter {
    /**
     * get the Dicom-Query string from a Filter-information.
     * This Method is used if ONE (!) Variable is to be translated to a
     * DICOM-Query-String.
     * DICOM-Server are allowed to process "remote matches" and
     * "range matches". Not all implemented Sever are able to process them correctly. <br/>
     * The value is received as a readable string (not encoded !)
     * The value can contain one of the following forms: <br/>
     * &nbsp;* .* RemoteMatch (MatchUnique-Key) <br/>
     * &nbsp;* .* simple String => insert 'wildcards' at the beginning and the end,
     *                            e.g abc =&gt; *abc* <br/>
     * &nbsp;* .* string with up to two '-': w-z (converted to: w to z) <br/>
     *
     * @param fName
     * @param value
     * @return String
     */
    public String getDicomQueryEntry(String fName, String value);

    /**
     * generate a String, which inculdes all relevant Fields.
     *
     * @param filter
     * @return String
     */
    public String getDicomQuery(Properties filter);
}
