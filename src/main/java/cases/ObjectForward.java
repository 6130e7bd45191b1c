package cases;

import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMNetScript;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

/** ObjectForward Case.
 *  Forwards a DICOM object file of a study to another host.
 */
public class ObjectForward extends IMNetScript {
    static Syslog operLogger = new Syslog("ObjectForward", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
    static Syslog genLogger = new Syslog("ObjectForward", 0, IMEnv.getEnv("LOG_FACILITY"));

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
            GetOpt getopt = new GetOpt(args, "s:o:H:u:i:m:C:t:r:");
            String opt = null;
            while (null != (opt = getopt.getNextOption())) {
                if ("s".equals(opt)) {
                    // study instance UID
                    props.setProperty("study", getopt.getArgument());
                } else if ("o".equals(opt)) {
                    // object file name (relative to study instance UID)
                    props.setProperty("file", getopt.getArgument());
                } else if ("H".equals(opt)) {
                    // host to forward object file to
                    props.setProperty("hostid", getopt.getArgument());
                } else if ("r".equals(opt)) {
                    // PbR file
                    props.setProperty("pbrFile", getopt.getArgument());
                } else if ("u".equals(opt)) {
                    // user name
                    props.setProperty("user", getopt.getArgument());
                } else if ("i".equals(opt)) {
                    // DrWatson ID
                    props.setProperty("drWatsonId", getopt.getArgument());
                } else if ("m".equals(opt)) {
                    // DrWatson message
                    props.setProperty("drWatsonMessage", getopt.getArgument());
                } else if ("C".equals(opt)) {
                    // request a CommitmentSender if peer is responsible for commitment (optional)
                    props.setProperty("commitHost", getopt.getArgument());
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

    /** Returns the peer (hostid).
     *  @param props set property values
     */
    protected String getPeer(Properties props) {
        return props.getProperty("hostid");
    }


    /** Forwards the object file and returns the return code of the spawned process.
     *  @param props set property values
     *  @param repeat a retry count (completed retry count + 1)
     */
    protected int runCommand(Properties props, int repeat) {
        String study = props.getProperty("study");
        String file = props.getProperty("file");
        String hostid = props.getProperty("hostid");
        String pbrFile = props.getProperty("pbrFile");
        String user = props.getProperty("user");
        String commitHostId = props.getProperty("commitHost");

        if (null == study || null == file || null == hostid) {
            genLogger.syslog(3, "Missing arguments: [" + study + "/" + file + "/" + hostid + "]");
            return -3;
        }

        int retVal = 0;

        genLogger.syslog(7, "Object Forward " + study + " " + file + " " + hostid);

        if (StudyToolbox.isStudyObsolete(study)) {
            genLogger.syslog(3, "The study " + study + " is nuked/obsoleted");
            return 0;
        }

        DotcomDevice selfDevice = null;

        // Check self device exists
        try {
            selfDevice = IMEnv.getDotcomConfig().getSelfDevice();
        } catch (IMException ime) {
            retVal = 1;
            genLogger.syslog(3, "Dotcom Configuration contains no information on current device");
            return retVal;
        }

        // Check if object file exists
        String archive_dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
        String fname = archive_dir + "/" + file;

        File fp = new File(fname);

        if (!fp.exists()) {
            createLogEntry(study, file, hostid, user, "The dicom file does not exist");
            retVal = -1;
            return retVal;
        }

        // Get study state information
        StoreState ss = new StoreState(study);
        String ss_next = null;
        try {
            ss.load();

            ss_next = ss.getNextToStudyTop(selfDevice);

            // Study is "staged" on the device that needs to be forwarded to

            if (selfDevice.isChild(hostid) || selfDevice.isParent(hostid)) {
                boolean is_staged = false;
                String [] knownDotcomDevices = ss.getDotcomDevices();
                if (null != knownDotcomDevices) {
                    for (int i = 0; i < knownDotcomDevices.length; i++) {
                        if (hostid.equals(knownDotcomDevices[i])) {
                            is_staged = true;
                            break;
                        }
                    }
                }

                if (! is_staged) {
                    Vector<String> staged_params = new Vector<String>();
                    staged_params.add("--setstaged");
                    staged_params.add(hostid);

                    ss.setMode(1);
                    ss.modify(staged_params);

                    if (!hostid.equals(ss_next)) {
                        ReferenceCounter.createReference("STUDYDIR", study, "child_"+hostid);
                    }
                }
            }

            // Commit reference when forwarding to the next device towards the study top

            if (hostid.equals(ss_next)) {
                ReferenceCounter.addReference("OBJECTFILE", study + "/" + file, "commit_"+hostid);
            }
        } catch (IMException ime) {
            genLogger.syslog(3, "IMException caught when loading storestate.rec file for " + study);
            retVal = 1;
            return retVal;
        }

        // Forward DICOM and possible PbR objects

        int args_num = 7;

        if (null != pbrFile) {
            args_num += 2;
        }
        if (null != user) {
            args_num += 2;
        }

        String[] args_array = new String[args_num];
        int i = 0;
        args_array[i++] = IMEnv.getEnv("CASES_HOME") + "/objforward.sh";
        args_array[i++] = "-s";
        args_array[i++] = study;
        args_array[i++] = "-o";
        args_array[i++] = file;
        args_array[i++] = "-H";
        args_array[i++] = hostid;

        if (null != pbrFile) {
            args_array[i++] = "-r";
            args_array[i++] = pbrFile;
        }

        if (null != user) {
            args_array[i++] = "-u";
            args_array[i++] = user;
        }

        retVal = Helper.runCommandEx(args_array, new String[] { "HOME=" + IMEnv.getEnv("HOME") }).getExitCode();
        if (retVal > 124) {
            retVal = -1;
        }

        if (retVal == 0) {
            // Start a CommitmentSender process
            // if commitHostId argument is specified and one of the following requirements are met:
            // - hostId is the same as the nextToStudyTop
            // - The archive is external and hostId is the external device
            if (null != commitHostId) {
                boolean requiresCommitment = false;
                if (hostid.equals(ss_next)) {
                    requiresCommitment = true;
                } else {
                    if ("external".equals(IMEnv.getConfigProperty(IMEnv.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive"))) {
                        requiresCommitment = hostid.equals(IMEnv.getConfigProperty(IMEnv.getEnv("ARCHIVE_VAR") + "/archive.cfg", "ExternalStore"));
                    }
                }

                if (requiresCommitment) {
                    String prg = IMEnv.getEnv("CASES_HOME");
                    int idx = prg.lastIndexOf('/');
                    if (-1 != idx) {
                        prg = prg.substring(idx + 1);
                    }
                    String options = "-f -s \"" + study + "\" -o \"" + file + "\" -H \"" + commitHostId + "\"";
                    Helper.startTask(prg + ".CommitmentSender " + options, "0229", "class", IMEnv.getEnv("TASKD_CPU_QUEUE"));
                }
            }

            // Everything is fine -> Log Entry
            createLogEntry(study, file, hostid, user, null);
        } else {
            // Forwarding failed: release the commit reference again
            if (hostid.equals(ss_next)) {
                ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "commit_"+hostid);
            }
        }

        return retVal;
    }

    /** Creates a log entry (oper).
     *  (called by runCommand)
     */
    void createLogEntry(String study, String file, String hostid, String user, String message) {
        Properties data = StudyToolbox.getStudyDataForLogs(study);
        if (null == user) {
            user = "[unknown]";
        }
        String pname = data.getProperty("PNAME", "-");
        String mod = data.getProperty("MODALITY", "-");
        if (message != null) {
            // workaround: replace spaces by '_'
            operLogger.syslog(3, "ERROR OBJECT fwd " +
                user + " " + file + " " + study +
                " " + pname + " " + mod + " " + hostid + " - - - - - - " +
                message.replace(' ', '_'));
        } else {
            operLogger.syslog(6, "INFO OBJECT fwd " +
                user + " " + file + " " + study +
                " " + pname + " " + mod + " " + hostid + " - - - - - - " + '-');
        }
    }



    /** Cleans up.
     *  Called in case of fatal error only.
     *  Removes the references held for forwarding.
     *  @param props set property values
     */
    protected void cleanup(Properties props) {
        String study = props.getProperty("study");
        String file = props.getProperty("file");
        String hostid = props.getProperty("hostid");
        String pbrFile = props.getProperty("pbrFile");

        if (null == study || null == file || null == hostid) {
            return;
        }

        ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "forward_"+hostid);

        if (null != pbrFile) {
            ReferenceCounter.removeReference("OBJECTFILE", study + "/" + pbrFile, "fwd_"+ file + "_" + hostid);
        }

        if ("external".equals(IMEnv.getConfigProperty(IMEnv.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive"))) {
            if (hostid.equals(IMEnv.getConfigProperty(IMEnv.getEnv("ARCHIVE_VAR") + "/archive.cfg", "ExternalStore"))) {
                ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "commit_dev_"+hostid);
            }
        }
    }

    /** Returns a message
     *  that describes action performed by runCommand().
     *  @param props set property values
     */
    protected String toPrintString(Properties props) {
        String study = props.getProperty("study");
        String file = props.getProperty("file");
        String hostid = props.getProperty("hostid");
        String pbrFile = props.getProperty("pbrFile");
        String user = props.getProperty("user");

        StringBuffer buf = new StringBuffer("Forward DICOM file " + study + "/" + file + " to " + hostid + " [user: " + user + "]");
        if (null != pbrFile) {
            buf.append(" [PbR: " + pbrFile + "]");
        }
        return buf.toString();
    }

    /** Returns a <code>DrWatson</code>.
     *  Used by the DrWatson application.
     *  @param props set property values
     *  @param repeat a retry count (completed retry count + 1)
     *  @param retVal the return code of spawned process
     */
    protected DrWatson getWatsonMessage(Properties props, int repeat, int retVal) {
        String study = props.getProperty("study");

        String hostid = props.getProperty("hostid");
        String id = props.getProperty("drWatsonId", "fwd." + hostid + "." + study);
        String desc = props.getProperty("drWatsonMessage", "Forwarding " + study + " to " + hostid);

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
        ObjectForward objForw = new ObjectForward();
        int ret = objForw.run(args, 0);
        System.out.println("Return: "+ret);
    }
}
