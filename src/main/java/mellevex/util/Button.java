package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
* A Button Class.
* If the user agent is Lynx, only a submit type form button is displayed.
*/
public class Button {

  public static void printJsButton (IMSession imSession, String imageId, String submitText) throws IOException {
    imSession.out.print(getJsButton(imSession, imageId, submitText));
  }

  public static String getJsImage (IMSession imSession, String image, int w, int h, String alt) {
    return getJsImage2 (imSession, "/art/b/"+image, w, h, alt);
  }

  public static String getJsImage2 (IMSession imSession, String image, int w, int h, String alt) {
    if (imSession==null || !imSession.isLynx ()) {
      return "<script language=\"JavaScript\">"+
      "getImage(\""+image+"\", "+w+", "+h+", \""+alt+"\");"+
      "</script>";
    } else {
      return "";
    }
  }

  public static String getJsButton (IMSession imSession, String imageId, String submitText) {
    if (!imSession.isLynx ()) {
      return "<script language=\"JavaScript\">"+
             "getButton("+"\""+imageId+"\", "+"\""+submitText+"\");"+
             "</script>";
    } else {
      return "<input type=\"submit\" name=\""+imageId+"\""+submitText+">";
    }
  }

  public static void printJsInputButton (IMSession imSession, String imageId, String attName, String submitText) throws IOException {
    if (!imSession.isLynx ()) {
      imSession.out.print("<script language=\"JavaScript\">"+
             "getInputButton("+"\""+imageId+"\", "+"\""+ attName+"\", "+"\""+ submitText+"\");"+
             "</script>");
    } else {
      imSession.out.print("<input type=\"submit\" name=\""+attName+"\" value=\""+ submitText +"\">");
    }
  }

  public static String getJsInputButton (IMSession imSession, String imageId, String attName, String submitText) {
    if (!imSession.isLynx ()) {
      return "<script language=\"JavaScript\">"+
             "getInputButton("+"\""+imageId+"\", "+"\""+ attName+"\", "+"\""+ submitText+"\");"+
             "</script>";
    } else {
      return "<input type=\"submit\" name=\""+attName+"\" value=\""+ submitText +"\">";
    }
  }












  /**
   * a flag of wether the browser handles resolutions
   */
  private boolean m_handlesResolution = false;

  /**
   * target url of the button link
   */
  private String  m_url;

  /**
   * filename or url of the button image file
   */
  private String  m_img;

  /**
   * alternate button image text
   */
  private String  m_alt;

  /**
   * preformatted HTML-code of the button
   */
  private String  m_printable = null;


  /**
   * constructor
   *
   */
  public Button(String url, String img, String alt) {
    this.m_url = url;
    this.m_img = img;
    this.m_alt = alt;
  }

  /**
   * constructor
   *
   */
  public Button(String url, String img, String alt, boolean p_handlesResolution) {
    this.m_url    = url;
    this.m_img    = img;
    this.m_alt    = alt;
    this.m_handlesResolution = p_handlesResolution;
  }

  /**
   * constructor
   *
   */
  public Button(String printable) {
    this.m_printable = printable;
  }

  /**
   * Print button HTML-code to a jsp-writer
   * @param out Writer to print button HTML-code to.
   */
  public void print(JspWriter out) throws IOException {
    out.println(getPrintable());
  }

  /**
   * Get printable HTML-code
   * @return printable HTML-code
   */
  public String getPrintable() {
    if (m_printable != null) {
      return m_printable;
    }
    else {
      // only resolvable at browser
      if (m_handlesResolution) {
        return
            "<A href=\""+m_url+"\" onMouseOver=\"window.status=\'"+m_alt+"\'; return true;\">"+
            "<script language=\"JavaScript\">getButton(\""+m_img+"\", \"\")</script>"+
            "</A>";
      }
      else {
        return
       "<A href=\""+m_url+"\" onMouseOver=\"window.status=\'"+m_alt+"\'; return true;\">"+
       "<IMG src=\""+m_img+"\" border=0 alt=\""+m_alt+"\"></A>";
      }
    }
  }

}
