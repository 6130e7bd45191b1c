/*
 * Handles a multi-value field whose allowed values are read from a text file under the user's home
 * directory, one value per line. The list is loaded when the class loads and can be replaced
 * through writeValues, which saves it to disk and switches the shared valueRange. inputField
 * renders a select list plus a hidden copy of the current value. convertInputField reads the
 * chosen values back, joins them with backslashes and returns null when nothing usable was chosen
 * or the choice equals that hidden copy. Stored values are shown by turning each backslash into a
 * line break.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/*############################################################################*/
/**
 * The <code>IMTypeCONA</code> class specifies the handling of the IM-CONA field
 * type in ITIM.
 *
 * @see IMTypeEnum
 * @see IMType
 */
//============================================================================*/

public class IMTypeCONA
    extends IMTypeEnum
{
    /*~ STATIC ATTRIBUTES ===================================================*/
    static String [] valueRange = new String[0];
    /**
     * The path is relative to the user.home system property, which readValues and writeValues
     * prepend.
     */
    static String configFile = "/var/scheduler/conf/contrastagents.cfg";
    static { readValues(); }

    /*~ INSTANCE ATTRIBUTES =================================================*/


    /*~ CONSTRUCTORS ========================================================*/

    /*~ METHODS =============================================================*/

    static public void readValues()
    {
         // valueRange starts as an empty array, so a missing or empty file leaves the enumeration
         // with no values.
         String sConfig = Helper.readTextFile(
                                 System.getProperty("user.home") + configFile);

         if (null != sConfig && 0 < sConfig.length())
         {
            // StringTokenizer skips consecutive newlines, so blank lines in the file produce no
            // entries; the array size comes from countTokens, which counts the same way.
            StringTokenizer st = new StringTokenizer(sConfig, "\n");
            valueRange = new String [st.countTokens()];
            int iCount = 0;
            while (st.hasMoreTokens())
                valueRange[iCount++] = st.nextToken();
         }
    }

    static public void writeValues(String[] sList)
    {
        // A null or empty list changes nothing, neither the file nor valueRange.
        if (null == sList)
                return;
        int iCount = sList.length;
        if (0 < iCount)
        {
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < iCount; i++)
                sb.append(sList[i]).append('\n');
            // Each value is written on its own line, which is the format readValues expects.
            Helper.writeTextFile(System.getProperty("user.home") + configFile, sb.toString());                
            // valueRange now refers to the caller's array, so later changes to that array also
            // change the enumeration.
            valueRange = sList;
        }
    }

    /**
     * Returns whatever list was last loaded or written.
     */
    public String [] enumValues() { return valueRange; }

    public String selectField(String sName,
                              String sPrefix,
                              String sDefaultValue,
                              IMBaseFieldManager fm)
                              throws IOException
    {
        // No select field is rendered for this type; a non-breaking space keeps the HTML cell from
        // being empty.
        return("&nbsp;");
    }

    public String inputField(String sName, String sValue,
                             Properties pe, IMBaseFieldManager fm,
                             boolean bQDef, IMSession sh)
                             throws IOException
    {
        // When "EmptyInit" is set, only the select list is rendered. Otherwise a hidden qo_ field
        // carrying the current value comes first, so that convertInputField can tell whether the
        // selection changed.
        if (pe.containsKey("EmptyInit"))
            return inputSelect(sName, sValue, valueRange, pe, true, false).toString();
        else
        {
            StringBuffer sbRes = new StringBuffer(
                        "\n<INPUT type=hidden name='qo_" + sName + "' value='");
            return sbRes.append(Helper.htmlEncode(sValue)).
                    append("'>\n").
                    append(inputSelect(sName, sValue, valueRange, pe, 
                                       true, false)).toString();
        }
    }
    public String convertInputField(HttpServletRequest hRequest, 
                 String sName) throws IMException
    {
        // Values submitted under the qe_ name are sorted case-insensitively, so the same set
        // always joins into the same string.
        String sList[] = Helper.sortCaseInSensitive(
                                    hRequest.getParameterValues("qe_" + sName));
        if (null == sList) return null;
        int iCount = sList.length;
        if (0 == iCount) return null;
        // A lone "*" means no restriction and yields null; within longer lists, "*" entries are
        // skipped.
        if (1 == iCount && "*".equals(sList[0])) return null;
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < iCount; i++)
        {
            if ("*".equals(sList[i])) continue;
            sb.append('\\').append(sList[i]);
        }
        // Each value was added with a leading backslash, so the first one is removed. For example,
        // "b" and "A" sort to A, b, become "\A\b" and end as "A\b".
        String sResult = sb.deleteCharAt(0).toString();
        String sDef = hRequest.getParameter("qo_" + sName);
        // Without a qo_ parameter, the joined selection is returned as it is. With one, null is
        // returned when the selection matches the original value, meaning no change.
        if (null == sDef) return sResult;
        if (null == sResult || sResult.equals(sDef))
            return null;
        return sResult;
    }    

    public String displayFieldText(String sValue, String sTable, Result rs, Properties pe)
    {
        if (null == sValue) return "";
        // Stored values are separated by backslashes; each one is shown on its own line.
        return sValue.replace('\\', '\n');
    }
    public String displayField(String sValue, String sTable, Result rs, 
                               Properties pe, IMSession sh)
    {
        // The multi-line text is HTML-encoded before it is placed in the page.
        return Helper.htmlEncode(displayFieldText(sValue, 
                                                         sTable, rs, pe), true, true);
    }

}
/*############################################################################*/
//----------------------------------------------------------------------------//
// end CONA                                                             EOF
//----------------------------------------------------------------------------//
