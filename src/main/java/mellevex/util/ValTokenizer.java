/*
 * Splits a string on a single delimiter character and keeps the empty tokens between adjacent
 * delimiters, unless nextValidToken is used to skip them.
 */
package mellevex.util;

// Special-case StringTokenizer for MelleVex values
public class ValTokenizer
{
	String valueString;
	String delim;
	int current;

	public ValTokenizer(String value)
	{
		init(value, ' ', true);
	}

	public ValTokenizer(String value, char delim)
	{
		init(value, delim, true);
	}

	public ValTokenizer(String value, char delim, boolean leading)
	{
		init(value, delim, leading);
	}

	/**
	 * With leading set, one leading delimiter is dropped and a trailing one is added only if
	 * missing; otherwise a delimiter is always appended. Either way the last token ends in a
	 * delimiter.
	 */
	private void init(String value, char delim, boolean leading)
	{
		this.delim = String.valueOf(delim);
		if(leading)
		{
		 if(value.startsWith(this.delim))
			{
				value = value.substring(1);
			}
			if(!value.endsWith(this.delim))
			{
				value += this.delim;
			}
			valueString = value;
		}
		else
		{
			valueString = value + this.delim;
		}
		current = 0;
	}

	/**
	 * Also caches the next delimiter position in current, so it must be called before each
	 * nextToken.
	 */
	public boolean hasMoreTokens()
	{
		current = valueString.indexOf(delim);
		if(current == -1)
		{
			return false;
		}
		return true;
	}

	public String nextToken()
	{
		String token = valueString.substring(0, current);
		valueString = valueString.substring(current + 1);
		return token;
	}

	/**
	 * Skips empty tokens: for "a  b" split on a space it yields "a", then "b", then null.
	 */
	public String nextValidToken()
	{
		String token = null;
		while(hasMoreTokens())
		{
			String next = nextToken();
			if(next.length() > 0)
			{
				token = next;
				break;
			}
		}

		return token;
	}
}
