package cases;

import mellevex.util.Helper;
import mellevex.util.IMMessage;
import mellevex.util.IMScript;

import java.util.Properties;
import java.util.Set;

/** IMMessageWrapper code that checks a repository's state and creates messages
 */
public class IMMessageWrapper extends IMScript {
    public static final String MISSING = "MISSING";
    public static final String FULL = "FULL";
    public static final String WARN = "WARN";
    public static final String REMIND = "REMIND";
    public static final String INCOMPLETE = "INCOMPLETE";

    /** Check and parses arguments.
     *  @param args arguments
     *  @param props set property values
     *  @return <code>true</code> if args are correctly parsed; <code>false</code> otherwise.
     */
    protected boolean parseArguments(String [] args, Properties props) {
        // Exactly two arguments are expected: the repository name first, then its state.
        if (2 != args.length) {
            return false;
        }

        props.setProperty("repository", args[0]);
        props.setProperty("stat", args[1]);

        return true;
    }

    /** Creates the repository state message or resets stale acknowledgements.
     *  @param props set property values
     *  @param repeat a retry count (completed retry count + 1)
     */
    protected int runCommand(Properties props, int repeat) {
        Helper.DEBUG("IMMessageWrapper", "called with " + Helper.props2String(props));
        String repository = props.getProperty("repository");
        String stat = props.getProperty("stat");
        // The message key joins state and repository, e.g. state WARN and repository "repo1" give
        // "WARN_repo1".
        String key = stat + "_" + repository;
        // check if need to delete because state changed
        if (FULL.equals(stat) || MISSING.equals(stat)) {
            IMMessage.delete(key);
            // FULL and MISSING exclude each other, so the opposite state's message for this
            // repository is dropped. Since the current key is deleted too, these states always go
            // on to create a fresh message.
            IMMessage.delete((FULL.equals(stat) ? MISSING : FULL) + "_" + repository);
        }
        // check if already have message
        if (! IMMessage.exists(key)) {
            // if not then make one
            IMMessage msg = new IMMessage();
            msg.setCreator("RepositoryHandler");
            String content = "<center>Warning<br>The repository \""
                + repository + "\" is in the \"" + stat + "\" state.</center>";
            msg.setContent(content);
            String [] userGroups = new String[2];
            userGroups[0] = "Admin";
            userGroups[1] = "Support";
            msg.setGroups(userGroups);
            msg.save(key);
            // all done, get out
            return(0);
        }
        // at this point we have a message

        // base delay after which users are notified again
        long delay = IMMessage.TIMEUNITMULTIPLIERS[2];

        // longer delay for the WARN state
        if (WARN.equals(stat)) {
            // WARN waits seven times the base delay, REMIND four times; other states use the base.
            delay *= 7L;
        }
        // longer delay for the REMIND state
        if (REMIND.equals(stat)) {
            delay *= 4L;
        }

        // convert the delay to milliseconds
        // ie; IMMessage.TIMEUNITMULTIPLIERS is in minutes
        delay *= 60 * 1000L;
        // find the time for which messages which are older should be
        // considered old
        long time = System.currentTimeMillis() - delay;
        // find old messages
        IMMessage msg = new IMMessage(key);
        for(String user : (Set<String>) msg.getNotifiedUsers()) {
            Long when = msg.whenNotified(user);
            // A user with no notification time counts as stale and has the acknowledgement
            // cleared.
            if (when == null || when < time) {
                msg.clearAcknowledge(user);
            }
        }
        // Saving once after the loop stores all cleared acknowledgements together.
        msg.save();

        // return success
        return(0);
    }
}
