package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.MergeResult;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

/** the IMed 'MergedResult', which represents a sum of several results */
public class IMMergeResult extends MergeResult
{

	int m_sortDepth = -1;

	int[] m_sortType = null;

	String[] m_sortField = null;

	boolean[] m_isDescending = null;

	IMResultComparator m_comparator;

	/**
	 * Merges together results of various content Although content may vary, the
	 * result type, field descriptions, sort and filter specifications as well
	 * as data source must be identical
	 * 
	 * @param r
	 *            the array of all results from which data must be extracted
	 *            during merge
	 * @param fmgr
	 *            the field manager which is used to create all results. Only
	 *            results created with such Field Manager can be merged
	 *            together.
	 * @param tblParams
	 *            provides access to important parameters used in creating the
	 *            several result (filter, sort, etc...).
	 * @param fid
	 *            an array representing the sorting order for the merged result
	 *            the default order is always the order of appearance of the
	 *            Result[] above.
	 */
	public IMMergeResult(Result[] r, FieldManager fmgr, TableParams tblParams,
			String[] fid)
	{
		super(r, fmgr, tblParams, fid);
	}

	/**
	 * compare method for sorting.
	 */
	protected int compare(Result r1, Result r2)
	{
		int result;
		DEBUG("compare");
		if (r1 == null)
		{
			DEBUG("r1 is NULL");
		}
		if (r2 == null)
		{
			DEBUG("r2 is NULL");
		}
		if (m_comparator == null)
		{
			DEBUG("comparator is NULL");
		}
		result = m_comparator.compare(r1, r2);
		DEBUG(m_comparator.getDebug());
		return result;
	}

	/*
	 * creates the comparator from the sort specification of the table
	 * parameters
	 */
	protected void initMerge()
	{

		DEBUG("initMerge()");
		String[] sfid = m_tableParams.getSort();
		IMFieldManager ff = (IMFieldManager) this.m_fieldManager;
		m_comparator = new IMResultComparator(sfid, ff);
		DEBUG("END initMerge");
	}

	protected String getFieldValue(String fid, String key)
	{
		return super.getFieldValue(fid, key);
	}

	protected String[] getFieldValues(String fid)
	{
		return super.getFieldValues(fid);
	}

}
;
// end of class definition IMMergeResult
