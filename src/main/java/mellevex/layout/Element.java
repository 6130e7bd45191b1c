package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * An <code>Element</code> is a textual part of the report template that contains data. There are
 * two types of data:
 * <ol>
 * <li>macros</li>
 * <li>plain text</li>
 * </ol>
 * The {@link mellevex.layout.macro.Macro Macro} objects and the plain text are stored
 * separately: the text blocks lie before, between and after the macros, so an
 * <code>Element</code> always holds one text block more than it holds macros.
 */
public class Element extends LayoutPart {
    /**
     * all valid properties with their legal values
     */
    private final static Map<String,Object> VALIDPROPS = new HashMap<String,Object>();

    /**
     * the Property list as it is added with legal values
     */
    private final static List<String> PROPSLIST = new ArrayList<String>();

  static {
    // A Set value lists the allowed words of a property.
    Set<String> s = new HashSet<String>();
    s.add("normal");
    s.add("editonly");
    s.add("viewonly");
    s.add("printfriendly");
    VALIDPROPS.put("parttype", s);
    // PROPSLIST keeps the properties in a fixed order, which the HashMap does not. Both are passed
    // to getPropertiesForm.
    PROPSLIST.add("parttype");

    s = new HashSet<String>();
    s.add("left");
    s.add("center");
    s.add("right");
    VALIDPROPS.put("horizontal_arrangement", s);
    PROPSLIST.add("horizontal_arrangement");

    s = new HashSet<String>();
    s.add("top");
    s.add("center");
    s.add("bottom");
    VALIDPROPS.put("vertical_arrangement", s);
    PROPSLIST.add("vertical_arrangement");

    VALIDPROPS.put("bgcolor", "");
    PROPSLIST.add("bgcolor");
    VALIDPROPS.put("styleClass", "");
    PROPSLIST.add("styleClass");
    VALIDPROPS.put("innercolor", "");
    PROPSLIST.add("innercolor");
    VALIDPROPS.put("padding", new Long(0));
    PROPSLIST.add("padding");
    VALIDPROPS.put("spacing", new Long(0));
    PROPSLIST.add("spacing");
    VALIDPROPS.put("fontsize", "");
    PROPSLIST.add("fontsize");
    VALIDPROPS.put("fontcolor", "");
    PROPSLIST.add("fontcolor");
    VALIDPROPS.put("bold", new Boolean(true));
    PROPSLIST.add("bold");
    VALIDPROPS.put("italic", new Boolean(true));
    PROPSLIST.add("italic");
    VALIDPROPS.put("id", "");
    PROPSLIST.add("id");
  }

  /**
   * the Macros in the Element
   */
  private List<Macro> macros;
  /**
   * the text interspersed between the Macros
   */
  private List<String> strings;

  /**
   * An empty Element
   */
  public Element(LayoutPart parent) {
    super(parent, VALIDPROPS);
    macros = new ArrayList<Macro>();
    strings = new ArrayList<String>();
    // One text block and no macros keeps the strings = macros + 1 rule that check() enforces.
    // generateXML writes this state as an empty tag.
    strings.add("&nbsp;");
  }

  /**
   * get the macros contained in the Element.
   */
  public List<Macro> getMacros() {
    return this.macros;
  }

  /**
   * get the parttype property of the element
   */
  public String getType() {
    // An element without a parttype counts as "normal".
    String p = properties.getProperty("parttype");
    if (p == null) {
      p = "normal";
    }
    return p;

  }

  /**
   * checks the Element
   */
  public void check() throws IMException {
    // A failing macro only records its message in m_serror, so the other macros are still checked.
    // Element-level problems below are thrown.
    for (int i = 0; i < this.macros.size(); i++) {
      try {
        macros.get(i).init();
        macros.get(i).check();
        macros.get(i).checkProperties();
      } catch (IMException e) {
        macros.get(i).m_serror = e.getMessage();
      }
    }
    checkProperties();
    //check the first-level validation rules
    if (getParent() == null || ! (getParent() instanceof AreaGroup)) {
      throw new IMException("Element must be inside an AreaGroup/LayoutTable!");
    }
    if (strings.size() != macros.size() + 1) {
      throw new IMException("Size mismatch around strings/macros in "
                            + getClass().getName() + " " + this.getID() + "!" +
                            " (" + strings.size() + ", " +
                            macros.size() + ")");
    }
    //duplicate ID check
    String id = this.getID();
    // The element's own ID is cleared for the lookup so that getDescendant does not find the
    // element itself. It is restored right after, so only another part with the same ID counts as
    // a duplicate.
    this.setID(null);
    boolean duplicate = this.getRoot().getDescendant(id) != null;
    this.setProperty(ID, id);
    if (duplicate) {
      throw new IMException("Duplicate ID: \"" + id + "\"!");
    }
  }

  /**
   * generate XML code of the Element
   */
  public String generateXML(String indent) {
    String id = getID();
    String xtraComment = "<!--" + id + "-->";
    if (id == null) {
      xtraComment = "";
    }
    //handle empty elements
    String r = indent + "<element" + props2attribs(this.properties) + ">"
        + xtraComment + "\n";
    // An element holding nothing but "&nbsp;" is written as a self-closing tag, as parseXML reads
    // it back.
    if ( (this.strings.size() == 0) ||
        ( (this.strings.size() == 1)
         && (strings.get(0).trim().equals("&nbsp;")))) {
      return indent + "<element" + props2attribs(this.properties) + "/>"
          + xtraComment + "\n";
    }
    //indent content further
    String ind = indentXML(indent);
    //generate text prior to/between/after macros
    String s = "";
    for (int i = 0; i < macros.size(); i++) {
      s += strings.get(i);
      //recursively add macro's xml code
      s += macros.get(i).generateXML("");
    }
    s += strings.get(strings.size() - 1);
    //indent/format output
    int pos = s.indexOf('\n');
    String e = "";
    while (pos > 0) {
      e += ind + s.substring(0, pos) + "\n";
      s = s.substring(pos + 1);
      pos = s.indexOf('\n');
    }
    if (s.length() > 0) e += ind + s + "\n";
    r += e;
    //unindent
    ind = unIndentXML(ind);
    //the rest
    r += ind + "</element>" + xtraComment + "\n";
    return r;
  }

  /**
   * converts all spellings of the line break tag into "&lt;br&gt;"
   */
  public static final String unifyBRs(String s) {
    // The tags with a slash are replaced first. The order does not matter, since no pattern
    // contains another's output.
    s = Helper.replace(s, "<br/>", "<br>");
    s = Helper.replace(s, "<Br/>", "<br>");
    s = Helper.replace(s, "<bR/>", "<br>");
    s = Helper.replace(s, "<BR/>", "<br>");
    s = Helper.replace(s, "<Br>", "<br>");
    s = Helper.replace(s, "<bR>", "<br>");
    s = Helper.replace(s, "<BR>", "<br>");
    return s;
  }

  /**
   * closes all open underline tags before each line break and reopens
   * them after it
   */
  public static final String unUnderlineBRs(String s) {
    StringBuffer r = new StringBuffer((int) (s.length() * 1.1));
    s = unifyBRs(s);
    s = Helper.replace(s, "<U>", "<u>");
    s = Helper.replace(s, "</U>", "</u>");
    //sentinel so that every tag searched for is always found
    s += "<u></u><br>";
    int open = 0;
    // The sentinel is exactly 11 characters long, so the loop stops before copying it. Example:
    // "<u>a<br>b</u>" becomes "<u>a</u><br><u>b</u>".
    while (s.length() > 11) {
      if (s.startsWith("<br>")) {
        // Every underline still open is closed before the break and reopened after it, so no
        // underline spans a line break.
        for (int i = 0; i < open; i++) {
          r.append("</u>");
        }
        r.append("<br>");
        for (int i = 0; i < open; i++) {
          r.append("<u>");
        }
        s = s.substring(4);
      } else if (s.startsWith("<u>")) {
        r.append("<u>");
        open++;
        s = s.substring(3);
      } else if (s.startsWith("</u>")) {
        r.append("</u>");
        open--;
        s = s.substring(4);
      } else {
        // All three tags occur in the sentinel, so no indexOf here returns -1 and pos is never
        // negative.
        int pos = Math.min(s.indexOf("<br>"), Math.min(s.indexOf("<u>"), s.indexOf("</u>")));
        r.append(s.substring(0, pos));
        s = s.substring(pos);
      }
    }
    return r.toString();
  }

  /**
   * generate the HTML code of the Element for the given rendering mode
   */
  public String getHtml(String ind, String mode, LayoutDataSource source, String extra) {
    StringBuffer s = new StringBuffer(100);
    if (mode.equals("xml editing")) {
      s.append(ind + "<table border=" + 2 + " width=\"100%\" height=\"100%\""
               + " BORDERCOLOR=\"" + getXMLBorderColor() + "\" "
               + "BORDERCOLORDARK=\"" + getXMLDarkBorderColor() + "\" "
               + "BORDERCOLORLIGHT=\"" + getXMLLightBorderColor() + "\"" + ">\n");
      ind = indent(ind);
      s.append(ind + "<tr>\n");
      ind = indent(ind);
      s.append(getEditorTD(ind, source.getSession()));
      ind = unIndent(ind);
      s.append(ind + "</tr>\n");
      ind = unIndent(ind);
      s.append(ind + "</table>\n");
      return s.toString();
    }
    boolean useTable = !isTablelessMode(mode, source);
    //some macros must be shown even if the element is hidden in this mode
    boolean dontHide = false;
    for (int i = 0; i < this.macros.size(); i++) {
      // If any macro asks not to be hidden, the element is not hidden by a mode mismatch. A
      // viewonly element is still hidden.
      dontHide |= macros.get(i).dontHideMe();
    }
    boolean italic = "true".equals(getProperty("italic"));
    boolean bold = "true".equals(getProperty("bold"));
    String fontAttribs = "";
    String fontsize = getProperty("fontsize");
    if (fontsize != null && fontsize.length() > 0) {
      fontAttribs += " size=\"" + fontsize + "\"";
    }
    String fontcolor = getProperty("fontcolor");
    if (fontcolor != null && fontcolor.length() > 0) {
      fontAttribs += " color=\"" + fontcolor + "\"";
    }
    String defaultPadding = "3";
    // A single tight macro gets no default padding. An explicit padding property still wins.
    if (macros.size() == 1 && macros.get(0).isTight()) {
      defaultPadding = "0";
    }
    String padding = getProperty("padding", defaultPadding);
    String spacing = getProperty("spacing", "0");
    String idComment = getID() == null ? "" : ind + "<!--" + getID() + "-->\n";
    s.append(idComment);
    if (useTable) {
      // The table fills the height only when the parent is itself laid out with tables.
      s.append(ind + "<table cellpadding=" + padding + " cellspacing=" + spacing + " width=\"100%\" "
               + (getParent().isTablelessMode(mode, source) ? "" : "height=\"100%\""));
      // Colours are left out in printfriendly mode.
      if (getProperty("bgcolor") != null && !mode.equals("printfriendly")) {
        s.append(" bgcolor=\"" + getProperty("bgcolor") + "\"");
      }
      s.append("><tr><td");
    } else {
      String styleClass = getStyleClass(mode);
      if (styleClass == null) {
        styleClass = "element";
      }
      s.append(ind + "<p class=\"" + styleClass + "\"");
    }
    if (getProperty("horizontal_arrangement") != null) {
      s.append(" align=\"" + getProperty("horizontal_arrangement") + "\"");
    }
    if (getProperty("vertical_arrangement") != null) {
      s.append(" valign=\"" + getProperty("vertical_arrangement") + "\"");
    }
    if (getProperty("innercolor") != null && !mode.equals("printfriendly")) {
      s.append(" bgcolor=\"" + getProperty("innercolor") + "\"");
    }
    if (getStyleClass(mode) != null) {
      s.append(" class=\"" + getStyleClass(mode) + "\"");
    }
    s.append(">\n");
    String ind2 = indent(ind);
    if (fontAttribs.length() > 0) {
      s.append(ind2 + "<font" + fontAttribs + ">\n");
      ind2 = indent(ind2);
    }
    if (bold) {
      s.append(ind2 + "<b>\n");
      ind2 = indent(ind2);
    }
    if (italic) {
      s.append(ind2 + "<i>\n");
      ind2 = indent(ind2);
    }
    boolean hidden = false;
    String effectiveMode = mode;
    // Editing is shown as viewing for external elements and for reports that are final.
    if (mode.equals("editonly")
        && (isInType("external") || source instanceof ReportDataSource && ((ReportDataSource) source).isFinal())) {
      effectiveMode = "viewonly";
    }
    // A hidden element still emits "&nbsp;" so its cell or paragraph is not empty. A viewonly
    // element also shows in batch approving mode.
    if (!getType().equals("normal")) {
      if (getType().equals("viewonly")) {
        if (!mode.equals("viewonly") && !mode.equals("batch approving")) {
          s.append(ind2 + "&nbsp;\n");
          hidden = true;
        }
      } else if (!effectiveMode.equals(getType()) && !dontHide) {
        s.append(ind2 + "&nbsp;\n");
        hidden = true;
      }
    }
    if (!hidden) {
      // Newlines inside text are followed by the current indent so multi-line text stays aligned.
      s.append(ind2 + Helper.replace(strings.get(0), "\n", "\n" + ind2));
      for (int i = 0; i < this.macros.size(); i++) {
        s.append(unifyBRs(macros.get(i).getHtml(ind2, mode, source, extra)));
        s.append(unifyBRs(Helper.replace(strings.get(i + 1), "\n", "\n" + ind2)));
      }
      String r = s.toString();
      // The last replace can leave a bare indent after the final newline. It is cut here, and
      // s.length() equals r.length() at this point.
      if (r.endsWith(ind2)) {
        r = r.substring(0, s.length() - ind2.length());
      }
      if (!r.endsWith("\n")) {
        r += "\n";
      }
      s = new StringBuffer(r);
    }
    // Closing tags are written in the reverse order of the opening ones so the tags nest.
    if (italic) {
      ind2 = unIndent(ind2);
      s.append(ind2 + "</i>\n");
    }
    if (bold) {
      ind2 = unIndent(ind2);
      s.append(ind2 + "</b>\n");
    }
    if (fontAttribs.length() > 0) {
      ind2 = unIndent(ind2);
      s.append(ind2 + "</font>\n");
    }
    ind2 = unIndent(ind2);
    if (useTable) {
      s.append(ind2 + "</td></tr></table>\n");
    } else {
      s.append(ind2 + "</p>\n");
    }
    s.append(idComment);
    return s.toString();
  }

  /**
   * parse the XML representation of an Element,
   * the reader supplies the lines following the first one
   */
  public void parseXML(String line,
                       BufferedReader in) throws IMException {
    //be sure we are empty
    strings.clear();
    macros.clear();
    line = line.trim();
    if (!line.startsWith("<element")) {
      throw new RuntimeException("Invalid inputline"
                                 + "for an Element: \"" + line + "\"");
    }
    // 8 is the length of "<element".
    line = line.substring(8).trim();
    //parse attribs, if any
    while (!line.startsWith(">") && !line.startsWith("/>")) {
      // Each call consumes one attribute and returns the rest of the line. Parsing stops at ">" or
      // "/>".
      line = parseAttribute(line, this.properties, VALIDPROPS);
    }
    if (line.startsWith("/>")) {
      // A self-closing tag yields the same single "&nbsp;" block as a new Element.
      strings.add("&nbsp;");
      return;
    }
    line = line.substring(1);
    try {
      //handle text on the 1st line
      if (line.trim().length() == 0) {
        // read ahead for remaining lines
        line = this.readLine(in).trim();
      }
      String content = "";
      //loop around macros until done
      while ( (line != null) && (!line.startsWith("</element>"))) {
        int pos;
        //create Macros
        while ( (pos = line.indexOf("<macro")) != -1) {
          if (pos > 0) {
            content += line.substring(0, pos).trim();
          }
          // The text before each macro becomes its own block. This keeps strings exactly one
          // longer than macros once the final block is added after the loop.
          this.strings.add(content);
          content = "";
          // getMacro parses one macro into the list and returns the rest of the line, so several
          // macros on one line are handled in turn.
          line = Macro.getMacro(line.substring(pos), macros, this);
        }
        //no more macros: add remaining bits to (next) string
        content += line + "\n";
        if (line.trim().endsWith("</element>")) {
          //correct content
          content = content.substring(0, content.length() - 11);
          line = "</element>";
        } else {
          // read ahead for remaining lines
          line = this.readLine(in).trim();
        }
      }
      // readLine returned null, meaning the input ended before "</element>".
      if (line == null) {
        throw new IMException(
            "Closing tag of element could not be identified!");
      }
      this.strings.add(content);
    } catch (IOException e) {
      //The show must go on: say ciao ...
    }
    //done
  }

  /**
   * initialize the Element
   */
  public void init() throws IMException {
    //set parents
    for (int i = 0; i < this.macros.size(); i++) {
      LayoutPart lp = (LayoutPart) this.macros.get(i);
      lp.setParent(this);
      lp.init();
    }
  }

  public List getChildren() {
    return this.macros;
  }

  /**
   * Method that evaluates for a given rendering mode and data source
   * whether the LayoutPart is currently visible in the browser.
   */
  protected boolean isVisible(String mode, LayoutDataSource s) {
    String type = this.getType();
    //always visible while editing the XML
    if (mode.equals("xml editing")) { return true; }
    //hide for wrong view?
    if( type.equals("printfriendly") && !mode.equals("printfriendly") ) { return false; }
    if( type.equals("editonly") && !mode.equals("editonly") ) { return false; }
    if( type.equals("viewonly") && !mode.equals("viewonly") && !mode.equals("batch approving") ) {
      // A source that is not a ReportDataSource fails the cast and ends up as not visible. In
      // editonly mode, a final report shows viewonly elements, matching getHtml.
      try {
        ReportDataSource rc = (ReportDataSource) s;
        if( mode.equals("editonly") && rc.isFinal() ) { return true; }
      } catch( Throwable t ) { }
      return false;
    }
    return true;
  }

  /**
   * The method only allows a macro to be set, all existing data in the
   * element is erased.
   */
  public void setMacro(String macroxml) throws IMException {
    macros.clear();
    strings.clear();
    Macro.getMacro(macroxml, macros, this);
    // The two empty blocks surround the one macro that getMacro adds, keeping strings = macros +
    // 1.
    strings.add("");
    strings.add("");
  }

  /**
   * Build the form that must be added to the form consisting of layout properties
   * so that the Element-specific properties can be edited as well.
   */
  public String getPropertiesForm(String mode, IMSession s) {
    return getPropertiesForm(mode, s, VALIDPROPS, PROPSLIST);
  }

  /**
   * Adding children this way is not supported by an Element.
   */
  public void addChild(String pos, String newChild, IMRequest r) throws IMException {
    throw new RuntimeException("This is not the way of adding a macro to an Element!!!");
  }

  /**
   * Removing children is not supported by an Element.
   */
  public void removeChild(String ID) throws IMException {
    throw new RuntimeException("not yet implemented...");
  }

  /**
   * Builds the form part to edit the content of the element as XML.
   */
  public String getContentFormPart(String title) {
    String r = "";
    //only XML is displayed here
    String s = "";
    for (int i = 0; i < this.macros.size(); i++) {
      s += this.strings.get(i);
      s += this.macros.get(i).generateXML("");
    }
    s += this.strings.get(this.strings.size() - 1);
    s = Helper.htmlEncode(s, false, false);
    r += title
        + "<textarea rows=16 cols=70 name=\"elementContent\">" + s
        + "</textarea>";
    return r;
  }

  /**
   * Adjusts the contents of the element (strings and macros) based on the content
   * submitted from the form part {@link #getContentFormPart(String) getContentFormPart(String)} creates.
   */
  public void processContentFormPart(String macrostrs) throws IMException {
    // The old lists are kept so a macro that fails to parse leaves the element unchanged.
    List storedMacros = this.macros;
    this.macros = new ArrayList<Macro>();
    List storedStrings = this.strings;
    this.strings = new ArrayList<String>();
    //empty means ""
    if (macrostrs.trim().length() == 0) {
      this.strings.add("");
      return;
    }
    String content = "";
    int pos;
    //create Macros
    while ( (pos = macrostrs.indexOf("<macro")) != -1) {
      if (pos > 0) {
        content += macrostrs.substring(0, pos).trim();
      }
      this.strings.add(content);
      content = "";
      try {
        macrostrs = Macro.getMacro(macrostrs.substring(pos), this.macros, this);
      } catch (IMException e) {
        //restore
        this.macros = storedMacros;
        this.strings = storedStrings;
        throw e;
      }
    }
    //no more macros: add remaining bits to (next) string
    content += macrostrs + "\n";
    this.strings.add(content);
    this.check();
  }

  /**
   * Honor styleClass property if set, but if not do not use styles but
   * set colors on the tables instead:
   */
  public String getStyleClass(String mod) {
    // The precedence is: own styleClass, then none if innercolor is set, then the styleClass of a
    // single macro, then the inherited one.
    String styleClass = getProperty("styleClass");
    if( styleClass != null && styleClass.length() > 0 ) { return styleClass; }
    //if the element gets an innercolor set don't use the css class
    if( getProperty("innercolor") != null ) { return null; }
    //if the element contains a single macro use the macro's styleClass if set
    if( this.getMacros().size() == 1 && this.getMacros().get(0).getStyleClass(mod) != null ) { return ((Macro) this.getMacros().get(0)).getStyleClass(mod); }
    return super.getStyleClass(mod);
  }

  public void fwdChild(String st) throws IMException {
    throw new RuntimeException("not yet implemented...");
  }

  public void bckChild(String st) throws IMException {
    throw new RuntimeException("not yet implemented...");
  }


  public LayoutPart clone(LayoutPart newParent) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
    Object[] oArg = { newParent };
    // The first declared constructor is called with the new parent as its only argument.
    Element l = (Element) this.getClass().getDeclaredConstructors()[0].newInstance(oArg);
    l.properties = new Properties();
    l.properties.putAll( this.properties );
    for( int i=0; i<this.macros.size(); i++ ) {
      l.macros.add( (Macro) this.macros.get(i).clone(l) );
    }
    // This removes the "&nbsp;" block the constructor added before copying the text blocks.
    l.strings.clear();
    l.strings.addAll( this.strings );
    int i=0;
    // The clone gets the first free suffix, e.g. "id (0)", then "id (1)".
    while( this.isIDinUse( getID() + " (" + i + ")", true) ) {
      i++;
    }
    try {
      l.setID( this.getID() + " (" + i + ")" );
    } catch ( IMException e ) {
      throw new RuntimeException(Helper.toString(e));
    }
    return l;
  }

  /**
   * Lets every macro of the Element check its mandatory state
   * with the given validator.
   */
  public void checkMandatory(Validator rc ) {
    for (int i=0; i<this.macros.size(); i++) {
      ((Macro) this.macros.get(i)).checkMandatory( rc );
    }
  }

  /**
   * Returns the error part of the Element followed by the error parts
   * of its macros, wrapped in a nobr tag.
   */
  public String getErrorPart() {
    // nobr keeps the element's errors and its macros' errors on one line.
    StringBuffer s = new StringBuffer("<nobr>" + super.getErrorPart());
    for (int i=0; i<this.macros.size(); i++) {
      s.append( this.macros.get(i).getErrorPart() );
    }
    return s.toString() + "</nobr>";
  }

}
