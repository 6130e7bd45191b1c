/*
 * Builds a text listing of the task files in one task queue directory for display as a table.
 * createTextFile finds the directory from the queue type and sub-part, and reads each visible file
 * with getTaskData. It writes one line per file of seven URL-encoded, space-separated fields to a
 * temporary content file, then sets the field ids and an ascending sort on the first field. The
 * static tables map between queue sub-directory suffixes and their display names.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.io.File;
import java.util.StringTokenizer;

public class TaskQueueResult extends TextFileResult {
  static final String m_USERS_DATA = IMEnv.getEnv("USERS_DATA") + "/";

  public static final String CPU = "CPU";
  public static final String NET = "NET";

  public static final String NOT_SCHEDULED = "";
  public static final String SCHEDULED = ".scheduled";
  public static final String RETRY = ".retry";
  public static final String FAILED = ".failed";
  public static final String SUSPENDED = ".suspended";
  /**
   * SUBDIRS and SUBDIRNAMES are parallel by index, which the two lookups below rely on; each
   * returns null when nothing matches.
   */
  public static final String[] SUBDIRS = {
    NOT_SCHEDULED, SCHEDULED, RETRY, FAILED, SUSPENDED
  };
  public static final String[] SUBDIRNAMES = {
    "Not Scheduled", "Scheduled", "Retry", "Failed", "Suspended"
  };
  public static String getNameForDir(String dir) {
    for (int i=0; i<SUBDIRS.length; i++) {
      if (SUBDIRS[i].equals(dir)) return SUBDIRNAMES[i];
    }
    return null;
  }
  public static String getDirForName(String name) {
    for (int i=0; i<SUBDIRNAMES.length; i++) {
      if (SUBDIRNAMES[i].equals(name)) return SUBDIRS[i];
    }
    return null;
  }

  private final String m_queueType, m_queuePart;
  
  public TaskQueueResult(TableDescriptor td, String queueType, String part) {
    super(td);
    m_queueType = queueType;
    m_queuePart = part;
    super.objectInit(); //Should be called at end of the derived class' constructor.
  }

  /**
   * Returns priority, retry count, type, modified time, schedule, file contents and file name, in
   * that order, parsed from a name of the form prio.schedule_retry.ext.
   */
  private String[] getTaskData(File f) {
    String[] data = new String[7];
    data[6] = f.getName();

    String taskFileName = f.getName();
    String cmd = Helper.readTextFile(f.getPath());
    
    String prio = "-1";
    String retry = null;
    String type = "S";
    String schedule = "";
    String lastmodtime = Helper.longToDateTime(f.lastModified());
    try {
      // Worked case: "7.12345678901_3.so" gives prio "7", schedule "12345678901", retry "3" and
      // type "C".
      int idx1 = taskFileName.indexOf('.');
      int idx2 = taskFileName.indexOf('_', idx1+1);
      int idx3 = taskFileName.indexOf('.', idx2+1);
      prio = taskFileName.substring(0, idx1);
      if (idx2 > 0) {
        retry = taskFileName.substring(idx2+1, idx3);
      } else {
        retry = "0";
        idx2 = taskFileName.indexOf('.', idx1+1);
      }
      schedule = taskFileName.substring(idx1+1, idx2);
    } catch (Throwable t) {
      Helper.DEBUG("TaskQueueResult.getTaskData", "parsing " + f + " failed: " + Helper.throwable2String(t));
    }

    data[0] = prio;
    data[1] = (retry == null)? "0": retry;
    data[3] = lastmodtime.substring(0, 8) + "_" + lastmodtime.substring(8);
    // A schedule of eight or more characters gets an underscore after the eighth one.
    data[4] = (schedule.length() >= 8)? schedule.substring(0,8) + "_" + schedule.substring(8): schedule;
    data[5] = (cmd == null)? "": cmd;

    try {
      String ext = taskFileName.substring(taskFileName.lastIndexOf('.')+1);
      if ("class".equals(ext)) type = "J";
      else if ("so".equals(ext)) type = "C";
    }catch (Throwable t){}

    data[2] = type;
    return data;
  }

  protected boolean createTextFile() {
    StringBuffer sb = new StringBuffer(5000);

    String taskQueueDir;
    String[] files = new String[0];
    String[] arr;
    StringTokenizer st;
    String tasks = IMEnv.getConfigProperty(IMEnv.TASKD_RC, "QUEUE_" + m_queueType);
    st = new StringTokenizer(tasks);
    // Only the first whitespace-separated token of the configured value is used as the queue's
    // base directory.
    tasks = st.nextToken();
    // An empty part, as with NOT_SCHEDULED, lists the base directory itself.
    taskQueueDir = tasks + ((m_queuePart.length() > 0)? "/" : "") + m_queuePart;

    File file = new File(taskQueueDir);
    if (file.exists()) {
      files = file.list();
    }
    Helper.sortCaseInSensitive(files);

    for (int i=0; i<files.length; i++) {
      if (files[i].startsWith(".")) continue;  //ignore hidden file
      arr = getTaskData(new File(taskQueueDir, files[i]));
      sb.append(Helper.URLEncode(arr[0]));
      for (int k=1; k<arr.length; k++) {
        sb.append(" " + Helper.URLEncode(arr[k]));
      }
      sb.append("\n");
    }

    Helper.writeTextFile(IMEnv.getEnv("TMP") + "/txt." + m_resultID + ".content", sb.toString());

    TextFileMeta metaData = m_metaData;
    metaData.setFields(TaskQueueFieldManager.m_fid);
    // The default sort is ascending on the first field id.
    metaData.setSorts( new String[]{"a_" + TaskQueueFieldManager.m_fid[0]} );

    return true; //On success
  }

  public String[] getIDFields() {
    return new String[] {"TSKF"};
  }
}
