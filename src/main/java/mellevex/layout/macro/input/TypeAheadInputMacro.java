package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.FieldInstancePointer;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.util.Set;

/** The TypeAheadInputMacro displays an input field with autocompletion
	(a <i>type-ahead</i> mechanism) backed by a list (range) of values.
  <P>
	There are two ways to provide this range: Either it is retrieved
	from the database or it is read from a list file.
	<P>
	Assuming you want to build a custom field with colid <TT>FOO</TT>,
	the <TT>InputMacro</TT> definition could look like this:
	<UL>
	<LI><TT>&lt;macro ...
		type:mellevex.layout.macro.input.<b>TypeAheadInputMacro</b>&lt;/type&gt; 
		&lt;property&gt;
			&lt;key&gt;<B>content</B>&lt;/key&gt;
			&lt;value&gt;<B>FOO</B>&lt;/value&gt;
			&lt;/property&gt;
		&lt;property&gt;
			&lt;key&gt;<B>range</B>&lt;/key&gt;
			&lt;value&gt;<B>DB:FOO</B>&lt;/value&gt;
		&lt;/property&gt;
		...
	&lt;/macro&gt;</TT>
	</UL>
	This would retrieve the range from column <TT>FOO</TT> in the database.
	If the colid is present in more than one table, the table name has to
	be given in front of the colid, separated by an underscore:
	<UL>
		<LI><TT>&lt;property&gt;
			&lt;key&gt;<B>range</B>&lt;/key&gt;
			&lt;value&gt;<B>DB:cases_FOO</B>&lt;/value&gt;
		&lt;/property&gt;</TT>
	</UL>
  <P>
  When the range is read from a file, the file's name can be provided
	in the <TT>range</TT> parameter; if omitted, the field's colid is used.
	A missing <TT>.lst</TT> extension is appended:
	<UL>
	<LI><TT>&lt;property&gt;
			&lt;key&gt;<B>range</B>&lt;/key&gt;
			&lt;value&gt;<B>FILE:FOO.lst</B>&lt;/value&gt;
		&lt;/property&gt;</TT>
	</UL>
  */
public class TypeAheadInputMacro extends GenericDBInputMacro {
	
/** Range type for ranges read from the database: <TT>"TADB"</TT>. */
	public static final String TAQUERYDB="TADB";
/** Range type for ranges read from a list file: <TT>"TACFG"</TT>. */
	public static final String TAQUERYCFG="TACFG"; 

	/** The XML property key for the range definition
		(<TT>DB:</TT><i>[table_]colid</i> or <TT>FILE:</TT><i>[filename]</i>). */
	protected static final String RANGE="range";

	/** The XML property key for the restricted input where the 
		value of the property can only be equal to a text in the 
		range list. Its value can be <TT>true</TT> or <TT>false</TT>.
     <P>
	  If missing then it is assumed to be
		<TT><B>false</B></TT>, that is unrestricted.
		*/
	protected static final String RESTRICTED="restricted";

	/** The XML property key telling whether the matching against the
		range considers case. Its value can be <TT>true</TT> or <TT>false</TT>.
     <P>
	  If missing then it is assumed to be
		<TT><B>false</B></TT>, that is case insensitive; the drop-down list
		then gets the attribute <TT>iscaseinsensitive</TT>.
		*/
	protected static final String CASESENSITIVE="casesensitive";

	/**	
		Constructs a <tt>TypeAheadInputMacro</tt> object.
		@param p The parent {@link LayoutPart}.
		*/
	public TypeAheadInputMacro(LayoutPart p) {
		super(p);
	}

	private String m_sRangeType=""; // TADB or TACFG
	private String m_sRangeID="";   // list file name or form input name of the range field
	private boolean m_brestricted; /**< Only those values that are present in the range,
	                                  see {@link #RESTRICTED} */
	private boolean m_bcaseSensitive; /**< Takes into account case or not, see
	                                  {@link #CASESENSITIVE} */
	
	
	/** Extract information from the properties.
	 *  <P>
	 *  The <B>range</B> property is either
	 *  <UL>
	 *  <LI><TT>DB:</TT> followed by an optional <TT>table_colid</TT> or <TT>colid</TT>
	 *  (the field's own table and colid if omitted), or
	 *  <LI><TT>FILE:</TT> followed by an optional <TT>.lst</TT> filename
	 *  (the field's colid if omitted).
	 *  </UL>
	 ************************************************************************/
	public void checkProperties() throws IMException {
		// m_sColid and m_sTableName are read below, so the inherited property check runs first.
		super.checkProperties();
		int ind;
		String name=getID();
		String str=(name==null)?"":(" "+name);//for check messages
		
		// Only the exact text "true" turns either flag on; a missing property, "TRUE" or any other
		// value leaves it off.
		m_brestricted="true".equals(getProperty(RESTRICTED));
		m_bcaseSensitive="true".equals(getProperty(CASESENSITIVE));
		
		//range stored in property
		String range=getProperty(RANGE);
		if (range==null || range.length()==0) 
			throw new IMException("The required property \""+RANGE+"\" is missing in "+getClass().getName()+str);
		if (range.startsWith("FILE:")) {
			//type is input from file 
			m_sRangeType=TAQUERYCFG;
			m_sRangeID=range.substring("FILE:".length());
			// With a bare "FILE:" the field's colid names the file, and "FILE:FOO" becomes
			// "FOO.lst". The extension test is case sensitive, so "FOO.LST" becomes "FOO.LST.lst".
			if (m_sRangeID.length()<1) m_sRangeID=m_sColid; //if omitted
			if (!m_sRangeID.endsWith(".lst")) m_sRangeID+=".lst" ;
		} else if(range.startsWith("DB:")) {
			//type is input from database table
			m_sRangeType=TAQUERYDB;
			m_sRangeID=range.substring("DB:".length());
			String tname=m_sTableName;
			String colid=m_sColid;
			// With a bare "DB:" the field's own table and colid are used without the lookup check.
			if (m_sRangeID.length()>0) {
				// table name and colid are present in the parameter
				ind=m_sRangeID.indexOf('_');
				if (ind<0) {
					// A null table name marks the table as omitted; below it is filled in only if
					// the colid belongs to exactly one table.
					tname=null;
					colid=m_sRangeID;
				} else {
					tname=m_sRangeID.substring(0,ind);
					colid=m_sRangeID.substring(ind+1);
				}
				//checking
				Set tnames=IMBaseFieldManager.staticGetTableNames(colid);
				if (tnames==null || tnames.size()<1) 
					throw new IMException("Unknown colid \""+colid+"\" "+" in "+getClass().getName()+str+"!");
				if (tname==null) { //tablename not present in the property and so was omitted
					if (tnames.size()>1) 
						throw new IMException("The field with colid \""+colid+"\" is present in multiple tables"
																	+"("+Helper.array2String(tnames.toArray())+") in "
																	+getClass().getName()+str+"!");
					tname=(String)tnames.iterator().next();
				} else { //tablename provided in the property
					if (!tnames.contains(tname)) 
						throw new IMException("Invalid tablename \""+tname+"\" for colid \""+colid+"\" "
																	+"(valid ones are "+Helper.array2String(tnames.toArray())+") in "
																	+getClass().getName()+str+"!");
				}
			}
			//at end tname and colid will contain valid table name and colid
			m_sRangeID=DBLayoutDataSource.composeFormInputName(new FieldInstancePointer(tname,"x",colid));
		} else throw new IMException("The required property \""+RANGE+"\" is malformed "+"(" + range + ") in "
		                            +getClass().getName()+str);
	}
	
	
	
	
/**	
	Returns HTML code based on the mode and the data source.
	Assumes that {@link #checkProperties()}
	has been executed, otherwise there will be no range.
	@param block
	@param mode The layout mode, such as <tt>editonly</tt>.
	@param source The data source.
	@param key The key to data.
	@return The HTML code.
*/
	public String getHtml(String block, String mode, LayoutDataSource source, String key) {
		// Values and form input names come only from the database data source; any other source
		// throws.
		if (!(source instanceof DBLayoutDataSource)) throw new RuntimeException();
		DBLayoutDataSource dbsource=(DBLayoutDataSource)source;
		String out;
		String val=dbsource.getValue(m_sTableName,m_sColid,"");

		// Outside editonly mode, or when the field is not editable, the stored value is returned
		// as it is, without markup.
		if (mode.equals("editonly") && dbsource.isEditable(m_sTableName,m_sColid)) {
			StringBuffer retval=new StringBuffer("");
			String inname=dbsource.getFormInputName(m_sTableName,m_sColid);
			// File ranges add an extra false argument before the range id in every handler call,
			// e.g. onTAChange(event, 'n', false, 'FOO.lst') versus onTAChange(event, 'n', 'id').
			boolean isCfg=TAQUERYCFG.equals(m_sRangeType);
			// The same length serves as both the visible width and the maximum number of
			// characters.
			int length=IMType.getInputLength(m_sColid,null);
			String tmpstr;
			retval.append("<input name=\"qe_"+inname+"\" id=\"qe_"+inname+"\" value=\""+Helper.htmlEncode(val)+"\" "
			               +" size=\""+length+"\" maxlength=\""+length+"\" ");

			//act on keyup

			tmpstr="onTAChange(event, '"+inname+"', "+(isCfg?"false, ":"")+"'"+m_sRangeID+"')";
			retval.append("onkeyup=\"" +tmpstr+"\" ");

			//act on focus (click or tab)
			tmpstr="onTAFocus(this, '"+inname+"', "+(isCfg?"false, ":"")+"'"+m_sRangeID+"')";
			retval.append("onfocus=\"" +tmpstr+"\" ");
			tmpstr="onTABlur(this, '"+inname+"')";
			retval.append("onblur=\"" +tmpstr+"\">");
			retval.append("<br>\n");

			// The list is always 11 rows high; it starts hidden and is absolutely positioned with
			// a high z-index so it can lie over the following content.
			retval.append("<select name=\""+inname+"sel\" id=\""+inname+"sel\" size=\""+11+"\" ");//fixed list height
			if (m_brestricted) retval.append("isrestrictive=\"true\" ");
			if (!m_bcaseSensitive) retval.append("iscaseinsensitive=\"true\" ");
			retval.append("style=\"position:absolute; display:none; z-index:10000;\" ");
			//act on change
			tmpstr="onTAChange(event, '"+inname+"', "+(isCfg?"false, ":"")+"'"+m_sRangeID+"')";
			retval.append("onchange=\"" +tmpstr+"\" ");
			//act on keyup
			tmpstr="onTAChange(event, '"+inname+"', "+(isCfg?"false, ":"")+"'"+m_sRangeID+"')"; 
			retval.append("onkeyup=\"" +tmpstr+"\" ");
			//act on focus (click or tab)
			tmpstr="onTAFocus(this, '"+inname+"', "+(isCfg?"false, ":"")+"'"+m_sRangeID+"')";
			retval.append("onfocus=\"" +tmpstr+"\" ");
			tmpstr="onTABlur(this, '"+inname+"')";
			retval.append("onblur=\"" +tmpstr+"\">\n");
			out=retval.toString();
		} else out=val;
		return out;
	}
}
