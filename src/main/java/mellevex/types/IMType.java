/*
 * Maps column ids and value representations to type handlers, and gives the base behaviour those
 * handlers inherit. That behaviour covers display, HTML input, request parsing, SQL update and
 * filter clauses, and in-memory filter matching. Lookups go through getTypeFor, which tries the
 * column id, then the representation, and finally a plain IMType, caching instances in a shared
 * map. Rendering methods write request parameters with fixed prefixes: qi_ for type-specific
 * input, qe_ for the text or select edit, qs_ for the select list and qo_ for the old value. The
 * convert methods read those same names back from the request. Filter strings are parsed by
 * IMFilterString, and when parsing fails the methods fall back to splitting on ';' and a leading
 * '!'.
 */
package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.lists.GenericUserList;
import mellevex.tables.Result;
import mellevex.tables.SQLFilter;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.IMStringTokenizer;
import mellevex.util.Syslog;
import mellevex.util.ValTokenizer;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * IMType is the superclass for all types.
 */
public class IMType {

    /**
     * getFilter() return a filter entry for this type. If AND is -20
     * we want a TextEdit only, otherwise the combination
     * of text edit and listbox.
     */
    public IMFilter getFilter(int AND) {
        // The value -20 asks for a text-only search entry; any other value, including other
        // negative numbers, yields the combined text and select entry, and the same value is
        // passed on to the filter.
        if (AND == -20) {
            return new IMFilterSearch(AND);
        }
        return new IMFilterSearchSelect(AND);
    }

    /**
     * Shared across threads and never cleared, so each handler instance is reused for every later
     * lookup with the same key. Keys are either column ids or value representations, since both
     * lookup paths store into this one map.
     */
    static Map<String, IMType> TYPE_CACHE = Collections.synchronizedMap (new HashMap<String, IMType> ());
    /**
     * Maps a key to the fully qualified handler class name that getTypeFor loads by reflection.
     * Several keys can map to the same class; the empty key maps to IMType itself.
     */
    static Properties TYPES = new Properties();          
    static {
	TYPES.setProperty("PANM",           "mellevex.types.string.IMTypePANM");
	TYPES.setProperty("PAID",           "mellevex.types.string.IMTypePAID");
	TYPES.setProperty("LLST",           "mellevex.types.string.IMTypeLLST");
	TYPES.setProperty("MODY",           "mellevex.types.string.IMTypeMODY");
	TYPES.setProperty("FLDR",           "mellevex.types.string.IMTypeFLDR");
	TYPES.setProperty("SSIZ",           "mellevex.types.number.IMTypeSSIZ");
	TYPES.setProperty("LITM",           "mellevex.types.number.IMTypeLITM");
	TYPES.setProperty("CPT4",           "mellevex.types.enumeration.IMTypeCPT4");
	TYPES.setProperty("ICD9",           "mellevex.types.enumeration.IMTypeICD9");
	TYPES.setProperty("MODA",           "mellevex.types.enumeration.IMTypeMODA");
	TYPES.setProperty("PSEX",           "mellevex.types.enumeration.IMTypePSEX");
	TYPES.setProperty("RPST",           "mellevex.types.enumeration.IMTypeRPST");
	TYPES.setProperty("RTVD",           "mellevex.types.enumeration.IMTypeRTVD");
	TYPES.setProperty("STAT",           "mellevex.types.enumeration.IMTypeSTAT");
	TYPES.setProperty("STRL",           "mellevex.types.enumeration.IMTypeSTRL");
	TYPES.setProperty("RSRC",           "mellevex.types.enumeration.IMTypeRSRC");
	TYPES.setProperty("BRDS",           "mellevex.types.enumeration.IMTypeBRDS");
	TYPES.setProperty("CHGD",           "mellevex.types.enumeration.IMTypeCHGD");
	TYPES.setProperty("ACTV",           "mellevex.types.enumeration.IMTypeACTV");
	TYPES.setProperty("TLVL",           "mellevex.types.enumeration.IMTypeTLVL");
	TYPES.setProperty("ACTN",           "mellevex.types.enumeration.IMTypeACTN");
	TYPES.setProperty("TTYP",           "mellevex.types.enumeration.IMTypeTTYP");
	TYPES.setProperty("DA",             "mellevex.types.date.IMTypeDA");
	TYPES.setProperty("TM",             "mellevex.types.date.IMTypeTM") ;
	TYPES.setProperty("DA_TM",          "mellevex.types.date.IMTypeDA_TM");
	TYPES.setProperty("DATE" ,          "mellevex.types.date.IMTypeDATE");
	TYPES.setProperty("ac",             "mellevex.types.enumeration.IMTypeac");
	TYPES.setProperty("gr",             "mellevex.types.enumeration.IMTypegr");
	TYPES.setProperty("pr",             "mellevex.types.enumeration.IMTypepr");
	TYPES.setProperty("si",             "mellevex.types.enumeration.IMTypesi");
	TYPES.setProperty("st",             "mellevex.types.enumeration.IMTypest");
	TYPES.setProperty("ni",             "mellevex.types.enumeration.IMTypeni");
	TYPES.setProperty("ur",             "mellevex.types.flag.IMTypeur");
	TYPES.setProperty("US_US",          "mellevex.types.number.IMTypeUS_US");
	TYPES.setProperty("iS",             "mellevex.types.string.IMTypeiS");
	TYPES.setProperty("PN",             "mellevex.types.string.IMTypePN");
	TYPES.setProperty("UI",             "mellevex.types.string.IMTypeUI");
	TYPES.setProperty("LT",             "mellevex.types.string.IMTypeLT");
	TYPES.setProperty("UL",             "mellevex.types.number.IMTypeUL");
	//Sometimes used names
	TYPES.setProperty("IS",             "mellevex.types.number.IMTypeNumber");
	TYPES.setProperty("US",             "mellevex.types.number.IMTypeNumber");
	TYPES.setProperty("as",             "mellevex.types.number.IMTypeNumber");
	TYPES.setProperty("Is",             "mellevex.types.number.IMTypeNumber");
	TYPES.setProperty("0UPI",           "mellevex.types.string.IMType0UPI");
	TYPES.setProperty("0DTY",           "mellevex.types.enumeration.IMTypeMODA");
	TYPES.setProperty("0LTY",           "mellevex.types.enumeration.IMTypeMODA");
	TYPES.setProperty("0HTY",           "mellevex.types.enumeration.IMTypeMODA");    
	TYPES.setProperty("0SEX",           "mellevex.types.enumeration.IMTypePSEX");
	TYPES.setProperty("0ZSS",           "mellevex.types.date.IMTypeDA_TMColoredNoSeconds");
	TYPES.setProperty("0ZSE",           "mellevex.types.date.IMTypeDA_TMColoredNoSeconds");
	TYPES.setProperty("0ZAS",           "mellevex.types.date.IMTypeDA_TMColoredNoSeconds");
	TYPES.setProperty("0ZAE",           "mellevex.types.date.IMTypeDA_TMColoredNoSeconds");

	TYPES.setProperty("vl",             "mellevex.types.string.IMTypevl");
	TYPES.setProperty("yn",             "mellevex.types.enumeration.IMTypeyn");
	TYPES.setProperty("os",             "mellevex.types.enumeration.IMTypeos");
	TYPES.setProperty("od",             "mellevex.types.flag.IMTypeod");
	TYPES.setProperty("hs",             "mellevex.types.enumeration.IMTypehs"); 
	TYPES.setProperty("TN",             "mellevex.types.date.IMTypeTM_NoSeconds");
	TYPES.setProperty("wa",             "mellevex.types.string.IMTypewa");
	TYPES.setProperty("",               "mellevex.types.IMType");
    }

    /**
     * Holds class names as produced by Class.toString(), i.e. with the "class " prefix, because
     * membership is tested with getClass().toString(). Members get backslash-separated multi-value
     * treatment in filter matching and in SQL and QR clause building.
     */
    protected static Set<String> STRING_ARRAY_TYPES = new HashSet <String> ();

    protected final static boolean DEBUG  = false;
    /**
     * Class-wide logger whose facility is read from the LOG_FACILITY environment setting when the
     * class is first loaded.
     */
    protected static Syslog m_logger = new Syslog("IMType", 0, IMEnv.getEnv("LOG_FACILITY"));
    protected void debug(String s) {
    }

    protected static void DEBUG(String s) {
    }

    /**
     * Resolves the representation for the column through the field manager's static lookup, then
     * resolves the handler with both keys.
     */
    public static IMType getTypeForColid(String colid) {
	String vr = IMFieldManager.staticGetVR(colid);
        return getTypeFor(colid,vr);
    }

    /**
     * The column id is tried first: a colid missing from TYPES makes Class.forName receive null
     * and throw, and the catch then falls back to the representation lookup. A result found
     * through that fallback is cached under the representation only, so every later call with the
     * same colid repeats the failed reflection before reaching the cache.
     */
    public static IMType getTypeFor(String colid,String vr) {
        // A null representation becomes the empty key, which TYPES maps to the base IMType.
        if (vr == null) { vr = ""; }
        IMType res = (IMType)TYPE_CACHE.get(colid);
	if (res != null) return res;
        try {
            Class type_cls = Class.forName(TYPES.getProperty(colid));
            res = (IMType)type_cls.newInstance();
            TYPE_CACHE.put(colid,res);
	} 
	catch (Exception e) {
	    res = getTypeFor(vr);
	}
        return res;
    }
    /**
     * Returns the cached handler for the representation or creates it by reflection. A
     * representation absent from TYPES, or a class that cannot be loaded or instantiated, yields a
     * fresh base IMType that is not cached. For example, "PN_PN" from a two-column field gets a
     * new IMType on every call.
     */
    public static IMType getTypeFor(String vr) {
        IMType res = (IMType)TYPE_CACHE.get(vr);
	if (res != null) return res;
        try {
            Class type_cls = Class.forName(TYPES.getProperty(vr));
            res = (IMType)type_cls.newInstance();
            TYPE_CACHE.put(vr,res);
	} 
	catch (Exception e) {
	    res = new IMType();
	}
        return res;
    }
    /**
     * Text-level hook for subclasses; display() HTML-encodes its result, so overrides return plain
     * text. Null becomes the empty string.
     */
    public String displayText(String s) {
        return (s == null) ? "" : s;
    }
    public String displayReport(String s) {
        return display(s);
    }
    /**
     * Most other display variants funnel into the overridable
     * displayText/displayFieldText/displayLongText hooks, then encode the result for HTML.
     */
    public String display(String s) {
	return Helper.htmlEncode(displayText(s));
    }
    public String displayProcessable (String s) {
        return Helper.encodeProcessable (s);
    }
    public String displayFieldText(String s,String colid,Result r,Properties p) {
	return displayText(s);
    }
    public String displayField(String s, String colid, Result r, Properties props, IMSession session) {
	return Helper.htmlEncode(displayFieldText(s,colid,r,props));
    }
    public String displayLongText(String s) {
	return displayText(s);
    }
    public String displayLong(String s) {
	return Helper.htmlEncode(displayLongText(s));
    }
    /**
     * Normal form used to compare old and new values in convertInputField; here it only maps null
     * to "", so a missing value and an empty one count as equal.
     */
    public String canonize(String s) {
        return s == null ? "" : s;
    }
    /**
     * Removes repeated entries from a backslash-separated multi-value while keeping first-seen
     * order. The buffer starts and ends with a backslash so that whole entries can be found with
     * indexOf. For "a\b\a" the buffer grows to "\a\b\", the second "a" is skipped, and stripping
     * the outer backslashes gives "a\b".
     */
    public String collapse(String s) {
        ValTokenizer wtk = new ValTokenizer(s,'\\');
        StringBuffer sb = new StringBuffer("\\");
        while (wtk.hasMoreTokens()) {
            String w = wtk.nextToken();
            if (sb.toString().indexOf("\\"+w+"\\") == -1) {
                sb.append(w+"\\");
            }
        }
        String res = sb.substring(1,sb.length()-1);
        return res;
    }
    /**
     * Hook for subclasses that render their own input control. Returning null, as here, makes
     * inputField build the default text box instead.
     */
    public String input(String colid, String s, boolean useJS, 
                        IMSession session, Properties p) throws IOException {
        return null;
    }
    public final String input(String colid, String s, IMSession session) throws IOException {
        return input(colid, s, false, session, IMType.EMPTYPROPS);
    }
    /**
     * Returns the raw request parameter, or null when the form did not send the field.
     */
    public static String convertInput(HttpServletRequest request, String fieldname) 
        throws IMException {
        String response = request.getParameter (fieldname);
        return response;
    }

    /**
     * Hook for subclasses that assemble a value from several properties; the base returns null.
     */
    public String convertInput(Properties query) throws IMException {
        return null;
    }
	
    /**
     * Hook applied to data before it is escaped into an SQL update clause; the base passes it
     * through unchanged.
     */
    public String convertSQL(String string) {
	return string;
    }

    /**
     * Emits the qo_ hidden field that carries the value shown when the form was built.
     * convertInputField compares the submitted value against it to detect a change.
     */
    public String inputOldValue(String colid, String s, boolean noOldField) throws IOException {
        if (noOldField) {
            return "";
        }
	String s1 = Helper.htmlEncode(s);
        return "<INPUT type=hidden name=\"qo_" + colid + "\" value=\"" + s1 + "\">";
    }
    /**
     * Reads back the hidden old value written by inputOldValue; this is null when the form had no
     * such field.
     */
    public final static String convertOldValue(HttpServletRequest request, String colid) {
        String response = request.getParameter ("qo_" + colid);
        return response;
    }
    /**
     * Escapes for use inside a single-quoted JavaScript literal. Backslashes are doubled before
     * apostrophes are escaped, so the backslash added for an apostrophe is not doubled again. For
     * example, it's becomes it\'s.
     */
    protected final static String jsConvert(String s) {
        return Helper.replace(Helper.replace(s,"\\","\\\\"),"'","\\'");
    }
    // Forward request to inputField(.,., EMPTYPROPS);
    public final String inputField(String colid, String s,
                                   IMBaseFieldManager aFieldManager,
                                   boolean accessReq,
                                   IMSession session) throws IOException {
        return inputField(colid,s,aFieldManager,EMPTYPROPS,accessReq,session);        
    }
    /**
     * Picks the size and maxlength of a text box from the field's maximum length n (64 when
     * unknown) and its configured display length m (32 when missing or not numeric). If n is
     * smaller than m, or m exceeds 32, the result is min(32, n); otherwise it is m. Examples: max
     * 10 and length 20 give 10; max 100 and length 40 give 32; no max and length 20 give 20.
     */
    public final static int getInputLength(String dbColid, IMBaseFieldManager aFieldManager) {
        // A null manager falls back to the shared default field manager.
        if (aFieldManager == null) { aFieldManager = IMBaseFieldManager.DEFAULTFIELDMANAGER; }
        int n = aFieldManager.getMaxLen(dbColid);
        if (n <= 0) { n = 64; } // default when no maximum length is known
        int m = 32;
        try { m = Integer.parseInt(aFieldManager.getLength(dbColid)); } catch (Throwable t) {}
        // adapt the input length of the variable length fields in search
        if (n < m || m > 32) { 
            return Math.min(32,n);
        }
        return m;
    }
    /**
     * A type-specific control from input() takes precedence. Otherwise the default control is
     * built: a JavaScript assignment into the existing qe_ field when accessReq is set, or a new
     * HTML text box otherwise. In both cases a script declares inputType_<colid> as "simpleQE".
     */
    public final String inputField(String colid, String s,
                                   IMBaseFieldManager aFieldManager,
                                   Properties type_props,
                                   boolean accessReq,IMSession session)  throws IOException {
        // The qi_ prefix is passed as the name, so subclass controls submit under qi_<colid>,
        // which getFieldComponentValue and getParameterValue read back by component.
        String res = input("qi_" + colid, s, accessReq, session, type_props);
        if (res != null) return res;
	String ret = "";

        // Translate to DB colid and get max length
        String dbColid = DBLayoutDataSource.field2COLID(colid);
        int n = getInputLength(dbColid, aFieldManager);
        String s1 = Helper.htmlEncode(s);    // Calculate HTML encoded text

        // Is only input access needed no old value is needed
        if (accessReq) {
            // Uses the JavaScript-escaped raw value rather than the HTML-encoded one, because the
            // text is placed in a script assignment, not in markup.
            ret += "f.qe_" + colid + ".value='" + jsConvert(s) + "';";
        } else {
            ret += "<INPUT type=text name=\"qe_" + colid + "\"" + getOnKeyDownPart() + " id=\"qe_" + colid + "\" value=\"" +
                s1 + "\" size=\"" + n + "\" maxlength=\"" + n + "\">";
        }
        // Write input type to html
        return "<script language=javascript>var inputType_" + colid + "=\"simpleQE\";</script>" + ret;
    }
    /**
     * Hook for subclasses to add attributes, such as a key handler, to the default text box; the
     * string is inserted right after the name attribute.
     */
    protected String getOnKeyDownPart() {
        return "";
    }
    // Forward request to inputField(.,., null);
    public final String inputField(String colid, String s,
                                   IMBaseFieldManager aFieldManager,
                                   IMSession session) throws IOException {
        return inputField(colid,s,aFieldManager,null,false,session);        
    }
    
    /**
     * Returns the hidden old value field (unless accessRights is set) followed by
     * the input field for the given colid.
     * @param colid input ColId
     * @param s default value
     * @param pi extra properties for the search input
     * @param aFieldManager field manager
     * @param accessRights
     * @param session
     * @return input field(s) for given colid
     * @throws IOException
     */
    public String inputField(String colid, String s, Properties pi, IMBaseFieldManager aFieldManager, boolean accessRights, IMSession session)
        throws IOException {
        // pi must be non-null here whenever accessRights is false, because pi.containsKey is
        // called. An EmptyInit key suppresses the hidden old value, so the field always counts as
        // changed unless the new value canonizes to "".
        String ret = "";
        if (!accessRights) {
            ret += inputOldValue(colid, s, pi.containsKey("EmptyInit")); 
        }
        return ret + inputField(colid, s, aFieldManager, pi, accessRights, session);
    }
    
    /**
     * Builds a ten-row list of the distinct non-null values of the column in table s, sorted by
     * the column. The first option "[-]" is preselected and means no selection; convertNewValue
     * then falls back to the text edit.
     */
    public String selectField(String colid, String s, String whereClause, IMBaseFieldManager aFieldManager) throws IOException {
	String ret = "<SELECT name=\"qs_" + colid + "\" size=10>\n";
        ret += "<OPTION value=\"[-]\" selected>&lt;-\n";
        PreparedStatement st = null;
        try {
            String dbname = aFieldManager.getDbName(colid);
            String whereClausePP = whereClause;
            // A non-empty whereClause is expected to start with a five-character connector such as
            // " AND ", which is cut off and replaced by " WHERE ".
            if (!"".equals(whereClause)) { whereClausePP = " WHERE " + whereClause.substring(5); }
            String sql = "select distinct " + dbname + " from " + s + whereClausePP + " order by " + dbname;
            st = IMEnv.getDB().prepareStatement(sql);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                String fieldtext = rs.getString(dbname);
                if (fieldtext == null) { continue; }
                // Labels go through the type's display; the submitted value is the HTML-encoded
                // raw database text.
                String disp = display(fieldtext);
                fieldtext = Helper.htmlEncode(fieldtext);
                if (disp == null) {
                    ret += "<OPTION value=\"" + fieldtext + "\">" + fieldtext + "\n";
                } else  {
                    ret += "<OPTION value=\"" + fieldtext + "\">" + disp + "\n";
                }
            }
	} catch (Throwable t) {
	} finally {
            if (st != null) { try { st.close(); } catch (SQLException sqle) { } }
	}
        ret += "</SELECT>";
	return ret;
    }
    /**
     * Returns null when the submitted value canonizes to the same text as the old one, meaning no
     * change. Otherwise it returns the new value, with an absent value turned into "", so that a
     * cleared field is still reported as a change.
     */
    public String convertInputField(HttpServletRequest request, String colid)
        throws IMException {
        String oldValue = convertOldValue(request, colid);
        String newValue = convertNewValue(request, colid);
        {
            if (canonize(newValue).equals(canonize(oldValue))) {
                return null;
            } else {
                if (newValue == null) { return ""; } else { return newValue; }
            }
        }
    }
    /**
     * Reads one component of a multi-part control rendered under qi_<colid>_<component>; an absent
     * parameter becomes "".
     */
    protected final static String getFieldComponentValue(HttpServletRequest request, String colid, String component) {
        String response = request.getParameter("qi_" + colid + "_" + component);
        if (response == null) { response = ""; }
        return response;
    }
    public static String getFieldValue(HttpServletRequest request, String colid) throws IMException {
        return convertInput(request, "qe_" + colid);
    }

    /**
     * A real selection in the qs_ list wins over typed text; only when the list is absent or left
     * on "[-]" is the qe_ text edit read.
     */
    public String convertNewValue(HttpServletRequest request, String colid) throws IMException {
        // Get select list value
        String response = request.getParameter ("qs_" + colid);
        if ((null != response) && !"[-]".equals(response))  {
            // Value selected from the list
            return response; 
        } else { return getFieldValue(request, colid); }
    }
    /**
     * Returns "" for a missing column name or null data, so callers can skip the field.
     * Backslashes are doubled before apostrophes are escaped, for the same reason as in jsConvert.
     * For example, data O'Brien with an apostrophe quote becomes NAME='O\'Brien'.
     */
    protected final String createSQLFieldUpdateClause(String dbName, String data, String apostrophe) {
        if ((dbName == null) || ("".equals(dbName)) || (data == null)) { return ""; }
        if (apostrophe == null) { apostrophe = ""; }
        String converted_data = convertSQL(data);
	converted_data = Helper.replace (converted_data, "\\", "\\\\");
	converted_data = Helper.replace (converted_data, "'", "\\'");
	return dbName + "=" + apostrophe + converted_data + apostrophe;
    }

    /**
     * Creates a SQL update clause for the given field using the given value.
     */
    
    public String createUpdateClause(String colid, String data, IMBaseFieldManager aFieldManager) {
        String ret = "";
        try { 
            ret = createSQLFieldUpdateClause(aFieldManager.getDbName(colid),
					     data,
                                             (aFieldManager.isChar(colid)) ? "'" : "");
        }
        catch (Throwable t) {
        }
        return ret;
    }


    /**
     * Emits one modifier line of the form -t "(tag)" -r vr -v "data", with backslashes and double
     * quotes in the data escaped; any null input gives "".
     */
    protected String createModFileTag(String dicomTag, String vr, String data) {
	if ((dicomTag == null) || (vr == null) || (data == null)) { return ""; }
        data = Helper.replace (data, "\\", "\\\\");
        data = Helper.replace (data, "\"", "\\\"");	
        return "-t \"(" + dicomTag + ")\" -r " + vr + " -v \"" + data + "\"\n";
    }
    /**
     * Creates a modality string modifier for the given field using the given value.
     */
    public String createModFileEntry(String colid, String data, IMBaseFieldManager aFieldManager) {
        String responsetext = "";
        String dicomTag = aFieldManager.getDicomTag(colid);
        String vr = aFieldManager.getVR(colid);
        responsetext += createModFileTag(dicomTag, vr, data);
        if (vr == "st") throw new RuntimeException("IMType::createModFileEntry(st) returning " + responsetext);
        return responsetext;
    }
    /**
     * Fallback rendering of one filter part: a leading "!" is shown as "! " followed by the
     * displayed rest.
     */
    protected String displayFilter1(String s) {
        if (s != null && s.startsWith("!")) {
            return "! " + display(s.substring(1));
        }
        return display(s);
    }
    public String displayFilter(String filter) {
	return displayFilter(filter, false);
    }
    /**
     * Renders a filter string as HTML. Search-style filters show the status sign in bold, with the
     * parts joined by " OR " and parenthesised when the sign is not empty. Other filters show the
     * parts joined by ";", each through display or displayLong, and wrap negated filters in "!(
     * )". An unused filter gives "".
     */
    public String displayFilter(String filter, boolean useDisplayLong) {
        IMFilterString ifs = new IMFilterString();
        try {
            ifs.parseFilterString(filter);
            if (!ifs.isInUse()) {
                return "";
            }
            if (IMFilterString.isFilterSearchStyle(filter)) {
                // The status code indexes IMFilter.CBSIGNS directly, so it must stay within that
                // array's bounds.
                boolean sl = ( IMFilter.CBSIGNS[ifs.getStatusCode()].length() > 0 ); 
                String htmlFilter = "<b>" + IMFilter.CBSIGNS[ifs.getStatusCode()] + (sl ? "(" : "");
                boolean first = true;
                IMFilterStringPart[] parts = ifs.getFilterStringParts();
                for (int i = 0; i < parts.length; i++) {
                    if (!first) {
                        htmlFilter += " OR ";
                    }
                    first = false;
                    String val1 = Helper.htmlEncode(parts[i].getContent(false, false));
                    // A part whose content is null or empty is flagged with an italic "empty"
                    // marker after its raw text.
                    if ((parts[i].getContent(true, false) == null)
                        || "".equals(parts[i].getContent(true, false))) { 
                        val1 += "<i>empty</i>"; 
                    }
                    htmlFilter += "</b>" + val1 + "<b>";
                }
                return htmlFilter + (sl ? ")": "") + "</b>";
            } else {
                StringBuffer htmlFilterBuffer = new StringBuffer();
                IMFilterStringPart[] parts = ifs.getFilterStringParts();
                for (int i = 0; i < parts.length; i++) {
                    if (htmlFilterBuffer.length() > 0) htmlFilterBuffer.append(";");
                    String val1 = parts[i].getContent(false, false);
                    String val2;  
                    if ((parts[i].getContent(true, false) == null)
                        || "".equals(parts[i].getContent(true, false))) { 
                        // For an empty part the raw text is shown without "~" instead of going
                        // through the type's display.
                        val2 = Helper.replace(val1, "~", "") + "<i>empty</i>"; 
                    } else {
                        if (useDisplayLong) {
                            val2 = displayLong(val1);
                        } else {
                            val2 = display(val1);
                        }
                    }
                    htmlFilterBuffer.append(val2);
                }
                if (ifs.isNegated()) {
                    return "!(" + htmlFilterBuffer.toString() + ")";
                } else {
                    return htmlFilterBuffer.toString();
                }
            }
        } catch (IMException ext) {
            // When the filter cannot be parsed, it is split on ';' and each piece is shown through
            // the simple per-part renderers.
            Helper.DEBUG("IMType.displayFilterLong", Helper.throwable2String(ext));
            // old display function
            String filterDisplayText = "";
            IMStringTokenizer mainTokens = new IMStringTokenizer(filter, ';');
            while (mainTokens.hasMoreTokens()) {
                String s2 = mainTokens.nextToken();
                if (useDisplayLong) {
                    filterDisplayText += "; " + displayFilterLong1(s2);
                } else filterDisplayText += "; " + displayFilter1(s2);
            }
            if (!filterDisplayText.equals("")) {
                // Removes the leading "; " left by the first piece; an empty result stays "".
                filterDisplayText = filterDisplayText.substring(2);
            }
            return filterDisplayText;
        }
    }
    protected String displayFilterLong1(String s) {
        return displayLong(s);
    }
    public String displayFilterLong(String filter) {
        return displayFilter(filter, true);
    }

    public static String inputFilter(String colid, String value, Properties params) {
	return "";
    }

    /**
     * Parses the filter and asks it for an SQL condition over the given column list, which may
     * name several comma-separated columns. If parsing fails, the whole text is retried inside
     * double quotes so that it is taken literally. Array types are flagged so that the clause
     * matches within multi-values.
     */
    public String filterSQLClauseAND (String dbnames, String dataWithOrMod) {
        boolean isArray=STRING_ARRAY_TYPES.contains(this.getClass().toString());
        IMFilterString ifs = new IMFilterString();
        try {
            ifs.parseFilterString(dataWithOrMod);
        } catch (IMException ext) {
            Helper.DEBUG("IMType.filterSQLClauseAND", ext.getMessage());
            try {
                ifs.parseFilterString("\"" + dataWithOrMod + "\"");
            } catch (IMException ext2) {
            }
        }
        return ifs.getSQLClause(dbnames, isArray);
    }
    /**
     * Same parse-and-retry logic as filterSQLClauseAND, but produces a QR clause; null data gives
     * "".
     */
    public String createQRClause(String dbnames, String data) {
        if (data == null) {return "";}
	boolean isArray=STRING_ARRAY_TYPES.contains(this.getClass().toString());
        IMFilterString ifs = new IMFilterString();
        try {
            ifs.parseFilterString(data);
        } catch (IMException ext) {
            Helper.DEBUG("IMType.filterSQLCloseAND", ext.getMessage());
            try {
                ifs.parseFilterString("\"" + data + "\"");
            } catch (IMException ext2) {
            }
        }
        return ifs.getQRClause(dbnames, isArray);
    }

    /**
     * A backslash escapes the next character, so "a\*b" has no wildcard while "a*b" does.
     */
    protected final static boolean containsWildCard (String str) {
        if (str == null) return false;
        int l = str.length();
        for (int i = 0; i < l; i++) {
            char c = str.charAt(i);
            if (c == '\\') { i++; }
            else if (c == '*' || c == '?') return true;
        }
        return false;
    }

    /**
     * Matches str, where '*' is any run of characters, '?' is one character and '\' escapes the
     * next character, against the whole of val. A '*' is handled by recursion: repeated stars are
     * skipped, and the rest of the pattern is tried at each position of val whose character equals
     * the next literal. For "a*c" against "abc", 'a' matches, then the star tries positions 1
     * ('b', no) and 2 ('c', recursion on "c" and "c", yes).
     */
    protected final static boolean isWildCardMatching (String str, String val) {
        if ((val == null) || (str == null)) return false;
        if ("*".equals(str)) { return true; }	// Shortcut for "all" filter
        int sLen = str.length();
        int vLen = val.length();
        int s = 0, v = 0;
        while ((s < sLen) && (v < vLen)) {
            char cS = str.charAt(s);
            char cV = val.charAt(v);
            if (cS == '\\') {
                // Escaped character has to match literally
                s++; if (s >= sLen) { break; }
                if (str.charAt(s) != cV) { return false; }
            } else if (cS == '*') {
                int tmpS = s;
                do { tmpS++; } while ((tmpS < sLen) && (str.charAt(tmpS) == '*'));
                // A pattern that ends in stars matches whatever is left of val.
                if (tmpS >= sLen) { return true; }	// Last wildcard char
                cS = str.charAt(tmpS);
                if ((cS == '\\') && (tmpS + 1 == sLen)) { return true; }
                boolean stringCanBeMatched = false;
                if (cS == '\\') { tmpS++; cS = str.charAt(tmpS); }
                else if (cS == '?') { stringCanBeMatched = true; }
                for (int newV = v; newV < vLen; newV++) {
                    if (((val.charAt(newV) == cS) || stringCanBeMatched) &&
                        isWildCardMatching(str.substring(tmpS), val.substring(newV))) { 
                        return true; 
                    }
                }
                return false;
            } else if (cS == '?' || cS == cV) { ; } else return false;
            s++;
            v++;
        }
        // Both inputs used up means a full match. Pattern left over only matches if it is all
        // stars, as with "ab*" against "ab". Value left over means no match.
        if (s == sLen && v == vLen) { return true; }
        if (s < sLen) {
            for (; s < sLen; s++) { if (str.charAt(s) != '*') return false; }
            return true;	/* Ends with wildcard */ 
        }
        return false;
    }


    /**
     * isMatching1() compares a single filter part and value.
     * @return true if for a value matching a filter.
     */
    protected boolean isMatching1(String filter, String value, boolean useAsterisks) {
        if (filter == null) return true;
        // Treat null values as empty string
        if (value == null) value = "";
        boolean wildCard = containsWildCard(filter);
        boolean inverse = false;
        if (filter.startsWith("!")) {
            inverse = true;
            filter = filter.substring(1);
        } else if (filter.startsWith("~!")) {
            inverse = true;
            filter = "~" + filter.substring(2);
        }
        if (filter.startsWith("~")) {
            wildCard = true;
            filter = filter.substring(1);
            if (!containsWildCard(filter)) { filter = "*" + filter + "*"; }
        }
        // If string empty then no filter
        if (filter.equals("(empty)")) { filter = ""; }

        // Both sides are wrapped in backslashes so that a filter matches whole entries of a
        // multi-value. Backslashes are then swapped for a marker so that the wildcard matcher does
        // not read them as escapes.
        if (STRING_ARRAY_TYPES.contains(this.getClass().toString())) {
            filter="\\"+filter+"\\";
            value ="\\"+value+"\\";
            if (wildCard) {
                // Replace backslashes by <backslash!!!> so
                //  isWildCardMatching does not do wrong
                // Variables with "!" are negated now.
                return inverse ^ (isWildCardMatching(("*"+Helper.replace(filter, "\\", "<backslash!!!>")+"*").toLowerCase(), 
                                                     Helper.replace(value .toLowerCase(), "\\", "<backslash!!!>")));
            }
            else {
                return (inverse ^ (value.toLowerCase().indexOf(filter.toLowerCase())>-1));
            }
        }

        // Filter is not null, with wildcard
        if (wildCard) {
            return inverse ^ (isWildCardMatching(filter.toLowerCase(), value.toLowerCase()));
            /* Filter is an exact filter */                                   
        } else {
            return inverse ^( value.toLowerCase().equals(filter.toLowerCase()));
        }
    }

    /**
     * Stable isMatching Wrapper for Filter Strings
     */
    public boolean isMatching(String filter, String value, boolean useAsterisks) {
        // Parse filter with IMFilterString
        IMFilterString ifs = new IMFilterString();
        try {
            ifs.parseFilterString(filter);
            // If filter is not in use return correct match
            if (!ifs.isInUse()) return true;
            IMFilterStringPart[] parts = ifs.getFilterStringParts();
            // OR the matches for all filter parts
            boolean matches = false;
            for (int i = 0; i < parts.length; i++) {
                matches |= isMatching1(parts[i].getContent(false, true), value, useAsterisks);
            }
            // Inverse if negated
            if (ifs.isNegated()) {
                return !matches;
            } else  {
                return matches;
            }
        } catch (IMException ext) {
            // Trace exception
            Helper.DEBUG("IMType.isMatching", Helper.throwable2String(ext));
    
            // Use old style matching
            // If no filter is given then filter is matching
            if (filter == null) return true;
            boolean negate = false;

            // Check for "!" at string start
            if (filter.startsWith("!")) {
              negate = true;
              // Remove "!" char
              filter = filter.substring(1);
            }

            // Check all filter parts (for ";" as separator)
            // OR'ed
            boolean matching = false;
            StringTokenizer filterEnum = new StringTokenizer(filter, ";");
            while (filterEnum.hasMoreElements()) {
              String filter1 = (String)(filterEnum.nextElement());
              // matching OR singleMatching
              matching |= isMatching1(filter1, value, useAsterisks);
            }
            // negate XOR matching
            return (negate ^ matching);
        }
    }
    /**
     * Shared default for callers without type properties; since the same instance goes to every
     * handler, putting entries into it would affect all later calls.
     */
    private static final Properties EMPTYPROPS=new Properties();

    /**
     * Same lookup as getFieldComponentValue: reads qi_<colid>_<component> and turns an absent
     * parameter into "".
     */
    protected static String getParameterValue(HttpServletRequest request, String colid, String component) {
        String ret = request.getParameter("qi_" + colid + "_" + component);
        return ((ret != null) ? ret : "");
    }
    /**
     * A single column name returns that column's value, which may be null. A comma-separated list
     * joins the columns with "_" and turns nulls into "". For example, "LAST,FIRST" with Doe and
     * null gives "Doe_".
     */
    public static String getValueFromRS(ResultSet rs, String dbnamestr) throws SQLException {
        if (dbnamestr.indexOf(',') < 0) {
            return rs.getString(dbnamestr);
        } else {
            StringBuffer labelBuffer = new StringBuffer();
            StringTokenizer dbnameToks = new StringTokenizer(dbnamestr, ",");
            while (dbnameToks.hasMoreTokens()) {
                String fStr = rs.getString(dbnameToks.nextToken());
                if (fStr == null) {
                    fStr = "";
                }
                labelBuffer.append("_" + fStr);
            }
            return labelBuffer.substring(1);
        }
    }

    /**
     * Uses the values themselves as option labels.
     */
    public static StringBuffer inputSelect(String colid, String sSel, 
                                            String[] sVals, Properties pi, boolean addNullVal, boolean isMultipleSelect) {
	return inputSelect(colid, sSel, sVals, sVals, pi, addNullVal, isMultipleSelect);
    }

    /**
     * Builds a select control named qe_<colid> with its inputType script set to "selectQE". sSel
     * may list several backslash-separated selected values. labels must be at least as long as
     * sVals, because it is indexed in step with them.
     */
    public static StringBuffer inputSelect(String colid, String sSel, 
                                           String[] sVals, String labels[], Properties pi, boolean addNullVal, boolean isMultipleSelect) {
        Properties sels = new Properties();
        if (sSel != null) {
            if (-1 == sSel.indexOf('\\')) {
                sels.setProperty(sSel, "");
            } else {
                StringTokenizer cSels = new StringTokenizer(sSel, "\\");
                while (cSels.hasMoreTokens()) {
                    sels.setProperty(cSels.nextToken(), "");
                }
            }
        }
        String onchange = "";
        if (pi != null && pi.containsKey("onChangeUrl")) {
            onchange = " onChange=\"" + pi.getProperty("onChangeUrl") + "\"";
        }
        colid = "qe_" + colid;
        StringBuffer responseBuffer = new StringBuffer("\n<script language=javascript>var inputType_" + 
                                                       colid.substring(3) + "=\"selectQE\";</script>\n<SELECT"+ onchange + " id='" + colid + "' name='" + colid);
        responseBuffer.append((isMultipleSelect ?  ("' MULTIPLE SIZE=2>\n") : ("'>\n")));
        if (addNullVal) {
            responseBuffer.append(" <OPTION value=''" + (sels.containsKey("") ? " SELECTED" : "") + ">- - -\n");
        }
        for (int z =0;z<sVals.length;z++) {
            if (sels.containsKey(sVals[z])) {
                // Marks selected values that exist among the options, so that the loop below adds
                // only values not already offered.
                sels.setProperty(sVals[z], "ok");
            }
            responseBuffer.append(" <OPTION VALUE='" + Helper.htmlEncode(sVals[z]) 
                                  + (sels.containsKey(sVals[z]) ? "' SELECTED> " : "'> ") 
                                  + Helper.htmlEncode(labels[z],true) + '\n');
        }
        // Unless strictRange is "true", selected values missing from sVals are appended as extra
        // selected options, so a stored value outside the list is kept on resubmit; empty values
        // are not added.
        if (!((pi != null) && ("true".equals(pi.getProperty("strictRange"))))) {
            Enumeration e = sels.keys();
            while (e.hasMoreElements()) {
                String sVal = (String)e.nextElement();
                if (!sels.getProperty(sVal).equals("ok") && (sVal.length() > 0) && !("".equals(sVal)))	
                    responseBuffer.append(" <OPTION VALUE='" + Helper.htmlEncode(sVal) + "' SELECTED> " + Helper.htmlEncode(sVal,true) + '\n');
            }
        }	
        responseBuffer.append("</SELECT>\n");
        return responseBuffer;
    }

    /**
     * With noOldField set, returns a JavaScript assignment into an existing qe_ field instead of
     * new markup, and the value is escaped for a single-quoted literal.
     */
    public static String inputTextEdit(String colid, String oldValue, String nSize, String maxLen, boolean noOldField) {
        if (noOldField) {
            return "f.qe_"+colid+".value='"+jsConvert(oldValue)+"';\n"; 
        }
        String responsestr = "<INPUT TYPE=TEXT NAME='qe_" + colid + "' VALUE='" + 
            Helper.htmlEncode(oldValue) + "' SIZE='" + nSize + "' MAXLENGTH='" + maxLen + "'>\n";
        return responsestr;
    }
    /**
     * Each property name is a column id and its value a filter. Every row for the id adds a
     * database column, joined by ",", and a representation, joined by "_". The resulting type's
     * clause is appended. Ids with no rows are skipped, and an SQL error stops the loop and
     * returns the clauses built so far. For example, rows LAST/PN and FIRST/PN give columns
     * "LAST,FIRST" and representation "PN_PN".
     */
    public static String createFilterClause(Properties p, String tName) {
	String newClause = "";
	try {
            Enumeration e = p.propertyNames ();
            while (e.hasMoreElements()) {
                String f = (String)e.nextElement();
                String sVal = p.getProperty(f);
                PreparedStatement st = IMEnv.getDB().prepareStatement("select DBNAME,VR from " + tName + " WHERE COLID=? ORDER BY ID");
                String sColid = "";
                String vr = "";
                try {
                    st.setString(1, f);
                    ResultSet rs = st.executeQuery();
                    while (rs.next()) {
                        sColid += "," + rs.getString("DBNAME");
                        vr += "_" + rs.getString("VR");
                    }
                    rs.close();
                } finally {
                    st.close();
                }
                if (sColid.length() == 0) continue;
                sColid = sColid.substring(1);
                IMType imt = getTypeFor(f,vr.substring(1));
                newClause += imt.filterSQLClauseAND(sColid,sVal);
            }
        } catch (SQLException sqle) {
        }
        return newClause;
    }
    /**
     * Combines several filter sets as alternatives. The first five characters of each set's
     * clause, the leading " AND ", are dropped, and the sets become " AND ((a) OR (b))". Sets
     * whose clause is five characters or shorter contribute nothing, and no sets give "".
     */
    public static String createFilterClause(Properties[] pi, String tName) {
        StringBuffer filterBuffer = new StringBuffer();
        for (int i = 0; i < pi.length; i++)
            { 
                String htmlFilter = createFilterClause(pi[i], tName);
                if ((htmlFilter != null) && (htmlFilter.length() > 5)) {
                    // Strip the leading " AND " of the single clause
                    htmlFilter = htmlFilter.substring(5);
                    if (filterBuffer.length() > 0) { 
                        filterBuffer.append(" OR ");
                    } else {
                        filterBuffer.append(" AND (");
                    }
                    filterBuffer.append("(" + htmlFilter + ")");
                }
            }
        if (filterBuffer.length() > 0) {
            filterBuffer.append(")");
        }
        return filterBuffer.toString();
    } 
	
    /**
     * Delegates each column filter to the SQLFilter and concatenates the AND clauses; any failure
     * returns what has been built so far.
     */
    public static String createFilterClause(Properties p, SQLFilter sqlf) {
        StringBuffer newClause = new StringBuffer("");
	try {
            Enumeration e = p.propertyNames ();
            while (e.hasMoreElements()) {
                String f = (String)e.nextElement();
                newClause.append(sqlf.getFilterAndClause(p.getProperty(f), f));
            }
        } catch (Throwable sqle) {
        }
        return newClause.toString();
    }
    /**
     * Reads a filter file and builds AND clauses from its qf_ entries, looking up columns in the
     * table named by FIELDSTBL. The database connection is obtained before the file is checked, so
     * a failing connection also yields "". One prepared statement is reused for every entry, and
     * any SQL error discards the whole result and gives "".
     */
    public static String createFilterClause(String filterFilename) {
        Connection conn = null;
        try {
            conn = IMEnv.getDB();
        } catch (Throwable t) {
            return "";
        }
        if ((filterFilename == null) || (!new File(filterFilename).exists())) return "";
        StringBuffer newClauseBuffer = new StringBuffer();
        PreparedStatement st = null;
        try {
            st = conn.prepareStatement(
                             "SELECT DBNAME,VR FROM " + IMEnv.getEnv("FIELDSTBL") +
                                                          " WHERE COLID=? ORDER BY ID");

            // Read old props file to Properties
            IMProperties filterProps = new IMProperties();
            filterProps.recRead(filterFilename);
            Enumeration e = filterProps.keys ();
            while (e.hasMoreElements()) {
                String f = (String)e.nextElement();
                // Ignore not search fields
                if (!f.startsWith("qf_")) continue;
                String searchText = filterProps.getProperty(f);
                // Throw away old qf_ to get colid
                String sCol = f.substring(3);
                st.setString(1, sCol);
                ResultSet rs = st.executeQuery();
                String sColid = "";
                String vr = "";

                // Concat for multi column types
                while (rs.next()) {
                    sColid += "," + rs.getString("DBNAME");
                    vr += "_" + rs.getString("VR");
                }
                rs.close();
                if (sColid.length() == 0) continue;
                sColid = sColid.substring(1);
                vr = vr.substring(1);
                // Get correct type handler
                IMType imt = getTypeFor(sCol, vr);
                String clause = imt.filterSQLClauseAND(sColid, searchText);
                // Append clause to buffer
                newClauseBuffer.append(clause);
            }
        } catch (SQLException sqle) {
            return "";
        } finally {
            if (st != null) { try { st.close(); } catch (SQLException sqle) { } }
        }
        return newClauseBuffer.toString();
    }

    /**
     * Returns two strings: the concatenated AND clauses, and a list of the tables the filtered
     * columns belong to, with ";" before each name. Column metadata comes from the static field
     * manager lookups instead of a query. A missing file gives two empty strings; tables shared by
     * several columns appear once per column.
     */
    public static String[] createFilterClauseWithTables(String filterFilename) {
        String[] result = new String[]{ "", ""};
        if ((filterFilename == null) || (!new File(filterFilename).exists())) return result;
        StringBuffer newuseBuffer = new StringBuffer();
        StringBuffer newClauseBuffer = new StringBuffer();
        // Read old props file to Properties
        IMProperties filterProps = new IMProperties();
        filterProps.recRead(filterFilename);
        Enumeration e = filterProps.keys ();
        while (e.hasMoreElements()) {
            String f = (String)e.nextElement();
            // Ignore not search fields
            if (!f.startsWith("qf_")) continue;
            String sVal = filterProps.getProperty(f);
            String col = f.substring(3);
            String sColid = IMFieldManager.staticGetDbName(col);
            String vr = IMFieldManager.staticGetVR(col);
            Iterator<String> tables = IMFieldManager.staticGetTableNames(col).iterator();
            while (tables.hasNext()) {
                newuseBuffer.append(";"+tables.next()); 
            }
            IMType imt = getTypeFor(col,vr);
            newClauseBuffer.append(imt.filterSQLClauseAND(sColid,sVal));
        }
        result[0] = newClauseBuffer.toString();
        result[1] = newuseBuffer.toString();
        return result;
    }
    /**
     * Ensures the list folder exists and returns its path. As a side step, it creates the user's
     * data directory and gives it a filters subdirectory, either by moving an existing directory
     * from the FILTER_DATA location or by creating a new one. It does this only when that
     * subdirectory is absent, and any failure in that step is ignored.
     */
    public static String getFilterDirectoryName(int which,String uname) {
	String res = GenericUserList.getListFolderName(which,uname);
	new File(res).mkdirs();

        try {
            File oldPath = new File(IMEnv.getEnv("FILTER_DATA") + "/" + uname);
            File newPath = new File(IMEnv.getEnv("USERS_DATA") + "/" + uname + "/filters");
            File dirPath = new File(IMEnv.getEnv("USERS_DATA") + "/" + uname);
            if (!dirPath.exists()) {
                dirPath.mkdir();
            }
            if (!newPath.exists()) {
                if (oldPath.exists()) {
                    oldPath.renameTo(newPath);
                } else {
                    newPath.mkdir();
                }
            }
        } catch (Throwable t) {
            // failures while moving or creating the directories are ignored
        }
        return res;
    }

    /**
     * A missing file gives an empty array, and a plain filter gives one element. A compound filter
     * lists sub-filter names, one per line, under cCompoundLists; each is read from <name>.rec in
     * the same directory. Missing sub-filters are logged and skipped, so the array can be shorter
     * than the list.
     */
    public static Properties[] getFilterProperties(String filepath) {
        if (!new File(filepath).exists()) { return new Properties[0]; }
        IMProperties props = new IMProperties();
        props.recRead(filepath);
        if (!props.containsKey("cCompoundLists")) { return new Properties[]{getSingleFilterProperties(filepath)}; }
        String subFilters = props.getProperty("cCompoundLists");
        List<Properties> filterList = new ArrayList<Properties>();
        File filterPath = new File(filepath).getParentFile();
        String aFilterName;
        StringTokenizer filterTokens = new StringTokenizer(subFilters, "\n");
        while (filterTokens.hasMoreTokens()) {
            aFilterName = filterTokens.nextToken();
            File aFilterFile = new File(filterPath, aFilterName + ".rec");
            if (aFilterFile.exists()) {
                filterList.add(getSingleFilterProperties(aFilterFile.getAbsolutePath()));
            } else {
                Helper.ERRORLOG("IMType.getFilterProperties", "filter \"" + aFilterFile.getAbsolutePath() +
                                "\" referenced by \"" + filepath + "\" is missing.");
            }
        }
        Properties[] result = filterList.toArray(new Properties[0]);
        return result;
    }
    /**
     * Keeps only the qf_ entries, stored under the bare column id. A read failure returns whatever
     * was collected before it.
     */
    public static Properties getSingleFilterProperties(String filterFilename) {
        Properties result = new Properties();
        try {
            IMProperties inputProps = new IMProperties();
            inputProps.recRead(filterFilename);
            Enumeration e = inputProps.propertyNames ();
            while (e.hasMoreElements()) {
                String f = (String)e.nextElement();
                // Ignore not search fields
                if (!f.startsWith("qf_")) continue;
                String val = inputProps.getProperty(f);
                // Store without the qf_ prefix
                result.setProperty(f.substring(3), val);
            }
        } catch (Throwable t) {
        }
        return result;

    }
}
