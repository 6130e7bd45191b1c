/*
 * Splits a string on one delimiter character and, unlike StringTokenizer, keeps empty tokens:
 * "a,,b" gives "a", "", "b", and "a," ends with "". A null source has no tokens, while an empty
 * one yields a single "".
 */
package mellevex.util;

/**
 * IMStringTokenizer
 * 
 */
public class IMStringTokenizer
{
	private String m_source;
	private char m_delimiter;
	private int pos = 0;
	private boolean hasMoreTokens;
	
	public IMStringTokenizer(String source, char delimiter)
	{
		m_source = source;
		m_delimiter = delimiter;
		hasMoreTokens = ( m_source != null );
	}
	
	public boolean hasMoreTokens()
	{
		return hasMoreTokens;
	}
	
	public String nextToken()
	{
		if ( !hasMoreTokens )
			throw new RuntimeException("IMStringTokenizer.nextToken(): no more tokens!!!");
		
		StringBuffer res = new StringBuffer( m_source.length() );
		while ( pos < m_source.length() && m_source.charAt(pos) != m_delimiter )
		{
			res.append( m_source.charAt(pos) );
			pos++;
		}
		// Reaching the end of the string without a delimiter marks this as the last token.
		if ( pos != m_source.length() )
			pos++;
		else
			hasMoreTokens = false;
		
		return res.toString();
	}
}
