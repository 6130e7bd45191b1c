/*
 * Turns a date filter string into an HTML form and turns the submitted form back into a filter
 * string. The string has three parenthesised sections: a date condition, days of the week, and a
 * time-of-day range. input() first calls parseFilterString, which fills the instance fields. The
 * inputDate, inputDayOfWeek and inputPartOfDay methods then read those fields to pre-fill
 * checkboxes, text boxes and selects. process() reads the request parameters named after the same
 * "f"+fid prefixes and rebuilds the string from each section's process method, so each section's
 * parse method and process method must agree on the format.
 */
package mellevex.filters;

import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeTM;
import mellevex.util.Helper;

import java.util.Map;
import java.util.Properties;

/**
 * Parsed state lives in instance fields, so a parse must run before any input method that reads
 * it; dowStates stays null until parseDayOfWeek has run.
 */
public class IMFilterDate extends IMFilter {
  // date portion
    private static final String[] UNITS  = {"minutes", "hours", "days", "weeks",
                                            "months", "years"};
    /**
     * Month values paired by index with MMPIC, so MMVAL[i] is submitted when MMPIC[i] is shown;
     * the "01"-"12" strings are compared against the two-digit month cut out of the filter string.
     */
    private static final String[] MMVAL  = {"01", "02", "03", "04", "05", "06",
                                            "07", "08", "09", "10", "11", "12"};
    /**
     * Labels shown in the month selects, in the same order as MMVAL.
     */
    private static final String[] MMPIC  = {"Jan", "Feb", "Mar", "Apr", "May",
                                            "Jun", "Jul", "Aug", "Sep", "Oct",
                                            "Nov", "Dec"};
    /**
     * Each m_is...C field holds either "CHECKED" or "" and is spliced straight into the checkbox
     * tag, so it must stay one of those two values.
     */
    private String    m_isOlderC;
    private String    m_valOlder;
    private String    m_unitOlder;
    private String    m_isNewerC;
    private String    m_valNewer;
    private String    m_unitNewer;
    private String    m_isFurtherC;
    private String    m_valFurther;
    private String    m_unitFurther;
    private String    m_isCloserC;
    private String    m_valCloser;
    private String    m_unitCloser;
    private String    m_isAfterC;
    private String    m_mmAfter;
    private String    m_ddAfter;
    private String    m_yyyyAfter;
    private String    m_isBeforC;
    private String    m_mmBefor;
    private String    m_ddBefor;
    private String    m_yyyyBefor;

    /** parses the filter string into state variables */
    private void parseDate(String fs) {
        // Every field is reset first, so a part missing from the string renders as an empty box
        // and not as a value left over from an earlier call.
        m_isBeforC    = "";
        m_isAfterC    = "";
        m_isCloserC   = "";
        m_isFurtherC  = "";
        m_isNewerC    = "";
        m_isOlderC    = "";
        m_unitCloser  = "";
        m_unitFurther = "";
        m_unitNewer   = "";
        m_unitOlder   = "";
        m_valCloser   = "";
        m_valFurther  = "";
        m_valOlder    = "";
        m_valNewer    = "";
        m_yyyyBefor   = "";
        m_yyyyAfter   = "";
        m_ddBefor     = "";
        m_ddAfter     = "";
        m_mmBefor     = "";
        m_mmAfter     = "";

        // Null or empty leaves all date inputs blank and unchecked.
        if (fs == null || "".equals(fs)) {
            return;
        }

        // Absolute range "YYYYMMDD-YYYYMMDD", where either side may be left out: a leading '-'
        // means only the "before" side is given, and a trailing '-' means only the "after" side is
        // given.
        if (Helper.containsOnly(fs, "0..9-")) {
            int indx = 1;
            // The after-date takes fixed offsets 0-4, 4-6 and 6-8; indx then becomes 9 to skip the
            // separating '-' at offset 8. When the string starts with '-', indx stays 1 so the
            // before-date starts just past it.
            if (!(fs.charAt(0) == '-')) {
                m_yyyyAfter = fs.substring(0,4);
                m_mmAfter   = fs.substring(4,6);
                m_ddAfter   = fs.substring(6,8);
                indx = 9;
                m_isAfterC="CHECKED";
            }
            if (!(fs.endsWith("-"))) {
                m_yyyyBefor = fs.substring(indx,indx+4);
                m_mmBefor   = fs.substring(indx+4,indx+6);
                // The day takes the rest of the string, so any extra characters after the eight
                // digits end up in m_ddBefor.
                m_ddBefor   = fs.substring(indx+6);
                m_isBeforC = "CHECKED";
            }
        }
        else if (fs.indexOf('+') != -1) {
            // Future relative range "N unit+M unit", with the "beyond" part before '+' and the
            // "within" part after it. For "3 days+2 weeks": indx=6, the first space is at 1,
            // giving "3" and substring(2,6)="days"; the last space is at 8, giving
            // substring(7,8)="2" and "weeks".
            int indx = fs.indexOf('+');
            if (indx != 0) {
                // The value ends at the first space and the unit runs from there up to '+', so the
                // value itself must contain no space.
                int indxTemp = fs.indexOf(' ');
                m_valFurther  = fs.substring(0,indxTemp);
                m_unitFurther = fs.substring(indxTemp+1, indx);
                m_isFurtherC = "CHECKED";
            }
            // The "within" value runs from just past '+' to the last space, and the unit is
            // everything after that space.
            if (!(fs.endsWith("+"))) {
                int indxTemp = fs.lastIndexOf(' ');
                m_valCloser  = fs.substring(indx+1,indxTemp);
                m_unitCloser = fs.substring(indxTemp+1);
                m_isCloserC = "CHECKED";
            }
        }
        else {
            // Past relative range "N unit-M unit", split on the first '-'. "5 days-" sets only
            // "older than" and "-2 hours" sets only "newer than". The string is expected to
            // contain '-', as processDate always writes one in this form.
            int indx = fs.indexOf('-');
            if (indx != 0) {
                int indxTemp = fs.indexOf(' ');
                m_valOlder  = fs.substring(0,indxTemp);
                m_unitOlder = fs.substring(indxTemp+1, indx);
                m_isOlderC = "CHECKED";
            }
            if (!(fs.endsWith("-"))) {
                int indxTemp = fs.lastIndexOf(' ');
                m_valNewer  = fs.substring(indx+1,indxTemp);
                m_unitNewer = fs.substring(indxTemp+1);
                m_isNewerC = "CHECKED";
            }
        }
    }

    /** Method: inputDate
     * filter UI for date
     */
    private String inputDate(String a_fid) {
        // Two table rows, each split into three columns. The first row holds older-than, after and
        // beyond. The second row holds newer-than, before and within.
        StringBuffer sb = new StringBuffer(1000);

        sb.append("\n<!--inputDate starts here--><TR>\n  ");
        sb.append("<TD bgcolor=#999999>&nbsp;&nbsp;" + uiName + " </TD>\n  ");

        sb.append("<td colspan=3>\n<table border=0 cellpadding=0 cellspacing=0 width=\"100%\">\n<tr bgcolor=#cccccc nowrap>");

        // -> older than
        sb.append("<TD>\n  ");
        // Focusing an "older than" control clears the after, beyond, within and before boxes but
        // leaves "newer than" alone. That way only older+newer, after+before or beyond+within can
        // be ticked together, which are the same pairings processDate reads.
        sb.append("  <INPUT type=checkbox name=\"f"+a_fid+"datOLDERcb\" "+m_isOlderC+"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datAFTERcb.checked=f"+a_fid+"datFURTHERcb.checked="+
                  "f"+a_fid+"datCLOSERcb.checked=f"+a_fid+"datBEFORcb.checked=false;\">\n  ");
        sb.append("  older&nbsp;than\n  ");
        sb.append("  </td><td><INPUT type=text name=\"f"+a_fid+"datOLDER\" size=3 maxlength=3 value=\""+Helper.htmlEncode(m_valOlder)+"\"\n ");
        sb.append("     onFocus= \"f"+a_fid+"datAFTERcb.checked=f"+a_fid+"datFURTHERcb.checked="+
                  "f"+a_fid+"datCLOSERcb.checked=f"+a_fid+"datBEFORcb.checked=false; "+
                  "f"+a_fid+"datOLDERcb.checked=true;\" >\n  ");
        sb.append("  &nbsp;&nbsp;\n  ");
        sb.append("  <SELECT name=\"f"+a_fid+"datOLDERunit\"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datAFTERcb.checked=f"+a_fid+"datFURTHERcb.checked="+
                  "f"+a_fid+"datCLOSERcb.checked=f"+a_fid+"datBEFORcb.checked=false; "+
                  "f"+a_fid+"datOLDERcb.checked=true;\" >\n  ");
        // Marks as SELECTED the option equal to the parsed unit. An unknown or empty unit selects
        // nothing, so the browser shows the first option.
        for (int i=0; i<UNITS.length; i++) {
          sb.append("    <OPTION"+(m_unitOlder.equals(UNITS[i])?" SELECTED>":">")+UNITS[i]+"\n  ");
        }
        sb.append("  </SELECT>\n  ");
        sb.append("</TD>\n  ");

        // The "or" cell spans both rows and separates the past-relative column from the
        // absolute-date column.
        sb.append("<TD bgcolor=#ffffff width=20 align=center rowspan=2 nowrap><I>or</I></TD>\n  ");

        // -> after
        sb.append("<TD bgcolor=#cccccc nowrap>\n  ");
        sb.append("  <INPUT type=checkbox name=\"f"+a_fid+"datAFTERcb\" "+m_isAfterC+"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datNEWERcb.checked=f"+a_fid+"datFURTHERcb.checked="+
                  "f"+a_fid+"datCLOSERcb.checked=f"+a_fid+"datOLDERcb.checked=false;\" >\n  ");
        sb.append("  after\n  ");
        sb.append("  </td><td><SELECT name=\"f"+a_fid+"datAFTERmm\"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datNEWERcb.checked=f"+a_fid+"datFURTHERcb.checked="+
                  "f"+a_fid+"datCLOSERcb.checked=f"+a_fid+"datOLDERcb.checked=false; "+
                  "f"+a_fid+"datAFTERcb.checked=true;\" >\n  ");
        // Month options submit the two-digit MMVAL and show the MMPIC name; the parsed month
        // pre-selects its entry.
        for (int i=0; i<12; i++)
           sb.append("    <OPTION value="+MMVAL[i]+
                     (m_mmAfter.equals(MMVAL[i])?" SELECTED > ":" > ")+
                     MMPIC[i]+"\n  ");
        sb.append("  </SELECT>\n  ");
        sb.append("  <INPUT type=text name=\"f"+a_fid+"datAFTERdd\" size=2 maxlength=2 value=\""+Helper.htmlEncode(m_ddAfter)+"\"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datNEWERcb.checked=f"+a_fid+"datFURTHERcb.checked="+
                  "f"+a_fid+"datCLOSERcb.checked=f"+a_fid+"datOLDERcb.checked=false; "+
                  "f"+a_fid+"datAFTERcb.checked=true;\" >\n  ");
        sb.append("  <INPUT type=text name=\"f"+a_fid+"datAFTERyyyy\" size=4 maxlength=4 value=\""+Helper.htmlEncode(m_yyyyAfter)+"\"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datNEWERcb.checked=f"+a_fid+"datFURTHERcb.checked="+
                  "f"+a_fid+"datCLOSERcb.checked=f"+a_fid+"datOLDERcb.checked=false; "+
                  "f"+a_fid+"datAFTERcb.checked=true;\" >\n  ");
        sb.append("</TD>\n");

        sb.append("<TD bgcolor=#ffffff width=20 align=center rowspan=2 nowrap><I>or</I></TD>\n  ");

        // This label spans both rows and heads the beyond/within column, which processDate writes
        // with '+' instead of '-'.
        sb.append("<TD bgcolor=#cccccc rowspan=2 nowrap><b>&nbsp;In the future:</b></TD>\n  ");

        // -> beyond
        sb.append("<TD bgcolor=#cccccc nowrap>\n  ");
        sb.append("  <INPUT type=checkbox name=\"f"+a_fid+"datFURTHERcb\" "+m_isFurtherC+"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datAFTERcb.checked=f"+a_fid+"datBEFORcb.checked="+
                  "f"+a_fid+"datOLDERcb.checked=f"+a_fid+"datNEWERcb.checked=false;\">\n  ");
        sb.append("  beyond\n  ");
        sb.append("  </td><td><INPUT type=text name=\"f"+a_fid+"datFURTHER\" size=3 maxlength=3 value=\""+Helper.htmlEncode(m_valFurther)+"\"\n ");
        sb.append("     onFocus= \"f"+a_fid+"datAFTERcb.checked=f"+a_fid+"datBEFORcb.checked="+
                  "f"+a_fid+"datOLDERcb.checked=f"+a_fid+"datNEWERcb.checked=false; "+
                  "f"+a_fid+"datFURTHERcb.checked=true;\" >\n  ");
        sb.append("  &nbsp;&nbsp;\n  ");
        sb.append("  <SELECT name=\"f"+a_fid+"datFURTHERunit\"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datAFTERcb.checked=f"+a_fid+"datBEFORcb.checked="+
                  "f"+a_fid+"datOLDERcb.checked=f"+a_fid+"datNEWERcb.checked=false; "+
                  "f"+a_fid+"datFURTHERcb.checked=true;\" >\n  ");
        for (int i=0; i<UNITS.length; i++) {
          sb.append("    <OPTION"+(m_unitFurther.equals(UNITS[i])?" SELECTED>":">")+UNITS[i]+"\n  ");
        }
        sb.append("  </SELECT>\n  ");
        sb.append("</TD>\n  ");

        sb.append("</TR>\n");
        // Second row: newer-than, before and within, each with the same focus rules as its partner
        // in the first row.
        sb.append("<TR bgcolor=#cccccc nowrap>\n  ");

        // -> newer than
        sb.append("<TD bgcolor=#cccccc nowrap>\n  ");
        sb.append("  <INPUT type=checkbox name=\"f"+a_fid+"datNEWERcb\" "+m_isNewerC+"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datAFTERcb.checked=f"+a_fid+"datFURTHERcb.checked="+
                  "f"+a_fid+"datCLOSERcb.checked=f"+a_fid+"datBEFORcb.checked=false;\" >\n  ");
        sb.append("  newer/younger&nbsp;than\n  ");
        sb.append("  </td><td><INPUT type=text name=\"f"+a_fid+"datNEWER\" size=3 maxlength=3 value=\""+Helper.htmlEncode(m_valNewer)+"\"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datAFTERcb.checked=f"+a_fid+"datFURTHERcb.checked="+
                  "f"+a_fid+"datCLOSERcb.checked=f"+a_fid+"datBEFORcb.checked=false; "+
                  "f"+a_fid+"datNEWERcb.checked=true;\" >\n  ");
        sb.append("  &nbsp;&nbsp;\n  ");
        sb.append("  <SELECT name=\"f"+a_fid+"datNEWERunit\"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datAFTERcb.checked=f"+a_fid+"datFURTHERcb.checked="+
                  "f"+a_fid+"datCLOSERcb.checked=f"+a_fid+"datBEFORcb.checked=false; "+
                  "f"+a_fid+"datNEWERcb.checked=true;\" >\n  ");
        for (int i=0; i<UNITS.length; i++)
          sb.append("    <OPTION"+(m_unitNewer.equals(UNITS[i])?" SELECTED>":">")+UNITS[i]+"\n  ");
        sb.append("  </SELECT>\n  ");
        sb.append("</TD>\n  ");

        // -> before
        sb.append("<TD bgcolor=#cccccc nowrap>\n  ");
        sb.append("  <INPUT type=checkbox name=\"f"+a_fid+"datBEFORcb\" "+m_isBeforC+"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datNEWERcb.checked=f"+a_fid+"datFURTHERcb.checked="+
                  "f"+a_fid+"datCLOSERcb.checked=f"+a_fid+"datOLDERcb.checked=false;\" >\n  ");
        sb.append("  before\n  ");
        sb.append("  </td><td><SELECT name=\"f"+a_fid+"datBEFORmm\"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datNEWERcb.checked=f"+a_fid+"datFURTHERcb.checked="+
                  "f"+a_fid+"datCLOSERcb.checked=f"+a_fid+"datOLDERcb.checked=false; "+
                  "f"+a_fid+"datBEFORcb.checked=true;\" >\n  ");
        for (int i=0; i<12; i++)
           sb.append("    <OPTION value="+MMVAL[i]+
                     (m_mmBefor.equals(MMVAL[i])?" SELECTED > ":" > ")+
                     MMPIC[i]+"\n  ");
        sb.append("  </SELECT>\n  ");
        sb.append("  <INPUT type=text name=\"f"+a_fid+"datBEFORdd\" size=2 maxlength=2 value=\""+Helper.htmlEncode(m_ddBefor)+"\"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datNEWERcb.checked=f"+a_fid+"datFURTHERcb.checked="+
                  "f"+a_fid+"datCLOSERcb.checked=f"+a_fid+"datOLDERcb.checked=false; "+
                  "f"+a_fid+"datBEFORcb.checked=true;\" >\n  ");
        sb.append("  <INPUT type=text name=\"f"+a_fid+"datBEFORyyyy\" size=4 maxlength=4 value=\""+Helper.htmlEncode(m_yyyyBefor)+"\"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datNEWERcb.checked=f"+a_fid+"datFURTHERcb.checked="+
                  "f"+a_fid+"datCLOSERcb.checked=f"+a_fid+"datOLDERcb.checked=false; "+
                  "f"+a_fid+"datBEFORcb.checked=true;\" >\n  ");
        sb.append("</TD>\n");

        // -> within
        sb.append("<TD bgcolor=#cccccc nowrap>\n  ");
        sb.append("  <INPUT type=checkbox name=\"f"+a_fid+"datCLOSERcb\" "+m_isCloserC+"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datAFTERcb.checked=f"+a_fid+"datBEFORcb.checked="+
                  "f"+a_fid+"datOLDERcb.checked=f"+a_fid+"datNEWERcb.checked=false;\">\n  ");
        sb.append("  within\n  ");
        sb.append("  </td><td><INPUT type=text name=\"f"+a_fid+"datCLOSER\" size=3 maxlength=3 value=\""+Helper.htmlEncode(m_valCloser)+"\"\n ");
        sb.append("     onFocus= \"f"+a_fid+"datAFTERcb.checked=f"+a_fid+"datBEFORcb.checked="+
                  "f"+a_fid+"datOLDERcb.checked=f"+a_fid+"datNEWERcb.checked=false; "+
                  "f"+a_fid+"datCLOSERcb.checked=true;\" >\n  ");
        sb.append("  &nbsp;&nbsp;\n  ");
        sb.append("  <SELECT name=\"f"+a_fid+"datCLOSERunit\"\n  ");
        sb.append("    onFocus= \"f"+a_fid+"datAFTERcb.checked=f"+a_fid+"datBEFORcb.checked="+
                  "f"+a_fid+"datOLDERcb.checked=f"+a_fid+"datNEWERcb.checked=false; "+
                  "f"+a_fid+"datCLOSERcb.checked=true;\" >\n  ");
        for (int i=0; i<UNITS.length; i++) {
          sb.append("    <OPTION"+(m_unitCloser.equals(UNITS[i])?" SELECTED>":">")+UNITS[i]+"\n  ");
        }
        sb.append("  </SELECT>\n  ");
        sb.append("</TD>\n  ");

        sb.append("</TR></table>\n");
        sb.append("</TD>\n");
        sb.append("</TR>");

        return sb.toString();
    } // inputDate()

    /**
     * Builds the date section from the form, using only one pair in this order of priority:
     * older/newer, then beyond/within, then after/before. Ticks in a lower-priority pair are
     * ignored when a higher one is ticked. With no box ticked the result is "()".
     */
    private String processDate(String a_fid, Map<String, String[]> params) {
        String resDate = "";

        // Every date control name starts with "f", the filter id and "dat", matching the names
        // inputDate writes.
        String prfx    = "f"+a_fid+"dat";
        boolean cbNewer   = params.containsKey(prfx+"NEWERcb");
        boolean cbOlder   = params.containsKey(prfx+"OLDERcb");
        boolean cbFurther = params.containsKey(prfx+"FURTHERcb");
        boolean cbCloser  = params.containsKey(prfx+"CLOSERcb");
        boolean cbAfter   = params.containsKey(prfx+"AFTERcb");
        boolean cbBefor   = params.containsKey(prfx+"BEFORcb");

        if ( cbNewer || cbOlder || cbFurther || cbCloser || cbAfter || cbBefor) {
            // Writes "N unit-M unit". A side whose box is unticked or whose value is empty or not
            // digits is left out, but the '-' is always written. For example, older ticked with
            // "5"/"days" and newer unticked gives "5 days-". An older box ticked with "x" gives
            // just "-".
            if ( cbNewer || cbOlder) {
                if (cbOlder) {
                    String sOlder = params.get(prfx+"OLDER")[0];
                    if (sOlder.length() > 0 && Helper.containsOnly(sOlder,"0..9")) {
                        resDate += sOlder;
                        resDate += " "+params.get(prfx+"OLDERunit")[0];
                    }
                }
                // The separator is written even when both sides are dropped; parseDate relies on
                // it to tell older from newer.
                resDate += "-";
                if (cbNewer) {
                    String sNewer = params.get(prfx+"NEWER")[0];
                    if (sNewer.length() > 0 && Helper.containsOnly(sNewer,"0..9")) {
                        resDate += sNewer;
                        resDate += " "+params.get(prfx+"NEWERunit")[0];
                    }
                }
            }
            else if (cbFurther || cbCloser) {
                // Same layout as the older/newer branch, but with '+' as the separator so
                // parseDate sends it to the future-relative branch.
                if (cbFurther) {
                    String sFurther = params.get(prfx+"FURTHER")[0];
                    if (sFurther.length() > 0 && Helper.containsOnly(sFurther,"0..9")) {
                        resDate += sFurther;
                        resDate += " "+params.get(prfx+"FURTHERunit")[0];
                    }
                }
                resDate += "+";
                if (cbCloser) {
                    String sCloser = params.get(prfx+"CLOSER")[0];
                    if (sCloser.length() > 0 && Helper.containsOnly(sCloser,"0..9")) {
                        resDate += sCloser;
                        resDate += " "+params.get(prfx+"CLOSERunit")[0];
                    }
                }
            }
            else if (cbAfter || cbBefor) {
                // The after-date is written as year, month and day with no separators, giving the
                // eight-digit form parseDate cuts at fixed offsets.
                if (cbAfter) {
                    // A digit-only year goes through IMTypeDA.yearCheckAndFill. Otherwise the
                    // first four characters of Helper.getTimeDate() are used as the current year.
                    String iyyyy = params.get(prfx+"AFTERyyyy")[0];
                    if (Helper.containsOnly(iyyyy,"0..9"))
                        resDate+=IMTypeDA.yearCheckAndFill(iyyyy,true);
                    else
                        resDate+=(Helper.getTimeDate()).substring(0,4); // current year
                    // The month comes from the select, so it is already one of the two-digit MMVAL
                    // strings.
                    resDate+= params.get(prfx+"AFTERmm")[0];
                    // A digit-only day goes through IMTypeTM.checkAndFill with "01" as its fill
                    // value. Otherwise the after-date falls back to the first of the month.
                    String idd = params.get(prfx+"AFTERdd")[0];
                    if (Helper.containsOnly(idd,"0..9"))
                        resDate+=IMTypeTM.checkAndFill(idd,"01",true);
                    else
                        resDate+="01";
                }
                // Always written between the two dates, so a lone after-date ends in '-' and a
                // lone before-date starts with '-', matching what parseDate expects.
                resDate+="-";
                if (cbBefor) {
                    String iyyyy = params.get(prfx+"BEFORyyyy")[0];
                    if (Helper.containsOnly(iyyyy,"0..9"))
                        resDate+=IMTypeDA.yearCheckAndFill(iyyyy,true);
                    else
                        resDate+=(Helper.getTimeDate()).substring(0,4); // current year
                    resDate+= params.get(prfx+"BEFORmm")[0];
                    String idd = params.get(prfx+"BEFORdd")[0];
                    // A day that is not digits falls back to "31" for the before-date, so the
                    // range defaults to the end of the chosen month, not its start.
                    if (Helper.containsOnly(idd,"0..9"))
                        resDate+=IMTypeTM.checkAndFill(idd,"01",true);
                    else
                        resDate+="31";
                }
            } // more options
        } // we have date opt
        // Encoding runs after the whole section is built, so units and values taken from the
        // request are escaped along with the fixed separators.
        resDate = Helper.htmlEncode(resDate); // escape special characters
        return "("+resDate+")";
    } // processDate

    /** Day of week filter portion */
    private boolean isDayOfWeekNegated;
    /**
     * True only when some day digit is present and the string is not negated; it drives the "is"
     * checkbox.
     */
    private boolean isDayOfWeekActive;
    /**
     * Seven flags indexed 0-6 in DAYSOFWEEK order, so index 0 is Sunday.
     */
    private boolean[] dowStates;
    /**
     * Column headers for the day checkboxes; index i lines up with digit i in the filter string.
     */
    public static final String[] DAYSOFWEEK= {"Sunday", "Monday", "Tuesday",
                                              "Wednesday", "Thursday",
                                              "Friday", "Saturday"};
    public static final String[] SHORTDAYSOFWEEK= {"Su", "Mo", "Tu", "We",
                                                   "Th", "Fr", "Sa"};

    /** parses the filter string into state variables (for day of week) */
    private void parseDayOfWeek(String fs) {
        // An empty section is turned into "()", which starts with no '!' and holds no digit, so
        // every flag ends up false.
        if (fs.equals(""))
            fs = "()"; // to trigger empty handling
        // A leading '!' marks the set as excluded; it is read before the digits and does not
        // depend on them.
        isDayOfWeekNegated = fs.startsWith("!");
        isDayOfWeekActive = false;
        dowStates = new boolean[7];
        for (int i=0; i<7; i++) {
            // Each day is ticked when its digit appears anywhere in the section. For example,
            // "!15" ticks Monday and Friday and sets negated.
            dowStates[i] = fs.indexOf(""+i) > -1;
            isDayOfWeekActive |= dowStates[i];
        }
        // When negated, the "is" box stays unticked even though days are selected, so the two
        // boxes never both render CHECKED from one string.
        if (isDayOfWeekNegated)
            isDayOfWeekActive = false;
    }

    /** Method: inputDayOfWeek
     * filter UI for day of week
     */
    private String inputDayOfWeek(String a_fid) {
        StringBuffer sb = new StringBuffer(500);
        sb.append("\n<tr>");
        sb.append("<TD bgcolor=#999999><table border=0 celpadding=0 cellspacing=0 width=\"100%\"><tr><td>&nbsp;&nbsp;Day of week </td></tr></table></TD>\n  ");
        sb.append("<TD bgcolor=#cccccc nowrap colspan=3>\n  ");
        sb.append("<table border=0 cellpadding=0 cellspacing=0 width=\"100%\"><tr>\n");
        sb.append("<td><table border=0 cellpadding=0 cellspacing=0 width=\"100%\"><tr>\n");
        // "is" and "is not" each clear the other on focus, so a submitted form normally carries at
        // most one of them.
        sb.append("<td><input type=checkbox name=\"f"+a_fid+"dowcb\""+(isDayOfWeekActive?" CHECKED":"")+""+
                  " onFocus= \"f"+a_fid+"dowNcb.checked=false;\" >is</td></tr>\n");
        sb.append("<tr><td><input type=checkbox name=\"f"+a_fid+"dowNcb\""+(isDayOfWeekNegated?" CHECKED":"")+""+
                  " onFocus= \"f"+a_fid+"dowcb.checked=false;\" >is not</td></tr></table></td><td>&nbsp;&nbsp;&nbsp;</td>\n");

        sb.append("<td><table border=1 cellpadding=0 cellspacing=0 width=\"100%\"><tr>\n");
        for (int i=0; i<7; i++) {
            sb.append("<td><center>&nbsp;"+DAYSOFWEEK[i]+"&nbsp;</center></td>\n");
        }
        sb.append("</tr><tr>\n");
        for (int i=0; i<7; i++) {
            // Focusing a day box ticks "is" unless "is not" is already ticked, so choosing days
            // without touching either box still yields an active filter.
            sb.append("<td><center><input type=checkbox name=\"f"+a_fid+"dow"+i+"cb\""+(dowStates[i]?" CHECKED":"")+""+
                          " onFocus=\"if(!f"+a_fid+"dowNcb.checked) f"+a_fid+"dowcb.checked=true\"></center></td>\n");
        }
        sb.append("</tr></table></td>\n");
        sb.append("</tr></table>");
        sb.append("</td></tr>");

        return sb.toString();
    }

    /** Process UI for day of week */
    private String processDayOfWeek(String a_fid, Map<String, String[]> params) {
        String resDate = "";

        // Day boxes count only when "is" or "is not" is ticked; otherwise the section is "()"
        // whatever days are checked.
        if ( params.containsKey("f"+a_fid+"dowcb") || params.containsKey("f"+a_fid+"dowNcb")) {
            if (params.containsKey("f"+a_fid+"dowNcb"))
                resDate += "!";

            // Appends the index digit of each ticked day. For example, "is not" with Monday and
            // Friday ticked gives "!15", and processDayOfWeek returns "(!15)".
            for (int i=0; i<7; i++) {
                if (params.containsKey("f"+a_fid+"dow"+i+"cb"))
                    resDate+=i;
            }
        }
        // Always wrapped in parentheses, so process() can rely on three sections each contributing
        // at least "()".
        resDate = "("+resDate+")";
        return resDate;
    } // processDayOfWeek

    /** Part of day filter portion */
    private boolean isPartOfDayNegated;
    
    /**
     * Set only for a non-negated string that contains '-'; it drives the "is between" checkbox.
     */
    private boolean isPartOfDayActive;
    /**
     * The pod... fields hold the hour and minute text split out of "HH:MM-HH:MM" and are shown in
     * the four time boxes.
     */
    private String podStartHH;
    private String podStartMM;
    private String podEndHH;
    private String podEndMM;

    private String uiName;

    /**
     * Returns the text before the first ':', or "" when there is no colon; "9:30" gives "9".
     */
    private String parseHH(String time) {
       int xPos = time.indexOf(":");
       if (xPos ==-1)
         return "";
       else
         return time.substring(0,xPos);
    }
    /**
     * Returns the text after the first ':', or "" when there is no colon; "9:30" gives "30".
     */
    private String parseMM(String time) {
       int xPos = time.indexOf(":");
       if (xPos ==-1)
         return "";
       else
        return time.substring(xPos+1);
    }

    /** parses the filter string into state variables (for part of day) */
    private void parsePartOfDay(String fs) {
        // All fields are cleared first, so a section with no range leaves the boxes empty.
        podEndMM   = "";
        podEndHH   = "";
        podStartMM = "";
        podStartHH = "";
        isPartOfDayNegated = false;
        isPartOfDayActive  = false;

        // The '!' is removed before looking for '-', so "!08:00-17:00" is split as "08:00" and
        // "17:00".
        if (fs.startsWith("!")) {
            isPartOfDayNegated = true;
            fs = fs.substring(1);
        }
        // Without '-' nothing is active, but a leading '!' still leaves isPartOfDayNegated true,
        // so "is not between" is ticked with empty times.
        int idx = fs.indexOf("-");
        if (idx == -1)
            return;

        // Is active/Is Negated
        if (!isPartOfDayNegated) {
            isPartOfDayActive = true;
        }
        // Everything before the first '-' is the start and everything after it is the end; each is
        // then split at its own colon.
        String sStart = fs.substring(0,idx);
        String sEnd   = fs.substring(idx+1);
        // Start
        podStartHH = parseHH(sStart);
        podStartMM = parseMM(sStart);
        // End
        podEndHH   = parseHH(sEnd);
        podEndMM   = parseMM(sEnd);

    }

    /** Method: inputPartOfDay
     * filter UI for time of day
     */
    private String inputPartOfDay(String a_fid ) {
        StringBuffer sb = new StringBuffer(500);
        sb.append("\n<tr>");
        sb.append("<TD bgcolor=#999999><table border=0 celpadding=0 cellspacing=0><tr><td>&nbsp;&nbsp;Time of day </td></tr></table></TD>\n  ");
       sb.append("<TD bgcolor=#cccccc nowrap colspan=3>\n  ");
        sb.append("<table border=0 celpadding=0 cellspacing=0 width=\"100%\"><tr>\n");
        sb.append("<td><input type=checkbox name=\"f"+a_fid+"podcb\""+(isPartOfDayActive?" CHECKED":"")+""+
                  " onFocus= \"f"+a_fid+"podNcb.checked=false;\" >is between </td>\n");
        // Focusing a time box ticks "is between" unless "is not between" is ticked. On blur, each
        // box calls the page's checkPOD function with this filter id.
        sb.append("<td> Start time (hh:mm) </td><td><input type=\"text\" size=2 maxlength=2 name=\"f"+a_fid+"podShh\" value=\""+Helper.htmlEncode(podStartHH)+"\" "+
                "onFocus=\"if(!f"+a_fid+"podNcb.checked) f"+a_fid+"podcb.checked=true;\" onBlur=\"checkPOD('"+a_fid+"')\">\n");
        sb.append(" : <input type=\"text\" size=2 maxlength=2 name=\"f"+a_fid+"podSmm\"  value=\""+Helper.htmlEncode(podStartMM)+"\" "+
                "onFocus=\"if(!f"+a_fid+"podNcb.checked) f"+a_fid+"podcb.checked=true;\" onBlur=\"checkPOD('"+a_fid+"')\">\n");
        sb.append("</td><td rowspan=2 valign=\"center\">&nbsp;&nbsp;&nbsp;Enter time using 24 hour format</td></tr><tr>\n");
        sb.append("<td><input type=checkbox name=\"f"+a_fid+"podNcb\""+(isPartOfDayNegated?" CHECKED":"")+""+
                  " onFocus= \"f"+a_fid+"podcb.checked=false;\" >is not between </td>\n");
        sb.append("<td> End time (hh:mm)</td><td><input type=\"text\" size=2 maxlength=2 name=\"f"+a_fid+"podEhh\" value=\""+Helper.htmlEncode(podEndHH)+"\" "+
                  "onFocus=\"if(!f"+a_fid+"podNcb.checked) f"+a_fid+"podcb.checked=true\" onBlur=\"checkPOD('"+a_fid+"')\">\n");
        sb.append(" : <input type=\"text\" size=2 maxlength=2 name=\"f"+a_fid+"podEmm\"  value=\""+Helper.htmlEncode(podEndMM)+"\" "+
                  "onFocus=\"if(!f"+a_fid+"podNcb.checked) f"+a_fid+"podcb.checked=true\" onBlur=\"checkPOD('"+a_fid+"')\">\n");
        sb.append("</td></tr></table>\n");
        sb.append("</td></tr>\n");

        return sb.toString();
    }
    /* Process UI for part of day */
    private String getParam(Map<String, String[]> params, String name, String defVal) {
       // Returns defVal when the parameter is absent, null or empty. Otherwise it left-pads with
       // '0' to at least two characters, so "7" becomes "07"; longer values are not trimmed.
       String res = defVal;
       if (params.containsKey(name)) {
         String val = params.get(name)[0];
         if (val!=null&&val.length()>0) {
           res = val;
           while (res.length()<2) {res = "0"+res;}
         }
       }
       return res;
    }

    /**
     * These locals share names with the pod... fields but shadow them, so processing the form does
     * not change the parsed state.
     */
    private String processPartOfDay( String a_fid, Map<String, String[]> params) {
        String resDate = "";

        if ( params.containsKey("f"+a_fid+"podcb") || params.containsKey("f"+a_fid+"podNcb")) {
            if (params.containsKey("f"+a_fid+"podNcb"))
                resDate += "!";

            // Empty start boxes default to 00:00 and an empty end hour defaults to 24. For
            // example, "is not between" with only a start hour of "9" gives "(!09:00-24:00)".
            String podStartHH = getParam(params,"f"+a_fid+"podShh","00");
            String podStartMM = getParam(params, "f"+a_fid+"podSmm","00");
            String podEndHH   = getParam(params,"f"+a_fid+"podEhh","24");
            String podEndMM   = getParam(params,"f"+a_fid+"podEmm","00");
            resDate+= (podStartHH+":"+podStartMM+"-"+
                       podEndHH+":"+podEndMM);
        }
        // Without either box ticked the section is "()", regardless of the time boxes.
        resDate = "("+resDate+")";
        return resDate;
    } // processPartOfDay

    /** parses the filter string into state variables (date, day of week, part of day) */
    private void parseFilterString(String filterString, Properties attribs) {
        // uiName is taken from the "UIName" attribute and HTML-encoded before inputDate puts it in
        // the label cell.
        uiName = Helper.htmlEncode(attribs.getProperty("UIName"),true);
        if (filterString == null || "".equals(filterString)) {
            parseDate("");
            parseDayOfWeek("");
            parsePartOfDay("");
            return;
        }
        // A leading '(' means the full three-section form. Each section is taken as the text
        // between a '(' and the next ')', so no section may itself contain ')'.
        if (filterString.charAt(0) == '(') { // ((..)(..)(..))
            String date, dayofweek, partofday;
            String fs = filterString;
            // get date: (..)
            date = fs.substring(1,fs.indexOf(")"));
            // advance to next filter
            fs = fs.substring(fs.indexOf(")")+1);
            // get day of week
            dayofweek = fs.substring(1,fs.indexOf(")"));
            // advance to next filter
            fs = fs.substring(fs.indexOf(")")+1);
            // get part of day
            partofday = fs.substring(1,fs.indexOf(")"));

            // The three parsers always run in the same order, and each resets its own fields.
            parseDate(date);
            parseDayOfWeek(dayofweek);
            parsePartOfDay(partofday);
        }
        else {
            // Without a leading '(', the whole string is taken as a bare date section and the
            // other two sections are parsed as empty.
            parseDate(filterString); // (..)
            parseDayOfWeek("");
            parsePartOfDay("");
        }
     } // parseFilterString

    /**
     * Hands uiType to IMFilter unchanged; the filter's own state is set later by input().
     */
    public IMFilterDate( int uiType ) {
        super(uiType);
    }

    /** filter UI for date, day of week and part of day */
    @Override
    public String input(String fid, String val, String fs, Properties attribs ) {
        // Parsing must happen before the three input methods run, because they render from the
        // fields it sets.
        parseFilterString(fs, attribs); // comes in with uiName

        String resUI = "";
        resUI += inputDate(fid); // date UI
        resUI += inputDayOfWeek(fid); // day of week
        resUI += inputPartOfDay(fid); // part of day

        return resUI;
    } // input

    /** construct new filter string from search UI form input parameters */
    @Override
    public String process( String fid, Map<String, String[]> params, Properties attribs ) {

        String resFilter = "";

        // date
        resFilter += processDate(fid, params);

        // WEEK DAY CHECKBOXES
        resFilter += processDayOfWeek(fid, params);

        // Part of day
        resFilter += processPartOfDay(fid, params);

        // When nothing is chosen, the result is exactly "()()()", which has six characters; any
        // chosen value makes it longer, so a length of six or less means no filter and "" is
        // returned.
        return resFilter.length()>6?resFilter:"";
    }
}
