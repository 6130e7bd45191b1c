package mellevex.layout.validator;

/**
 * Hides iteration implementation. Two implementations possible: one iterates through DB table result,
 * the other one iterates in memory.
 */
public abstract class IMIterator {
	/**
	 * @return - true if there is nothing to iterate through.
	 */
    public abstract boolean isEmpty();
	/**
	 * iterates through list by 1
	 * @return - false if iterated through all elements.
	 */
	public abstract boolean next();
	/**
	 * retrieves currently iterated value for field specified by colid
	 */
	public abstract String getValue(String colid);
}
