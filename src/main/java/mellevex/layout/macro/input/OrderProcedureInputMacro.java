/*
 * Offers procedure selection for an order. Depending on the order's status, it delegates either to
 * the inherited limited list or to a popup selector built in checkProperties, which therefore has
 * to run before getHtml. When no language is given, the list is filtered by a subquery that keeps
 * procedures linked through the device tables to the current reference ID.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;

/**
 * Specific implementation of NatLimitedFIDInputMacro for the procedure-
 * selection.
 */
public class OrderProcedureInputMacro extends NatLimitedFIDInputMacro
{
    private PopupIDSelectorInputMacro m_popupMacro;

    public OrderProcedureInputMacro(LayoutPart parent)
    {
        super(parent);

        m_sRefreshOperation = "ProcedureChanged";
    }
    
    
    /* (non-Javadoc)
     * @see mellevex.layout.macro.Macro#checkProperties()
     */
    public void checkProperties() throws IMException
    {
        super.checkProperties();
        try
        {
            // The popup reuses this macro's parent and properties; a construction failure is only
            // written to the debug log.
            m_popupMacro = new PopupIDSelectorInputMacro(m_parent, properties);
        } catch (IMException e)
        {
            Helper.DEBUG("OrderProcedureInputMacro constructor", Helper
                            .toString(e));
        }
    }
    
    /* (non-Javadoc)
     * @see mellevex.layout.macro.input.InputMacro#getHtml(java.lang.String, java.lang.String, mellevex.layout.datasource.LayoutDataSource, java.lang.String)
     */
    public String getHtml(String indent, String mode, LayoutDataSource data,
            String path)
    {
        // the popup selector is used for an empty status and the statuses
        // -80 and -35
        String curStatus = getValue(IMEnv.getEnv("SCHEDULERORDERTBL"), "0ZST",
                data);
        // A null status counts like an empty one; for instance, status 10 uses the inherited list
        // while -80 uses the popup.
        if (    curStatus != null
            &&  !"".equals(curStatus) 
            &&  !"-80".equals(curStatus)
            &&  !"-35".equals(curStatus))
        {
            return super.getHtml(indent, mode, data, path); 
        } else 
        {
            return m_popupMacro.getHtml(indent, mode, data, path);
        }
    }

    /* (non-Javadoc)
     * @see mellevex.layout.macro.input.NatLimitedFIDInputMacro#getWhereClause(java.lang.String, mellevex.layout.datasource.DBLayoutDataSource)
     */
    protected String getWhereClause(String curLanguage, DBLayoutDataSource data)
    {
        // With a language, the inherited clause is used unchanged.
        if ( curLanguage != null)
            return super.getWhereClause( curLanguage, data);
        else
        {
            String referenceID = data.getValue(m_sreferenceIDField);
            // double the quotes so the value cannot end the SQL literal
            if (referenceID != null)
                referenceID = referenceID.replace("'", "''");
            // The reference value comes from the data source field, while its database column name
            // comes from the field manager.
            String referenceIDName = 
                IMBaseFieldManager.staticGetDbName(m_sreferenceIDField);

            // build the query 
            String whrCls = "where " + m_sDispIDDbName + 
                            " in ( "+
                               "select " + m_sDispIDDbName + " from "+
                               IMEnv.getEnv("SCHEDULERDEVICETBL") + 
                               " natural left join " +
                               IMEnv.getEnv("SCHEDULERDEVPROCTBL") + 
                               " natural left join " +
                               IMEnv.getEnv("SCHEDULERPROCEDURETBL") +
                               " where " +
                               referenceIDName + "='" +  referenceID + "'"
                            + " )";
            return whrCls; 
            }
    }
}
