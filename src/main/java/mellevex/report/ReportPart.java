package mellevex.report;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.util.Button;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public abstract class ReportPart {

	// colors to highlight editable frames
	static protected String[] BORDERS = new String[5];
	/**
	 * Each of the three border arrays has exactly five entries, index 0 to 4, and the same index
	 * picks matching normal, dark and light shades.
	 */
	static protected String[] DARKBORDERS = new String[5];
	static protected String[] LIGHTBORDERS = new String[5];
    static { 
     BORDERS[0] = "#0000FF";
     DARKBORDERS[0] = "#0000e0";
     LIGHTBORDERS[0] = "#2222FF";
     
     BORDERS[1] = "#FF0000";
     DARKBORDERS[1] = "#e00000";
     LIGHTBORDERS[1] = "#FF2222";
     
     BORDERS[2] = "#00FF00";
     DARKBORDERS[2] = "#00e000";
     LIGHTBORDERS[2] = "#22FF22";
     
     BORDERS[3] = "#FF00FF";
     DARKBORDERS[3] = "#e000e0";
     LIGHTBORDERS[3] = "#FF22FF";
     
     BORDERS[4] = "#b0b000";
     DARKBORDERS[4] = "#a0a000";
     LIGHTBORDERS[4] = "#b0b022";
    }

	/**
	 * this is there for occasional debug messages only
	 */
	static protected final boolean DEBUG = false;

	static protected void DEBUG(String msg) {
	    // Prints only while the compile-time DEBUG flag is true. The instance method debug()
	    // always does nothing.
	    if (DEBUG) System.out.println("ReportPart." + msg);
	  }

	protected void debug(String msg) {
	  }

	static protected Syslog m_logger = new Syslog("ReportPart", 0, IMEnv.getEnv("LOG_FACILITY"));

    static protected int IDCOUNTER = 0;

    /**
     * Marks form fields that map to properties, keeping them apart from control fields such as
     * cOp, cID and scrollx.
     */
    static final private String FORMPREFIX = "rty_";

  public String getProperty(String name) {
    return(properties.getProperty(name));
  }

  public final String getXmlFileName() {
    if (getParent() != null)
      return getRoot().getXmlFileName();
    return fileName;
  }

  public final String getShortXmlFileName() {
      if (getParent() != null)
          return getRoot().getShortXmlFileName();
      return shortFileName;
    }

  public final void setXmlFileName(String xmlFileName) {
    // The file names are stored only on the root. Any other part forwards reads and writes to its
    // root, so every part of a tree reports the same file.
    if (getParent() != null) {
      getRoot().setXmlFileName(xmlFileName);
    } else {
        fileName = xmlFileName;
        shortFileName = xmlFileName;
        // The short name is the part after the last '/'. For example, "reports/a.xml" gives
        // "a.xml", and a name without '/' is kept whole.
        int separatorPos = fileName.lastIndexOf('/');
        if (separatorPos > -1)
          shortFileName = fileName.substring(separatorPos+1);
    }
  }

  
  public String getProperty(String name, String defaultValue) {
    String value = properties.getProperty(name);
    if (value != null)
      return value;

    return defaultValue;
  }

  public void setProperty(String name, String value) {
    if (value == null) {
      properties.remove(name);
    } else {
      properties.setProperty(name, value);
    }
  }

  public String getBGColor() {
    // innercolor takes precedence over bgcolor on the same part, and only if neither is set does
    // the lookup move to the parent. The result is null at the root.
    String innercolor = getProperty(INNERCOLOR);
    if (innercolor != null)
      return(innercolor); // found it!

    String bgcolor = getProperty(BGCOLOR);
    if (bgcolor != null)
      return(bgcolor); // found it!

    if (getParent() != null)
      return(parent.getBGColor()); // go up in hierarchy

    return(null);
  }

  private boolean underGetID = false;
  public String getID() {
    debug("getID");
    String id = getProperty(ID);
    if (id != null)
      return(id);

    // the id of an element is unknown => generate one
    if (underGetID == true) {
      // tried to generate one again => circular call of setID() might have happened
      // ensure that we exit gracefully:
      return(null);
    } else {
      // try to generate a new id
      underGetID = true; // ensure we know we are underGetID

      // generate and set a new ID
      id = "ID_" + IDCOUNTER;
      IDCOUNTER++;

      try {
        // set the new id:
        // the call is the reason why we need the "underGetID" stuff here
        setID(id);
        underGetID = false;
        return(id);
      } catch (IMException ex) {
        // the generated id was not unique
        underGetID = false;
        // try again to create a new ID
        return(getID());
      }
    }
  }

  public void setID(String id) throws IMException {
    debug("setID");
    if (id != null) {
      // Returning early when the id is unchanged matters: otherwise the uniqueness lookup below
      // would find this part itself and reject its own id.
      if (id.equals(getProperty(ID)))
        return; // nothing to do if it already is the same id

      // needs to be unique
      ReportPart descendant = getRoot().getDescendant(id);
      if (descendant != null)
        throw new IMException(
             "ReportPart.setID: ID \""
           + id
           + "\" is not unique!"
        );
      properties.setProperty(ID, id);
    } else {
      properties.remove(ID);
    }
  }

  public ReportPart getRoot() {
    if (getParent() == null)
      return(this);

    return(getParent().getRoot());
  }

  public ReportPart getDescendant(String id) {
    debug("getDescendant");

    // this one?
    if (id.equals(getProperty(ID)))
      return(this);

    // or one of the children?
    for (int i=0; i < getChildren().size(); i++) {
      ReportPart descendant = ((ReportPart)getChildren().get(i)).getDescendant(id);
      if (descendant != null)
        return(descendant);
    }

    // not found...
    return(null);
  }

  public void setParent(ReportPart parent) {
    this.parent = parent;
  }

  public int getLevel() {
    if (getParent() == null)
      return(0);
    // The root is level 0, and each step down adds one.
    return(getParent().getLevel()+1);
  }

  public boolean isAddendum() {
    debug("isAddendum");
    ReportPart helpElem = this;
    // get next areagroup
    while ((helpElem != null)&&(!(helpElem instanceof AreaGroup)))
      helpElem = helpElem.getParent();
    AreaGroup helpAreaGroup = (AreaGroup)helpElem;

    // Starting at the nearest AreaGroup, every ancestor above it is cast to AreaGroup, so this
    // walk expects an unbroken chain of AreaGroups up to the root. Otherwise the cast throws
    // ClassCastException.
    while (helpAreaGroup != null) {
      if ((helpAreaGroup.getType() != null)&&(((AreaGroup)helpAreaGroup).getType().equals(ADDENDUM)))
        // got the type: there is a type "addendum" somewhere on the path
        return(true);

      helpAreaGroup = (AreaGroup)helpAreaGroup.getParent();
    }

    // did not find the type: this one is not in addendum
    return(false);
  }

  public boolean isExternal() {
    debug("isExternal");
    ReportPart helpElem = this;
    // get next areagroup
    while ((helpElem != null)&&(!(helpElem instanceof AreaGroup)))
      helpElem = helpElem.getParent();
    AreaGroup helpAreaGroup = (AreaGroup)helpElem;

    // Same walk as isAddendum: true if any AreaGroup on the path up to the root has type
    // "external".
    while (helpAreaGroup != null) {
      if ((helpAreaGroup.getType() != null)&&(helpAreaGroup.getType().equals(EXTERNAL)))
        // got the type: there is a type "external" somewhere on the path
        return(true);

      helpAreaGroup = (AreaGroup)helpAreaGroup.getParent();
    }

    // did not find the type: this one is not external
    return(false);
  }

  //----------------------------------------------------------
  // static methods

  /**
   * generates a single ReportPart object from an XML line.
   * e.g.: line = "<element placement=\"vertical\">Tumourlokalisation</element>"
   * creates an Element.
   * @param line XML input line like '<element name1="wert1">Text</element>'
   * @param parent ReportPart to be used as parent, can be null
   * @return ReportPart, or null for a null line or a comment
   */
  public static ReportPart getPart(String line, ReportPart parent) throws IMException {
    if (parent != null)
       parent.debug("getPart");

    // get the part-tag
    String partName = line;
    if (line == null || line.trim().startsWith("<!--"))
      return(null); // no further processing

    if (line.trim().startsWith("<")) {
      String argumentLine = (line.substring(1)).trim();
      int spacePosition = argumentLine.indexOf(" ");
      int closePosition = argumentLine.indexOf(">");
      if (closePosition < 0)
        throw new IMException("Malformed XML element: \"" + line + "\"");

      // The tag name ends at the first space, '/' or '>', whichever comes first. For "element
      // placement=..." that gives "element". For "<element>Text</element>" no space exists, and
      // the '/' of the closing tag lies after '>', so the name ends at '>' and is "element" again.
      if ((spacePosition == -1)||(closePosition < spacePosition)) {
        spacePosition = argumentLine.indexOf("/");
        if ((spacePosition == -1)||(closePosition < spacePosition))
          spacePosition = closePosition;
      }

      if (spacePosition == -1)
        throw new IMException("Malformed XML element: \"" + line + "\"");
      partName = argumentLine.substring(0, spacePosition);
    }

    // A line that does not start with '<' is looked up whole as a class name, so plain text lines
    // end up as "unknown class" errors.
    String className = CLASS_MAP.getProperty(partName);
    if (className == null)
      throw new IMException("unknown class: " + partName);

    ReportPart result;
    try {
      // Only the four tag names in CLASS_MAP can be instantiated, so new part types must be added
      // there and in getNewCombo.
      result = (ReportPart)(Class.forName(className).newInstance());
      if (parent != null)
        result.setParent(parent);
    } catch (ClassNotFoundException ex) {
      throw new IMException("Class with name \"" + className + "\" not found!");
    } catch (InstantiationException ex) {
      throw new RuntimeException("Class with name \"" + className + "\" could not be instantiated!");
    } catch (IllegalAccessException ex) {
      throw new RuntimeException("Class with name \"" + className + "\" cannot be accessed!");
    }

    // result is ready to be used...
    return(result);
  }

  /**
   * read the next non-empty line and return it trimmed.
   * removes comments and returns null at the end of the file
   * @param file BufferedReader member
   * @return trimmed String or null
   * @throws IOException
   * @throws IMException
   */
  public static String readLine(BufferedReader file) 
    throws IOException, IMException
  {
    DEBUG("readLine");

    // read the next line
    String line = file.readLine();
    DEBUG("Red line: " + line);

    // ende ereicht?
    if (line == null)
      return(line); // ready...

	// Sometimes the file has \r\n and readLine() of
	// BufferedReader only got rid of the \n. Remove \r.
	if ((line != null)&&(line.endsWith("\r"))) {
		line = line.substring(0, line.length()-1);
	}

    // look for comments
    int commStart = line.indexOf("<!--");
    // The loop runs only while a comment starts after column 0. A line that begins with "<!--" is
    // passed through unchanged and is later skipped by getPart, which returns null for it.
    while (commStart > 0) {
      int commEnd      = line.indexOf("-->", commStart);
      if (commEnd < 0)
        throw new IMException(
             "Unclosed comment detected in line: " 
           + line
        );

      // cut out the comment
      line = 
          line.substring(0, commStart)
        + line.substring(commEnd+3, line.length());

      // look for the next comment-start
      commStart = line.indexOf("<!--");
    }

    // handle the rest of the line:
    line = line.trim();
    if (line.length() == 0) {
      // nothing left => read next line
      line = readLine(file);
    }

    return(line);
  }

  /**
   * creates a new empty report and writes it into the given file.
   * @param xmlFileName String
   * @return ReportPart
   * @throws IOException
   */
  public static ReportPart createNewReport(String xmlFileName) throws IOException {
    DEBUG("createNewReport");

    ReportPart result = new AreaGroup();
    try {
      // A new part has no parent or children, so this id cannot collide.
      result.setID("ReportRoot");
    } catch (IMException imEx) {
      throw new RuntimeException("This shouldn't have happened!!!");
    }

    // store reportXml with cleared data
    writeFile(result, xmlFileName);

    return(result);
  }

  /**
   * reads an input file and initializes
   * a tree of report parts. returns root of the tree.
   * throws an IMException if no root element could be found.
   * @param fileName
   * @return root of the new report
   */
  public static ReportPart parseFile(String fileName) throws Exception {
    DEBUG("parseFile");

    // open file
    BufferedReader filein = new BufferedReader(
        new InputStreamReader(new FileInputStream(fileName), "ISO-8859-1")
    );
    try {

    // check for correct header
    String line = filein.readLine();
    // The first line must be the XML header, unlike later lines, which are read through readLine
    // and have comments and blanks skipped.
    if (!line.trim().startsWith("<?xml version=\"1.0\"")) {
      throw new IMException("Incorrect header in file \"" + fileName + "\"");
    }

    // go through lines until root element is found
    line = readLine(filein);
    ReportPart result = getPart(line, null);
    // Leading comment lines make getPart return null, so reading continues until the first real
    // element, which becomes the root.
    while (result == null) {
      line = readLine(filein);
      if (line == null)
        throw new IMException("No valid root element found!");

      result = getPart(line, null);
    }

    // call parseXML() of root element
    result.parseXML(line, filein);

    result.init();

    // write file name in report object
    result.setXmlFileName(fileName);

    // return root if root element is valid
    return(result);
    } finally {
      filein.close();
    }
  }

  /**
   * writes the xml of report into file with path "fileName".
   * @param report ReportPart
   * @param xmlFileName String
   * @throws IOException
   */
  public static void writeFile(ReportPart report, String xmlFileName)
    throws IOException
  {
    DEBUG("writeFile");

    // header an add report "beneath"...
    String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
               + report.generateXML("");

    FileOutputStream fileout = new FileOutputStream(xmlFileName);
    fileout.write(xml.getBytes("ISO-8859-1"));
    fileout.close();
    // Recording the path after writing lets a later save() on any part of the tree rewrite the
    // same file.
    report.setXmlFileName(xmlFileName);
  }

  //----------------------------------------------------------
  // member methods

  /**
   * writes the xml of this report into file with path "fileName".
   * @throws IOException
   */
  public void save()
    throws IOException
  {
    // Always writes the whole tree from the root, whichever part save() is called on.
    writeFile(getRoot(), getXmlFileName());
  }

  /**
   * expects a single XML property of type name="value",
   * recognizes both quotationmarks and only spaces as delimiters.<br>
   * adds the value to "properties" member and returns the rest of
   * "line" that was not parsed.<br>
   * @param line String containing an argument
   * @param properties change request details in here
   * @param scheme give null if no plausibility checks are desired
   * @return rest of "line" that was not parsed, can be empty string
   */
  protected static String parseAttribute(String line, Properties properties, Map scheme)
    throws IMException
  {
    DEBUG("parseAttribute");

    // get the name of the argument
    int equalsPos = line.indexOf("=");
    if (equalsPos < 0)
      throw new IMException("No valid property found in input: \"" + line + "\"");
    String name = line.substring(0, equalsPos).trim();

    if (scheme != null) {
      if (scheme.containsKey(name) == false) {
        String message = "Invalid property found in input: \"" + line + "\"\n";
        message += "name=" + name + "\n";
        message += "valid names are:\n";
        Iterator i = scheme.keySet().iterator();
        while (i.hasNext()) {
          message += " * " + i.next() + "\n";
        }
        throw new IMException(message);
      }
    }

    // value and rest depend on value encapsulation loops
    String value;
    // get the rest of the line
    // value should be within the first set of quotationmarks
    // but be awere of quotationmarks within the value
    // get the value

    String rest = "";
    String remainder = line.substring(equalsPos+1).trim();
    // For a quoted value, the first quote not preceded by a backslash closes it. For example,
    // 'name="a \"b\" c" x="1"' gives the value 'a "b" c' and the rest 'x="1"'.
    if (remainder.startsWith("\"")) {
      remainder = remainder.substring(1);
      int close = remainder.indexOf('"');
      // skip quotes that are escaped
      while ((close > 0)&&(remainder.charAt(close-1) == '\\'))
        close = remainder.indexOf('"', close + 1);
      if (close < 0)
        throw new IMException("Malformed property found in input: \"" + line + "\"");
      value = remainder.substring(0, close);
      rest  = remainder.substring(close+1).trim();
    } else {
      // An unquoted value ends at the first space, "/>" or '>', whichever comes first. For
      // example, the remainder "3/>" gives the value "3" and the rest "/>", which is left for the
      // caller.
      int spacePos = remainder.indexOf(' ');
      int closePos = remainder.indexOf("/>");
      int endPos = remainder.indexOf(">");
      // skip tag terminators that are escaped
      while ((endPos > 0)&&(remainder.charAt(endPos-1) == '\\'))
        endPos = remainder.indexOf(">", endPos + 1);

      if ((spacePos < 0)||((closePos > -1)&&(closePos < spacePos)))
        spacePos = closePos;
      if ((spacePos < 0)||((endPos > -1)&&(endPos < spacePos)))
    	spacePos = endPos;

      value = remainder.substring(0, spacePos);
      rest  = remainder.substring(spacePos).trim();
    }

	// get rid of escaped quotationmarks in value
	int backSlashPos;
    // Only backslash-quote pairs are unescaped here. Backslashes in front of other characters stay
    // in the value.
    while ((backSlashPos = (value).indexOf("\\\"")) > -1)
     value = value.substring(0, backSlashPos) + value.substring(backSlashPos+1);

    if (checkAttribute(name, value, scheme)) {
	  properties.setProperty(name, value);
    } else {
      throw new IMException(
           "Invalid value ("
         + value
         + ") for property ("
         + name
         + ")!"
      );
    }

    return(rest);
  }

  protected static boolean checkAttribute(String key, String value, Map scheme) {
    DEBUG("checkAttribute");

    if (scheme == null)
	  return(true);

	// unknown keys are not valid
	Object valueType = scheme.get(key);
	// With a scheme, a key absent from it is rejected. Without a scheme, every key and value
	// passes.
	if (valueType == null)
	  return(false);
	
    // The scheme's value objects act only as type markers: a String accepts anything, a Long or
    // Float requires a parsable number, a Set lists the allowed values, and a Boolean accepts
    // exactly "true" or "false". Any other marker type is a programming error and throws.
    if (valueType instanceof String) {
      // currently no checks on strings
      return(true);
    } else if (valueType instanceof Long) {
      // check if it is a Long value
      try {
        Long.parseLong(value);
        return(true);
      } catch (NumberFormatException nfEx) {
        // not a Long
        return(false);
      }
    } else if (valueType instanceof Set) {
      return(((Set)valueType).contains(value));
    } else if (valueType instanceof Float) {
      // check if it is a Float value
      try {
        Float.parseFloat(value);
        return(true);
      } catch (NumberFormatException nfEx) {
          // not a Float
          return(false);
      }
    } else if (valueType instanceof Boolean) {
	  // Booleans can only be "true" or "false"
	  if (("true".equals(value))||("false".equals(value)))
	    return(true);
	  else
		return(false);
      
    } // else ...

    throw new RuntimeException(
         "ReportPart.checkAttribute() : unknown scheme type: " 
       + valueType.getClass().getName()
    );
  }

  /**
   * checkes the value of the "statid" property
   * and returns "true" if the report
   * was approved already and "false" otherwise.
   * In any case default is not approved.
   * @param props Properties
   * @return boolean true, if the report is approved
   */
  public static boolean isFinal(Properties props) {
    // A missing "statid" counts as "CREATED", so only an explicit "APPROVED" is final.
    return ("APPROVED".equals(props.getProperty("statid", "CREATED")));
  }

  /**
   * adds a blank to "in" and returns it
   * @param in String
   * @return String
   */
  public static String indent(String in) {
    return(in + HTML_INDENT);
  }

  public static String unIndent(String in) {
    // The input must end with one HTML_INDENT, which is one space. A shorter string throws
    // StringIndexOutOfBoundsException.
    return(in.substring(0,in.length() - HTML_INDENT.length()));
  }

  public static String indentXML(String in) {
    return(in + XML_INDENT);
  }

  public static String unIndentXML(String in) {
    // The input must end with XML_INDENT, which is two spaces.
    return(in.substring(0,in.length() - XML_INDENT.length()));
  }

  protected static Properties getInterpretation(int studyCounter,
                                   Vector presentationData, Vector comparisonData)
  {
    return(getInterpretation(studyCounter, false, presentationData, comparisonData));
  }

  protected static Properties getInterpretation(int studyCounter, boolean overallReport,
                                   Vector presentationData, Vector comparisonData)
  {
    if (overallReport)
      return((Properties)presentationData.get(0));

    // negative counters refer to comparison data
    Properties interpretation;
    // Non-negative counters index presentationData directly. Negative counters map to
    // comparisonData as -1 to index 0, -2 to index 1, and so on.
    if (studyCounter > -1)
      interpretation = (Properties)presentationData.get(studyCounter);
    else
      interpretation = (Properties)comparisonData.get(-1 * studyCounter - 1);
    return(interpretation);
  }

  protected static String props2attribs(Properties props) {
    String result = "";
    Iterator i = props.keySet().iterator();
    while (i.hasNext()) {
      String name = (String)i.next();
      String value = props.getProperty(name);
      // Each pair gets a leading space, e.g. {a=1} gives ' a="1"', ready to follow a tag name.
      result += " " + name + "=\"" + value + "\"";
    }
    return(result);
  }

  protected static String array2String(Object[] array) {
    if (array == null)
      return("null");

    String result = "length=" + array.length + "\n";
    for (int i=0; i < array.length; i++)
      result += array[i] + "\n";
    return(result);
  }

  protected static String array2String(boolean[] array) {
    if (array == null)
      return("null");

    String result = "length=" + array.length + "\n";
    for (int i=0; i < array.length; i++)
      result += array[i] + "\n";
    return(result);
  }

  protected boolean isTablelessMode(
	   String role, 
	   IMSession session, 
	   int studyCounter,
	   Vector presentationData, Vector comparisonData,
	   WorklistResult worklistResult
  ) {
	if (!PRINTFRIENDLY.equals(role))
	  // not in printfriendly mode = NOT in tablelessMode
	  return(false);

  	// Only the root returns true outright. An ancestor whose override returns false therefore
  	// makes every part below it non-tableless too.
  	if (parent != null) {
  	  // tablelessMode is true only if all ancestors are in tablelessMode
      return(parent.isTablelessMode(role, session, studyCounter,
				    presentationData, comparisonData, worklistResult));
  	} else {
  	  return(true); // Root is always tableless
  	}
  }

  protected static String generateRenderID() {
	int rendid = 0;

	// Returns the lowest number not currently used as a key. With keys "0" and "2" present it
	// gives "1", so ids freed by destructRenderStuff are reused.
	while(RENDERMAP.containsKey("" + rendid))
	  rendid++;

	return("" + rendid);
  }

  protected static Map getRenderStuff(String renderID) {
	// if necessary create first...
	if (RENDERMAP.containsKey(renderID) == false)
	  RENDERMAP.put(renderID, new HashMap());

	return((Map)(RENDERMAP.get(renderID)));
  }

  protected static void destructRenderStuff(String renderID) {
	RENDERMAP.remove(renderID);
  }

  protected static String getValue(String type, String name, int studyCounter,
  								   Vector presentationData, Vector comparisonData,
                                   WorklistResult worklistResult)
  {  
    String value = "";
    // role is either addendum or report if we display an interpretation
    if ((type.equals(ADDENDUM))||(type.equals(REPORT))
      ||(type.equals(EXTERNAL))) {
      // if role is report: always the overall report counts,
      // counter = 0 is always overall report
      Properties interpretation = null;
      // A report value always comes from entry 0, whatever studyCounter says. Addendum and
      // external values follow studyCounter.
      if (type.equals(REPORT))
        interpretation = getInterpretation(0, presentationData, comparisonData);
      else
        interpretation = getInterpretation(studyCounter, presentationData, comparisonData);
      value = interpretation.getProperty(name);
    }
  
    // role and study means: get value from studytable (property "name")
    if (type.equals(STUDY)) {
      // Without a worklist result a study value is null. Any type other than study, report,
      // addendum or external yields "".
      if (worklistResult == null)
        return(null);
      value = worklistResult.getValue(name);
    }

    return(value);
  }

  //----------------------------------------------------------
  // methods implemented by children

  /**
   * checks if current data model is valid, i.e. unique ids, no overlapping areas...<br>
   * should call check() on all children also
   */
  public abstract void check() throws IMException;

  /**
   * - generates ids if necessary<br>
   * - sets parents of children<br>
   * - does nothing else (e.g. check() is called
   *   separately) <br>
   */
  public abstract void init() throws IMException;

  public ReportPart getParent() {
	  return parent;
  }

  public boolean isFirstChild(ReportPart arg) {
    List children = getChildren();
    // The list is expected to be non-empty here, unlike in isLastChild, which checks the size.
    if (children != null)
      return(arg == children.get(0));
    return(false);
  }

  public boolean isLastChild(ReportPart arg) {
    List children = getChildren();
    if ((children != null)&&(children.size() > 0))
      return(arg == children.get(children.size()-1));
    return(false);
  }

  /**
   * returns the list of children of this part
   */
  public abstract List getChildren();

  /**
   * adds a child to this part.
   * @param arg String
   * @throws IMException
   */
  public abstract void addChild(String arg)
    throws IMException;

  public abstract void removeChild(String arg)
    throws IMException;

  public abstract void fwdChild(String arg)
    throws IMException;

  public abstract void bckChild(String arg)
    throws IMException;

  /**
   * returns the xml of the current report (correctly indented)<br>
   * @param indent String
   * @return String
   */
  public abstract String generateXML(String indent);

  public abstract String getHtml(
      String indent,
      String role,
      IMSession session,
      int studyCounter, // negative numbers mean: comparison data
      Vector presentationData,
      Vector comparisonData,
      WorklistResult worklistResult,
      String contextURL
  );

  public abstract String getPropertiesForm(String indent, IMSession session);

  public String[] processPropertiesForm(HttpServletRequest request) {
    debug("processPropertiesForm");

    List result = new ArrayList();

    // set properties of the object itself
    Enumeration parameterNames = request.getParameterNames();
    while (parameterNames.hasMoreElements()) {
      String formName = (String)(parameterNames.nextElement());

      if (formName.startsWith(FORMPREFIX)) {
        String formValue = request.getParameter(formName);
        // empty values remove the property
        if (formValue.trim().equals(""))
          formValue = null;

        // Each "rty_" field is applied and checked one at a time. A value that makes check() fail
        // is rolled back to its old value, and the message is collected. The remaining fields are
        // still processed, so one rejected field does not block the others.
        String propertyName = formName.substring(FORMPREFIX.length());
        String oldValue = getProperty(propertyName);
        setProperty(propertyName, formValue);

        // plausibility checks
        try {
          // check() runs on this part after every single change, so a failure is tied to exactly
          // one property name.
          check();
        } catch (IMException imEx) {
          result.add(
              "Setting \""
            + propertyName
            + "\" failed: "
            + imEx.getMessage()
          );
          setProperty(propertyName, oldValue);
        }
      }
    } // end while (parameterNames.hasMoreElements())

    // special case: Element needs to set its content form part...

    if (this instanceof Element) {
      // fetch form data
      String content = request.getParameter("elementContent");
      try {
        ((Element)this).processContentFormPart(content);
      } catch (IMException imEx) {
        result.add("Setting Element content failed: " + imEx.getMessage());
      }
    }

    return((String[])result.toArray(new String[0]));
  }

  protected String getPropertiesForm(
      String indent, IMSession session, Map properties, List propertyNames
  ) {
    String ht = "";

    Iterator nameIter = propertyNames.iterator();

    // construct a table
    ht += indent + "<table border=1 cellspacing=0 cellpadding=3 bgColor=\"#cccccc\" width=\"100%\">\n";
    indent = indent(indent);
      ht += indent + "<form method=post>\n";
      indent = indent(indent);
        ht += indent + "<input type=hidden name=\"cOp\" value=\"save\">\n";
        ht += indent + "<input type=hidden name=\"cID\" value=\"" + getID() + "\">\n";
        // remember scrolling coordinates from last page and send them along...
        String scrollx = session.request.getParameter("scrollx");
        if ((scrollx == null)||(scrollx.length() == 0))
          scrollx = "0";
        String scrolly = session.request.getParameter("scrolly");
        if ((scrolly == null)||(scrolly.length() == 0))
          scrolly = "0";
        ht += indent + "<input type=hidden name=\"scrollx\" value=\"" + escapeHtml(scrollx) + "\">\n";
        ht += indent + "<input type=hidden name=\"scrolly\" value=\"" + escapeHtml(scrolly) + "\">\n";
        ht += getCFileNameLine(session, indent);
        // rows with properties
        ht += indent + "<tr>\n";
        indent = indent(indent);
          ht += indent + "<td>\n";
          indent = indent(indent);
            // Properties-table
            ht += indent + "<table border=1 cellspacing=0 cellpadding=3 bgColor=\"#cccccc\" width=\"100%\">\n";
            indent = indent(indent);
              while (nameIter.hasNext()) {
                String name = (String)nameIter.next();
                ht += indent + "<tr>\n";
                indent = indent(indent);
                  ht += getFormElement(indent, name, properties.get(name));
                indent = unIndent(indent);
                ht += indent + "</tr>\n";
              }
              // but cancel and apply
              ht += indent + "<tr>\n";
              indent = indent(indent);
                ht += indent + "<td colspan=2 align=center>\n";
                indent = indent(indent);
                  ht += indent + Button.getJsInputButton(session, "Apply", "", "") + "&nbsp;&nbsp;&nbsp;&nbsp;\n";
                  ht += indent + "<a href=\"javascript:history.back();\">" + Button.getJsButton(session, "Cancel", "") + "</a>\n";
                indent = unIndent(indent);
                ht += indent + "</td>\n";
              indent = unIndent(indent);
              ht += indent + "</tr>\n";
            indent = unIndent(indent);
            ht += indent + "</table>\n";
        // end row of properties-table and form...
        if (this instanceof Element) {
          // also, if we got a text field: text field
          ht += indent + "<td>\n";
          indent = indent(indent);
            ht += ((Element)this).getContentFormPart(indent);
          indent = unIndent(indent);
          ht += indent + "</td>\n";
        }
        indent = unIndent(indent);
        // end row with properties-table and (for an Element) its content
        ht += indent + "</tr>\n";
      indent = unIndent(indent);
      ht += indent + "</form>\n";
    indent = unIndent(indent);
    ht += indent + "</table>\n";

    // End of Property-form
    return(ht);
  }

  private String getFormElement(String indent, String name, Object type) {
    debug("getFormElement");
    String ht = "";
    String value = getProperty(name);

    ht += indent + "<td>" + name + ": </td>\n";
    ht += indent + "<td>\n";
    indent = indent(indent);
      if ((type instanceof Set)&&(type != null)) {
        Iterator i = ((Set)type).iterator();
        ht += indent + "<select name=\"" + FORMPREFIX + name + "\">\n";
        indent = indent(indent);
          ht += indent + "<option value=\"\"" + ((value == null) ? " selected" : "") + "> ------\n";
          while (i.hasNext()) {
            String item = i.next().toString();
            ht += indent + "<option value=\"" + item + "\"" + (item.equals(value) ? " selected" : "") + "> " + item + "\n";
          }
        indent = unIndent(indent);
        ht += indent + "</select>\n";
        ht += unIndent(indent) + "</td>\n";
      } else if (type instanceof Boolean) {
        ht += indent + "<input type=checkbox name=\"" + FORMPREFIX + name + "\" " + "value=\"true\"";
        if ("true".equals(value))
          ht += " checked";
        ht += ">\n";
        // The hidden field follows the checkbox and shares its name, so an unchecked box still
        // submits an empty value, which processPropertiesForm turns into removing the property.
        // When the box is checked, "true" comes first in form order, and getParameter returns that
        // first value.
        ht += indent + "<input type=hidden name=\"" + FORMPREFIX + name + "\" value=\"\">\n";
        ht += unIndent(indent) + "</td>\n";
      } else {
        // probably type == String
        if (value == null)
          value = "";
        ht += indent + "<input type=text name=\"" + FORMPREFIX + name + "\" " + "value=\"" + escapeHtml(value) + "\">";
        ht += "</td>\n";
      }

    return(ht);
  }

  protected String getEditButton(String indent, IMSession session) {
    String ht = "";
    ht += indent + "<a href=\"JavaScript:doOper('edit', '" + getID() + "')\">";
    ht += Button.getJsButton(session, "Edit", "");
    ht += "</a>\n";
    return(ht);
  }

  protected String getDeleteButton(String indent, IMSession session) {
    String ht = "";
    ht += indent + "<a href=\"JavaScript:doOper('delete', '" + getID() + "')\">";
    ht += Button.getJsButton(session, "Delete", "");
    ht += "</a>\n";
    return(ht);
  }

  protected String getFwdButton(String indent, IMSession session) {
    String ht = "";
    ht += indent + "<a href=\"JavaScript:doOper('fwd', '" + getID() + "')\">";
    ht += Button.getJsImage(session, "right", 18, 18, "");
    ht += "</a>\n";
    return(ht);
  }

  protected String getBckButton(String indent, IMSession session) {
    String ht = "";
    ht += indent + "<a href=\"JavaScript:doOper('bck', '" + getID() + "')\">";
    ht += Button.getJsImage(session, "left", 18, 18, "");
    ht += "</a>\n";
    return(ht);
  }

  private static String encode(String str) {
    // to convert special chars in the ID
    // to numbers
    String result = "";
    for (int i=0; i < str.length(); i++) {
      // Each character becomes the decimal value of its byte, so "ID_3" becomes "73689551". This
      // gives a form name made only of digits and '-', since characters above 127 turn negative.
      result += "" + ((byte)(str.charAt(i)));
    }
    return(result);
  }

  // makes request values safe for use in HTML attribute values
  private static String escapeHtml(String str) {
    return(str.replace("&", "&amp;").replace("\"", "&quot;")
              .replace("<", "&lt;").replace(">", "&gt;"));
  }

  private String getCFileNameLine(IMSession session, String indent) {
    // pass the current XML file along with the form
    String ht = "";	
    String xmlFile = session.request.getParameter("cFileName");
    // The field is emitted only when the request carried a non-empty cFileName.
    if ((xmlFile != null) && (xmlFile.length() > 0)) {
      ht += indent + "<input type=hidden name=\"cFileName\" value=\"" 
            + escapeHtml(xmlFile)  + "\">\n";
    }    
    return(ht);
  }

  protected String getNewCombo(IMSession session, String indent) {
    String ht = "";
    ht += indent + "<form method=post name=\"newChildForm_" + encode(getID()) + "\" action=\"editReportXml.jsp\">\n";
    indent = indent(indent);
      ht += indent + "<input type=hidden name=\"cOp\" value=\"add\">\n";
      ht += indent + "<input type=hidden name=\"scrollx\" value=\"0\">\n";
      ht += indent + "<input type=hidden name=\"scrolly\" value=\"0\">\n";
      ht += getCFileNameLine(session, indent);
      ht += indent + "<input type=hidden name=\"cID\" value=\"" + getID() + "\">\n";
      // The option values must match the keys of CLASS_MAP, because the chosen value is used as a
      // tag name.
      ht += indent + "<select name=\"cChildType\" onChange=\"saveScrollCoordinates(document.newChildForm_" + encode(getID()) + ");newChildForm_" + encode(getID()) + ".submit();\">\n";
        indent = indent(indent);
          ht += indent + "<option value=\"NONE\" selected> NONE\n";
          ht += indent + "<option value=\"areagroup\"> AreaGroup\n";
          ht += indent + "<option value=\"conditionalareagroup\"> ConditionalAreaGroup\n";
          ht += indent + "<option value=\"element\"> Element\n";
          ht += indent + "<option value=\"reporttable\"> ReportTable\n";
        indent = unIndent(indent);
      ht += indent + "</select>\n";
    indent = unIndent(indent);
    ht += indent + "</form>\n";
    return(ht);
  }

  /**
   * 
   * @param indent
   * @param session
   * @param bgcolor
   * @return
   */
  protected String getEditorTD(String indent, IMSession session, String bgcolor) {
    String ht = "";
    ht += indent + "<td" + ((bgcolor == null) ? "" : (" bgcolor=\"" + bgcolor + "\"")) + ">\n";
    indent = indent(indent);
      ht += indent + "<table>\n";
      indent = indent(indent);
        ht += indent + "<tr>\n";
        indent = indent(indent);
          ht += indent + "<td colspan=2>\n";
          indent = indent(indent);
            ht += indent + "<nobr> Actions on " + className + " \"" + getID() + "\":</nobr>\n";
          indent = unIndent(indent);
          ht += indent + "</td>\n";
        indent = unIndent(indent);
        ht += indent + "</tr>\n";
        // buttons...
        ht += indent + "<tr>\n";
        indent = indent(indent);
          // cells: backward, edit, delete and forward
          if (getParent() != null) {
            if (getParent().isFirstChild(this) == false) {
              // it is allowed go backwards: show a button
              ht += indent + "<td>\n";
              indent = indent(indent);
                ht += getBckButton(indent, session) + "\n";
              indent = unIndent(indent);
              ht += indent + "</td>\n";
            }
          }
          ht += indent + "<td>\n";
          indent = indent(indent);
            ht += getEditButton(indent, session) + "\n";
          // Without a parent, the edit cell is closed below, so the root shows only the edit
          // button.
          if (getParent() != null) {
            indent = unIndent(indent);
            ht += indent + "</td>\n";
            ht += indent + "<td>\n";
            indent = indent(indent);
              ht += getDeleteButton(indent, session) + "\n";
          }
          indent = unIndent(indent);
          ht += indent + "</td>\n";
          if (getParent() != null) {
            if (getParent().isLastChild(this) == false) {
              // it is allowed to go forward
              ht += indent + "<td>\n";
              indent = indent(indent);
                ht += getFwdButton(indent, session) + "\n";
              indent = unIndent(indent);
              ht += indent + "</td>\n";
            }
          }
        indent = unIndent(indent);
        ht += indent + "</tr>\n";
        // END buttons...
      indent = unIndent(indent);
      ht += indent + "</table>\n";
    indent = unIndent(indent);
    ht += indent + "</nobr>\n";
    indent = unIndent(indent);
    ht += indent + "</td>\n";

    return(ht);
  }

  /**
   * this is the cell in which children can be created.
   * @param indent
   * @param session
   * @return
   */
  protected String getNewChildTD(String indent, IMSession session) {
    String ht = "";
    // now make rightmost cell with combo-box and
    // add-button
    ht += indent + "<td align=center>\n";
    indent = indent(indent);
      ht += indent + "<nobr>\n";
      indent = indent(indent);
        ht += indent + "New Child: \n";
        ht += getNewCombo(session, indent);
      indent = unIndent(indent);
      ht += indent + "</nobr>\n";
    indent = unIndent(indent);
    ht += indent + "</td>\n";
    return(ht);
  }

  //----------------------------------------------------------
  // these methods parse the input file and initialize
  // the model data

  /**
   * The following Line has already been read: <br>
   *   &lt;tagname&gt; <br>
   * Command this ReportPart to read its data from the file.
   * This usually includes creation and parsing of children.<br>
   * @param line String
   * @param in BufferedReader
   * @throws IMException
   */
  public abstract void parseXML(String line, BufferedReader in)
    throws IMException;

  /**
   * determines if the part is currently visible.
   * presentationData, comparisonData, worklistResult: all may be null<br>
   * @param role 
   * @param studyCounter int
   * @param presentationData Vector
   * @param comparisonData Vector
   * @param worklistResult WorklistResult
   * @return boolean
   */
  protected abstract boolean isVisible(
      String role,
      int studyCounter,
      Vector presentationData,
      Vector comparisonData,
      WorklistResult worklistResult
  );

  //----------------------------------------------------------
  // member variables
  //

  protected Properties properties  = new Properties();

  protected ReportPart parent = null;

  private String fileName = null;
  private String shortFileName = null;

  /* string representing the class name (e.g. "element") */
  protected String className;

  static final private Properties CLASS_MAP = new Properties();
  static {
	CLASS_MAP.setProperty("areagroup", "mellevex.report.AreaGroup");
	CLASS_MAP.setProperty("reporttable", "mellevex.report.ReportTable");
	CLASS_MAP.setProperty("conditionalareagroup", "mellevex.report.ConditionalAreaGroup");
	CLASS_MAP.setProperty("element", "mellevex.report.Element");
  }

  static final protected String STUDY = "study";
  static final protected String REPORT = "report";
  static final protected String ADDENDUM = "addendum";
  static final protected String EXTERNAL = "external";

  static private Map RENDERMAP = Collections.synchronizedMap(new HashMap());

  //----------------------------------------------------------
  // Property tags to be used by methods above
  //

  static protected final String BGCOLOR = "bgcolor";
  static protected final String INNERCOLOR = "innercolor";
  static protected final String PADDING = "padding";
  static protected final String SPACING = "spacing";
  // horizontal alignment/arrangement
  static protected final String HARRANGEMENT = "horizontal_arrangement";
  // vertical alignment/arrangement
  static protected final String VARRANGEMENT = "vertical_arrangement";

  // properties possibly used in either HARRANGEMENT or VARRANGEMENT
  static protected final String LEFT   = "left";
  static protected final String RIGHT  = "right";
  static protected final String CENTER = "center";
  static protected final String TOP    = "top";
  static protected final String BOTTOM = "bottom";

  // property values possibly used
  static protected final String HORIZONTAL = "horizontal";
  static protected final String VERTICAL   = "vertical";
  static protected final String PLACEMENT  = "placement";

  static protected final String BORDER     = "border";

  static protected final String FONTSIZE   = "fontsize";
  static protected final String FONTCOLOR  = "fontcolor";
  static protected final String FONTBOLD   = "bold";
  static protected final String FONTITALIC = "italic";

  static protected final String ID         = "id";

  static protected final String PARTTYPE = "parttype";

  // for properties that have different, table-specific meanings
  static final protected String COLCOUNT = "colcount";

  static final public String TYPEADDENDUM    = "addendum";
  static final public String TYPEEXTERNAL    = "external";
  static final public String TYPENORMAL      = "normal";
  static final public String TYPEEDITONLY    = "editonly";
  static final public String TYPEVIEWONLY    = "viewonly";
  static final protected String TYPEPRINTFRIENDLY = "printfriendly";

  // display roles supported
  static final public String VIEWING    = "viewonly";
  static final public String PRINTFRIENDLY = "printfriendly";
  static final public String EDITING     = "editonly";

  static final public String XMLEDITING = "xml editing";
  static final public String BATCHAPPROVING = "batch approving";

  static final public String FIRST_LINE_PREFIX = "<?xml version=\"1.0\"";

  /**
   * One space per nesting level for generated HTML.
   */
  static final protected String HTML_INDENT = " ";

  // increase by "  " per level of hierarchy
  static final protected String XML_INDENT = "  ";

}
