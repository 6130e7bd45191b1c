/*
 * Describes the seven columns of the TaskQueue table for table rendering. The field ids live in
 * one static list, and each instance builds a FieldDescriptor per id; the descriptors share
 * defaults and differ only in display name and type. TSKP and TSKR are typed INT in the database
 * and the rest CHAR, all in the one table. display hands non-empty values to the IMType picked by
 * field id and VR.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.types.IMType;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

public class TaskQueueFieldManager extends IMFieldManager {
  /**
   * Static and public, so the one array is shared by every instance and every getFields caller;
   * its order must match the names and types arrays built in the constructor.
   */
  public static final String[] m_fid;

  static {
    m_fid = new String[7];
    m_fid[0] = "TSKP";
    m_fid[1] = "TSKR";
    m_fid[2] = "TSKT";
    m_fid[3] = "TSKM";
    m_fid[4] = "TSKS";
    m_fid[5] = "TSKC";
    m_fid[6] = "TSKF";
  }

  public TaskQueueFieldManager() {
    super(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), "TaskQueue");
    m_filterMode = 0;

    m_fieldDescriptors = new Hashtable();

    String[] names = new String[7];
    String[] types = new String[7];
    names[0] = "Priority";  types[0] = "IS";
    names[1] = "Retry #";   types[1] = "IS";
    names[2] = "Type";  types[2] = "SH";
    names[3] = "Last Modified Time";    types[3] = "DA_TM";
    names[4] = "Last Scheduled Time";   types[4] = "DA_TM";
    names[5] = "Command";   types[5] = "LT";
    names[6] = "Filename";  types[6] = "LT";

    String vr = "";
    String fieldGroup = "";
    String category = "";
    String summaryTag = "";
    String studyTag = "";
    Set tableRefs = new HashSet();
    tableRefs.add("TaskQueue");
    String form_el_size = "64";
    int priority = 0;
    FieldDescriptor fd;

    // Index i of m_fid, names and types describe the same field, e.g. TSKM is "Last Modified Time"
    // with type DA_TM.
    for (int i=0; i < m_fid.length; i++) {
      fd = new FieldDescriptor(vr, fieldGroup, names[i], types[i], category, summaryTag, studyTag,
                                     tableRefs, form_el_size, priority);
      m_fieldDescriptors.put(m_fid[i], fd);
    }
  }

  public String[] getFields() {
    return m_fid;
  }

  public String getIMDbType(String fieldId) {
	  if ("TSKP".equals(fieldId) || "TSKR".equals(fieldId)) return "INT";
      return "CHAR";
  }
  
  public String getTableName(String fieldId) {
    return "TaskQueue";
  }

  public String display(String value, String fieldId, Result res,
                        Properties p, IMSession is) {
    // Null or empty values render as the HTML non-breaking space.
    if (value == null || "".equals(value)) return "&nbsp;";

    String dispValue = "&nbsp;";
      dispValue = IMType.getTypeFor(fieldId, getVR(fieldId)).displayField(value, fieldId, res, p, is);
    

    return dispValue;
  }

  public String display(String[] value, String fieldId, Result res,
                        Properties p, IMSession is) {
    if (value == null) return "&nbsp;";

    // Only the first element of a multi-valued field is shown.
    return display(value[0], fieldId, res, p, is);
  }
}
