/*
 * Queues study retrievals by writing a quoted shell command to a temporary script and moving it
 * into a task queue directory, and lists the hosts that offer the query/retrieve service.
 * retrieveStudies expands newline-separated study lists and calls retrieveStudy once per
 * destination and study pair. getcurrentQRHost uses getQRHosts to fill in the request's host when
 * exactly one is configured.
 */
package mellevex.jsputil;

import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * static methods related to Query/Retrieve functionality
 */
public class QRToolbox {
  public static void retrieveStudy(String studyuid, String destHost,
                                    String srcHost, String destEmail, String userName)
    throws IMGeneralException {
    // Each check raises the same error type, carrying the user's email and a "Retrieve error"
    // title; only srcHost is also rejected when it is an empty string.
    if(null==destHost) throw new IMGeneralException("No destination host selected.", destEmail, "Retrieve error", null);
    if(null==srcHost || "".equals(srcHost)) throw new IMGeneralException("No image server selected.", destEmail, "Retrieve error", null);
    if(null==studyuid) throw new IMGeneralException("No study selected.", destEmail, "Retrieve error", null);
    try {
      // Every argument goes through shellQuote, so spaces or shell metacharacters in a UID or host
      // name stay one literal word; the -u option is appended only when a user name is given.
      String command = (IMEnv.getEnv("QR_HOME")+"/retrieve.sh -h "+shellQuote(srcHost)+" -d "+shellQuote(destHost)+" -s "+shellQuote(studyuid));
      if(userName != null) {
        command += " -u "+shellQuote(userName);
      }
      long tm = System.currentTimeMillis();

      // The name joins the current time and a counter value between a fixed prefix and a .sh
      // suffix.
      String fileName = "0210."+Helper.longToDateTime(tm)+"."+Helper.getCounter()+".sh";

      // The script is written under TMP first and then renamed into the queue directory, so the
      // queue only ever sees a complete file; a false result from renameTo is treated as failure.
      Helper.writeTextFile(IMEnv.getEnv("TMP")+"/"+fileName, command);

      if(!(new File(IMEnv.getEnv("TMP")+"/"+fileName)).renameTo( (new File(IMEnv.getEnv("TASKD_NET_QUEUE")+"/"+fileName)) ))
        throw new IMGeneralException("An error occured when retrieve started.", destEmail, "Retrieve error", null);
    }
    catch(Throwable t) {
      // This catch also catches the exception thrown just above, so every failure reaches the
      // caller as the same generic message.
      throw new IMGeneralException("An error occured when retrieve started.", destEmail, "Retrieve error", null);
    }
  }

  /** Quotes a value so the shell treats it as one literal word. */
  private static String shellQuote(String value) {
    // Each embedded quote closes the quoted run, adds an escaped quote and reopens it: O'Brien
    // becomes 'O'\''Brien'. A null value throws NullPointerException.
    return "'" + value.replace("'", "'\\''") + "'";
  }

  public static void retrieveStudies(String[] studyuid, String[] destHosts,
                                    String srcHost, String destEmail, String userName)
    throws IMGeneralException {
    if(null==destHosts || 0==destHosts.length) throw new IMGeneralException("No destination host selected.", destEmail, "Retrieve error", null);
    if(null==srcHost || "".equals(srcHost)) throw new IMGeneralException("No image server selected.", destEmail, "Retrieve error", null);
    int stCounter = 0;
    // A null array or null element throws inside this loop and is counted as zero studies, so it
    // ends in the "No studies selected" error.
    try {
      for (int i=0; i<studyuid.length; i++)
         stCounter += new StringTokenizer(studyuid[i], "\n").countTokens();
    } catch(Throwable t) {
      stCounter = 0;
    }
    if (0==stCounter) throw new IMGeneralException("No studies selected.", destEmail, "Retrieve error", null);

    // A second pass fills an array sized by the first count: {"a\nb", "c"} gives 3 tokens and sst
    // = [a, b, c]. Blank lines yield no token, because StringTokenizer merges adjacent delimiters.
    String[] sst = new String[stCounter];
    int sti = 0;
    for (int i=0; i<studyuid.length; i++) {
      StringTokenizer knownST = new StringTokenizer(studyuid[i], "\n");
      while(knownST.hasMoreTokens()) {
        sst[sti++] = knownST.nextToken();
      }
    }

    // With 2 destinations and 3 studies, 6 scripts are queued; the first failure stops the loop,
    // and scripts already queued stay queued.
    for (int i=0; i<destHosts.length; i++)
      for (int j=0; j<sst.length; j++)
        retrieveStudy(sst[j], destHosts[i], srcHost, destEmail, userName);
  }

  public static int getLimit(String devID) {
    return (new DeviceConfig(devID)).getQueryRetrieveLimit();
  }

  public static List<String> getQRHosts() {
    List<String> res = new ArrayList<>();
    // Joins the target and device-service tables and keeps device IDs offering service QR_P; on
    // SQLException the error is logged and whatever rows were read so far, possibly none, are
    // returned.
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
          "select ID "+
          " from "+IMEnv.getEnv("TARGETTBL")+", "+IMEnv.getEnv("DEVSERVTBL")+
          " where ID=DEVICE AND SERVICE='QR_P'"
        );
        ResultSet rs = ps.executeQuery()) {
        while(rs.next()) {
            res.add(rs.getString("ID"));
        }
    }
    catch (SQLException e) {
        Helper.DEBUG("QRToolbox.getQRHosts", "SQL error: " + e.getMessage());
    }
    return res;
  }

  public static String getcurrentQRHost(IMRequest ir) {
      List<String> qrHosts = QRToolbox.getQRHosts();
      String currentQRHost = ir.getVal("qrHost");
      // Only when the request has no qrHost and exactly one host exists is that host chosen and
      // stored back on the request, so later reads see it; otherwise the request value is returned
      // as is, possibly null or empty.
      if ((currentQRHost == null || currentQRHost.length() == 0) && qrHosts.size() == 1) {
          currentQRHost = qrHosts.get(0);
          ir.setProperty("qrHost", currentQRHost);
      }
      return currentQRHost;
  }
 
}
