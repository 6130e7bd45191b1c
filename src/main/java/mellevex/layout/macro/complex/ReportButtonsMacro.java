package mellevex.layout.macro.complex;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;

/*
 * "smart" button bar for report page, displays buttons
 * depending on the users rights
 */
public class ReportButtonsMacro extends Macro {

  /**
   * constructor
   *
   * @param part the LayoutPart which this macro belongs to
   */
  public ReportButtonsMacro(LayoutPart part) {
    super(part);
  }
  /**
   * check if the Layout designer set all the mandatory properties
   *
   * @see #init
   * @param validator the Validator object which will store the possible violations
   */
  public void checkMandatory(Validator validator) {
  }
  /**
   * check the properties of the macro
   *
   * @throws IMException
   */
  public void checkProperties() throws IMException {
  }
  /**
   * This function is called when the macro is initialized
   *
   * @throws IMException
   */
  public void init() throws IMException {
  }
  /**
   * return a String containing the HTML code that represents the macro.
   *
   * @param indent for indenting the HTML code
   * @param userMode the user mode
   * @param dataSource the data source
   * @param expParams the URL parameters to expose
   * @return the HTML code representing this macro
   */
/* <TABLE border=0 cellpadding=0 cellspacing=0>
     <TR>
       <TD align=center>
         [PrintFriendly_button]
       </TD>
       <TD align=center>
         [BacktoList_button]
       </TD>
     </TR>
     <TR>
       <TD align=center>
         [Open_button]
       </TD>
       <TD align=center>
         [EditReport_button]
       </TD>
     </TR>
     <TR>
       <TD colspan=2
            align=center>  
         [Dictate_button]
       </TD>
     </TR>
     </Table> */

  public String getHtml(String indent, String userMode,
                        LayoutDataSource dataSource, String expParams) {
    // In these modes no buttons are drawn, only a non-breaking space so the cell is not empty.
    if ( userMode.equals( "printfriendly" ) || userMode.equals( "batch approving" ) ) {
      return indent + "&nbsp;";
    }

    // check if this is a nested session window
    String parentSession = "";
    // Passing ParentSession on through the links keeps a nested session window tied to its parent.
    String val = dataSource.getSession().imRequest.getVal( "ParentSession" );
    if ( val != null && val.length() > 0 )
      parentSession = "&ParentSession=" + Helper.URLEncode( val );

    String rv = "";
    boolean editMode = userMode.equals( "editonly" );
    boolean showEditButton =
      ( "true".equals( dataSource.getSession().sessionVariables.getProperty( "bReportRight" ) ) );
    String urlname = dataSource.getSession().sessionVariables.getProperty( "urlName" );
    String back = dataSource.getSession().sessionVariables.getProperty( "back" );
    String st = dataSource.getSession().sessionVariables.getProperty( "study" );
    // regRights holds one letter per right: 'E' allows study editing and 'O' allows opening. 'R'
    // is checked further down.
    boolean allowEdit = ( dataSource.getSession().regRights.indexOf( (int)'E' ) != -1 );
    boolean allowOpen = ( dataSource.getSession().regRights.indexOf( (int)'O' ) != -1 );
    boolean hasImages =
      "true".equals( dataSource.getSession().sessionVariables.getProperty( "HasImages", "false" ) );
    /*
    bEdit = if the user mode == 'edit only
    st = study name, urlname = current page
    back = url of list page (no OK/cancel)
    cLoginBack: if not authenticated the O/E buttons come here
    */

    // base URL of the current page's directory
    String homepage = dataSource.getSession().httpx_host + dataSource.getSession().request.getRequestURI();
    // The page's URL must contain urlName, and this keeps everything before its first occurrence.
    // If urlName is missing from the URI, indexOf gives -1 and substring throws.
    homepage = homepage.substring( 0, homepage.indexOf( urlname ) );

    // An existing query string is reused as the login return target. Without one, a target is
    // rebuilt from the study and, in edit mode, the Edit operation.
    String cLoginBack = dataSource.getSession().request.getQueryString();
    if ( cLoginBack == null ) {
      cLoginBack = "cGr=" + st;
      if ( editMode )
        cLoginBack += "&cOp=Edit";
    }
    cLoginBack = Helper.URLEncode( cLoginBack );

    // This HTML comment records the rights flags behind the buttons, so they can be read from the
    // page source.
    rv += indent + "<!-- bEdit=" + editMode + ", bReportRight=" +
        showEditButton +
        ", bEditRight=" + allowEdit + ", bOpenRight=" + allowOpen +
        ", bHasImages=" + hasImages + " -->\n";

    rv += indent + "<TABLE border=0 cellpadding=0 cellspacing=0>\n";

    indent = indent( indent );

    rv += indent + "<TR>\n";

    // BEGIN PrintFriendly
    indent = indent( indent );
    rv += indent + "<TD align=center>\n";

    indent = indent( indent );

    // In edit mode, print friendly and back to list are shown disabled, so the user has to leave
    // through Cancel or Save.
    if ( editMode )
      rv += indent +
          Button.getJsButton( dataSource.getSession(), "PrintFriendly.d",
                             " ALT=\\\"Print Friendly Disabled\\\"" );
    else {
      String mySize =
          dataSource.getSession().sessionVariables.getProperty( "imageSize" );
      rv += indent + "<A " +
          "HREF=\"javascript:openPrintFriendly('" +
          urlname + "?cGr=" + st + Helper.replace( parentSession, "%", "%25" ) + "&cPrintFriendly=true" +
          ( mySize == null ? "" : "&cSize=" + mySize ) +
          "')\" " +
          "onMouseOver=\"window.status='Print Friendly'; return true\">";

      rv += Button.getJsButton( dataSource.getSession(), "PrintFriendly", "" ) + "</a>\n";
    }
    indent = unIndent( indent );

    rv += indent + "</TD>\n";
    // END PrintFriendly

    // BEGIN Back To List
    rv += indent + "<TD align=center>\n";
    indent = indent( indent );
    if ( editMode ) {
      rv += indent +
          Button.getJsButton( dataSource.getSession(), "BacktoList.d",
                             " ALT=\\\"Use Cancel or Save\\\"" ) + "\n";
    }
    else {
      rv += indent + "<A href=\"" + back + "\">" +
          Button.getJsButton( dataSource.getSession(), "BacktoList", "" ) + "</a>\n";
    }
    indent = unIndent( indent );

    rv += indent + "</TD>\n";
    // END Back To List

    indent = unIndent( indent );

    rv += indent + "</TR>\n";

    // next row of buttons
    rv += indent + "<TR>\n";

    // BEGIN Open study
    indent = indent( indent );
    rv += indent + "<TD align=center>\n";
    indent = indent( indent );

    // Open requires the 'O' right, no edit mode, and HasImages equal to "true", which defaults to
    // "false".
    if ( allowOpen && !editMode && hasImages ) {
      rv += indent + "<A HREF=\"" + homepage +
          "getpbs.jsp?cGr=" + st + parentSession;

      rv += "&cLoginBack=" + homepage + "?" + cLoginBack + "\" ";
      rv += "onMouseOver=\"window.status='Open Study'; return true\">";

      rv += Button.getJsButton( dataSource.getSession(), "Open", "" ) + "</a>\n";
    }
    else
      rv +=
          indent +
          Button.getJsButton( dataSource.getSession(), "Open.d", " ALT=\\\"Open Study Disabled\\\"" ) + "\n";

    indent = unIndent( indent );
    rv += indent + "</TD>\n";
    // END Open study

    // BEGIN Edit report
    rv += indent + "<TD align=center>\n";
    indent = indent( indent );
    // This cell has four outcomes. It shows edit report with bReportRight outside edit mode, edit
    // study in edit mode with 'E', and otherwise a disabled edit study or a disabled edit report.
    if ( showEditButton && !editMode ) {
      IMProperties imProps = new IMProperties();
      // gui.conf is read on every render. A reportEditor of "server" submits editForm; any other
      // value, including the default "viewer", goes through getpbs.jsp.
      imProps.recRead( IMEnv.getEnv( "CONF" ) + "/gui.conf" );
      if ( imProps.getProperty( "reportEditor", "viewer" ).equals(
        "server" ) )
      {
        rv += indent +
            "<A HREF=\"javascript:doSubmit(self.document.editForm,'Edit');\" ";

        rv += "onMouseOver=\"window.status='Edit Report'; return true\">";
      }
      else {
        String mode = "cEditReport";
        if ( dataSource.getSession().regRights.indexOf( (int)'R' ) == -1 ) // without the 'R' right, transcribe instead
          mode = "cTranscribe";
        rv += indent +
            "<A HREF=\"" + homepage + "getpbs.jsp?" + mode + "=true&cGr=" + st + parentSession;
        rv += "&cLoginBack=" + homepage + "?" + cLoginBack + "\" ";
        rv += "onMouseOver=\"window.status='Dictate'; return true\">";
      }

      rv += Button.getJsButton( dataSource.getSession(), "Edit", " ALT=\\\"Edit Report\\\"" ) + "</a>\n";
    }
    else if ( editMode && allowEdit ) {
      // The edit link carries the session's lock ID, so the edit page works under that lock.
      String lockID = IMLock.getLockIDFromIS( dataSource.getSession() );
      rv += indent + "<A HREF=\"edit.jsp?cStudy=" + st + parentSession +
          "&cIMLockID=" + lockID + "\" ";
      rv += "onMouseOver=\"window.status='Edit Study'; return true\">";
      rv += Button.getJsButton( dataSource.getSession(), "EditStudy", "" ) + "</a>\n";
    }
    else if ( editMode && !allowEdit )
      rv +=
          indent +
          Button.getJsButton( dataSource.getSession(), "EditStudy.d",
                             " ALT=\\\"Edit Study Disabled\\\"" ) + "\n";
    else
      rv +=
          indent +
          Button.getJsButton( dataSource.getSession(), "Edit.d",
                             " ALT=\\\"Edit Report Disabled\\\"" ) + "\n";

    indent = unIndent( indent );
    rv += indent + "</TD>\n";

    indent = unIndent( indent );
    rv += indent + "</TR>\n";

    // Start a new row
    rv += indent + "<TR>\n";

    // BEGIN Dictate Report
    indent = indent( indent );
    rv += indent + "<TD colspan=2 align=center>\n";
    indent = indent( indent );
    // Dictate requires bReportRight, no edit mode, and the 'R' right.
    if ( showEditButton && !editMode &&
        dataSource.getSession().regRights.indexOf( (int)'R' ) != -1 )
    {
      rv += indent + "<A HREF=\"" + homepage +
          "getpbs.jsp?cDictate=true&cGr=" + st + parentSession;

      rv += "&cLoginBack=" + homepage + "?" + cLoginBack + "\" ";
      rv += "onMouseOver=\"window.status='Dictate'; return true\">";

      rv += Button.getJsButton( dataSource.getSession(), "Dictate",
                               " ALT=\\\"Dictate Report\\\"" ) + "</a>\n";
    }
    else
      rv += indent +
          Button.getJsButton( dataSource.getSession(), "Dictate.d",
                             " ALT=\\\"Dictate Report Disabled\\\"" ) +
          "\n";
    indent = unIndent( indent );
    rv += indent + "</TD>\n";
    // END Dictate Report

    indent = unIndent( indent );
    rv += indent + "</TR>\n";

    indent = unIndent( indent );
    rv += indent + "</Table>\n";

    return rv;
  }
}
