/*
 * Renders one column's header cell as HTML into the session output. The first row shows the
 * field's display name, wrapped in sort links when both the table and the field allow sorting. The
 * second row shows the field's current filter text, or a filter icon when there is none. Both
 * methods read everything from the TableDescriptor inherited from Header, so the descriptor has to
 * be set before either print call. The first row finds the field among the descriptor's sort keys
 * to choose an ascending or descending icon and its rank. The second row rewrites the output of
 * FieldManager.displayFilter so that empty values appear as italic "empty".
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Properties;

public class DataHeader extends Header {

    /**
     * Field this column shows; null or "" makes printFirstRow emit the bordered block with only a
     * non-breaking space as its label.
     */
    String m_field;

    /**
     * Leaves the descriptor null through Header(), so setTableDescriptor must be called before
     * printing.
     */
    public DataHeader(String p_field) {
        m_field = p_field;
    }

    public DataHeader(TableDescriptor td, String p_field) {
        super(td);
        m_field = p_field;
    }

    public void printFirstRow(IMSession is, boolean isActiveTable)
                                                throws IOException {
        TableProperties  tp = m_descriptor.getTableProperties();
        is.out.print("<TD bgcolor=\"" + tp.getColor("StudyRowShadow") + "\"");
        is.out.println(" align=\"center\" height=18>");
        is.out.println("<TABLE border=0 cellpadding=0 cellspacing=0 width=\"100%\">");
        is.out.print("<TR><TD background=\"" + tp.getImage("FieldBlockTop") + "\">");
        is.out.print("<IMG src=\"" + tp.getImage("Spacer") + "\" height=4 vspace=0 hspace=0>");
        is.out.println("</TD></TR>");
        is.out.print("<TR><TD background=\"" + tp.getImage("FieldBlockCenter") + "\" ");
        is.out.print("nowrap align=center>");
        if(m_field == null || "".equals(m_field)) {
           is.out.print("&nbsp;");
        }
        else {
           String hname = m_descriptor.getFieldManager().getHeaderName(m_field);
           String content = "<FONT color=\"" + tp.getColor("BlackText") + "\">&nbsp;" + 
                             hname + "&nbsp;</font>";
           if(m_descriptor.isSortable() && m_descriptor.getFieldManager().isSortable(m_field)) {
               String sarr[] = m_descriptor.getSort();
               // dorder: 0 = not sorted on this field, 1 = ascending, 2 = descending
               int dorder = 0;
               int order = 0;

               // Each sort entry is a two-character prefix followed by a field name; a "d_" prefix
               // means descending and any other prefix ascending, and order is the 1-based
               // position of the entry. Example: sort {"a_name", "d_date"} for field date gives
               // dorder 2 and order 2.
               if (sarr != null) {
                  for(int i = 0; i < sarr.length; i++) {
                     if(m_field.equals(sarr[i].substring(2))) {
                        dorder = sarr[i].startsWith("d_") ? 2 : 1;
                        order  = i + 1;
                     }
                  }
               }
               String img = "";
               // The default link starts sorting on this field; it is replaced below only when the
               // table sorts on this single field.
               String href = m_descriptor.getTableParams().getSortLinkFirst(m_field, m_descriptor);
               String mouseOn = "wso('" + hname + "');return true;";
               String alt = "Order on " + hname;
               if(dorder > 0) {
                  String hrefChange = m_descriptor.getTableParams().getSortLinkChange(m_field, m_descriptor);
                  String dimg = (dorder == 1) ? "SortAscending" : "SortDescending";
                  String mouseOnChange = "wsro();return true;";
                  String altChange = "Reverse sort order";
                  // Prefers an icon numbered by sort rank, such as "SortDescending2", and falls
                  // back to the unnumbered name when the table properties have no such image.
                  String imgname = dimg + order;
                  if (null == tp.getImage(imgname)) {
                    imgname = dimg;
                  }
                  String url = tp.getImage(imgname);
                  int w = tp.getImageWidth(imgname);
                  int h = tp.getImageHeight(imgname);
                  // The icon is drawn by a client-side getImage call inside its own link, which
                  // reverses the sort order.
                  img = "<A href=\"" + hrefChange + "\" onMouseOver=\"" + mouseOnChange + "\">" +
                        "<script language=\"JavaScript\">getImage(\"" + url + 
                        "\", \"" + w + "\", \"" + h + "\", \"alt=\\\"" +
                        altChange + "\\\"\");</script>" +
                        "</A>";
                  // With one sort key, clicking the name also reverses the order, so the name and
                  // the icon share the change link, status handler and alt text.
                  if(sarr.length == 1) {
                     href = hrefChange;
                     mouseOn = mouseOnChange;
                     alt = altChange;
                  }

               }
               // On an inactive table or with a null link the name stays plain text, and the sort
               // icon is not printed either, because img is only appended here.
               if(href != null && isActiveTable) {
                  content = "<A href=\"" + href + "\"" +
                         " onMouseOver=\"" + mouseOn
                         + "\"" +
                         " alt=\"" + alt + "\">" + 
                         content + "</A>" + img;
               }
           }
           is.out.print(content);
        }
        is.out.println("</TD></TR>");
        is.out.print("<TR><TD background=\"" + tp.getImage("FieldBlockBottom") + "\">");
        is.out.print("<IMG src=\"" + tp.getImage("Spacer") + "\" height=4 vspace=0 hspace=0>");
        is.out.println("</TD></TR></TABLE>");
        is.out.print("</TD>");
    }

    public void printSecondRow(IMSession is, boolean enableFilter)
                                                throws IOException {
        // A table or field that can't be filtered still gets an empty centred cell, so the row
        // keeps one cell per column.
        if (!m_descriptor.isFilterable() || !m_descriptor.getFieldManager().isFilterable(m_field)) {
           is.out.print("<TD align=center>&nbsp;</TD>");
           return;
        }

        TableProperties tp = m_descriptor.getTableProperties();
        FieldManager fmanag = m_descriptor.getFieldManager();
        String filter = null;
        Properties fdesc = m_descriptor.getFilters();
        if(null != fdesc) {
           // A missing filter entry leaves filter null, which selects the icon branch and the
           // "Filter on" wording.
           filter = fdesc.getProperty(m_field);
        }
        String name = fmanag.getHeaderName(m_field);
        String href = "#";
        
        String alt = ((filter == null)  ? "Filter on " : "Change filter on ") + name;
        is.out.print("<TD align=center>");

        if(enableFilter) {
           // With filtering enabled, the content is wrapped in a link that opens the filter pop-up
           // for this field and its table; the status handler is wsf with no filter and wsfc with
           // one.
           is.out.print("<A href=\"" + href + "\" onClick=\"popUpFilterWin('cField=" +
                m_field + "&cIndexTab=" + fmanag.getTableName(m_field) + "');\" ");
           is.out.print("onMouseOver=\"wsf" + ((filter == null) ? "" : "c") + "('" + name   + "');return true;\">");
        }
        if(filter != null) {
           String disp = fmanag.displayFilter(filter, m_field);
           String result = null;
           boolean negation = false;
           // A leading "!" marks negation; it is removed here and restored later as "not " for an
           // empty filter or as a leading "!" otherwise.
           if(disp.startsWith("!")) {
              disp = disp.substring(1);
              negation = true;
           }    
           String dcopy = disp;
           // The "~" is dropped only from the copy that tests for emptiness; disp keeps it.
           // Example: "!~" gives negation true and dcopy "", printing "<i>not empty</i>".
           if(dcopy.startsWith("~")) {
              dcopy = dcopy.substring(1);
           }                
           if("".equals(dcopy)) {
             result = "<i>" + (negation ? "not " : "") + "empty</i>";
           }
           else {
              // Values are separated by "; ", and an empty value shows as nothing before a
              // separator. Example: ";a" and "~;a" both become "<i>empty</i>;a".
              if(disp.startsWith(";")) {
                 disp = "<i>empty</i>" + disp;
              }
              if(disp.startsWith("~;")) {
                 disp = "<i>empty</i>" + disp.substring(1);
              }
              String dispVal = "";
              // Copies one character at a time but turns each "; ;" or "; ~;" into ";
              // <i>empty</i>;". Example: "a; ;b" becomes "a; <i>empty</i>;b".
              while(disp.length() > 0) {
                 if(disp.startsWith("; ;")) {
                    dispVal += "; <i>empty</i>;";
                    disp = disp.substring(3);
                 }
                 else if(disp.startsWith("; ~;")) {
                       dispVal += "; <i>empty</i>;";
                       disp = disp.substring(4);
                 }
                 else {
                    dispVal += disp.charAt(0);
                    disp = disp.substring(1);
                 }
              }
              disp = dispVal;
              // Handles an empty last value. Example: "a; " becomes "a; <i>empty</i>", and "a; ~"
              // loses its "~" before the same suffix is added.
              if(disp.endsWith("; ")) {
                 disp = disp + "<i>empty</i>";
              }
              if(disp.endsWith("; ~")) {
                disp = disp.substring(0, disp.length() - 1);
                disp = disp + "<i>empty</i>";
              }
              result = ((negation)  ? "!" : "") + disp;
           }
           is.out.print(result);
        }
        else {
           // Without a filter, the filter icon is drawn through getImage; alt text is passed only
           // when filtering is enabled, otherwise an empty string.
           String img = tp.getImage("Filter");
           int w = tp.getImageWidth("Filter");
           int h = tp.getImageHeight("Filter");
           is.out.print("<script language=\"JavaScript\">getImage(\"" + img + 
              "\", \"" + w + "\", \"" + h + "\", " +
              (enableFilter ? "\" alt=\\\"" +
               alt + "\\\"\"" : "\"\"") +
              ");</script>");
        }
        is.out.println(((enableFilter ? "</A>" : "") + "</TD>"));
    }
}
