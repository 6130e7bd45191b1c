/*
 * Stores a person name as five '^'-separated parts in the order family name, first name, middle
 * initial, prefix, suffix. It renders those parts through configurable display formats, builds
 * HTML or script form fields for editing, and joins submitted fields back into the stored string.
 * It also turns person-name filter strings into display text, query clauses, SQL RLIKE clauses and
 * in-memory match results. divideName is the shared splitter behind display, SQL and matching.
 * Filter methods first test isFilterPNStyle and parse with IMFilterPNString; when the filter is
 * not name-style or fails to parse, they fall back to superclass or plain-string handling.
 */
package mellevex.types.string;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterPNString;
import mellevex.filters.IMFilterPersonName;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.ValTokenizer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class IMTypePN extends IMTypeString {
    /** name format used to display in Lists */
    public static final String LISTNAMEFORMAT = "ListNameFormat";
    /** name format used to display in Individuals */
    public static final String DEFAULTNAMEFORMAT = "DefaultNameFormat";

    /**
     * Labels listed in the same index order that divideName produces and that "$n" format tokens
     * select.
     */
    public static final String[] NAMEPARTS = {
	"family name", "first name", "middle initial", "prefix", "suffix"
    };

    /**
     * Does nothing here; a subclass can override it to receive the trace messages built in
     * displayNameByFormat.
     */
    protected void debug(String msg) { }

    /**
     * Built-in ten-entry format arrays keyed by format ID, used when nameformat.cfg has no value;
     * getNameFormat hands out clones, so callers cannot alter these shared arrays.
     */
    private static Map DEFAULTFORMATMAP = new HashMap();
    static {
	// Each pair is a part token followed by the text appended after that part, and an empty token
	// skips the pair; "Doe^John^Q^^Jr" renders as "Doe, John Q Jr.".
	String[] listFormat = {
	    "$0", ",",			// last,
	    "$1", "",			// first
	    "$2", "",			// middle init
	    "", "",
	    "$4", "."			// suffix.
	};
	DEFAULTFORMATMAP.put(LISTNAMEFORMAT, listFormat);
	
	// With this format, "Doe^John^Q^Dr^Jr" renders as "Dr. John Q. Doe Jr.".
	String[] defaultFormat = {
	    "$3", ".",			// prefix.
	    "$1", "",			// first
	    "$2", ".",			// middle init.
	    "$0", "",			// last
	    "$4", "."			// suffix.
	};
	DEFAULTFORMATMAP.put(DEFAULTNAMEFORMAT, defaultFormat);
    }

    /**
     * Produces HTML in which the status sign and the part labels are bold and the operand values
     * are not, for example "first name: A OR B".
     */
    public String displayFilter(String filterString) {
	if (filterString == null || filterString.length() == 0)
	    return super.displayFilter(filterString);

	if (!IMFilterPNString.isFilterPNStyle(filterString))
	    return super.displayFilter(filterString);

	IMFilterPNString filter = new IMFilterPNString();
	try {
	    filter.parseFilterString(filterString);
	} catch (IMException e) {
	    Helper.DEBUG("IMTypePN.displayFilter", Helper.throwable2String(e));
	    return super.displayFilter(filterString);
	}

	// Brackets are wrapped around the part list only when the status sign is non-empty.
	boolean useBrackets = (IMFilter.CBSIGNS[filter.getStatusCode()].length() > 0);
	String ret = "<b>" + IMFilter.CBSIGNS[filter.getStatusCode()] + (useBrackets ? "(" : "");
	boolean isFirstPart = true;

	// Five is the number of name parts; the same index selects both the filter operands and their
	// label.
	for (int i = 0; i < 5; i++) {
	    IMFilterStringPart[] parts = filter.getFilterStringParts(i);
	    if (parts.length == 0)
		continue;

	    ret += (isFirstPart ? "" : ", ") +
		IMFilterPersonName.getNamePartNameDB(i) +
		": ";
	    isFirstPart = false;

	    boolean isFirstOperand = true;
	    for (int j = 0; j < parts.length; j++) {
		if (!isFirstOperand)
		    ret += " OR ";
		isFirstOperand = false;

		String theStr = Helper.htmlEncode(parts[j].getContent(false,false));
		// An operand whose content is null or empty gets an italic "empty" marker, so a condition
		// on a blank part stays visible.
		if (parts[j].getContent(true,false) == null || "".equals(parts[j].getContent(true,false)))
		    theStr += "<i>empty</i>";
		ret += "</b>" + theStr + "<b>";
	    }
	}

	ret += (useBrackets ? ")" : "") + "</b>";
	return ret;
    }

    public IMFilter getFilter(int status) {
	return new IMFilterPersonName(status);
    }

    /**
     * Parses a name-style condition and returns its query clause; a non-name or unparseable
     * condition goes to the superclass unchanged.
     */
    public String createQRClause(String field, String filterStringCondition) {
	if (!IMFilterPNString.isFilterPNStyle(filterStringCondition))
	    return super.createQRClause(field, filterStringCondition);

	IMFilterPNString filter = new IMFilterPNString();
	try {
	    filter.parseFilterString(filterStringCondition);
	} catch (IMException e) {
	    Helper.DEBUG("IMTypePN.createQRClause", e.getMessage());
	    return super.createQRClause(field, filterStringCondition);
	}

	return filter.getQRClause(field, false);
    }

    /**
     * Null or empty values display as an empty string; anything else uses the list format.
     */
    public String displayText(String nameString) {
	if (null == nameString || nameString.length() == 0)
	    return "";
	
	return displayNameByFormat(nameString, getNameFormat(LISTNAMEFORMAT));
    }

    /**
     * Reads the newline-separated value for formatID from nameformat.cfg under CONF. It takes up
     * to ten tokens, ignores any beyond ten and pads missing ones with "". Example: "$0\n,\n$1"
     * gives ["$0", ",", "$1", "", ...]. Without a file value, the result is the built-in default,
     * or null for an unknown ID.
     */
    public static String[] getNameFormat(String formatID) {
	String[] ret = new String[10];
	String val = IMProperties.readValueFromFile(IMEnv.getEnv("CONF") + "/nameformat.cfg",
						    formatID);
	if (val != null && val.length() > 0) {
	    ValTokenizer st = new ValTokenizer(val, '\n', false);
	    int i;

	    for (i = 0; st.hasMoreTokens() && i < ret.length; i++)
		ret[i] = st.nextToken();

	    for (; i < ret.length; i++)
		ret[i] = "";
	} else {
	    ret = (String[])DEFAULTFORMATMAP.get(formatID);
	}

	return (ret == null) ? null : ret.clone();
    }

    /**
     * Joins the entries with newlines, the inverse of the split in getNameFormat; format needs at
     * least one entry.
     */
    public void setNameFormat(String formatID, String[] format){
	String x = format[0];
	for (int i = 1; i<format.length; i++)
	    x += "\n" + format[i];
	IMProperties.setValueInFile(IMEnv.getEnv("CONF") + "/nameformat.cfg",
						    formatID,x);
    }


    /**
     * gets the format string from the configuration and displays the name
     */
    public String displayOrdinaryText(String nameString) {
	// Null or empty names give "" without reading any format.
	if (null == nameString || nameString.length() == 0)
	    return "";
	
	return displayNameByFormat(nameString, getNameFormat(DEFAULTNAMEFORMAT));
    }

    /**
     * displays a PnString in a given format
     */
    public String displayNameByFormat(String nameString, String formatID) {
	// An ID with no configured or built-in format falls back to the default format;
	// displayOrdinaryText calls the array overload, so this does not recurse again.
	String[] ret = getNameFormat(formatID);
	if (ret == null) {
	    return displayOrdinaryText(nameString);
	}
	return displayNameByFormat(nameString, ret);
    }

    // format is an array of the form:
    //  "$0", "separator1", "$1", "separator2", ...  "$4", "separator5"
    // 0 == last name, 1 == first name, 2 == mi, 3 == prefix, 4 == suffix
    private String displayNameByFormat(String nameString, String[] format) {
	// Builds a bracketed listing of the format, used only in the debug trace.
	String fmtstr = "[";
	for (int i = 0; i < format.length; i++) {
	    fmtstr += format[i];
	    if (i < format.length - 1) {
		fmtstr += ", ";
	    } else {
		fmtstr += "]";
	    }
	}
	debug("displayNameByFormat(" + nameString + ", " + fmtstr + ")");

	String[] names = divideName(nameString, false);
	if (names == null)
	    return nameString;

	String namestr = "[";
	for (int i = 0; i < names.length; i++) {
	    namestr += names[i];
	    if (i < names.length - 1) {
		namestr += ", ";
	    } else {
		namestr += "]";
	    }
	}
	debug("divided name = " + namestr);

	String outstr = "";

	// Walks five token/suffix pairs, so format needs at least ten entries; shorter arrays throw
	// before reaching the try block.
	for (int i = 0; i < 5; i++) {
	    String name = format[2 * i];
	    String post = format[2 * i + 1];

	    debug("part=" + name + " ending=" + post);

	    // Only tokens starting with "$" are used, and the digits after it select the part. A
	    // non-numeric token or an index outside 0-4 throws inside the try, and that entry is
	    // skipped. An empty part emits neither its text nor its separator.
	    if (name.length() > 0 &&
		name.startsWith("$")) {
		try {
		    int nameIndex = Integer.parseInt(name.substring(1));
		    if (names[nameIndex].length() > 0) {
			outstr += names[nameIndex];
			if (post.length() > 0) {
			    // The separator is not doubled when the text already ends with it, so prefix "Dr."
			    // under "." stays "Dr.".
			    if (!outstr.endsWith(post)) {
				outstr += post;
			    }
			}
			// Each emitted part is followed by a space; the final trim removes the last one.
			outstr += " ";
		    }
		} catch (Throwable t) {
		    // invalid format entries are skipped
		}
	    }

	    debug("result is now: " + outstr);
	}

	return outstr.trim();
    }

    /**
     * Normalizes a name string of the form LAST^FIRST^MI^PREFIX^SUFFIX
     * to exactly five '^'-separated parts.
     */
    public String canonize(String s) {
        // Null or empty input yields four separators, that is, five empty parts.
        if (null == s || "" == s)
            return "^^^^";

        // At most five tokens are read, and missing ones become empty, so "Doe^John" becomes
        // "Doe^John^^^".
        ValTokenizer vt = new ValTokenizer(s, ((char) 0x5E), false);

        vt.hasMoreTokens();
        String last = vt.nextToken();        
        for(int i = 1; i < 5; i++){
            last += (((char) 0x5E) + (vt.hasMoreTokens()?vt.nextToken():""));
        }
        return last;
    }

    /**
     * For the three listed fields, when CONF/<name>.lst holds more than one line, renders a
     * selection list instead of the five-part editor. Otherwise it emits either script assignments
     * for query forms or HTML text inputs. Both modes use the field suffixes _pref, _first, _mi,
     * _last and _postf.
     */
    public String input(String fieldname, String oldvalue, boolean isQuery,
                           IMSession session, Properties schemaInfo) throws IOException {
        String ret = "";

	if ("qi_PHRF".equals(fieldname) || "qi_PHRD".equals(fieldname) ||
	    "qi_PHPR".equals(fieldname)) {
	    // Dropping the "qi_" prefix gives the list file name, such as PHRF.lst; convertNewValue
	    // reads the same file by the unprefixed field name.
	    String contents = Helper.readTextFile(IMEnv.getEnv("CONF") + "/" +
						  fieldname.substring(3) +
						  ".lst");
	    if (contents != null && -1 != contents.indexOf('\n')) {
		ret += "<SELECT name='" + fieldname + "'>\n";
		ret += "<OPTION value='*'>- - -\n";
		boolean foundvalue = false;
		// With no old value there is nothing to preserve, so the flag starts true and no extra
		// option is added.
		foundvalue = !(oldvalue != null && !"".equals(oldvalue));
		StringTokenizer tk = new StringTokenizer(contents, "\n");
		while (tk.hasMoreTokens()) {
		    String option = tk.nextToken();
		    String selected = "";
		    if (option.equals(oldvalue)) {
			selected = " SELECTED";
			foundvalue = true;
		    }
		    ret += "<OPTION value='" +
			Helper.htmlEncode(option) + "'" +
			selected + ">" +
			display(option) + "\n";
		}
		// An old value missing from the list is appended as an extra selected option so that it is
		// not lost.
		if (!foundvalue) {
		    ret += "<OPTION value='" +
			Helper.htmlEncode(oldvalue) +
			"' SELECTED>" + display(oldvalue) + "\n";
		}
		ret += "</SELECT>";
		return ret;
	    }
	}

        String first = "";
        String last = "";
        String mi = "";
        String prefix = "";
        String postfix = "";
        if (oldvalue != null && oldvalue.length() != 0) {
            // The stored order is family, first, middle initial, prefix, suffix; parts that are
            // absent stay empty.
            ValTokenizer t = new ValTokenizer(oldvalue, (char) 0x5E, false);
            if (t.hasMoreTokens()) {
                last = t.nextToken();
                if (t.hasMoreTokens()) {
                    first = t.nextToken();
                    if (t.hasMoreTokens()) {
                        mi = t.nextToken();
                        if (t.hasMoreTokens()) {
                            prefix = t.nextToken();
                            if (t.hasMoreTokens())
                                postfix = t.nextToken();
                        }
                    }
                }
            }
        }

        if (isQuery) {
            // The values are placed inside single-quoted script literals, hence the jsConvert
            // pass.
            first = jsConvert(first);
            last = jsConvert(last);
            mi = jsConvert(mi);
            prefix = jsConvert(prefix);
            postfix = jsConvert(postfix);

            ret +=
                "f." + fieldname + "_pref.value='" + prefix + "';\n" +
                "f." + fieldname + "_first.value='"+ first + "';\n" +
                "f." + fieldname + "_mi.value='" + mi + "';\n" +
                "f." + fieldname + "_last.value='" + last + "';\n" +
                "f." + fieldname + "_postf.value='" + postfix + "';";
        } else {
            // The values go into double-quoted HTML attributes, hence the encoding.
            first = Helper.htmlEncode(first);
            last = Helper.htmlEncode(last);
            mi = Helper.htmlEncode(mi);
            prefix = Helper.htmlEncode(prefix);
            postfix = Helper.htmlEncode(postfix);

            ret +=
                "<FONT face=\"Arial,Helvetica,Universe\" size=-1><I>Pref:</I></FONT>\n"+
                "<INPUT type=\"text\" name=\"" + fieldname +
                "_pref\" value=\"" + prefix + "\" size=2 maxlength=4>.\n" +
                "<FONT face=\"Arial,Helvetica,Universe\" size=-1><I>First:</I></FONT>\n" +
                "<INPUT type=\"text\" name=\""+fieldname+"_first\" size=10 value=\""+ first +"\">\n" +
                "<FONT face=\"Arial,Helvetica,Universe\" size=-1><I>MI:</I></FONT>\n" +
                "<INPUT type=\"text\" name=\""+fieldname+"_mi\" size=2 maxlength=2 value=\""+
                mi + "\">.\n" +
                "<FONT face=\"Arial,Helvetica,Universe\" size=-1><I>Last:</I></FONT>\n" +
                "<INPUT type=\"text\" name=\""+fieldname+"_last\" size=15 value=\""+ last +"\">\n" +
                "<FONT face=\"Arial,Helvetica,Universe\" size=-1><I>Suf:</I></FONT>\n" +
                "<INPUT type=\"text\" name=\"" + fieldname + "_postf\" value=\"" + postfix +
                "\" size=2 maxlength=4>";
        }
        return ret;
        
    }

    /**
     * Joins the parts in stored order and strips trailing separators, so family "Doe" and first
     * "John" give "Doe^John", and all-empty input gives "".
     */
    public String convertInput(Properties props) {
	String first = props.getProperty("first", "");
	String last = props.getProperty("last", "");
	String mi = props.getProperty("mi", "");
	String prefix = props.getProperty("pref", "");
	String postfix = props.getProperty("postf", "");
	String ret = last + (((char)0x5E)) + first + (((char)0x5E)) +
	    mi + (((char)0x5E)) + prefix + (((char)0x5E)) + postfix;
	while (ret.endsWith(((char) 0x5E) + ""))
	    ret = ret.substring(0, ret.length() -1);
	return ret;
    }

    /**
     * List-backed fields are read from the single "qi_" parameter, and the "*" placeholder maps to
     * ""; other fields gather the five part parameters and join them through convertInput.
     */
    public String convertNewValue(HttpServletRequest r, String fieldname) {

	if ("PHRF".equals(fieldname) || "PHRD".equals(fieldname) ||
	    "PHPR".equals(fieldname)) {
	    String contents = Helper.readTextFile(IMEnv.getEnv("CONF") + "/" +
						  fieldname +
						  ".lst");
	    if (contents != null && -1 != contents.indexOf('\n')) {
		String val = r.getParameter("qi_" + fieldname);
		if ("*".equals(val))
		    return "";
		else
		    return val;
	    }
	}
	
	Properties ret = new Properties();
	ret.setProperty("first", getParameterValue(r, fieldname, "first"));
	ret.setProperty("last", getParameterValue(r, fieldname, "last"));
	ret.setProperty("mi", getParameterValue(r, fieldname, "mi"));
	ret.setProperty("pref", getParameterValue(r, fieldname, "pref"));
	ret.setProperty("postf", getParameterValue(r, fieldname, "postf"));
	return convertInput(ret);
    }

    /**
     * Characters in this set are wrapped as bracketed collating elements so that they match
     * literally in an RLIKE pattern.
     */
    private static final String regExpChars = "^$()*.^[]?";

    /**
     * Null gives ""; "St.John" becomes "St[[...]]John", and a single quote is backslash-escaped
     * for the SQL string literal.
     */
    public static String rlikeEncode(String in) {
	if (in == null)
	    return "";
	
	StringBuffer out = new StringBuffer();
	for (int i = 0; i < in.length(); i++) {
	    char c = in.charAt(i);
	    if (-1 != regExpChars.indexOf(c)) {
		out.append("[[.").append(c).append(".]]");
	    } else if ('\'' == c) {
		out.append("\\'");
	    } else if ('\\' == c) {
		// escaped for both the SQL literal and the regular expression
		out.append("\\\\\\\\");
	    } else {
		out.append(c);
	    }
	}
	return out.toString();
    }

    /**
     * Builds an SQL RLIKE clause matching the name parts in order,
     * up to the last non-empty part.
     */
    protected String filterSQLEqualsClause(String field, String matchString) {
	// Trailing empty parts are dropped, and each kept part is followed by an escaped separator,
	// with the last separator repeated by "*". Example: "Doe^John" gives
	// "^Doe[[.^.]]John[[.^.]]*$", which matches "Doe^John" and "Doe^John^^^" but not "Doe^Johnny".
	String[] np = divideName(matchString, false);
	if (np == null || np.length != 5) {
	    return field + " RLIKE '^" + rlikeEncode(matchString) + "[[.^.]]*$'";
	}
	int i = np.length - 1;
	while (i >= 0 && "".equals(np[i]))
	    i--;
	IMEnv.debugLog("filterSQLEqualsClause() lastValidPart=" + i);
	String result = "";
	for (int j = 0; j <= i; j++) {
	    IMEnv.debugLog("filterSQLEqualsClause() nameParts[" + j + "]=" + np[j]);
	    result += rlikeEncode(np[j]) + "[[.^.]]";
	}
	// When every part is empty, the pattern becomes "^[[.^.]]*$", which matches values made only
	// of separators or the empty string.
	if ("".equals(result))
	    result = "[[.^.]]";
	return field + " RLIKE '^" + result + "*$'";
    }

    /**
     * Build the SQL clause for a person name filter string; filters that cannot
     * be parsed as name filters are used as a quoted plain string filter.
     */
    public String filterSQLClauseAND(String colname, String filter) {
	if (!IMFilterPNString.isFilterPNStyle(filter))
	    return super.filterSQLClauseAND(colname, filter);

	// If name parsing fails, the whole filter is retried as a double-quoted plain string filter; a
	// failure of that second parse is ignored.
	IMFilterString fs = new IMFilterPNString();
	try {
	    fs.parseFilterString(filter);
	} catch (IMException e) {
	    fs = new IMFilterString();
	    try {
		fs.parseFilterString("\"" + filter + "\"");
	    } catch (IMException e2) {
	    }
	    Helper.DEBUG("IMTypePN.filterSQLClauseAnd", Helper.throwable2String(e));
	}
	return fs.getSQLClause(colname, STRING_ARRAY_TYPES.contains(this.getClass().toString()));
    }

    // splits at '^' into five parts (further '^' stay in the last part)
    // and strips an unbalanced leading or trailing quote from each part:
    //       "presto" into ["presto","","","",""]
    //       "presto\"^rocca" into ["presto","rocca","","",""]
    // OK: "^" * 4 ==> ["","","","",""]
    private static String[] divideName(String str, boolean swapLastAndPref) {
	// Starts with five empty parts. After the fourth separator, further '^' characters stay in the
	// suffix, so "a^b^c^d^e^f" gives ["a","b","c","d","e^f"].
	String[] ret = new String[] { "", "", "", "", "" };
	int idx = 0;
	for (int i = 0; i < str.length(); i++) {
	    if (str.charAt(i) == '^' && idx < 4) {
		idx++;
		continue;
	    }
	    ret[idx] = ret[idx] + str.charAt(i);
	}

	for (int i = 0; i < 5; i++) {
	    // Only a quote at one end is removed; "\"Doe\"" with quotes at both ends is kept as it is.
	    if (ret[i].startsWith("\"") != ret[i].endsWith("\"")) {
		if (ret[i].startsWith("\"")) {
		    ret[i] = ret[i].substring(1);
		} else {
		    ret[i] = ret[i].substring(0, ret[i].length() - 1);
		}
	    }
	}

	// Swaps the family name and the prefix; every call in this class passes false.
	if (swapLastAndPref) {
	    String last = ret[0];
	    ret[0] = ret[3];
	    ret[3] = last;
	}

	return ret;
    }

    /**
     * Checks a name value against a filter string; every name part must match
     * one of the filter's alternatives for that part.
     */
    public boolean isMatching(String filterString, String value, boolean emptyValuesAllowed) {
	if (!IMFilterPNString.isFilterPNStyle(filterString))
	    return super.isMatching(filterString, value, emptyValuesAllowed);

	IMFilterPNString fs = new IMFilterPNString();
	try {
	    fs.parseFilterString(filterString);
	    // A filter that is not in use matches every value.
	    if (!fs.isInUse()) {
		return true;
	    }
	    if (value == null)
		return fs.isNegated() ^ emptyValuesAllowed;

	    String[] nameParts = divideName(value, false);

	    boolean ret = true;

	    for (int i = 0; i < 5; i++) {
		IMFilterStringPart[] parts = fs.getFilterStringParts(i);
		// A part with no operands passes. Otherwise at least one operand must match that part, and
		// all five parts must pass before any negation is applied.
		boolean retx = (parts.length == 0);
		for (int j = 0; j < parts.length; j++)
		    retx |= isMatching1(parts[j].getContent(false, true), nameParts[i], false);
		ret &= retx;
	    }

	    if (fs.isNegated()) {
		ret = !ret;
	    }
	    return ret;
	} catch (IMException e) {
	    Helper.DEBUG("IMTypePN.isMatching", Helper.throwable2String(e));
	}

	// fall back to ';'-separated alternatives
	if (filterString == null)
	    return true;

	// After a parse failure, the filter is read as ';'-separated alternatives with an optional
	// leading '!'; "!Doe;Smith" tests "Doe" and "Smith" and inverts the combined result.
	boolean negated = false;
	// Handle exclusion
	if (filterString.startsWith("!")) {
	    negated = true;
	    filterString = filterString.substring(1);
	}

	boolean ret = false;
	StringTokenizer st = new StringTokenizer(filterString, ";");
	while (st.hasMoreElements()) {	
	    boolean retx = isMatching1((String)st.nextElement(), value, emptyValuesAllowed);
	    ret |= retx;
	}

	return negated ^ ret;
    }

}
