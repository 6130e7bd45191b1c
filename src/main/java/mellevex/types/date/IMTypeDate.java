/*
 * Converts date filter strings for a date-typed field into readable text and SQL condition
 * fragments. It also tests stored timestamps against them and builds a tag-keyed query segment. A
 * filter is either a bare date range or three bracketed parts in order: date range, weekday digits
 * 0 to 6, and a time-of-day range. For display, ';' separates alternatives; for SQL, a part in
 * '{...}' is OR-ed with the other braced parts instead of AND-ed. Each side of a date range is
 * either an absolute value or a relative "N unit" that parseDate resolves against the current
 * clock. parseDate produces fixed-width digits (yyyyMMdd, or yyyyMMdd_HHmmss for minutes and
 * hours), so plain string comparison orders the dates correctly in both the SQL and the in-memory
 * checks.
 */
package mellevex.types.date;

import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterDate;
import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class IMTypeDate extends IMType {
    
    /**
     * Every key gets a fresh IMFilterDate; nothing is cached on this type.
     */
    @Override
    public IMFilter getFilter(int key) {
        return new IMFilterDate(key);
    }
    
    /* Display filter
     */
    private String displayFilterDate(String filter) {
        // Set to 1 only when the range is split on '+' rather than '-', so the same separator is
        // written back into the output.
        int minus = 0;
        // '-' is searched first, so a string containing both separators is split at its first '-'.
        int pMinus = filter.indexOf('-');
        
        if (-1 == pMinus) {
            minus = 1;
            pMinus = filter.indexOf('+');
        }
        
        // With no separator at all, the filter is returned unchanged.
        if (-1 != pMinus) {
            // interval
            String a = filter.substring(0, pMinus).trim();
            String b = filter.substring(pMinus+1).trim();
            // Only sides without a space go through displayFilter1; relative sides such as "3
            // days" are kept as typed.
            if (-1 == a.indexOf(' ')) {
                // translate
                a = displayFilter1(a);
            }
            
            if (-1 == b.indexOf(' ')) {
                // translate
                b = displayFilter1(b);
            }
            
            return a + (minus == 1?"+":"-") + b;
        }
        
        return filter;
    }
    
    /**
     * Merges the weekday digits into runs over SHORTDAYSOFWEEK, joined by ';'. A single day prints
     * alone, two adjacent days print as two entries, and three or more print as first-last. For
     * example, "01235" gives entries 0-3 then 5. A "!" prefix adds "NOT ", but a filter with no
     * digits returns "" even when negated.
     */
    private String displayFilterDayOfWeek(String filter) {
        String ret = "";
        
        if (filter.startsWith("!")) {
            ret += "NOT ";
        }
        
        String from = "", to = "";
        int days = 0;
        
        // Each digit is a single character, so indexOf finds it anywhere in the string regardless
        // of order or of the "!" prefix.
        for (int i=0; i<7; ++i) {
            if (filter.indexOf("" + i) > -1) {
                to = IMFilterDate.SHORTDAYSOFWEEK[i];
                if (from.equals("")) {
                    from = IMFilterDate.SHORTDAYSOFWEEK[i];
                    ++days;
                } else {
                    ++days;
                }
            } else {
                // A missing digit ends the current run, which is flushed here before the scan
                // continues.
                if (!from.equals("")) {
                    if (from.equals(to)) {
                        ret += from + ";";
                    } else {
                        if (days == 2) {
                            ret += from + ";" + to + ";";
                        } else {
                            ret += from + "-" + to + ";";
                        }
                    }
                    from = to = "";
                    days = 0;
                }
            }
        }
        
        // Flushes a run that reaches index 6, since no later missing digit would close it.
        if (!from.equals("")) {
            if (from.equals(to)) {
                ret += from + ";";
            } else {
                if (days == 2) {
                    ret += from + ";" + to + ";";
                } else {
                    ret += from + "-" + to + ";";
                }
            }
            
            from = to = "";
            days = 0;
        }
        
        // Strips the trailing ';' left by the last flushed run.
        if (ret.endsWith(";")) {
            return ret.substring(0, ret.length()-1);
        }
        
        return "";
    }
    
    /**
     * Leaves the time range as typed, e.g. "!09:00-12:00" becomes "NOT 09:00-12:00".
     */
    private String displayFilterPartOfDay(String filter) {
        if (filter.length()==0) return "";
        
        boolean negation = filter.startsWith("!");
        
        if (negation) {
            filter = filter.substring(1);
        }
        
        return (negation?"NOT ":"") + filter;
    }
    
    /**
     * Expects exactly three bracketed parts. substring(1, i) skips each part's opening bracket,
     * and i marks its closing one.
     */
    public String displaySingleFilter(String filter) {
        int i = 0;
        int cnt = 0;
        
        // display date part
        i = filter.indexOf(")");
        String date = displayFilterDate(filter.substring(1, i));
        if (date.length() > 0) ++cnt;
        
        filter = filter.substring(i+1);
        
        // display day of week
        i = filter.indexOf(")");
        String dow = displayFilterDayOfWeek(filter.substring(1, i));
        if (dow.length() > 0) ++cnt;
        
        filter = filter.substring(i+1);
        
        // display part of day
        String pod = displayFilterPartOfDay(filter.substring(1, filter.indexOf(")")));
        if (pod.length() > 0) ++cnt;
        
        // cnt counts non-empty parts; when exactly one is non-empty, concatenation gives just that
        // part with no spacing to tidy.
        if (cnt == 0) return "";
        
        if (cnt == 1) return date + dow + pod;
        
        // With two or more parts, at most one is empty. An empty middle part leaves a double
        // space, which is collapsed here, and an empty first or last part leaves an edge space
        // that trim removes.
        String s = "" + date + " " + dow + " " + pod + "";
        
        int d = s.indexOf("  ");
        if (-1 < d) {
            s = s.substring(0, d) + s.substring(d+1);
        }
        
        return s.trim();
    }
    
    
    @Override
    public String displayFilter(String filter) {
        String ret = "", filterPart;
        int i;
        
        // Any value not starting with '(' is treated as a bare date range.
        if (filter==null || !filter.startsWith("(")) {
            return displayFilterDate(filter);
        }
        
        // No ';' means a single three-part filter, which is rendered without OR wrapping.
        if (0 > (i = filter.indexOf(';'))) {
            return displaySingleFilter(filter);
        }
        
        ret = "(";
        // Each ';'-separated alternative is rendered and wrapped, so "(a)(b)(c);(d)(e)(f)" becomes
        // "(X) OR (Y)".
        while (i > -1) {
            filterPart = filter.substring(0, i);
            filter = filter.substring(i+1);
            ret += displaySingleFilter(filterPart) + ") OR (";
            i = filter.indexOf(';');
        }
        ret += displaySingleFilter(filter) + ")";
        
        return ret;
    }
    
    
    //
    // filtering and matching stuff
    
    private static String parseDate(String sDate) {
        // This overload always counts relative offsets backwards from now.
        return parseDate(sDate, true);
    }
    
    /**
     * Absolute values, those without a space, are returned untouched. A relative "N unit" moves
     * the current time by N units, backwards when minus is true. A non-numeric N or an unknown
     * unit returns "", which callers treat as "no bound". A negative N reverses the direction.
     */
    public static String parseDate(String sDate, boolean minus) {
        int p = sDate.indexOf(' ');
        if (-1 == p) return sDate;
        
        String sInt = sDate.substring(0, p).trim(); // offset (int)
        String sPeriod = sDate.substring(p+1).trim();
        int intOffset;
        
        try { intOffset = Integer.parseInt(sInt); } catch (Throwable t) { return ""; }
        
        boolean lAddTime = false;
        Calendar C = Calendar.getInstance(); // add or substract accourding to "minus"
        
        if (sPeriod.equals("days")) {
            C.add(Calendar.DAY_OF_MONTH, minus?-intOffset:intOffset);
        } else if (sPeriod.equals("weeks")) {
            C.add(Calendar.DAY_OF_MONTH, 7*(minus?-intOffset:intOffset));
        } else if (sPeriod.equals("months")) {
            C.add(Calendar.MONTH, minus?-intOffset:intOffset);
        } else if (sPeriod.equals("years")) {
            C.add(Calendar.YEAR, minus?-intOffset:intOffset);
        } else if (sPeriod.equals("minutes")) {
            C.add(Calendar.MINUTE, minus?-intOffset:intOffset);
            lAddTime = true;
        } else if (sPeriod.equals("hours")) {
            C.add(Calendar.HOUR_OF_DAY, minus?-intOffset:intOffset);
            lAddTime = true;
        } else {
            return "";
        }
        
        // Construct string from year, month and day
        String s = "0000" + C.get(Calendar.YEAR);
        StringBuffer dt = new StringBuffer(s.substring(s.length()-4));
        // Calendar.MONTH is zero-based, so 1 is added to get 01 to 12.
        s = "00" + (0 + C.get(Calendar.MONTH) + 1);
        dt.append(s.substring(s.length()-2));
        s = "00" + C.get(Calendar.DAY_OF_MONTH);
        dt.append(s.substring(s.length()-2));
        // Only the minutes and hours units append "_HHmmss"; days and longer stop at the date.
        if (!lAddTime) {
            return dt.toString();
        }
        
        s = "00" + C.get(Calendar.HOUR_OF_DAY);
        dt.append('_').append(s.substring(s.length()-2));
        s = "00" + C.get(Calendar.MINUTE);
        dt.append(s.substring(s.length()-2));
        s = "00" + C.get(Calendar.SECOND);
        dt.append(s.substring(s.length()-2));
        
        return dt.toString();
    }
    
    // escapes a value placed inside a quoted SQL literal
    private static String escapeSQL(String value) {
        // Doubles each backslash, single quote and double quote, in that order, so that quotes
        // added by the later replacements are not doubled again.
        return value.replace("\\", "\\\\").replace("'", "''").replace("\"", "\"\"");
    }
    
    /**
     * Returns the date and time columns' conditions joined by AND and wrapped in one pair of
     * parentheses, or "" when neither side yields a bound. A tag without a comma returns the
     * marker text "[ no , in db ]".
     */
    public String filterSQLClauseANDDate(String tag, String val) {
        // tag holds the date column (and the time column after a comma),
        // val is start and end date
        boolean minus = (val.indexOf('+') == -1);
        
        int p = tag.indexOf(",");
        if (p == -1) return "[ no , in db ]";
        String dateTag = tag.substring(0, p);
        
        String r = "";
        p = val.indexOf(minus?"-":"+");
        if (p == -1) return "";
        
        String start = val.substring(0, p).trim();
        String end = val.substring(p+1).trim();
        
        String startDate = parseDate(start, minus);
        String endDate = parseDate(end, minus);
        
        String o1 = " >= ", o2 = " <= ";
        
        // Relative sides in minus mode swap operators because the first value is the nearer one.
        // For "1 days-7 days", the column must be <= 1 day ago and >= 7 days ago.
        if (!startDate.equals("")) {
            if (minus && start.indexOf(' ') != -1) {
                o1 = " <= ";
            }
            String t = dateTag;
            // A bound carrying a time part is compared against the concatenated date and time
            // columns, with '_' removed so it reads yyyyMMddHHmmss.
            if (startDate.indexOf('_') != -1) {
                t = "CONCAT(" + tag + ")";
                startDate = Helper.replace(startDate, "_", "");
            }
            r = " AND " + t + o1 + "'" + escapeSQL(startDate) + "'";
        }
        
        if (!endDate.equals("")) {
            if (minus && end.indexOf(' ') != -1) {
                o2 = " >= ";
            }
            String t = dateTag;
            if (endDate.indexOf('_') != -1) {
                t = "CONCAT(" + tag + ")";
                endDate = Helper.replace(endDate, "_", "");
            }
            r += " AND " + t + o2 + "'" + escapeSQL(endDate) + "'";
        }
        
        // substring(5) drops the leading " AND " of the first condition.
        return r.length()>0?"(" + r.substring(5) + ")":"";
    }
    
    /**
     * Uses only the column before the first comma and rebuilds it as yyyy-MM-dd for DAYOFWEEK.
     * DAYOFWEEK counts Sunday as 1, hence digit i maps to i+1. For example, "!02" yields "not in
     * (1, 3)". No digits gives "".
     */
    private String filterSQLClauseANDDayOfWeek(String tag, String val) {
        int p = tag.indexOf(",");
        if (p == -1) return "[ no , in db ]";
        tag = tag.substring(0, p);
        
        String r = "", notval = "";
        
        if (val.startsWith("!")) {
            notval = " not";
            val = val.substring(1);
        }
        
        for (int i=0; i<7; ++i) {
            if (val.indexOf("" + i) > -1) {
                r += ", " + (i+1);
            }
        }
        
        if (r.length()==0) return "";
        
        r = "(" + r.substring(2) + ")";
        
        r = "(DAYOFWEEK(CONCAT(SUBSTRING(" + tag + ",1,4),\"-\"," +
            "SUBSTRING(" + tag + ",5,2),\"-\",SUBSTRING(" + tag + ",7,2)))" + notval + " in " + r + ")";
        
        return r;
    }
    
    /**
     * Reads the column between the first and second commas. It expects val as "HH:MM-HH:MM" and
     * removes the first colon of each side, so "09:00-16:30" becomes col<="1630" AND col>=" 0900"
     * compared as strings, wrapped in NOT(...) when prefixed by "!".
     */
    private String filterSQLClauseANDPartOfDay(String tag, String val) {
        if (val.length()==0) return "";
        
        int p = tag.indexOf(",");
        if (p == -1) return "[ no , in db ]";
        tag = tag.substring(p+1).trim();
        p = tag.indexOf(",");
        if (p>-1) tag = tag.substring(0, p).trim();
        
        boolean notval = false;
        
        if (val.startsWith("!")) {
            notval = true;
            val = val.substring(1);
        }
        
        int i = val.indexOf("-");
        String start = val.substring(0, i);
        String end = val.substring(i+1);
        
        i = start.indexOf(":");
        start = start.substring(0,i) + start.substring(i+1);
        i = end.indexOf(":");
        end = end.substring(0,i) + end.substring(i+1);
        
        String r = "(" + (notval?"NOT(":"") + tag + "<=\"" + escapeSQL(end) + "\" AND " + tag + ">=\"" + escapeSQL(start) + "\"" + (notval?")":"") + ")";
        
        return r;
    }
    
    /**
     * Values starting with '(' or '{' hold three parts. Bracketed parts are AND-ed directly into
     * tRet. Braced parts are collected in cRet and added as one AND group whose members are OR-ed.
     * For example, "(1 days-7 days){01}{09:00-12:00}" gives " AND (dates) AND ((weekday) OR
     * (time))". Any other value is a bare date range.
     */
    @Override
    public String filterSQLClauseAND(String tag, String val) {
        char ch = val.charAt(0);
        String tRet="", cRet="";
        
        if (ch == '(') {
            String d = filterSQLClauseANDDate(tag, val.substring(1, val.indexOf(")")));
            if (d.length() > 0) tRet += " AND " + d;
            val = val.substring(val.indexOf(")")+1);
        } else if (ch == '{') {
            String d = filterSQLClauseANDDate(tag, val.substring(1, val.indexOf("}")));
            if (d.length() > 0) cRet += " OR " + d;
            val = val.substring(val.indexOf("}")+1);
        } else {
            String d = filterSQLClauseANDDate(tag, val);
            return d.trim().length() > 0 ? " AND " + d : "";
        }
        
        // A second or third part not opened by '(' is assumed to be braced and cut at its '}'.
        if (val.charAt(0) == '(') {
            String d = filterSQLClauseANDDayOfWeek(tag, val.substring(1, val.indexOf(")")));
            if (d.length() > 0) tRet += " AND " + d;
            val = val.substring(val.indexOf(")")+1);
        } else {
            String d = filterSQLClauseANDDayOfWeek(tag, val.substring(1, val.indexOf("}")));
            if (d.length() > 0) cRet += " OR " + d;
            val = val.substring(val.indexOf("}")+1);
        }
        
        if (val.charAt(0) == '(') {
            String d = filterSQLClauseANDPartOfDay(tag, val.substring(1, val.indexOf(")")));
            if (d.length() > 0) tRet += " AND " + d;
        } else {
            String d = filterSQLClauseANDPartOfDay(tag, val.substring(1, val.indexOf("}")));
            val = val.substring(val.indexOf("}")+1);
            if (d.length() > 0) cRet += " OR " + d;
        }
        
        // substring(4) removes the leading " OR " of the first collected alternative.
        if (cRet.length()>0) tRet += " AND (" + cRet.substring(4) + ")";
        
        (new Syslog("IMTypeDate:", 0, IMEnv.getEnv("LOG_FACILITY"))).syslog(7, "ANDS = " + tRet);
        
        return tRet;
    }
    
    /**
     * Digits use 0 for Sunday through 6 for Saturday, because Calendar.DAY_OF_WEEK starts Sunday
     * at 1. An empty filter matches everything.
     */
    private boolean isMatchingDayOfWeek(String val, String entry) {
        if (val == null || val.length()==0) return true;
        
        int dayofweek;
        
        GregorianCalendar C = new GregorianCalendar();
        
        // Resolves an entry given in relative form, then keeps only the yyyyMMdd part before any
        // '_'.
        String comp = parseDate(entry);
        int p = comp.indexOf("_");
        String date = (p==-1)?comp:comp.substring(0, p);
        
        C.set(Integer.parseInt(date.substring(0,4)),
              Integer.parseInt(date.substring(4,6))-1,
              Integer.parseInt(date.substring(6,8)));
        
        dayofweek = C.get(Calendar.DAY_OF_WEEK)-1;
        
        boolean lRet = val.indexOf(""+dayofweek) > -1;
        if (val.startsWith("!")) return !lRet;
        return lRet;
    }
    
    /**
     * Compares the entry's HHmmss against the range with all colons removed. With "09:00-16:30",
     * 143000 and 162959 fall inside, but 163000 sorts after "1630" because the latter is its
     * prefix.
     */
    private boolean isMatchingPartOfDay(String val, String entry, boolean defaultRet) {
        if (val == null || val.length()==0) return true;
        
        boolean negation = false;
        
        // TODO: definately have to handle those 00:00 - 24:00 intervals.. whyyyy.. WHYYYYYYY ?!?!?!
        
        if (val.startsWith("!")) {
            val = val.substring(1);
            negation = true;
        }
        
        entry = parseDate(entry);
        int p = entry.indexOf("_");
        entry = p==-1?entry:entry.substring(p+1);
        
        // An entry without a time part returns defaultRet as is, without applying the "!"
        // negation.
        if (p == -1) return defaultRet;
        
        String start = Helper.replace(val.substring(0, val.indexOf('-')), ":", "");
        String end = Helper.replace(val.substring(val.indexOf('-')+1), ":", "");
        
        int start_cmp = start.compareTo(entry); // 0900
        int end_cmp = end.compareTo(entry); // 1600
        
        // compareTo returns <0 if this is smaller than name
        // >0 if larger, 0 if equals
        // between -> ok
        
        boolean lRet = (start_cmp <= 0 && end_cmp >= 0);
        
        if (negation) return !lRet;
        
        return lRet;
    }
    
    /**
     * Uses the same '+' or '-' split as the SQL path; "negation" is true in the '-' (past) mode. A
     * relative first side becomes the upper bound and a relative second side the lower. For "1
     * days-7 days", the entry must lie between 7 days ago and 1 day ago. An empty val leaves both
     * bounds empty and always matches.
     */
    private boolean isMatchingDate(String val, String entry) {
        int p = entry.indexOf("_");
        String entryDate = p==-1?entry:entry.substring(0, p);
        
        String fromdate = "", todate = "";
        
        boolean negation = false;
        
        if (!"".equals(val)) {
            if (-1 == (p = val.indexOf("+"))) {
                negation = true;
                p = val.indexOf("-");
            }
            
            String date, date_1 = "";
            
            if (p == -1) {
                date = val;
            } else {
                date = val.substring(0, p).trim();
                date_1 = val.substring(p+1).trim();
            }
            
            if (!date.equals("")) {
                if (date.indexOf(" ") != -1) {
                    // relative format.. convert to absolute
                    todate = parseDate(date, negation);
                } else {
                    fromdate = parseDate(date, negation);
                }
            }
            
            if (!date_1.equals("")) {
                if (date_1.indexOf(" ") != -1) {
                    // relative format.. convert to absolute
                    fromdate = parseDate(date_1, negation);
                } else {
                    todate = parseDate(date_1, negation);
                }
            }
        }
        
        // An empty bound, from "" input or a failed parseDate, counts as satisfied.
        boolean r_one = "".equals(fromdate), r_two = "".equals(todate);
        
        if (negation) {
            // Bounds with a time part compare against the full entry; bounds without one compare
            // against its date only.
            if (!r_one) r_one = fromdate.indexOf('_') == - 1 ? (entryDate.compareTo(fromdate) >= 0) : (entry.compareTo(fromdate) >= 0);
            if (!r_two) r_two = todate.indexOf('_') == - 1   ? (entryDate.compareTo(todate) <= 0)   : (entry.compareTo(todate) <= 0);
        } else {
            if (!r_one) r_one = fromdate.indexOf('_') == - 1 ? (entryDate.compareTo(fromdate) <= 0) : (entry.compareTo(fromdate) <= 0);
            if (!r_two) r_two = todate.indexOf('_') == - 1   ? (entryDate.compareTo(todate) >= 0)   : (entry.compareTo(todate) >= 0);
        }
        
        return r_one && r_two;
    }
    
    @Override
    public boolean isMatching(String val, String entry, boolean defaultRet) {
        if (val == null) return true;
        if (entry == null || "".equals(entry) || "_".equals(entry)) return defaultRet;
        
        boolean lRet = true;
        char ch = val.charAt(0);
        
        // All three bracketed parts must match; only the time-of-day check receives defaultRet.
        if (ch == '(') {
            String date      = val.substring(1, val.indexOf(")"));
            val      = val.substring(val.indexOf(")")+1);
            String dayofweek = val.substring(1, val.indexOf(")"));
            val      = val.substring(val.indexOf(")")+1);
            String partOfDay = val.substring(1, val.indexOf(")"));
            val = val.substring(val.indexOf(")")+1);
            lRet &= isMatchingDate(date, entry);
            lRet &= isMatchingDayOfWeek(dayofweek, entry);
            lRet &= isMatchingPartOfDay(partOfDay, entry, defaultRet);
        } else {
            return isMatchingDate(val, entry);
        }
        
        return lRet;
    }
    
    @Override
    public String createQRClause(String tagType, String val) {
        debug("tags: " + tagType + ", filterString: " + val);
        
        String segment = "";
        boolean noFilter = false;
        int pos;
        
        String dateFilter;
        if (val.startsWith("(")) {
            dateFilter = val.substring(1, val.indexOf(")"));
            val = val.substring(val.indexOf(")")+1);
        } else {
            noFilter = true;
            dateFilter = val;
        }
        
        pos = tagType.indexOf("_");
        if (-1 == pos) {
            return "[ no _ in tags ]";
        }
        
        String dicomKey = tagType.substring(0, pos);
        String dicomValue = null;
        
        try {
            dicomValue = tagType.substring(pos+1);
        } catch (Throwable t) {
            
        }
        
        String sFrom = "", sTo = "";
        if (!"".equals(dateFilter)) {
            // A non-empty date filter must contain '-'; otherwise the marker "[ no '-' ]" is
            // returned.
            if (-1 == (pos=dateFilter.indexOf("-"))) {
                return "[ no '-' ]";
            }
            String a = dateFilter.substring(0, pos).trim();
            String b = dateFilter.substring(pos+1).trim();
            
            if (!a.equals("")) {
                if (a.indexOf(" ") != -1) {
                    // relative format.. convert to absolute
                    sTo = parseDate(a);
                    // Relative bounds with a time part are cut to their yyyyMMdd prefix, so this
                    // segment always carries whole days.
                    if (sTo.indexOf('_') != -1) {
                        sTo = sTo.substring(0, 8);
                    }
                } else {
                    sFrom = parseDate(a);
                }
            }
            if (!b.equals("")) {
                if (b.indexOf(" ") != -1) {
                    // relative format.. convert to absolute
                    sFrom = parseDate(b);
                    if (sFrom.indexOf('_') != -1) {
                        sFrom = sFrom.substring(0, 8);
                    }
                } else {
                    sTo = parseDate(b);
                }
            }
        }
        
        // val has already lost the date part, so the text after its first ')' is the time-of-day
        // part. A negated "(!" time part is not converted.
        String sTime = val.substring(val.indexOf(")")+1);
        if (!noFilter && !sTime.startsWith("(!")) {
            sTime = sTime.substring(1, sTime.indexOf(")"));
            
            if (sTime.trim().length() > 0) {
                // Each pass removes one colon, so this expects "HH:MM-HH:MM". After the second
                // pass, "09:00-24:00" becomes "0900-2400" and then "0900-235959".
                for (int jj = 0; jj < 2; ++jj) {
                    int pos2 = sTime.indexOf(":");
                    sTime = sTime.substring(0, pos2) + sTime.substring(pos2+1);
                    if (sTime.endsWith("2400")) {
                        sTime = sTime.substring(0, sTime.length()-4) + "235959";
                    }
                    if (sTime.startsWith("2400")) {
                        sTime = "235959" + sTime.substring(4);
                    }
                }
            }
        }
        
        segment = (sFrom.equals(sTo)) ? "(" + dicomKey + ") [" + sFrom + "]\n" + (noFilter ? "" : "(" + dicomValue + ") [" + sTime + "]\n") : "(" + dicomKey + ") [" + sFrom + "-" + sTo + "]\n" + (noFilter ? "" : "(" + dicomValue + ") [" + sTime + "]\n");
        
        return segment;
    }
    
    
}
