/*
 * Describes the columns of the user-folder table: user, folder name and item count. The
 * constructor takes its field codes from TableParams' default fields for the folders page. It
 * pairs the j-th code with the j-th of three fixed titles and type codes, storing one
 * FieldDescriptor per code in m_fieldDescriptors. LITM is typed as an integer column and every
 * other field as character data, all from UsersFolders. A single value is rendered by the IMType
 * found for the field and its getVR value, and the array overload shows only its first value.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.types.IMType;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

/**
 * Stores all field descriptors needed to compose the SQL report.
 *
 */
public class UserFolderFieldManager extends IMFieldManager
{
    String [] m_fid;

    /**
     * Constructs UserFolderFieldManager instance.
     *
     */
    public UserFolderFieldManager()
    {
        super(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), "UsersFolders");
        m_filterMode = 0;

        m_fieldDescriptors = new Hashtable<String,FieldDescriptor>();

        // The codes must come in the order user, folder, count to line up with the titles below,
        // and there may be at most three, or the arrays indexed by j overrun.
        m_fid = TableParams.getDefaultFields("/cases/folders.jsp" , null);
        String []   sTitle  = new String[3];
        String []   sType   = new String[3];

        sTitle[0] = "User ID"; sType[0] = "ui";
        sTitle[1] = "Folder Name"; sType[1] = "LO";
        sTitle[2] = "#Items"; sType[2] = "IS";

        // the rest is common ...
        String  sInTable    = "";
        String  sOutTable   = "";
        String  sWhat       = "";
        String  sParams     = "";
        String  sOpts       = "";
        Set<String> sTables     = new HashSet<String>();
        sTables.add("UsersFolders");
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

    public String getIMDbType(String sField)
    {
        // LITM carries the item counts written by UserFolderResult, so it is typed INT; every
        // other field is CHAR.
        if("LITM".equals(sField)) return "INT";
        return "CHAR";
    }

    public String getTableName(String sField) { return "UsersFolders"; }

    /**
     * @overload IMFieldManager::display(String [])
     */
    public String display(String sValue, String sField, Result r, Properties pConfig, IMSession ss)
    {
        // Null or empty values render as a non-breaking space and never reach the type renderer.
        if(sValue == null || "".equals(sValue)) return "&nbsp;";

        String sNav = "&nbsp;";
        // The renderer is chosen per field from its code and getVR(sField), so formatting lives in
        // the IMType, not here.
        IMType t = IMType.getTypeFor(sField, getVR(sField));
        return t.displayField(sValue, sField, r, pConfig, ss);
    }

    public String display(String [] sValues, String sField, Result r, Properties pConfig, IMSession ss)
    {
        // A null array renders as a non-breaking space; otherwise only the first value goes to the
        // single-value display above.
        if(sValues == null) return "&nbsp;";
        return display(sValues[0], sField, r, pConfig, ss);
    }
}
