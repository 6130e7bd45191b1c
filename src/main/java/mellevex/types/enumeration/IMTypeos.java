/*
 * Treats an order status as an enumerated type stored as one of thirteen numeric codes, from -80
 * for Ordered to 100 for Final, kept as both int and string constants. STAT_SHORT turns a code
 * into its label, and VALUE_ORDER fixes the order of the drop-down. displayField adds case and
 * report links when the session uses tabs. input builds the select list and limits the choices for
 * restricted non-admin users. convertNewValue reads the choice back from the qe_<colID>_os
 * parameter that input names.
 */
package mellevex.types.enumeration;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.types.number.IMTypeNumber;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypeos extends IMTypeEnum
{

    /**
     * Keyed by the exact string form of each code, so " 20" finds nothing unless it is trimmed
     * first.
     */
    private static Properties STAT_SHORT;

    //*** constants start

    public static final int INTSTATE_ORDERED= -80;
    public static final int INTSTATE_SCHEDULED= -40;
    public static final int INTSTATE_CANCELLED= -35;
    public static final int INTSTATE_CHECKEDIN= -30;
    public static final int INTSTATE_INPROCESS= -20;
    public static final int INTSTATE_COMPLETED= -5;
    public static final int INTSTATE_UNVIEWED= 0;
    public static final int INTSTATE_CHECKEDOUT= 5;
    public static final int INTSTATE_VIEWED= 20;
    public static final int INTSTATE_READ= 50;
    public static final int INTSTATE_DICTATED= 60;
    public static final int INTSTATE_PRELIMINARY= 80;
    public static final int INTSTATE_FINAL= 100;

    public static final String STATE_ORDERED="-80";
    public static final String STATE_SCHEDULED="-40";
    public static final String STATE_CANCELLED="-35";
    public static final String STATE_CHECKEDIN="-30";
    public static final String STATE_INPROCESS="-20";
    public static final String STATE_COMPLETED="-5";
    public static final String STATE_UNVIEWED="0";
    public static final String STATE_CHECKEDOUT="5";
    public static final String STATE_VIEWED="20";
    public static final String STATE_READ="50";
    public static final String STATE_DICTATED="60";
    public static final String STATE_PRELIMINARY="80";
    public static final String STATE_FINAL="100";

  //*** constants end

    private static String[] VALUE_ORDER;

    static
    {
        STAT_SHORT = new Properties();
        STAT_SHORT.setProperty(STATE_ORDERED, "Ordered");
        STAT_SHORT.setProperty(STATE_SCHEDULED, "Scheduled");
        STAT_SHORT.setProperty(STATE_CANCELLED, "Cancelled");
        STAT_SHORT.setProperty(STATE_CHECKEDIN, "Checked In");
        STAT_SHORT.setProperty(STATE_INPROCESS, "In Process");
        STAT_SHORT.setProperty(STATE_COMPLETED, "Completed");
        STAT_SHORT.setProperty(STATE_CHECKEDOUT, "Checked Out");
        STAT_SHORT.setProperty(STATE_UNVIEWED, "Unviewed");
        STAT_SHORT.setProperty(STATE_VIEWED, "Viewed");
        STAT_SHORT.setProperty(STATE_READ, "Read");
        STAT_SHORT.setProperty(STATE_DICTATED, "Dictated");
        STAT_SHORT.setProperty(STATE_PRELIMINARY, "Preliminary");
        STAT_SHORT.setProperty(STATE_FINAL, "Final");

        // Codes in ascending numeric order, which is also the order of the options in input;
        // Checked Out (5) therefore follows Unviewed (0).
        VALUE_ORDER = new String[] { STATE_ORDERED, STATE_SCHEDULED, STATE_CANCELLED, STATE_CHECKEDIN, STATE_INPROCESS, STATE_COMPLETED, STATE_UNVIEWED, STATE_CHECKEDOUT, STATE_VIEWED, STATE_READ, STATE_DICTATED, STATE_PRELIMINARY, STATE_FINAL };
    }

    /**
     * Null and unknown codes give an empty string. The value is not trimmed, unlike in
     * displayText.
     */
    public static String getDisplayedValue(String value)
    {
        if(value==null)
        {
            return "";
        }
        return STAT_SHORT.getProperty(value,"");
    }

    public String displayText(String storedText)
    {
        // Null, empty and unknown codes all display as Ordered.
        if (null == storedText || storedText.length() == 0)
            return "Ordered";
        else
            return STAT_SHORT.getProperty(storedText.trim(), "Ordered");
    }

    public String displayField(String storedText,
                               String colID,
                               Result result,
                               Properties reportProperties,
                               IMSession session)
    {
        // Links are built only when a row is present and the session variable usetabs is exactly
        // "true"; otherwise the result is the plain label.
        if (result != null && "true".equals(session.sessionVariables.getProperty("usetabs")))
        {
            String statusValue = Helper.htmlEncode(this.displayText(storedText));
            // The case link passes the row's 0ZID value as qf_SONR.
            String sonr = Helper.URLEncode(result.getValue("0ZID"));
            String resultStr = "<A href=\"/cases/index.jsp?qf_SONR="+sonr+"\">"+statusValue+"</A>";
            int statInt=-1;
            try  {
                // A stored value that is not an integer, including null, returns only the case
                // link without a report link.
                statInt=Integer.parseInt(storedText);
            }catch (NumberFormatException nfe) {
                return resultStr;
            }

            // finished reports get an extra link to the report view
            if (statInt >= IMTypeos.INTSTATE_PRELIMINARY) {

                String cContext= session.request.getParameter("cContext");

                // The back URL is the orders page on the session host, with the request's cContext
                // appended when present. It is URL-encoded into the cBack parameter.
                String cBack=session.httpx_host+ "/scheduler/orders.jsp";
                if (cContext != null) {
                    cBack += "?cContext="+cContext;
                }
                String reportStr= " (R) ";
                // The report link uses the row's 0ZAN value as ACCN. It is added only for codes of
                // 80 or more, which are Preliminary and Final.
                String iaccn = Helper.URLEncode(result.getValue("0ZAN"));
                resultStr= resultStr +
                           "<A href=\"/iface/reportview.jsp?ACCN="+iaccn+"&cBack="+Helper.URLEncode(cBack)+
                            "\">"+reportStr+"</A>";
            }
            return resultStr;

        } else {
            return this.displayText(storedText);
        }

    }

    public String input(
        String colID, String currentValue,
        boolean forSearchInput,
        IMSession session,
        Properties reportProperties)
                throws IOException
    {
        StringBuffer buf = new StringBuffer();
        buf.append("<SELECT name=\"qe_"+colID+"_os\">");
        // A user is admin when regRights contains the letter A. Admins are never restricted;
        // others are restricted only when reportProperties sets restricted to exactly "true".
        boolean isAdmin = (-1 != session.regRights.indexOf('A'));
        boolean isRestricted = false;
        if(!isAdmin && reportProperties != null && "true".equals(reportProperties.getProperty("restricted")))
        {
            isRestricted = true;
        }

        for (int i = 0; i < VALUE_ORDER.length; i++)
        {
            String value = VALUE_ORDER[i];
            String text = STAT_SHORT.getProperty(value);
            // In restricted mode the list holds the current value plus the allowed moves: Checked
            // In to In Process or Completed, In Process to Completed, and Cancelled back to
            // Ordered. With no current value only Ordered is listed. Example: current "-30" yields
            // the options -30, -20 and -5.
            if(!isRestricted
                || value.equals(currentValue)
                || (currentValue == null && value.equals(STATE_ORDERED))
                || (STATE_CHECKEDIN.equals(currentValue) && value.equals(STATE_INPROCESS))
                || (STATE_CHECKEDIN.equals(currentValue) && value.equals(STATE_COMPLETED))
                || (STATE_INPROCESS.equals(currentValue) && value.equals(STATE_COMPLETED))
                || (STATE_CANCELLED.equals(currentValue) && value.equals(STATE_ORDERED)) )
            {
                // A null current value marks no option SELECTED.
                String selectedStr = value.equals(currentValue) ? " SELECTED" : "";
                buf.append("  <OPTION value=\"").append(value).append("\"").append(selectedStr).append(">").append(Helper.htmlEncode(text, true)).append("\n");
            }
        }
        buf.append("</SELECT>");
        return buf.toString();
    }

    public String[] enumValues()
    {
        return VALUE_ORDER;
    }

    // queries containing ':' are handed to the numeric filter
    public String filterSQLClauseAND(String dbField, String userEnteredStr )
    {
        // An empty field name or query returns a bracketed message string in place of an SQL
        // clause.
        if( dbField==null || dbField.length()==0 )
            return "[ empty dbName at FilNum ]";

        if( userEnteredStr==null || userEnteredStr.length()==0 )
            return "[ empty query string at FilNum ]";

        int colonFound= userEnteredStr.indexOf(':');
        if( colonFound== -1 )
            return super.filterSQLClauseAND( dbField, userEnteredStr );
        else
            return IMTypeNumber.filterSQLClauseANDNum( dbField, userEnteredStr );
    }

    public String convertNewValue(HttpServletRequest req, String colID)
            throws IMException
    {
        // Reads the parameter name that input gives its select. getParameter returns null when the
        // form did not post it.
        return req.getParameter("qe_"+colID+"_os");
    }

    public String inputField(String htmlColID,
                             String currentValue,
                             Properties columnProperties,
                             IMBaseFieldManager baseRecord,
                             boolean forSearch,
                             IMSession session)
            throws IOException
    {
        // In search mode this returns JavaScript rather than HTML. The script selects the option
        // of f.qe_<htmlColID> equal to currentValue and sets that element's value, so it needs a
        // form variable f in the calling script.
        if (forSearch)
        {
            StringBuffer script = new StringBuffer();
            script.append("for (i = 0 ; i < f.qe_" + htmlColID + ".options.length; i++)\n{\n");
            script.append("  if (f.qe_" + htmlColID + ".options[i].value == \"" + jsConvert(currentValue) + "\")\n");
            script.append("    f.qe_" + htmlColID + ".options[i].selected = true;\n}\n");
            script.append("f.qe_" + htmlColID + ".value='" + jsConvert(currentValue) + "';\n");
            return script.toString();
        }
        else
        {
            if (columnProperties != null)
            {

                // With EmptyInit among the column properties, only the select is returned, without
                // the hidden qo_ field.
                if (columnProperties.containsKey("EmptyInit"))
                {
                    return input(htmlColID, currentValue, true, session, columnProperties).toString();
                }
            }
            // Otherwise a hidden qo_<htmlColID> field carries the HTML-encoded currentValue ahead
            // of the select. columnProperties is passed as input's reportProperties, so its
            // restricted key decides the limits.
            StringBuffer buf = new StringBuffer("\n<INPUT type=hidden name='qo_" + htmlColID + "' value='");
            buf.append(Helper.htmlEncode(currentValue)).append("'>\n").append(input(htmlColID, currentValue, true, session, columnProperties));
            return buf.toString();
        }
    }

    public String selectField(
        String htmlColID,
        String currentValue,
        String table,
        IMBaseFieldManager baseRecord)
            throws IOException
    {
        // Offers no selection control, only an HTML non-breaking space.
        return "&nbsp;";
    }
}
