/*
 * Base for a column header that is printed as two rows into the session output. It holds the table
 * descriptor and a column span that defaults to 1. The no-argument constructor leaves the
 * descriptor null, so subclasses that read it need setTableDescriptor before printing.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

public abstract class Header {

    protected TableDescriptor m_descriptor;
    protected int m_colspan;

    public Header() {
        m_descriptor = null;
        m_colspan = 1;
    }

    public Header(TableDescriptor td) {
        m_descriptor = td;
        m_colspan = 1;
    }


    public void setTableDescriptor(TableDescriptor td) {
        m_descriptor = td;
    }

    public void setColspan(int colspan) {
        m_colspan = colspan;
    }

    public abstract void printFirstRow(IMSession is, boolean enableLink) throws IOException;
    public abstract void printSecondRow(IMSession is, boolean enableLink) throws IOException;

}
