/*
 * Builds HTML fragments for report pages: upload forms for XML templates and images, and select
 * lists of the XML files in the REPORT_TEMPLATE directory and of the image files in MAIN_DATA.
 * Each builder starts lines at the caller's prefix and moves one level deeper with indent, or back
 * with unIndent, for each nested tag, so closing tags line up with their openers. The select
 * builders list files through FilterNames, escape file names with attrText, and return null when
 * there is nothing to offer.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.report.ReportPart;
import mellevex.util.Button;
import mellevex.util.FilterNames;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReportXmlToolbox {

  /**
   * The form holds two cells: a file input whose onChange copies the chosen path into the hidden
   * cFileName field, sent with op=upload, and a link that runs doUpload() around a button from
   * Button.getJsButton. Every indent is undone by an unIndent, so the closing form tag returns to
   * prefix o.
   */
  public static String getUploadFormTD(IMSession s, String o) {
    String v = "" + o + "<FORM name=\"uploadForm\" ENCTYPE=MULTIPART/FORM-DATA METHOD=POST>\n",
           z = indent(o);
    v += z + "<td valign=center>\n"   ;
             z = indent(z);
    v += z + "<INPUT TYPE=\"FILE\" NAME=\"New\" onChange=\"cFileName.value = this.value;\">\n"
        + z + "<input type=hidden name=\"cFileName\" value=\"uploaded.xml\">&nbsp;\n"
        + z + "<input type=hidden name=\"op\" value=\"upload\">&nbsp;\n";
             z = unIndent(z);
    v += z + "</td>\n"                                                                      ;
    v += z + "<td valign=center>\n" ;
             z = indent(z);
    v += z + "<a href=\"javascript:doUpload()\">"
        + Button.getJsButton(s, "Upload", "")
            + "</a>\n"                                                                      ;
             z = unIndent(z);
    v += z + "</td>\n"  ;

             z = unIndent(z);
    v += z + "</form>\n";

    return v;
  }

  /**
   * Works like the XML upload form, but the cells sit in a nested table and op is uploadImage. No
   * onChange updates the hidden cImageName field, so it is sent with its fixed value.
   */
  public static String getUploadImageFormTD(IMSession s, String o) {
    String v = "" + o + "<FORM name=\"uploadImageForm\" ENCTYPE=MULTIPART/FORM-DATA METHOD=POST>\n",
           z = indent(o);
    v += z + "<td valign=center nowrap>\n"                                         ;
             z = indent(z);
    v += z + "<table cellpadding=0 cellspacing=0>\n";
             z = indent(z);
    v += z + "<tr>\n"                             ;
             z = indent(z);
    v += z + "<td valign=center nowrap>\n"        ;
             z = indent(z);
    v += z + "<INPUT TYPE=\"FILE\" NAME=\"New\">\n"
        + z + "<input type=hidden name=\"cImageName\" value=\"uploaded.xyz\">&nbsp;\n"
        + z + "<input type=hidden name=\"op\" value=\"uploadImage\">&nbsp;\n";
             z = unIndent(z);
    v += z + "</td>\n"                ;
    v += z + "<td valign=center nowrap>\n" ;
             z = indent(z);
    v += z + "<a href=\"javascript:doUploadImage()\">"
        + Button.getJsButton(s, "Upload", "")
            + "</a>\n"                ;
             z = unIndent(z);
    v += z + "</td>\n";
             z =  unIndent(z);
    v += z + "</tr>\n";
             z = unIndent(z);
    v += z + "</table>\n";
             z = unIndent(z);
    v += z + "</td>\n"                                     ;
             z = unIndent(z);
    v += z + "</form>\n";

    return v;
  }

  public static String getXmlComboBox(IMSession s, String zz, boolean w, String cur) {
    String v = "";
    boolean allDir = true;
    if("".equals(cur)) cur = null;
    File root = null;
    File [] files = null;

    String REPORT_TEMPLATE = (String) IMEnv.getEnv("REPORT_TEMPLATE");

    FilterNames fn = new FilterNames(".xml", 2);
    root = new File(REPORT_TEMPLATE);
    files = root.listFiles(fn);

    String fnc = "";
    if(w) fnc = " onChange=\"doRefresh()\"";
    v += zz + "<select name=\"cFileName\""+ fnc + ">\n";
    String z = indent(zz);
    if(w) {
      String sel = "";
      if(cur == null || cur.equals("@default@")) sel = " selected";
      v += z + "<option value=\"@default@\""+ sel + "> system's built in default\n";
    }

    for(int i = 0; i < files.length; ++i) {

        String fn1 = files[i].getName();
        String f = "";
        // && binds tighter than ||, so this reads (cur == null && allDir && !w) ||
        // fn1.equals(cur). allDir is true only on the first pass of the loop.
        if(cur == null && allDir && !w || fn1.equals(cur)) f = " selected";
        v += z + "<option value=\""+ attrText(fn1) + "\"" + f + ">" + attrText(fn1) + "\n";
        allDir = false;
    }
    z = unIndent(z);
    v += z + "</select>\n";

    if(!w && allDir) {
      return null; // nincs mit mutatni
    }
    return v;
  }

  public static String getXmlComboBox(IMSession s, String zz, boolean w, String cur, String label) {
    String v = "";
    boolean allDir = true;
    if("".equals(cur)) cur = null;
    File root = null;
    File [] files = null;

    String REPORT_TEMPLATE = (String) IMEnv.getEnv("REPORT_TEMPLATE");

    FilterNames fn = new FilterNames(".xml", 2);
    root = new File(REPORT_TEMPLATE);
    files = root.listFiles(fn);

    String fnc = "";
    if(w) fnc = " onChange=\"doRefresh()\"";
    v += zz + "<select name=\"cFileName\""+ fnc + ">\n";
    String z = indent(zz);
    if(true) {
      String sel = "";
      if(cur == null || cur.equals("@default@")) sel = " selected";
      v += z + "<option value=\"@default@\""+ sel + "> " + label + "\n";
    }

    for(int i = 0; i < files.length; ++i) {

        String fn1 = files[i].getName();
        String f = "";
        if(fn1.equals(cur)) f = " selected";
        v += z + "<option value=\""+ attrText(fn1) + "\"" + f + ">" + attrText(fn1) + "\n";
        allDir = false;
    }
    z = unIndent(z);
    v += z + "</select>\n";

    if(!w && allDir) {
      return null; // nincs mit mutatni
    }
    return v;
  }

  /**
   * Returns the name of the most recently modified XML template, or null when there are none. The
   * comparison is strictly greater, so on equal timestamps the file listed first wins.
   */
  public static String getLatestXml(IMSession s) {
    File root = null;
    File [] files = null;

    String REPORT_TEMPLATE = (String) IMEnv.getEnv("REPORT_TEMPLATE");

    FilterNames fn = new FilterNames(".xml", 2);
    root = new File(REPORT_TEMPLATE);
    files = root.listFiles(fn);

    if(files.length == 0) return null;

    long maxTs = files[0].lastModified();
    String name = files[0].getName();

    for(int i = 1; i < files.length; ++i) {
        if(files[i].lastModified() > maxTs) {
          maxTs = files[i].lastModified();
          name = files[i].getName();
        }
    }

    return name;
  }

  /**
   * Arrays.asList returns a fixed-size view of the array; callers copy its entries with addAll
   * rather than changing it.
   */
  private static List listFiles(String root, String ext) {
    FilterNames fn = new FilterNames(ext, 2);
    return Arrays.asList(new File(root).listFiles(fn));
  }

  /**
   * Files are gathered one extension after another, in the order bmp, gif, jpg, jpeg, tif, tiff.
   * Every option is marked selected; in a single-choice select, HTML keeps the last one, which is
   * the final file of the last extension found. Returns null when no image is found.
   */
  public static String getImageComboBox(IMSession s, String zz) {
    String v = "";
    boolean allDir = true;

    String MAIN_DATA = (String) IMEnv.getEnv("MAIN_DATA");

    List l = new ArrayList();
    l.addAll(listFiles(MAIN_DATA, ".bmp"));
    l.addAll(listFiles(MAIN_DATA, ".gif"));
    l.addAll(listFiles(MAIN_DATA, ".jpg"));
    l.addAll(listFiles(MAIN_DATA, ".jpeg"));
    l.addAll(listFiles(MAIN_DATA, ".tif"));
    l.addAll(listFiles(MAIN_DATA, ".tiff"));

    v += zz + "<select name=\"cImageName\">\n";
    String z = indent(zz);

    for(int i = 0; i < l.size(); ++i) {
        String fn1 = ((File)l.get(i)).getName();
        v += z + "<option value=\""+ attrText(fn1) + "\" selected" + ">" + attrText(fn1) + "\n";
        allDir = false;
    }
    z = unIndent(z);
    v += z + "</select>\n";

    if(allDir) {
      return null; // nincs mit mutatni
    }
    return v;
  }

  /**
   * Delegates to ReportPart so the nesting depth matches the markup ReportPart produces.
   */
  public static String indent(String s) {
    return ReportPart.indent(s);
  }

  /**
   * Escapes the five characters that are special in HTML text and quoted attributes. For example,
   * a&b.xml becomes a&amp;b.xml. A null input returns null. The 16 extra characters of capacity
   * leave room for a few entities before the buffer has to grow.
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
  /**
   * Reverses one indent step; calls must pair with indent for the prefixes to return to the
   * caller's level.
   */
  public static String unIndent(String s) {
    return ReportPart.unIndent(s);
  }
}
