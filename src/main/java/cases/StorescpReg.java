/*
 * Pre-registers one received object for a study: parseArguments turns the command line into a
 * Properties object, and runCommand reads it back to look up the sending device, record ownership
 * and process mode in the study's StoreState, and move the file from the temporary area into the
 * study directory. A copy identical to the stored one, or a PbR./PbD. object whose stored copy
 * carries not-older timestamps, is dropped after a commitment is sent instead of being copied.
 * After a move it starts commitment, dcreg, autoretrieve and autoforward work, mostly as task
 * queue entries whose class names are prefixed with the last component of CASES_HOME. Reference
 * counts on the object file and the study directory are added on the first attempt and removed in
 * cleanup, and flag files in TMP can stop the work at three points before anything is copied.
 * runCommand returns 0 for done or dropped, 1 for a failed step and 125 for a missing environment,
 * parameter or file.
 */
package cases;

import mellevex.dicom.DicomParser;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMScript;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * This module is for pre-registering objects. The received object is moved into the study directory
 * (objects with identical content, and PbR./PbD. objects for which a not-older copy exists, are dropped),
 * the store state of the study is updated and the dcreg, commitment and autoforward tasks are started.
 *
 * Options
 *
 *   -s <uid>: Study Instance UID (Mandatory)
 *   -f <file>: file name (Mandatory)
 *   -i <adr>: sender host/IP (Optional)
 *   -a <aetitle>: sender AE Title
 *   -r: Reindex with autoforward, put to archive, etc
 *   -e: Simple reindex without any extra actions
 *   -d: Directly call the dcreg module, else add command to taskqueue
 *   -c: Double check that the copy in the study directory is identical to the received file
 *   -n: Don't cleanup reference counter
 *   -l: Old command line options (temporary file name without study prefix)
 */

public class StorescpReg extends IMScript {

    // Options
    private static final String TRUE = "true";
    /**
     * Keys under which parseArguments stores the options in the Properties object that runCommand,
     * cleanup and toPrintString read back.
     */
    private static final String STUDY = "study";
    private static final String FILE = "file";
    private static final String SENDERADDR = "senderAddr";
    private static final String SENDERAE = "senderAE";
    /**
     * Not an option of its own: the full path of the received file under IMAGE_TMP, derived at the
     * end of parseArguments.
     */
    private static final String TEMPFILENAME = "tempFileName";
    private static final String ISDIRECT = "isDirect";
    private static final String DOUBLECHECK = "doublecheck";
    private static final String DONTCLEANUP = "dontcleanup";
    /**
     * Set by -l; it changes only how TEMPFILENAME is built.
     */
    private static final String ISLEGACYOPT = "legacyoptions";
    /**
     * Always present after parseArguments, holding one of NONE, FULL or DATABASE.
     */
    private static final String REINDEX = "reindex";

    // Values
    private static final String NONE = "NONE";
    /**
     * NONE is the default, a fresh receive. FULL comes from -r and DATABASE from -e; both write
     * the same key, so whichever of the two appears last on the command line wins.
     */
    private static final String FULL = "FULL";
    private static final String DATABASE = "DATABASE";

    // Logging
    private static Syslog GENLOGGER = new Syslog("StorescpReg", 0, IMEnv.getEnv("LOG_FACILITY"));

    // Prefix for the class names of started tasks
    private static final String CASES;
    static {
        // The value of CASES_HOME is cut down to its last path component, so a value such as
        // /opt/app/cases gives "cases", which the task starters join to class names as in
        // "cases.Dcreg".
        String command = IMEnv.getEnv("CASES_HOME");
        // Keep only the last path component
        int p = command.lastIndexOf('/');
        // Without a slash the whole value is kept as the prefix.
        if (p != -1) command = command.substring(p + 1);

        CASES = command;
    }

    /**
     * runCommand copies this flag once per call into a local; it gates the debug output and the
     * extra ss.load() calls made only for logging.
     */
    private static Boolean SHOULDDEBUG = true;

    //------------------------------------------------------------------------------------------------
    /**
     * Here we define the specific parameters for this command
     */
    protected boolean parseArguments(String[] argv, Properties properties) {

        // A null argv fails before the properties are touched, so no TEMPFILENAME is derived.
        if (null == argv) {
            Helper.DEBUG("StorescpReg.parseArguments", "argv is null");
            return false;
        }

        // Any unknown option, parser error or exception below sets this to false, but parsing of
        // the other options carries on.
        boolean result = true;
        GetOpt opt = null;
        String file = null;
        String study = null;
        // Defaulting REINDEX to NONE means a command line without -r or -e is a fresh receive,
        // which startDcreg, runCommand and cleanup all test for.
        properties.setProperty(REINDEX, NONE);

        try {
            // Letters followed by ':' take an argument (f, s, i, a); the other letters are plain
            // flags stored as "true".
            opt = new GetOpt(argv, "nlerdcf:s:i:a:");
            String c = null;
            // getNextOption returns null once all options are consumed.
            while (null != (c = opt.getNextOption())) {
                if ("s".equals(c)) {
                    study = opt.getArgument();
                    properties.setProperty(STUDY, study);
                }
                else if ("f".equals(c)) {
                    file = opt.getArgument();
                    properties.setProperty(FILE, file);
                }
                else if ("i".equals(c)) {
                    properties.setProperty(SENDERADDR, opt.getArgument());
                }
                else if ("a".equals(c)) {
                    properties.setProperty(SENDERAE, opt.getArgument());
                }
                else if ("r".equals(c)) {
                    properties.setProperty(REINDEX, FULL);
                }
                else if ("e".equals(c)) {
                    properties.setProperty(REINDEX, DATABASE);
                }
                else if ("d".equals(c)) {
                    properties.setProperty(ISDIRECT, TRUE);
                }
                else if ("c".equals(c)) {
                    properties.setProperty(DOUBLECHECK, TRUE);
                }
                else if ("n".equals(c)) {
                    properties.setProperty(DONTCLEANUP, TRUE);
                }
                else if ("l".equals(c)) {
                    properties.setProperty(ISLEGACYOPT, TRUE);
                }
                else {
                    // An option letter not handled here marks the call as failed.
                    result = false;
                }
            }
            // A nonzero error count reported by GetOpt also fails the parse.
            if (0 != opt.getError())
                result = false;
        }
        catch (Throwable t) {
            // Any exception thrown by GetOpt is turned into a failed parse rather than escaping.
            result = false;
        }

        // With -l the file name is used as is, otherwise the study UID and an underscore are
        // prefixed: -s 1.2.3 -f CT.5 gives IMAGE_TMP/1.2.3_CT.5. The path is built even when -s or
        // -f is missing; runCommand rejects a missing study or file before using it.
        if (TRUE.equals(properties.getProperty(ISLEGACYOPT)))
            properties.setProperty(TEMPFILENAME, IMEnv.getEnv("IMAGE_TMP") + "/" + file);
        else
            properties.setProperty(TEMPFILENAME, IMEnv.getEnv("IMAGE_TMP") + "/" + study + "_" + file);

        // True only if every option was recognised and GetOpt reported no error.
        return result;
    }


    //------------------------------------------------------------------------------------------------
    /**
     * Provide the same ownership for similar objects. If the sending device is not yet staged it is added
     * to the staged devices, then a task is started that passes its ownership on. If the sending device is
     * already the owner device nothing is done.
     *
     * @param study: The study
     * @param ss_ownerDevice: Device that sent the new similar object
     * @param objectType: Device type, only "C" and "P" are handled
     * @param newObjectIsCommited: If true, nothing is done for a device that is already staged
     * @param owner: Add a child reference to the study dir when the device gets staged
     * @return 0(zero) for "successful"
     */
    private int fixSimilarOwnership(String study, String ss_ownerDevice, String objectType, boolean newObjectIsCommited, boolean owner,
                                    StoreState ss) throws IMException {
        // Level 7 is the most detailed log level used in this class; every call is logged before
        // any check.
        GENLOGGER.syslog(7, "fixSimilarOwnership " + study + " " + ss_ownerDevice + " " + objectType);

        // No sending device was resolved, so there is no ownership to pass on.
        if (!isValSet(ss_ownerDevice)) return 0; // Nothing found

        // Only devices of type C or P take part; any other type returns at once.
        if (!(objectType.equals("P") || objectType.equals("C"))) return 0;

        // Device is already the owner
        if (ss_ownerDevice.equals(ss.getAttribute("OwnerDevice"))) return 0;

        // Device is staged
        boolean isStaged = ss.getStagedDevices().contains(ss_ownerDevice);
        // A staged device is left alone when the new object is committed; when it is not, the
        // staging step is skipped but the pass-ownership task is still started.
        if ((isStaged) && (newObjectIsCommited)) return 0;

        // Staging a device is a StoreState change in mode 1, the mode runCommand also uses for its
        // later changes after the first modify in mode 0.
        if (!isStaged) {
            GENLOGGER.syslog(6, "fixSimilarOwnership adds " + ss_ownerDevice + " to Staged [" + study + "]");
            Vector<String> arguments = new Vector<String>();
            arguments.add("--setstaged");
            arguments.add(ss_ownerDevice);
            ss.setMode(1);
            ss.modify(arguments);

            // The child reference on the study directory is added only when the caller passes true
            // for owner, and only at the moment the device becomes staged.
            if (owner) ReferenceCounter.addReference("STUDYDIR", study, "child_" + ss_ownerDevice);
        }

        GENLOGGER.syslog(6, "fixSimilarOwnership removes ownership from "
                                       + ss_ownerDevice + " for " + study);
        // The study UID and device are quoted so the shell script receives each as a single
        // argument.
        String command = (IMEnv.getEnv("CASES_HOME") + "/" + "setstudyprp.sh -s \"" + study + "\" -o passownership -H \""
                          + ss_ownerDevice + "\"");
        // Started as a shell task on the network queue rather than run here, so this method does
        // not wait for the ownership change.
        Helper.startTask(command, "0192", IMEnv.getEnv("TASKD_NET_QUEUE"));

        // Always 0; failures of the StoreState change surface as IMException to the caller.
        return 0;
    }

    //------------------------------------------------------------------------------------------------
    /**
     * Check if object is nuked
     *
     */
    private boolean isNuked(String study, String file, String tempFileName) throws IOException {

        // Both the moveto and the nuked flag files live directly in TMP and are named after the
        // study UID.
        String tmpDir = IMEnv.getEnv("TMP");

        // The moveto flag is checked first, so a study with both flags is handled as moved, not
        // nuked.
        if (new File(tmpDir + "/moveto." + study).exists()) {
            GENLOGGER.syslog(6, "moveto flag found");
            // With the temp file already gone the object is taken as moved and reported as nuked
            // without further work.
            if (!(new File(tempFileName).exists())) return true; // Object was already moved
            // This is to handle late moved objects
            new File(tmpDir + "/obsolete/" + study).mkdirs();
            Helper.renameTo(new File(tempFileName), new File(tmpDir + "/obsolete/" + study + "/" + file));
            Helper.startTask(IMEnv.getEnv("CASES_HOME") + "/moveLateObjects.sh " + file + " " + study, "0135",
                             IMEnv.getEnv("TASKD_CPU_QUEUE"));
            // Reporting true makes runCommand return 0 without touching the study.
            return true;
        }

        // A nuked flag that is a symbolic link is ignored; only a real file parks the object, and
        // no task is started for it.
        if ((new File(tmpDir + "/nuked." + study).exists()) && !Helper.isLink(tmpDir + "/nuked." + study)) {
            GENLOGGER.syslog(6, "nuke flag found and no moveto flag");
            new File(tmpDir + "/obsolete/" + study).mkdirs();
            Helper.renameTo(new File(tempFileName), new File(tmpDir + "/obsolete/" + study + "/" + file));
            return true;
        }

        // No flag applies, so pre-registration continues.
        return false;

    }


    //------------------------------------------------------------------------------------------------
    /**
     * Send a commit for the file
     *
     */
    private void sendCommit(String study, String file, String ss_ownerDevice, boolean newOwner) {
        // Without a resolved device nobody is sent a commitment.
        if (!isValSet(ss_ownerDevice)) return; // Nothing found

        // The -f flag is passed when newOwner is true; runCommand passes true for dropped
        // duplicates and false after a normal move.
        String newOwnerOpt = ((newOwner) ? " -f" : "");
        // Runs as a class task named with the CASES prefix on the CPU queue, with study, object
        // and device quoted.
        Helper.startTask(CASES + ".CommitmentSender" + newOwnerOpt + " -s \"" + study + "\" -o \"" + file + "\" -H \""
                         + ss_ownerDevice + "\"", "0229", "class", IMEnv.getEnv("TASKD_CPU_QUEUE"));
    }


    //------------------------------------------------------------------------------------------------
    /**
     * Autoforward an object
     *
     */
	private void startAutoForward(String study, String file, String ss_ownerDevice, String senderAddr) {

        // The autofwd reference on the object file is taken here, before the task is queued, so
        // the file is counted for the forwarding task as soon as it is scheduled.
        ReferenceCounter.addReference("OBJECTFILE", study + "/" + file, "autofwd");
        // The device wins when known; otherwise a sender address of "archive" is passed as the
        // host, and any other case passes the literal NULL.
        String senderAddressArgument = "-H NULL";
        if (isValSet(ss_ownerDevice)) senderAddressArgument = "-H \"" + ss_ownerDevice + "\"";
        else if ("archive".equals(senderAddr)) senderAddressArgument = "-H \"archive\"";

        // Queued as a class task on the CPU queue; this method does not wait for forwarding.
        Helper.startTask(CASES + ".DcAutoForward -f \"" + file + "\" " + "-s \"" + study + "\" " + senderAddressArgument, "0100",
                         "class", IMEnv.getEnv("TASKD_CPU_QUEUE"));
	}


    //------------------------------------------------------------------------------------------------
    /**
     * Start dcreg
     *
     */
    private void startDcreg(String study, String file, String reindex, String ss_ownerDevice, boolean isDirect) {
        // Any reindex mode other than NONE adds -r, so FULL and DATABASE both reach dcreg as a
        // reindex.
        String reindexArgument = (NONE.equals(reindex)) ? "" : " -r";
        String senderAddressArgument = "";
        // -H is passed only when a sending device was resolved.
        if (isValSet(ss_ownerDevice)) senderAddressArgument = " -H \"" + ss_ownerDevice + "\"";
        // The dcreg reference is added once, whether dcreg then runs directly or through the task
        // queue.
        ReferenceCounter.addReference("OBJECTFILE", study + "/" + file, "dcreg");

        // With -d the Dcreg module runs inside this process first.
        if (isDirect) {
            // Run it with the dcreg module
            Dcreg dcreg_ = new Dcreg();
            // The direct call gets separate argument tokens without the quotes used in the queued
            // command string.
            List<String> dcreg = new ArrayList<String>();
            dcreg.add("-f");
            dcreg.add(file);
            dcreg.add("-s");
            dcreg.add(study);
            // The -H pair is added only when the queued string would carry it, keeping both paths
            // consistent.
            if (senderAddressArgument.length()>0) {
                dcreg.add("-H");
                dcreg.add(ss_ownerDevice);
            }
            if (reindexArgument.length()>0) dcreg.add("-r");
            // A zero result means dcreg finished; any other result falls through so the same work
            // is queued instead.
            if (0 == dcreg_.run(dcreg.toArray(new String[0]), 0)) return;
        }

        // Add task for running dcreg if not run directly or if that failed
        Helper.startTask(CASES + ".Dcreg -f \"" + file + "\" " + "-s \"" + study + "\"" + senderAddressArgument + reindexArgument, "0100",
                         "class", IMEnv.getEnv("TASKD_CPU_QUEUE"));
    }


    //------------------------------------------------------------------------------------------------
    /**
     * Start stoleownership
     *
     */
    private void startStealOwnership(String study, String studyDirectory, StoreState ss, String ss_ownerDevice) throws IMException {
        // MASTER config option?
        if (!"yes".equals(IMEnv.getConfigProperty(IMEnv.getEnv("CONF") + "/self.rec",
                                                  "Master", "no"))) {
            // The Master property in self.rec defaults to "no", so a server without it never
            // starts the task.
            Helper.DEBUG("StorescpReg.startStealOwnership", "not a master");
            return;
        }
        // Already owner
        if ("yes".equals(ss.getAttribute("StudyOwner"))) {
            // A study this server already owns needs no ownership takeover.
            Helper.DEBUG("StorescpReg.startStealOwnership", "already owner");
            return;
        }

        // Object received from the parent server in parent-DB-only mode
        if ((DotcomConfig.isParentDbOnly()) &&
            IMEnv.getDotcomConfig().getSelfDevice().getParent().equals(ss_ownerDevice)) {
            // In parent-DB-only mode an object coming from this server's parent device does not
            // trigger a takeover.
            Helper.DEBUG("StorescpReg.startStealOwnership", "received from WL server");
            return;
        }

        // Create a study lock if there is one then don't start
        try {
            // When createLockFile reports failure for .info/stealownership in the study directory,
            // no task is started.
            if (!Helper.createLockFile(studyDirectory + "/.info/stealownership", false)) {
                Helper.DEBUG("StorescpReg.startStealOwnership", "could not create a lock file");
                return;
            }
        }
        catch (InterruptedException ie) {}
        Helper.DEBUG("StorescpReg.startStealOwnership", "starting task");
        // stoleownership.sh runs as a shell task on the network queue with the quoted study UID.
        Helper.startTask(IMEnv.getEnv("CASES_HOME") + "/stoleownership.sh \"" + study + "\"",
                         "0151", IMEnv.getEnv("TASKD_NET_QUEUE"));
    }

    //------------------------------------------------------------------------------------------------
    /**
     * Start autoretrieve if needed
     *
     */
	private void startAutoRetrieve(String study, String reindex, String senderAddr, Properties properties, StoreState ss) {
        // If already triggered by the command, do not trigger it again
        if (TRUE.equals(properties.getProperty("wasAutoretrieveTriggered"))) return;
        // Study is already retrieved
        if ("yes".equals(ss.getAttribute("Retrieved"))) return;
        // Study is in a folder
        if (isValSet(ss.getAttribute("Folder"))) return;
        // Reindex
        if (DATABASE.equals(reindex)) return;
        // File comes from archive
        if ("archive".equals(senderAddr)) return;
        // Autoretrieve config option?
        if (!"yes".equals(IMEnv.getConfigProperty(IMEnv.getEnv("CONF") + "/self.rec",
                                                  "AutoRetrieve", "yes"))) return;

        // Reached only after every guard passed; the script runs with the study UID and "start"
        // through Helper.runCommand.
        Helper.runCommand(new String[] { IMEnv.getEnv("PRIOR_HOME") + "/" + "autoretrieve.sh", study, "start" } );
        // Recorded in the shared properties, so the second call from runCommand for PbR. files,
        // and any later call given the same properties, returns at the first guard.
        properties.setProperty("wasAutoretrieveTriggered", TRUE);
    }

    /**
     * Null and the empty string both count as unset.
     */
    private boolean isValSet(String x) {
        return (x != null) && (x.length() > 0);
    }

    /**
     * An environment variable counts as set only when IMEnv returns a non-empty value.
     */
    private boolean isEnvVarSet(String envVar) {
        return isValSet(IMEnv.getEnv(envVar));
    }

    //------------------------------------------------------------------------------------------------
    /**
     * Moves the received object into the study directory, updates the store state of the study and
     * starts the follow-up tasks.
     */

    protected synchronized int runCommand(Properties properties, int numberOfAttempts) {
        // The debug flag is read once under a lock so this call uses one value from start to end.
        boolean shouldDebug = false;

        synchronized (SHOULDDEBUG) {
            shouldDebug = SHOULDDEBUG;
        }


        // Every step runs inside this try; any Throwable not handled below ends the call with
        // status 1.
        try {

            if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "starting");

            // Let's see if the environment is set up
            if (!isEnvVarSet("REPOSITORY_DICOM_DATA") || !isEnvVarSet("REPOSITORY_PROCESSED") || !isEnvVarSet("REPOSITORY_CACHE")) {
                // All three repository variables are required; 125 marks a setup or parameter
                // problem, as opposed to 1 for a failed step.
                GENLOGGER.syslog(3, "Error in environment");
                return 125;
            }

            // Retrieve all the command line arguments from the properties object
            String study = properties.getProperty(STUDY);
            // Study and file are checked before any reference or file operation, so a bad command
            // line changes nothing.
            if (!isValSet(study)) {
                GENLOGGER.syslog(3, "Error in parameters: Study missing");
                return 125;
            }

            String file = properties.getProperty(FILE);
            if (!isValSet(file)) {
                GENLOGGER.syslog(3, "Error in parameters: File missing");
                return 125;
            }

            // The study directory is resolved under REPOSITORY_DICOM_DATA; an empty result stops
            // the call with 125.
            String studyDirectory = RepositoryHandler.createDirectory(IMEnv.getEnv("REPOSITORY_DICOM_DATA"), study, false);
            if (!isValSet(studyDirectory)) {
                GENLOGGER.syslog(3, "Study could not be created/located in repository");
                return 125;
            }
            if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "studyDir = " + studyDirectory);

            // The path derived by parseArguments, where the received object waits.
            String tempFileName = properties.getProperty(TEMPFILENAME);
            // A missing key is read as NONE, matching the default set in parseArguments.
            String reindex = properties.getProperty(REINDEX, NONE);
            StoreState ss;
            String ss_ownerDevice;


            // Increase the reference counters only on the first attempt
            if (numberOfAttempts == 0) {
                // References are added only on attempt 0, so repeated attempts do not stack them;
                // cleanup removes the same two storescp_reg references.
                if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "adding references");
                ReferenceCounter.addReference("OBJECTFILE", study + "/" + file, "storescp_reg");
                ReferenceCounter.addReference("STUDYDIR", study, "storescp_reg");
            }

            // Check if object is nuked
            if (isNuked(study, file, tempFileName)) {
                // A nuked or moved study ends the call successfully, before the store state is
                // touched.
                if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "isNuked=true");
                return 0;
            }

            // Get the process mode from the self file
            String processMode = IMEnv.getConfigProperty(IMEnv.getEnv("CONF") + "/self.rec",
                                                         "ProcessMode",
                                                         "Process");

            // Get the setting for unedited option
            boolean hasDontEdit = false;

            // Determine the host from which the object was sent
            // and the device type of this device
            String ss_type = null;
            // Sender AE title and address come from -a and -i and may be absent.
            String senderAE = properties.getProperty(SENDERAE);
            String senderAddr = properties.getProperty(SENDERADDR);
            // Stays empty when the sender is absent, NULL or the archive, so no commitment or -H
            // argument follows for such objects.
            ss_ownerDevice = "";
            // Only a real network sender is looked up: a row in TARGETTBL gives the device ID and
            // type, and an unknown host is recorded as "host:AE" with type left unset.
            if (isValSet(senderAddr) && !"NULL".equals(senderAddr) && !"archive".equals(senderAddr)) {

                try {

                    // Host and AE are bound as parameters; only the table name comes from the
                    // environment.
                    PreparedStatement targetQuery = IMEnv.getDB().prepareStatement("select ID, TYPE from "
                                    + IMEnv.getEnv("TARGETTBL")
                                    + " where " + "HOST=? AND AE=?");
                    targetQuery.setString(1, senderAddr);
                    // String.valueOf turns a missing AE title into the text "null" for the lookup.
                    targetQuery.setString(2, String.valueOf(senderAE));
                    ResultSet rs = targetQuery.executeQuery();

                    // Only the first matching row is used when several devices share host and AE.
                    if (rs.first()) {
                        String device = rs.getString("ID");
                        ss_type = rs.getString("TYPE");
                        // A known device's ID becomes the owner device used by commitment, dcreg
                        // and autoforward.
                        ss_ownerDevice = device;

                        try {
                            // Does the device offer the Add-On module UnEd?
                            PreparedStatement serviceQuery = IMEnv.getDB().prepareStatement("select SERVICE from "
                                 + IMEnv.getEnv("DEVSERVTBL") + " where DEVICE=? AND SERVICE='UnEd'");
                            serviceQuery.setString(1, device);
                            // A DEVSERVTBL row with SERVICE 'UnEd' for this device sets
                            // hasDontEdit, used later for retrieved studies.
                            rs = serviceQuery.executeQuery();
                            if (rs.first()) hasDontEdit = true;
                        }
                        catch (SQLException e) {
                            GENLOGGER.syslog(3, "MySQL error occured while retrieving device services from "
                                             + IMEnv.getEnv("DEVSERVTBL")
                                             + " \"" + file + "\" \"" + study + "\" \"" + senderAddr + "\" \"" + senderAE + "\"");
                            // A database error ends the call with 1, before any store state
                            // change.
                            return 1;
                        }

                    }
                    else {
                        // Unknown device: use host and AE title
                        ss_ownerDevice = senderAddr + ":" + senderAE;
                    }
                }
                catch (SQLException e) {
                    GENLOGGER.syslog(3, "MySQL error occured while retrieving device ID from "
                                    + IMEnv.getEnv("TARGETTBL")
                                    + " \"" + file + "\" \"" + study + "\" \"" + senderAddr + "\" \"" + senderAE + "\"");
                    // The same status 1 for a failure of the device lookup itself.
                    return 1;
                }
            }

            // Unknown devices, the archive and anonymous senders are all treated as type D.
            if (!isValSet(ss_type)) ss_type = "D";

            // Ownership by type: P sets no owner and no --owner flag; C from a non-archive sender
            // names itself via --setowner; everything else, such as type D, marks this server as
            // owner with --owner yes.
            boolean hasOwner = false;
            String setOwner = ss_ownerDevice;
            if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "0 - ss_ownerDevice = " + ss_ownerDevice);
            if ("P".equals(ss_type)) {
                if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "1 - type=P");
                // A P device is never recorded as owner device here.
                setOwner = null;
            }
            else if (("C".equals(ss_type)) && !("archive".equals(senderAddr))) {
                // The sending device becomes the owner device
            }
            else {
                // Other devices and the archive: this server becomes owner

                if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "2 - argh");
                // For D devices and the archive setOwner is cleared and hasOwner set, so only
                // --owner yes is sent.
                setOwner = null;
                hasOwner = true;
            }

            // If is nuked then exit before changing database
            if (isNuked(study, file, tempFileName)) return 0;

            // --processmode is always sent, using the ProcessMode of self.rec with "Process" as
            // default.
            Vector<String> arguments = new Vector<String>();
            arguments.add("--processmode");
            arguments.add(processMode);
            if (hasOwner) {
                arguments.add("--owner");
                arguments.add("yes");
            }
            if (isValSet(setOwner)) {
                arguments.add("--setowner");
                arguments.add(setOwner);
            }



            // The first StoreState change of this call uses mode 0; later changes switch to mode
            // 1.
            ss = new StoreState(study);
            ss.setMode(0);
            if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "modifying storestate with " + Helper.array2String(arguments.toArray()));

            try {

                // Only when modify returns true are the child reference and autoretrieve started;
                // on false the state is only reloaded so the checks below see stored values.
                if (ss.modify(arguments)) {
                    Helper.DEBUG("StorescpReg.runCommand", "modifying storestate succeeded");
                    Helper.DEBUG("StorescpReg.runCommand", "-1 - OwnerDevice=" + ss.getAttribute("OwnerDevice") );
                    // The child reference is named after the owner device, as in child_<device>.
                    if (isValSet(setOwner)) ReferenceCounter.createReference("STUDYDIR", study, "child_" + setOwner);
                    // The autoretrieve guards run against the state just modified.
                    startAutoRetrieve(study, reindex, senderAddr, properties, ss);
                }
                else {
                    ss.load(); // Reload the study values (someone else is updating this study?)
                }
            }
            catch (IMException imE) {
                GENLOGGER.syslog(3, "Study " + study + ": " + imE.getMessage());
                // A failed StoreState change ends the call with 1.
                return 1;
            }

            // These debug-only reloads refresh ss from storage, so with debugging on the later
            // checks read freshly loaded attributes.
            if (shouldDebug) {
                ss.load(); // Reload the study values
                Helper.DEBUG("StorescpReg.runCommand", "0 - OwnerDevice=" + ss.getAttribute("OwnerDevice") );
            }

            // Create the order flag file for PbRs whose tag f215,1002 starts with "-"
            if (file.startsWith("PbR") && !(new File(studyDirectory + "/.info/order").exists())) {
                // A fresh receive reads the tag from the temp file; a reindex reads the copy
                // already in the study directory.
                String headerFileName = tempFileName;
                if (!NONE.equals(reindex)) headerFileName = studyDirectory + "/" + file;
                // The flag is created only when tag f215,1002 is present and its value starts with
                // "-"; once .info/order exists no further headers are read.
                String dontedit = Helper.readTagValueFromFile(headerFileName, "f215,1002");
                if (dontedit != null) {
                    if (dontedit.startsWith("-")) {
                        try {
                            new File(studyDirectory + "/.info/order").createNewFile();
                        }
                        catch (IOException ioe) {
                            GENLOGGER.syslog(3, "could not create flag file " + studyDirectory + "/.info/order");
                            // Failing to create the flag file ends the call with 1.
                            return 1;
                        }
                    }
                }
            }

            if (shouldDebug) {
                ss.load(); // Reload the study values
                Helper.DEBUG("StorescpReg.runCommand", "1 - OwnerDevice=" + ss.getAttribute("OwnerDevice") );
            }

            // Only C and P senders can trigger an ownership takeover.
            if ("C".equals(ss_type) || "P".equals(ss_type)) {
                try {
                    startStealOwnership(study, studyDirectory, ss, ss_ownerDevice);
                }
                catch (IMException imE) {
                    GENLOGGER.syslog(3, "Dotcom config error: " + imE.getMessage());
                    // startStealOwnership throws IMException from the config lookups; it is
                    // reported as a config error with 1.
                    return 1;
                }
            }

            if (shouldDebug) {
                ss.load(); // Reload the study values
                Helper.DEBUG("StorescpReg.runCommand", "2 - OwnerDevice=" + ss.getAttribute("OwnerDevice") );
            }

            // Save changes to StoreState file
            Vector<String> ssFlags = new Vector<String>();
            // For an archive sender, an owner device of "NULL" on a study this server does not own
            // yet makes this server the owner.
            if ("archive".equals(senderAddr) && "NULL".equals(ss.getAttribute("OwnerDevice")) &&
                    !"yes".equals(ss.getAttribute("StudyOwner"))) {
                ssFlags.add("--owner");
                ssFlags.add("yes");
            }
            // If retrieved but editing is not prohibited and unEd is offered by sender then prohibit it
            if ("yes".equals(ss.getAttribute("Retrieved")) &&
                    !"yes".equals(ss.getAttribute("DontEdit")) && hasDontEdit) {
                // Sent only when the sending device offers UnEd, the study is retrieved and
                // DontEdit is not yet "yes".
                ssFlags.add("--dontedit");
                ssFlags.add("yes");
            }
            // The second StoreState change runs only when one of the two flags applies.
            if (ssFlags.size() > 0) {
                ss.setMode(1);
                try {
                    ss.modify(ssFlags);
                }
                catch (IMException imE) {
                    GENLOGGER.syslog(3, "Study " + study + ": " + imE.getMessage());
                    return 1;
                }
            }

            if (shouldDebug) {
                ss.load(); // Reload the study values
                Helper.DEBUG("StorescpReg.runCommand", "3 - OwnerDevice=" + ss.getAttribute("OwnerDevice") );
            }

            // Do only intensive copy when not a reindex operation
            if (NONE.equals(reindex)) {
                // A copy waiting under IMAGE_DATA is moved in first, but only when the study
                // directory has no file of that name.
                File tempMFile = new File(IMEnv.getEnv("IMAGE_DATA") + "/" + file);
                File destinationFile = new File(studyDirectory + "/" + file);
                if (!(destinationFile.exists()) && tempMFile.exists()) Helper.renameTo(tempMFile, destinationFile);

                File tempFile = new File(tempFileName);
                // Without the temp file the object counts as done when the study directory already
                // holds it (0), otherwise as missing (125).
                if (!tempFile.exists()) {
                    GENLOGGER.syslog(3, tempFileName + " is missing [" + study + "]");
                    if (destinationFile.exists()) return 0;
                    else return 125;
                }

                boolean isAddStudyCase = false;
                boolean filesAreIdentical;
                try {
                    // An IOException while comparing ends the call with 1 rather than risk
                    // replacing the stored copy.
                    filesAreIdentical = Helper.filesAreIdentical(tempFile, destinationFile);
                }
                catch (IOException ioE) {
                    GENLOGGER.syslog(3, "comparing files " + tempFile.getAbsolutePath() + " and "
                                            + destinationFile.getAbsolutePath() + " failed");
                    return 1;
                }
                // An identical object is not copied: it is committed, its device's ownership
                // handled, the archive retrieval reference released, and the call returns 0.
                if (filesAreIdentical) {
                    GENLOGGER.syslog(6, file + " [" + study + "] (Similar - dropped)");

                    // Commit if not from archive
                    if (isValSet(ss_ownerDevice) && !"archive".equals(ss_ownerDevice) && !"unknown".equals(ss_ownerDevice)) {
                        sendCommit(study, file, ss_ownerDevice, true);
                    }

                    // Passing false makes fixSimilarOwnership also start a pass-ownership task for
                    // an already staged device.
                    boolean newObjectIsCommited = false;
                    if ("C".equals(ss_type) || "P".equals(ss_type)) {
                        try {
                            fixSimilarOwnership(study, ss_ownerDevice, ss_type, newObjectIsCommited, hasOwner, ss);
                        }
                        catch (IMException imE) {
                            GENLOGGER.syslog(3, "Study " + study + ": " + imE.getMessage());
                            return 1;
                        }
                    }

                    // This is also a study beeing retrieved
                    if (("yes".equals(ss.getAttribute("Retrieved"))
                          || "Staged".equals(ss.getAttribute("StageState")))
                        && isValSet(ss.getAttribute("ArchiveDevice"))) {
                        // An ArchiveDevice such as "@Archive-LTA" yields "LTA" and the reference
                        // name archive_LTA_get; the "@TOP" archive and values without the prefix
                        // are skipped.
                        String archDev = ss.getAttribute("ArchiveDevice");
                        if (archDev.startsWith("@Archive-")) {
                            archDev = archDev.substring("@Archive-".length());
                            if (!"@TOP".equals(archDev)) {
                                if ("Staged".equals(ss.getAttribute("StageState"))) {
                                    // Unstage it
                                    Vector<String> arguments2 = new Vector<String>();
                                    // An empty value clears the Staged stage state in mode 1.
                                    arguments2.add("--stagestate");
                                    arguments2.add("");
                                    ss.setMode(1);
                                    try {
                                        ss.modify(arguments2);
                                    }
                                    catch (IMException imE) {
                                        GENLOGGER.syslog(3, "Study " + study + ": " + imE.getMessage());
                                        return 1;
                                    }
                                }

                                // Is already retrieved for this archive
                                ReferenceCounter.removeReference("STUDYDIR", study,
                                         "archive" + "_" + archDev + "_get");
                            }
                        }
                    }
                    // The duplicate is fully handled; nothing is registered or forwarded.
                    return 0;
                }
                try {
                    // For a differing object the owner device stays untouched if already staged,
                    // because true is passed for newObjectIsCommited.
                    fixSimilarOwnership(study, ss_ownerDevice, ss_type, true, hasOwner, ss);
                }
                catch (IMException imE) {
                    GENLOGGER.syslog(3, "Study " + study + ": " + imE.getMessage());
                    return 1;
                }

                // A not-older copy in the study dir won't be overwritten:
                if ((file.startsWith("PbR.") || file.startsWith("PbD.")) && destinationFile.exists() && tempFile.exists()) {

                    // Timestamps default to 0; any tag that is missing or not a number stays 0.
                    long srcT1 = 0, srcT2 = 0, dstT1 = 0, dstT2 = 0;

                    // Timestamps are in the private tags (f215,1015) and (f215,1016)
                    try {
                        // The stored copy is parsed for its two timestamp tags.
                        DicomParser dparser = new DicomParser(destinationFile.getAbsolutePath());
                        dparser.parse();
                        try {
                            // Each tag is read in its own try, so one unreadable tag does not
                            // discard the other.
                            dstT1 = Long.parseLong(dparser.getDataset().getElement(0xF215, 0x1015).getValue());
                        }
                        catch (Throwable t) {}
                        try {
                            dstT2 = Long.parseLong(dparser.getDataset().getElement(0xF215, 0x1016).getValue());
                        }
                        catch (Throwable t) {}
                    }
                    catch (Throwable t) {}

                    try {
                        // The received temp file is parsed the same way.
                        DicomParser dparser = new DicomParser(tempFile.getAbsolutePath());
                        dparser.parse();
                        try {
                            srcT1 = Long.parseLong(dparser.getDataset().getElement(0xF215, 0x1015).getValue());
                        }
                        catch (Throwable t) {}
                        try {
                            srcT2 = Long.parseLong(dparser.getDataset().getElement(0xF215, 0x1016).getValue());
                        }
                        catch (Throwable t) {}
                    }
                    catch (Throwable t) {}

                    // The stored copy wins when its first timestamp is greater, or equal with a
                    // second one not smaller: (5,3) against (5,3) drops the new file, (4,9)
                    // against (5,0) copies it, and two files without readable tags compare (0,0)
                    // to (0,0) and the new one is dropped.
                    if ((dstT1 > srcT1) || ((dstT1 == srcT1) && (dstT2 >= srcT2))) {
                        GENLOGGER.syslog(6, file + " [" + study + "] (Has a not-older one - dropped)");

                        // Commit
                        if (isValSet(ss_ownerDevice) && !"archive".equals(senderAddr)) {
                            // Here the archive is excluded by sender address rather than by device
                            // name.
                            sendCommit(study, file, ss_ownerDevice, true);
                        }

                        // The dropped object ends the call with 0 and no copy, dcreg or
                        // autoforward.
                        return 0;
                    }
                }

                if (shouldDebug) {
                    ss.load(); // Reload the study values
                    Helper.DEBUG("StorescpReg.runCommand", "4 - OwnerDevice=" + ss.getAttribute("OwnerDevice") );
                }

                // If it is nuked then exit
                if (isNuked(study, file, tempFileName)) {
                    // The flags are checked once more right before the copy, the last point where
                    // the object can be parked.
                    if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "isNuked=true");
                    return 0;
                }

                // A file new to the study dir needs a reference
                boolean needRefCount = !destinationFile.exists();

                // Copy to a temporary file in the study dir, then move it to its final place
                File tempDestinationFile = new File(studyDirectory + "/.tmp" + file);
                try {
                    // The copy is written under ".tmp" plus the file name inside the study
                    // directory and only then renamed, so the final name is reached only by a
                    // complete copy.
                    Helper.copy(tempFile, tempDestinationFile);
                }
                catch (IOException ioE) {
                    GENLOGGER.syslog(3, "Couldn't copy " + file + " to " + studyDirectory);
                    return 1;
                }
                // With -c the copy is compared byte for byte with the source before it is renamed.
                if (properties.getProperty(DOUBLECHECK, "false").equals(TRUE)) {
                    try
                    {
                        if (!Helper.filesAreIdentical(tempFile, tempDestinationFile)) {
                            GENLOGGER.syslog(3, "Couldn't copy " + file + " to " + studyDirectory);
                            return 1;
                        }
                    }
                    catch (IOException ioE) {
                        GENLOGGER.syslog(3, "comparing files " + tempFile.getAbsolutePath() + " and "
                                               + tempDestinationFile.getAbsolutePath() + " failed");
                        return 1;
                    }
                }
                if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", 	tempDestinationFile.getAbsolutePath()+" exists:"+tempDestinationFile.exists());

                // On a failed rename the temp copy is deleted so no ".tmp" file is left, and the
                // call returns 1.
                if (!Helper.renameTo(tempDestinationFile, destinationFile)) {
                    GENLOGGER.syslog(3, "Couldn't move " + file + " to " + studyDirectory);
                    if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "moving " + file + " to it's final place failed.");
                    tempDestinationFile.delete();
                    return 1;
                }
                else {
                    if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "moving " + file + " to it's final place succeeded.");
                }

                // needRefCount was taken before the copy, so a file that replaced an existing one
                // gets no second study directory reference.
                if (needRefCount) {
                    boolean didWork = ReferenceCounter.createReference("STUDYDIR", study, file);
                    if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "reference added: "+ didWork);
                }
                else {
                    if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", "needRefCount=false");
                }

                String deviceMsg = "";
                // The device note appears in the log only when a device was resolved.
                if (isValSet(ss_ownerDevice)) deviceMsg = " [received from [" + ss_ownerDevice + "]";

                GENLOGGER.syslog(6, file + " [" + study + "] moved to " + studyDirectory + "/" + deviceMsg);

                // Release the archive retrieval reference of a retrieved or staged study
                if ("yes".equals(ss.getAttribute("Retrieved"))
                      || "Staged".equals(ss.getAttribute("StageState"))) {
                    // The same archive reference release and unstaging as in the duplicate path,
                    // here after a real move.
                    String archDev = ss.getAttribute("ArchiveDevice");
                    if (isValSet(archDev) && archDev.startsWith("@Archive-")) {
                        archDev = archDev.substring("@Archive-".length());
                        if (!"@TOP".equals(archDev)) {

                            if ("Staged".equals(ss.getAttribute("StageState"))) {
                                // Unstage it
                                Vector<String> arguments2 = new Vector<String>();
                                arguments2.add("--stagestate");
                                arguments2.add("");
                                ss.setMode(1);
                                try {
                                    ss.modify(arguments2);
                                }
                                catch (IMException imE) {
                                    GENLOGGER.syslog(3, "Study " + study + ": " + imE.getMessage());
                                    return 1;
                                }
                            }

                            // Is already retrieved for this archive
                            ReferenceCounter.removeReference("STUDYDIR", study,
                                     "archive" + "_" + archDev + "_get");
                        }
                    }

                }
            }
            else {
                // Just add the reference because there must be already a physical copy
                ReferenceCounter.createReference("STUDYDIR", study, file);
            }

            // Remove the older SR. file that corresponds to this SRt. file
            File obsoleteReportFile = (file.startsWith("SRt.") ? new File(studyDirectory + "/SR" + file.substring(3)) : null);
            // An SRt. object replaces the SR. object of the same suffix: "SRt.123" drops "SRt" and
            // looks for "SR.123" in the study directory.
            if ((obsoleteReportFile != null) && obsoleteReportFile.exists()) {
                GENLOGGER.syslog(6, "SR. file found for " + study + "/" + file + ": removed");

                // The old report is kept under VAR/srbackup before its database row goes; a failed
                // copy stops with 1 before the delete.
                File obsoleteDir = new File(IMEnv.getEnv("VAR") + "/" + "srbackup");
                obsoleteDir.mkdirs();
                try {
                    Helper.copy(obsoleteReportFile, new File(obsoleteDir, obsoleteReportFile.getName()));
                }
                catch (IOException ioE) {
                    GENLOGGER.syslog(3, "Copying SR file " + obsoleteReportFile.getAbsolutePath()
                                           + " to SR backup directory failed.");
                    return 1;
                }

                try {
                    // Remove the old report from the database
                    PreparedStatement deleteReport = IMEnv.getDB().prepareStatement("delete from " + IMEnv.getEnv("OBJECTTBL")
                        + " where FNAME=? AND STYIUID=?");
                    // Only the row with the old report's file name in this study is deleted.
                    deleteReport.setString(1, obsoleteReportFile.getName());
                    deleteReport.setString(2, study);
                    deleteReport.execute();
                }
                catch (SQLException e) {
                    GENLOGGER.syslog(3, "MySQL error occured while deleting from "
                                     + IMEnv.getEnv("OBJECTTBL")
                                     + " \"" + study + "/" + file + "\"");
                    return 1;
                }

                // The old report's database reference is released once its row is gone.
                ReferenceCounter.removeReference("OBJECTFILE", study + "/" + obsoleteReportFile.getName(), "database");

                if (shouldDebug) {
                    ss.load(); // Reload the study values
                    Helper.DEBUG("StorescpReg.runCommand", "5 - OwnerDevice=" + ss.getAttribute("OwnerDevice") );
                }
            }

            // Send commit when not reindex process
            if (NONE.equals(reindex)) sendCommit(study, file, ss_ownerDevice, false);

            // The ProcessMode read here is the one in the store state; a study marked "Deleted"
            // gets no dcreg or autoretrieve.
            if (!"Deleted".equals(ss.getAttribute("ProcessMode"))) {
                startDcreg(study, file, reindex, ss_ownerDevice, properties.getProperty(ISDIRECT, "false").equals(TRUE));

                // PbR. objects can trigger autoretrieve again; the wasAutoretrieveTriggered flag
                // stops a second run in the same call.
                if (file.startsWith("PbR.")) startAutoRetrieve(study, reindex, senderAddr, properties, ss);
            }

            // Simple reindex (-e) never forwards; a fresh receive and a full reindex (-r) both do.
            if (!DATABASE.equals(reindex)) startAutoForward(study, file, ss_ownerDevice, senderAddr);

            // Zero means the object was registered and its follow-up work started.
            return 0;

        }
        catch (Throwable t) {
            // The stack trace is logged only in debug mode; every other Throwable yields 1.
            if (shouldDebug) Helper.DEBUG("StorescpReg.runCommand", Helper.throwable2String(t));
            return 1;
        }

    }

    //------------------------------------------------------------------------------------------------
    /**
     * getWatsonMessage creates a DrWatson if the command failed finally or if the number of retries
     * is a multiple of 10.
     *
     * @param properties The properties object must contain the parameters for this command.
     * @param numberOfAttempts
     * @param status The return value of the previous attempt of this command
     * @return A DrWatson
     */
    protected DrWatson getWatsonMessage(Properties properties, int numberOfAttempts, int status) {
        // The study UID from the properties names the message; a missing study appears as "null".
        String study = properties.getProperty(STUDY);
        // Message IDs start with "storescpreg.<study>", so messages for different studies are told
        // apart.
        String watsonMessageIDPrefix = new StringBuilder("storescpreg").append(".").append(study).toString();
        String watsonMessageID;
        int severity;
        int type = 0;
        String message = "Can't pre-register " + study;

        // Status -1 produces the final failure message with ID suffix ".failed".
        if (status == -1) {
            severity = 1;
            watsonMessageID = new StringBuilder(watsonMessageIDPrefix).append(".failed").toString();
            return new DrWatson(watsonMessageID, severity, type, new StringBuilder("FAILED: ").append(message).toString());
        }

        // A positive status on attempt 20 gives ID storescpreg.<study>.20 and "ERROR: Can't
        // pre-register <study> [Retry #20]"; attempt 0 also qualifies because 0 % 10 is 0.
        if ((status > 0) && (0 == (numberOfAttempts % 10))) {
            severity = 1;
            watsonMessageID = new StringBuilder(watsonMessageIDPrefix).append(".").append(numberOfAttempts).toString();
            return new DrWatson(watsonMessageID, severity, type, new StringBuilder("ERROR: ").append(message).append(" [Retry #")
                                .append(numberOfAttempts).append("]").toString());
        }

        // Success, and failures on attempts that are not multiples of ten, produce no message.
        return null;
    }

    //------------------------------------------------------------------------------------------------
    /**
     * Removes the references taken for this command.
     *
     * @param properties The properties object that contains the parameters for this command.
     */

    protected void cleanup(Properties properties) {
        // With -n no reference is removed.
        if (properties.getProperty(DONTCLEANUP, "false").equals(TRUE)) return;

        String study = properties.getProperty(STUDY);
        String file = properties.getProperty(FILE);
        // Without study and file no reference name can be built, so nothing is removed.
        if (!isValSet(study) || !isValSet(file)) return;

        // Removes the two storescp_reg references that runCommand adds on its first attempt.
        ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "storescp_reg");
        ReferenceCounter.removeReference("STUDYDIR", study, "storescp_reg");

        // The STORESCPREG "stored" reference, keyed as study_file, is removed only for a fresh
        // receive, not for either reindex.
        if (NONE.equals(properties.getProperty(REINDEX))) {
            ReferenceCounter.removeReference("STORESCPREG", study + "_" + file, "stored");
        }
    }

    //------------------------------------------------------------------------------------------------
    /**
     * Returns a string describing the task.
     *
     * @param properties The properties object that contains the parameters for this command.
     * @return A string describing the task
     */

    protected String toPrintString(Properties properties) {
        // Reindex mode defaults to NONE, which adds no suffix.
        String reindex = properties.getProperty(REINDEX, NONE);
        String study = properties.getProperty(STUDY);
        String file = properties.getProperty(FILE);
        StringBuffer taskString = new StringBuffer("Pre-register DICOM file " + file + " of study " + study);

        // FULL and DATABASE each add their own suffix matching the -r and -e descriptions.
        if (FULL.equals(reindex)) taskString.append(" {Reindex with autoforward, put to archive, ...}");
        else if (DATABASE.equals(reindex)) taskString.append(" {Simple reindex}");

        String addressAsString = properties.getProperty(SENDERADDR);
        // The AE title is shown only together with a sender address.
        if (isValSet(addressAsString)) {
            taskString.append(" [Received from " + addressAsString);
            String aetitle = properties.getProperty(SENDERAE);
            if (isValSet(aetitle)) {
                taskString.append("; AETitle: " + aetitle);
            }
            taskString.append("]");
        }

        // Notes -d, which makes startDcreg try the Dcreg module in process first.
        if (properties.getProperty(ISDIRECT, "false").equals(TRUE)) taskString.append(" (Call dcreg directly)");

        // A description only; the properties are not changed.
        return taskString.toString();
    }

    //------------------------------------------------------------------------------------------------
    //##### Main #####

    public static void main(String[] argv) {
        // The command line is handed to run together with attempt count 0, and the returned status
        // is printed.
        int x = new StorescpReg().run(argv, 0);
        System.out.println("Return: " + x);
    }

}
