/*
 * Gives the ConfigReader base an IMPropsConfiguration, so each configuration it creates holds its
 * content in an IMProperties object.
 */
package mellevex.util;

/**
 * read configuration file in Properties format
 *
 */
public class IMPropsConfigReader extends ConfigReader
{

  public IMPropsConfigReader(String readPath)
  {
    super(readPath);
  }

  public IMPropsConfigReader(String directory, String readFilename)
  {
    super(directory, readFilename);
  }

  protected Configuration createNewConfiguration()
  {
    return new IMPropsConfiguration();
  }
}
