package mellevex.imtables;

import java.util.Comparator;

/* IMComparator */
/**
 * class IMArrayComparator
 * this class is an extension of IMComparator that does the work for String[] comparisons
 * 
 * @method int compare(String[] o1, String[] o2) : Comparator implementation
 */
public class IMArrayComparator extends IMComparator implements Comparator<String[]>
{

	/** constructor */
	public IMArrayComparator(String[] sortSpec, IMFieldManager fm, String[] fields)
	{
		super(sortSpec, fm, fields);
	}

	/*
	 * method (int) compare(String[] o1, String[] o2) compares two String arrays
	 * according to the order specified by the sortSpec
	 * 
	 * Comparing arrays avoids the need to create heavy Result instances with
	 * only one or two fields
	 */
	public int compare(String[] o1, String[] o2)
	{
		return compareFieldArrays(o1, o2);
	}
}
