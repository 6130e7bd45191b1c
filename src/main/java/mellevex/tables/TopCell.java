package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public abstract class TopCell
{
	protected TableProperties m_properties;
	protected Properties m_extraParams;
	
	/**
	 * Method which sets a property if only the property has not been already
	 * set.
	 *
	 * @param key, key of a property
	 * @param value, value of a property
	 */
	protected void setDefaultProp(String key, String value)
	{
		if (!m_extraParams.containsKey(key))
		{
			m_extraParams.setProperty(key, value);
		}
	}
	
	/**
	 * Method which sets some default properties for this cell. These
	 * properies can be removed or overriden. By default, the 'valign'
	 * and 'align' properties are set.
	 */
	protected void setDefaultProps()
	{
		setDefaultProp("valign", "center");
		setDefaultProp("align", "center");
	}

	protected TopCell(TableProperties properties, Properties extraParams)
	{
		m_properties = properties;
		if (extraParams != null)
		{
			m_extraParams = extraParams;
		}
		else
		{
			m_extraParams = new Properties();
		}
		setDefaultProps();
	}
	
	/**
	 * Abstract method which must be implemented by all subclasses.
	 * It should print the content of this cell.
	 */
	public abstract void printContent(IMSession session) throws IOException, IMException;

	/**
	 * Method which actually prints the complete cell (including its
	 * enclosing <TD></TD> block.
	 */
	public final void print(IMSession session) throws IOException, IMException
	{
		session.out.print("<TD");

		for (Enumeration e = m_extraParams.propertyNames(); e.hasMoreElements();)
		{
			String s = (String) e.nextElement();
			session.out.print(" " + s + "=\"" + m_extraParams.getProperty(s) + "\"");
		}

		session.out.print(">");

		printContent(session);

		session.out.println("</TD>");
	}
	
	/**
	 * Method which is used to print a separator in a page, which ends
	 * one arbitrary cell (</TD> and begins next cell <TD> blocks).
	 */
	public final void printSeparatorTD(IMSession session) throws IOException, IMException
	{
		// close previous cell
		session.out.println("</TD>");

		// open a new one

		session.out.print("<TD");
		if (m_extraParams != null)
		{
			String s = "";
			for (Enumeration e = m_extraParams.propertyNames(); e.hasMoreElements();)
			{
				s = (String) e.nextElement();
				session.out.print(" " + s + "=\"" + m_extraParams.getProperty(s) + "\"");
			}
		}
		session.out.print(">");
	}
}
