package mellevex.tables;

/** Merges results of multiple other Results into a collated view of the data.
 * The input data MUST be sorted according to the sorting criteria.
 * The merged result can be added to the table by adding it as if it was 
 * a regular Result.
 */
abstract public class MergeResult extends Result {
	/** Array to hold the input result sets */
	protected Result[] m_results;
	/** This array holds false for any result set that are invalid */
	protected boolean[] m_validResults;
	/** Index of the Result set we are currently on */
	protected int m_activeIndex;
	/** Holds the names of the fields that distinguishes a unique row */
	String[] m_uniqueFields;

	/** Initializes the MergeResult object.
	 * @param results the results to merge 
	 * @param fm the field manager
	 * @param tp the table params
	 * @param ids the names of the fields that make up the unique ids of the table
	 *        (these are used to determine duplications)
	 */
	public MergeResult(Result[] results, FieldManager fm, TableParams tp, 
				String[] ids) {
		super(fm, tp, null);
		this.m_results = results;
		this.m_validResults = new boolean[this.m_results.length];
		this.m_activeIndex = -1;
		this.m_uniqueFields = ids;
	}

	/** Return the number of records this result set has */
	public int countAll() {
		int sum = 0;
		if (m_results != null) {
			for (int i = 0; i < this.m_results.length; i++) {
				sum += this.m_results[i].countAll();
			}
		}
		return sum;
	}

	/** Initializes the merge */
	protected boolean generateResult() {
		DEBUG("generateResult()");
		this.m_activeIndex = -1;
		for(int i = 0; i <  m_results.length; i++) {
			DEBUG(""+i+". length: " + m_results[i].countAll());
			try {
				this.m_validResults[i] = m_results[i].next();
			} catch (RuntimeException exc) {
				DEBUG("Exception: \n\n" + m_results[i].getDebug());
				throw exc;
			}
		}
		DEBUG("Before initMerge");
		initMerge();
		DEBUG("END generateResult");
		return true;
	}

	/** Compare two rows, return 0 if the rows are equal,
	 * a number less than 0 if r1 comes before r2 and a number greater than 0
	 * if r2 comes before r1 
	 * @param r1 the first row to compare against
	 * @param r2 the second row to compare against
	 * @return 0 if same, < 0 if r1 comes first, > 0 if r2 comes first */
	abstract protected int compare(Result r1, Result r2);
	
	/** Called when the the function is initializing and 
	 * after the first Result values are populated with values.
	 * called only once */
	abstract protected void initMerge();
	
	/** Returns the index of the Result that needs to be read from next */
	protected int getMinIndex() {
		DEBUG("getMinIndex()");
		int ndx = -1;
		for(int i = 0; i < m_results.length; i++) {
			DEBUG("validResult[" + i + "] = " + m_validResults[i]);
			if(m_validResults[i]) {
				ndx = i;
				break;
			}
		}
		DEBUG("ndx: " + ndx);
		if(ndx == -1 || ndx+1 == m_results.length) {
			DEBUG("END getMinIndex (middle)"+ndx);
			return ndx;	//happen if the last is the min or if none of the elements is
						// valid
		}
		for(int i = ndx + 1; i < m_results.length; i++) {
			DEBUG("compare " + ndx + " <==> " + i + " (" + m_validResults[i] + ")");
			if(m_validResults[i] && 0 < compare(m_results[ndx], m_results[i])
					&& !isEqual(m_results[ndx], m_results[i])) {
				ndx = i;
			}
		}
		DEBUG("END getMinIndex " + ndx);
		return ndx;
	} // end getMinIndex

	/** Returns true if the two rows are considered equal.
	 * Equality is determined by comparing the values with the m_uniqueFields
	 * @param r1 the row to compare
	 * @param r2 the row to compare
	 * @return true if equal */
	protected boolean isEqual(Result r1, Result r2) {
		DEBUG("isEqual()");
		if(m_uniqueFields == null) return false;
		for(int i = 0; i < m_uniqueFields.length; i++) {
			String val1 = r1.getValue(m_uniqueFields[i]);
			String val2 = r2.getValue(m_uniqueFields[i]);
			if(val1 != null) val1 = val1.trim();
			if(val2 != null) val2 = val2.trim();
			DEBUG("isEqual(" + m_uniqueFields[i] + ") [" + val1 + "] <==> [" + val2 + "]");
			if(val1 == null && val2 == null) continue;	// if they are both null => equal
			if(val1 == null || val2 == null) return false; // if one of them is null => not equal
			if(!val1.equals(val2)) {
				DEBUG("isEqual returns false");
				return false; // if they are not equal
			}
		}
		DEBUG("isEqual returns true");
		return true;
	}

	/** Advances the active Result and any later Result holding an equal row */
	private void readNext() {
		DEBUG("readNext(activeIndex: " + m_activeIndex + ")");
		Result r = m_results[m_activeIndex];
		for(int i = m_activeIndex + 1; i < m_results.length; i++) {
			DEBUG("validResult[" + i + "] = " + m_validResults[i]);
			if(m_validResults[i] && isEqual(r, m_results[i])) {
				m_validResults[i] = m_results[i].next();
				DEBUG("next[" + i + "] = " + m_validResults[i]);
			}
		}
		m_validResults[m_activeIndex] = r.next();
		DEBUG("next[" + m_activeIndex + "] = " + m_validResults[m_activeIndex]);
		DEBUG("END readNext");
	}

	/** Advances to the next row, returns true if there is another row */
	protected boolean nextRow() {
		DEBUG("nextRow()");
		if(m_activeIndex != -1) readNext();
		m_activeIndex = getMinIndex();
		DEBUG("END nextRow " + m_activeIndex);
		return m_activeIndex != -1;
	}

	/** return the current result we point to. It will be used to interrogate an item */
	public Result getCurrentResult() {
		DEBUG("getCurrentResult() " + m_activeIndex);
		if(m_activeIndex == -1) return null;	//invalid index
		return m_results[m_activeIndex];
	}

	/*****************************************************
	 * The following methods are stubs that pass the call
	 * to the current result.
	 *****************************************************/
	/** Pass the field to the current result, override this if
	 * other behaviour is required */
	protected String getFieldValue(String fieldName, String defVal) {
		return m_results[m_activeIndex].getFieldValue(fieldName, defVal);
	}
	
	/** Pass the field to the current result */
	protected String[] getFieldValues(String fieldName) {
		return m_results[m_activeIndex].getFieldValues(fieldName);
	}
	
} //Closing class MergeResult
