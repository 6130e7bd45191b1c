/*
 * Command-line network script that asks the device owning a study to re-synchronize it up to this
 * device. The -s study UID goes into the shared Properties. runCommand requires this device to be
 * DB-only, loads the study's StoreState to find its OwnerDevice, skips orders, and then calls the
 * owner's sync2parent page over HTTP. getPeer reads the same OwnerDevice, so the network peer is
 * the owner. resyncFromChild turns a failed connection, a non-200 status or a reply without "OK"
 * into an IMException.
 */
package dotcom;

import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.OperToolbox;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMNetScript;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

/**
 *	Asks the owner device of a study to re-synchronize it to this device
 */
public class SyncFromChildTask extends IMNetScript {
	
    //Non-operation log
    static Syslog genLogger = new Syslog("SyncFromChildTask", 0, IMEnv.getEnv("LOG_FACILITY"));
    
    protected boolean parseArguments(String[] args, Properties cgi) {
        
        boolean ret = true;
        GetOpt opt;
        String optChar;
        
        try {
            // "s:" accepts only -s with one argument; any other option sets the result to false.
            opt = new GetOpt(args, "s:");
            optChar = null;
            while (null != (optChar = opt.getNextOption())) {
                if ("s".equals(optChar)) {
                    cgi.setProperty("studyUid", opt.getArgument());
                } else {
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
        
        String studyUid, ownerDev;
        
        try {
            if (! IMEnv.getDotcomConfig().getSelfDevice().isDbOnly()){
                genLogger.syslog(3, "SyncFromChildTask : " + "current device is not a consolidation worklist server.");
                return -1;
            }
            
            studyUid = cgi.getProperty("studyUid");
            StoreState ss = new StoreState(studyUid);
            ss.load();
            // "NULL" is the default for a missing attribute, so a stored value of literally "NULL"
            // is treated the same way.
            ownerDev = ss.getAttribute("OwnerDevice", "NULL");
            if( "NULL".equals(ownerDev) ) {
                genLogger.syslog(3, "SyncFromChildTask : " + "owner device is not set for study " + studyUid);
                return -1;
            }
            genLogger.syslog(7, "SyncFromChildTask:: start " +
                    "re-synchronizing " + studyUid + " from " + ownerDev + " [" + this + "]");
            
            // The order check comes after the owner lookup, so an order with no OwnerDevice
            // returns -1 rather than 0.
            if(OperToolbox.isOrder(studyUid)){
                genLogger.syslog(6, "SyncFromChildTask:: " + studyUid + " is an order.");
                return 0;
            }
            
            resyncFromChild(ownerDev, studyUid);
            genLogger.syslog(7, "SyncFromChildTask:: " + 
                    "re-synchronizing " + studyUid + " from " + ownerDev + " returned [" + this + "]");
            return 0;
            
        } catch (SQLException ex) {
            genLogger.syslog(3, "SyncFromChildTask:: " + ex.toString());
        } catch (IOException ex) {
            genLogger.syslog(3, "SyncFromChildTask:: " + ex.toString());
        } catch (IMException ex) {
            genLogger.syslog(3, "SyncFromChildTask:: " + ex.toString());
        }
        // Reached only after a caught SQLException, IOException or IMException.
        return 1;
    }
    
    /** Get the ID of the peer server.
     */
    protected String getPeer(Properties cgi) {        
        String studyUid = cgi.getProperty("studyUid");
        StoreState ss = new StoreState(studyUid);
        // A load failure is ignored, so the attribute lookup falls back to its default and the
        // method returns null.
        try { ss.load(); } catch (IMException e) { }
        String ownerDev = ss.getAttribute("OwnerDevice", "NULL");
        return "NULL".equals(ownerDev) ? null : ownerDev;
    }
    
    private static void resyncFromChild(String ownerDev, String studyUid) throws SQLException, IOException, IMException
    {
        Properties httpRet = new Properties();
        // The study UID is URL-encoded into the cStudy parameter, and httpRet receives response
        // details such as HTTP_RESPONSE_CODE and HTTP_RESPONSE_MESSAGE.
        String sPage = Dotcom.getHttpPage(ownerDev, "/dotcom/sync2parent.jsp?cStudy=" + Helper.URLEncode(studyUid), null, null, httpRet);
        
        int code = 0;
        // A missing or non-numeric code leaves code at 0, which is reported below as a connection
        // failure.
        try {code = Integer.parseInt(httpRet.getProperty("HTTP_RESPONSE_CODE"));
        } catch(Throwable e){}
        
        if(code == 0) throw new IMException("Can't connect to reference server http status code :" + code);
        if(code != 200) throw new IMException(httpRet.getProperty("HTTP_RESPONSE_MESSAGE", ""));
        // Any occurrence of "OK" anywhere in the page body counts as success.
        if(sPage.indexOf("OK") == -1) throw new IMException("Processing request on child device failed");			
    }
}
