/*
 * Chooses a background class for each worklist row and adds the highlight colour defaults those
 * classes refer to. getHighColors reads the current row through the TableDescriptor and picks
 * "StudyHiRow", "ShortCutRow", or Priority/Abnormal/Correction joined in that order plus "HiRow".
 * The result is returned as a BGCOLOR property.
 */
package mellevex.imtables;

import mellevex.jsputil.FolderToolbox;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;
import mellevex.util.Helper;

import java.util.Properties;

public class WorklistProperties
  extends TableProperties
{
  /**
   * Each key is "color" plus a class name that getHighColors can produce.
   */
  private void initWorklistProperties() {
    m_properties.setProperty ("colorShortCutRow",                    "#d5cdb7");
    
    m_properties.setProperty ("colorPriorityHiRow",                  "#ffe2ca");
    m_properties.setProperty ("colorAbnormalHiRow",                  "#fff6e2");
    m_properties.setProperty ("colorCorrectionHiRow",                "#ffffd2");
    m_properties.setProperty ("colorPriorityCorrectionHiRow",        "#ffe2ca");
    m_properties.setProperty ("colorAbnormalCorrectionHiRow",        "#ffecdd");
    m_properties.setProperty ("colorPriorityAbnormalHiRow",          "#ef927a");
     m_properties.setProperty ("colorPriorityAbnormalCorrectionHiRow","#ef927a");
  }
  
  public WorklistProperties() {
    super();
    initWorklistProperties();
  }
  
  public WorklistProperties (Properties props) {
    super (props);
    initWorklistProperties();
  }
  
  /**
   * initWorklistProperties is not called here, so these colour keys are not added.
   */
  public WorklistProperties (Properties props, Properties defaults) {
    super (props, defaults);
  }
  
  public Properties getHighColors (TableDescriptor tableDescriptor) {
    String className = null;
    try {
      String idName = tableDescriptor.getHighIDField();
      String idValue = tableDescriptor.getHighValue();
      // With a highlight field and value given, only the matching row gets StudyHiRow and every
      // other row gets no class.
      if (null!=idName && null!=idValue) { // study known by the call 
		if (idValue.equals (tableDescriptor.getResult().getValue (idName))) {
          className = "StudyHiRow";
	    }
      } else {                             // need to calculate the row color
        WorklistResult row = (WorklistResult) tableDescriptor.getResult();
        String priority = row.getValue ("PRST"); // priority mode
	    String state    = row.getValue ("STAT"); // appproval state
        String date     = row.getValue ("DATE"); // correction date 
	    String syui     = row.getValue ("SYUI"); // study instance UID
	    String nist     = row.getValue ("NIST"); // normal/abnormal
	    if (tableDescriptor.getTableParams() instanceof WorklistTableParams) {
		WorklistTableParams params=(WorklistTableParams)
		  tableDescriptor.getTableParams();
		// A non-static study in a folder gets ShortCutRow, which wins over the flag classes below.
		if (params.isFolder() && !FolderToolbox.isStudyStatic (syui,params.getFolderName(false))) {
		  className = "ShortCutRow";
		}
	    }
	    int high = row.getHighBoundary();
	    String now  = Helper.longToDateTime (System.currentTimeMillis());
	    try {
		// An underscore goes after the first eight characters for the string comparison with date;
		// a shorter string throws and now stays as it was.
		now = now.substring(0, 8) + "_" + now.substring(8);
	    } catch (Throwable th) { }
	    String colorClass = "";
		// A missing date becomes "_", which counts as a correction already due.
		if (date==null) date = "_";
		int statInt = 0;
		// A null or non-numeric state stays 0, so priority rows pass whenever high is positive.
		try { statInt = Integer.parseInt(state); } catch (Throwable th) { }
        if ("10".equals(priority) && statInt < high) {
          colorClass = colorClass + "Priority";
		}
	    if ("-10".equals(nist))
	      colorClass = colorClass + "Abnormal";
		// For example, priority "10", nist "-10", state "-1" and date "_" give
		// PriorityAbnormalCorrectionHiRow.
		if (null!=state && state.startsWith("-") && ("_".equals(date) || now.compareTo(date)>=0))
          colorClass = colorClass + "Correction";
	    if (! "".equals(colorClass) && className==null)
	      className=colorClass + "HiRow";
	  }
    } catch (Throwable th) { }
    if (null!=className) {
      Properties props = new Properties();
      props.setProperty ("BGCOLOR", className);
      return props;
    }
    return null;
  }
}
