package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.Action;
import mellevex.tables.Result;
import mellevex.tables.TableProperties;

import java.io.IOException;
import java.util.Properties;

public class MergeAction extends Action
{
    /**
     * Form field name used by both the radio buttons and the hidden field, so the selected value
     * is submitted under one name in either mode.
     */
    public static final String RBNAME = "cPrimary";
    /**
     * Value of the row to mark as primary; getContent may set it from the first row it renders.
     */
    String m_currentValue;
	boolean	m_isInput;
	/**
	 * Maps a row's SYUI value to a message; while non-empty, lock icons replace inputs on every
	 * row.
	 */
	Properties	m_locks;
	String m_fobID;
	StringBuffer m_errorMsg;

    public MergeAction(TableProperties props, String current, Properties locks, boolean isInput, String fobID)
    {
        super(props, null);
        m_bgColorName = "StudyRowShadow";
        m_currentValue = current;
		m_locks = locks;
		m_isInput = isInput;
		m_fobID = fobID;
		m_errorMsg = new StringBuffer();
    }

    /**
     * Builds one centred HTML cell for a row, choosing between a lock display, a radio input and a
     * read-only checkmark.
     */
    public String getContent(IMSession session, Result result, String columnName) throws IOException
    {
        String myval = result.getValue("SYUI");
        // without a current value the first row becomes the primary study
        if (null == m_currentValue) m_currentValue = myval;

		StringBuffer buffer = new StringBuffer();
		buffer.append("<center>");
		if ((m_locks != null) && !m_locks.isEmpty())
		{
			// Rows missing from the map get the not-lockable icon instead.
			String errorMsg = m_locks.getProperty(myval);
			if (errorMsg != null)
			{
				// Hovering shows this row's lock message through the element named by m_fobID.
				buffer.append("<SPAN onMouseOver=\"showFOB('" + m_fobID + "', event, '" + errorMsg + "')\" onMouseOut=\"hideFOB('" + m_fobID + "')\">");
				buffer.append("<SCRIPT language=\"JavaScript\">");
				buffer.append("getImage2node(false, \"semLocked\", 10, 20, \"\");");
				buffer.append("</SCRIPT></SPAN>");
			}
			else
			{
				buffer.append("<SCRIPT language=\"JavaScript\">getImage2node(false, \"semNotLockable\", 10, 20, \"\");</SCRIPT>");
			}
		}
		else if (m_isInput)
		{
			buffer.append("<INPUT TYPE=radio NAME=\"" + RBNAME + "\" VALUE=\"" + myval + "\"");
			// For example, with current value "A", row "A" renders checked and row "B" unchecked.
			if (myval.equals(m_currentValue))
				buffer.append(" checked");
			buffer.append(">");
		}
		else
		{
			if (myval.equals(m_currentValue))
			{
				buffer.append("<SCRIPT language=\"JavaScript\">getImage2node(false, \"/imadmin/art/check\", 15, 15, \"Primary study\");</SCRIPT>");
				// The hidden field keeps the primary value in the submitted form even though no
				// radio is shown.
				buffer.append("<INPUT TYPE=hidden NAME=\"" + RBNAME + "\" VALUE=\"" + myval +"\">");
			}
			else
			{
				buffer.append("&nbsp;");
			}
		}
		buffer.append("</center>");
		return buffer.toString();
    }
}
