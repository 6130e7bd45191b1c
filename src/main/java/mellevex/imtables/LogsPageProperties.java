package mellevex.imtables;

import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;

import java.util.Properties;

/**
 * Special TableProperties for the Logs page to distinguish rows
 * displaying errors with other colour.
 */
public class LogsPageProperties extends TableProperties
{
	private void iniLogsPagetProperties()
	{
		m_properties.setProperty("colorErrorRow", "#ffa29a"); // highest priority level colour red
	}

	/** Generates TableProperties.
	  */
	public LogsPageProperties()
	{ super(); iniLogsPagetProperties(); }

	/** Generates TableProperties.
	  *	@param properties to overwrite defaults.
	  */
	public LogsPageProperties(Properties properties)
	{ super(properties); iniLogsPagetProperties(); }	

	/** Generates TableProperties.
	  *	@param overwriteDefaults is the default set of properties to overwrite the name codes.
	  */
	public LogsPageProperties(Properties overwriteDefaults, Properties properties)
	{ super(overwriteDefaults, properties); iniLogsPagetProperties(); }	

	/** Method getHighColors.
	  *	Get the properties of this version of HighColors
	  * @return Properties
	  * @see TableProperties#getHighColors(TableDescriptor)
	  */
	public Properties getHighColors(TableDescriptor tabdesc)
	{ 
		String logType = tabdesc.getResult().getValue("TTYP");
		// if it's an error: mark red
		if ("ERROR".equals(logType))
		{
			Properties retVal = new Properties();
			retVal.setProperty("BGCOLOR", "ErrorRow");
			return retVal;
		}
		return null;
	}
}
