package mellevex.util;

import java.io.File;
import java.util.Comparator;

/**
 * This class provides methods for comparing files by filename, last modified date
 * and order.
 */
public class FileComparator implements Comparator<File>
{
  /** A compare mode */
  private int m_mode;

  /** A sort order */
  private int m_order;

  /** Compare by filename */
  public final static int FC_FILENAME = 0;

  /** Compare by last modified date */
  public final static int FC_LASTMODIFIED = 1;

  /** Sort ascending */
  public final static int SO_ASCENDING = 0;

  /** Sort descending */
  public final static int SO_DESCENDING = 1;

  /** Creates new comparator for comparing by filename in ascending order. */
  public FileComparator()
  {
    m_mode = FC_FILENAME;
    m_order = SO_ASCENDING;
  }

  /**
   * Creates new comparator in ascending order.
   *
   * @param mode a compare mode
   */
  public FileComparator(int mode)
  {
    m_mode = mode;
    m_order = SO_ASCENDING;
  }

  /**
   * Creates new comparator.
   *
   * @param mode a compare mode
   * @param order a sort order
   */
  public FileComparator(int mode, int order)
  {
    m_mode = mode;
    m_order = order;
  }

  /**
   * Compares two files.
   *
   * @param f1 the first file to be compared.
   * @param f2 the second file to be compared.
   * @return a negative integer, zero, or a positive integer as the first
   *  argument is less than, equal to, or greater than the second.
   * @throws  ClassCastException the specified objects are not
   *    <code>File</code> objects.
   */
  public int compare(File f1, File f2)
      throws ClassCastException
  {
    int rc;

    switch (m_mode)
    {
      case FC_LASTMODIFIED:
        rc = compareLastModified(f1, f2);
        break;

      default:
        rc = compareFileName(f1, f2);
        break;
    }

    return m_order == SO_DESCENDING ? 0 - rc : rc;
  }

  /**
   * Compares two <code>File</code> objects by filename.
   *
   * @param f1 the first <code>File</code> object to be compared.
   * @param f2 the second <code>File</code> object to be compared.
   *
   * @return the value <code>0</code> if the argument file is equal to
   *     the available <code>File</code> object; a value less than
   *     <code>0</code> if the available <code>File</code> object is
   *     lexicographically less then the argument <code>File</code> object;
   *     and a value greater than <code>0</code> if the available
   *     <code>File</code> object is lexicographically greater the argument
   *     <code>File</code> object.
   */
  int compareFileName(File f1, File f2)
  {
    return f1.compareTo(f2);
  }

  /**
   * Compares two <code>File</code> objects by last modified date.
   *
   * @param f1 the first <code>File</code> object to be compared.
   * @param f2 the second <code>File</code> object to be compared.
   *
   * @return a negative integer, zero, or a positive integer as the first
   *  argument is less than, equal to, or greater than the second.
   */
  int compareLastModified(File f1, File f2)
  {
    Long d11 = new Long(f1.lastModified());
    Long d12 = new Long(f2.lastModified());
    return d11.compareTo(d12);
  }

}
