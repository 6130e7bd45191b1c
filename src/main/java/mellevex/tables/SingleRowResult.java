/*
 * Wraps one row that has already been fetched, held as multi-valued properties, as a Result that
 * counts one row and needs no generation step. Field lookups read straight from those properties.
 * Static helpers sort arrays of such rows by string field values, applying several sort keys from
 * last to first.
 */
package mellevex.tables;

import mellevex.util.IMMultiValProperties;

public class SingleRowResult extends Result {

	public SingleRowResult( Result result, IMMultiValProperties rowProps, long rowNum, String[] idFields ) {
		super( result.m_fieldManager, result.m_tableParams, result.m_requiredFields );
		m_idFields = idFields;
		m_rowProps = rowProps;
		// The record source comes from the parent result, so this row reports the same source.
		setRecordSource( result.getRecordSource() );
		m_rowNum = rowNum;
	}

	public int countAll() {
		return 1;
	}

	protected boolean generateResult() {
		return true;
	}

	protected String getFieldValue( String field, String def ) {
		return m_rowProps.getProperty( field, def );
	}

	protected String[] getFieldValues( String field ) {
		return m_rowProps.getPropertyArray( field );
	}

	protected boolean nextRow() {
		// A single row is never stepped through, so any attempt to iterate fails at once.
		throw new RuntimeException( "The method \"nextRow\" must not be called for a SingleRowResult." );
	}

	private static void check( SingleRowResult[] rows, String field, int i, int j, boolean asc ) {
		String vi = rows[i].getFieldValue( field, "" );
		String vj = rows[j].getFieldValue( field, "" );
		if ( vi.equals( vj ) ) return;
		// This swaps only on a strict inversion, so equal values keep their order and each pass
		// stays stable.
		if ( ( vi.compareTo( vj ) > 0 ) == asc ) {
			SingleRowResult tmp = rows[i];
			rows[i] = rows[j];
			rows[j] = tmp;
		}
	}

	public static void sort( SingleRowResult[] rows, String sort ) {
		// A key such as "a_name" sorts ascending by name, and any other two-character prefix sorts
		// descending; a key shorter than two characters throws.
		boolean asc = sort.startsWith( "a_" );
		String field = sort.substring( 2 );
		for ( int i=0; i<rows.length; i++ ) {
			for ( int j=rows.length-1; j>i; j-- ) {
				check( rows, field, j-1, j, asc );
			}
		}
	}

	public static void sort( SingleRowResult[] rows, String[] sorts ) {
		if ( sorts==null ) return;
		// Keys run last to first, so the stable passes leave the first key dominant.
		for ( int i=sorts.length-1; i>-1; i-- ) {
			sort( rows, sorts[i] );
		}
	}

	public String[] getIDFields() {
		return m_idFields;
	}

	IMMultiValProperties m_rowProps;
	private String[] m_idFields;
}
