/*
 * Base for a table footer that holds the descriptor and a column span. The span defaults to 1, and
 * subclasses print the footer to a JspWriter. The no-argument constructor leaves the descriptor
 * null until setTableDescriptor is called.
 */
package mellevex.tables;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

public abstract class Footer {

    protected TableDescriptor m_descriptor;
    protected int m_colspan;

    public Footer() {
        m_descriptor = null;
        m_colspan = 1;
    }

    public Footer(TableDescriptor td) {
        m_descriptor = td;
        m_colspan = 1;
    }


    public void setTableDescriptor(TableDescriptor td) {
        m_descriptor = td;
    }

    public void setColspan(int colspan) {
        m_colspan = colspan;
    }

    public abstract void print(JspWriter out) throws IOException;

}
