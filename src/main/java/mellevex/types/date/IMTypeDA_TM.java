/*
 * Handles one combined date-and-time value, stored as a date part and a time part joined by "_",
 * by handing each half to IMTypeDA and IMTypeTM. parseDateTime splits a raw value and fills in
 * non-numeric parts, and canonize, inputField, createUpdateClause, createModFileEntry,
 * inputOldValue and getReportDateTimeInput all start from that split. The form shows two inputs
 * named with the suffixes "_d" and "_t", and convertNewValue reads and joins them again. The field
 * manager supplies the column names as a pair split by "," and the tag names as a pair split by
 * "_".
 */
package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.ValTokenizer;

import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class IMTypeDA_TM extends IMTypeDate {

	/**
	 * Each half is rendered by its own type and the two are joined with a space; a subclass
	 * overrides this to change how the time half looks.
	 */
	protected String displayTextFromTypes( String da , String tm ) {
		IMTypeDA ityda=new IMTypeDA();
		IMTypeTM ittm=new IMTypeTM();
		return ityda.displayText( da )+ " "+ ittm.displayText( tm ) ;
	}

	/**
	 * Display Text of the Date and Time Field.
	 * <br>Dots and colons are removed, date and time are separated by _
	 * @param s (Collapsed) Value from Type
	 * @return Display Text of the Field
	 */
	 public String displayText( String s ) {
		int i;
		if ( s != null && s != "" && !"null".equals( s ) && !"NULL".equals( s ) ) {
			// Removes one dot or colon per pass until none remain, e.g. "2020.01.31_12:30:00"
			// becomes "20200131_123000".
			while ( -1 != (i=s.indexOf( "." )) || -1 != (i=s.indexOf( ":" )) ) {
				s=s.substring( 0,i )+s.substring( i + 1 );
			}
			if ( s.equals( "_" ) ) {
				return "";
			}
			i=s.indexOf( "_" );
			// An eight-character value without a separator gets an empty time appended, so
			// substring(9) below yields "" instead of failing.
			if ( i == -1 && s.length() == 8 ) {
				s+="_";
				i=8;
			}
			// The separator has to sit right after an eight-character date; anything else is
			// returned in its stripped form.
			if ( i == 8 ) {
				return displayTextFromTypes( s.substring( 0,8 ),s.substring( 9 ) );
			}
			return s; // Error : malformed Date-Time String
		}
		return "";
	}
	 
	@Override
	public String collapse( String s ) {
		String xRes		= "";
		// Of the backslash-separated values, keeps the non-empty token that sorts lowest as a
		// string; input with no non-empty token gives "".
		ValTokenizer st	= new ValTokenizer( s,'\\' );
		while ( st.hasMoreTokens() ) {
			String aktStr = st.nextToken();
			if ( aktStr.length() > 0 && ( xRes.length() == 0 || aktStr.compareTo( xRes ) < 0 ) ) {	//- Take the Lowest Date if Multiple
				xRes = aktStr;
			}
		}
		return xRes;
	}

	/**
	 * Splits the value at the first _ into a date part and a time part.
	 * Parts that are not purely numeric are tokenized and filled up.
	 * @param s <b>may</b> represent Date and Time
	 * @return [(Year,Month,Day),(Hour,Minute,Second)]
	 */ 
	private static String[] parseDateTime( String s ) {
		String[] res={ "", "" };
		int dClose;
		String sDate, sTime="";
		if ( s != null && !"".equals( s ) && !"_".equals( s ) && !"NULL".equals( s ) && !"null".equals( s ) ) {
			if ( -1 == (dClose=s.indexOf( '_' )) ) {
				sDate=s;
			}
			else {
				sDate=s.substring( 0,dClose );
				sTime=s.substring( dClose+1 );
			}
			// A date with non-digits is split on separators: the first token is taken as the year
			// and the next two are filled with "01" as the default. With a single token, the
			// characters after its first four are appended after the year.
			if ( !Helper.containsOnly( sDate,"0..9" ) ) {	//-	If s is not Pure Numeric, we will REALLY Analyze
				StringBuffer xFill=new StringBuffer();
				StringTokenizer aTok= new StringTokenizer( sDate,"_/-: .\r\n\t" );
				if ( aTok.hasMoreTokens() )  {
					String aN = aTok.nextToken();
					xFill.append( IMTypeDA.yearCheckAndFill( aN,true ) );
					if ( aTok.hasMoreTokens() )  {
						aN = aTok.nextToken();
						xFill.append( IMTypeTM.checkAndFill( aN,"01", true ) );
						if ( aTok.hasMoreTokens() )  {
							aN = aTok.nextToken();
							xFill.append( IMTypeTM.checkAndFill( aN,"01", true ) );
						}
					}
					else {
						if ( 4 < aN.length() ){
							xFill.append( aN.substring( 4 ) );
						}
					}
				}
				sDate= xFill.toString();
			}
			// Dots count as numeric here, so "12.30" is kept as it is; otherwise up to three
			// tokens are filled with the default "00".
			if ( !Helper.containsOnly( sTime,".0..9" ) ) {	//- If sTime is not Pure Numeric, we will REALLY Analyze
				StringBuffer xFill=new StringBuffer();
				StringTokenizer aTok= new StringTokenizer( sTime,"_/-: .\r\n\t" );
				if ( aTok.hasMoreTokens() )  {
					String aN = aTok.nextToken();
					xFill.append( IMTypeTM.checkAndFill( aN,"00", true ) );
					if ( aTok.hasMoreTokens() )  {
						aN = aTok.nextToken();
						xFill.append( IMTypeTM.checkAndFill( aN,"00", true ) );
						if ( aTok.hasMoreTokens() )  {
							aN = aTok.nextToken();
							xFill.append( IMTypeTM.checkAndFill( aN,"00", true ) );
						}
					}
					else {
						if ( 2 < aN.length() ) {
							xFill.append( aN.substring( 2 ) );
						}
					}
				}
				sTime= xFill.toString();
			}
			// Both halves stay "" for null, empty, "_" or "null" input.
			res[0]=sDate;
			res[1]=sTime;
		}
		return res;
	}

	/**
	Tries to Bring this Value to common Format " d_t " As much as Possible
	<br>d = Year-Month-Day    , t=Hour-Minute-Second
	@param s - Some Value from Form
	@return represents collapsed Format
	*/                  
	public String canonize( String s ) {
		String d,t;
		// Each half is canonized by its own type and rejoined, so a value with no time still ends
		// in "_".
		if ( s != null && !"".equals( s ) && !"_".equals( s ) ) {
			String res[] = parseDateTime( s );
			d=(new IMTypeDA()).canonize( res[0] );
			t=(new IMTypeTM()).canonize( res[1] );
			return d+"_"+t;
		}
		return "";
	}

	//------------------------------------  single Element Type Functions --------------------------
	public String inputField (  String aName ,
								String xIst ,
								Properties props ,
								IMBaseFieldManager fd ,
								boolean bWriteAccess ,
								IMSession context)
					throws java.io.IOException
	{
		IMTypeDA ityda=new IMTypeDA();
		IMTypeTM ittm=new IMTypeTM();

		String res[] = parseDateTime( xIst );
		String ads = "";

			// Without write access, the old value also goes into a hidden field, unless the
			// properties contain "EmptyInit".
			if ( !bWriteAccess ) { ads= inputOldValue( aName , xIst , props.containsKey( "EmptyInit" ) ) + "\n"; }
								
		return 		 ads 
					+ ityda.inputField( aName+"_d" , res[0] , fd , null , bWriteAccess , context ) + "\n"
					+ ittm.inputField( aName+"_t" , res[1] , fd , null , bWriteAccess , context );
	}

	public String selectField(  String aName,
								String xIst,
								String xPre,
								IMBaseFieldManager fd)
					throws java.io.IOException
	{
		// Always a non-breaking space, so this type offers no select control.
		return "&nbsp;";
	}

	public String createUpdateClause (  String aName ,
										String xIst ,
										IMBaseFieldManager fd )  {
		String sql="";

		try {
			String res[]= parseDateTime( xIst );
			String dbName=fd.getDbName( aName );
			// The column name must read "dateColumn,timeColumn"; without a comma no clause is
			// built.
			int idx=dbName.indexOf( "," );
			if ( idx == -1 ) {
				return "";
			}
			String da=dbName.substring( 0,idx );
			String tm=dbName.substring( idx+1 );
		
			String sqlDa= createSQLFieldUpdateClause( da , res[0] , "'" );
			String sqlTm= createSQLFieldUpdateClause( tm , res[1] , "'" );
	
			// The comma is only added when both clauses are non-empty, so one empty half leaves no
			// stray separator. If anything throws, "" is returned.
			if ( "".equals( sqlDa ) || "".equals( sqlTm ) ) {
				sql = sqlDa + sqlTm;
			}
			else {
				sql = sqlDa + "," + sqlTm;
			}
		}
		catch ( Throwable e ) {}

		return sql;
	}
	
	public String createModFileEntry (  String aName ,
									 String xIst ,
									 IMBaseFieldManager fd)   {
		String sRet = "";
		try {
			String res[]= parseDateTime( xIst );
			String dcm=fd.getDicomTag( aName );
			// The tag holds the date tag and the time tag joined by "_"; each half is written with
			// its own code, "DA" or "TM".
			int i=dcm.indexOf( "_" );
			if ( i == -1 )	{	return "";	}
			String da=dcm.substring( 0,i );
			String tm=dcm.substring( i+1 );
			sRet = createModFileTag( da , "DA" , res[0] ) + createModFileTag( tm , "TM" , res[1] );
		}
		catch ( Throwable e ) {}
		return sRet;
	}

	public String convertNewValue ( HttpServletRequest request , String aName )
			throws IMException
	{
		IMTypeDA ityda=new IMTypeDA();
		IMTypeTM ittm=new IMTypeTM();

		String da = ityda.convertNewValue( request , aName + "_d" );
		String tm = ittm.convertNewValue( request , aName + "_t" );

		// The separator is only used when both halves have a value, e.g. an empty time returns the
		// date alone.
		if ( da.length() > 0 && tm.length() > 0 ) {
			return da+"_"+tm;
		}
		else {
			return da+tm;
		}
	}

	/** Hiddenfield if Oldvalue should be available in Queries
	 */
	public String inputOldValue( String aName,
								 String xInitValue,
								 boolean bEmpty )
						throws java.io.IOException
	{
		if ( bEmpty ) {
			return "";
		}
		else {
			// The value is rewritten into its split and filled form before encoding; an empty
			// value becomes "_".
			xInitValue= parseDateTime( xInitValue )[0] + "_" + parseDateTime( xInitValue )[1];
			xInitValue= Helper.htmlEncode( xInitValue );			// SWE Security
			return "<INPUT type=hidden name=\"qo_" + aName +"\" value=\"" + xInitValue + "\">";
		}
	}
		
	public static String getReportDateTimeFormat()
			throws java.io.IOException
	{
		return IMTypeDA.getReportDateFormat()+"&nbsp;"+IMTypeTM.getReportTimeFormat();
	}
	
	public static String getReportDateTimeInput( String daName,
												 String tmName,
												 String xIst )
			throws java.io.IOException
	{
		// The same split feeds both report inputs, which are joined by a non-breaking space.
		String res[] = parseDateTime( xIst );
		return IMTypeDA.getReportDateInput( daName , res[0] )+"&nbsp;"+IMTypeTM.getReportTimeInput( tmName , res[1] );
	}
	
	/**
	 * Returns Date and Time as DisplayText for Report.
	 * Not NoSeconds.
	 * Date and Time are seperated by _
	 */
	public String displayReport( String xIst	) {
		if ( xIst==null ) {
			return "";
		}
		String res=display( xIst );
		int i		= xIst.indexOf( '_' );
		String fmt	= IMTypeTM.getFormat();
		// When the value has a time after "_" and the time format ends with ":ss", the last three
		// characters of the text are cut, e.g. a text ending in "12:30:45" ends in "12:30".
		if ( i!=-1 && i+1 < xIst.length() && fmt !=null ) {
			if ( fmt.endsWith( ":ss" ) ) {
				res=res.substring( 0,res.length()-3 );
			}
		}
		return res;
	}
	public static int compare(String aDa, String aTm, String bDa, String bTm) {
		// Times are compared only when the dates compare equal.
		int cmp = IMTypeDA.compare(aDa, bDa);
		if (cmp == 0) {
			cmp = IMTypeTM.compare(aTm, bTm);
		}
		return cmp;
	}

}
