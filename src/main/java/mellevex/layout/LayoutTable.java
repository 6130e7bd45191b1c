/*
 * Lays out child parts in a grid of colcount columns, filled row by row, and renders it as an HTML
 * table or, in tableless mode, as the bare child output. VALIDPROPS and PROPSLIST define the
 * accepted properties, and PROPSLIST fixes their order in the properties form. Column count,
 * widths and visibility are recomputed from properties and children on each use. A column is shown
 * when any child placed in it is visible, and hidden columns still advance the child index, so
 * each child keeps its grid position. Parts typed printfriendly, editonly or viewonly render only
 * in matching modes, while XML editing shows everything inside an editor frame.
 */
package mellevex.layout;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

//
// LayoutTable
//

public class LayoutTable extends AreaGroup
{

  //
  // static stuff
  //

  private static final Map<String, Object> VALIDPROPS = new HashMap<String, Object>(11);
  /**
   * Holds the same property names as VALIDPROPS, in the order they are added below, since the
   * HashMap keeps no order.
   */
  private static final List<String> PROPSLIST = new ArrayList<String>();
    
  static {
    // Maps each layout type to the part types a table may take in it: report allows four, notify
    // allows only normal, and any other type gets an empty set. The get calls require report and
    // notify to be entries of LAYOUTTYPES, or class initialisation fails.
    Map<String, Set<String>> partType = new HashMap<String, Set<String>>();
        
    for (int i = 0 ; i < LAYOUTTYPES.size() ; i++) {
      partType.put(LAYOUTTYPES.get(i), new HashSet<String>());
    }

    partType.get("report").add("normal");
    partType.get("report").add("editonly");
    partType.get("report").add("viewonly");
    partType.get("report").add("printfriendly");        
    partType.get("notify").add("normal");
        
    VALIDPROPS.put("parttype", partType);
    PROPSLIST.add("parttype");
        
    VALIDPROPS.put("colcount", new Long(0));
    PROPSLIST.add("colcount");

    VALIDPROPS.put("columnwidths", "");
    PROPSLIST.add("columnwidths");

    VALIDPROPS.put("styleClass", "");
    PROPSLIST.add("styleClass");

    VALIDPROPS.put("bgcolor", "");
    PROPSLIST.add("bgcolor");

    VALIDPROPS.put("border", new Long(0));
    PROPSLIST.add("border");

    VALIDPROPS.put("padding", new Long(0));
    PROPSLIST.add("padding");
        
    VALIDPROPS.put("spacing", new Long(0));
    PROPSLIST.add("spacing");

    VALIDPROPS.put("id", "");
    PROPSLIST.add("id");        
  }

  protected static final String COLUMNWIDTHS = "columnwidths";

  /**
   * Splits columnwidths on commas into exactly colcount entries: extra tokens are dropped and
   * missing ones become *, e.g. colcount 3 with 20%,80% gives 20%, 80%, *. Returns null when the
   * property is absent; a non-numeric colcount becomes a RuntimeException.
   */
  private String[] columnWidths() {
    String columnWidthsStr = getProperty(COLUMNWIDTHS);
    int colCount;
    try {
      colCount = (int)getColCount();
    } catch (NumberFormatException e) {
      throw new RuntimeException("LayoutTable with invalid colcount property!");
    }
    
    if (columnWidthsStr != null) {
      String[] retVal = new String[colCount];
      StringTokenizer st = new StringTokenizer(columnWidthsStr, ",");
      int i;
      for (i = 0 ; i < colCount && st.hasMoreTokens() ; i++) {
        retVal[i] = st.nextToken();
      }
      for (; i < colCount ; i++) {
        retVal[i] = "*";
      }
      return retVal;
    } else {
      return null;
    }
  }
    
  //
  // producer stuff
  //

  public LayoutTable(LayoutPart aParent)
  {
    super(aParent, VALIDPROPS);
  }


  //
  // check functions
  //

  public void check() throws IMException
  {
    // Children and properties are checked first, so their errors surface before this table's own
    // placement rules.
    checkChildren();
                
    checkProperties();

    LayoutPart parent = getParent();

    if (parent == null)
      throw new IMException("LayoutTable must be inside of " +
          "another AreaGroup/LayoutTable!");

    if (!(parent instanceof AreaGroup))
      throw new IMException("LayoutTable may be inside other AreaGroup/LayoutTable ONLY! (not " +
          parent.getClass().getName() + ")");

    try {
      getColCount();
    } catch (NumberFormatException nfe) {
      throw new IMException("LayoutTable without colcount property!");
    }

    // The ID is cleared during the search, so getDescendant from the root cannot find this table
    // itself; it is restored before the result is judged, so a duplicate error leaves the ID in
    // place.
    String id = getID();
    setID(null);

    LayoutPart descendant = getRoot().getDescendant(id);
    setProperty(ID, id);

    if (descendant != null)
      throw new IMException("Duplicate ID: \"" + id + "\"!");
  }

  //
  // XML reading functions
  //
    
  public String generateXML(String aIndent)
  {
    // Reading and writing both use the element name reporttable.
    return generateXML(aIndent, "reporttable");
  }
    

  public void parseXML(String firstLine, BufferedReader buff) throws IMException
  {
    parseXML(firstLine, buff, "reporttable", VALIDPROPS);
  }


  //
  // HTML writer functions
  //

  protected int getColCount(String operatingMode, LayoutDataSource dataSource) {
    // Counts the visible columns, e.g. visibility true, false, true gives 2.
    boolean[] colVisibility = checkColumnVisibility(operatingMode, dataSource);

    int cols = 0;

    for (int col = 0 ; col < colVisibility.length ; col++) {
      cols += (colVisibility[col] ? 1 : 0);
    }

    return cols;
  }
    

  public String getHtml(String indent, String operatingMode,
      LayoutDataSource dataSource, String renderID)
  {
    // The ID is echoed as an HTML comment after both the opening and closing table tags.
    String idComment = (getID() == null) ? "" : ("<!--" + getID() + "-->");
    StringBuffer retVal = new StringBuffer(30 * 10);

    boolean isTableless = isTablelessMode(operatingMode, dataSource);

    if (operatingMode.equals("xml editing"))
      ;
    else {
      // Outside XML editing, a part typed printfriendly, editonly or viewonly returns nothing
      // unless the mode matches; viewonly parts also show in batch approving mode.
      if (getType().equals("printfriendly") &&
          !operatingMode.equals("printfriendly"))
        return "";
      else if (getType().equals("editonly") && !operatingMode.equals("editonly"))
        return "";
      else if (getType().equals("viewonly") &&
          !operatingMode.equals("viewonly") &&
          !operatingMode.equals("batch approving"))
        return "";
    }

    if (operatingMode.equals("xml editing")) {
      // XML editing wraps the grid in a thick-bordered frame: one row holds the editor cell, and a
      // second row, whose ID ends in _tr, holds the grid. The indents opened here are closed at
      // the end of the method.
      retVal.append(indent + "<table border=" + 4 + " cellpadding=2 cellspacing=2 " +
          (getParent() != null ? "height=\"100%\" " : "") +
          "width=\"100%\"" +
          " BORDERCOLOR=\"" + getXMLBorderColor() +
          "\" BORDERCOLORDARK=\"" + getXMLDarkBorderColor() +
          "\" BORDERCOLORLIGHT=\"" + getXMLLightBorderColor() + "\">\n");

      indent = indent(indent);
      retVal.append(indent + "<tr>\n");
      indent = indent(indent);
      retVal.append(getEditorTD(indent, dataSource.getSession()));
      indent = unIndent(indent);
      retVal.append(indent + "</tr>\n");
      retVal.append(indent + "<tr id=\"" + getID() + "_tr\">\n");
      indent = indent(indent);
      retVal.append(indent + "<td>\n");
      indent = indent(indent);
    }

    String padding = getProperty("padding", "0");
    String spacing = getProperty("spacing", "0");
    String styleClass = getProperty("styleClass");

    // Tableless mode emits no table, row, cell or colgroup tags, only the child output and blanks.
    if (!isTableless) {
      retVal.append(indent + "<table cellpadding=" + padding + " cellspacing=" + spacing);

      indent = indent(indent);

      if (styleClass != null && styleClass.length() > 0)
        retVal.append(" class=\"" + styleClass + "\"");

      String border = getBorder();
      // Border and background colour are dropped in printfriendly mode; height 100% is set only
      // when the parent itself renders as a table.
      if (border != null && !operatingMode.equals("printfriendly"))
        retVal.append(" border=" + border);

      retVal.append(" width=\"100%\"");

      if (getParent() != null && !getParent().isTablelessMode(operatingMode, dataSource))
        retVal.append(" height=\"100%\"");

      String bgcolor = getProperty("bgcolor");
      if (bgcolor != null && !operatingMode.equals("printfriendly"))
        retVal.append(" bgcolor=\"" + bgcolor + "\"");

      retVal.append(">" + idComment + "\n");

      retVal.append(getColumnHTML(indent, operatingMode, dataSource));
    }

    // Computed once and reused for every row of the loop.
    boolean[] colVisiblesCache = checkColumnVisibility(operatingMode, dataSource);

    // index walks the children row by row across all colcount columns, hidden ones included, so
    // child k sits in row k / colcount and column k % colcount. For example, with colcount 3 and
    // seven children, positions 7 and 8 in the third row are filled with blanks.
    int index = 0;
    for (int i = 0 ; i < getRowCount(operatingMode, dataSource) ; i++) {
      if (!isTableless)
        retVal.append(indent + "<tr>\n");
      indent = indent(indent);

      for (int j = 0; j < getColCount() ; j++) {
        if (!colVisiblesCache[j]) {
          index++;
          continue;
        }

        if (index < children.size()) {
          LayoutPart child = children.get(index);
          String netScapeHackColWidth = "";
          // Only the first row carries width attributes, and only for sessions where isNetscape()
          // holds; j indexes the full width array, which has one entry per column.
          if (i == 0 && dataSource.getSession().isNetscape()) {
            String[] colWidthsArray = columnWidths();
            if (colWidthsArray != null) {
              netScapeHackColWidth = "width=" + colWidthsArray[j];
            }    
          }
          retVal.append(getTD(indent, child, operatingMode, netScapeHackColWidth, renderID, !isTableless, dataSource));
        } else {
          if (isTableless)
            retVal.append(indent + "&nbsp;\n");
          else
            retVal.append(indent + "<td>&nbsp;</td>\n");
        }

        index++;
      }

      indent = unIndent(indent);
      if (!isTableless)
        retVal.append(indent + "</tr>\n");
    }

    if (!isTableless) {
      indent = unIndent(indent);
      retVal.append(indent + "</table>" + idComment + "\n");
    }

    if (operatingMode.equals("xml editing")) {
      indent = unIndent(indent);
      retVal.append(indent + "</td>\n");
      indent = unIndent(indent);
      retVal.append(indent + "</tr>\n");
      indent = unIndent(indent);
      retVal.append(indent + "</table>\n");
    }        

    return retVal.toString();
  }

  /**
   * In XML editing all columns are visible. Otherwise children are dealt to columns in turn, and a
   * column is visible if any of its children is, e.g. with colcount 2 and children A, B, C where
   * only C is visible, column 0 is shown and column 1 is hidden.
   */
  private boolean[] checkColumnVisibility(String operatingMode,
      LayoutDataSource dataSource) {
    // When editing in xml, always show all columns

    int columnCount = (int)getColCount();

    boolean[] colVisibles = new boolean[columnCount];

    boolean show = operatingMode.equals("xml editing");

    for (int i = 0 ; i < colVisibles.length ; i++)
      colVisibles[i] = show;

    if (show)
      return colVisibles;

    int j = 0;
    for (int i = 0 ; i < children.size() ; i++) {
      LayoutPart thisChild = children.get(i);
      colVisibles[j] |= thisChild.isVisible(operatingMode, dataSource);
                
      j++;

      if (j == columnCount)
        j = 0;
    }

    return colVisibles;
  }

  private String getColumnHTML(String indent, String operatingMode, LayoutDataSource dataSource) {
    String[] colWidths = columnWidths();

    if (colWidths == null)
      return "";

    StringBuffer retVal = new StringBuffer(10 * 10);

    retVal.append(indent + "<colgroup>\n");
    indent = indent(indent);

    boolean somethingToShow = false;

    boolean[] colVisibles = checkColumnVisibility(operatingMode, dataSource);

    // Only visible columns get a col element; if none is visible, the whole colgroup is dropped.
    for (int i = 0 ; i < getColCount() ; i++) {
      if (colVisibles[i]) {
        somethingToShow = true;
        retVal.append(indent + "<col width=\"" + colWidths[i] + "\">\n");
      }
    }

    if (!somethingToShow)
      return "";

    indent = unIndent(indent);

    retVal.append(indent + "</colgroup>\n");

    return retVal.toString();
  }

  /**
   * A missing colcount means one column; a non-numeric value throws NumberFormatException, which
   * check and columnWidths turn into their own errors.
   */
  private long getColCount()
  {
    String colCountString = getProperty("colcount");

    if (colCountString == null)
      return 1;
    else {
      // may throw NumberFormatException
      return Long.parseLong(colCountString);
    }
  }

  private long getRowCount(String operatingMode, LayoutDataSource dataSource)
  {
    long colCount = getColCount();

    // Rounds up, e.g. seven children in three columns give 6 / 3 + 1 = 3 rows. With no children it
    // gives 1, since -1 / 3 truncates to 0, and a colcount of 0 throws ArithmeticException.
    return (children.size() - 1) / colCount + 1;
  }

  public String getPropertiesForm(String aIndent, IMSession aSession)
  {
    return getPropertiesForm(aIndent, aSession, VALIDPROPS, PROPSLIST);
  }

  public void checkMandatory(Validator validator) {
    singleCheckMandatory (validator);
  }
}
