/*
 * Describes the three columns of the SystemMessages table (user, message name, active flag) for
 * table rendering. The constructor registers one FieldDescriptor per field id; the descriptors
 * share defaults and differ only in name and type. Every field reports the CHAR database type and
 * the same table. display hands non-empty values to the IMType chosen by the field id and its VR.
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

public class SystemMessageFieldManager extends IMFieldManager {
  String[] m_fid;

  public SystemMessageFieldManager() {
    super(IMEnv.getEnv("FIELDSTBL"), IMEnv.getEnv("TYPESTBL"), "SystemMessages");
    m_filterMode = 0;

    m_fieldDescriptors = new Hashtable();
    m_fid = new String[3];

    String[] names = new String[3];
    String[] types = new String[3];
    m_fid[0] = "LUSR";      names[0] = "User ID";       types[0] = "ui";
    m_fid[1] = "MESG";      names[1] = "Message Name";  types[1] = "LO";
    m_fid[2] = "ACTV";      names[2] = "Active";        types[2] = "LO";

    String vr = "";
    String fieldGroup = "";
    String category = "";
    String summaryTag = "";
    String studyTag = "";
    Set tableRefs = new HashSet();
    tableRefs.add("SystemMessages");
    String form_el_size = "64";
    int priority = 0;
    FieldDescriptor fd;

    // m_fid, names and types are parallel arrays, so index i of each describes one field, e.g.
    // MESG is "Message Name" of type LO.
    for (int i=0; i < m_fid.length; i++) {
      fd = new FieldDescriptor(vr, fieldGroup, names[i], types[i], category, summaryTag, studyTag,
                                     tableRefs, form_el_size, priority);
      m_fieldDescriptors.put(m_fid[i], fd);
    }
  }

  public String[] getFields() {
    // Returns the instance's own array, not a copy.
    return m_fid;
  }

  public String getIMDbType(String fieldId) {
      return "CHAR";
  }
  
  public String getTableName(String fieldId) {
    return "SystemMessages";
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
