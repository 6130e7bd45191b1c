package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

import java.util.Properties;

/** Extending mellevex.tables.SQLResult by limit support.
  *	Also additional filter mechanism to filter for local resource may be included
  * A limit greater 0 enables the limit clause to be used.
  * If a local resource is specified, generateResult checks whether
  * this is the local resource, before it passes the generate result call to super
  *	*/
public class LimitedSQLResult extends SQLResult implements Limited
{
	int	m_limit;

	/** Create a result object from the table descriptor.
	  */
	public	LimitedSQLResult(TableDescriptor desc, int limit)
	{
		super(desc);
		m_limit = limit;
	}

	public LimitedSQLResult(FieldManager fieldmgr, TableParams param, String []values, int limit)
	{
		super(fieldmgr, param, values);
		m_limit = limit;
	}


	/** Add limit clause.
	  */
	protected String createLimitClause()
	{ 
		return (m_limit > 0)?(" LIMIT " + m_limit):""; } 

	protected boolean isQueried()
	{ 
		DotcomConfig dcc = IMEnv.getDotcomConfig();
		if (dcc == null) { return true; }
		String selfID = dcc.getSelfId();
		if (selfID == null) { return true; }
		Properties filters = m_tableParams.getFilters();
		if (filters == null) { return true; }
		String rsrc = filters.getProperty("RSRC");
		if (rsrc == null) { return true; }
		IMFieldManager fieldman = (IMFieldManager)m_fieldManager;
		return (fieldman.isMatching("RSRC", rsrc, selfID, false));
	}

	/** If the limit is used it is of interest whether the summarized
	  *	number of results exceeds the limit.
	  */
	public boolean isComplete()
	{
		return (m_limit < 1)||(m_numOfResult <= m_limit);
	}

	/** Return the limit.
	  *	*/
	public int getLimit()
	{ 
		return m_limit; 
	}

	/** If this does not match a local resource there will be no result generated.
	  * Otherwise go to super class and generate result.
	  */
	protected boolean generateResult()
	{
		if (!isQueried()) return true;
		return super.generateResult();
	}

	/** Return self iD for $RSRC.
	  */
	protected String getFieldValue(String name, String def)
	{
		if ("RSRC".equals(name))
		{
			DotcomConfig dcc = IMEnv.getDotcomConfig();
			if (dcc == null) return def;
			String selfID = dcc.getSelfId();
			if (selfID == null) return def;
			else return selfID;
		}
		return super.getFieldValue(name, def);
	}

	/** No post limit is used.
	  */
	public boolean isPostLimit()
	{
		return false;
	}
}
