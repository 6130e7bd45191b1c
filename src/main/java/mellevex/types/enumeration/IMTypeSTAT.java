/*
 * Handles an integer status field built on IMTypest. On display, the status text links to the case
 * report page when the record is local and the status and Rights allow it; in database-only mode
 * it also picks a redirect host. For input, it shows plain text when a report exists and the
 * status is above 20. Otherwise it offers a select bounded by the admin flag, report presence and
 * per-right ceilings from inputSTAT.conf. Non-numeric input counts as -80, and a submitted * means
 * no value.
 */
package mellevex.types.enumeration;

import mellevex.dcprocessing.StudyRemover;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.RedirectToolbox;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMTypeSTAT extends IMTypest
{
  public String displayFieldText(String value,
					String winName,
					Result resultSet,
					Properties pr)
  {
    return displayText(value);
  }

  public String displayField(String value,
					String winName,
					Result resultSet,
					Properties pr,
					IMSession s)
  {
    // Without a result set or properties there is nothing to link, so the label is returned
    // without HTML encoding.
    if(resultSet==null || pr==null ) 
    {
      return displayText(value);
    }
	
    String shown = Helper.htmlEncode(displayFieldText(value, winName, 
						      resultSet, pr));
    int status = -1;
    String Rights = null;

    // A non-numeric status renders as an empty string.
    try{ status = Integer.parseInt(value); }catch( NumberFormatException e ) { return ""; }
    try{ Rights = pr.getProperty("Rights"); }catch( Throwable e ){ }
    String showLink = resultSet.getValue("SYUI");

    if(Rights==null) Rights="";

    // An R or T anywhere in Rights counts as edit rights, e.g. status 10 links only with R or T,
    // status 60 links without them, and 0 never links.
    boolean canEdit = ( Rights.indexOf("R")!=-1 || Rights.indexOf("T")!=-1 );

    // Link to the report for local records with status 50+ or, with edit rights, any non-zero status from -5 up
    if( ( status >= 50 || ( canEdit && status >= -5 && status != 0 ) ) &&
       "LOCAL".equals(resultSet.getRecordSource()) )
    {
      String orderDestinationHost="", refererParam="";
      try
      {
        // Only in database-only mode are a host prefix and the ParentSession and RefererHost
        // parameters added. An IMException leaves the host empty, though refererParam may already
        // be set.
        if( RedirectToolbox.isDbOnly() )
        {
          refererParam = "ParentSession="+s._sid+"&"+"RefererHost="+RedirectToolbox.getThisHostEnc(s);
          // With several clusters, or when getOrderFlag is false for this SYUI, the closest study
          // redirect is used. Only a single cluster with the flag set uses the order redirect.
          if( DotcomConfig.hasMultipleClusters() || !StudyRemover.getOrderFlag(showLink))
          {
           orderDestinationHost = RedirectToolbox.getClosestRedirectForStudy(s,showLink);
          }
          else
          {
           orderDestinationHost = RedirectToolbox.getRedirectForOrder(s,showLink);
          }
          if( orderDestinationHost==null)  orderDestinationHost="";
        }
      }catch(IMException e){}
	
      String BackParams = pr.getProperty("BackParams");
			
      // Without BackParams the link opens the report directly, with a URL-encoded cBack to the
      // case list. With BackParams it calls the page's redirPage_b function and carries no cBack.
      if(BackParams==null) 
      { 
        String flds = pr.getProperty("Fields");
        if(flds!=null) 
        {
          // The first character of Fields is dropped before it becomes the query string, so the
          // referer parameters follow with &.
          if(refererParam.length()>0)refererParam="&"+refererParam;
          shown="<A href=\"" + orderDestinationHost + "/cases/reportview.jsp?cGr="+showLink+
            "&cBack=" + Helper.URLEncode(s.httpx_host + "/cases/index.jsp?" + 
                                             flds.substring(1) + refererParam)+
            "\">"+shown+"</A>"; 
        }
        else
        {
          if(refererParam.length()>0)refererParam="?"+refererParam;
          shown = "<A href=\"" + orderDestinationHost + "/cases/reportview.jsp?cGr=" + showLink + "&cBack=" + Helper.URLEncode(s.httpx_host + "/cases/index.jsp"+refererParam)+"\">"+shown+"</A>";
        }
      }
      else
      {
        if(refererParam.length()>0)refererParam="&"+refererParam;
        shown="<A href=\"JavaScript: redirPage_b('" + orderDestinationHost + "/cases/reportview.jsp?cGr="+showLink+refererParam + "')\">"+shown+"</A>";
      }
    }

    return shown;
  }

  String inputSTATselect(IMSession s, String value, Properties pr)
  {
    int v;
    // value is rewritten as well, so the selection and the text fallback both use -80.
    try{ v = Integer.parseInt(value); }catch( Throwable e ){ v=-80; value="-80"; }
    boolean negative = v < 0;

    boolean admin = pr.containsKey("Admin");

    IMTypest typ = new IMTypest();
    String values[] = typ.enumValues();

    // For admin we are ALWAYS allowing selection, but choice of values is always limited
    // In all other case we restrict per user rights.

    boolean creg = "true".equals(pr.getProperty("HasReport","false"));

    // If there is a report, values above 20 are not offered
    int MAXRGHTVALUE = 20;
    // With a report the ceiling stays 20. Without one, admins get 100, and other users get the
    // largest rights_<c> limit over their regRights characters, never below 20. Example: rights AB
    // with rights_B=40 gives 40. Non-admins get a select only if one of their rights has an entry.
    boolean offerSelect = admin;
    if( !creg )
    {
      if( admin ) MAXRGHTVALUE = 100;
      else
      {
        String iSTAT[] = 
          { IMEnv.getEnv("CONF") +"/inputSTAT.conf",
            IMEnv.getEnv("CASES_HOME") +"/cfg/inputSTAT.conf"   
          };
        
        for(int i=0; i < s.regRights.length(); i++)
        {
          char c = s.regRights.charAt(i);
          String lim = IMEnv.getConfigProperty(iSTAT, "rights_"+c );
          if( lim!= null ) 
          {
            offerSelect = true;
            // An unparseable limit still enables the select but leaves the ceiling unchanged.
            try{ MAXRGHTVALUE = Math.max( MAXRGHTVALUE, Integer.parseInt(lim) ); } catch( NumberFormatException e ) { }
          }
        }
      }
    }

    // No select, or a current status above the ceiling, gives plain text, e.g. status 60 against
    // ceiling 20.
    if( !offerSelect || MAXRGHTVALUE < v )
      return displayFieldText(value, null, null, null);

    StringBuffer sb = new StringBuffer("\n<SELECT name='qe_STAT'>\n");
    int nval = values.length;
    boolean inlist = false;
    for( int i=0; i< nval; i++ )
    {
      int iv=0;
      try { iv = Integer.parseInt(values[i]); }catch( Throwable e ){ sb.append("parseInt error "+value); continue; }
      // The loop stops at the first code above the ceiling, or at 0 when the current status is
      // negative.
      if( iv > MAXRGHTVALUE ) break;
      String cval = values[i];
      if( negative && 0==iv ) break;
      // Example with codes -5, 0, 10, 20 all within the ceiling: a non-admin at 10 is offered 10
      // and 20, an admin at 10 gets 0, 10 and 20, and an admin at -5 gets only -5.
      String SEL= "";
      if( iv==v ) 
      {
        inlist=true;
        SEL = " SELECTED";
      }
      // Non-admins are offered only the current value and the ones after it;
      // admins may pick a negative value only if the current value is negative
      if( (admin && !negative && 0 > iv) || !admin && !inlist )
        continue;

      String cappt = Helper.htmlEncode(typ.display(cval),true);
      sb.append(" <OPTION value='").append(cval).append('\'').append(SEL).append("> ").append(cappt).append('\n');
    }
    sb.append("</SELECT>\n");
    return sb.toString();
  }

  public String inputField(
			   String fieldname, String value, Properties pr, 
                           IMBaseFieldManager fm,
			   boolean js, IMSession s) throws IOException
  {
    int v;
    try{ v = Integer.parseInt(value); }catch( Throwable e ){ v=-80; value="-80"; }

    boolean creg = "true".equals(pr.getProperty("HasReport","false"));

    // Checked before inputSTATselect, so such a status stays read-only even for admins.
    if( v > 20 && creg )
      return displayFieldText(value, null, null, null);

    if (pr.containsKey("EmptyInit"))
      return inputSTATselect(s, value, pr).toString();

    // The hidden field name is fixed to qo_STAT whatever fieldname is.
    StringBuffer sb = new StringBuffer("\n<INPUT type=hidden name='qo_STAT' value='");
    sb.append(Helper.htmlEncode(value)).append("'>\n");

    sb.append(inputSTATselect(s, value, pr));

    return sb.toString();
  }

  public String convertNewValue(HttpServletRequest rq, String fieldname)
  {
    String val = rq.getParameter("qe_STAT");
    // * means no selection and becomes null, as does a missing parameter.
    if("*".equals(val) ) return null;
    return val;
  }

  public String selectField(String fieldname, 
                            String value, 
                            String inputName, 
                            IMBaseFieldManager fm) throws IOException
  {
    return "&nbsp;";
  }

}
