package mellevex.util;

import mellevex.imsession.IMSession;

/**
* JavaScript helper
*/

public class JSHelper
{

	/**
	 * protects a text for usage in JavaScript
	 * @return protected text
	 */
	public static String protect(String text)
	{
		return Helper.replace(Helper.replace(Helper.replace(text,"\\","\\\\"),"\"","\\\""),"'","`");
	}

	/**
	 * return JavaScript image path from file name
	 * (use bi widths and heights)
	 */
	public static String getJsImage(IMSession session, String fileName, String altAndTitle)
	{
		return getJsImage(session,fileName,0,0,altAndTitle);
	}
	
	/**
	 * return JavaScript image path from file name
	 */
	public static String getJsImage(IMSession session, String fileName, int bi_width, int bi_height, String altAndTitle)
	{
		return Button.getJsImage2(session, fileName,bi_width,bi_height," alt=\\\""+altAndTitle+"\\\" title=\\\""+altAndTitle+"\\\"");
	}
	
	/**
	 * get JavaScript image link
	 * (use bi widths and heights)
	 */
	public static String getJsImageLink(IMSession session, String jsFunction, String fileName, String altAndTitle)
	{
		return getJsImageLink(session,jsFunction,fileName,0,0,altAndTitle);
	}
	
	/**
	 * get JavaScript image link
	 */
	public static String getJsImageLink(IMSession session, String jsFunction, String fileName, int bi_width, int bi_height, String altText)
	{
		StringBuffer result = new StringBuffer();
		
		result.append("<a href=\""+"JavaScript:"+jsFunction+"\">");
		result.append(getJsImage(session,fileName,bi_width,bi_height,altText));
		result.append("</a>");
		
		return result.toString();			
	}

	/**
	 * return JavaScript button
	 * (use bi widths and heights + alt/title)
	 */
	public static String getJsButton(IMSession session, String jsFunction, String altAndTitle)
	{
		return getJsButton(session, jsFunction, 0, 0, altAndTitle);
	}

	/**
	 * return JavaScript button
	 * (use alt/title)
	 */
	public static String getJsButton(IMSession session, String jsFunction, int bi_width, int bi_height, String altAndTitle)
	{
		return getJsButton(session, jsFunction, bi_width, bi_height, altAndTitle, altAndTitle);
	}

	/**
	 * return JavaScript button
	 */
	public static String getJsButton(IMSession session, String jsFunction, int bi_width, int bi_height, String altText, String fineHintText)
	{
		if ( session.isLynx() )
			return jsFunction;
		else
			return "<script language=\"JavaScript\">"+
						"getButton(\""+jsFunction+"\", "+bi_width+", "+bi_height+", "+
						"\" alt=\\\""+protect(altText)+"\\\" title=\\\""+protect(altText)+"\\\""+
						(fineHintText != null ? " onMouseOver=\\\"ws('" + protect(fineHintText) + "'); return true;\\\"" : "")+"\");"+
						"</script>";
	}

	/**
	 * return JavaScript button link
	 * (use bi widths and heights + alt/title)
	 */
	public static String getJsButtonLink(IMSession session, String jsFunction, String imName, int bi_width, int bi_height, String altAndTitle)
	{
		return getJsButtonLink(session, jsFunction, imName, bi_width, bi_height, altAndTitle, altAndTitle);
	}
	
	/**
	 * return JavaScript button link
	 */
	public static String getJsButtonLink(IMSession session, String jsFunction, String imName, int bi_width, int bi_height, String altText, String fineHintText)
	{
		return getJsButtonSLink(session, "JavaScript:"+jsFunction, imName, bi_width, bi_height, altText, fineHintText);
	}
	
	/**
	 * return JavaScript button link
	 * (use bi widths and heights + alt/title)
	 */
	public static String getJsButtonSLink(IMSession session, String href, String imName, int bi_width, int bi_height, String altAndTitle)
	{
		return getJsButtonSLink(session, href, imName, bi_width, bi_height, altAndTitle, altAndTitle);
	}
	
	/**
	 * return JavaScript button link
	 */
	public static String getJsButtonSLink(IMSession session, String href, String imName, int bi_width, int bi_height, String altText, String fineHintText)
	{
		StringBuffer result = new StringBuffer();
		
		result.append("<a href=\""+href+"\">");
		result.append(getJsButton(session, imName,bi_width,bi_height,altText, fineHintText));
		result.append("</a>");
		
		return result.toString();			
	}
	
	/**
	 * get a JS variable definition
	 */
	public static String getJSVarDef(String name, String value)
	{
		return "<SCRIPT language=\"JavaScript\">"+getPureJSVarDef(name,value)+"</SCRIPT>\n";
	}
	
	/**
	 * get a pure JS variable definition
	 */
	public static String getPureJSVarDef(String name, String value)
	{
		return "var "+name+"=\""+value+"\";";
	}
}
