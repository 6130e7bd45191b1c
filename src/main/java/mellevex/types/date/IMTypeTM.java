package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/*############################################################################*/
/**
 * The <code>IMTypeTM</code> class specifies the handling of the IM-TM field
 * type in ITIM.
 *
 * @see IMType
 * @see IMTypeDate
 * @see IMTypeTM_NoSeconds
 */
//============================================================================*/

public class IMTypeTM extends IMTypeDate
{
    /*~ STATIC ATTRIBUTES ===================================================*/
    protected static String FORMAT = "hh:mm:ss"; // WARNING: read in class initialisation!

    /**
     * Internal auxiliary method to read in time format data from the -
     * &quot;timeformat.cfg&quot; - configuration file.
     * <p>
     * This method is called in the class initialisation (<code> static {} 
     * </code>).
     *
     * @throws none.  
     * @see mellevex.types.date.IMTypeDA
     * @see mellevex.types.date.IMTypeDA_YYYY
     */
    public static void readFormat()
    {
        String sFormat = null;
        sFormat = Helper.readTextFile(System.getProperty("user.home")+"/var/conf/timeformat.cfg");
        if (sFormat != null)
        {
            if (sFormat.length()<5)
                FORMAT = "";
            else
            {
                if (sFormat.length()<8)
                    FORMAT = "hh:mm";
                else
                    FORMAT = "hh:mm:ss"; // although this is the initial value
            }
        }
    }


    /**
     * Getter-method for format data for the TM type date.
     *
     * @return The configured time format: &quot;hh:mm:ss&quot;,
     *  &quot;hh:mm&quot; or an empty string.
     * @throws none.
     * @see mellevex.types.date.IMTypeTM  
     */
    public static String getFormat() { return FORMAT; }

    static { readFormat(); } // initialisation, can not be before FORMAT was defined!!

    /*~ INSTANCE ATTRIBUTES =================================================*/
    protected String m_sFormat = IMTypeTM.FORMAT;

    /*~ CONSTRUCTORS ========================================================*/

    /*~ METHODS =============================================================*/
    /**
     * Method to display a formatted int the form of: <code>hh:mm:ss</code>
     * from a given raw value in the form of: <code>hhmmss</code>.
     *
     * @param sValue The incoming raw data. 
     * @return The outgoing resulting data in the form of: 
     *  <code>hh:mm:ss</code>.
     * @throws none.
     * @see mellevex.types.date.IMTypeTM 
     */	
     public String displayText(String sValue)
    { 
        if (null != sValue && 0 != sValue.length())
        {
            String sH="00", sM="00", sS="00";
            if (sValue.length()>=2)
                sH=sValue.substring(0,2);
            if (sValue.length()>=4)
                sM=sValue.substring(2,4);
            if (sValue.length()>=6)
                sS=sValue.substring(4,6);
            if (m_sFormat.equals(""))
                return "";
            if (m_sFormat.equals("hh:mm"))
                return sH+":"+sM;
            return sH+":"+sM+":"+sS;
        }
        return "";
    }

    /**
     * Method to canonize a given raw value; thereby the value is padded out with 
     * additional values to make up a 6-digit value in the format: 
     * <code>hhmmss</code>. 
     *
     * @param sValue 
     *  The incoming raw data in the form of: <code>hhmmss</code>.
     * @return The resulting outgoing - canonical - value.
     * @throws none.
     * @see mellevex.types.date.IMTypeTM 
     */
     public String canonize(String sValue)
    {
        if (sValue==null) sValue="";
        int l=sValue.length();
        if (l==6) return sValue;
        if (6<l) return sValue.substring(0,6);
        return sValue + "000000".substring(0,6-l);
    }

    /**
     * Method to create the input text and input fields for a given raw value
     * of this field type.
     *
     * @param sName The incoming name of the output field. 
     * @param sValue The incoming raw data. 
     * @param bAsScript A boolean expression that specifies whether the input
     *  field has to be specified as a HTML tag or as a script expression.
     * @param sh A session in this ITIM application.
     * @param pe Additional property information concerning the field layout.
     * @return The HTML input fields or the script assignments for the value.
     * @see mellevex.types.date.IMTypeTM 
     */	
     public String input(String sName, String sValue, boolean bAsScript,
                                                              IMSession sh, Properties pe)
                                                              throws IOException
    {
        StringBuffer sbTmp = new StringBuffer(512);
        String sH="", sM="", sS="", sF="";
        String sRemoveFirst = sName;
        if (sRemoveFirst.startsWith("qi_"))
            sRemoveFirst = sRemoveFirst.substring(3);
        if (sValue != null)
        {
            if (sValue.length()>=2)
                sH=sValue.substring(0,2);
            if (sValue.length()>=4)
                sM=sValue.substring(2,4);
            if (sValue.length()>=6)
                sS=sValue.substring(4,6);
            if (sValue.length()>=7)
                sF=sValue.substring(6,sValue.length());
        }
        if (bAsScript)
        {
            sbTmp.append("f." + sName + "_hr.value='" + scriptLiteral(sH) + "';\n");
            sbTmp.append("f." + sName + "_mi.value='" + scriptLiteral(sM) + "';\n");
            sbTmp.append("f." + sName + "_sc.value='" + scriptLiteral(sS) + "';\n");
            sbTmp.append("f." + sName + "_ms.value='" + scriptLiteral(sF) + "';");
        }
        else
        {
            sH = Helper.htmlEncode(sH);
            sM = Helper.htmlEncode(sM);
            sS = Helper.htmlEncode(sS);
            sF = Helper.htmlEncode(sF);
            boolean bFirst=true, bSecond=true, bSecnd=true;
            if (m_sFormat.equals(""))
                bFirst=bSecond=bSecnd=false;
            else if (m_sFormat.equals("hh:mm"))
                bSecnd=false;
            sbTmp.append("<FONT face=\"Arial,Helvetica,Universe\" size=-1><I> ");
            if (m_sFormat.equals(""))
                bFirst=bSecond=bSecnd=false;
            else if (m_sFormat.equals("hh:mm")) {
                bSecnd=false;
                sbTmp.append("hh:mm");
            } else
                sbTmp.append("hh:mm:ss");
            sbTmp.append("</I></FONT>\n");
            if (bFirst) {
                sbTmp.append("<INPUT type=\"text\" name=\"" + sName + "_hr\" id=\"" + sRemoveFirst + "hr\"");
                sbTmp.append(" value=\"" + sH + "\" size=3 maxlength=2>");
            } else {
                sbTmp.append("<INPUT type=\"hidden\" name=\"" + sName + "_hr\" id=\"" + sRemoveFirst + "hr\"");
                sbTmp.append(" value=\"" + sH + "\" >");
            }
            if (bSecond) {
                sbTmp.append(":<INPUT type=\"text\" name=\"" + sName + "_mi\" id=\"" + sRemoveFirst + "mi\"");
                sbTmp.append(" value=\"" + sM + "\" size=3 maxlength=2>");
            } else {
                sbTmp.append("<INPUT type=\"hidden\" name=\"" + sName + "_mi\" id=\"" + sRemoveFirst + "mi\"");
                sbTmp.append(" value=\"" + sM + "\" >");
            }
            if (bSecnd) {
                sbTmp.append(":<INPUT type=\"text\" name=\"" + sName + "_sc\" id=\"" + sRemoveFirst + "sc\"");
                sbTmp.append(" value=\"" + sS + "\" size=3 maxlength=2>");
            } else {
                sbTmp.append("<INPUT type=\"hidden\" name=\"" + sName + "_sc\" id=\"" + sRemoveFirst + "sc\"");
                sbTmp.append(" value=\"" + sS + "\" >");
            }
            sbTmp.append("<INPUT type=\"hidden\" name=\"" + sName + "_ms\" id=\"" + sRemoveFirst + "ms\"");
            sbTmp.append(" value=\"" + sF + "\" >");
            sbTmp.append("<script language=javascript>var inputType_" + sRemoveFirst+"=\"TM\";</script>\n");
        }
        return sbTmp.toString();
    }

    private static String scriptLiteral(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
                || c == '&' || c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Method to convert a given formatted value in the form of: 
     * <code>hh:mm:ss</code> to a raw value in the form of: <code>hhmmss</code>.
     *
     * @param pInput 
     *  The incoming - parameter - data in a parameter properties list whereby 
     *  the hour, minute, and second, as well as a gap millisecond are coded as 
     *  String parameters.
     * @return A String containing the resulting outgoing raw value.
     * @exception IMException If the hour, minute or seconds are invalid.
     * @see mellevex.types.date.IMTypeTM 
     */
     public String convertInput(Properties pInput) throws IMException
    {
        boolean bM = false; // if millisecond is set, fill everything else with zeros ... if only minutes are set, fill rest with zeros ...
        String sMS = pInput.getProperty("ms",""); if (!"".equals(sMS)) bM=true;
        String sSC = checkAndFill(pInput.getProperty("sc",""),"00",bM); if (!"".equals(sSC)) bM=true;
        String sMI = checkAndFill(pInput.getProperty("mi",""),"00",bM); if (!"".equals(sMI)) bM=true;
        String sHR = checkAndFill(pInput.getProperty("hr",""),"00",bM);
        StringBuffer sbErrors = new StringBuffer();
        if (!"".equals(sHR)) try {
            int iVal = Integer.parseInt(sHR);
            if (iVal<0 || iVal>23) throw new IMException("");
        } catch (Throwable ex) {
            sbErrors.append("Invalid hour: ").append(sHR).append("\n");
        }
        if (!"".equals(sMI)) try {
            int iVal = Integer.parseInt(sMI);
            if (iVal<0 || iVal>59) throw new IMException("");
        } catch (Throwable ex) {
            sbErrors.append("Invalid minute: ").append(sMI).append("\n");
        }
        if (!"".equals(sSC)) try {
            int iVal = Integer.parseInt(sSC);
            if (iVal<0 || iVal>59) throw new IMException("");
        } catch (Throwable ex) {
            sbErrors.append("Invalid seconds: ").append(sSC).append("\n");
        }
        if (!"".equals(sbErrors.toString())) throw new IMException(sbErrors.toString());
        return sHR + sMI + sSC + sMS;
    }

    /**
     * Method to convert a given formatted value in the form of: <code>hh:mm:ss
     * </code> to a raw value in the form of: <code>hhmmss</code>.
     *
     * @param hRequest The incoming request infrastructure with all 
     *  parameter-parts.
     * @param sParamName 
     *  The incoming name of the parameter to convert; the parameter data 
     *  remains as is.
     * @return A String containing the resulting outgoing raw value.
     * @exception IMException If the hour, minute or seconds are invalid.
     * @see mellevex.types.date.IMTypeTM 
     */
     public String convertNewValue(HttpServletRequest hRequest, 
        String sParamName) throws IMException
    {
        Properties pc = new Properties();
        pc.setProperty("hr", IMType.getParameterValue(hRequest, sParamName, "hr"));
        pc.setProperty("mi", IMType.getParameterValue(hRequest, sParamName, "mi"));
        pc.setProperty("sc", IMType.getParameterValue(hRequest, sParamName, "sc"));
        pc.setProperty("ms", IMType.getParameterValue(hRequest, sParamName, "ms"));
        return convertInput(pc);
    }

    /**
     * Internal auxiliary method to check the given values and fill in data
     * depending on the result.
     *
     * @param sVal The incoming value to be checked. 
     * @param sDef The incoming default value to fill in the values. 
     * @param bFillIfEmpty 
     *  The incoming criteria for filling in the values.
     * @return The resulting outgoing successfully checked value in the form
     *  of: <code>sVal</code>.
     * @see mellevex.types.date.IMTypeTM 
     */
    public static String checkAndFill(String sVal, String sDef, boolean bFillIfEmpty)
    {
        if (sDef==null || sDef.length()<2) sDef="00";
        if (sDef.length()>2) sDef=sDef.substring(0,2);
        if (sVal==null) return (bFillIfEmpty ? sDef : "");
        switch (sVal.length())
        {
            case 0: return (bFillIfEmpty ? sDef : "");
            case 1: return (sDef.charAt(0) + sVal);
            case 2: return sVal;
            default: return sVal.substring(0,2);
        }
    }

    /**
     * Method to add the following input fields to the filter for the regular 
     * display-report-format: <pre>hh : mm ss</pre> after the date input field 
     * (this is only being printed, no further processing necessary).
     *
     * @param None.
     * @return The resulting outgoing String containing the additional input 
     *  fields for the report.
     * @see mellevex.types.date.IMTypeTM 
     */
    public static String getReportTimeFormat() throws IOException 
           { return "<FONT face=\"Arial,Helvetica,Universe\" size=-1><I>hh:mm</I></FONT>"; }

    /**
     * Method to add the following input fields to the filter for the regular 
     * display-report-format:
     * <pre>hh : mm ss</pre>
     * after the date input field in the form of: <code>sName</code> (this will 
     * be processed by the following type:
     * <b><i>TEXT</i></b>, by adding: <code>sName_mi</code> to the name).
     *
     * @param sName 
     *  The incoming name of the report-time-field to process by the following 
     *  type: <b><i>TEXT</i></b>, by adding: <code>sName_mi</code> to the name.
     * @param sValue 
     *  The incoming value of the report-time-field to process by the following 
     *  type: <b><i>TEXT</i></b>, by adding: <code>sName_mi</code> to the name.
     * @return The resulting outgoing String containing the additional input 
     *  fields for the report.
     * @see mellevex.types.date.IMTypeTM 
     */
    public static String getReportTimeInput(String sName, String sValue) 
           throws IOException
    {
        String sHour="", sMinute="";
        if (sValue != null)
        {
            if (sValue.length()>=2)
                sHour=sValue.substring(0,2);
            if (sValue.length()>=4)
                sMinute=sValue.substring(2,4);
        }
        String sInput = "";
        sInput += "<INPUT type=\"text\" name=\"" + sName + "_hr\"";
        sInput += " value=\"" + Helper.htmlEncode(sHour) + "\" size=3 maxlength=2>:";
        sInput += "<INPUT type=\"text\" name=\"" + sName + "_mi\"";
        sInput += " value=\"" + Helper.htmlEncode(sMinute) + "\" size=3 maxlength=2>";
        return sInput;
    }

    /**
     * Method to display a formatted int in the form of: <code>hh:mm</code>
     * from a given raw value in the form of: <code>hhmmss</code> (never 
     * containing seconds indication!).
     *
     * @param sValue The incoming raw data. 
     * @return The outgoing resulting data in the form of: <code>hh:mm</code>.
     * @see mellevex.types.date.IMTypeTM 
     */
    public String displayReport(String sValue) 
    { 
        if (sValue!=null && 0 != sValue.length()) {
            String sOutput = display(sValue);
            String sFormat = getFormat();
            if (sFormat == null || !sFormat.endsWith(":ss")) return sOutput;
            int i=sOutput.length();
            return (sOutput.substring(0,i-3));
        }
        return "";            
    }

    /**
     * Method to compare two date-parameters of this type to determine 
     * equal inclusion, as well as in which order they have to appear. 
     *
     * @param sOne The incoming one out of two compared date-parameter-values.
     * @param sTwo The incoming second out of two compared date-parameter-values.
     * @return A relation compound in the form of:
     *
     *  <table border=1 cellpadding=2 cellspacing=0>
     *   <tr bgcolor=#B7B7B7><td><code>&gt; 0</code></td>
     *    <td bgcolor=#FFFCFF>
     *     indicates that <code>sOne</code> &gt; <code>sTwo</code>
     *    </td>
     *   </tr>
     *   <tr bgcolor=#B7B7B7><td><code>&lt; 0</code></td>
     *    <td bgcolor=#FFFCFF>
     *     indicates that <code>sOne</code> &lt; <code>sTwo</code>
     *    </td>
     *   </tr>
     *   <tr bgcolor=#B7B7B7><td><code>= 0</code></td>
     *    <td bgcolor=#FFFCFF>
     *     indicates that <code>sOne</code> = <code>sTwo</code>
     *    </td>
     *   </tr>
     *  </table>
     *
     * @throws none.
     * @see mellevex.types.date.IMTypeTM 
     */
    public static int compare(String sOne, String sTwo)
    {
        IMTypeTM type = new IMTypeTM();
        if (sOne == null)
        {
            if (sTwo == null) return 0;
            else return -1;
        } else {
            if (sTwo == null) return 1;
            else return 
                type.canonize(sOne).compareTo(type.canonize(sTwo));
        }
    }

    /*~ INNER CLASSES =======================================================*/
}
/*############################################################################*/
//----------------------------------------------------------------------------//
// TM                                                                   EOF
//----------------------------------------------------------------------------//
