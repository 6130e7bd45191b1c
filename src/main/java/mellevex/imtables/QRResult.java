/*
 * Runs a study-level query/retrieve search against one remote host and caches the answers as a
 * text-file result table. createTextFile maps each requested field to a DICOM tag (or a date_time
 * tag pair), writes a query file, runs an external find script, and parses its printed attribute
 * lines into one row per response. The parsed rows, the cancel flag and the host are written out
 * with the result, so checkTextFile can later reuse the file only when filters and host still
 * match. filterContent then drops rows locally, computing the RSRC column from the host and this
 * system's id.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

public
class QRResult extends TextFileResult implements Limited {
  boolean m_isCancelled;
  String m_host;
  int m_limit;
  //for field mapping
  //if (field.equals("DATE")) , then tag = StudyDate_StudyTime
  //otherwise (tag.indexOf("_") != -1),
  //  then tag = ElementTag + "_" + ElementTag
  String[] m_tags;

  /**
   * Turns one response's tag-to-value map into a row in m_fields order; a tag absent from the
   * response leaves null in that column, and any exception while reading a tag also leaves it
   * null.
   */
  private
  void addRowToContent(Properties prop, Vector<String[]> content) {
    String[] item = new String[m_fields.length];
    for (int f = 0; f < m_fields.length; f++) {
      String fv = null;
      try {
        int n = m_tags[f].indexOf("_");
        if (n == -1)//ElementTag
          fv = prop.getProperty(m_tags[f]);
        else {//Composite Field of [ElementTag_ElementTag]
          // For "0008,0020_0008,0030" this reads the date, then appends "_" and the time; if the
          // date is missing the column stays null, and if only the time is missing the date stands
          // alone.
          fv = prop.getProperty(m_tags[f].substring(0, n));
          if (fv != null) {
            String fv2 = prop.getProperty(m_tags[f].substring(n + 1));
            if (fv2 != null)
              fv += "_" + fv2;
          }
        }
      } catch (Throwable t) {
      }
      item[f] = fv;
    }
    content.add(item);
  }

  protected
  boolean generateResult() {
    DEBUG("QRResult::generateResult()");
    //content
    if (m_content == null) {
      DEBUG("QRResult::generateResult() returns false");
      return false;
    }

    m_firstRow = 0;
    m_endRow = m_content.length;
    // Places the cursor before the first row, with the window covering all parsed rows.
    m_currentRow = -1;
    return true;
  }

  protected
  boolean createTextFile() {

    m_isCancelled = false;

    if (m_host == null)
      return false;

    DeviceConfig dc = new DeviceConfig(m_host);

    int f;

    m_tags = new String[m_fields.length];
    // The cast requires the manager to be an IMFieldManager, which supplies both the field-to-tag
    // mapping and the query writer.
    IMFieldManager fm = (IMFieldManager) m_fieldManager;
    // Works on a copy so the empty entries added below never change m_filters, which checkTextFile
    // compares against later.
    Properties filters = (Properties) m_filters.clone();

    for (f = 0; f < m_fields.length; f++) {

      if ("DATE".equals(m_fields[f])) {
        m_tags[f] = "0008,0020_0008,0030"; //StudyDate_StudyTime
      } else {
        m_tags[f] = fm.getDicomTag(m_fields[f]);
      }

      // An empty filter asks the host to return that attribute without constraining it, so every
      // requested column comes back.
      if (!filters.containsKey(m_fields[f]))
        filters.setProperty(m_fields[f], "");
    }

    // SYUI is always requested, whether or not it was asked for as a column.
    if (!filters.containsKey("SYUI")) //! required
      filters.setProperty("SYUI", "");

    String dmpFilename = IMEnv.getEnv("TMP") + "/qr." + m_resultID + ".dmp";

    //
    // write the filter file for query
    //
    try {
      DCMFilter fmgr = fm;
      FileWriter fw = new FileWriter(dmpFilename);
      // Sets the query level to STUDY ahead of the key lines.
      fw.write("(0008,0052) CS [STUDY]\n");
      fw.write(fmgr.getDicomQuery(filters));
      fw.close();
    } catch (IOException e) {
    }

    //
    // create the qr command line
    //
    f = 0;
    // Resulting call: find.sh -h host -f dumpfile model -l limit, with the query model taken from
    // the host's device configuration.
    String[] qr_command = new String[8];
    qr_command[f++] = IMEnv.getEnv("QR_HOME") + "/find.sh";
    qr_command[f++] = "-h";
    qr_command[f++] = m_host;
    qr_command[f++] = "-f";
    qr_command[f++] = dmpFilename;
    qr_command[f++] = dc.getQrModel();
    qr_command[f++] = "-l";
    qr_command[f++] = m_limit + "";

    //command line as one string
    StringBuffer sbCmd = new StringBuffer(256);
    for (int i = 0; i < qr_command.length; i++)
      sbCmd.append(qr_command[i] + " ");

    String[] environments = new String[1];
    // The child process gets only HOME in its environment, not this process's variables.
    environments[0] = "HOME=" + IMEnv.getEnv("HOME");

    //
    // execute the command
    //
    Process proc = null;
    try {
      proc = Runtime.getRuntime().exec(qr_command, environments);
    } catch (IOException e) {
      DEBUG(Helper.throwable2String(e));
      Helper.writeTextFile(dmpFilename, null);
      return false;
    }

    try {
      // The script gets no input; closing stdin lets it see end of input at once.
      proc.getOutputStream().close();
    } catch (IOException e) {
    }
    final InputStream errStream = proc.getErrorStream();
    // Reads and discards stderr on a daemon thread so the script cannot stall on a full error pipe
    // while stdout is read here.
    Thread errDrainer = new Thread() {
      public void run() {
        byte[] buf = new byte[1024];
        try {
          while (errStream.read(buf) != -1)
            ;
        } catch (IOException e) {
        } finally {
          try {
            errStream.close();
          } catch (IOException e) {
          }
        }
      }
    };
    errDrainer.setDaemon(true);
    errDrainer.start();

    //
    // Retrieve the result
    //
    BufferedReader br = new BufferedReader(
      new InputStreamReader(proc.getInputStream()));
    String line = null;
    Vector<String[]> content = new Vector<String[]>();
    Properties properties = new Properties();

    try {
      while (null != (line = br.readLine())) {

        // Each RESPONSE marker closes the attributes gathered so far into one row; a marker with
        // nothing gathered adds no row.
        if (line.startsWith("RESPONSE: ")) {
          if (!properties.isEmpty()) {
            addRowToContent(properties, content);
            properties.clear();
          }
          continue;
        }
        // The flag is saved into the metadata and makes isComplete return false.
        if (line.startsWith("CANCELLED")) {
          m_isCancelled = true;
          continue;
        }

        if (line.startsWith("(")) {
          String tag = null;
          String value = null;

          try {
            // Expects lines such as "(0010,0020) LO [ABC ]": characters 1 to 9 give the tag
            // "0010,0020", and the value text starts at column 15, after the two-letter VR.
            tag = line.substring(1, 10);
            String rest = line.substring(15);
            // A value part starting with "(" is stored as an empty string.
            if (rest.startsWith("(")) {
              value = "";
            } else if (rest.startsWith("[")) {
              int begin = line.indexOf("[");
              int end = line.indexOf("]", begin);
              // Values padded to even length carry a trailing space: in "[ABC ]" the brackets sit
              // 5 apart (odd) with a space before "]", so "ABC" is kept; "[AB]" is 3 apart but
              // ends in B, so it stays whole.
              if (((end - begin) & 0x01) == 1 && line.charAt(end - 1) == ' ')
                value = line.substring(begin + 1, end - 1);
              else
                value = line.substring(begin + 1, end);
            } else {
              // Without brackets the value is the first space-separated word of the rest.
              int n = rest.indexOf(" ");
              if (n == -1)
                value = rest;
              else
                value = rest.substring(0, n);
            }
          } catch (Throwable t) {
          }

          // Lines too short to cut or lacking a bracket pair are skipped rather than stored.
          if (tag == null || value == null)
            continue;

          properties.setProperty(tag, value);
        }
      }
    } catch (IOException e) {
      DEBUG(Helper.throwable2String(e));
    } finally {
      try {
        br.close();
      } catch (IOException e) {
      }
      try {
        // Waits for the script only after its output is fully read, so a full stdout pipe cannot
        // hold it up.
        proc.waitFor();
      } catch (InterruptedException e) {
        // Restores the interrupt flag so callers can still see it.
        Thread.currentThread().interrupt();
      }
    }

    // The last response has no marker after it, so its attributes are flushed here.
    if (!properties.isEmpty())
      addRowToContent(properties, content);

    m_content = (String[][]) content.toArray(new String[0][]);

    Helper.writeTextFile(dmpFilename, null);

    m_metaData.setFields(m_fields);
    // Stored as "true" or "false"; readContent restores m_isCancelled from this value.
    m_metaData.setMetaValue("Cancelled", m_isCancelled + "");
    m_metaData.setMetaValue("Host", m_host);

    writeContent();

    return true;
  }

  protected
  boolean checkTextFile() {
    // A cached file is reused only when the base check passes, the stored filters match and it was
    // fetched from this same host.
    return super.checkTextFile() && isFilteredCorrectly() && isRightHost();
  }

  protected
  boolean isRightHost() {
    if (m_resultID == null) {
      DEBUG("TextFileResult::isFilteredCorrectly() m_resultID is null -> false");
      return false;
    }
    if (m_metaData == null) {
      DEBUG("TextFileResult::isFilteredCorrectly() m_metaData is null -> false");
      return false;
    }
    if (m_host == null)
      return false;

    // Null-safe: a missing Host entry compares unequal, so the file is rebuilt.
    return m_host.equals(m_metaData.getMetaValue("Host"));
  }

  protected void 
  readContent() {
    super.readContent();
    if (m_metaData != null) {
      // Anything but the exact string "true" reads as not cancelled.
      m_isCancelled = "true".equals(m_metaData.getMetaValue("Cancelled"));
    }
  }


  public
  QRResult(TableDescriptor tdesc, String host, String query, String sortField, int limit) {
    super(tdesc);
    m_limit = limit;
    m_host = host;
    objectInit();
  }

  public
  QRResult(FieldManager manager, TableParams params, String[] fields, String host, int limit) {
    super(manager, params, fields);
    m_host = host;
    m_limit = limit;
    objectInit();
  }

  public
  boolean isCancelled() {
    return m_isCancelled;
  }

  /**
   * A cancelled query counts as incomplete; otherwise the result is treated as whole.
   */
  public
  boolean isComplete() {
    return !m_isCancelled;
  }

  public
  int getLimit() {
    return m_limit;
  }

  /**
   * False here, since the row limit is passed to the find script instead of being applied to rows
   * after fetching.
   */
  public boolean isPostLimit() {
    return false;
  }

  /**
   * Cache for the RSRC value; null until getFieldValue first asks for RSRC.
   */
  private String RSRCValue = null;

  //
  // RSRC is the host paired with this system's id, computed once.
  //
  protected
  String getFieldValue(String field, String otherwise) {
    // The first call builds host + "@" + self id, e.g. host "pacs1" and id "A7" give "pacs1@A7";
    // with no config or no id it is "pacs1@". Later calls return the cached string.
    if ("RSRC".equals(field)) {
      if (RSRCValue == null) {
        DotcomConfig config = IMEnv.getDotcomConfig();
        if (config == null) {
          RSRCValue = m_host + "@";
        }
        else {
          String hostid = config.getSelfId();
          if (hostid == null)
            RSRCValue = m_host + "@";
          else
            RSRCValue = m_host + "@" + hostid;
        }
      }

      return RSRCValue;
    }
    else {
      return super.getFieldValue(field, otherwise);
    }
  }

  protected
  void filterContent() { //to filter the content line by line

    if (m_content == null || m_filters == null || m_filters.isEmpty())
      return;

    Vector<String[]> content = new Vector<String[]>();

    String value = null;
    IMFieldManager im_fm = (IMFieldManager)m_fieldManager;
    String[] rec = null;

    for (int i = 0; i < m_content.length; i++) {

      rec = m_content[i];

      if (rec == null)
        continue;

      boolean s = true; /* select this record */
      // Checking stops at the first field that fails, and only records whose fields all pass are
      // kept.
      for (int f = 0; s && f < rec.length; f++) {
        value = rec[f];

        /*
          if a field is RSRC, we replace the value by the host
          paired with this system's id from the Dotcom configuration.
        */
        if ("RSRC".equals(m_fields[f])) {
          // The stored RSRC cell is ignored; every row is matched against the same computed
          // host@id value.
          value = getFieldValue("RSRC","");
        }

        s = checkValue(im_fm, m_fields[f], value);
      }

      if (s) /* select this record */
        content.add(rec);
    }

    m_content = (String[][]) content.toArray(new String[0][]);
    // Records which filters the kept rows satisfy, so checkTextFile can compare them later.
    m_metaData.setFilters(m_filters);
  }
}
