/*
 * Renders a form field that stores a foreign key as a drop-down list of rows from a display table,
 * each shown by one or more display columns. checkProperties parses and checks the display,
 * content, query, adjust and refresh properties against the field manager and fills the fields
 * that every later method reads, so it must run before any rendering. getHtml then builds a select
 * statement from the getSelectClause, getFromClause, getWhereClause and getOrderClause parts and
 * runs it through getDispVals. In edit mode it may also emit a script that, on change, fills other
 * form fields from a query table through getqueryURL or resubmits the form.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.FieldPointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class ForeignIDInputMacro extends InputMacro {

    /**
     * Name of the required property of the form [DispTable_]DispIDColid_DispColid[;DispColid...].
     */
    protected static final String DISPLAY = "display";

    /**
     * Only the exact value "true" in this property turns on resubmission of the form when the
     * selection changes.
     */
    protected static final String REFRESH = "refresh";

    /**
     * Optional semicolon-separated list of ID-table colids to be filled from the query fields; it
     * is accepted only together with a query property.
     */
    protected static final String ADJUST = "adjust";

    /**
     * Optional property of the form [QueryTable_][QueryIDColid_]QueryFld0[;QueryFld1...].
     */
    protected static final String QUERY = "query";

    /**
     * ID-side fields come from the content property; the table name is filled in by
     * checkProperties when the property leaves it out.
     */
    protected String m_sIDTableName;

    protected String m_sIDColid;

    protected String m_sIDDbName;

    protected String m_sDispTableName;

    protected String m_sDispIDColid;

    protected String m_sDispIDDbName;

    /**
     * Holds the display colids in property order; m_lDispDbNames and m_lDispColTypes hold the
     * matching DB names and types at the same indexes.
     */
    protected List<String> m_lDispColids;

    protected List<String> m_lDispDbNames;

    protected List<IMType> m_lDispColTypes;

    protected String m_sQueryTableName;

    protected String m_sQueryIDColid;

    protected String m_sQueryIDDbName;

    protected List<String> m_lQueryColids;

    protected List<String> m_lQueryDbNames;

    /**
     * Holds one ID-table colid per query field after checkProperties, so index i of this list
     * pairs with index i of m_lQueryColids.
     */
    protected List<String> m_lAdjustColids;

    protected boolean m_bshouldRefresh = false;

    /**
     * Operation name that the generated script hands to doSubmit when refresh is on.
     */
    protected String m_sRefreshOperation = "Refresh";

    public ForeignIDInputMacro(LayoutPart layoutPart) {
        super(layoutPart);
    }

    /**
     * Scans the colids that share the given DB name in the order the field manager returns them
     * and returns the first one whose table set holds the table, or null when none matches.
     */
    public static String getColidForDBNameAndTable(String a_sDBName,
            String a_sTable) {
        for (String sColid : IMBaseFieldManager
                .getColidsForDBName(a_sDBName)) {
            if (IMBaseFieldManager.staticGetTableNames(sColid).contains(a_sTable))
                return sColid;
        }
        return null;
    }

    /**
     * Parses every property and resolves each table, colid and DB name, throwing IMException on
     * the first problem it finds, so the fields are left only partly set when it fails.
     */
    public void checkProperties() throws IMException {
        String sId = getID();
        // Appended to each error message so the failing macro instance can be told apart; empty
        // when the macro has no ID.
        String sIdSuffix = (sId == null) ? "" : (" " + sId);
        
        m_bshouldRefresh = "true".equals(getProperty(REFRESH));

        /*
         * Property display: [DispTable_]DispIDColid_DispColid[
         * ;DispColid(...)]+
         */

        String sDisplay = getProperty(DISPLAY);
        if (sDisplay == null)
            throw new IMException("Required property \"" + DISPLAY
                    + "\" missing in " + getClass().getName() + " "
                    + sIdSuffix + "!");
        // The last underscore splits the DispID part from the colid list, so "T_ID_A;B" gives the
        // list "A;B" and the left part "T_ID".
        int iIdx = sDisplay.lastIndexOf("_");
        if (iIdx < 0)
            throw new IMException("The property " + DISPLAY
                    + " should look like [<DispTable>_]<DispIDcolid>_<DispColid0[;DispColid1[...]]> (" + sDisplay + ")");
        String sDispColids = sDisplay.substring(iIdx + 1);
        m_lDispColids = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(sDispColids, ";");
        while (st.hasMoreTokens())
            m_lDispColids.add(st.nextToken());
        // Stops empty lists such as "ID_;" early, because getOrderClause reads element 0 of the
        // DB-name list without a check.
        if (m_lDispColids.size() == 0)
            throw new IMException(
                    "The list of dispcolids should not be empty.");

        String sDispID = sDisplay.substring(0, iIdx);
        // The first underscore of the left part splits table from ID colid, so "T_ID" gives table
        // T and ID colid ID, while a plain "ID" leaves the table to be derived.
        iIdx = sDispID.indexOf("_");
        if (iIdx < 0) {
            m_sDispIDColid = sDispID;
            m_sDispTableName = null;
        }
        else {
            m_sDispIDColid = sDispID.substring(iIdx + 1);
            m_sDispTableName = sDispID.substring(0, iIdx);
        }

        // Starts with the tables of the first display colid and narrows them with each later
        // colid, so the set ends as the tables that hold all display colids and the display ID
        // colid.
        Set tableNames = IMFieldManager
                .staticGetTableNames((String) m_lDispColids.get(0));
        if (tableNames == null || tableNames.size() < 1)
            throw new IMException("Unknown colid \""
                    + (String) m_lDispColids.get(0) + "\" in "
                    + getClass().getName() + " " + sIdSuffix + "!");
        for (int i = 1; i < m_lDispColids.size(); i++) {
            Set currentTableNames = IMFieldManager
                    .staticGetTableNames((String) m_lDispColids.get(i));
            if (currentTableNames == null || currentTableNames.size() < 1)
                throw new IMException("Unknown colid \""
                        + ((String) m_lDispColids.get(i)) + "\" in "
                        + getClass().getName() + " " + sIdSuffix + "!");
            tableNames.retainAll(currentTableNames);
            if (tableNames.size() < 1)
                throw new IMException(
                        "The colids given as DispColids (upto \""
                                + ((String) m_lDispColids.get(i))
                                + "\") cannot be located together in "
                                + getClass().getName() + " " + sIdSuffix
                                + "!");
        }

        Set currentTableNames = IMFieldManager
                .staticGetTableNames(m_sDispIDColid);
        if (currentTableNames == null || currentTableNames.size() < 1)
            throw new IMException("Unknown colid \"" + m_sDispIDColid + "\" in "
                    + getClass().getName() + " " + sIdSuffix + "!");
        tableNames.retainAll(currentTableNames);
        // With no table given, the display table is taken only when exactly one table holds all
        // these colids; otherwise the given table must be among them.
        if (this.m_sDispTableName == null) {
            if (tableNames.size() != 1) {
                throw new IMException(
                        "The fields with colid \""
                                + sDispColids
                                + "\" and \""
                                + m_sDispIDColid
                                + "\" are present in multiple tables("
                                + Helper.array2String(tableNames
                                        .toArray()) + ") in "
                                + getClass().getName() + " " + sIdSuffix
                                + "!");
            }
            this.m_sDispTableName = (String) tableNames.iterator().next();
        }
        else {
            if (!tableNames.contains(m_sDispTableName)) {
                throw new IMException("Invalid tablename \""
                        + this.m_sDispTableName + "\" for colids \""
                        + sDispColids + "\" and \"" + m_sDispIDColid
                        + "\"" + "(valid ones are "
                        + Helper.array2String(tableNames.toArray())
                        + ") in " + getClass().getName() + " " + sIdSuffix
                        + "!");
            }
        }

        m_lDispDbNames = new ArrayList<String>();
        m_lDispColTypes = new ArrayList<IMType>();
        // Fills the DB-name and type lists in the same order as the display colids, which keeps
        // the three lists index-aligned for getDispVals.
        for (int i = 0; i < m_lDispColids.size(); i++) {
            String sDisp = m_lDispColids.get(i);
            String sDispDbName = IMFieldManager.staticGetDbName(sDisp);
            if (sDispDbName == null || sDispDbName.length() == 0)
                throw new IMException("DBNAME for colid \"" + sDisp
                        + "\" could not be found in "
                        + getClass().getName() + " " + sIdSuffix + "!");
            m_lDispDbNames.add(sDispDbName);
            m_lDispColTypes.add(IMType.getTypeForColid(sDisp));
        }
        m_sDispIDDbName = IMFieldManager.staticGetDbName(m_sDispIDColid);
        if (m_sDispIDDbName == null || m_sDispIDDbName.length() == 0)
            throw new IMException("DBNAME for colid \""
                    + this.m_sDispIDColid + "\" could not be found in "
                    + getClass().getName() + " " + sIdSuffix + "!");

        /*
         * Property content: [IDTable_]IDColid
         */
        String sID = getProperty("content");
        if (sID == null)
            throw new IMException("Required property \"content\" missing in "
                    + getClass().getName() + " "
                    + sIdSuffix + "!");
        // Same split as the display part: text before the first underscore is the ID table and the
        // rest is the ID colid.
        iIdx = sID.indexOf("_");
        if (iIdx < 0) {
            m_sIDColid = sID;
            m_sIDTableName = null;
        }
        else {
            m_sIDTableName = sID.substring(0, iIdx);
            m_sIDColid = sID.substring(iIdx + 1);
        }
        tableNames = IMFieldManager.staticGetTableNames(m_sIDColid);
        if (tableNames == null || tableNames.size() < 1)
            throw new IMException("Unknown colid \"" + m_sIDColid
                    + "\" in " + getClass().getName() + " " + sIdSuffix
                    + "!");
        // A missing ID table is derived only when the colid lives in a single table; more than one
        // table is an error.
        if (m_sIDTableName == null) {
            if (tableNames.size() > 1) {
                throw new IMException(
                        "The field with colid \""
                                + m_sIDColid
                                + "\" is present in multiple tables"
                                + "("
                                + Helper.array2String(tableNames
                                        .toArray()) + ") in "
                                + getClass().getName() + " " + sIdSuffix
                                + "!");
            }
            this.m_sIDTableName = (String) tableNames.iterator().next();
        }
        else {
            if (!tableNames.contains(m_sIDTableName)) {
                throw new IMException("Invalid tablename \""
                        + this.m_sIDTableName + "\" for colid \""
                        + this.m_sIDColid + "\" " + "(valid ones are "
                        + Helper.array2String(tableNames.toArray())
                        + ") in " + getClass().getName() + " " + sIdSuffix
                        + "!");
            }
        }
        this.m_sIDDbName = IMFieldManager.staticGetDbName(m_sIDColid);
        if (m_sIDDbName == null || m_sIDDbName.length() == 0)
            throw new IMException("DBNAME for colid \"" + m_sIDColid
                    + "\" could not be found in " + getClass().getName()
                    + " " + sIdSuffix + "!");

        /*
         * Property query: [QueryTable_][QueryIDColid_]QueryFld0[;QueryFld1[
         * ...]]
         */
        String sQuery = getProperty(QUERY);
        if (sQuery != null && sQuery.length() > 0) {
            // When the query has no underscore, lastIndexOf gives -1 and substring(0) keeps the
            // whole string as the field list, with no query ID colid or table.
            iIdx = sQuery.lastIndexOf("_");
            this.m_lQueryColids = new ArrayList<String>();
            this.m_lAdjustColids = new ArrayList<String>();
            this.m_lQueryDbNames = new ArrayList<String>();
            String sQueryFields = sQuery.substring(iIdx + 1);
            st = new StringTokenizer(sQueryFields, ";");
            while (st.hasMoreTokens())
                this.m_lQueryColids.add(st.nextToken());
            if (this.m_lQueryColids.size() == 0)
                throw new IMException(
                        "The list of querycolids should not be empty in "
                                + getClass().getName() + " " + sIdSuffix
                                + ".");
            // Whatever stands left of the field list is split at its last underscore, so
            // "Q_QID_F1;F2" yields table Q and query ID colid QID, while "QID_F1" yields only the
            // ID colid.
            if (iIdx > -1) {
                String sQueryLeft = sQuery.substring(0, iIdx);
                iIdx = sQueryLeft.lastIndexOf("_");
                if (iIdx > -1) {
                    this.m_sQueryIDColid = sQueryLeft.substring(iIdx + 1);
                    m_sQueryTableName = sQueryLeft.substring(0, iIdx);
                }
                else {
                    m_sQueryIDColid = sQueryLeft;
                    this.m_sQueryTableName = null;
                }
            }
            else {
                this.m_sQueryIDColid = null;
                this.m_sQueryTableName = null;
            }
            
        }

        sQuery = getProperty(ADJUST);
        if (sQuery != null && sQuery.length() > 0) {
            // Adjust colids are stored in the list created by the query branch, so a missing or
            // empty query must be rejected here before that list is used.
            if (this.m_lQueryColids == null || this.m_lQueryColids.size() == 0)
                throw new IMException(
                        "The \""
                                + ADJUST
                                + "\" parameter requires a valid \""
                                + QUERY
                                + "\" parameter defined in "
                                + getClass().getName()
                                + " " + sIdSuffix + ".");
            StringTokenizer addstk = new StringTokenizer(sQuery, ";");
            while (addstk.hasMoreTokens())
                this.m_lAdjustColids.add(addstk.nextToken());
        }

        /*
         * After reading all fields, apply the necessary validation rules.
         * The ideal situation is that both the id and the query field are
         * found in a specific table.
         */
        if (m_lQueryColids != null && m_lQueryColids.size() > 0) {
            // The query ID colid, when given, joins the query fields so that one table lookup
            // covers both.
            Set allColids = new HashSet();
            if (m_sQueryIDColid != null)
                allColids.add(this.m_sQueryIDColid);
            allColids.addAll(m_lQueryColids);
            tableNames = IMBaseFieldManager.staticGetTableNames(allColids);
            // An explicit query table must be in the returned set; without one, the set must hold
            // exactly one table, which becomes the query table.
            if (m_sQueryTableName != null) {
                if (!tableNames.contains(m_sQueryTableName))
                    throw new IMException(
                            "The given query table does not contain the query id field or one of the query fields in "
                                    + getClass().getName()
                                    + " "
                                    + sIdSuffix
                                    + ".");
            }
            else {
                if (tableNames.size() == 1) {
                    m_sQueryTableName = (String) tableNames.iterator()
                            .next();
                }
                else {
                    if (tableNames.size() == 0)
                        throw new IMException(
                                "No table contains "
                                        + ((this.m_sQueryIDColid != null) ? "the query id field and "
                                                : "")
                                        + "all of the query fields ("
                                        + Helper.toString(m_lQueryColids)
                                        + ") in "
                                        + getClass().getName()
                                        + " "
                                        + sIdSuffix
                                        + ".");
                    else
                        throw new IMException(
                                "More than one table contains the query id field and all of the query fields in "
                                        + getClass().getName()
                                        + " "
                                        + sIdSuffix + ".");
                }
            }
            // At this point, we already know that the QueryTableName is
            // correct.
            if (m_sQueryIDColid != null) {
                if (!IMBaseFieldManager.staticGetTableNames(
                        m_sQueryIDColid).contains(m_sQueryTableName))
                    throw new IMException(
                            "The query table does not contain the specified query ID field in "
                                    + getClass().getName()
                                    + " "
                                    + sIdSuffix + ".");
            }
            else {
                // Try to find the field with the same DBName as the ID field
                m_sQueryIDColid = getColidForDBNameAndTable(m_sIDDbName,
                        m_sQueryTableName);
                if (m_sQueryIDColid == null)
                    throw new IMException(
                            "The query table does not contain any fields with the DBName \""
                                    + m_sIDDbName
                                    + "\" in "
                                    + getClass().getName()
                                    + " "
                                    + sIdSuffix + ".");
            }

            // Checked before the loop below, which only appends, so a longer adjust list would
            // leave query fields without a partner.
            if (m_lQueryColids.size() < m_lAdjustColids.size())
                throw new IMException(
                        "There should not be more adjust field than query field in "
                                + getClass().getName() + " " + sIdSuffix
                                + ".");

            // Now we are certain that the query table contains the
            // QueryIDColid
            // and all of the query fields. Now we look that the id table
            // contains the right adjust columns.
            for (int i = 0; i < m_lQueryColids.size(); i++) {
                String sDBN = IMBaseFieldManager.staticGetDbName((String) m_lQueryColids
                        .get(i));
                m_lQueryDbNames.add(sDBN);
                if (i == m_lAdjustColids.size()) {
                    String sColid = getColidForDBNameAndTable(sDBN,
                            m_sIDTableName);
                    if (sColid == null)
                        throw new IMException(
                                "The ID table ("
                                        + this.m_sIDTableName
                                        + ") does not contain any fields with the DBName \""
                                        + sDBN + "\" in "
                                        + getClass().getName() + " "
                                        + sIdSuffix + ".");
                    m_lAdjustColids.add(sColid);
                }
            }
        }
    }

    /**
     * Returns an empty string for a null ID, which makes the query list every row; otherwise
     * single quotes in the value are doubled inside the quoted literal.
     */
    protected String getWhereClause(String a_sIDValue,
            DBLayoutDataSource a_cDBSource) {
        StringBuilder sb = new StringBuilder("");
        if (a_sIDValue != null)
            sb.append("where " + this.m_sDispIDDbName + "='"
                    + a_sIDValue.replace("'", "''") + "'");
        return sb.toString();
    }

    protected String getFromClause() {
        return this.m_sDispTableName;
    }

    /**
     * The display ID DB name comes first so that getDispVals can read it by name, followed by each
     * display DB name in order.
     */
    protected String getSelectClause() {
        StringBuffer ret = new StringBuffer(m_sDispIDDbName);
        for (int i = 0; i < m_lDispDbNames.size(); i++)
            ret.append("," + m_lDispDbNames.get(i));
        return ret.toString();
    }

    /**
     * Sorts by the display columns in property order; checkProperties guarantees at least one.
     */
    protected String getOrderClause() {
        StringBuffer ret = new StringBuffer("order by "
                + m_lDispDbNames.get(0));
        for (int i = 1; i < m_lDispDbNames.size(); i++)
            ret.append("," + m_lDispDbNames.get(i));
        return ret.toString();
    }

    /**
     * Runs the assembled query and returns one pair per row: the ID value and the display text.
     * The display values are formatted by their column types and joined with "/", so the values
     * "Smith" and "John" become "/Smith/John", and substring(1) drops the leading slash to give
     * "Smith/John".
     */
    protected List<String[]> getDispVals(String a_sIDValue,
            DBLayoutDataSource a_cDBSource) {
        String sQuery = "select " + getSelectClause() + " from "
                + getFromClause() + " "
                + getWhereClause(a_sIDValue, a_cDBSource) + " "
                + getOrderClause();
        Helper.DEBUG("ForeignIDInputMacro", "query: " + sQuery);
        List<String[]> lResults = new ArrayList<String[]>();
        try {
            // The statement is closed in the finally block even when reading fails; under JDBC,
            // closing it also closes its result set.
            Statement stmt = IMEnv.getDB().createStatement();
            try {
            ResultSet rs = stmt.executeQuery(sQuery.toString());
            while (rs.next()) {
                String sVal = rs.getString(m_sDispIDDbName);
                StringBuffer sDisp = new StringBuffer();
                for (int i = 0; i < m_lDispDbNames.size(); i++) {
                    String value = IMType.getValueFromRS(rs,
                            (String) m_lDispDbNames.get(i));
                    IMType colType = (IMType) m_lDispColTypes.get(i);
                    sDisp.append("/" + colType.displayText(value));
                }
                lResults.add(new String[] { sVal, sDisp.substring(1) });
            }
            return lResults;
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new RuntimeException("The query " + sQuery + " caused: "
                    + Helper.throwable2String(e));
        }
    }

    /**
     * Returns null when there are no adjust colids, which callers only reach when that list is not
     * empty.
     */
    protected String getqueryURL(LayoutDataSource a_cDataSource) {
        if (m_lAdjustColids == null || m_lAdjustColids.size() <= 0)
            return null;
        StringBuffer queryStr = new StringBuffer("cTable="
                + m_sQueryTableName);
        queryStr.append("&cFilterField=" + m_sQueryIDColid);
        // Adds one cQField per adjust colid, joining the paired query colid and the URL-encoded
        // form input name of the ID-table field with an underscore.
        for (int i = 0; i < m_lAdjustColids.size(); i++) {
            String sFormName = a_cDataSource.getFormInputName(
                    m_sIDTableName, (String) m_lAdjustColids.get(i));
            queryStr.append("&cQField=" + m_lQueryColids.get(i) + "_"
                    + Helper.URLEncode(sFormName));
        }
        // The string ends with an empty cFilterValue parameter; the generated script passes the
        // selected value to updateOtherFields alongside it.
        queryStr.append("&cFilterValue=");
        return queryStr.toString();
    }

    public String getHtml(String a_cID, String a_sMode,
            LayoutDataSource a_cDataSource, String a_sLabelID) {
        // The lookup query runs on the shared database connection, and this cast guard is what
        // later casts to DBLayoutDataSource rely on.
        if (!(a_cDataSource instanceof DBLayoutDataSource))
            throw new RuntimeException(getClass().getName()
                    + " should be used with a DBLayoutDataSource.");

        String sValue = a_cDataSource.getValue(m_sIDTableName, m_sIDColid);
        // The select list is built only in editonly mode on an editable field; every other case
        // shows the display text of the current value.
        if (a_sMode.equals("editonly")
                && a_cDataSource.isEditable(m_sIDTableName, m_sIDColid)) {
            String sFormName = a_cDataSource.getFormInputName(
                    this.m_sIDTableName, this.m_sIDColid);
            // A null ID value drops the where clause, so every row of the display table becomes an
            // option.
            List<String[]> lDispVals = getDispVals(null,
                    (DBLayoutDataSource) a_cDataSource);
            boolean bNoneOption = false;
            // With no current value, an empty option shown as "---" is put first so that the
            // select does not show a real row as already chosen.
            if ((sValue == null) || (sValue.length() == 0)) {
                bNoneOption = true;
                lDispVals.add(0, new String[] { "", "---" });
            }
            String[] sarrValues = new String[lDispVals.size()];
            String[] sarrDispVals = new String[lDispVals.size()];
            for (int i = 0; i < lDispVals.size(); i++) {
                sarrValues[i] = (lDispVals.get(i))[0];
                sarrDispVals[i] = (lDispVals.get(i))[1];
            }
            Properties inputProps = new Properties();
            inputProps.setProperty("strictRange", "true");
            StringBuffer addjs = new StringBuffer("");
            if (this.m_lAdjustColids != null
                    && this.m_lAdjustColids.size() > 0) {
                // Underscores in the form name are doubled before "#" becomes an underscore, so
                // the form name "a_b#1" gives "a__b#1" and then the function name "adjusta__b_1";
                // in that order a mapped "#" cannot be confused with a real underscore.
                String sJSMethod = "adjust".concat(Helper.replace(Helper
                        .replace(sFormName, "_", "__"), "#", "_"));
                inputProps.setProperty("onChangeUrl", "javascript:"
                        + sJSMethod + "();");
                addjs.append("\n<script language=\"javascript\">\n");
                addjs.append("  function " + sJSMethod + "() {\n");
                addjs.append("    value= getValue_selectQE('" + sFormName
                        + "');\n");
                addjs.append("    query= \"" + getqueryURL(a_cDataSource)
                        + "\";\n");
                addjs.append("    updateOtherFields(value, query);\n");

                // Refresh takes priority: the form is resubmitted after the other fields are
                // updated, and the "---" option is removed only when no refresh follows.
                if (m_bshouldRefresh) {
                    addjs.append("    doSubmit(self.document.saveForm,'"+ m_sRefreshOperation + "');\n");
                }
                else if (bNoneOption) {
                    // remove the --- option
                    addjs.append("    removeEmptyLine('" + sFormName
                            + "');\n");
                }

                addjs.append("  }\n</script>\n");

            }
            else if (m_bshouldRefresh) {
                inputProps.setProperty("onChangeUrl",
                        "javascript:doSubmit(self.document.saveForm,'"
                                + m_sRefreshOperation + "');");
            }
            return addjs
                    + IMType
                            .inputSelect(sFormName, sValue, sarrValues,
                                    sarrDispVals, inputProps, false,
                                    false).toString();
        }
        // A null value shows a non-breaking space; a value with no matching row in the display
        // table shows the same.
        if (sValue == null)
            return "&nbsp;";
        else {
            List<String[]> lVals = getDispVals(sValue,
                    (DBLayoutDataSource) a_cDataSource);
            // The where clause matches on the display ID column, so only the first matching row's
            // display text is used.
            return lVals.isEmpty() ? "&nbsp;" : lVals.get(0)[1];
        }
    }

    @Override
    protected String getFieldName() {
        // The field name shown in the UI is the one for the ID colid, the value this macro stores.
        return getFieldUIName(m_sIDColid);
    }

    @Override
    public void init() throws IMException {
    }
    
    @Override
    protected String getValue(LayoutDataSource a_cDataSource) {
    	// The stored value is read from the ID table and colid resolved in checkProperties, not
    	// from the display table.
    	return a_cDataSource.getValue(m_sIDTableName, m_sIDColid);
    }
    
    @Override
    protected FieldPointer getFieldPointer() {
    	// Points at the ID table and colid resolved by checkProperties, so checkProperties must
    	// run first or both parts stay null.
    	return new FieldPointer(m_sIDTableName, m_sIDColid);
    }
}
