package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnv;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.IMScript;
import mellevex.util.Syslog;

import java.util.Properties;

/** ObsoleteStudy Case to set a study to the obsolete state
 */
public class ObsoleteStudy extends IMScript {
    static Syslog genLogger = new Syslog("ObsoleteStudy", 0, IMEnv.getEnv("LOG_FACILITY"));

    /** Check and parses arguments.
     *  @param args arguments
     *  @param props set property values
     *  @return <code>true</code> if args are correctly parsed; <code>false</code> otherwise.
     */
    protected boolean parseArguments(String [] args, Properties props) {
        if (null == args)
            return false;

        boolean ok = true;
        try {
            GetOpt getopt = new GetOpt(args, "H:s:u:");
            String opt = null;
            while (null != (opt = getopt.getNextOption())) {
                if ("s".equals(opt)) {
                    // study instance UID
                    props.setProperty("study", getopt.getArgument());
                } else if ("H".equals(opt)) {
                    // host that should not be informed (optional)
                    props.setProperty("exceptHost", getopt.getArgument());
                } else if ("u".equals(opt)) {
                    // user name
                    props.setProperty("user", getopt.getArgument());
                } else {
                    // must not happen
                    ok = false;
                }
            }
            if (0 != getopt.getError()) {
                ok = false;
            }
        } catch (Throwable t) {
            ok = false;
        }
        return ok;
    }


    /** Sets the study obsolete and returns the result code.
     *  @param props set property values
     *  @param repeat a retry count (completed retry count + 1)
     */
    protected int runCommand(Properties props, int repeat) {
        String study = props.getProperty("study");
        String exceptHost = props.getProperty("exceptHost");
        String user = props.getProperty("user");
        int retVal = 0;

        if (null == study) {
            genLogger.syslog(3, "Missing argument: Study Instance UID");
            retVal = -3;
        } else {
            boolean obsoleted = StudyRemover.obsoleteStudy(study, exceptHost, user);
            if (obsoleted) {
                retVal = 0;
            } else {
                retVal = 1;
            }
        }

        return retVal;
    }

    /** Returns a message that describes action performed in runCommand().
     *  @param props set values
     */
    protected String toPrintString(Properties props) {
        String study = props.getProperty("study", "UNKNOWN_STUDY");
        String exceptHost = props.getProperty("exceptHost", "");
        if (! "".equals(exceptHost)) {
            exceptHost = " [Setting study obsolete request received from: " + exceptHost + "]";
        }
        return "Setting study " + study + " obsolete" + exceptHost;
    }

    /** Returns a <code>DrWatson</code>.
     *  Used by the DrWatson application.
     *  @param props set property values
     *  @param repeat a retry count (completed retry count + 1)
     *  @param retVal the return code of spawned process
     */
    protected DrWatson getWatsonMessage(Properties props, int repeat, int retVal) {
        String study = props.getProperty("study", "UNKNOWN_STUDY");
        String id = "obs." + study;
        String desc = "Setting study " + study + " obsolete";

        if (retVal == -1) {
            // Just post a failure message
            return new DrWatson(id + ".failed", 1, 0, "FAILED: " + desc);
        } else if (retVal > 0 && repeat % 10 == 0) {
            return new DrWatson(id + "." + repeat, 1, 0, "ERROR: " + desc + " [Retry #" + repeat + "]");
        }
        return null;
    }

    /** Main.
     *  May be used for testing.
     */
    public static void main(String [] args) {
        ObsoleteStudy obso = new ObsoleteStudy();
        int ret = obso.run(args, 0);
        System.out.println("Return: "+ret);
    }
}
