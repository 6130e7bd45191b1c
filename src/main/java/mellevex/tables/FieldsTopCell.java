/*
 * Prints the table's "Edit Fields" button as a JavaScript button link built by JSHelper. The link
 * comes from the descriptor's table parameters. The constructors choose whether the button uses
 * the "editColumns" icon name or the "FieldsButton" image from the table properties. They also
 * choose whether the link asks for a back page, and which properties TopCell receives.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class FieldsTopCell extends TopCell {

    TableDescriptor m_descriptor;
    String          m_extra;
    boolean         m_bUseIcon;
    boolean         m_bPassBackParam = false;

    public FieldsTopCell(TableDescriptor p_td, String extra) {
        this(p_td, extra, false);
    }

    public FieldsTopCell(TableDescriptor p_td, String extra, boolean bUseIcon) {
        super(p_td.getTableProperties(), null);
        m_descriptor = p_td;
        m_extra = extra;
        m_bUseIcon = bUseIcon;
    }

    public FieldsTopCell(TableDescriptor p_td, String extra, boolean bUseIcon,
                          boolean bPassBackParam) {
        super(p_td.getTableProperties(), null);
        m_descriptor = p_td;
        m_extra = extra;
        m_bUseIcon = bUseIcon;
        m_bPassBackParam = bPassBackParam;
    }

    /**
     * Unlike the other overloads, this one hands the given properties to TopCell and leaves
     * m_bPassBackParam false.
     */
    public FieldsTopCell(TableDescriptor p_td, String extra, boolean bUseIcon, 
                            Properties p) {
        super(p_td.getTableProperties(), p);
        m_descriptor = p_td;
        m_extra = extra;
        m_bUseIcon = bUseIcon;
    }

    public void printContent(IMSession is) throws IOException, IMException {

        JspWriter out = is.out;
        String link = m_descriptor.getTableParams().getEditFieldsLink(m_descriptor, m_extra);

        if(m_bPassBackParam)
        { 
          // Adds an empty cBackPage parameter directly after the cIndexPage= parameter of the edit
          // link.
          link = Helper.replace(link, "cIndexPage=", "cIndexPage=&cBackPage=");
        }

        String name = m_properties.getImage("FieldsButton");
        // The icon name replaces the image looked up from the table properties.
        if (m_bUseIcon) {
          name = "editColumns";
        }


        out.println(JSHelper.getJsButtonSLink(is, link, 
                   name, 0, 0, "Edit Fields"));
    }
}
