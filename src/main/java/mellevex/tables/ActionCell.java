/*
 * Cell that takes one table column per Action. getColspan reports the action count, or 0 when
 * there are none, and print emits one TD per action at consecutive column numbers. printAJAX sends
 * update lines only for actions marked as refreshing.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

public final class ActionCell extends Cell {
    Action[] m_action;
    
    public ActionCell(String field, Action[] action) {
    	super(field);
    	m_action = action;
    }

    public ActionCell(TableDescriptor td, String field, Action[] action) {
    	super(td, field);
    	m_action = action;
    }
    
    /**
     * @see Cell#getColspan()
     */
    public int getColspan() {
    	return m_action == null ? 0 : m_action.length;
    }
    
    /**
     * @see Cell#print(IMSession, Result, Result, int, int, int)
     */
    public void print(final IMSession s, final Result result1, final Result result2,
    		int nowStyle, int column, int row) throws IOException
    {
		if (m_action == null) return;
    	for (int i=0; i < m_action.length; i++) {
    		m_action[i].printTD(s, result1, result2, getStylePart(nowStyle + STYLE_ACTION), column++, row);
    	}
    }

    public void printAJAX(IMSession s, Result r1, Result r2, int column, int row)
		throws IOException
	{
		if (m_action == null) return;
    	// The column advances for every action, even a skipped one, so the IDs here match those
    	// that print assigned.
    	for (int i=0; i < m_action.length; i++, column++) {
    		if (!m_action[i].m_isRefreshing) continue;
    		String cellID = colRow2ID(column, row);
    		// Without a result row, the refreshed cell shows a cross image in place of the action
    		// content.
    		if (r1 == null) {
    			s.out.println(generateUpdateRow(cellID, "<img src=\"/imadmin/art/cross.gif\" border=\"0\">"));
    		} else {
    			s.out.println(generateUpdateRow(cellID, m_action[i].getContent(s, r1, cellID)));
    		}
    	}
	}
    
}
