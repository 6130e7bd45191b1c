/*
 * Field manager over archive tables picked by mode: mode indexes ARCHIVE_TABLES, so 0 selects
 * Archive, 1 QR, and 2 or 3 both, with RSRC as an extra field that is not sortable.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;

import java.util.Properties;

public class ArchivesFieldManager extends IMFieldManager {
  public static int EP_ARCHIVES = 0;
  public static int QR_ARCHIVES = 1;
  public static int ALL_ARCHIVES = 2;
  public static int AUTORETRIEVES = 3;
  static String ARCHIVE_TABLES[][] = {
                                     { "Archive" }, { "QR" }, { "Archive", "QR" }, { "Archive", "QR" }};
  int m_mode;

  /**
   * Any mode outside 0 to 3 makes the ARCHIVE_TABLES lookup throw.
   */
  public ArchivesFieldManager(int mode) {
    super(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), ARCHIVE_TABLES[mode], new String[] {
          "RSRC"
          });
    m_filterMode = -10;
    m_mode = mode;
  }

  public boolean isSortable(String name) {
    return !"RSRC".equals(name);
  }

  /**
   * A default ARCS of "0:" exists only during the superclass call, so the caller's Properties come
   * back unchanged; an existing ARCS is used as given.
   */
  public String createFilterClause(Properties p, String[] sortFields) {
    boolean remArc=false;
    if (!p.containsKey("ARCS")) {
      remArc=true;
      p.setProperty("ARCS", "0:");
    }
    String ret=super.createFilterClause(p, sortFields);
    if(remArc) {
      p.remove("ARCS");
    }
    return ret;
  }

  public int getMode() {
    return m_mode;
  }
}
