/*
 * Base for per-table field rules: subclasses map field names to header names and tables, parse and
 * display filters, and format values. By default every field is sortable and filterable, with
 * default sort "A". The two display methods turn a value or an array of values into cell HTML,
 * using a non-breaking space for empty input.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeEnum;

import java.util.Map;
import java.util.Properties;

public abstract class FieldManager {

    public FieldManager() {
    }

    public abstract String displayText(String p_text, String p_field,
                                Result p_owner, Properties prop);

    public abstract String displayText(String p_text[], String p_field,
                                Result p_owner, Properties prop);

    public abstract String displayProcessable(String p_text, String p_field);

    public String display(String p_text, String p_field,
                                Result p_owner, Properties prop,
                                IMSession is) {

        // A null or "" value becomes "&nbsp;"; any other text is returned unchanged, without
        // escaping.
        return ((p_text == null) || "".equals(p_text)) ? "&nbsp;" : p_text;
    }

    public String display(String p_text[], String p_field,
                                Result p_owner, Properties prop,
                                IMSession is) {

        if(p_text == null) return "&nbsp;";
        String text = "";
        // Skips null elements, prefixes each kept value with "; ", then cuts the leading
        // separator. Example: {"a", null, "b"} builds "; a; b" and returns "a; b". An all-null
        // array returns "&nbsp;", while {""} returns "".
        for(int i = 0; i < p_text.length; i++) {
            if(p_text[i] != null) {
               text += ("; " + p_text[i]);
            }
        }
        
        return ("".equals(text)) ? "&nbsp;" : text.substring(2); 
    }

    public boolean isSortable(String p_field) {
        return true;
    }

    public boolean isFilterable(String p_field) {
        return true;
    }

    public abstract String getHeaderName(String p_field);

    public abstract String displayFilter(String p_text, String p_field);

    public String getDefSort(String p_field) {
        return "A";
    }

    public abstract String[] getTableNames();
    public abstract String getTableName(String p_field);
    public abstract String getTableName();

    public abstract String inputFilter(String in, String name,
                                                Properties save);

    public abstract String processFilter(String in, Map<String, String[]> macros);
    public abstract boolean isInTable(String name, String tname);

    /**
     * True only when IMType resolves the table and column to an enumeration type.
     */
    public static boolean isEnum(String tname, String column) {
        return (IMType.getTypeFor(tname, column) instanceof IMTypeEnum);
    }
}
