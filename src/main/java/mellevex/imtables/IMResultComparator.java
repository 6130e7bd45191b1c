package mellevex.imtables;

import mellevex.tables.Result;

import java.util.Comparator;

/* IMResultComparator */
/**
 * class IMResultComparator
 * this class is an extension of IMComparator that only does the work for Result instances.
 * 
 * @method int compare(Result o1, Result o2) : Comparator implementation
 */
public class IMResultComparator extends IMComparator implements Comparator<Result>
{

	/** constructor */
	public IMResultComparator(String[] sortSpec, IMFieldManager fm)
	{
		super(sortSpec, fm, null);
	}

	/*
	 * Comparing two Result objects
	 */
	public int compare(Result o1, Result o2)
	{
		return compareResults(o1, o2);
	}
}
