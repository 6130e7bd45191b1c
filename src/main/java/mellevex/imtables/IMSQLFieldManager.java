package mellevex.imtables;

/** class description for IMSQLFieldManager
 * This field manager inherits from IMFieldManager and restricts the fields
 * to the given table(s).
 */

  public class IMSQLFieldManager extends IMFieldManager
  {
  	
    /** create a new field manager.
     *  This field manager implies a single-table restriction.
     *	@param sFieldsTbl field description table
     *	@param sTypesTbl type description table
     *  @param sTableName a source table name
     */
    public IMSQLFieldManager(String sFieldsTbl,String sTypesTbl,String sTableName)
    {
    	super(sFieldsTbl,sTypesTbl,sTableName);
    }
    
    /**
     * create a new field manager.
     *  This field manager implies a multi-table restriction;
     *
     *	@param sFieldsTbl field description table
     *	@param sTypesTbl type description table
     *  @param sTableNames the source table names
     */
    public IMSQLFieldManager(String sFieldsTbl,String sTypesTbl,String [] sTableNames)
    {
    	super(sFieldsTbl,sTypesTbl,sTableNames);
    }
    
  }
