/*
 * Renders a table cell holding an HTML checkbox named cDevStudy whose value is a row's RSRC and
 * SYUI joined by a space, escaped for a double-quoted attribute; the constructor sets the row
 * shading color name.
 */
package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.Action;
import mellevex.tables.Result;
import mellevex.tables.TableProperties;

import java.io.IOException;

public class ArchiveCheckbox extends Action {
  final public static String CHECKBOXNAME = "cDevStudy";

  public ArchiveCheckbox(TableProperties tprops) {
    super(tprops, null);
    m_bgColorName = "StudyRowShadow";
  }

  public String getContent(IMSession sess, Result res, String pref) throws IOException {
    String uid = res.getValue("SYUI");
    String rsrc = res.getValue("RSRC");

    //value is RSRC + " " + SYUI:
    return "<input type=checkbox name=\"" + CHECKBOXNAME + "\" value=\"" + escapeAttr(rsrc + " " + uid) + "\">";
  }

  /**
   * Replaces the five HTML-special characters with entities and returns an empty string for null;
   * for example a"b becomes a&quot;b.
   */
  private static String escapeAttr(String s) {
    if (s == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
