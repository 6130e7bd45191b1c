/*
 * Groups an ordered list of child layout parts into one area that reads itself from and writes
 * itself to a line-based XML tag, renders its children as nested HTML tables or as plain markup,
 * and carries out the layout editor's child operations (insert, delete, reorder, copy and move).
 * parseXML fills the properties and children list, init then prepares every child and, for
 * repeating part types, the add-record header macro, and check validates children before the group
 * itself. Rendering, column counting and mandatory checks for repeating types each step the data
 * source's repeat pointer through every record and put back the caller's pointer afterwards. The
 * children list and the properties object are the shared state that all of these operations read
 * and change.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;
import mellevex.util.Button;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AreaGroup extends LayoutPart {
   // Indicates if this area may be collapsed
   public static final String COLLAPSABLE = "collapsable";
   // Indicates if the area is initially collapsed
   public static final String COLLAPSED = "collapsed";
   // The title/caption to be shown above the content
   public static final String TITLE = "title";
   // A flag indicating if an "add record" button of this table's type
   // is shown in the header (in edit mode only)
   public static final String ADDRECPRESENT = "addRecordInHeader";
   // The macro used for the "add record" button in the header
   public static final String ADDRECMACRO = "addRecordMacro";

   /**
    * Pairs each accepted property name with its value descriptor: a String, Boolean or Long value,
    * a set of allowed words, or, for parttype, a map from layout type to the set of part types
    * allowed in it; it is handed to the superclass by the one-argument constructor.
    */
   private static final Map<String, Object> VALIDPROPS = new HashMap<String, Object>();
   /**
    * The HashMap keeps no order, so this list holds the same names in registration order for
    * getPropertiesForm.
    */
   private static final List<String> PROPSLIST = new ArrayList<String>();

   // The children
   protected List<LayoutPart> children = new ArrayList<LayoutPart>();
   // Set when the area was parsed from an empty tag
   protected boolean isEmpty = false;
   /**
    * Built by init only when addRecordInHeader is "true" and the part type is repeating; while it
    * stays null, getHtml shows no add button in the header.
    */
   private Macro m_mAddRecMacro = null;

static {
   // Creates an empty set for every entry of LAYOUTTYPES so that the get(...).add calls below find
   // a set; a key missing from LAYOUTTYPES would return null and fail the class's static
   // initialization with a NullPointerException.
   Map<String, Set<String>> parts = new HashMap<String, Set<String>>();
   for (int i = 0; i < LAYOUTTYPES.size(); parts.put(LAYOUTTYPES.get(i++), new HashSet<String>()))
      ;
   parts.get("report").add("addendum");
   parts.get("report").add("external");
   parts.get("report").add("normal");
   // Only visible in the editing mode
   parts.get("report").add("editonly");
   // Only visible in the view mode
   parts.get("report").add("viewonly");
   // Only visible in the print friendly mode
   parts.get("report").add("printfriendly");
   parts.get("notify").add("study");
   parts.get("notify").add("normal");
   // Insurer of the Patient
   parts.get("schPatient").add(TYPEPATINSURER);
   parts.get("schPatient.CheckIn").add(TYPEPATINSURER);
   // Parts visible in Dialogs using the table schOrder FOR the specified type of update
   //referrer on order
   parts.get("schOrder").add(TYPEORDERREFERRER);
   parts.get("schOrder.CheckIn").add(TYPEORDERREFERRER);
   parts.get("schOrder.CheckOut").add(TYPEORDERREFERRER);
   parts.get("schOrder.Cancel").add(TYPEORDERREFERRER);
   // insurer on order
   parts.get("schOrder").add(TYPEORDERINSURER);
   parts.get("schOrder.CheckIn").add(TYPEORDERINSURER);
   parts.get("schOrder.CheckOut").add(TYPEORDERINSURER);
   parts.get("schOrder.Cancel").add(TYPEORDERINSURER);
   parts.get("schDevice").add(TYPEDEVPROC);
   parts.get("schProcedure").add(TYPEDEVPROC);
   parts.get("schProcedure").add(TYPECOMBPROC);
   parts.get("schProcedure").add(TYPEPROCINTER);
   parts.get("schProcedure").add(TYPEPROCICD9);

   // Every property is registered in both VALIDPROPS and PROPSLIST so the two stay in step.
   VALIDPROPS.put(TITLE, "");
   PROPSLIST.add(TITLE);
   VALIDPROPS.put(COLLAPSABLE, new Boolean(true));
   PROPSLIST.add(COLLAPSABLE);
   VALIDPROPS.put(COLLAPSED, new Boolean(true));
   PROPSLIST.add(COLLAPSED);
   VALIDPROPS.put("parttype", parts);
   PROPSLIST.add("parttype");
   VALIDPROPS.put(ADDRECPRESENT, new Boolean(true));
   PROPSLIST.add(ADDRECPRESENT);
   VALIDPROPS.put(ADDRECMACRO, "");
   PROPSLIST.add(ADDRECMACRO);
   Set<String> placements = new HashSet<String>();
   placements.add("horizontal");
   placements.add("vertical");
   VALIDPROPS.put("placement", placements);
   PROPSLIST.add("placement");
   VALIDPROPS.put("contentStyleClass", "");
   PROPSLIST.add("contentStyleClass");
   VALIDPROPS.put("bgcolor", "");
   PROPSLIST.add("bgcolor");
   VALIDPROPS.put("border", new Long(0));
   PROPSLIST.add("border");
   VALIDPROPS.put("padding", new Long(0));
   PROPSLIST.add("padding");
   VALIDPROPS.put("spacing", new Long(0));
   PROPSLIST.add("spacing");
   VALIDPROPS.put("fontsize", "");
   PROPSLIST.add("fontsize");
   VALIDPROPS.put("id", "");
   PROPSLIST.add("id");
}

/**
 * Uses this class's own property table; the two-argument constructor lets a subclass supply a
 * different one.
 */
public AreaGroup(LayoutPart parent) {
   super(parent, VALIDPROPS);
}

public AreaGroup(LayoutPart parent, Map<String, Object> validProperties) {
   super(parent, validProperties);
}

/**
 * An explicit placement wins; otherwise placement alternates with nesting depth, e.g. root > A is
 * vertical, A > B is horizontal, B > C is vertical again. The cast to AreaGroup relies on the
 * parent rule that check enforces.
 */
public String getPlacement() {
   String placement = properties.getProperty("placement");
   if (placement == null) {
      if (getParent() == null || getParent() instanceof LayoutRoot) placement = "vertical";
      else if (((AreaGroup) getParent()).getPlacement().equals("vertical")) placement = "horizontal";
      else placement = "vertical";
   }
   return placement;
}

/**
 * A group without a parttype property counts as "normal", which is not one of the mode-restricted
 * types tested in getHtml and isVisible.
 */
public String getType() {
   String type = properties.getProperty("parttype");
   if (type == null) type = "normal";
   return type;
}

public String getBorder() {
   return properties.getProperty("border");
}

/**
 * A child's failure is stored in its m_serror instead of being thrown, so one bad child does not
 * stop the others from being checked, and a passing check clears any earlier message.
 */
protected void checkChildren() {
   for (int i = 0; i < children.size(); i++) {
      LayoutPart part = children.get(i);
      try {
         part.check();
         part.m_serror = null;
      } catch (IMException e) {
         part.m_serror = e.getMessage();
      }
   }
}

@Override
public void check() throws IMException {
   // Children are checked first and their errors are kept on them, so a failure of this group's
   // own checks below does not hide the children's results.
   checkChildren();
   checkProperties();
   // AreaGroup may only be placed inside the LayoutRoot or another AreaGroup
   LayoutPart parent = getParent();
   if (!(parent instanceof LayoutRoot) && !(parent instanceof AreaGroup))
      throw new IMException("AreaGroup may be inside other AreaGroup/LayoutTable ONLY! (not " + parent.getClass().getName() + ")");
   getType();

   // The own ID is cleared for the lookup so the search from the root cannot find this group
   // itself; any hit is another part using the same ID. The ID is restored before the exception,
   // so the group keeps it even when the check fails.
   String id = getID();
   setID(null);
   LayoutPart other = getRoot().getDescendant(id);
   setProperty(ID, id);
   if (other != null)
      throw new IMException("Duplicate ID: \"" + id + "\"!");
}

@Override
public String generateXML(String indent) {
   return generateXML(indent, "areagroup");
}

/**
 * Writes the opening tag with the properties as attributes, each child one indent deeper, then the
 * closing tag; with ID g1, both tag lines end in <!--g1-->.
 */
protected String generateXML(String indent, String tagName) {
   String s = indent;
   String beforeComment = getID() == null ? "" : "<!--" + getID() + "-->";
   s += "<" + tagName + props2attribs(properties) + ">" + beforeComment + "\n";
   for (int i = 0; i < children.size(); i++)
      s += children.get(i).generateXML(indentXML(indent));
   s += indent + "</" + tagName + ">" + beforeComment + "\n";
   return s;
}

// Returns the number of columns this AreaGroup occupies
protected int getColCount(String viewMode, LayoutDataSource dataSource) {
   // A vertical group takes one column whatever its children. A horizontal group takes one column
   // per visible child, summed over all records for a repeating type: 3 records with 2 visible
   // children each give 6.
   String placement = getPlacement();
   if ("vertical".equals(placement)) return 1;

   int c = 0;
   String type = getType();
   if (!isRepeatingType(type)) {
      c = getVisibleChildren(viewMode, dataSource).size();
   } else {
      int oldIndex = dataSource.getRepeatPointer(type);
      int count = dataSource.getRepeatCount(type);
      for (int i = 0; i < count; i++) {
         dataSource.setRepeatPointer(type, i);
         c += getVisibleChildren(viewMode, dataSource).size();
      }
      // Restores the pointer so the caller's current record is unchanged after counting.
      dataSource.setRepeatPointer(type, oldIndex);
   }
   return c;
}

@Override
protected boolean isTablelessMode(String viewMode, LayoutDataSource dataSource) {
   // The group may go without a table only when the superclass allows it and it has fewer than two
   // columns, since two or more side-by-side columns need table cells.
   if (!super.isTablelessMode(viewMode, dataSource)) return false;
   // more than one column means this LayoutPart gets a table at last
   return getColCount(viewMode, dataSource) < 2;
}

/**
 * In table mode a horizontal group writes one row holding a cell per visible child, and a vertical
 * group writes one row per child; without a table the children's HTML is only concatenated. In a
 * repeating group this is called once per record.
 */
private String getChildrenHTML(
   String indent,
   String viewMode,
   LayoutDataSource dataSource,
   String border,
   boolean isTable,
   boolean isHorizontal) {
   StringBuffer buf = new StringBuffer();
   List visibleChildren = getVisibleChildren(viewMode, dataSource);
   // No visible children outside xml editing gives, in table mode only, one placeholder cell that
   // holds a non-breaking space unless the group came from an empty tag; in xml editing the else
   // branch runs, so a horizontal table still gets an empty row pair.
   if (visibleChildren.size() == 0 && !viewMode.equals("xml editing")) {
      if (isTable) {
         String contentStyleClass = getProperty("contentStyleClass");
         buf.append(indent + "<tr><td");
         if (contentStyleClass != null && contentStyleClass.length() > 0)
            buf.append(" class=\"" + contentStyleClass + "\"");
         buf.append(">" + (isEmpty ? "" : "&nbsp") + "</td></tr>\n");
      }
   } else {
      if (isHorizontal && isTable) {
         buf.append(indent + "<tr>\n");
         indent = indent(indent);
      }
      String contentStyleAdd = "";
      String contentStyleClass = getProperty("contentStyleClass");
      if (contentStyleClass != null && contentStyleClass.length() > 0)
         contentStyleAdd = " class=\"" + contentStyleClass + "\"";
      for (int i = 0; i < visibleChildren.size(); i++) {
         LayoutPart part = (LayoutPart) visibleChildren.get(i);
         if (!isHorizontal && isTable) {
            buf.append(indent + "<tr>\n");
            indent = indent(indent);
         }
         buf.append(getTD(indent, part, viewMode, contentStyleAdd, border, isTable, dataSource));
         if (!isHorizontal && isTable) {
            indent = unIndent(indent);
            buf.append(indent + "</tr>\n");
         }
      }
      if (isHorizontal && isTable) {
         indent = unIndent(indent);
         buf.append(indent + "</tr>\n");
      }
   }
   return buf.toString();
}

@Override
public String getHtml(String indent, String viewMode, LayoutDataSource dataSource, String border) {
   String s;
   String beforeComment = getID() == null ? "" : "<!--" + getID() + "-->";
   StringBuffer buf = new StringBuffer(300);
   // Table mode is decided once here and used for the heading, the own table, the child cells and
   // the closing tags, so opening and closing markup always match.
   boolean isTable = !isTablelessMode(viewMode, dataSource);

   // Parts restricted to another view mode are not rendered
   if (!viewMode.equals("xml editing")) {
      // These are the same mode rules that isVisible applies; viewonly groups also show in batch
      // approving. In xml editing every group is drawn so it can be edited.
      if (getType().equals("printfriendly") && !viewMode.equals("printfriendly"))
         return "";
      if (getType().equals("editonly") && !viewMode.equals("editonly"))
         return "";
      if (getType().equals("viewonly") && !viewMode.equals("viewonly") && !viewMode.equals("batch approving"))
         return "";
   } else {
      // xml editing wraps the group in a framed table: one row for the editor controls and one
      // row, identified by the ID plus _tr, whose cell holds the content; the xml editing branch
      // after the content closes this frame.
      buf.append(
         indent
            + "<table border="
            + 4
            + " cellpadding=2 cellspacing=2 "
            + (getParent() instanceof LayoutRoot ? "" : "height=\"100%\" ")
            + "width=\"100%\""
            + " BORDERCOLOR=\""
            + getXMLBorderColor()
            + "\" "
            + "BORDERCOLORDARK=\""
            + getXMLDarkBorderColor()
            + "\" "
            + "BORDERCOLORLIGHT=\""
            + getXMLLightBorderColor()
            + "\""
            + ">\n");
      indent = indent(indent);
      buf.append(indent + "<tr>\n");
      indent = indent(indent);
      buf.append(getEditorTD(indent, dataSource.getSession()));
      indent = unIndent(indent);
      buf.append(indent + "</tr>\n");
      buf.append(indent + "<tr id=\"" + getID() + "_tr\">\n");
      indent = indent(indent);
      buf.append(indent + "<td>\n");
      indent = indent(indent);
   }

   // collapsing is only possible in edit or view mode
   boolean collapsable = "true".equals(getProperty(COLLAPSABLE)) && (viewMode.equals("editonly") || viewMode.equals("viewonly"));
   // "add a record" is available in edit mode only
   boolean addRecordInHeader =
      m_mAddRecMacro != null && viewMode.equals("editonly");
   // if a header with a title or collapse button exists
   String title = getProperty(TITLE, "");
   // A heading is drawn when there is a title, a collapse toggle or an add button, except in xml
   // editing.
   boolean addHeading = !viewMode.equals("xml editing") && (addRecordInHeader || collapsable || title.length() > 0);
   // Handle the font size
   String fontsize = getProperty("fontsize", "");
   if (fontsize.length() != 0) {
      buf.append(indent + "<font size=" + fontsize + ">\n");
      indent = indent(indent);
   }
   // now general table properties
   String cellpadding = getProperty("padding", "0");
   String cellspacing = getProperty("spacing", "0");
   // In batch approving each top-level group gets an anchor named section_ plus the addendum intid
   // value, so the page can link to that section.
   if (viewMode.equals("batch approving") && getParent() instanceof LayoutRoot) {
      String intid = dataSource.getValue("addendum", "intid");
      buf.append(indent + "<A name=\"section_" + intid + "\"></A>\n");
   }
   // get the placement
   String placement = getPlacement();
   boolean isHorizontal = "horizontal".equals(placement);

   // if collapsible (now) or "add a record"
   String collID = null;
   // In table mode the heading is a table with a cell for the toggle or add button, a title cell
   // and a spacer cell, followed by a content row spanning three columns; in tableless mode it is
   // a paragraph placed before the content.
   if (addHeading) {
      if (isTable) {
         buf.append(indent + "<table cellpadding=0 cellspacing=0");
         if (!(getParent() instanceof LayoutRoot) && !getParent().isTablelessMode(viewMode, dataSource))
            buf.append(" height=\"100%\"");
         buf.append(" width=\"100%\">\n");
         indent = indent(indent);
         buf.append(indent + "<tr>\n");
         indent = indent(indent);
         buf.append(indent + "<td class=\"LayoutHeading\"><nobr>\n");
         indent = indent(indent);
      } else {
         buf.append(indent + "<p class=\"LayoutHeading\">\n");
         indent = indent(indent);
         buf.append(indent + "<nobr>\n");
         indent = indent(indent);
      }
      if (collapsable) {
         // The same collID names the toggle link, the content row, the hidden state input and the
         // script call, which ties them together on the page.
         collID = "collID_" + Helper.encodeByRty(getID());
         buf.append(indent + "<a href=\"JavaScript:hideCollapsable('" + collID + "')\" id='" + collID + "_lnk'></a>\n");

         indent = unIndent(indent);
      }
      if (addRecordInHeader) {
         s = m_mAddRecMacro.getHtml(indent, viewMode, dataSource, border);
         buf.append(s + "\n");
      }
      // When a toggle or add button occupies the first cell, that cell is closed and the title
      // moves to a full-width second cell.
      if (collapsable || addRecordInHeader) {
         buf.append(indent + "</nobr></td>\n");
         buf.append(indent + "<td class=\"LayoutHeading\" width=100%><nobr>\n");
         indent = indent(indent);
      }
      buf.append(indent + title + "\n");
      if (isTable) {
         indent = unIndent(indent);
         buf.append(indent + "</td>\n");
         buf.append(indent + "<td class=\"LayoutHeading\">\n");
         indent = indent(indent);
         buf.append(
            Button.getJsImage2(dataSource.getSession(), "/cases/art/spacer.gif", 24, 24, ""));
         indent = unIndent(indent);
         buf.append(indent + "</td>\n");
         indent = unIndent(indent);
         buf.append(indent + "</tr>\n");
         buf.append(indent + "<tr id='" + collID + "_tr'>\n");
         indent = indent(indent);
         buf.append(indent + "<td colspan=3>\n");
         indent = indent(indent);
      } else {
         indent = unIndent(indent);
         buf.append(indent + "</nobr>\n");
         indent = unIndent(indent);
         buf.append(indent + "</p>\n");
      }
   }
   // Create the own table
   if (isTable) {
      // Border is dropped in printfriendly mode and bgcolor in printfriendly and xml editing. The
      // height attribute is set when the parent is a table-mode group or a heading wraps this
      // table, and left off for the outermost table without a heading.
      buf.append(indent + "<table cellpadding=" + cellpadding + " cellspacing=" + cellspacing);
      indent = indent(indent);
      String tableBorder = getBorder();
      if (tableBorder != null && !viewMode.equals("printfriendly"))
         buf.append(" border=" + tableBorder);
      String bgcolor = getProperty("bgcolor");
      if (bgcolor != null && !viewMode.equals("printfriendly") && !viewMode.equals("xml editing"))
         buf.append(" bgcolor=\"" + bgcolor + "\"");
      // Use the height attribute except for the outer most table without heading
      boolean isMostOuterTable = getParent() instanceof LayoutRoot;
      if ((!isMostOuterTable && !getParent().isTablelessMode(viewMode, dataSource)) || addHeading)
         buf.append(" height=\"100%\"");
      buf.append(" width=\"100%\">" + beforeComment + "\n");
   }
   String type = getType();
   // A repeating type renders the children once per record after moving the repeat pointer, writes
   // a single empty row when there are no records, and then restores the pointer; in xml editing
   // the children are drawn only once.
   if (isRepeatingType(type) && !viewMode.equals("xml editing")) {
      int oldIndex = dataSource.getRepeatPointer(type);
      int count = dataSource.getRepeatCount(type);
      for (int i = 0; i < count; i++) {
         dataSource.setRepeatPointer(type, i);
         buf.append(getChildrenHTML(indent, viewMode, dataSource, border, isTable, isHorizontal));
      }
      if (count == 0) {
         String contentStyleClass = getProperty("contentStyleClass");
         buf.append(indent + "<tr><td");
         if (contentStyleClass != null && contentStyleClass.length() > 0)
            buf.append(" class=\"" + contentStyleClass + "\"");
         buf.append("></td></tr>\n");
      }
      dataSource.setRepeatPointer(type, oldIndex);
   } else {
      buf.append(getChildrenHTML(indent, viewMode, dataSource, border, isTable, isHorizontal));
   }

   // Close the own table And heading
   if (viewMode.equals("xml editing")) {
      // Closes the inner table, the content cell and row, and the frame table that were opened for
      // xml editing.
      indent = unIndent(indent);
      buf.append(indent + "</table>\n");
      indent = unIndent(indent);
      buf.append(indent + "</td>\n");
      indent = unIndent(indent);
      buf.append(indent + "</tr>\n");
      indent = unIndent(indent);
      buf.append(indent + "</table>\n");
   } else {
      if (isTable) {
         indent = unIndent(indent);
         buf.append(indent + "</table>" + beforeComment + "\n");
         // Close the fontsize statement
         if (fontsize.length() != 0) {
            indent = unIndent(indent);
            buf.append(indent + "</font>\n");
         }

      }
   }
   // Closes the content cell and row and the heading table opened when the heading was drawn in
   // table mode.
   if (addHeading && isTable) {
      indent = unIndent(indent);
      buf.append(indent + "</td>\n");
      indent = unIndent(indent);
      buf.append(indent + "</tr>\n");
      if (collapsable) {
         // The hidden field starts empty on each render and is named after collID, so a submitted
         // form carries the collapsed state back under the same name.
         buf.append(
            indent
               + "<input type=hidden name=\"stateCollapsed_"
               + collID
               + "\" id=\"stateCollapsed_"
               + collID
               + "\" value=\"\">\n");
         // Initial state comes from the request value stateCollapsed_ plus collID and falls back
         // to the collapsed property, which itself defaults to "true". E.g. with no request value
         // and collapsed="false", showCollapsed is called.
         boolean retVal =
            "true".equals(dataSource.getSession().imRequest.getVal("stateCollapsed_" + collID, getProperty(COLLAPSED, "true")));
         buf.append("<script language=javascript>" + (retVal ? "collapse" : "showCollapsed") + "('" + collID + "');</script>");
      }
      indent = unIndent(indent);
      buf.append(indent + "</table>\n");
   }

   return buf.toString();
}

/**
 * contentStyleAdd arrives already formatted as a class attribute from getChildrenHTML, or empty;
 * it is only written in table mode.
 */
protected String getTD(
   String indent,
   LayoutPart part,
   String viewMode,
   String contentStyleAdd,
   String border,
   boolean isTable,
   LayoutDataSource dataSource) {
   StringBuffer buf = new StringBuffer(100);
   // Get the HTML for the part
   if (isTable) {
      buf.append(indent + "<td");
      if (contentStyleAdd != null && contentStyleAdd.length() > 0)
         buf.append(" " + contentStyleAdd);
      buf.append(">\n");
      indent = indent(indent);
   }

   // An addendum group that is not inside another addendum writes a section anchor before each
   // child, using the data source's addendum intid value.
   if (!viewMode.equals("xml editing") && "addendum".equals(getType()) && !getParent().isInType("addendum")) {
      String intid = dataSource.getValue("addendum", "intid");
      buf.append(indent + "<A name=\"section_" + intid + "\"></A>\n");
   }
   buf.append(part.getHtml(indent, viewMode, dataSource, border));
   if (isTable) {
      indent = unIndent(indent);
      buf.append(indent + "</td>\n");
   }
   return buf.toString();
}

@Override
public void parseXML(String s, BufferedReader reader) throws IMException {
   // Delegates with the areagroup tag so subclasses can reuse the parser with their own tag name
   // and property table.
   parseXML(s, reader, "areagroup", VALIDPROPS);
}

protected void parseXML(String s, BufferedReader reader, String tagName, Map<String, Object> validProperties) throws IMException {
   // s is the already-read opening line; a line not starting with the tag raises IMException.
   s = s.trim();
   if (!s.startsWith("<" + tagName))
      throw new IMException("Invalid inputline for an AreaGroup: \"" + s + "\"");
   // Cuts off the "<" and the tag name, leaving the attributes, e.g. <areagroup title=x> becomes "
   // title=x>". parseAttribute then consumes one attribute at a time into properties until the
   // text starts with > or />.
   s = s.substring(tagName.length() + 1);

   // Parse the Attributes
   for (s = s.trim(); !s.startsWith(">") && !s.startsWith("/>"); s = parseAttribute(s, properties, validProperties))
      ;
   // A self-closing tag yields a group with no children, and isEmpty keeps its placeholder cell
   // blank.
   if (s.startsWith("/>")) {
      // An empty AreaGroup renders an empty cell without a non-breaking space
      isEmpty = true;
      return;
   }
   // Get the children
   try {
      // Each following line starts a child until the exact closing tag; lines for which getPart
      // returns null are skipped, and an IOException ends reading while keeping the children
      // parsed so far.
      s = readLine(reader).trim();
      while (!s.equals("</" + tagName + ">")) {
         LayoutPart part = getPart(s, this);
         if (part != null) {
            part.parseXML(s, reader);
            children.add(part);
         }
         s = readLine(reader).trim();
      }
   } catch (IOException e) {}
}

@Override
public void init() throws IMException {
   // Children are initialized first, so nested groups have their own macros before this group
   // builds its header macro.
   for (int i = 0; i < children.size(); i++)
      children.get(i).init();
   if ("true".equals(getProperty(ADDRECPRESENT)) && isRepeatingType(getType())) {
      String s = getProperty(ADDRECMACRO, "");
      // With no addRecordMacro set, a default add button macro is built that uses the part type as
      // its table, e.g. table=schOrder for type schOrder.
      if (s.length() == 0)
         s = "<macro subtype=recordoper type=button table=" + getType() + " oper=Add/>";
      List<Macro> legalMacros = new ArrayList<Macro>();
      try {
         Macro.getMacro(s, legalMacros, this);
      } catch (IMException e) {
         throw new IMException("The inserted addRecord macro \"" + s + "\" caused: " + e.getMessage());
      }
      // Macro.getMacro puts the parsed macros into legalMacros and the first is kept; parse errors
      // are rethrown with the macro text added.
      m_mAddRecMacro = (Macro) legalMacros.get(0);
   }
}

@Override
public List<LayoutPart> getChildren() {
   return children;
}

/**
 * Builds a new list on each call, in child order, holding only the children visible in this mode
 * with this data source.
 */
protected List<LayoutPart> getVisibleChildren(String viewMode, LayoutDataSource dataSource) {
   List<LayoutPart> v = new ArrayList<LayoutPart>();
   for (int i = 0; i < children.size(); i++) {
      LayoutPart c = children.get(i);
      if (c.isVisible(viewMode, dataSource))
         v.add(c);
   }
   return v;
}

@Override
protected boolean isVisible(String viewMode, LayoutDataSource dataSource) {
   // Outside xml editing a group is hidden in the wrong mode and also when none of its children is
   // visible, so a group whose nested groups are all empty disappears as well.
   if (viewMode.equals("xml editing"))
      return true;
   if (getType().equals("printfriendly") && !viewMode.equals("printfriendly"))
      return false;
   if (getType().equals("editonly") && !viewMode.equals("editonly"))
      return false;
   if (getType().equals("viewonly") && !viewMode.equals("viewonly") && !viewMode.equals("batch approving"))
      return false;
   return getVisibleChildren(viewMode, dataSource).size() > 0;
}

@Override
public String getPropertiesForm(String viewMode, IMSession session) {
   return getPropertiesForm(viewMode, session, VALIDPROPS, PROPSLIST);
}

@Override
public void addChild(String childIDs, String parID, IMRequest imRequest) throws IMException {
   LayoutPart newChild;
   int index = 0;
   if (parID != null && parID.length() > 0) {
      // Insert after the child with the given ID
      for (int i = 0; i < children.size(); i++) {
         LayoutPart part = children.get(i);
         if (parID.equals(part.getID())) {
            index = i + 1;
            break;
         }
      }
   }
   // The prefix is cut by its exact length (9 for editCols_, 10 for labelCols_, 7 for button_, 12
   // for reporttable_). editCols_ adds a title label and an input for the column, labelCols_ a
   // title label and a value label, and the column ID stands in when no UI name is found.
   if (childIDs.startsWith("editCols_")) { // Special case => get the columns of a table
      childIDs = childIDs.substring(9);
      String columnID = childIDs;
      String altUIName = IMBaseFieldManager.staticGetUiName(columnID);
      if (altUIName == null)
         altUIName = columnID;
      Element t = (Element) getPart("element", this);
      t.setPrefID(altUIName);
      t.setMacro("<macro type=label subtype=title colid=" + columnID + ">");
      Element f = (Element) getPart("element", this);
      f.setPrefID(altUIName + " form");
      f.setMacro("<macro type=input subtype=generic content=" + columnID + ">");
      children.add(index, t);
      children.add(index + 1, f);
   } else if (childIDs.startsWith("labelCols_")) { // Special case => get the columns of a table
      childIDs = childIDs.substring(10);
      String columnID = childIDs;
      String altUIName = IMBaseFieldManager.staticGetUiName(columnID);
      if (altUIName == null)
         altUIName = columnID;
      Element t = (Element) getPart("element", this);
      t.setPrefID(altUIName);
      t.setMacro("<macro type=label subtype=title colid=" + columnID + ">");
      Element f = (Element) getPart("element", this);
      f.setPrefID(altUIName + " label");
      f.setMacro("<macro type=label subtype=generic content=" + columnID + ">");
      children.add(index, t);
      children.add(index + 1, f);
   } else if (childIDs.startsWith("button_")) { // Special case => create a standard button
      String buttonDescription = childIDs.substring(7);
      Element e = (Element) getPart("element", this);
      e.setPrefID(buttonDescription + " button");
      e.setMacro("<macro type=button subtype=" + buttonDescription + ">");
      children.add(index, e);
   } else if (childIDs.startsWith("reporttable_")) { // Special case => create a table
      childIDs = childIDs.substring(12);
      // reporttable_grid_3 gives styleClass grid and colcount 3; a value with no further
      // underscore makes indexOf return -1 and substring throw.
      int i = childIDs.indexOf('_');
      String tStyleClass = childIDs.substring(0, i);
      String cols = childIDs.substring(i + 1);
      LayoutTable t = (LayoutTable) getPart("reporttable", this);
      t.properties.setProperty("colcount", cols);
      t.properties.setProperty("styleClass", tStyleClass);
      children.add(index, t);
   } else if ("copySelection".equals(childIDs) || "moveSelection".equals(childIDs)) { // Copy or Move multiple selected parts
      List<String> selection = new ArrayList<String>();
      selection.addAll(Arrays.asList(imRequest.getVals("selected_ID")));
      // Corrector 1: Exclude all "own parts" from the selection
      for (int i = 0; i < selection.size(); i++) {
         LayoutPart selectedChild = getRoot().getDescendant((String) selection.get(i));
         if (selectedChild.getDescendant(this.getID()) != null) {
            selection.remove(i);
            i--;
         }
      }
      // Corrector 2: Remove parts dependent to other parts in the selection
      for (int i = 0; i < selection.size(); i++) {
         LayoutPart selectedChild = getRoot().getDescendant((String) selection.get(i));
         LayoutPart parent = selectedChild;
         while (!(parent.m_parent instanceof LayoutRoot)) {
            parent = parent.m_parent;
            if (selection.contains(parent.getID())) {
               selection.remove(i);
               i--;
               break;
            }
         }
      }
      // Now Copy or Move (Move=>Cut by Delete)
      index--; // compensated by the +1 at each insert position below
      for (int i = 0; i < selection.size(); i++) {
         LayoutPart selectedChild = getRoot().getDescendant((String) selection.get(i));
         if ("copySelection".equals(childIDs)) {
            try {
               // A copy is cloned with this group as its parent, and clone failures surface as
               // RuntimeException.
               selectedChild = selectedChild.clone(this);
            } catch (Throwable e) {
               throw new RuntimeException(Helper.toString(e));
            }
         } else {
            // A part moved within this group from before the insert position shifts it back by one
            if (selectedChild.m_parent == this) {
               // Removing a moved part that sits before the insert point shifts later positions
               // left, hence the decrement. With [a,b,c], insert index 2 and a moved: index
               // becomes 0, a is removed and added at 1, giving [b,a,c].
               int idx = children.indexOf(selectedChild);
               if (idx > -1 && idx < index + 1 + i)
                  index--;
            }
            // Delete it from the other parent
            selectedChild.m_parent.removeChild((String) selection.get(i));
            selectedChild.m_parent = this;
         }
         children.add(index + 1 + i, selectedChild);
      }
   } else {
      newChild = getPart(childIDs, this);
      children.add(index, newChild);
   }
}

@Override
public void removeChild(String childID) throws IMException {
   // getDescendant can find the ID at any depth, but only a direct child is removed; anything else
   // raises IMException.
   LayoutPart child = getDescendant(childID);
   if (child != null && children.contains(child))
      children.remove(child);
   else
      throw new IMException("This " + getClass().getName() + " (" + getID() + ") does not contain any child with ID=" + childID + "!!!");
}

@Override
public void fwdChild(String id) throws IMException {
   LayoutPart part = getDescendant(id);
   if (part != null && children.contains(part)) {
      if (!isLastChild(part)) {
         int index = children.indexOf(part);
         children.remove(part);
         children.add(index + 1, part);
      }
   } else
      throw new IMException("This " + getClass().getName() + " (" + getID() + ") does not contain any child with ID=" + id + "!!!");
}

@Override
public void bckChild(String id) throws IMException {
   LayoutPart part = getDescendant(id);
   if (part != null && children.contains(part)) {
      if (!isFirstChild(part)) {
         int index = children.indexOf(part);
         children.remove(part);
         children.add(index - 1, part);
      }
   } else
      throw new IMException("This " + getClass().getName() + " (" + getID() + ") does not contain any child with ID=" + id + "!!!");
}

@Override
public LayoutPart clone(LayoutPart parent) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
   Object[] constrArgs = { parent };
   AreaGroup areaG =
      (AreaGroup) this.getClass().getDeclaredConstructors()[0].newInstance(constrArgs);
   areaG.properties = new Properties();
   areaG.properties.putAll(this.properties);
   for (int i = 0; i < children.size(); i++)
      areaG.children.add(children.get(i).clone(areaG));
   if (m_mAddRecMacro != null)
      areaG.m_mAddRecMacro = (Macro) m_mAddRecMacro.clone(areaG);
   // Picks the first free suffix starting at 0: with g1_(0) taken, the copy of g1 becomes g1_(1).
   // It is then checked, and a failed check is thrown as RuntimeException.
   int num = 0;
   while (isIDinUse(getID() + "_(" + num + ")", true))
      num++;
   try {
      areaG.setID(getID() + "_(" + num + ")");
      areaG.check();
   } catch (IMException e) {
      throw new RuntimeException(Helper.toString(e));
   }
   return areaG;
}

/** Single dataset check on the children. */
protected void singleCheckMandatory(Validator validator) {
   for (int i = 0; i < children.size(); i++)
      ((LayoutPart) children.get(i)).checkMandatory(validator);
}

@Override
public void checkMandatory(Validator validator) {
   // A repeating type runs the children's mandatory checks once per record through the repeat
   // pointer and restores the pointer afterwards, as getColCount and getHtml do.
   String type = getType();
   if (!isRepeatingType(type)) {
      singleCheckMandatory(validator);
   } else {
      LayoutDataSource dataSource = validator.getDataSource();
      int oldIndex = dataSource.getRepeatPointer(type);
      int count = dataSource.getRepeatCount(type);
      for (int i = 0; i < count; i++) {
         dataSource.setRepeatPointer(type, i);
         singleCheckMandatory(validator);
      }
      dataSource.setRepeatPointer(type, oldIndex);
   }
}

}
