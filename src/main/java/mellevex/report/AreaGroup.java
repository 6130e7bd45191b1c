/*
 * AreaGroup is a container report part that keeps an ordered list of child parts. It reads them
 * from a line-based XML stream, writes them back as XML, validates the tree and renders it as
 * nested HTML tables. parseXML fills the children through getPart, while check and init recurse
 * into them. getHtml asks getVisibleChildren which children show for a mode and index, then wraps
 * each one in a cell through getTD. The root group creates a render id at the start of getHtml and
 * releases it at the end, and nested groups share it through the rid argument.
 */
package mellevex.report;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class  AreaGroup extends ReportPart
{
  /**
   * Holds ReportPart objects in display order, so every read casts. parseXML and addChild fill it,
   * and fwdChild and bckChild reorder it.
   */
  protected List children = new ArrayList();
  /**
   * Set true only when the opening tag self-closes with "/>". getHtml then writes an empty cell
   * instead of &nbsp for an index with no visible children.
   */
  protected boolean isEmpty = false;
  /**
   * Maps each allowed attribute name either to a Set of permitted words or to a String or Long
   * value. It is handed to parseAttribute when reading and to getPropertiesForm when editing.
   */
  private final static Map VALIDPROPS = new HashMap();
  /**
   * Keeps the same attribute names in insertion order, because HashMap iteration order is
   * unspecified. getPropertiesForm receives it together with VALIDPROPS.
   */
  private final static List PROPSLIST = new ArrayList();
  static {
    {Set h = new HashSet();
      h.add("external"); h.add("addendum");
    h.add("normal"); h.add("editonly"); h.add("viewonly"); h.add("printfriendly");

    VALIDPROPS.put("parttype", h); PROPSLIST.add("parttype"); }
    {Set h = new HashSet();
      h.add("horizontal"); h.add("vertical");
    VALIDPROPS.put("placement", h); PROPSLIST.add("placement"); }
    VALIDPROPS.put("bgcolor", "");  PROPSLIST.add("bgcolor");
    VALIDPROPS.put("border", new Long(0));  PROPSLIST.add("border");
    VALIDPROPS.put("padding", new Long(0));  PROPSLIST.add("padding");
    VALIDPROPS.put("spacing", new Long(0));  PROPSLIST.add("spacing");
    VALIDPROPS.put("fontsize", "");  PROPSLIST.add("fontsize");
    VALIDPROPS.put("id", "");  PROPSLIST.add("id");
  }

  /**
   * Presetting border to "0" means getBorder returns a value unless it is overwritten, so the
   * table gets a border attribute in every mode except printfriendly.
   */
  public AreaGroup() {
    properties.setProperty("border", "0");
    className = "AreaGroup";
  }

  public void setParent(ReportPart pp) {
    super.setParent(pp);
  }

  /**
   * An explicit placement wins. If none is set, the root is vertical and each level flips its
   * parent's value. For example, with nothing set, the root is vertical, its child horizontal and
   * its grandchild vertical again. The cast needs the parent to be an AreaGroup, which check
   * enforces.
   */
  public String getPlacement() {
    String pl = properties.getProperty("placement");

    if(pl == null) {
      if(getParent() == null) pl = "vertical";
      else if (((AreaGroup)getParent()).getPlacement().equals("vertical")) pl = "horizontal";
      else pl = "vertical";
    }

    return pl;
  }

  public String getType() {
    String v = properties.getProperty("parttype");
    if (v == null)
      v = "normal";
    return v;
  }

  public String getBorder() {
    return properties.getProperty("border");
  }

  /**
   * Rejects a parent that is not an AreaGroup. It also rejects an addendum or external group that
   * is the root or that sits under another addendum or external ancestor. Children are checked
   * before this group's own ID is tested for uniqueness.
   */
  public void check() throws IMException {
    ReportPart pp = getParent();
    if(pp != null && !(pp instanceof AreaGroup)) throw new IMException("AreaGroup" +
      " may be inside other AreaGroup/ReportTable ONLY!" +
      " (not " + pp.getClass().getName() + ")");

    String z = getType();
    if("addendum".equals(z) || "external".equals(z)) {
      if(pp == null) throw new IMException("The root AreaGroup mustn't be addendum or external type!");
      // The walk starts at the parent, so the group's own type is not counted, and it climbs all
      // the way to the root.
      while (pp != null) {
        String z1 = ((AreaGroup)pp).getType();
        if("addendum".equals(z1) || "external".equals(z1)) throw new IMException("Addendum or external areas"
          + " may not be contained by other addendum or external areas!");

        pp = pp.getParent();
      }
    }

    for(int i = 0; i < children.size(); ++i) {
      ((ReportPart)children.get(i)).check();
    }

    // The ID is cleared while searching from the root, so that getDescendant cannot find this
    // group itself. Any other part still carrying the same ID makes the lookup non-null and
    // triggers the exception once the ID is restored.
    String id = getID();
    setID(null);
    ReportPart other = getRoot().getDescendant(id);
    setProperty(ID, id);
    if(other != null) throw new IMException("Duplicate ID: \"" + id + "\"!");
  }


  public String generateXML(String pp) {
    return generateXML(pp, "areagroup");
  }

  /**
   * Writes the opening tag with attributes built from properties, then each child one indent level
   * deeper. The ID is appended as an XML comment after both the opening and the closing tag. A
   * closing tag is always written, even for a group that was parsed from "/>".
   */
  protected String generateXML(String pp, String tag) {
    String v = "";
    String id = this.getID();
    id = id == null? "": "<!--" + id + "-->";
    v = pp + "<" + tag + props2attribs(properties) + ">" + id + "\n";
    for (int i = 0; i < children.size(); ++i) {
      v += ((ReportPart) children.get(i)).generateXML(indentXML(pp));
    }
    v += pp + "</" + tag + ">" + id + "\n";
    return v;
  }

  /**
   * Vertical groups count as one column. Horizontal groups sum their visible children over an
   * index range. Normally the range is only interIndex. Outside xml editing, an addendum covers 1
   * to ad.size()-1 and an external group covers -ex.size() to -1. For example, with three addendum
   * entries the indices are 1 and 2, and a null vector gives an empty range and 0.
   */
  protected int getColCount(String mode, int interIndex, Vector ad, Vector ex,
      WorklistResult wl) {
    if("vertical".equals(getPlacement())) return 1;
    // tok horizontal placement eseten a latrehozando tablazatnak annyi oszlopa
    // van, ahany nem-ures gyereke
    int start, stop;
    start = interIndex;
    stop = interIndex+1;

    if(this.getType().equals("addendum") && !mode.equals("xml editing")) {
      start = 1;
      stop = ad == null? 0: ad.size();
    } else if(this.getType().equals("external") && !mode.equals("xml editing")) {
      start = ex == null? 0: -1*ex.size();
      stop = 0;
    }

    int v = 0;
    for(int i = start; i < stop; ++i) {
      List l = getVisibleChildren(mode, i, ad, ex, wl);
      v += l.size();
    }
    return v;
  }

  /**
   * Tableless rendering is allowed only when the superclass allows it and there are fewer than two
   * columns. That means a vertical group, or a horizontal one with at most one visible child.
   */
  protected boolean isTablelessMode(String mode, IMSession is, int interIndex,
      Vector ad, Vector ex, WorklistResult wl) {
    if(!super.isTablelessMode(mode, is, interIndex, ad, ex, wl)) return false;

    return 2 > getColCount(mode, interIndex, ad, ex, wl);
  }

  public String  getHtml(String prefix, String mode, IMSession is,
      int interIndex, Vector ad, Vector ex, WorklistResult wl,
      String rid) {

    // Only the root creates the render id. Every nested call receives it through rid, and the root
    // releases it at the end.
    if (getParent() == null) rid = generateRenderID();

    String idc = this.getID();
    idc = idc == null? "": "<!--" + attrText(idc) + "-->";

    StringBuffer hitek = new StringBuffer(300);

    final boolean tablelessMode = isTablelessMode(mode, is, interIndex, ad, ex, wl);
    final boolean tables = !tablelessMode;

    // These type filters mirror isVisible, so a hidden group renders nothing even if it is called
    // directly.
    if(!mode.equals("xml editing")) {
      if(getType().equals("printfriendly") && !mode.equals("printfriendly")) {
        return "";
      }
      if(getType().equals("editonly") && !mode.equals("editonly")) {
        return "";
      }
      if(getType().equals("viewonly") && !(mode.equals("viewonly") || mode.equals("batch approving"))) {
        return "";
      }

    } else {
      // ha xml editing
      // akkor beteszunk egy egyszeru keretet, ami mutatja, hol vagyunk

      int lev = getLevel();
      // Keeps the level within 0 to 4 for indexing the three border colour arrays. For example,
      // level 7 uses entry 2.
      lev %= 5;

      // In xml editing the frame table is opened whatever the tables flag says. It holds an editor
      // row followed by a content row whose cell is closed after the loop.
      hitek.append(prefix + "<table border=3 cellpadding=2 cellspacing=2 " +
        (getParent() != null? "height=\"100%\" ": "") +
        "width=\"100%\"" +
        " BORDERCOLOR=\"" + BORDERS[lev] + "\" " +
        "BORDERCOLORDARK=\"" + DARKBORDERS[lev] + "\" " +
        "BORDERCOLORLIGHT=\"" + LIGHTBORDERS[lev] + "\"" +
        ">\n");

      String z = indent(prefix);
      hitek.append(z + "<tr>\n");
      z = indent(z);
      hitek.append(getEditorTD(z, is, getBGColor()));

      // a megjelenitesi resz jon a tablaba
      z = unIndent(z);
      hitek.append(z + "</tr>\n");
      hitek.append(z + "<tr>\n");
      z = indent(z);
      hitek.append(z + "<td>\n");
      prefix = indent(z);
    }

    // A font element wraps the content when fontsize is set, and the content is indented one more
    // level.
    String fs = getProperty("fontsize", "");
    if(fs.length() != 0) {
      hitek.append(prefix + "<font size=\"" + attrText(fs) + "\">\n");
      prefix = indent(prefix);
    }


    String pading = getProperty("padding", "0");
    String spacing = getProperty("spacing", "0");

    // In batch approving, the outermost group writes an anchor named after the intid of the
    // interpretation at interIndex.
    if(mode.equals("batch approving")) {
      final String intid;
      if(getParent() == null) { // legkulso areagroup az interpretation reszek kozul
        // megtalalhato a kello interIndex-u essz. az addendum tombben
        intid = getInterpretation(interIndex, ad, ex).getProperty("intid");
        hitek.append(prefix + "<A name=\"section_" + attrText(intid) + "\"></A>\n");
      }
    }

    boolean horiz = "horizontal".equals(getPlacement());

    // The content table takes padding, spacing and border. bgcolor is left out in printfriendly
    // and xml editing. The full height is requested only when the parent also draws tables.
    if(tables) {
      hitek.append(prefix + "<table cellpadding=\"" + attrText(pading) + "\" cellspacing=\"" + attrText(spacing) + "\"");
      prefix = indent(prefix);
      String border = getBorder();
      if(border != null && !mode.equals("printfriendly")) {
        hitek.append(" border=\"" + attrText(border) + "\"");
      }
      String bgColor = getProperty("bgcolor");
      if(bgColor != null && !mode.equals("printfriendly") && !mode.equals("xml editing")) {
        hitek.append(" bgcolor=\"" + attrText(bgColor) + "\"");
      }
      if(getParent() != null &&
          !getParent().isTablelessMode(mode, is, interIndex, ad, ex, wl)) {
        hitek.append(" height=\"100%\"");
      }

      hitek.append(" width=\"100%\">" + idc + "\n");
    }

    // This range logic repeats getColCount, so both must stay in step or the column count will not
    // match the rows drawn.
    int start, stop;
    start = interIndex;
    stop = interIndex+1;

    if(this.getType().equals("addendum") && !mode.equals("xml editing")) {
      start = 1;
      stop = ad == null? 0: ad.size();
    } else if(this.getType().equals("external") && !mode.equals("xml editing")) {
      start = ex == null? 0: -1*ex.size();
      stop = 0;
    }

    // For each index, no visible children outside xml editing gives one placeholder row. Otherwise
    // a horizontal group writes one row with a cell per child, and a vertical group writes one row
    // per child.
    for(int j = start; j < stop; ++j) {
      List visChildren = getVisibleChildren(mode, j, ad, ex, wl);

      if(visChildren.size() == 0 && !mode.equals("xml editing")) {
        if(tables) hitek.append(prefix + "<tr><td>" + (isEmpty ? "" : "&nbsp") + "</td></tr>\n");
        continue;
      }

      if(horiz && tables) {
        hitek.append(prefix + "<tr>\n");
        prefix = indent(prefix);
      }

      for(int i = 0; i < visChildren.size(); ++i) {
        ReportPart pp = (ReportPart)visChildren.get(i);
        if(!horiz && tables) {
          hitek.append(prefix + "<tr>\n");
          prefix = indent(prefix);
        }

        // No extra td attributes are passed. The child is wrapped in a cell only when tables are
        // drawn.
        hitek.append(getTD(prefix, pp, mode, is, j, ad, ex, wl, "", rid, tables));
        if(!horiz && tables) {
          prefix = unIndent(prefix);
          hitek.append(prefix + "</tr>\n");
        }
      }
      if(horiz && tables) {
        prefix = unIndent(prefix);
        hitek.append(prefix + "</tr>\n");
      }

      // The editor adds a new-child cell after the children, in a row of its own when the group is
      // vertical.
      if(mode.equals("xml editing")) {
          if(!horiz) {
          hitek.append(prefix + "<tr>\n");
          prefix = indent(prefix);
        }
        hitek.append(getNewChildTD(prefix, is));
        if(!horiz) {
          prefix = unIndent(prefix);
          hitek.append(prefix + "</tr>\n");
        }
      }

    } // for addendums

    // Closes, in reverse order, the content table, the content cell, its row and the frame table
    // opened for xml editing.
    if(mode.equals("xml editing")) {
      prefix = unIndent(prefix);
      hitek.append(prefix + "</table>\n");

      // xml editing mode
      // a tablazat meg jon editorTd
      prefix = unIndent(prefix);
      hitek.append(prefix + "</td>\n");
      prefix = unIndent(prefix);
      hitek.append(prefix + "</tr>\n");
      prefix = unIndent(prefix);
      hitek.append(prefix+"</table>\n");
    } else if(tables) {
      prefix = unIndent(prefix);
      hitek.append(prefix + "</table>" + idc + "\n");
      if(fs.length() != 0) {
        prefix = unIndent(prefix);
        hitek.append(prefix + "</font>\n");
      }
    }

    if(getParent() == null) destructRenderStuff(rid);
    return hitek.toString();
  }

  /**
   * Opens a td, with tdp added as raw attributes, only when doTdMe is true, then renders part p
   * inside it at one more indent level.
   */
  protected String getTD(String pp, ReportPart p, String mode,
     IMSession is, int interIndex, Vector ad, Vector ex,
       WorklistResult wl, String tdp, String rid, boolean doTdMe) {

    StringBuffer hitek = new StringBuffer(100);
    if(doTdMe) {
      hitek.append(pp + "<td");

      // 1. dologhoz tdp. Kkp ilyen "align=center"
      if(tdp != null && tdp.length() > 0) hitek.append(" " + tdp);

      hitek.append(">\n");
      pp = indent(pp);
    } // if doTdMe. So usually for children

    // The anchor is written only where this part reports isAddendum and its parent does not. It is
    // repeated for each child rendered at that index. getParent is taken as non-null here, which
    // check guarantees for addendum roots.
    if(!mode.equals("xml editing") && this.isAddendum() &&
        !getParent().isAddendum()) {
      // ide tesszuk a net-es link megjeloluket
      String intid = getInterpretation(interIndex, ad, ex).getProperty("intid");
      hitek.append(pp + "<A name=\"section_" + attrText(intid) + "\"></A>\n");
    }

    hitek.append(p.getHtml(pp, mode, is, interIndex, ad, ex, wl, rid));

    if(doTdMe) {
      pp = unIndent(pp); hitek.append(pp + "</td>\n");
    }
    return hitek.toString();
  }

  public void parseXML(String inputLine, BufferedReader is) throws IMException {
    parseXML(inputLine, is, "areagroup", VALIDPROPS);
  }

  /**
   * The trimmed line must start with "<" plus the tag. Each parseAttribute call consumes one
   * attribute and returns the remaining text, until ">" or "/>" is reached. For example, after
   * `<areagroup placement="horizontal">` the placement property is stored and z becomes ">".
   */
  protected void parseXML(String inputLine, BufferedReader is, String tag,
      Map validProps) throws IMException {
    String line = inputLine.trim();

    if (!line.startsWith("<" + tag))
      throw new IMException("Invalid inputline for an AreaGroup: \"" +
                            line + "\"");

    line = line.substring(tag.length() +1).trim();
    String z;
    for (z = line; !(z.startsWith(">") || z.startsWith("/>")); z = parseAttribute(z, properties, validProps));
    if(z.startsWith("/>")) {isEmpty = true;return;} // nem kell keresnunk a lezaro taget!

    try {
      // Reads lines until one, trimmed, equals the closing tag exactly, so that tag must stand
      // alone on its line. Each other line goes to getPart. A non-null part reads its own content
      // from the same reader before it is appended, and lines yielding null are skipped. An
      // IOException ends reading and keeps the children parsed so far.
      while (!(z.equals("</"+tag+">") )) {
        z = readLine(is).trim();
        if(!z.equals("</"+tag+">")) {
          ReportPart p = getPart(z, this);
          if(p != null) {
            p.parseXML(z, is);
            children.add( p);
          }
        }
      }
    } catch(IOException ie) {}

  }

  /**
   * Initialises the children in list order.
   */
  public void init() throws IMException {
    for(int i = 0; i < children.size(); ++i) {
      ((ReportPart)children.get(i)).init();
    }
  }

  /**
   * Returns the list itself, so changes made by the caller change this group.
   */
  public List getChildren() {
    return children;
  }

  // A Children-Visibility mechanismusa :-)
  protected List getVisibleChildren(String mode, int interIndex, Vector ad, Vector ex, WorklistResult wl) {
    List l = new ArrayList();
    for(int i = 0; i < children.size(); ++i) {
      ReportPart pp = (ReportPart)children.get(i);
      if(pp.isVisible(mode, interIndex, ad, ex, wl)) l.add(pp);
    }
    return l;
  }


  /**
   * true, ha van mit mutatni.
   */
  protected boolean isVisible(String mode, int interIndex, Vector ad, Vector ex, WorklistResult wl) {
    if(mode.equals("xml editing")) return true; // a jelolo retegek miatt!

    if(getType().equals("printfriendly") && !mode.equals("printfriendly")) {
      return false;
    }
    if(getType().equals("editonly") && !mode.equals("editonly")) {
      return false;
    }
    if(getType().equals("viewonly") && !(mode.equals("viewonly") || mode.equals("batch approving"))) {
      return false;
    }

    if(getVisibleChildren(mode, interIndex, ad, ex, wl).size() > 0) return true;

    return false;
  }

  public String getPropertiesForm(String pp, IMSession is) {
    return getPropertiesForm(pp, is, AreaGroup.VALIDPROPS, AreaGroup.PROPSLIST);
  }

  public void addChild(String line) throws IMException {
    // The part built from the line is appended at the end.
    children.add(getPart(line, this));
  }

  /**
   * getDescendant searches the whole subtree, but only a direct child passes the contains test and
   * can be removed.
   */
  public void removeChild(String id) throws IMException {
    ReportPart p = getDescendant(id);
    if(p == null || !children.contains(p)) throw new IMException("This " + className + " (" + getID() + ") does not contain any child with ID=" + id + "!!!");
    children.remove(p);
  }

  /**
   * Moves a child one place later, and the last child stays put. For example, with [a,b,c], moving
   * a removes it to give [b,c], then inserts it at 1 to give [b,a,c].
   */
  public void fwdChild(String id) throws IMException {
    ReportPart p = getDescendant(id);
    if(p == null || !children.contains(p)) throw new IMException("This " + className + " (" + getID() + ") does not contain any child with ID=" + id + "!!!");
    if(this.isLastChild(p)) return;
    int index = children.indexOf(p);
    children.remove(p);
    children.add(index + 1, p);
  }

  /**
   * Moves a child one place earlier, and the first child stays put. For example, with [a,b,c],
   * moving c removes it at index 2, then inserts it at 1 to give [a,c,b].
   */
  public void bckChild(String id) throws IMException {
    ReportPart p = getDescendant(id);
    if(p == null || !children.contains(p)) throw new IMException("This " + className + " (" + getID() + ") does not contain any child with ID=" + id + "!!!");
    if(this.isFirstChild(p)) return;
    int index = children.indexOf(p);
    children.remove(p);
    children.add(index - 1, p);
  }

  /**
   * Escapes the five characters that matter inside HTML attributes and comments, and passes null
   * through unchanged. For example, a"b<c becomes a&quot;b&lt;c.
   */
  private static String attrText(String s) {
    if(s == null) return null;
    StringBuffer b = new StringBuffer(s.length() + 16);
    for(int i = 0; i < s.length(); ++i) {
      char c = s.charAt(i);
      switch(c) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        case '\'': b.append("&#39;"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }



}
