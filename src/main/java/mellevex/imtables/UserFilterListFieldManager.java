/*
 * Describes the two columns of the per-user filter-list table, user ID and filter name, for the
 * shared field-manager code. The constructor builds one FieldDescriptor per code in m_fid, pairing
 * each code with the title and type code at the same index, and stores it in m_fieldDescriptors
 * keyed by that code. Every descriptor shares the same table set and the default "64". getFields
 * hands out the codes in column order, and the array display overload passes only the first value
 * on to the single-value display.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

/**
 * Stores all field descriptors needed to compose the SQL report.
 *
 */
public class UserFilterListFieldManager extends IMFieldManager
{
    /**
     * Field codes in column order; index j here matches index j in the title and type arrays built
     * in the constructor.
     */
    String [] m_fid;

    /**
     * Constructs UserFilterListFieldManager instance.
     *
     */
    public UserFilterListFieldManager()
    {
        super(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), new String[]{"UserFilterLists"});
        m_filterMode = 0;

        m_fieldDescriptors = new Hashtable<String,FieldDescriptor>();

        // COLNUM is a static field, so it already holds 2 when the constructor runs, even though
        // it is declared at the bottom of the class.
        m_fid = new String[COLNUM];
        String []   sTitle  = new String[COLNUM];
        String []   sType   = new String[COLNUM];

        m_fid[0] = "LUSR"; sTitle[0] = "User ID"; sType[0] = "ui";
        m_fid[1] = "LLST"; sTitle[1] = "Filter Name"; sType[1] = "LO";

        // the rest is common ...
        String  sInTable    = "";
        String  sOutTable   = "";
        String  sWhat       = "";
        String  sParams     = "";
        String  sOpts       = "";
        Set<String> sTables     = new HashSet<String>(); sTables.add("UserFilterLists");
        String  sDefault    = "64";
        int     iOrder      = 0;

        // now: put the properties into the objects and store the objects in the hashtable
        for(int j = 0; j < m_fid.length; j++)
        {
            FieldDescriptor f = new FieldDescriptor( sInTable, sOutTable, sTitle[j],
                                    sType[j], sWhat, sParams, sOpts, sTables, sDefault,
                                    iOrder );
            m_fieldDescriptors.put(m_fid[j], f);
        }
    }

    /**
     * Returns array of all field codes as noted in FieldDescriptor.m_fid
     *
     */
    public String [] getFields() { return m_fid; }

    /**
     * Builds a throwaway manager just to read its codes; the session argument is not used.
     */
    public static String [] getFields(IMSession ss) { return (new UserFilterListFieldManager().getFields()); }

    public String getIMDbType(String sField) { return "CHAR"; }

    public String getTableName(String sField) { return "UserFilterLists"; }

    /**
     * @overload IMFieldManager::display(String [])
     */
    public String display(String [] sValues, String sField, Result r, Properties pConfig, IMSession ss)
    {
        // A null array renders as a non-breaking space; otherwise only the first value is shown.
        if(sValues == null) return "&nbsp;";
        return display(sValues[0], sField, r, pConfig, ss);
    }

    public boolean isSortable(String sField) { return true; }

    /**
     * LITM is not among this manager's codes, so every field it defines is reported filterable.
     */
    public boolean isFilterable(String sField) { return !( ("LITM".equals(sField))); }

    private static int COLNUM = 2;
}
