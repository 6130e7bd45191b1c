package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class provides methods for filtering files and directories.
 */
public class FilterNames implements FilenameFilter
{
  /** A pattern for comparison. */
  protected String m_pattern;

  /** A filter mode. */
  protected int m_mode;

  public final static int FF_SUBSTRING = 0;
  public final static int FF_PREFIX = 1;
  public final static int FF_SUFFIX = 2;
  public final static int FF_SUBDIRS = 3;


  /** Creates new substring filter. */
  public FilterNames(String pattern)
  {
    m_pattern = pattern;
    m_mode = FF_SUBSTRING;
  }

  /**
   * Creates new filter for filtering files and directories.
   *
   * @param pattern a pattern for comparison
   * @param mode a filter mode
   */
  public FilterNames(String pattern, int mode)
  {
    m_pattern = pattern;
    m_mode = mode;
  }

  /**
   * Tests if a specified file should be included in a file list.
   *
   * @param dir the directory in which the file was found.
   * @param name the name of the file.
   * @return <code>true</code> if and only if the name should be
   * included in the file list; <code>false</code> otherwise.
   */
  public boolean accept(File dir, String name)
  {
    boolean rc;

    switch (m_mode)
    {
      case FF_PREFIX:
        // prefix filter
        rc = dir.isDirectory() && (m_pattern == null || name.startsWith(m_pattern));
        break;

      case FF_SUFFIX:
        // suffix filter
        rc = dir.isDirectory() && (m_pattern == null || name.endsWith(m_pattern));
        break;

      case FF_SUBDIRS:
        // subdirectories filter
        rc = !name.startsWith(".") && (new File(dir, name)).isDirectory();
        break;

      default:
        // substring filter
        rc = dir.isDirectory() && (m_pattern == null || name.indexOf(m_pattern) != -1);
        break;
    }

    return rc;
  }

}
