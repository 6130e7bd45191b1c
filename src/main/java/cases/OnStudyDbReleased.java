package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.imsession.IMEnv;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.IMScript;
import mellevex.util.ReferenceCounter;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

public class OnStudyDbReleased extends IMScript {

      static Syslog operLogger = new 
        Syslog("onstudydbreleased",
               0, 
               IMEnv.getEnv("LOG_OPER_FACILITY"));
    static Syslog genLogger = new 
        Syslog("onstudydbreleased",
               0, 
               IMEnv.getEnv("LOG_FACILITY"));

    /**
     *
     * Parse the command line arguments. The valid arguments are: 
     * <LI> -e <B>event</B> specifies the event name to handle. This is a mandatory argument.
     * <LI> -t <B>type</B> specifies the type of object to handle. This is a mandatory argument.
     * <LI> -i <B>study</B> specifies the study uid to be released. This is a mandatory argument.
     * @param args   Array of arguments from the command line.
     * @param props  Properties to store the arguments and its values.
     * @return Indicate whether the parsing was successful.
     */
    protected boolean parseArguments(String [] args, Properties props) {
        if (null == args)
            return false;

        boolean ok = true;
        try {
            GetOpt getopt = new GetOpt(args, "e:t:i:");
            String opt = null;
            while (null != (opt = getopt.getNextOption())) {
                if ("e".equals(opt)) {         // specifies the event name to handle.
                    props.setProperty("event", getopt.getArgument());    
                } else if ("t".equals(opt)) {   // specifies the type of object to handle
                    props.setProperty("type", getopt.getArgument());
                } else if ("i".equals(opt)) {   // specifies the study uid
                    props.setProperty("study", getopt.getArgument());
                } else if (0 != getopt.getError()) {
                    ok = false;
                }
            }
        } catch (Throwable t) {
                ok = false;
        }
        return ok;
    }
    /**
     * Main method to remove a list of object files of a study from the
     * studydb.
     *
     * This method is called by the case wrapper. The method searches for 
     * all the object file names related to the study, removes their
     * database references and deletes the object and report rows of the
     * study. Finally, unless the study has the order flag set, the study
     * is submitted for synchronization when only the parent holds the
     * database.
     *
     * @param props Properties for table, event and study UID.
     * @param runNumber <code>int</code> value no significance to the method.
     * @return An <code>int</code> value indicating errors.
     */
    protected int runCommand(Properties props, int runNumber) {
        int errorCode = 0;
        try {
            String event = props.getProperty("event");
            String type = props.getProperty("type");
            String study = props.getProperty("study");
            if (null == event || null == type || null == study) {
                throw new OnStudyDbReleasedException(-3, genLogger,
                                                 "Missing arguments: ["
                                                 + event + "/"
                                                 + type + "/"
                                                 + study + "]");
            }
            if (!"STUDYDB".equals(type)) {
                throw new OnStudyDbReleasedException(-3, genLogger, 
                                                 "Invalid argument: ["
                                                 + type + "]");
            }
            if (!"RELEASED".equals(event)) {
                throw new OnStudyDbReleasedException(-3, genLogger, 
                                                 "Invalid argument: ["
                                                 + event + "]");
            }
            //Get all the object file names based on studyuid result.
            PreparedStatement objectStmt =
                IMEnv.getDB().prepareStatement("select FNAME from "
                                               + IMEnv.getEnv("OBJECTTBL")
                                               + " where STYIUID=?");
            objectStmt.setString(1, study);
            ResultSet objectrs = objectStmt.executeQuery();

            //decrement reference counts using the object names.
            while (objectrs.next()) {
                ReferenceCounter.removeReference("OBJECTFILE", 
                                                 study + "/" 
                                                 + objectrs.getString(1), 
                                                 "database");
            }

            //remove the object properties for the study.
            PreparedStatement objectDelete = IMEnv.getDB()
                .prepareStatement("delete from "
                                  + IMEnv.getEnv("OBJECTTBL")
                                  + " where STYIUID=?");
            objectDelete.setString(1, study);
            objectDelete.executeUpdate();
            //remove the report properties for the study.
            PreparedStatement reportDelete = IMEnv.getDB()
                .prepareStatement("delete from "
                                  + IMEnv.getEnv("REPORTTBL")
                                  + " where STYIUID=?");
            reportDelete.setString(1, study);
            reportDelete.executeUpdate();

            //Submit the study for synchronization unless the order flag
            //is set; only done when the parent holds the database.
            if (!StudyRemover.getOrderFlag(study)
                && DotcomConfig.isParentDbOnly()) {
                StudySynchronizer.startTask(study, false);
            }
        } catch(OnStudyDbReleasedException pe) {
            errorCode = pe.getErrorCode();
        } catch (Throwable t) {
            genLogger.syslog(3, 
                             "Unknown Exception: " + t.toString());
            errorCode = 1;
        }
        return errorCode;
    }

    /**
     * Return DrWatson for case.
     *
     * DrWatson logs an error on every tenth retry of a failed execution.
     * @param props the event properties containing the dicom attributes.
     * @param runNumber the number of times the dicom script has run. 
     * @param errorCode the return code of the run.
     * @return a <code>DrWatson</code> Object.
     */
    protected DrWatson getWatsonMessage(Properties props, int runNumber, int errorCode) {
        if (errorCode > 0 && runNumber % 10 == 0) {
            String message = "Releasing study:"
                + props.getProperty("study");
            return new DrWatson("OnStudyDbReleased failed.", 1, 0,
                                "ERROR: " + message + " [Retry #" + runNumber + "]");
        }
        return null;
    }
}
