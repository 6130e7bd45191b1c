/*
 * Registers one DICOM object file of a study as a command-line script built on IMScript hooks.
 * parseArguments turns options into a Properties set, and runCommand, cleanup, toPrintString and
 * getWatsonMessage all read their study, file, hostid, user and reindex values from it. runCommand
 * hands these to RegisterDicomFile and maps its outcome or any exception to an integer code.
 * getWatsonMessage turns that code and the retry count into an optional alert, and cleanup drops
 * the "dcreg" reference held on the object file.
 */
package cases;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dicom.RegisterException;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMScript;
import mellevex.util.ReferenceCounter;

import java.util.Properties;

public class Dcreg extends IMScript
{
    /**
     * Stores each recognised option under its property key and keeps parsing after an unknown
     * option, so one bad flag still yields a false result without losing the others.
     */
    protected boolean parseArguments(String[] argv, Properties props)
    {
        boolean allok = true;
        if(null == argv)
            return false;

        try {
            GetOpt go = new GetOpt(argv, "s:f:H:ru:");
            String optchar = null;

            while (null != (optchar = go.getNextOption()))
            {
                if ("s".equals(optchar))
                {
                    props.setProperty("study", go.getArgument());
                }
                else if ("f".equals(optchar))
                {
                    props.setProperty("file", go.getArgument());
                }
                else if ("H".equals(optchar))
                {
                    props.setProperty("hostid", go.getArgument());
                }
                else if ("u".equals(optchar))
                {
                    props.setProperty("user", go.getArgument());
                }
                else if ("r".equals(optchar))
                {
                    // The option spec gives "r" no colon, so it takes no argument and the literal
                    // "true" is stored, which every reader compares against.
                    props.setProperty("reindex", "true");
                }
                else allok = false;
            }

            if (0 != go.getError()) allok = false;
        } catch(Throwable e) {
            allok = false;
        }

        return allok;
    }

    /**
     * Returns -3 when study or file is missing, 1 on any thrown exception, and otherwise whatever
     * registerDicomFile returns.
     */
    protected int runCommand(Properties props, int retry)
    {
        int retval = 0;

        RegisterDicomFile.m_genLogger.syslog(7, "NEW Dcreg started");          

        String study = props.getProperty("study");
        String file  = props.getProperty("file");
        String replicator = props.getProperty("hostid");
        String user = props.getProperty("user");
        // An absent flag falls back to "false", so reindex is true only when parseArguments saw
        // -r.
        boolean reindex = "true".equals(props.getProperty("reindex", "false"));


        if (null == study || null == file) {
            RegisterDicomFile.m_genLogger.syslog(3, "Missing arguments: [" + study + "/" + file + "]");
            return -3;
        }


        RegisterDicomFile dcmReg;
        try {
            dcmReg = new RegisterDicomFile(study, file, replicator, user, reindex);
            retval = dcmReg.registerDicomFile();
        } catch (RegisterException rexception)
        {
            retval = 1;
            RegisterDicomFile.m_genLogger.syslog(3, "EXCEPTION in DicomRegister: " + Helper.throwable2String(rexception));
        } catch(Throwable e) {
            retval = 1;
            RegisterDicomFile.m_genLogger.syslog(3, "EXCEPTION in DicomRegister: " + Helper.throwable2String(e));
        }

        RegisterDicomFile.m_genLogger.syslog(7, "NEW Dcreg finished");          

        return retval;
    }

    protected void cleanup(Properties props)
    {
        String study = props.getProperty("study");
        String file  = props.getProperty("file");
        // Without this check the key would be built from the text "null", for example
        // "null/f.dcm".
        if(null == study || null == file) return;
        ReferenceCounter.removeReference("OBJECTFILE", study+"/"+file, "dcreg");
    }

    protected String toPrintString(Properties props)
    {
        String study = props.getProperty("study", "UNKNOWN_STUDY");
        String file  = props.getProperty("file", "UNKNOWN_OBJECT");
        String replicator = props.getProperty("hostid", "");
        if( !"".equals(replicator) ) replicator = " [received from: " + replicator + "]";

        String reindex = "";
        if( "true".equals(props.getProperty("reindex")) ) reindex = " [Reindex]";

        String user = props.getProperty("user", "");
        if( !"".equals(user) ) user = " [user: " + user + "]";

        // For example, study S1, file f.dcm, -r, host h2 and user u give "Registering S1/f.dcm
        // [Reindex] [received from: h2] [user: u]".
        return "Registering "+study+ "/" + file + reindex + replicator + user;
    }

    protected DrWatson getWatsonMessage(Properties props, int retry, int retval)
    {
        String study = props.getProperty("study", "UNKNOWN_STUDY");
        String file  = props.getProperty("file", "UNKNOWN_OBJECT");
        String replicator = props.getProperty("hostid", "");
        if( !"".equals(replicator) ) replicator = " [received from: " + replicator + "]";

        String reindex = "";
        if( "true".equals(props.getProperty("reindex")) ) reindex = " [Reindex]";

        // The alert key embeds study and file, then gets ".failed" or the retry number appended.
        String wmsg = "Dcreg." + study + "." + file;
        String smsg = "Registering "+study+ "/" + file + reindex + replicator;
        // A result of -1 is always reported, whatever the retry count.
        if ( retval == -1 )
        {
            return new DrWatson(wmsg+".failed", 1, 0, "FAILED: " + smsg);
        }
        // Positive results only raise an alert on retries 0, 10, 20 and so on; retry 7 returns
        // null, as do 0, -3 and other negative codes.
        if ( retval > 0 && (retry%10) == 0 )
        {
            return new DrWatson(wmsg+"."+retry, 1, 0, "ERROR: " + smsg + " [Retry #" + retry + "]");
        }
        return null;
    }

    public static void main(String[] argv)
    {
        Dcreg ca = new Dcreg();

        int res = ca.run(argv, 0);
        System.out.println("Return: "+res);
    }
}
