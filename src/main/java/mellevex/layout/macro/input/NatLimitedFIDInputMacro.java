package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;

/**
 * An Macro displaying an selectable entries out of: foreign table restricted by
 * the natural join with two other table(s).
 * ForeignIDInputMacro + additional properties:
 * <li>jointables: the tables needed to be natural joined for the select.
 * <li>referencecolid: the colid of a field in one join table for restricting
 * the join entries (the value is match by "ID" in the join entries)
 * <li>no multiple match processing is implemented!
 */
public class NatLimitedFIDInputMacro extends ForeignIDInputMacro
{
    /**
     * property name - list of tables for a natural join restircted to ";" as
     * separator.
     */
    private static final String JOINTABLES = "jointables";
    
    /**
     * property name - the colid of the reference field in the join tables
     */
    private static final String REFIDFIELD = "referencecolid";

    protected String[] m_joinTables;

    protected String m_sreferenceIDField;    
    
    
    public NatLimitedFIDInputMacro(LayoutPart parent)
    {
        super(parent);
    }
    
    
    public void checkProperties() throws IMException
    {
        super.checkProperties();
        
        String id = getID();        
        String instStr = (id == null ? "" : " " + id);
        
        m_sreferenceIDField = getProperty(REFIDFIELD);
        if (m_sreferenceIDField == null)
        {
            throw new IMException("Required property \"" + REFIDFIELD
                            + "\" missing in " + getClass().getName() + " "
                            + instStr + "!");
        }
        
        String joinTables = getProperty(JOINTABLES);

        if (joinTables == null)
        {
            throw new IMException("Required property \"" + JOINTABLES
                            + "\" missing in " + getClass().getName() + " "
                            + instStr + "!");
        }
        
        m_joinTables = joinTables.split(";");
    }
    
    
    protected String getFromClause()
    {
        StringBuffer ret = new StringBuffer(m_joinTables[0]);
        for (int i = 1; i < m_joinTables.length; i++)
        {
            ret.append(" natural join " + m_joinTables[i]);
        }
        return ret.toString();
    }

    protected String getWhereClause(String curLanguage, DBLayoutDataSource data)
    {
        if ( curLanguage != null)
            return super.getWhereClause( curLanguage, data);
        else
        {
            String referenceID = data.getValue(m_sreferenceIDField);
            // double the quotes so the value cannot end the SQL literal
            if (referenceID != null)
                referenceID = referenceID.replace("'", "''");
            String referenceIDName = 
                IMBaseFieldManager.staticGetDbName(m_sreferenceIDField);

            // build the query 
            return "where " + referenceIDName + "='" + referenceID + "'";
        }
    }
}
