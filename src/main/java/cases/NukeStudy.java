package cases;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnv;
import mellevex.util.GetOpt;
import mellevex.util.IMScript;
import mellevex.util.Syslog;

import java.util.Properties;

/** NukeStudy code that calls StudyRemover.nukeStudy.
 */
public class NukeStudy extends IMScript {
    static Syslog genLogger = new Syslog("NukeStudy", 0, IMEnv.getEnv("LOG_FACILITY"));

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


    /** Nukes the study and returns the result code.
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
            boolean nuked = StudyRemover.nukeStudy(study, exceptHost, user);
            if (nuked) {
                retVal = 0;
            } else {
                retVal = 1;
            }
        }

        return retVal;
    }

    /** Main.
     *  May be used for testing.
     */
    public static void main(String [] args) {
        NukeStudy nuke = new NukeStudy();
        int ret = nuke.run(args, 0);
        System.out.println("Return: "+ret);
    }
}
