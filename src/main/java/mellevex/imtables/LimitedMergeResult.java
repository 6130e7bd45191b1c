package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

/** This class restricts the merge result by full already merged results.
  *	This means that first of all underlying results are restricted by the limit.
  *	Within the merging process the result restricts itself to the lexicographical 
  *	minimum of the valid results.
  *	Note that this means that this class does not use the default result restriction.
  *	*/
public class LimitedMergeResult extends IMMergeResult implements Limited 
{
    /** Create a merge result from the underlying results.
      */
    public LimitedMergeResult(Result []results, FieldManager fieldman, TableParams param, String [] sort)
    {
		super(results, fieldman, param, sort);
    }

	/** Returns false if any limited underlying result is not complete.
	  * If no such result was found regard this object as complete.
	  *	*/
	public boolean isComplete()
	{
		if (m_results == null)
		{
	 		DEBUG("LimitedMergeResult::isComplete() results array is null -> true");
			return true;
		}
		for (int ndx = 0; ndx < m_results.length; ndx++)
		{
			if (m_results[ndx] != null)
			{
	 			DEBUG("LimitedMergeResult::isComplete() Checking result #" +ndx +" "+m_results[ndx].getClass().getName());
				if (m_results[ndx] instanceof Limited)
				{
					if (!((Limited)m_results[ndx]).isComplete())
						return false;
				} 
			}
		}
 		DEBUG("LimitedMergeResult::isComplete() returns true");
		return true;
	}

	/** I cant support a limit greater 0, because I use the lexicographical minimum
	  *	*/
	public int getLimit()
	{
		return -1;
	}

	/** Returns the minimum
	  * Do not use the default mechanism as with last value the last one is returned
	  */
	protected int getMinIndex()	
	{ 
		DEBUG("getMinIndex()");

		int ndx = -1;
		for (int i = 0; i < m_results.length; i++)
		{
			DEBUG("validResult["+i+"] = "+m_validResults[i]);
			if (m_validResults[i])	
			{
				ndx = i;
				break;
			}

			if (m_results[i] instanceof Limited)
			{
				if (!((Limited)m_results[i]).isComplete())
				{
					DEBUG("Non complete result ("+i+") has been fully processed: stop");
					return -1;
				}
			}
		}
		DEBUG("ndx: "+ndx);

		if (ndx == -1 || ndx+1 == m_results.length)
		{
			DEBUG("END getMinIndex (middle)"+ndx);
			return ndx;
		}

		for (int i = ndx+1; i < m_results.length; i++)
		{
			DEBUG("compare "+ndx+" <==> "+i+" ("+m_validResults[i]+")");
			if ((m_validResults [i])&&
				 (0 < compare(m_results[ndx], m_results[i])) &&
				 !isEqual(m_results[ndx], m_results[i])) ndx = i;
		}
		DEBUG("END getMinIndex "+ndx);
		return ndx;
	}

	/** No post limit is used.
	  */
	public boolean isPostLimit()
	{
		return false;
	}
}
