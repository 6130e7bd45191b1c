/*
 * Adapts an IMProperties object to Configuration: load passes the file's absolute path to recRead
 * and always returns true, and every lookup goes to that same object.
 */
package mellevex.util;

import java.io.File;

/**
 * implements a Configuration holding
 * an IMProperties object.
 *
 */
public class IMPropsConfiguration implements Configuration
{

  private IMProperties content;

  public IMPropsConfiguration()
  {
    content = new IMProperties();
  }

	public boolean load(File configFile)
	{
		content.recRead(configFile.getAbsolutePath());
		return true;
	}

	public String getProperty(String key)
	{
		return content.getProperty(key);
	}

	public IMProperties getProperties()
	{
		return content;
	}
}
