/*
 * Helpers for a billing JSP page that format dates and kilobyte sizes and write table header cells
 * titled through IMBaseFieldManager. Other helpers carry the current request's parameters forward
 * as a query string or as hidden form inputs, and rewrite a batch file with NAMEOFPHREAD values
 * looked up in the study table. The only state the methods share is the static prpCols table and
 * the noPassAtAll exclusion list.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class BillingToolbox
{
  /**
   * Column codes mapped to numeric strings, except SSIZ, whose value carries a leading asterisk.
   */
  public static Properties prpCols = new Properties();
   static {
    prpCols.setProperty("SYUI","1");
    prpCols.setProperty("PANM","2");
    prpCols.setProperty("MODA","3");
    prpCols.setProperty("SSIZ","*4");
    prpCols.setProperty("PAID","5");
    prpCols.setProperty("ACCN","6");
    prpCols.setProperty("SYDT","7");
    prpCols.setProperty("INSN","8");
    prpCols.setProperty("DSCR","9");
    prpCols.setProperty("LOGD","10");
    prpCols.setProperty("TRAD","11");
  }

  public static String getDateFromCalendar( Calendar gc )
  {
    String stDate= gc.get(Calendar.YEAR)+"-"; // YYYY.
    // Calendar.MONTH is zero-based, hence the +1 before padding to width 2; January is month index
    // 0 and is written as 01.
    stDate += Helper.getIntWithZeros(gc.get(Calendar.MONTH)+1,2)+"-"; // MM.
    stDate += Helper.getIntWithZeros(gc.get(Calendar.DAY_OF_MONTH),2); // DD
    return stDate;
  }

  public static String getColTitleKb( String col )
  {
    String sTitle = getColTitle(col);
    if( "SSIZ".equals(col) )
      sTitle += " (Kb)"; // Kilobytes
    return sTitle;
  }

  public static String getColTitle( String col )
  {
    return IMBaseFieldManager.staticGetUiName(col);
  }

  public static void writePFHeaderCell( JspWriter out, String col, String bgcolor ) throws IOException
  {
    String title= getColTitle(col);
    out.println( "<TD bgcolor=\""+bgcolor+"\" align=center valign=middle height=18 CLASS=theader>");
    out.print( Helper.htmlEncode(title,true));
    out.println("</TD>");
  }

  // moreParams is an extra query string appended to the sort link after "&"
  public static void writeHeaderCell( JspWriter out, String criteria, String bgcolor, String sortDir, String moreParams ) throws IOException
  {
    String sSign= "";
    String sDir= "";
    if( null != sortDir )
    {
      sSign= "<IMG src=\"/cases/art/"+sortDir+".gif\" border=none>";
      // Only an ascending sort makes the link ask for dir=desc; any other value, desc included,
      // leaves dir out of the link.
      if( "asc".equals(sortDir) )
        sDir= "&dir=desc";
    }
    String uri= "index.jsp?sort="+criteria+sDir+(moreParams != null ? "&"+moreParams : "");
    out.println( "<TD bgcolor=\""+bgcolor+"\" align=center valign=middle height=18>");
    out.println("<TABLE border=0 cellpadding=0 cellspacing=0 width=\"100%\">");
    out.print  ("<TR><TD background=\"/cases/art/fieldblockt.gif\">");
    out.print  ("<IMG src=\"/cases/art/spacer.gif\" height=4 vspace=0 hspace=0>");
    out.println("</TD></TR><TR>");
    out.print  ("<TD background=\"/cases/art/fieldblockc.gif\" nowrap align=center valign=middle CLASS=theader>");
    out.print  ("<a href=\""+uri+"\">&nbsp;");
    out.print( Helper.htmlEncode(getColTitle(criteria),true));
    out.println( "&nbsp;"+sSign+"</a>");
    out.println("</TD></TR><TR>");
    out.print("<TD background=\"/cases/art/fieldblockb.gif\">");
    out.print("<IMG src=\"/cases/art/spacer.gif\" height=4 vspace=0 hspace=0>");
    out.println("</TD></TR></TABLE></TD>");
  }

  // formats a Kb value divided by 1024 with thousands separators and two decimals
  public static String displayKSize( String val )
  {
    String sl4;
    try
    {
      // The value is truncated to a whole number before scaling, and dividing by 10.24 yields
      // hundredths of value/1024: 2048 gives 200, printed as 2.00.
      long lval= Double.valueOf(val).longValue();
      lval= Math.round(lval/10.24); // hundredths of the target unit
      long wval= lval/100; long fval= lval%100;
      val= "";
      // Trace for 1536000: lval is 150000, so wval is 1500 and fval is 0; the loop emits ,500 and
      // leaves wval 1, giving 1,500.00.
      while( wval >= 1000 ) { // prepend groups of three digits
        sl4 = "000"+String.valueOf(wval%1000);
        sl4 = sl4.substring( sl4.length()-3 ); // keep the last three digits
        val= ","+sl4+val;
        wval/= 1000;
      }
      sl4= String.valueOf(wval%1000)+val;
      // Adding 100 and dropping the first digit pads the fraction to two digits, so fval 5 becomes
      // 05.
      sl4+= "."+String.valueOf(100+fval).substring(1);
    }
    catch( Throwable t )
    {
      sl4 = "??";
    }
    return sl4;
  }

  // parameters that are never passed on
  private static String noPassAtAll = ",r_no_refresh,r_setc,cRecalc,";

  public static String passParamsExcept( IMSession is, String exceptPn0 )
  {
    if( null == exceptPn0 )
      exceptPn0="";
    // Wrapping the list in commas makes indexOf match whole names only: with sort,dir the list
    // becomes ,r_no_refresh,r_setc,cRecalc,sort,dir, so a parameter named so is not excluded
    // because of sort.
    exceptPn0 = noPassAtAll+exceptPn0+",";
    String params = "";
    Enumeration ep = is.request.getParameterNames();
    while( ep.hasMoreElements() )
    {
      String en = (String)ep.nextElement();
      if( -1 != exceptPn0.indexOf(","+en+",") )
        continue;
      String[] vals= is.request.getParameterValues(en);
      int len= vals.length;
      // A multi-valued parameter is repeated as separate name=value pairs, and null values are
      // skipped.
      for( int i=0; i<len; ++i )
      {
        if( null != vals[i] )
          params+="&"+en+"="+Helper.URLEncode(vals[i]);
      }
    }
    if( !params.equals("") )
      params= params.substring(1); // remove leading &
    return params;
  }

  public static String passParamsExceptForm( IMSession is, String exceptPn0 )
  {
    if( null == exceptPn0 )
      exceptPn0="";
    exceptPn0 = noPassAtAll+exceptPn0+",";
    String params = "";
    Enumeration ep = is.request.getParameterNames();
    while( ep.hasMoreElements() )
    {
      String en = (String)ep.nextElement();
      if( -1 != exceptPn0.indexOf(","+en+",") )
        continue;
      String[] vals= is.request.getParameterValues(en);
      int len= vals.length;
      for( int i=0; i<len; ++i )
      {
        // Each remaining value becomes its own hidden input with an HTML-encoded name and value,
        // one per line, so there is no leading separator to strip.
        if( null != vals[i] )
          params+="<INPUT TYPE=\"HIDDEN\" NAME=\""+Helper.htmlEncode(en)+"\" VALUE=\""+Helper.htmlEncode(vals[i])+"\">\n";
      }
    }
    return params;
  }

  public static void fillRadiologist( String batchFile )
  {
    File f = new File( batchFile );
    if( !f.exists() )
      return;
    StringBuffer sb = new StringBuffer();
    PreparedStatement ps = null;
    BufferedReader br = null;
    try
    {
      ps = IMEnv.getDB().prepareStatement( "SELECT NAMEOFPHREAD FROM "+IMEnv.getEnv("STUDYTBL")+" WHERE STYIUID=?" );
      ResultSet rs= null;
      br = new BufferedReader( new FileReader(f) );
      String sl = null;
      while( null != (sl = br.readLine()) )
      {
        // The lookup key is the text before the line's first space; a line without a space makes
        // substring throw, which ends the whole run in the catch below.
        ps.setString( 1, sl.substring( 0, sl.indexOf(' ') ) );
        rs = ps.executeQuery();
        // Only the first matching study row is used, and a missing row counts as no name.
        String name = rs.next() ? rs.getString("NAMEOFPHREAD") : null;
        rs.close();
        // A null, empty or dash name keeps the line as is; otherwise the line's last
        // space-separated field is replaced by the name.
        if( (null == name) || "".equals(name) || "-".equals(name) )
          sb.append(sl).append('\n');
        else
          sb.append(sl.substring( 0, sl.lastIndexOf(' ') )).append(' ').append(name).append('\n');
      }
    }
    catch( Throwable t )
    {
      return; // nothing is written otherwise
    }
    finally
    {
      try { if( null != br ) br.close(); } catch( Throwable e ) {}
      try { if( null != ps ) ps.close(); } catch( Throwable e ) {}
    }
    // Reached only after every line was processed, so any earlier failure leaves the file
    // untouched.
    Helper.writeTextFile( batchFile, sb.toString() );
  }
}
