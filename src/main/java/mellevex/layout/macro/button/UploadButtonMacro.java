/*
 * Renders the HTML for a layout button that scans, uploads, shows, prints and deletes attachments
 * tied to one record. checkProperties reads and validates the macro properties into fields, so it
 * must run before getHtml, which reads those fields and builds links that open popup JSP pages. In
 * generic mode getHtml lists, in a grid, every attachment name AttachmentManager returns for the
 * scan type and record id. Otherwise it handles a single named attachment. For each attachment
 * shown, putPrintButtons adds client print links, server print links or both, according to the
 * print type.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.jsputil.AttachmentManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

public class UploadButtonMacro extends ButtonMacro {

  protected final static String PRINTTYPE = "printtype";
  protected final static String SCANTYPE = "scantype";
  protected final static String SCANNAME = "scanname";
  protected final static String SOURCE = "source";
  protected final static String PREVIEW = "preview";
  protected final static String GENERIC = "generic";
  
  /**
   * Number of attachment cells per table row in generic mode; with 10 attachments, indexes 0-7
   * fill the first row and 8-9 the second.
   */
  protected final static int MAXCELLNUM = 8;

  /**
   * After a successful checkProperties this holds "client", "server" or "client&server";
   * putPrintButtons chooses its links from it.
   */
  private String m_printType;
  private boolean m_isPreview = false;
  private boolean m_isGeneric = false;
  private String m_scanType;
  /**
   * Name of the data-source column whose value identifies the record; it stays null when the
   * "content" property is absent.
   */
  private String m_colid;
  /**
   * The scan name and source are read only when the macro is not generic; in generic mode both
   * stay null.
   */
  private String m_scanName;
  private String m_source;

  public UploadButtonMacro(LayoutPart part) {
    super(part);
  }

  public void init() throws IMException {
    
  }

  /**
   * Validation stops at the first missing or invalid required property and throws IMException, so
   * any fields after that point stay unset.
   */
  public void checkProperties() throws IMException {
    String idTxt = getID();
    // The ID gets a leading space so it can be appended to error messages; an absent ID adds
    // nothing.
    idTxt = (idTxt == null ? "" : " " + idTxt);

    m_printType = getProperty(PRINTTYPE);
    if (m_printType == null) {
      throw new IMException("Required property \"" + PRINTTYPE +
          "\" missing in RecordButtonMacro" + idTxt + "!");
    }
    if (!"client".equals(m_printType) &&
        !"server".equals(m_printType) &&
        !"client&server".equals(m_printType)) {
      throw new IMException("Illegal value of property \"" +
          PRINTTYPE + "\": \"" + m_printType + "\" in RecordButtonMacro " +
          idTxt + "!");

    }

    // Only the exact value "yes" turns on preview or generic mode; any other value, including
    // "Yes", keeps the default of false.
    if ("yes".equals(getProperty(PREVIEW))) {
      m_isPreview = true;
    }
    if ("yes".equals(getProperty(GENERIC))) {
      m_isGeneric = true;
    }

    m_scanType = getProperty(SCANTYPE);
    if ((m_scanType == null) || (m_scanType.length() == 0)) {
      throw new IMException("Required property \"" + SCANTYPE +
          "\" missing in RecordButtonMacro" + idTxt + "!");
    }

    m_colid = getProperty("content");

    // Single-attachment mode needs a fixed scan name and source, because generic mode takes its
    // attachment names from AttachmentManager instead.
    if (!m_isGeneric) {
      m_scanName = getProperty(SCANNAME);
      if ((m_scanName == null) || (m_scanName.length() == 0)) {
        throw new IMException("Required property \"" + SCANNAME +
            "\" missing in RecordButtonMacro" + idTxt + "!");
      }
  
      m_source = getProperty(SOURCE);
      if ((m_source == null) || (m_source.length() == 0)) {
        throw new IMException("Required property \"" + SOURCE +
            "\" missing in RecordButtonMacro" + idTxt + "!");
      }
    }
  }

  /**
   * For "client&server" both branches match, so two buttons are produced; each button sits inside
   * an anchor whose onClick opens a popup window.
   */
  public String putPrintButtons(String fileName, LayoutDataSource dataSource) {
    StringBuffer buffer = new StringBuffer(1024);

    Helper.DEBUG("Uploading", "filename (scanmacro): " + fileName);

    if (m_printType.equals("client") ||
        m_printType.equals("client&server")) {
      String printURL = "/scheduler/printStatic.jsp?cFileName=" +
          fileName + "&cPrintType=client";
      // With preview on, the client link adds cPreview=yes to the static print page, which opens
      // in a 1024x768 window.
      if (m_isPreview) {
        printURL += "&cPreview=yes";
      }
      buffer.append("<A HREF='#' onClick=\"window.open('" + printURL +
          "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=1024, height=768'); return false;\"> ");
      buffer.append(JSHelper.getJsButton(dataSource.getSession(),
          "printWorkstation",
          "Print on Workstation"));
      buffer.append("</A>&nbsp;");
    }

    if (m_printType.equals("server") ||
        m_printType.equals("client&server")) {
      String printURL = null;
      // Without preview, the static print URL is URL-encoded and passed as cPrintURL to the server
      // print page, which opens in a small 200x50 window. With preview, the static page opens
      // directly with cPreview=yes.
      if (!m_isPreview) {
        String ppUrl = "/scheduler/printStatic.jsp?cFileName=" +
            fileName + "&cPrintType=server";
        printURL = "/scheduler/printServer.jsp?cPrintURL=" +
            Helper.URLEncode(ppUrl);
        buffer.append("<A HREF='#' onClick=\"window.open('" + printURL +
            "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=200, height=50'); return false;\"> ");
      } else {
        printURL = "/scheduler/printStatic.jsp?cFileName=" +
            fileName + "&cPrintType=server";
        String preURL = printURL + "&cPreview=yes";
        buffer.append("<A HREF='#' onClick=\"window.open('" + preURL +
            "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=1024, height=768'); return false;\"> ");
      }
      buffer.append(JSHelper.getJsButton(dataSource.getSession(),
          "printServer",
          "Print on Server"));

      buffer.append("</A>&nbsp;");

    }

    return buffer.toString();
  }

  public String getHtml(String indent, String userMode,
                        LayoutDataSource dataSource, String expParams) {
    StringBuffer buffer = new StringBuffer(1024);
    String paramNames = "";
    String colValue = "";
    // With no content column the record id stays empty, so the query string carries "id=".
    if (m_colid != null) {
      colValue = (String) dataSource.getValue(null, m_colid, "");
      Helper.DEBUG("UploadButtonMacro", "idValue:" +
          colValue);

    }
    // This query string is shared by the scan, upload, show and delete pages. For example, scan
    // type "xray", id "42" and name "report" give "?type=xray&id=42&name=report".
    String params = paramNames + "?type=" + m_scanType
                     + "&id=" + colValue
                     + "&name=" + m_scanName;

    if (m_isGeneric) {
      // Scan and upload buttons appear only in "editonly" mode; in other modes attachments can
      // only be shown and printed.
      if (userMode.equals("editonly")) {

        buffer.append("<A HREF=\"#\" " +
                      "onclick=\"window.open( '/scheduler/getscanname.jsp" +
                      params + "&cGeneric=yes', 'PopUpScan', " +
                      "'resizable=yes,width=400,height=120'); return false;\"> ");

        buffer.append(JSHelper.getJsButton(dataSource.getSession(),
            "scan", "Scan Attachment"));
        buffer.append("</A>&nbsp;");

        buffer.append("<A HREF=\"#\" " +
                      "onclick=\"window.open( '/scheduler/browseupload.jsp" +
                      params + "&cGeneric=yes', 'PopUpBrowse', " +
                      "'resizable=yes,width=550,height=120'); return false;\"> ");

        buffer.append(JSHelper.getJsButton(dataSource.getSession(),
	        "uploadButton", "Upload Attachment"));
        buffer.append("</A>&nbsp;");
      }

      String scanNames[] = AttachmentManager.getNamesGeneric(m_scanType,
          colValue);

      // A null or empty name array skips the table, so only the edit-mode buttons, if any, are
      // rendered.
      if (scanNames != null && scanNames.length > 0) {

        buffer.append("<table width=\"100%\" border=1 bgcolor=\"#cccccc\"><tr>");

        for (int i = 0; i < scanNames.length; ++i) {
          // start a new row after every MAXCELLNUM cells
          if (i!=0 && i%MAXCELLNUM==0) buffer.append("</tr><tr>");
          // The attachment name is HTML-encoded for display; each cell then gets show, print and,
          // in edit mode, delete links built from the relative file name.
          buffer.append("<td>" + Helper.htmlEncode(scanNames[i]) + "<BR>");

          String scanFilename = AttachmentManager.getRelativeFileNameGeneric(m_scanType,
              colValue, scanNames[i]);
          buffer.append("<A HREF=\"#\" " +
                        "onclick=\"window.open( '/cases/showattachment.jsp?cFileName=" +
                        scanFilename + "', " +
                        "'PopUpScan', 'resizable=yes,width=1024,height=768'); return false;\"> ");

          buffer.append(JSHelper.getJsButton(dataSource.getSession(),
              "openButton", "Show Attachment"));
          buffer.append("</A>&nbsp;");

          buffer.append(putPrintButtons(scanFilename, dataSource));
          
          if (userMode.equals("editonly")) {
            buffer.append(
                "<A HREF=\"#\" onclick=\"window.open( '/scheduler/delattachment.jsp" +
                "?cFileName=" +
                scanFilename + 
                "&cPreview=yes" +
                "', 'DelAttachment', " +
                "'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
              buffer.append(JSHelper.getJsButton(dataSource.getSession(),
                  "deleteButton", "Delete Attachment"));
              buffer.append("</A>&nbsp;");
            }

          buffer.append("</td>");
        }
        buffer.append("</tr></table>");
      }
    } else {
      buffer.append(indent + "<table cellpadding=0 cellspacing=0><tr>\n");

      // The single attachment counts as present when AttachmentManager returns a non-null file.
      // This decides between the "Not Uploaded" label and the show, print and delete buttons.
      boolean isNotEmpty = (AttachmentManager.getFile(m_scanType, colValue, m_scanName)!=null);

      if (!isNotEmpty) {
        buffer.append(indent + "<td>" + "Not Uploaded" + "&nbsp;&nbsp;" + "</td>");
      }

      buffer.append(indent + "<td>");

      if (userMode.equals("editonly")) {

        // The source property picks the popup: "scan" opens the scanner page, and any other value
        // opens the browse-upload page.
        if ("scan".equals(m_source)) {

          buffer.append("<A HREF=\"#\" " +
                        "onclick=\"window.open( '/scheduler/scan.jsp" +
                        params + "', 'PopUpScan', " +
                        "'resizable=yes,width=250,height=100'); return false;\"> ");

          buffer.append(JSHelper.getJsButton(dataSource.getSession(),
              "scan", "Scan Attachment"));
          buffer.append("</A>&nbsp;");
        } else {
          buffer.append("<A HREF=\"#\" " +
                        "onclick=\"window.open( '/scheduler/browseupload.jsp" +
                        params + "', 'PopUpBrowse', " +
                        "'resizable=yes,width=350,height=120'); return false;\"> ");

          buffer.append(JSHelper.getJsButton(dataSource.getSession(),
              "uploadButton", "Upload Attachment"));
          buffer.append("</A>&nbsp;");

        }
      }

      if (isNotEmpty) {
        // Here the show and delete links pass the type, id and name parameters, while the print
        // buttons get the relative file name from AttachmentManager.
        buffer.append("<A HREF=\"#\" " +
                      "onclick=\"window.open( '/cases/showattachment.jsp" +
                      params + "', 'PopUpScan', " +
                      "'resizable=yes,width=1024,height=768'); return false;\"> ");

        buffer.append(JSHelper.getJsButton(dataSource.getSession(),
            "openButton", "Show Attachment"));
        buffer.append("</A>&nbsp;");

        String scanFilename = AttachmentManager.getRelativeFileName(m_scanType, colValue, m_scanName);

        buffer.append(putPrintButtons(scanFilename, dataSource));

        if (userMode.equals("editonly")) {
          buffer.append(
              "<A HREF=\"#\" onclick=\"window.open( '/scheduler/delattachment.jsp" +
              params +
              "&cPreview=yes" +
              "', 'DelAttachment', " +
              "'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
          buffer.append(JSHelper.getJsButton(dataSource.getSession(),
              "deleteButton", "Delete Attachment"));
          buffer.append("</A>&nbsp;");
        }
      }

      // Closes the single cell and the table opened at the start of this branch.
      buffer.append("</td></tr></table>\n");
    }

    return buffer.toString();
  }
}
