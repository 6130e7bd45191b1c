/*
 * Renders the filter button above a table: a caption that sums up the active filters, linked to
 * the filter editor unless the cell is read-only. The constructors chain down to the form taking
 * Properties, and the pass-back variant sets its flag after that chain returns. printContent
 * builds the edit link from the table params plus any extra form parts, collects "header: value"
 * text for each filter, and picks the inverted button image when some filter is on a field not
 * among the displayed fields.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class FiltersTopCell extends TopCell {

    TableDescriptor m_descriptor;
    String          m_extra;
    boolean         m_isReadOnly;
    String          []m_extraFormParts;
    boolean         m_bUseIcon;
    /**
     * When true, the edit link is passed through Helper.replace so that cIndexPage= is rewritten
     * as cIndexPage=&cBackPage=.
     */
    boolean         m_bPassBackParam = false;

    public FiltersTopCell(TableDescriptor p_td, String extra) {
        this(p_td, extra, false, new String[0]);
    }

    public FiltersTopCell(TableDescriptor p_td, boolean isReadOnly,
                        String []parts) {
        this(p_td, (String) null, isReadOnly, parts);
    }

    public FiltersTopCell(TableDescriptor p_td, String extra, boolean isReadOnly) {
        this(p_td, extra, isReadOnly, new String[0]);
    }

    public FiltersTopCell(TableDescriptor p_td, String extra, boolean isReadOnly,
                                        String []parts) {
        this(p_td, extra, isReadOnly, parts, false);
    }

    public FiltersTopCell(TableDescriptor p_td, String extra, boolean isReadOnly,
                                        String []parts, boolean bUseIcon) {
        // A null Properties is handed to the superclass here.
        this(p_td, extra, isReadOnly, parts, bUseIcon, null);
    }

    public FiltersTopCell(TableDescriptor p_td, String extra, boolean isReadOnly,
                                        String []parts, boolean bUseIcon,
                                        boolean bPassBackParam) {

        this(p_td, extra, isReadOnly, parts, bUseIcon);
        m_bPassBackParam = bPassBackParam;
    }

    public FiltersTopCell(TableDescriptor p_td, String extra, boolean isReadOnly,
                                        String []parts, boolean bUseIcon, 
                                        Properties p) {
        super(p_td.getTableProperties(), p);
        m_descriptor = p_td;
        m_extra = extra;
        m_isReadOnly = isReadOnly;
        m_extraFormParts = parts;
        m_bUseIcon = bUseIcon;
    }

    public void printContent(IMSession is) throws IOException, IMException {

        JspWriter out = is.out;

        String extraParts = "";
        // Parts {"a","b","c"} give "&cMoreParts=a;b;c", and a null or empty array adds nothing to
        // the link.
        if(m_extraFormParts != null && m_extraFormParts.length > 0) {
            extraParts = "&cMoreParts=" + m_extraFormParts[0];
            for(int i = 1; i < m_extraFormParts.length; i++) {
              extraParts += (";" + m_extraFormParts[i]);
            }
        }
        String eLink = m_descriptor.getTableParams().getEditFiltersLink(is, m_descriptor, m_extra) + extraParts;

        if(m_bPassBackParam)
        {
          eLink = Helper.replace(eLink, "cIndexPage=", "cIndexPage=&cBackPage=");
        }

        FieldManager    fNamer = m_descriptor.getFieldManager();
        Properties      filters = m_descriptor.getFilters();
        String          fields[] = m_descriptor.getFields();
        int             len = fields.length;
        boolean         showInv = false;
        StringBuilder   dim = new StringBuilder();


        // Any Throwable ends the collection early, and the caption keeps only the filters appended
        // before it.
        try {
          for(Enumeration e = filters.propertyNames(); 
                    e.hasMoreElements();) {
              String next = (String) e.nextElement();

              String disp = fNamer.getHeaderName(next);
              String fcont = fNamer.displayFilter(filters.getProperty(next), next);
              // Each entry begins with the five-character separator "  &  ", so one filter Name=v
              // gives "  &  Name: v".
              dim.append("  &  ");
              dim.append(disp);
              dim.append(": ");
              dim.append(fcont);
              // a filter on a field that is not displayed selects the inverted button
              boolean wasfound = false;
              // Once showInv is true the scan is skipped, which leaves wasfound false and so keeps
              // showInv true.
              for(int i = 0; !showInv && !wasfound && i < len; i++) {
                 wasfound = next.equals(fields[i]);
              }
              showInv |= !wasfound;
          }
        }
        catch(Throwable e) { }

        String msg = "";

        // With no filters the caption is just "Filter".
        if("".equals(dim.toString())) {
          msg = "Filter";
        }
        else {
          // Dropping four characters from "  &  Name: v" leaves " Name: v", so the caption becomes
          // "Filters:  Name: v".
          msg = "Filters: " + dim.substring(4);
        }


        String buttonName = (showInv) ? "FiltersInvButton" : "FiltersButton";

        String name = m_properties.getImage(buttonName);
        int    wi = m_properties.getImageWidth(buttonName);
        int    he = m_properties.getImageHeight(buttonName);


        // Icon mode replaces the configured image with editFilters or editFilters.h and passes
        // zero width and height.
        if (m_bUseIcon) {
          name = "editFilters" + ((showInv) ? ".h" : "");
          wi = 0;
          he = 0;
        }
        // A read-only cell shows the button and caption without the edit link.
        if(m_isReadOnly) {
           out.println(JSHelper.getJsButton(is, name, wi, he, msg));
        }
        else {
          out.println(JSHelper.getJsButtonSLink(is, eLink, name, wi, he, msg));
        }
    }
}
