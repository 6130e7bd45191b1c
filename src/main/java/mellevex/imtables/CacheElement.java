/*
 * Holds the lines of a text configuration file in three orders: as read, sorted case-sensitively
 * and sorted case-insensitively. The file is taken from the preferred directory (path1, else
 * CONF/types) if it exists there, otherwise from the fallback (path2, else
 * CLASSES_HOME/mellevex/types/config). Each getter calls updateContent, which rereads the file
 * when its modification time differs from the stored timestamp.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

class CacheElement {
  private long m_ltimestamp;
  private String[] m_sortedCSContent;
  private String[] m_sortedCIContent;
  private String[] m_unsortedContent;
  private File m_fconffile1;
  private File m_fconffile2;

  public static final Comparator<String> COMPARATORIC = new Comparator<String>() {
    public int compare(String s1, String s2) {
      return s1.compareToIgnoreCase(s2);
    }
  };

  /**
   * The second argument is the fallback directory and the third the preferred one.
   */
  public CacheElement(String filename, String path2, String path1) {
    if(path1 != null) {
      m_fconffile1 = new File(path1 + "/" + filename);
    } else {
      m_fconffile1 = new File(IMEnv.getEnv("CONF") + "/types/" + filename);
    }
    if(path2 != null) {
      m_fconffile2 = new File(path2 + "/" + filename);
    } else {
      m_fconffile2 = new File(IMEnv.getEnv("CLASSES_HOME") + "/mellevex/types/config/" + filename);
    }
    m_ltimestamp = 0;
    updateContent();
  }

  public CacheElement(String filename) {
    this(filename, null, null);
  }

  private void updateContent() {
    // If both files are missing, lastModified gives 0, which equals the initial timestamp, so
    // nothing is read and the getters return null.
    File f = m_fconffile1.exists() ? m_fconffile1 : m_fconffile2;
    if (f.lastModified() != m_ltimestamp) {
      List<String> contentList = new ArrayList<String>();
      String content = Helper.readTextFile(f.getAbsolutePath());
      // StringTokenizer skips empty tokens, so blank lines are dropped.
      StringTokenizer tok = new StringTokenizer(content, "\n");
      while (tok.hasMoreTokens()) {
        contentList.add(tok.nextToken());
      }
      // Three separate arrays keep one sort from reordering the others.
      m_sortedCIContent = contentList.toArray(new String[0]);
      m_sortedCSContent = contentList.toArray(new String[0]);
      m_unsortedContent = contentList.toArray(new String[0]);
      Arrays.sort(m_sortedCSContent);
      Arrays.sort(m_sortedCIContent, COMPARATORIC);
    }
  }

  public String[] getCSContent() {
    updateContent();
    return m_sortedCSContent;
  }

  public String[] getCIContent() {
    updateContent();
    return m_sortedCIContent;
  }

  public String[] getUSContent() {
    updateContent();
    return m_unsortedContent;
  }

}
