/*
 * Decides where one stored object of a study goes next and starts the tasks that send it there.
 * runCommand loads the study's StoreState record and stops early for folder copies, for studies
 * marked by a nuked file, or when the object file is missing. It then builds a set of destination
 * devices from the next device toward the archive, the parent and children (child mode), the
 * recorded forward devices, the owner and the staged devices. From the Retrieved attribute, the
 * archive configuration and the recorded archive device it decides whether this device archives
 * the object; setArchiveDevice may record this device as the archive device. It ends by starting
 * archive or commitment tasks and one ObjectForward task per destination other than the sender,
 * adding reference counts on the object files before each task starts.
 */
package cases;

import mellevex.dicom.DicomTag;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.DotcomToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.DrWatson;
import mellevex.util.FilterNames;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMScript;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class DcAutoForward extends IMScript
{
    /**
     * Both loggers use the same tag but different facilities: operLogger writes the operator
     * record (the missing_file line), and genLogger writes diagnostics at levels 3, 6 and 7.
     */
    static Syslog operLogger = new Syslog("DcAutoForward", 0, IMEnv.getEnv("LOG_OPER_FACILITY"));
    static Syslog genLogger  = new Syslog("DcAutoForward", 0, IMEnv.getEnv("LOG_FACILITY"));

    /**
     * Fills study, file and hostid from -s, -f and -H. It returns false for null argv, for any
     * unknown option, for a nonzero GetOpt error or for any throwable, so one bad option fails the
     * whole parse. Properties already set stay in props.
     */
    protected boolean parseArguments(String[] argv, Properties props)
    {
        boolean allok = true;
        if(null == argv)
            return false;

        try {
            GetOpt go = new GetOpt(argv, "s:f:H:");
            String optchar = null;

            while (null != (optchar = go.getNextOption())) {
                if ("s".equals(optchar)) {
                    props.setProperty("study", go.getArgument());
                } else if ("f".equals(optchar)) {
                    props.setProperty("file", go.getArgument());
                } else if ("H".equals(optchar)) {
                    props.setProperty("hostid", go.getArgument());
                } else allok = false;
            }

            if (0 != go.getError()) allok = false;
        } catch(Throwable e) {
            allok = false;
        }

        return allok;
    }

    /**
     * Returns 0 when the object is skipped or its tasks were started, -3 when study or file is
     * missing, -1 when the object file is missing, and 1 on record, configuration or routing
     * errors. getWatsonMessage reports -1 as FAILED and positive values as ERROR on every tenth
     * retry.
     */
    protected int runCommand(Properties props, int retry)
    {
        String study = props.getProperty("study");
        String file  = props.getProperty("file");
        String hostid = props.getProperty("hostid");


        if (null == study || null == file) {
            genLogger.syslog(3, "Missing arguments: [" + study + "/" + file + "]");
            return -3;
        }

        genLogger.syslog(7, "Auto Forward " + study + " " + file + " " + hostid);

        Set stagedDevices = null;
        DotcomDevice self = null;
        String pname = "";
        String modality = "";
        int childMode = 0;
        boolean pbr = false;
        boolean parentDbOnly = false;
        boolean hasMultipleClusters = false;
        String sourceDevice = "";
        String forwardDevices = "";
        String archiveDevice = "";
        boolean hasArchive = false;
        boolean forward = true;



        // With mode 1 the study's record is loaded. A Folder attribute marks the study as a copy,
        // which is not forwarded and returns 0. If load returns false the folder check is skipped
        // and processing continues.
        StoreState obj = new StoreState(study);
        obj.setMode(1);
        try {
            if(obj.load())
            {
                String folderName = null;
                folderName = obj.getAttribute("Folder");
                if ( folderName != null )
                {
                    genLogger.syslog(3, "The study is a copy in the '" + folderName + "' folder");
                    return 0;
                }
            }
        } catch (IMException ie) {
            genLogger.syslog(3, "Error converting storestate.rec file of " + study);
            return 1;
        }

        // A file nuked.<study> under TMP marks the study as nuked or obsoleted. Its presence ends
        // the command with 0, so no task is started.
        File stag = new File(IMEnv.getEnv("TMP") + "/nuked." + study);
        if(stag.exists())
        {
            genLogger.syslog(3, "The study " + study + " is nuked/obsoleted");
            return 0;
        }

        ResultSet rs = null;

        try
        {
            // Self device and cluster flags are read before the query. An IMException returns 1,
            // while an SQLException is only logged, leaving pname and modality empty so that they
            // become "-" below.
            self = IMEnv.getDotcomConfig().getSelfDevice();
            parentDbOnly = DotcomConfig.isParentDbOnly();
            hasMultipleClusters = DotcomConfig.hasMultipleClusters();
            // quotes in the study UID are doubled so they cannot end the SQL literal
            Statement stmt = IMEnv.getDB().createStatement();
            try
            {
            rs = stmt.executeQuery("select * from "+IMEnv.getEnv("STUDYTBL")+" where STYIUID='"+study.replace("'", "''")+"'");
            // Only the first matching study row is used.
            if(rs.first())
            {
                pname    = rs.getString("PNAME");
                modality = rs.getString("MODALITY");
            }
            } finally {
                stmt.close();
            }
        } catch(SQLException e) {
            Helper.DEBUG("DcAutoForward.runCommand", Helper.throwable2String(e));
        } catch(IMException e) {
            genLogger.syslog(3, "Dotcom Configuration contains no information on current device");
            return 1;
        }

        // Null or empty values become "-" and spaces become underscores, so each stays one
        // space-separated field of the operator log line; e.g. "DOE JOHN" becomes "DOE_JOHN".
        if ( null == pname || "".equals(pname)  )
        {
            pname = "-";
        }
        else
        {
            pname = pname.replace(' ','_');
        }

        if ( null == modality || "".equals(modality) )
        {
            modality = "-";
        }
        else
        {
            modality = modality.replace(' ','_');
        }

        // The object is looked up in the study's DATA repository location; the absolute path is
        // later read for DICOM tags.
        File tmpObj = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/" + file);
        if (!tmpObj.exists()) {
            operLogger.syslog(3, "ERROR OBJECT fwd system " + file + " " + study + " " + pname + " " + modality + " - - - - - - - " + "missing_file");
            return -1;
        }
        String filename = tmpObj.getAbsolutePath();

        // Check if PbR object
        if (file.startsWith("PbR"))
        {
            pbr = true;
            // Only objects whose name starts with PbR can set childMode: it is 1 when this private
            // tag value starts with "-", and 0 for null or any other value. childMode selects the
            // child/parent branch below and sets the starting value of forward.
            String psread = StudyToolbox.getDICOMTag(filename, new DicomTag(0xf215, 0x1002));
            childMode = (psread != null && psread.startsWith("-")) ? 1 : 0;
        }

        // SourceDevice and ForwardDevices default to an empty string, so the length and equals
        // checks below work without a null check; owner and archiveDevice may be null.
        String owner = obj.getAttribute("OwnerDevice");

        stagedDevices = obj.getStagedDevices();
        sourceDevice = obj.getAttribute("SourceDevice", "");
        forwardDevices = obj.getAttribute("ForwardDevices", "");

        archiveDevice = obj.getArchiveDevice();
        Set destinationDevices = new HashSet();


        try
        {
            // The next device toward the archive, computed for self, becomes a destination when it
            // is not null. An IMException means no route was found and returns 1.
            String nextArchiveToArchive = obj.getNextToArchiveDevice(self);
            if ( nextArchiveToArchive != null )
            {
                destinationDevices.add(nextArchiveToArchive);
            }
        }
        catch(IMException ie)
        {
            genLogger.syslog(3, "Could not find root toward archive device " + archiveDevice);

            return 1;
        }

        String[] children;
        if(childMode != 0)
        {
            children = self.getChildren();
            if (children!=null)
            {
                // setStaged holds flag/value pairs for one modify call; e.g. unstaged children A
                // and B give "--setstaged A --setstaged B". The owner is never staged here.
                Vector setStaged = new Vector();
                //mark every child that is neither staged nor the owner as staged
                for (int i=0; i< children.length; i++)
                {
                    genLogger.syslog(7, "Check and add child to stagedDevices: " + children[i]);
                    if(!stagedDevices.contains(children[i]) &&
                            !children[i].equals(owner) )
                    {
                        setStaged.add("--setstaged");
                        setStaged.add(children[i]);
                    }
                }
                try
                {
                    obj.modify(setStaged);
                }
                catch(IMException ie)
                {
                    genLogger.syslog(3, "Error adding staged device(s) to storestate.rec file of " + study);
                    return 1;
                }
                // This loop still tests the stagedDevices set read before modify, so it creates a
                // child_ STUDYDIR reference for exactly the children just staged. stagedDevices is
                // then re-read so that these children join the destinations below.
                for (int i=0; i< children.length; i++)
                {
                    if ((!stagedDevices.contains(children[i])) &&
                            (!children[i].equals(owner)))
                    {
                        ReferenceCounter.createReference("STUDYDIR",study, "child_" + children[i]);
                    }
                }
                stagedDevices = obj.getStagedDevices();
            }
            //Parent shall always get the study
            String m_Parent = self.getParent();
            if(m_Parent != null)
                destinationDevices.add(m_Parent);
        }
        else
        {
            //if the object was forwarded we must also forward it
            if(forwardDevices.length() > 0)
            {
                // ForwardDevices is split on whitespace; e.g. "A B" adds A and B.
                StringTokenizer dstTokenizer = new StringTokenizer(forwardDevices);
                while(dstTokenizer.hasMoreTokens())
                {
                    destinationDevices.add(dstTokenizer.nextToken());
                }
            }
        }

        /* an owner that is a direct child or parent, and not the sender, gets the object too */
        if(owner != null)
        {
            if(!owner.equals(hostid))
            {
                if(self.isChild(owner) || self.isParent(owner))
                {
                    destinationDevices.add(owner);
                }
            }
        }

        // Every staged device becomes a destination, including children staged above; the set
        // removes duplicates such as an owner that is also staged.
        if(!stagedDevices.isEmpty() ) {
            Iterator it_staged = stagedDevices.iterator();
            while(it_staged.hasNext())
            {
                destinationDevices.add((String)it_staged.next());
            }
        }

        String selfid = self.getId();
        // forward decides whether this device archives or commits the object itself. It starts
        // true only for childMode 0, and the branches below adjust it. Archive "yes" means a local
        // archive, "external" means an external store, and ExternalStore names that store.
        forward = childMode==0;
        hasArchive  = "yes".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive"));
        boolean hasExternal = "external".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive"));
        String externalStore = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore");
        boolean needsSetParentStaged = false;
        genLogger.syslog(7, "Start Archive 0 : " + forward + " Has Archive: " + hasArchive + " [ArchiveDevice: " + archiveDevice + "]");          
        // Retrieved objects with a local archive: when the sender is "archive" they are not
        // archived again and parent staging is requested. Otherwise a null archive device gives
        // false, "@TOP" keeps forward only on a device with no parent or with parentDbOnly, and
        // any other value needs self to be that device.
        if("yes".equals(obj.getAttribute("Retrieved")))
        {
            genLogger.syslog(7, "Retrieved");          
            if(hasArchive)
            {
                if( "archive".equals(hostid) )
                {
                    forward = false;
                    needsSetParentStaged = true;
                    genLogger.syslog(7, "Host ID is 'archive' " + forward );
                }
                else
                {
                    if( null == archiveDevice  )
                        forward = false;
                    else if( "@TOP".equals(archiveDevice))
                    {
                        forward = forward && (null == self.getParent() || parentDbOnly);
                    }
                    else
                    {
                        forward = archiveDevice.equals(selfid);
                    }
                }
            }
            else if(hasExternal)
            {
                // With an external store and an "@TOP" archive device, a top device keeps forward
                // and records "<ExternalStore>@<selfid>"; e.g. EXT and N1 give "EXT@N1". Another
                // store-qualified archive device clears forward.
                String externalRetrieve = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalRetrieve");
                if( "@TOP".equals(archiveDevice))
                {
                    forward = forward && (null == self.getParent() || parentDbOnly);
                    if (forward)
                    {
                        if(!setArchiveDevice(obj, study, externalStore + "@" + selfid))
                        {
                            return 1;
                        }
                    }
                }
                else if( null != archiveDevice && ! archiveDevice.equals(externalStore + "@" + selfid) )
                {
                    forward = false;
                }
                else if( ! sourceDevice.equals(externalRetrieve) )
                {
                    //retrieved from a source other than the external retrieve device
                }
                // An object whose sender is the external retrieve device is not committed again.
                // The external store is removed from the destinations and parent staging is
                // requested.
                if( null != hostid && hostid.equals(externalRetrieve) )
                {
                    //hostid is the name of the device from which the study is retrieved
                    forward = false;
                    destinationDevices.remove(externalStore);
                    needsSetParentStaged = true;
                }
            }
        }
        else //Object is NOT retrieved
        {
            genLogger.syslog(7, "NOT Retrieved");          
            // Not retrieved: "@TOP" is claimed by the top device with its own id. Otherwise this
            // device archives only when the archive device equals its id, or equals
            // "<ExternalStore>@<selfid>" when an external store is configured and the value
            // contains "@".
            if(null != archiveDevice)
            {
                if( archiveDevice.equals("@TOP") )
                {
                    forward = forward && (null == self.getParent() || parentDbOnly);
                    if (forward)
                    {
                        if(!setArchiveDevice(obj, study, selfid) )
                        {
                            return 1;
                        }
                    }
                }
                else
                {
                    if(hasExternal && archiveDevice.indexOf("@") != -1 )
                    {
                        forward = forward && archiveDevice.equals(externalStore + "@" + selfid);
                    }
                    else
                    {
                        forward = forward && archiveDevice.equals(selfid);
                    }

                }
            }
            else //archiveDevice is null
            {
                // With no archive device yet, a childMode 0 object on a device with any archive
                // claims the role for this device: ExternalStore "EXT" and selfid "N1" record
                // "EXT@N1", otherwise "N1". forward stays true.
                if( childMode == 0 && (hasArchive || hasExternal) )
                {
                    if(!setArchiveDevice(obj, study, hasExternal ? IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore") + "@" + selfid : selfid ))
                    {
                        return 1;
                    }
                    needsSetParentStaged = true;
                }
            }
        }


        // Under parentDbOnly, the parent is dropped for childMode 0 or with multiple clusters, and
        // parent staging is then skipped even when it was requested. Any throwable from
        // setParentStaged returns 1.
        if(parentDbOnly && (childMode == 0 || hasMultipleClusters))
        {
            destinationDevices.remove(self.getParent());
        }
        else if(needsSetParentStaged)
        {
            try {
                genLogger.syslog(6, "Set parent staged recursively for " + study);
                DotcomToolbox.setParentStaged(study);
            } catch (Throwable e) {
                genLogger.syslog(3, "Could not start setting parent staged recursively for " + study);
                return 1;
            }
        }

        genLogger.syslog(7, "Start Archive 1 : " + forward + " Has Archive: " + hasArchive + " [ArchiveDevice: " + archiveDevice + "]");

        // For a local archive, the "archive" reference is added before put.sh is queued. -H passes
        // the sender only when hostid is non-empty, and the task user ID depends on whether the
        // object is a PbR.
        if(forward)
        {
            if(hasArchive)
            {
                ReferenceCounter.addReference("OBJECTFILE", study+"/"+file, "archive");
                String archiveOpt = "";
                if(null != hostid && hostid.length() != 0 )
                    archiveOpt = " -H "+hostid;

                String userID = pbr ? "0223" : "0224";

                Helper.startTask(IMEnv.getEnv("ARCHIVE_HOME") + "/put.sh -s \"" + study + "\" -f \"" + file + "\"" + archiveOpt, userID, 
                        IMEnv.getEnv("TASKD_NET_QUEUE"));
            }
            else if(hasExternal)
            {
                // When the external store is not already a destination, a commit_dev_ reference is
                // created and CommitmentSender is started. Otherwise only that reference is added,
                // and the store is reached by the ObjectForward loop below.
                if(!destinationDevices.contains(externalStore))
                {
                    ReferenceCounter.createReference("OBJECTFILE", study+"/"+file, "commit_dev_" + externalStore);
                    // The task class prefix is the last path segment of CASES_HOME; e.g.
                    // "/opt/x/cases" gives "cases.CommitmentSender".
                    String cases_name = IMEnv.getEnv("CASES_HOME");
                    int x = cases_name.lastIndexOf('/');
                    if ( x != -1 )
                    {
                        cases_name = cases_name.substring(x+1);
                    }
                    Helper.startTask(cases_name + ".CommitmentSender -f -s \"" + study + "\" -o \"" + file + "\" -H \"" + hostid + "\"", "0229", "class", IMEnv.getEnv("TASKD_CPU_QUEUE"));
                }
                else // if(!destinationDevices.contains(externalStore))
                {
                    ReferenceCounter.addReference("OBJECTFILE", study+"/"+file, "commit_dev_" + externalStore);
                }
            }//if(hasArchive)
        } //if(forward)
        else {
            // Even when this device does not archive the object, a commitment request is started
            // when a sender is known. For a local archive the sender "archive" is excluded; for an
            // external store, a destination that already includes the store is excluded. This
            // reads the same property as hasArchive.
            if("yes".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive")))
            {
                if( hostid != null && !"archive".equals(hostid) )
                {
                    String cases_name = IMEnv.getEnv("CASES_HOME");
                    int x = cases_name.lastIndexOf('/');
                    if ( x != -1 )
                    {
                        cases_name = cases_name.substring(x+1);
                    }

                    Helper.startTask(cases_name + ".CommitmentSender -f -s \"" + study + "\" -o \"" + file + "\" -H \""+hostid+"\"", "0229", "class", IMEnv.getEnv("TASKD_CPU_QUEUE"));
                }
            }
            else if(hasExternal)
            {
                if(null!=hostid && !destinationDevices.contains( externalStore ) )
                {
                    String cases_name = IMEnv.getEnv("CASES_HOME");
                    int x = cases_name.lastIndexOf('/');
                    if ( x != -1 )
                    { 
                        cases_name = cases_name.substring(x+1);
                    }
                    Helper.startTask(cases_name + ".CommitmentSender -f -s \"" + study + "\" -o \"" + file + "\" -H \""+hostid+"\"", "0229", "class", IMEnv.getEnv("TASKD_CPU_QUEUE"));
                }
            }
        } //else //if(forward)

        // The sender never gets the object back; a null hostid removes nothing.
        destinationDevices.remove(hostid);
        //====================================  Forward  ===================================
        if( !destinationDevices.isEmpty() ) {
            //State the definitions of some parameters of ObjectForward
            String pbr_arg = "";
            // For a non-PbR object, the first name listed by FilterNames("PbR", 1) in the study's
            // data directory is passed with -r. Its tag value "HIGH" sets fwd_high, and it gets a
            // startafwd_ reference that is held until every task below has been queued. A PbR
            // object takes fwd_high from its own tag.
            String registering_priority = "";
            boolean fwd_high = false;
            String fwd_userid = "";
            if(!pbr){
                String reindex_dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
                String[] temp_list = new File(reindex_dir).list(new FilterNames("PbR", 1));
                if(temp_list.length > 0)
                {
                    fwd_high = "HIGH".equals(StudyToolbox.getDICOMTag(reindex_dir + "/" + temp_list[0], new DicomTag(0x0032, 0x000C)));
                    fwd_userid = temp_list[0];
                    ReferenceCounter.addReference("OBJECTFILE", study+"/"+fwd_userid, "startafwd_"+file);
                    pbr_arg = " -r "+fwd_userid;
                }
            } else if (pbr){
                //PbR itself came in
                fwd_high = "HIGH".equals(StudyToolbox.getDICOMTag(RepositoryHandler.getLocation(RepositoryHandler.DATA, study)+"/"+file, new DicomTag(0x0032, 0x000C)));
                fwd_userid = "";
            }

            Iterator fwd_to = destinationDevices.iterator();
            while(fwd_to.hasNext())
            {
                String xferName = (String)fwd_to.next();
                // The task ID is picked in this order: the external store destination gets the
                // same IDs as the archive put; other destinations pick by fwd_high; and each pair
                // then depends on pbr.
                if(xferName.equals(externalStore))
                {
                    registering_priority = pbr ? "0223" : "0224";
                }
                else if( fwd_high )
                {
                    registering_priority = pbr ? "0077" : "0078";
                }
                else
                {
                    registering_priority = pbr ? "0198" : "0197";
                }

                genLogger.syslog(6, "start autoforward " + study + "/" + file + " to " + xferName);
                // Two references per destination, named by file and destination, are added before
                // that destination's ObjectForward task is queued.
                ReferenceCounter.addReference("OBJECTFILE", study+"/"+fwd_userid, "fwd_"+file+"_"+xferName);

                ReferenceCounter.addReference("OBJECTFILE", study+"/"+file, "forward_"+xferName);

                String cases_name = IMEnv.getEnv("CASES_HOME");
                int x = cases_name.lastIndexOf('/');
                if ( x != -1 )
                {
                    cases_name = cases_name.substring(x+1);
                }
                // pbr_arg hands the study's PbR object to ObjectForward via -r
                Helper.startTask(cases_name + ".ObjectForward -s \"" + study + "\" -o \"" + file + "\"" +
                        " -u system -H " + xferName + " -C \"" + hostid + "\"" + pbr_arg,
                        registering_priority, "class", IMEnv.getEnv("TASKD_NET_QUEUE"));

            }
            // The startafwd_ reference is removed only after every per-destination reference above
            // exists.
            if(fwd_userid.length() > 0)
                ReferenceCounter.removeReference("OBJECTFILE", study+"/"+fwd_userid, "startafwd_"+file);

        }
        return 0;
    }

    private boolean setArchiveDevice(StoreState obj, String study, String archDev)
    {
        Vector vect = new Vector();
        vect.add("--archive");
        vect.add("@Archive-" + archDev);
        try {
            obj.modify(vect);
        } catch (IMException ie) {
            genLogger.syslog(3, "Error setting archive device for " + study);
            return false;
        }
        try {
            genLogger.syslog(6, "Start synchronizing study attributes from autoforward for " + study);
            DotcomToolbox.synchronizeAttributes(study, null);
            return true;
        } catch (Throwable e) {
            genLogger.syslog(3, "could not start synchronizing study attributes from autoforward for " + study);
            return false;
        }
    }


    /**
     * Drops the "autofwd" reference on the object file; it does nothing when study or file is
     * missing.
     */
    protected void cleanup(Properties props)
    {
        String study = props.getProperty("study");
        String file  = props.getProperty("file");
        if(null == study || null == file) return;
        ReferenceCounter.removeReference("OBJECTFILE", study+"/"+file, "autofwd");
    }

    /**
     * E.g. study S, file F and hostid H give "Autoforwarding S/F [received from: H]"; with no
     * hostid the bracket part is omitted.
     */
    protected String toPrintString(Properties props)
    {
        String study = props.getProperty("study", "UNKNOWN_STUDY");
        String file  = props.getProperty("file", "UNKNOWN_OBJECT");
        String replicator = props.getProperty("hostid", "");
        if( !"".equals(replicator) ) replicator = " [received from: " + replicator + "]";

        return "Autoforwarding " + study + "/" + file + replicator;
    }

    /**
     * retval -1 gives key autofwd.<study>.failed. A positive retval gives a message only when
     * retry is divisible by ten, including 0; e.g. retval 1 at retry 20 gives key
     * autofwd.<study>.20 and "[Retry #20]". Other values give null.
     */
    protected DrWatson getWatsonMessage(Properties props, int retry, int retval)
    {
        String study = props.getProperty("study", "UNKNOWN_STUDY");
        String file  = props.getProperty("file", "UNKNOWN_OBJECT");
        String replicator = props.getProperty("hostid", "");

        if( !"".equals(replicator) ) replicator = " [received from: " + replicator + "]";

        String wmsg = "autofwd." + study;
        String smsg = "Autoforwarding " + study + "/" + file + replicator;
        if ( retval == -1 )
        {
            return new DrWatson(wmsg+".failed", 1, 0, "FAILED: " + smsg);
        }
        if ( retval > 0 && (retry%10) == 0 )
        {
            return new DrWatson(wmsg+"."+retry, 1, 0, "ERROR: " + smsg + " [Retry #" + retry + "]");
        }
        return null;
    }

    /**
     * Runs the script once with retry 0 and prints the returned code.
     */
    public static void main(String[] argv)
    {
        DcAutoForward ca = new DcAutoForward();

        int res = ca.run(argv, 0);
        System.out.println("Return: "+res);
    }
}
