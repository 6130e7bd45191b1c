package mellevex.util;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

/**
 * An HTML message box: a title, a message and a row of buttons.
 */
public class MessageBox {

  private String m_title;
  private String m_width;
  private String m_message = "";
  private Vector<Button> m_buttons = new Vector<Button>();

  /**
   * @param title box title
   * @param width HTML table width, "" for the default
   */
  public MessageBox(String title, String width) {
    m_title = title;
    m_width = width;
  }

  public void setMessage(String html) {
    m_message = html;
  }

  public void addButton(Button b) {
    m_buttons.add(b);
  }

  /**
   * Print the box HTML-code to a jsp-writer
   */
  public void print(JspWriter out) throws IOException {
    out.println(getPrintable());
  }

  /**
   * Get printable HTML-code
   */
  public String getPrintable() {
    StringBuffer sb = new StringBuffer(512);
    sb.append("<TABLE border=1 cellpadding=5 cellspacing=0");
    if (m_width != null && !"".equals(m_width))
      sb.append(" width=\"").append(m_width).append("\"");
    sb.append(">\n");
    sb.append("<TR><TH>").append(m_title == null ? "" : m_title).append("</TH></TR>\n");
    sb.append("<TR><TD align=center>").append(m_message == null ? "" : m_message).append("</TD></TR>\n");
    if (!m_buttons.isEmpty()) {
      sb.append("<TR><TD align=center>");
      for (int i = 0; i < m_buttons.size(); i++)
        sb.append(m_buttons.get(i).getPrintable()).append("&nbsp;");
      sb.append("</TD></TR>\n");
    }
    sb.append("</TABLE>\n");
    return sb.toString();
  }
}
