/*
 * Top node of a layout tree: it records the layout type, holds one content part, and moves the
 * tree between an ISO-8859-1 XML file and memory. A new root starts with an AreaGroup named after
 * its type. parseFile checks the XML header, reads an optional layout type line and builds a root
 * from it, then parseXML replaces that AreaGroup with the part built from the rest of the file.
 * getHtml wraps the content part's HTML with a stylesheet chosen by mode, an add-child form in XML
 * editing mode and a focus script. During that call it borrows a render id from the shared
 * RENDERMAP. Child-editing methods, clone, isVisible and the properties form throw here, since the
 * root only delegates to its single child.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class LayoutRoot extends LayoutPart
{

  //
  // static stuff
  //

  private static final String TYPE_XML_LINE_PREFIX = "<layout type=\"";
  private static final String TYPE_XML_LINE_SUFFIX = "\">";

  /**
   * Builds the exact type line, e.g. report gives <layout type="report">; the constructor compares
   * lines built this way, so a type line read from a file must equal one of them exactly.
   */
  private static String getXmlLayoutLine(String layoutType)
  {
    return TYPE_XML_LINE_PREFIX + layoutType + TYPE_XML_LINE_SUFFIX;
  }

  /**
   * Create an LayoutRoot which is not empty.
   */
  public static final LayoutRoot createLayoutRoot(String fullLayoutType)
  {
    // The type line is built from the short form of the given type, while the full type is passed
    // on unchanged; the constructor throws if no entry of LAYOUTTYPES yields the same line.
    return new LayoutRoot(getXmlLayoutLine(getShortLayoutType(fullLayoutType)), fullLayoutType);
  }

  /**
   * Create an LayoutRoot by reading the XML from a file.
   */
  public static LayoutRoot parseFile(String fileName, String fullLayoutType) throws Exception
  {
    DEBUG("parseFile");

    BufferedReader reader = new BufferedReader(
        new InputStreamReader(new FileInputStream(fileName), "ISO-8859-1"));
    try {

    // The first line must start with an XML 1.0 declaration; anything else is rejected before any
    // part is built.
    if (!reader.readLine().trim().startsWith("<?xml version=\"1.0\"")) {
      throw new IMException("Incorrect header in file \"" + fileName + "\"");
    }
      
    String line = readLine(reader); // <layout..>
    // The type line is optional: when the second line is not one, the layout is treated as a
    // report and that line becomes the first line of the content.
    String typeLine = getXmlLayoutLine("report"); // default
    if (line.startsWith(TYPE_XML_LINE_PREFIX)) {
      typeLine = line;
      line = readLine(reader);
    }


    LayoutRoot newRoot = new LayoutRoot(typeLine, fullLayoutType);

    // parseXML replaces the constructor's default AreaGroup with the part built from this line
    // onward; init and the file name are applied only after parsing succeeds.
    newRoot.parseXML(line, reader);
    newRoot.init();
    newRoot.setXmlFileName(fileName);
        
    return newRoot;
    } finally {
      // The reader is closed here both on success and when parsing or construction throws.
      reader.close();
    }
  }


  public static void writeFile(LayoutRoot aRoot, String fileName) throws IOException
  {
    DEBUG("writeFile");

    // The declaration names ISO-8859-1 to match the bytes written below; String.getBytes writes a
    // replacement byte for any character outside that charset.
    String xmlStringToWrite = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" + aRoot.generateXML("");
    FileOutputStream outputStream = new FileOutputStream(fileName);

    outputStream.write(xmlStringToWrite.getBytes("ISO-8859-1"));
    outputStream.close();
    // The name is recorded only after the bytes are written and the stream is closed, so a later
    // save() targets the file that was last written.
    aRoot.setXmlFileName(fileName);
  }


  protected static String generateRenderID()
  {
    // Returns the smallest non-negative integer that is not yet a RENDERMAP key, e.g. with keys
    // "0" and "2" present it returns "1"; the key is not stored here.
    int id = 0;
    while (RENDERMAP.containsKey(id + ""))
      id++;

    return "" + id;
  }
    

  protected static void destructRenderStuff(String id)
  {
    // Removing the key lets generateRenderID hand the same id out again.
    RENDERMAP.remove(id);
  }

  // Escapes a value for use inside a double-quoted JavaScript string in HTML
  private static String escapeJsString(String value)
  {
    // Example: a"b<c becomes a\"b\x3cc; escaping < and > stops a value such as </script> from
    // ending the surrounding script element.
    StringBuffer escaped = new StringBuffer(value.length());
    for (int i = 0 ; i < value.length() ; i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\\': escaped.append("\\\\"); break;
        case '"': escaped.append("\\\""); break;
        case '\'': escaped.append("\\'"); break;
        case '<': escaped.append("\\x3c"); break;
        case '>': escaped.append("\\x3e"); break;
        case '\n': escaped.append("\\n"); break;
        case '\r': escaped.append("\\r"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }
    

  //
  // producer stuff
  //

  private String m_layoutType = null;
  private Validator m_validator;
  private String m_fileName = null;
        
  private String m_shortFileName = null;

  /**
   * Each known layout type is turned into the line it would produce and compared with the given
   * line; the first match fixes the short type, and the full type falls back to it.
   */
  public LayoutRoot(String layoutTypeLine, String fullLayoutType)
  {
    super(null, null);
        
    for (int i = 0 ; i < LAYOUTTYPES.size() ; i++) {
      if (getXmlLayoutLine(getShortLayoutType(LAYOUTTYPES.get(i))).equals(layoutTypeLine)) {
        m_layoutType = getShortLayoutType(LAYOUTTYPES.get(i));
        break;
      }
    }

    m_sFullLayoutType = fullLayoutType == null ? m_layoutType : fullLayoutType;

    // This check comes after the full type is assigned; an unmatched line throws here, before any
    // child exists.
    if (m_layoutType == null) {
      throw new RuntimeException("unrecognized layout descriptor: " + layoutTypeLine);
    }

    AreaGroup areaGroup = new AreaGroup(this);

    // The default child's ID is the type with its first letter upper-cased plus Root, e.g. report
    // gives ReportRoot.
    try {
      String layoutType = getLayoutType();
      char lowerCaseLetter = layoutType.charAt(0);
      String upperCaseLetter = Character.toUpperCase(lowerCaseLetter) + layoutType.substring(1);
      areaGroup.setID(upperCaseLetter + "Root");
    } catch (IMException ex) {
      throw new RuntimeException("This shouldn't have happened!!!");
    }

    // Index 0 is the only child slot that the rest of this class reads.
    children.add(0, areaGroup);
  }

  protected String getNewForm(IMSession session, String indent)
  {
    // Emits a hidden form that posts cOp=add to editReportXml.jsp with this root's layout type,
    // file name line and ID; cPrevID and cChildType are left empty here.
    StringBuffer result = new StringBuffer(indent + "<form method=post name=\"addChildForm\" id=\"addChildForm\" action=\"editReportXml.jsp\">\n");
    indent = indent(indent);

    result.append(indent + "<input type=hidden name=\"cOp\" value=\"add\">\n");
    result.append(indent + "<input type=hidden name=\"scrollx\" value=\"0\">\n");
    result.append(indent + "<input type=hidden name=\"scrolly\" value=\"0\">\n");
    result.append(indent + "<input type=hidden name=\"cLayoutType\" value=\"" + getLayoutType() + "\">\n");
    result.append(getCFileNameLine(session, indent));
    result.append(indent + "<input type=hidden name=\"cID\" value=\"" + getID() + "\">\n");
    result.append(indent + "<input type=hidden name=\"cPrevID\" value=\"\">\n");
    result.append(indent + "<input type=hidden name=\"cChildType\" value=\"\">\n");          
    indent = unIndent(indent);
    result.append(indent + "</form>\n");

    return result.toString();
  }

  public String getLayoutType()
  {
    return m_layoutType;
  }

  /**
   * Full layout type; falls back to the short layout type when none
   * was supplied.
   */
  private final String m_sFullLayoutType;
  public String getFullLayoutType()
  {
    return m_sFullLayoutType;
  }

  private String getXmlLayoutLine()
  {
    return getXmlLayoutLine(getLayoutType());
  }

  //
  // getXmlFileName - return file name - if it exists, null otherwise
  //

  public final String getXmlFileName()
  {
    return m_fileName;
  }

  public final String getShortXmlFileName() {
    return m_shortFileName;
  }


  //
  // setXmlFileName - set file name for file name
  //

  public final void setXmlFileName(String aFileName)
  {
    m_fileName = aFileName;
        
    m_shortFileName = aFileName;
    // The short name is the text after the last '/', e.g. reports/x.xml gives x.xml; without a
    // slash it is the whole name.
    int dirSlashAt = aFileName.lastIndexOf('/');
    if (dirSlashAt > -1) {
      m_shortFileName = aFileName.substring(dirSlashAt + 1);
    }
  }

  public void setValidator (Validator validator) {
    m_validator = validator;
  }

  public Validator getValidator() {
    return m_validator;
  }

  //
  // util
  //
    
  public LayoutRoot getRoot()
  {
    return this;
  }

  public List<LayoutPart> getChildren()
  {
    return children;
  }

  // private instance
  private final List<LayoutPart> children = new ArrayList<LayoutPart>();

  public void check() throws IMException
  {
    // Only the single child is checked; its error message is stored on it instead of being thrown,
    // and a passing check clears any earlier message.
    LayoutPart child = children.get(0);

    try {
      child.check();
      child.m_serror = null;
    } catch (IMException imx) {
      child.m_serror = imx.getMessage();
    }
  }

  public void checkMandatory(Validator validator)
  {
    children.get(0).checkMandatory(validator);
  }

  // not implemented

  public boolean isInType(String aType)
  {
    return false;
  }

  public void checkProperties() throws IMException
  {
  }

  public String getPropertiesForm(String aIndent, IMSession aSession)
  {
    throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
  }

  // meaningless stuff

  protected boolean isVisible(String operatingMode, LayoutDataSource dataSource)
  {
    throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
  }

  public void fwdChild(String id) throws IMException
  {
    throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
  }

  public void addChild (String sChildType, String fileName, IMRequest req) throws IMException
  {
    throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
  }

  public void bckChild(String id) throws IMException
  {
    throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
  }

  public void removeChild(String id) throws IMException
  {
    throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
  }

  public LayoutPart clone(LayoutPart parent) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
  {
    throw new RuntimeException("This method has no meaning for LayoutRoots!!!");
  }

  public void init()
  {
  }


  //
  // XML reading functions
  //

  public void parseXML(String firstLine, BufferedReader buff) throws IMException
  {
    // getPart picks the part for the first line; after parsing, that part replaces whatever child
    // the root held, so the root keeps one child.
    LayoutPart child = getPart(firstLine, this);

    child.parseXML(firstLine, buff);
    child.init();
    children.clear();
    children.add(child);
  }

  public String generateXML(String aIndent)
  {
    // The type line is written first, right where parseFile looks for it after the XML
    // declaration.
    return getXmlLayoutLine() + "\n" + children.get(0).generateXML(aIndent);
  }

  //
  // HTML writer functions
  //

  public String getHtml(String indent, String operatingMode, LayoutDataSource dataSource) {
    // Passing null is harmless, because the four-argument form always generates its own render id.
    return getHtml(indent, operatingMode, dataSource, null);
  }
        
  public String getHtml(String indent, String operatingMode, LayoutDataSource dataSource, String renderID) {
    if (!"xml editing".equals(operatingMode)) {
      Validator.getDefaultValidator(dataSource, this);
    }

    // Run the validator's preValidate() step
    if (m_validator != null) {
      m_validator.preValidate();
    }
            
    // Each mode selects its own stylesheet, e.g. viewonly links /cases/LayoutStylesView.css; an
    // unlisted mode throws before any HTML is built.
    String styleSource = "LayoutStyles";
    if ("viewonly".equals(operatingMode))
      styleSource += "View";
    else if ("editonly".equals(operatingMode))
      styleSource += "Edit";
    else if ("printfriendly".equals(operatingMode))
      styleSource += "Printfriendly";
    else if ("xml editing".equals(operatingMode))
      styleSource += "XMLEdit";
    else if ("batch approving".equals(operatingMode))
      styleSource += "BatchReportSign";
    else
      throw new RuntimeException("Unhandled operatingMode: " + operatingMode);
        
    String addChildForm = "";

    if ("xml editing".equals(operatingMode)) {
      addChildForm = getNewForm(dataSource.getSession(), indent);
    }

    String styleString =
        "<LINK REL=StyleSheet HREF=\"/cases/" + styleSource + ".css\" TYPE=\"text/css\">\n";

    String focusedString = "";

    // The focused element ID comes from the request and is escaped before it is placed inside the
    // script string.
    String focusedElementID = dataSource.getSession().imRequest.getVal("state_focused_element", "");

    if (focusedElementID.length() > 0) {
      focusedString = "<script language=javascript>my_getelementbyid(\"" + escapeJsString(focusedElementID) + "\").focus();</script>";
    }

    // Any renderID passed in is replaced; the new id is held only while the child renders and is
    // released right after.
    renderID = generateRenderID();

    String retVal = children.get(0).getHtml(indent, operatingMode, dataSource, renderID);

    destructRenderStuff(renderID);

    // The focus script comes last, so the element it looks up is already in the page when the
    // script runs.
    return styleString + addChildForm + retVal + focusedString;
  }

  public void save() throws IOException
  {
    // Writes to the name recorded by parseFile or by the last writeFile.
    writeFile(this, getXmlFileName());
  }

  public void save(String filename) throws IOException
  {
    writeFile(this, filename);
  }

}
