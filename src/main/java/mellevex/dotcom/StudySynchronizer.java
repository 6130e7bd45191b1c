package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.LockMgr;
import mellevex.util.MultipartRequest;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;


public class StudySynchronizer
{
    public final static String[] TableNameWithUniqAttr = {"Dcstudy:FOLDER",
    "Dcobject:FNAME",
    "Dcreport:PBRIUID"
    };

    static LockMgr lockMgr = new LockMgr();

    /** send MultipartRequest to target take care of client side http access.
    */
    private static void sendMprToHost(String ComputerId,
        MultipartRequest mpr)
        throws SQLException, IOException, IMException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String url;
        boolean ssl;
        
        pstmt = IMEnv.getDB().prepareStatement(
            "select HOST, PROTOCOL from "+IMEnv.getEnv("TARGETTBL")+
            " where ID=?"
            );
        pstmt.setString(1, ComputerId);
        rs = pstmt.executeQuery();
        if (rs.next())
        {
            url = rs.getString("HOST");
            ssl = "S".equals(rs.getString("PROTOCOL"));
        }
        else
        {
            rs.close();
            rs = null;
            pstmt = null;
            throw new IMException("Device "+ComputerId+" is not found in the devices table");
        }
        rs.close();
        rs = null;
        pstmt = null;

        String protocol = ((ssl) ? "https" : "http");

        String tmpHttpsPort = ((ssl) ? IMEnv.getEnv("HTTPS_PORT") : IMEnv.getEnv("HTTP_PORT"));
        int port = -1;
        try
        {
            port = Integer.parseInt(tmpHttpsPort);
        }
        catch (Throwable ig) {}

        Properties respHeaders = new Properties();
        String url_res = "/dotcom/syncStudy.jsp";
        String postbody = "";
        Properties reqHeaders = new Properties();
        reqHeaders.setProperty("Content-Type",  mpr.getContentType());
        IMRemoteHttpCommand http = new IMRemoteHttpCommand(protocol, url, port, url_res);
        http.setTimeout(2*60*1000L); // 2 mins.
        postbody = http.call(mpr.getMultipartBody(), reqHeaders, respHeaders);

        int rcode = 0;
        try
        {
            rcode = Integer.parseInt(respHeaders.getProperty("HTTP_RESPONSE_CODE"));
        }
        catch (Throwable ig) {}
        if (rcode == 0) throw new IMException("Can't connect to reference server http status code :"+rcode);
        else if (rcode != 200)
        {
            throw new IMException(respHeaders.getProperty("HTTP_RESPONSE_MESSAGE",""));
        }
        if (postbody.indexOf("OK")==-1)
        {
            throw new IMException("Database Only server failed");
        }
    }

    private static MultipartRequest makeRequest(String studyUID) throws SQLException
    {
        MultipartRequest mpr = new MultipartRequest();
        mpr.addParam("cStudy", studyUID, 0);
        int i = 0;
        for (int j=0; j<TableNameWithUniqAttr.length; j++)
        {
            String TableName = TableNameWithUniqAttr[j].split(":")[0];
            String uniq_attr = TableNameWithUniqAttr[j].split(":")[1];
            PreparedStatement pstmt = IMEnv.getDB().prepareStatement(
                "select * from "+TableName+
                " where STYIUID = ?");
            pstmt.setString(1, studyUID);
            ResultSet rs = pstmt.executeQuery();
            int rownum = 0;
            ResultSetMetaData rsm = rs.getMetaData();
            int colCount = rsm.getColumnCount();
            StringBuffer fields = new StringBuffer(1024);
            int colID=-1;
            for (int k=1; k<=colCount; k++)
            {
                String colname = rsm.getColumnName(k);
                if (colname.equals("ID"))
                {
                    colID = k;
                    continue;
                }
                fields.append(",").append(colname);
            }
            StringBuffer values = new StringBuffer(1024);
            StringBuffer uniq_values = new StringBuffer(2048);
            while (rs.next())
            {
                StringBuffer value = new StringBuffer(1024);
                for (int k=1; k<=colCount; k++)
                {
                    if (k == colID) continue;
                    String val = rs.getString(k);
                    if (rsm.getColumnClassName(k).equals("java.lang.String") && !rs.wasNull())
                    {
                        value.append(",'").append(Helper.sqlEncode(val)).append("'");
                    }
                    else
                    {
                        if (!rs.wasNull())
                        {
                            value.append(",").append(val);
                        }
                        else
                        {
                            value.append(",").append("null");
                        }
                    }
                }
                uniq_values.append("\n").append(rs.getString(uniq_attr));
                values.append("\n").append(value.toString().substring(1));
                rownum ++;
            }
            mpr.addParam("cTableName"+i, TableName, 0);
            mpr.addParam("cTableRows"+i, ""+rownum, 0);
            mpr.addParam("cUniqAttr"+i, uniq_attr, 0);
            mpr.addParam("cFields"+i, fields.toString().substring(1), 0);
            if (rownum > 0)
            {
                mpr.addParam("cUniqValues"+i, uniq_values.toString().substring(1), 0);
                mpr.addParam("cValues"+i, values.toString().substring(1), 0);
            }
            else
            {
                mpr.addParam("cUniqValues"+i, "", 0);
                mpr.addParam("cValues"+i, "", 0);
            }
            i++;
        }
        mpr.addParam("cNumTables", ""+i, 0);
        return mpr;
    }

    private static boolean checkMD5Sum(String studyUID, byte[] body)
    {
        String location = RepositoryHandler.getLocation(
            RepositoryHandler.DATA, studyUID);
        String fname = location+"/.info/querymd5sum";
        File f = new File(fname);
        String md5sumOld = Helper.readTextFile(fname);
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(body);
            byte[] digest = md.digest();
            String md5sum = java.util.Base64.getEncoder().encodeToString(digest);
            if (f.exists() && md5sum.equals(md5sumOld)) return false; //not changed
            else return true;
        }
        catch (NoSuchAlgorithmException e) {}
        return true;
    }

    private static void writeMD5Sum(String studyUID, byte[] body)
    {
        String location = RepositoryHandler.getLocation(
            RepositoryHandler.DATA, studyUID);
        String fname = location+"/.info/querymd5sum";
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(body);
            byte[] digest = md.digest();
            String md5sum = java.util.Base64.getEncoder().encodeToString(digest);
            Helper.writeTextFile(fname, md5sum);
        }
        catch (NoSuchAlgorithmException e) {}
    }


    /** Sends the database rows of the study to the given device,
    unless they are unchanged since the last synchronization and force is false.
    */
    public static void syncQuery(String ComputerId, String studyID, boolean force)
    throws SQLException, IMException
    {
        if (!lockMgr.lockOnce(studyID))
        {
            throw new IMException("Can't get synchronization lock for study "+studyID);
        }
        try
        {
            long startTime = System.currentTimeMillis();
            IMEnv.debugLog("Dotcom::syncQuery()");

            MultipartRequest mpr = makeRequest(studyID);
            mpr.setBoundary("--["+studyID+"]--");
            if (force || checkMD5Sum(studyID, mpr.getMultipartBody()))
            {
                sendMprToHost(ComputerId, mpr);
                writeMD5Sum(studyID, mpr.getMultipartBody());
            }
            
            IMEnv.debugLog("Dotcom::syncQuery take: "+(System.currentTimeMillis()-startTime));
        }
        catch (IOException ioe)
        {
            throw new IMException(ioe.getMessage());
        }
        finally
        {
            lockMgr.release(studyID);
        }
    }

    /**
     * Start a task that runs the synchronization for studyUID.
     * @param studyUID the study UID.
     * @param force if true the synchronization is done wether the status
     * of the study has changed or not.
     */
    public static void startTask(String studyUID, boolean force)
    {
        try
        {
            if(!DotcomConfig.isParentDbOnly()) return;

            String module_name = IMEnv.getEnv("DOTCOM_HOME");

            int v1 = module_name.lastIndexOf('/');
            if(v1!=-1) module_name = module_name.substring(v1+1);  //remove left "/" (if any)

            //build the command line string
            StringBuffer command = new StringBuffer();
            command.append(module_name).append(".StudySynchronizerTask");
            if(force)
            {
                command.append(" -f"); //force
            }
            command
                .append(" -s\"").append(studyUID).append("\"")
                ;
            Helper.startTask(command.toString(),
                "0060",
                "class",
                IMEnv.getEnv("TASKD_NET_QUEUE"));
        }
        catch(IMException e)
        {
            IMEnv.debugLog(e.toString());
        }
    }

    public static void runTask(String studyUID, boolean force)
    {
        try
        {
            if(DotcomConfig.isParentDbOnly())
            {
                try
                {
                    syncQuery(IMEnv.getDotcomConfig().getSelfDevice().getParent(), studyUID, force);
                    return;
                }
                catch(Throwable ignore)
                {
                    Helper.DEBUG("StudySynchronizer.runTask", Helper.throwable2String(ignore));
                }
            }
        }
        catch(IMException e)
        {
            IMEnv.debugLog(e.toString());
        }
        startTask(studyUID, force);
    }
}
