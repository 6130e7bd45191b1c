/*
 * Maps BRDS assessment values to fixed two-character stored codes and back for display. cummulate
 * turns a selection of assessment values into one backslash-terminated code string.
 * displayFieldText splits such a string back into readable values. filterSQLClauseAND rewrites a
 * user filter into stored codes before the superclass builds the SQL. The value-to-code table is
 * static, filled once when the class loads, and shared by all instances.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/*############################################################################*/
/**
 * The class <code>IMTypeBRDS</code> defines the enumeration type for BRDS
 * assessment values.
 * 
 * @see IMTypeEnum
 * @see IMType
 */
public class IMTypeBRDS extends IMTypeEnum
{
    /*~ STATIC ATTRIBUTES ===================================================*/
    static String[] valueRange = {"empty","0","1","2","3","4","4A","4B","4C","5","6"};
    /**
     * Keys are the assessment values from valueRange except "empty". Single-character values are
     * padded with '_' so that every stored code is two characters long.
     */
    private static Properties BRDS_DB = new Properties();
    static
    {
        BRDS_DB.setProperty("0", "0_");
        BRDS_DB.setProperty("1", "1_");
        BRDS_DB.setProperty("2", "2_");
        BRDS_DB.setProperty("3", "3_");
        BRDS_DB.setProperty("4", "4_");
        BRDS_DB.setProperty("4A", "4A");
        BRDS_DB.setProperty("4B", "4B");
        BRDS_DB.setProperty("4C", "4C");
        BRDS_DB.setProperty("5", "5_");
        BRDS_DB.setProperty("6", "6_");
        // Registers this class's Class.toString() text, for example "class
        // mellevex.types.enumeration.IMTypeBRDS", in the set kept by IMTypeEnum.
        IMTypeEnum.STRING_ARRAY_TYPES.add(IMTypeBRDS.class.toString());
    }
    /**
     * Code stored for a missing or unknown value; its '_' and the "-" take part in the tokenizing
     * done by displayFieldText.
     */
    private static String NOVALUE = "-_";
    /*~ INSTANCE ATTRIBUTES =================================================*/
    /*~ CONSTRUCTORS ========================================================*/

    /*~ METHODS =============================================================*/
    public static String cummulate(Collection<String> selectedStrings)
    {
        // A null or empty selection is stored as a single no-value entry, "-_\".
        if (selectedStrings == null || selectedStrings.isEmpty())
            return NOVALUE+"\\";
        boolean bIsEmpty=true;
        StringBuffer sb = new StringBuffer();
        Iterator<String> it = selectedStrings.iterator();
        while (it.hasNext()) {
            // Each selected value becomes its code followed by a backslash; unknown values become
            // "-_\". For example, ["4A","x"] gives "4A\-_\".
            String sVal = BRDS_DB.getProperty(it.next());
            if (sVal != null) {
                bIsEmpty = false;
                sb.append(sVal).append("\\");
            } else {
                sb.append(NOVALUE).append("\\");
            }
        }
        // If no selected value was known, the result collapses to one "-_\" entry instead of one
        // per unknown value.
        if (bIsEmpty)
            return(NOVALUE+"\\");
        return(sb.toString());
    }

    public String [] enumValues() { return valueRange; }

    public boolean isStrictEnum()
                                          {return (true); }

     /**
      * No select field is rendered for this type; a non-breaking space keeps the HTML cell from
      * being empty.
      */
     public String selectField(String sName,
                                                                                   String sPrefix,
                                                                                   String sDefaultValue,
                                                                                   IMBaseFieldManager fm)
                                                                                   throws IOException
    {
        return("&nbsp;");
    }
    public String displayFieldText(String sValue, String sTable, Result rs, Properties pe)
   {
        StringBuffer sb = new StringBuffer();
        if (sValue ==null) return("");

        // '_' and '\' both act as delimiters, and runs of them produce no empty tokens. So
        // "4A\0_\" yields 4A and 0, and a no-value entry shows as "-".
        StringTokenizer st = new StringTokenizer(sValue, "_\\");
        while (st.hasMoreTokens())
        {
            String sOneVal = st.nextToken();
            sb.append(";").append(sOneVal);
        }
        // The length check covers a value made only of delimiters; otherwise the leading ';' is
        // cut off, turning ";4A;0" into "4A;0".
        if (0 == sb.length())
            return "";
        return sb.substring(1);
    }

    public String displayField(String sValue, String sTable, Result rs, 
                               Properties pe, IMSession sh)
    { return Helper.htmlEncode(displayFieldText(sValue, sTable, rs, pe)); }
    public String filterSQLClauseAND(String sFieldName, String sClause)
    {
        if (sClause==null || sClause=="")
            return (super.filterSQLClauseAND(sFieldName, sClause));

        IMFilterString theFilter = new IMFilterString();
        // If the clause does not parse as written, it is parsed again wrapped in double quotes; a
        // second failure is ignored, and getFilterStringParts decides the fallback.
        try { theFilter.parseFilterString(sClause); } catch (IMException exc) { Helper.DEBUG("IMTypeBRDS.filterSQLClauseAND", exc.getMessage());
        try { theFilter.parseFilterString("\"" + sClause + "\""); } catch (IMException exc2) {}  }
        IMFilterStringPart[] fsp = theFilter.getFilterStringParts();
        if (fsp == null)
            return (super.filterSQLClauseAND(sFieldName, sClause));
        for (int i=0; i < fsp.length; i++) {
            String sOldVal = fsp[i].getContent(true, false);
            // In a negated filter, "empty" is matched strictly against the no-value code. Every
            // other part is replaced by its stored code, so "4" becomes "4_" and an unknown value
            // becomes "-_".
            if ("empty".equals(sOldVal) && theFilter.isNegated()) {
                fsp[i].setStrict(true);
                fsp[i].setContent(NOVALUE+"\\");
            } else 
                fsp[i].setContent(BRDS_DB.getProperty(sOldVal, NOVALUE));
        }

        // The rewritten parts are turned back into filter text so that the superclass can build
        // the clause from stored codes.
        return (super.filterSQLClauseAND(sFieldName, theFilter.generateFilterString()));
    }

}
/*############################################################################*/
//----------------------------------------------------------------------------//
// end BRDS                                                             EOF
//----------------------------------------------------------------------------//
