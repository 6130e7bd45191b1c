package mellevex.types.date;

/**
 * A wrapper for searching for one date (StudyDate) 
 * composing it with StudyTime
 */ 

public class IMTypeDATE extends IMTypeDA_TM { 
/**
 * Creates SQL-string segment used in restriction 
 * cause of the SELECT query.
 * For description of <I>allowed characters</I> see the 
 * respective TableDescriptor method.
 *
 * @param fieldId field id or full field identifier in the database, 
 * appropriate for the SQL-clause (e.g S.Patid).
 * @param value the search value possibly having regular expression symbols 
 * (*,? and so on). For the list of allowed mask characters see the 
 * respective TableDescriptor method.
 */

	public String createQRClause(String fieldId, String value )
	{
		return( super.createQRClause("0008,0020_0008,0030",value)); 
	}
}
