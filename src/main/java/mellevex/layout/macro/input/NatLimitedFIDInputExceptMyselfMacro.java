package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;

/**
 * An Macro displaying an selectable entries out of: foreign table restricted by
 * the natural join with two other table(s).
 * NatLimitedFIDInputMacro + additional property:
 * <li>myselfcolid: which entry should be excluded from foreign table.
 * <li>no multiple match processing is implemented!
 */
public class NatLimitedFIDInputExceptMyselfMacro extends NatLimitedFIDInputMacro
{
    /**
     * property name - id Collid of the own entry which should be excluded
     * from the select entries.
     */
    private static final String MYSELFIDFIELD = "myselfcolid";

    private String m_myselfIDField;    
    
    
    public NatLimitedFIDInputExceptMyselfMacro(LayoutPart parent)
    {
        super(parent);
    }
    
    
    public void checkProperties() throws IMException
    {
        super.checkProperties();
        
        String id = getID();        
        String instStr = (id == null ? "" : " " + id);
        
        m_myselfIDField = getProperty(MYSELFIDFIELD);
        if (m_myselfIDField == null)
        {
            throw new IMException("Required property \"" + MYSELFIDFIELD
                            + "\" missing in " + getClass().getName() + " "
                            + instStr + "!");
        }
    }

    protected String getWhereClause(String curLanguage, DBLayoutDataSource data)
    {
        String whrCls = super.getWhereClause(curLanguage, data);
        
        if ( whrCls != null)
        {
            String myselfID = data.getValue(m_myselfIDField);
            // double the quotes so the value cannot end the SQL literal
            if (myselfID != null)
                myselfID = myselfID.replace("'", "''");
            whrCls +=   " AND " + IMBaseFieldManager.staticGetDbName(m_myselfIDField)
                        + " != '" + myselfID + "'";
        }
        return whrCls;
    }
}
