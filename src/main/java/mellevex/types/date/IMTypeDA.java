package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Class that implements <I>IMTypeDA</I>, i.e. the DA-typed data.
 */
public class IMTypeDA extends IMTypeDate {

  private static String FORMAT = "M D,Y";
  private static String DMY = "DdMmYy";
  private static Properties MM2MONTHS = new Properties();
  static
  {
    MM2MONTHS.put("01", "Jan");
    MM2MONTHS.put("02", "Feb");
    MM2MONTHS.put("03", "Mar");
    MM2MONTHS.put("04", "Apr");
    MM2MONTHS.put("05", "May");
    MM2MONTHS.put("06", "Jun");
    MM2MONTHS.put("07", "Jul");
    MM2MONTHS.put("08", "Aug");
    MM2MONTHS.put("09", "Sep");
    MM2MONTHS.put("10", "Oct");
    MM2MONTHS.put("11", "Nov");
    MM2MONTHS.put("12", "Dec");
    readFormat();
  }

  public static void readFormat() {
    String path = System.getProperty("user.home") + "/var/conf/dateformat.cfg";
    String man = Helper.readTextFile(path);
    if (man != null) {
      FORMAT = man;
    }
  }
  public static String getFormat() {
    return FORMAT;
  }
	/**
	 * Returns the string representation of the data item value.
	 * The default implementation simply returns the value.
	 * Subclasses may override this method to provide more
	 * meaningful/human-readable representation.
	 *
	 * @param value data item value
	 * @return string representation of the <I>value</I>; empty string "" if
	 * <I>value</I> is null.	 
	 */
        @Override
	public String displayText(String value)
	{
		if(null == value || value.length() == 0)
		{
			return "";
		}
		else
		{   
			String year = "";
                        String month = "";
                        String day = "";
			String hour = "";
			String min = "";
                        if (value.length() >= 8) {
                          year = value.substring(0,4);
                          month = value.substring(4,6);
                          day = value.substring(6,8);
                        } else {
                          return value;
                        }
                        String ret = "";
                        StringBuffer b = new StringBuffer(128);
                        for (int i = 0; i < FORMAT.length(); i++) {
                          char fi = FORMAT.charAt(i);
                          if (fi == 'Y') {
                            b.append(year);
                          } else if (fi == 'y') {
                            b.append(year.substring(2,4));
                          } else if (fi == 'M') {
                            b.append(MM2MONTHS.getProperty(month, "   "));
                          } else if (fi == 'm') {
                            b.append(month);
                          } else if (fi == 'd' || fi == 'D') {
                            b.append(day);
                          } else {
                            b.append(fi);
                          }
                        }
                        ret = b.toString();
			return ret;
		}
	}

        public static String[] divideFormatStr(String str) {
          if (str != null && str.length() != 0) {
            String[] ans = {"","","","",""};
            int l = 0;
            int t = DMY.indexOf(str.charAt(0));
            for (int i = 0; i < str.length() && l < 5; i++) {
              ans[l] += str.charAt(i);
              if (i + 1 < str.length()) {
                int nt = DMY.indexOf(str.charAt(i + 1));
                if (t != nt) {
                  l++;
                  t = nt;
                }
              }
            }
            return ans;
          } else {
            return new String[]{"M"," ","d",",","Y"};
          }
        }
	
	/**
	 * Returns the data item value in the canonical format for the type.
	 *
	 * @param value input data
	 * @return data item value in the canonical format (i.e.format
	 * returned by getValue())
	 */
        @Override
	public String canonize(String value)
	{
		if( null == value )
			value = "" ;
		
		int l = value.length() ;
		if( 8 == l )
			return value ;
		else
			if( 8 < l )
				return value.substring( 0, 8 ) ;
			else
			{
				// fill some default data (zeros) and return
				return value + "00000000".substring( 0, 8-l ) ;
			}
	}

  public String inputShort(String nm, String value, boolean isBatch)
      throws IOException
  {
    String tmp = "";
    String year = "";
    String month = "";
    String day = "";
    if(value != null)
    {
      final int l = value.length();
      
      if(3 < l)
      {
        year = value.substring(0, 4);
        if(5 < l)
        {
          month = value.substring(4,6);
          if(7 < l)
          {
            day = value.substring(6,8);
          }
        }
      }
    }
    
    if(isBatch)
    {
      tmp += "f." + nm +"_mo.value='" + month + "';\n";
      tmp += "f." + nm +"_dy.value='" + day + "';\n";
      tmp += "f." + nm +"_yr.value='" + year + "';";
    }
    else
    {
      tmp += "<INPUT type=\"text\" name=\""+nm+"_mo\"";
      tmp+=" value=\""+month+"\" size=3 maxlength=2>/";
      tmp += "<INPUT type=\"text\" name=\""+nm+"_dy\" value=\""+day+"\" size=3 maxlength=2>/";
      tmp += "<INPUT type=\"text\" name=\""+nm+"_yr\"";
      tmp += " size=5 maxlength=4 value=\"" + year + "\">";
    }
    return tmp;
  }
	
	/**
	 * Generates HTML-code in order to present the data item for customization.
	 * This is type-specific method, therefore different HTML code should
	 * be generated for different types. This implemetation provides
	 * an input controls that allows input in the form <I>mm/dd/yyyy</I>,
	 * like 12/31/1970.
	 * 
	 * @param nm name of the form field. It is not changed in the
	 * the subclass implementation.
	 * @param value the current data item value if available. 
	 * Can be null (for new items).
	 * @param isBatch whether to generate batch-edit script instead of input fields
	 * 
	 * @return the resulting HTML-code, preceded by a format hint unless
	 * in batch mode.
	 */
        @Override
        public String input(String nm, String value, boolean isBatch, IMSession session, Properties props) throws IOException {
          if (!isBatch) {
						return "<FONT face=\"Arial,Helvetica,Universe\" size=-1><I>mm/dd/yyyy</I></FONT>\n"
								+ inputShort(nm, value, isBatch);
          }
          return inputShort(nm, value, isBatch);
        }
	
	/**
	 * Generates HTML-markup for the type-specific input control. This
	 * method unlike input() must ensure the required format of the
	 * input element names where needed.
	 *
	 * @param name element name (no special format requirements)
	 * @param value element value (no special format requirements)
	 * @return syntax-correct HTML- text
	 */

	public static String inputAcc( String name, String value, boolean globStyle)
	{
		String res = "" ;
		
		if (null == name || "".equals(name) || null == value || value.length() < 8 
				|| !Helper.containsOnly(value, "0..9") )
		{
			res += "<!-- IMTypeDA.input Error : incorrect parameter(s)! -->" ;
		}
		else
		{
			String y = value.substring( 0, 4 ) ;
			String m = value.substring( 4, 6 ) ;
			String d = value.substring( 6, 8 ) ;
			StringBuffer b = new StringBuffer();
                        for (int i = 0; i < FORMAT.length(); i++) {
                          char fi = FORMAT.charAt(i);
                          if (fi == 'Y' || fi == 'y') {
                            b.append( (globStyle?"yr":"") ).append( "<INPUT type=text name=\"" ).append( name ).append( "_yr\" size=4 maxlength=4 value=\"" ).append( y ).append( "\"\n>" ) ;
                          } else if (fi == 'M') {
                            b.append( globStyle?"mo":"" ).append( "<SELECT name=\"" ).append( name ).append( "_mo\">" ) ;
                            String[] months = {
                                     "01", "02", "03", "04", "05", "06",
                                     "07", "08", "09", "10", "11", "12"
                              };
                              for( int i1 = 0; i1 < 12; i1++ )
                              {
                                      b.append( "<OPTION value=" ).append( months[i1] ) ;
                                      if( m.equals(months[i1]) ) {
                                        b.append( " SELECTED>" ) ;
                                      } else {
                                        b.append( ">" ) ;
                                      }
                                      b.append( MM2MONTHS.getProperty(months[i1]) ) ;
                              }
                              b.append( "</SELECT\n>" );
                          } else if (fi == 'm') {
                            b.append( globStyle?"mo":"" ).append( "<INPUT type=text name=\"" ).append( name ).append( "_mo\" size=2 maxlength=2 value=\"" ).append( m ).append( "\"\n>" ) ;
                          } else if (fi == 'd' || fi == 'D') {
                            b.append( globStyle?"day":"" ).append( "<INPUT type=text name=\"" ).append( name ).append( "_dy\" size=2 maxlength=2 value=\"" ).append( d ).append( "\"\n>" ) ;
                          } else {
                            b.append( Helper.htmlEncode(String.valueOf(fi), true) );
                          }
                        }
                        res = b.toString();
		}
		
		return res ;
	}
	
	/**
	 * Converts data value obtained in the form submitted by user via
	 * <I>input()</I> method to the type-canonical format.
	 * Any format and content conversion can be performed as defined
	 * for the concrete type.
	 *
	 * @param aux session values matching the respective fields
	 * of the HTML-form generated by <I>input()</I> method. 
	 * @return type-canonical format of the data value resulting form
	 * the session parameters as string.
	 */
        @Override
	public String convertInput(Properties aux) throws IMException
	{
		String day = IMTypeTM.checkAndFill(aux.getProperty("dy", ""), "01", false);
         	boolean dayNotEmpty = !"".equals(day);
		String month = IMTypeTM.checkAndFill(aux.getProperty( "mo", "" ), "01", dayNotEmpty);
		boolean monthNotEmpty = !"".equals(month);
		String year = yearCheckAndFill(aux.getProperty( "yr", "" ), monthNotEmpty);
		String errorString = "";
		
		if (!"".equals(year))
                {
                  try
                  {
                          int y = (Integer.parseInt(year));
                          if(y < 1700 || y > 5000)
                                  throw new IMException("");
                  }
                  catch( Throwable t )
                  {
                          errorString += "Invalid year: " + year + "\n";
                  }
                }
		if (!"".equals(month))
		{
                        try
                        {
                                int m = (Integer.parseInt(month));
                                if(m < 1 || m > 12)
                                        throw new IMException("");
                        }
                        catch( Throwable t ){
                                errorString += "Invalid month: " + month + "\n";
                        }
                }

		if (!"".equals(day))
		{
                        try
                        {
                                int d = (Integer.parseInt(day));
                                if(d < 1 || d > 31)
                                        throw new IMException("");
                        }
                        catch( Throwable t )
                        {
                                errorString += "Invalid day: " + day + "\n";
                        }
                }
		if(!"".equals(errorString))
		{
			throw new IMException(errorString);
		}

		return year + month + day;
	}

	/**
	 * Updates data value from the request parameters typically
	 * provided by 'batch edit' mode of the 'study' page. This method
	 * is designed for multiple-value items, e.g. list.
	 *
	 * @param request request holding the submitted parameters
	 *
	 * @param nm unique name of the item being modified
	 *
	 * @return new data value of the item in question
	 *
	 * @throws IMException
	 */
        @Override
	public String convertNewValue(HttpServletRequest request, String nm) throws IMException
        {
		Properties aux = new Properties();		

		aux.setProperty("yr", IMType.getParameterValue(request, nm, "yr"));
		aux.setProperty("mo", IMType.getParameterValue(request, nm, "mo"));
		aux.setProperty("dy", IMType.getParameterValue(request, nm, "dy"));

                return convertInput(aux);
	}

	/**
	 * Fills empty fields in 'year' field with some default values.
	 *
	 * @param year initial year value
	 *
	 * @param autoFill whether to fill the year field if it is empty.
	 *
	 * @return year corrected (filled) if applicable
         */
	public static String yearCheckAndFill(String year, boolean autoFill)
	{
		String curYear = Helper.getTimeDate().substring(0,4);
		if(year == null || "".equals(year))
			return autoFill ? curYear : "";
		
		int l = year.length();
		if(l == 4)
			return year;
		if(4 < l)
			return year.substring(0, 4);
		
		// fill missing digits with current century/year value
		if( Helper. containsOnly( year, "0..9"))
		{
			StringBuffer tmp = new StringBuffer(curYear);
			tmp= new StringBuffer(tmp.substring(0, 4-l));
			tmp.append(year); 
			
			// convert for correct relation to curYear:
			int yr,yr2;
			try
			{
				yr = Integer.parseInt(curYear);
				yr2 = Integer.parseInt(tmp.toString());
			}
			catch(Throwable t)
			{
				return "!err";
			}
			if(yr+1 < yr2)
			{
				// 1900 is an old century...
				String tm = "1900";
				tm = tm.substring(0, 4-l);
				return tm+year;
			}
			
			return tmp.toString();
		}
		
		// fill with leading blanks
		String add = "    ".substring(0, 4-l);
		return add + year;
	}

	public static String getReportDateFormat()
		throws IOException {
		return "<FONT face=\"Arial,Helvetica,Universe\" size=-1><I>mm/dd/yyyy</I></FONT>";
	}

	public static String getReportDateInput( String nm, String value)
		throws IOException {
		String tmp = "";
		String year = "";
		String month = "";
		String day = "";
		if( value != null ) {
			final int l = value.length() ;
			if(3 < l) { 
				year = value.substring(0, 4);
				if(5 < l)
				{
					month = value.substring(4,6);
					if(7 < l) { 
						day = value.substring(6,8);
					}	
				}
			}
		}
		tmp += "<INPUT type=\"text\" name=\""+nm+"_mo\"";
		tmp+=" value=\""+month+"\" size=3 maxlength=2>/";
		tmp += "<INPUT type=\"text\" name=\""+nm+"_dy\"";
		tmp += " value=\""+day+"\" size=3 maxlength=2>/";
		tmp += "<INPUT type=\"text\" name=\""+nm+"_yr\"";
		tmp += " value=\""+year+"\" size=5 maxlength=4>";
		return tmp;
	}

  public static int compare(String value1, String value2) {
    IMTypeDA tmp = new IMTypeDA();
    if (value1 == null) {
      return (value2 == null ? 0 : -1);
    } else if (value2 == null) {
      return 1;
    } else {
      return tmp.canonize(value1).compareTo(
             tmp.canonize(value2));
    }
  }

}
