package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

public class IMFilterStringPart {
	private boolean m_isStrict=true;
	private boolean m_isNegated=false;
	
	private String m_content;
	
	
	private final IMFilterString m_parent;
	
	public IMFilterStringPart(IMFilterString parent)
	{
		m_parent=parent;
	}
	
	
	

	/** translates a pattern with wildcards/operator escapes to SQL 
	 * @param exactFlag if true, no surrounding % is added to a pattern without wildcards
	 * */
	static public String pattern2SQL(String input,boolean exactFlag)
	{
		StringBuffer ret=new StringBuffer();
		boolean specialFound=false;
		
		int inputlen=input.length();
		for (int pos=0;pos<inputlen;pos++)
		{
			char curr=input.charAt(pos);
			// if this is a backslash, copy the next character literally
			if (curr=='\\')
			{
				pos++;
				if (pos==inputlen)
					break;
				curr=input.charAt(pos);
				// if the next character IS NOT % _ ' \, just copy it itself
				if ( (curr=='%') || (curr=='_') || (curr=='\'') || (curr=='\\') )
				{
					ret.append("\\"+curr);
				} else
					ret.append(curr);
				continue;
			}
		
			if (curr=='*')
			{
				specialFound=true;
				ret.append("%");
			} else
				if (curr=='?')
				{	
					specialFound=true;
					ret.append("_");
				} else
				{
					 if ( (curr=='%') || (curr=='_') || (curr=='\'') || (curr=='\\') )
							ret.append("\\"+curr); 
					 else
						ret.append(curr);
					
				}					
		}
		if ( (!specialFound) && (!exactFlag) )
			return "%"+ret.toString()+"%";
		else
			return ret.toString();
	}
	
	
	public String getSQLClause(String fieldname,boolean backslashMatch)
	{
		if ( (isStrict(false)) && (backslashMatch) )
		{
			// exact match, or match as a backslash-delimited element of the field
			String unpre=fieldname+(isNegated() ? "!" : "")+"='"+Helper.sqlEncode(m_content,false)+"'";
			unpre=unpre+(isNegated() ? " AND" : " OR");
			String unpre_last="concat('%\\\\\\\\', '"+Helper.sqlEncode(m_content,true)+"','\\\\\\\\%')";
			return unpre+" concat('\\\\', "+fieldname+",'\\\\') "+(isNegated() ?  "not " : "" )+"like "+unpre_last;
		}
		String x=Helper.sqlEncode(Helper.replace(m_content,"\\","\\\\"));
		x=pattern2SQL(x,isStrict(false));
		return fieldname+(isNegated() ?  " NOT" : "" )+" LIKE '"+x+"'";
	}
	
	
	public void setContent(String content)
	{
		if (content==null) content="";
		for (int aa=0;aa<2;aa++)
		{
			if (content.startsWith("~"))
			{
				setStrict(false);
				content=content.substring(1);				
			}
			if (content.startsWith("!"))
			{
				setNegated(true);
				content=content.substring(1);				
			}
		}
		m_content=content;
	}
	
	public String getContent(boolean filterbased,boolean userStrictFlag)
	{
		if (filterbased)
			return m_content;
		
		boolean strict=isStrict(!userStrictFlag);
		return ( (strict ? "" : "~" ) + ( isNegated() ?  "!" : "") + m_content );
	}
	
	public void setStrict(boolean newValue)
	{
		m_isStrict=newValue;
	}
	
	public void setNegated(boolean newValue)
	{
		m_isNegated=newValue;
	}
	
	public boolean isStrict(boolean ignoreParent)
	{
		if (ignoreParent)
			return m_isStrict;
		else
			return ( m_isStrict && m_parent.m_isGloballyStrict);
	}
	
	public boolean isNegated()
	{
		return m_isNegated;
	}
	
	
	/** parse a filter String part from a given (parsed) input String
	 * splits the (filter-parsed) String into the last token,m_content
	 * @return remaining String to be fed back into the next parsing iteration
	 * (empty if all input is exhausted)
	 */
	public String parseFilterStringPart(String source) throws IMException 
	{
		String remaining;
		// start values (all relative an entire string pattern!)
		setStrict(true);
		m_isNegated=false;
		m_content=null;

		if ( (source==null) || (source.length()==0) )
			return "";
		
		// get settings from string!
		for (int aa=0;aa<2;aa++)
		{
			if (source.startsWith("~"))
			{
				setStrict(false);
				source=source.substring(1);				
			}
			if (source.startsWith("!"))
			{
				m_isNegated=true;
				source=source.substring(1);				
			}
		}
		
		if (!source.startsWith("\""))
		{
			// just copy up to the next ";"
			int pos=source.indexOf(";");
			// if nothing is found, just take everything and return an empty String
			if (pos<0)
			{
				m_content=source;
				return "";
			}
			// if the delimiter comes first, there is no content; return the rest
			if (pos==0)
				return source.substring(1,source.length());
			
			m_content=source.substring(0,pos);
			return source.substring(pos+1,source.length());									
		}
		// quoted content: find the closing unprotected quotation mark
 		String ungarded=source.substring(1);
 		int pos=Helper.findNextUnProtected(ungarded,'\"');
 		if (pos<0)
 			throw new IMException("error parsing quoted filter String (no closing quotation mark found): "+ungarded);
 		m_content=Helper.unprotect(ungarded.substring(0,pos));
		
 		remaining=ungarded.substring(pos+1);
 		if (remaining.length()>0)
 		{
 			if (!remaining.startsWith(";"))
 				throw new IMException("error parsing quoted filter String (no proper delimitation found): "+remaining);
 			remaining=remaining.substring(1); 			
 		}
 		return remaining;		
	}
	
	public String generateFilterStringPart()
	{
		boolean strict=isStrict(true);
		
		String content=Helper.protect(m_content);
		
		return ( (strict ? "" : "~" ) + ( isNegated() ?  "!" : "") + "\""+content+"\"" );
	}
	
	
	
	
	
	public String getQRClause(String fieldname, boolean onlyWildcardFlag)
	{
		Helper.DEBUG("IMFilterString.getQRClause",Helper.throwable2String(new Throwable()));
	
		String content=m_content;
	
		if (!isStrict(false) || onlyWildcardFlag )
		{
			content="*"+content+"*";
		}
		
		// in case negation is only found one place ...
		if (isNegated()!=m_parent.m_isGloballyNegated)
			content="";		

		
		Helper.DEBUG("IMFilterStringPart.getQRClause","returning ("+fieldname+") ["+content+"]\n");
		return "("+fieldname+") ["+content+"]\n";
	}
	
	public String singleFilter2Regexp(int blocks)
	{
		StringBuffer target=new StringBuffer("^");
		// if we have to skip blocks, find first ^ of this block)
		for (int block=0;block<blocks;block++)
			target.append("[^^]*[[.^.]]");

		String ret="";
		
		boolean hadSpecialChar=false;
		
		for (int pos=0;pos<m_content.length();pos++)
		{
			char c=m_content.charAt(pos);
			switch (c)
			{
				case '*' : ret=ret+"[^^]*";
						   hadSpecialChar=true;
						   break;
				
				case '?' : ret=ret+"[^^]";
						   hadSpecialChar=true;
						   break;
						   
			   default: ret=ret+IMTypePN.rlikeEncode(""+c);	   
			}
		}
		if ( ( isStrict(false) ) ||
			 ( hadSpecialChar ) )
		{
			target.append(ret);
		} else
			target.append("[^^]*"+ret+"[^^]*");
		
		// allow for more PNs afterwards (thru suffix ^...)
		target.append("([[.^.]].*)*$");
		
		return "'"+Helper.replace(target.toString(),"[^^]*[^^]*","[^^]*")+"'";
	}


	
	
}
