/*
 * Command-line network script that pushes one study's synchronization to this device's parent.
 * parseArguments puts the -s study UID and the -f force flag into the shared Properties, and
 * runCommand reads them back. runCommand proceeds only when DotcomConfig reports a parent-DB-only
 * setup, skips orders, and hands the study to StudySynchronizer.syncQuery. getPeer applies the
 * same check to report the parent device ID.
 */
package dotcom;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.OperToolbox;
import mellevex.util.GetOpt;
import mellevex.util.IMNetScript;
import mellevex.util.Syslog;

import java.sql.SQLException;
import java.util.Properties;

public class StudySynchronizerTask extends IMNetScript {

  //Operation log
  static Syslog operLogger = new Syslog("SynchronizerTask", 0,
    IMEnv.getEnv("LOG_OPER_FACILITY"));

  //Non-operation log
  static Syslog genLogger = new Syslog("SynchronizerTask", 0,
    IMEnv.getEnv("LOG_FACILITY"));

  protected boolean parseArguments(String[] args, Properties cgi) {

    boolean ret = true;
    GetOpt opt;
    String optChar;

    try {
      // The option string "fs:" makes -f a plain flag and -s an option that takes one argument,
      // the study UID.
      opt = new GetOpt(args, "fs:");
      optChar = null;
      while (null != (optChar = opt.getNextOption())) {
        if ("s".equals(optChar)) {
          cgi.setProperty("studyUid", opt.getArgument());
        } else if ("f".equals(optChar)) {
          cgi.setProperty("isForced", "true");
        } else {
          // Any unrecognised option fails the whole parse, although the loop keeps reading the
          // remaining options.
          ret = false;
        }
      }
      if (0 != opt.getError()) ret = false;
    } catch (Throwable ex) {
      ret = false;
    }

    return ret;
  }

  protected int runCommand(Properties cgi, int count) {

    String studyUid, parentDev;
    boolean isForced;

    try {
      if (! DotcomConfig.isParentDbOnly()){
        genLogger.syslog(3, "StudySynchronizeTask : " +
          "Parent is not a consolidation worklist server.");
        // Return codes: -1 for the wrong configuration, 0 for success or a skipped order, and 1
        // for a missing parent or a caught failure.
        return -1;
      }

      studyUid = cgi.getProperty("studyUid");
      // The missing-property default is "false", so the force flag is true only when -f was given.
      isForced = "true".equals(cgi.getProperty("isForced", "false"));
      parentDev = IMEnv.getDotcomConfig().getSelfDevice().getParent();
      genLogger.syslog(7, "StudySynchronizeTask:: start " +
        "synchronizing " + studyUid + " to " + parentDev + " isForced: " +
        isForced + " [" + this + "]");

      /* orders are not synchronized
       */
      if(OperToolbox.isOrder(studyUid)){
           genLogger.syslog(7, "StudySynchronizeTask:: " +
           studyUid + " is an order. No sync!");
           return 0;
      }


      /* no parent device known
       */
      if (parentDev == null){
        genLogger.syslog(3, "StudySynchronizeTask:: " +
          "Parent ID could not be determined");
        return 1;
      }


      StudySynchronizer.syncQuery(parentDev, studyUid, isForced);
      genLogger.syslog(7, "StudySynchronizeTask:: " +
        "synchronizing " + studyUid + " to " + parentDev + " finished [" +
        this + "]");
      return 0;

    } catch (SQLException ex) {
      genLogger.syslog(3, "StudySynchronizeTask:: " +
        ex.toString());
    } catch (IMException ex) {
      genLogger.syslog(3, "StudySynchronizeTask:: " +
        ex.toString());
    }
    // Reached only after a caught SQLException or IMException; other exceptions are not caught
    // here.
    return 1;
  }

  /** Get the ID of the peer server.
   */
  protected String getPeer(Properties cgi) {
    try {
      if (! DotcomConfig.isParentDbOnly()){
        genLogger.syslog(3, "StudySynchronizeTask::" +
          "getPeer(): Parent is not a consolidation worklist server.");
        return null;
      }
      return IMEnv.getDotcomConfig().getSelfDevice().getParent();
    } catch (IMException ex) {
      genLogger.syslog(3, "StudySynchronizeTask::" +
        "getPeer(): " + ex.toString());
    }
    return null;
  }

}
