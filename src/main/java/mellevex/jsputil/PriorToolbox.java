/*
 * Static helpers that find a study's prior studies and start their retrieval from an archive or a
 * query/retrieve server. getPriorResult builds a RelevantResult from the configured prior fields,
 * the caller's fields and table parameters from createTableParams. doRetrieve lets a
 * PriorRetrieveManager process that result, then walks its records: archive-sourced studies are
 * gathered and sent to ArchiveRetrieve in one batch, while query/retrieve-sourced ones are started
 * one by one, and studies already staged are skipped. The static logger and configuration reader
 * are shared by all callers, and checkAndLoad is called before each configuration read.
 */
package mellevex.jsputil;

import mellevex.archive.ArchiveRetrieve;
import mellevex.dcprocessing.PriorRetrieveConfig;
import mellevex.dcprocessing.PriorRetrieveConfigReader;
import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.exception.IMContextException;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.RelevantTableParams;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class PriorToolbox {
    
    static Syslog m_Logger = null;

    /**
     * Shared by every caller; its file path is built from the PRIOR_VAR environment value plus
     * "/priorretrieve.cfg".
     */
    public static PriorRetrieveConfigReader m_retrieveConfigReader;


    static {
        m_Logger = new Syslog("PriorToolbox",0,IMEnv.getEnv("LOG_FACILITY"));
        m_retrieveConfigReader = new PriorRetrieveConfigReader(IMEnv.getEnv("PRIOR_VAR")+"/priorretrieve.cfg");
    }
    
    public static boolean startRetrieveFromArchive (IMSession ims, Properties props) {
        // Returns true exactly when getStudies returns null; the archive-right flag is set when
        // regRights contains "A". In doRetrieve, props maps each study UID to its record source.
        return (null == (new ArchiveRetrieve (ims, null, (ims.regRights.indexOf("A")>-1) )).getStudies(props) );
    }


    /**
     * A failed state load is ignored, and the attribute lookup with default "None" then decides;
     * only the exact value "Staged" counts.
     */
    public static boolean isStagedArchive(String studyUID)
    {
        StoreState studyState = new StoreState(studyUID);
        try { studyState.load(); }
        catch (IMException e)   {}

        String stage = studyState.getAttribute("StageState", "None");
        if ("Staged".equals(stage)) {
            return true;
        }

        return false;
    }

    /**
     * Any referrer that starts with "qr_" and ends with "_get" counts as staged, whichever server
     * it names. An IOException from load reaches the caller.
     */
    public static boolean isStagedQR (String studyUid)
        throws IOException
    {
        ReferenceCounter referenceCounter = new ReferenceCounter ("STUDYDIR",studyUid );
        referenceCounter.load();
        String referrerID = "";
        for ( Enumeration e = referenceCounter.referrers(); e.hasMoreElements(); ) {
            if ( (referrerID = (String) e.nextElement()).startsWith("qr_") && referrerID.endsWith("_get")) {
                return true;
            }
        }

        return false;
    }


    /**
     * Matches only the one referrer for this server; for example, server "PACS1" gives
     * "archive_PACS1_get".
     */
    public static boolean isStagedQR (String studyUid, String qrServer)
    {
        ReferenceCounter referenceCounter = new ReferenceCounter ("STUDYDIR",studyUid );
        referenceCounter.load();
        String referrerID = "archive_"+qrServer+"_get";
        return referenceCounter.containsReferrer (referrerID);
    }


    /**
     * The server must have a row with service 'ARtv' in DEVSERVTBL, or false is returned.
     * Exceptions in that lookup are only logged, and execution goes on to the retrieve.
     */
    public static boolean startRetrieveFromQR (String qrServer, String studyUID, IMSession ims)
    {
        boolean hasArchiveRight = (ims.regRights.indexOf("A") > -1);

        try {

            String sql = "select DEVICE from "+IMEnv.getEnv ("DEVSERVTBL")+" where DEVICE=? and SERVICE='ARtv'";
            PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql);
            stmt.setString(1, qrServer);
            ResultSet rs = stmt.executeQuery ();
            if ( rs.next() ) {
            } else {
                m_Logger.syslog(3, "Image server not found " );
                return false;
            }
            rs.close ();
        } catch (Throwable e) {
            m_Logger.syslog(3, "Exception in startRetrieveFromQR() [1] " +e.toString() );
        }

            // Users with the archive right "A" still get a fresh retrieve of a staged study;
            // others get true without a new request.
            if (PriorToolbox.isStagedQR (studyUID, qrServer)) {
                if (!hasArchiveRight) return true;
            }

        try {
            // Requests the study with "SELF" as destination. Only IMGeneralException is caught
            // here, which turns the failure into false.
            QRToolbox.retrieveStudy (studyUID, "SELF", qrServer, null, ims.regID);
            return true;
        } catch (IMGeneralException e) {
            m_Logger.syslog(3, "Exception in startRetrieveFromQR() [2] " + e.getMessage() );
            return false;
        }

    }

    public static String[] getFields (IMRequest req)
    {
        String[] defaults = new String[] {"DATE","PANM","STAT","MODY","DSCR","PHRF","PHRD","SYUI","NIMG"};
        // The defaults apply when there is no request or no cFields values.
        if ( req == null ) return defaults;
        String[] fields = req.getVals ("cFields");
        if ( fields == null ) return defaults;
        return TableParams.decomposeFields (fields);
    }


    /**
     * Reads the sort list from cTableParams, or from cBack when that is absent. In that string it
     * takes the cSorts= value up to the next '&'; failing that, it loads the stored context named
     * by cContext= and reads its cSorts. Example: "a=1&cSorts=d_DATE%2CPANM&b=2" decodes to
     * "d_DATE,PANM" and gives ["d_DATE","PANM"].
     */
    public static String[] getSorts (IMSession ims, String[] defaults)
    {
        IMRequest req = ims.imRequest;
        String tableParams = req.getVal ("cTableParams");
        String sorts = null;
        if ( tableParams == null ) {
            tableParams = req.getVal ("cBack");
            if ( tableParams == null )
                return defaults;
        }

        int start = tableParams.indexOf ("cSorts=");
        int end = -1;
        if (start==-1) {
            String context = null;
            start = tableParams.indexOf ("cContext=");
            if (start==-1) {
                return defaults;
            } else {
                // 9 is the length of "cContext=", so start moves to the first character of the
                // value.
                start+=9;
                end = tableParams.indexOf ('&',start);
                if (end==-1)
                    context = tableParams.substring(start);
                else
                    context = tableParams.substring(start,end);
                IMRequest ctxReq = new IMRequest (ims);
                ctxReq.loadContext (context);
                sorts = ctxReq.getVal ("cSorts");
            }
        } else {
            // 7 is the length of "cSorts=".
            start+=7;
            end = tableParams.indexOf ('&',start);
            if (end==-1)
                sorts = tableParams.substring(start);
            else
                sorts = tableParams.substring(start,end);
        }
        StringTokenizer tokens = null;
        // Any failure in decoding or tokenizing falls back to the defaults. An empty sort value
        // gives an empty array, not the defaults.
        try {
            tokens = new StringTokenizer (Helper.URLDecode(sorts), ",");
        } catch (Throwable t) {
            return defaults;
        }
        String[] s = new String[tokens.countTokens ()];
        for (int i = 0; i < s.length; i++)
            s [i] = tokens.nextToken ();

        return s;
    }


    public static TableParams createTableParams (IMSession ims)
    {
        // A request is created when missing, and context errors are ignored, so getFields may
        // still receive null and return its defaults.
        if (ims.imRequest==null) try { ims.createIMRequest (false); } catch (IMContextException e) {}
        String[] fields = getFields (ims.imRequest);
        String[] sorts = new String[] {"d_DATE"};
        String[] extraParams = new String[] {"cStudy","cRelevName","cLocalOnly","cOpenSingle", "cBack"};
        RelevantTableParams retVal = new RelevantTableParams (ims.imRequest);
        retVal.setDefaultFields (fields);
        retVal.setDefaultSort (sorts);
        retVal.setDefaultPage (1);
        retVal.setDefaultPageSize (20);
        // These parameters are listed as extras so that study, relevance, local-only, open-single
        // and back state are carried along with the table parameters.
        retVal.setExtraParams (extraParams);

        return retVal;
    }


    public static RelevantResult getPriorResult (IMSession ims, String studyUID, int archiveDays)
    {
        // An empty field array means only the configured prior fields are used.
        return getPriorResult (ims, studyUID, archiveDays, new String[0]);
    }


    public static RelevantResult getPriorResult (IMSession ims, String studyUID, int archiveDays, String[] fields)
    {
        return getPriorResult (ims, studyUID, archiveDays, fields, false);
    }


    public static RelevantResult getPriorResult (IMSession ims, String studyUID, int archiveDays, String[] fields, boolean limitedArchive)
    {
        m_retrieveConfigReader.checkAndLoad ();
        PriorRetrieveConfig config = (PriorRetrieveConfig) m_retrieveConfigReader.getConfiguration();

        Set priorFields = new HashSet ();
        priorFields.addAll (Arrays.asList (config.getFields()));
        // The HashSet drops duplicate field names, so the order of the resulting array is not
        // defined.
        priorFields.addAll (Arrays.asList (fields));

        RelevantResult retVal = new RelevantResult(config.getFieldManager(), createTableParams (ims), archiveDays, (String[]) priorFields.toArray (new String[0]),
                                                   ims, studyUID, ims.regID, limitedArchive);
        return retVal;
    }


    public static boolean doRetrieve (IMSession ims, String studyUID, RelevantResult result)
    {
        // Defaulting to "S" keeps the later indexOf("A") checks from running on null; "S" contains
        // no "A", so those checks find no archive right.
        if (ims.regRights == null)
            ims.regRights = "S";
        m_retrieveConfigReader.checkAndLoad ();
        PriorRetrieveConfig config = (PriorRetrieveConfig) m_retrieveConfigReader.getConfiguration();
        PriorRetrieveManager manager = new PriorRetrieveManager(config, studyUID);
        manager.process (result, ims);

        boolean retVal = true;
        Properties arch = new Properties();
        // Each record is taken in turn: the manager's approval is checked, then routing follows
        // getRecordSource, "ARCHIVE" or "QR"; other sources are ignored.
        while ( result.next() ) {
            String type  = result.getRecordSource();
            String studyUID2 = result.getValue ("SYUI");
            try {
                // A marker file TMP/nuked.<uid> excludes that study; errors while checking the
                // file are ignored.
                if (new File (IMEnv.getEnv ("TMP") + "/nuked." +studyUID2).exists ())
                    continue;
            } catch (Throwable t) {}
            if ( manager.isAutoRetrieveStudy (studyUID2) ) {
                String rsrc  = result.getValue ("RSRC");
                if ("ARCHIVE".equals (type)) {
                    if (!isStagedArchive(studyUID2)) {
                        // Archive studies are only collected here, as UID to RSRC, and sent in a
                        // single request after the loop.
                        arch.setProperty (studyUID2, rsrc);
                    }
                } else if ("QR".equals (type)) {
                    try {
                        if (!isStagedQR(studyUID2)) {
                            // The call comes before "&& retVal" so every QR retrieve still runs
                            // after an earlier failure; retVal ends as the AND of all results.
                            retVal = startRetrieveFromQR (rsrc, studyUID2, ims) && retVal;
                        }
                    } catch (IOException e) {
                        // An IOException from the staging check is only logged; that study is
                        // skipped and retVal is unchanged.
                        Helper.DEBUG ("PriorToolbox.doRetrieve", Helper.throwable2String(e));
                    }
                }
            }
        }
        if (!arch.isEmpty ()) {
            retVal = startRetrieveFromArchive (ims, arch) && retVal;
        }
        return retVal;
    }

    /**
     * Returns true only when the study row exists with MAINST at or above
     * RetrievePriorOrderStatus. Example: a setting of 50 and MAINST 40 give false.
     */
    public static boolean checkStudyStatus(String studyUID)
            throws SQLException {
        IMEnv.debugLog ("AutoRetrieve: check Status for "+studyUID);
        int min_main_st = 0;
        try {
            // A missing or non-numeric setting leaves the threshold at 0.
            min_main_st=Integer.parseInt (IMEnv.getConfigProperty (IMEnv.getEnv ("PRIOR_ORDER_CFG"), "RetrievePriorOrderStatus", "0"));
        }
        catch (Throwable t){}
        PreparedStatement stmt = IMEnv.getDB().prepareStatement ("select STYIUID from "+IMEnv.getEnv ("STUDYTBL")+" where STYIUID=? AND MAINST >="+min_main_st);
        stmt.setString (1, studyUID);
        ResultSet rs = stmt.executeQuery ();
        if (!rs.next ()) {
            IMEnv.debugLog ("AutoRetrieve: Prior Retrieve should not be started for "+studyUID+" ["+ min_main_st +"]");
            return false;
        }
        rs.close ();
        IMEnv.debugLog ("AutoRetrieve: start Prior Retrieve for "+studyUID+" ["+ min_main_st +"]");
        return true;
    }


    public static void startAutoretrieving (String studyUID)
    {
        // Runs PRIOR_HOME/autoretrieve.sh with the study UID and "start" as its arguments.
        Helper.runCommand (new String[] {
            IMEnv.getEnv ("PRIOR_HOME")+"/autoretrieve.sh",
            studyUID,
            "start"
        });
    }
}
