package mellevex.jsputil;

import mellevex.actions.UserList;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.lists.ListDescriptor;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.Proxy;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class FolderToolbox {

    //      -------------
    //      DEBUGGING
    //      -------------
  
    private static final Syslog SYSLOG = new Syslog("FolderToolbox:", 0, IMEnv.getEnv("LOG_FACILITY"));
    private static final boolean DEBUG = true;

    protected static void DEBUG(String Str) {
        SYSLOG.syslog(7, Str);
    }

    //      -------------
    //      INTERFACE
    //      -------------
    
    /**
     * Checks the folder name. It throws an IMException if:
     * <UL>
     *  <LI> the folder already exists;
     *  <LI> the name is empty
     *  <LI> the name starts with '.'
     *  <LI> the name contains illegal character(s)
     * </UL>
     *
     * @param user the user the folder is created for
     * @param folderName the folder name
     **/
    public static void checkFolderName(String user, String folderName) throws IMException {
        // getFolders returns "user/name" entries, so the candidate is built in the same form
        // before comparing.
        if (getFolders(user).contains(user+"/"+folderName)) {
            throw new IMException("A folder with this name already exists!");
        }
        // A name made only of whitespace is rejected as empty. This check runs after the duplicate
        // check, so folderName must not be null.
        if ("".equals(folderName.trim())) {
            throw new IMException("The folder name should not be empty.");
        }
        // Names starting with '.' would be hidden, because getFolders skips such entries.
        if (folderName.startsWith(".")) {
            throw new IMException("The folder name should not start with '.'!");
        }
        // The forbidden characters are the single quote, tab, carriage return, line feed,
        // backslash, '/' and ';'. A '/' would break decomposeFolderName, which splits at the first
        // slash, and would also add a level to the path built by getFolder.
        if (folderName.indexOf('\'')!=-1 ||
            folderName.indexOf('\011')!=-1 ||
            folderName.indexOf('\015')!=-1 ||
            folderName.indexOf('\012')!=-1 ||
            folderName.indexOf('\134')!=-1 ||
            folderName.indexOf('/')!=-1 ||
            folderName.indexOf(';')!=-1
        ) {
            // The message carries HTML markup, so the user-supplied name is HTML-encoded before
            // being embedded.
            throw new IMException("<CENTER>The Folder named "+Helper.htmlEncode(folderName, true)+" contains illegal character(s)."+
                              "<BR>Please, remove them.</CENTER>");
        }
    }

    /**
     * Returns true if the study is static in the folder.
     *
     * @param studyInsUID the study to lookup
     * @param folder the folder containing the study (user_id/folder)
     * @return true if the study is static, and false if not
     * @exception RuntimeException if the study is not in the folder
     **/
    public static boolean isStudyStatic(String studyInsUID, String folder) {
        String query = "select FOLDERLF from "+IMEnv.getEnv("STUDYTBL")+" where STYIUID=?"+
                        " and FOLDER=?";
        try {
            PreparedStatement st = IMEnv.getDB().prepareStatement(query);
            st.setString(1, studyInsUID);
            st.setString(2, folder);
            ResultSet rs = st.executeQuery();
            boolean oneSelected=rs.first();
            if (!oneSelected) {
                throw new RuntimeException("isStudyStatic: The study "+studyInsUID+" is not present in folder "+folder+"!");
            }
            String folderLF = rs.getString("FOLDERLF");
            // Any FOLDERLF containing "L" means the entry is a link, so the second query is
            // skipped.
            if (folderLF!=null && folderLF.indexOf("L")>=0) {
                DEBUG("isStudyStatic: study "+studyInsUID+" is not static...");
                return false;
            }
            query = "select * from "+IMEnv.getEnv("STUDYTBL")+" where STYIUID=?"+
                    " and FOLDER=''";
            PreparedStatement st2 = IMEnv.getDB().prepareStatement(query);
            st2.setString(1, studyInsUID);
            // A study that is not flagged "L" counts as static only when no row with an empty
            // FOLDER exists for the same UID.
            boolean isStaticInProcessing = !(st2.executeQuery().first());
            DEBUG("isStudyStatic: study "+studyInsUID+" is " + (isStaticInProcessing?"":"not ") + "static...");
            return isStaticInProcessing;
        } catch (SQLException e) {
            DEBUG("isStudyStatic: SQLException:"+e.getMessage()+" query="+query);
            // A database error is reported as "not static". Callers such as removeFromFolder then
            // take the link path.
            return false;
        }
    }

    /**
     * Adds a study to a folder. Adds the entry to the STUDYTBL DB table.
     * A static study is copied into the folder, otherwise a linked
     * entry is added.
     *
     * Returns the StudyInsUID of the new study if static,
     *         StudyInsUID of old study if link
     *   or    StudyInsUID=null if failed
     *
     * @param is the session of the current user
     * @param folder the folder (user_id/folder_name)
     * @param studyInsUID the study to add
     * @param statically the study should be copied into the
     *        folder rather than just linked
     **/
    public static String addToFolder(IMSession is, String folder, 
            String studyInsUID,
            boolean statically
            ) {
        Helper.DEBUG("FolderToolbox.addToFolder", "called with is, " + folder + ", " + studyInsUID + ", " + statically); 
        DEBUG("addToFolder: Adding "+studyInsUID+" to folder "+folder);

        try {
            // On a DB-only device the whole operation runs on the host that holds the study. The
            // result is parsed from that host's response, and any Throwable is logged and turned
            // into null.
            if (IMEnv.getDotcomConfig().getSelfDevice().isDbOnly()) {
                /* proxy the call to the server that has the study */
                String host = Dotcom.getProxyIP(is, studyInsUID, false);

                String url = "/iface/folderOper.jsp";
                Properties prop = new Properties();
                String query = "cOper=addToFolder&cStudyUid=" + 
                    Helper.URLEncode(studyInsUID) +
                    "&cStatically=" + statically;

                String buf = Proxy.proxyRepURL_(is, host, url, query, prop);
                int pos = buf.indexOf("#STYIUID: ");
                if (buf == null || buf.indexOf("OK") == -1 || pos < 0) {
                    Helper.DEBUG("FolderToolbox.addToFolder", 
                        "Proxying to " + host + " failed: " + buf);
                    return null;
                }
                // The offset 10 is the length of "#STYIUID: ", so the substring starts right at
                // the UID; only the rest of that line is kept as the new study UID.
                String newStudyInsUID = buf.substring(pos + 10);
                int nl = newStudyInsUID.indexOf('\n');
                if (nl > -1) newStudyInsUID = newStudyInsUID.substring(0, nl);
                return newStudyInsUID;
            }
        } catch(Throwable e) {
            Helper.DEBUG("FolderToolbox.addToFolder", 
                Helper.throwable2String(e));
            return null;
        }

        // The list starts empty and each branch adds its own command, either copy2folder.sh or
        // refcount.
        List args = new ArrayList();

        if (statically) {
            String newStudyInsUID=null;
            //      ---------------------------------------------------
            //      Copy the study into the folder with copy2folder.sh;
            //      the new study UID is read from its NEWSTUDY: line
            //      ---------------------------------------------------
            args.add(IMEnv.getEnv("UTILS_HOME")+"/bin/copy2folder.sh");
            args.add("-s");
            args.add(studyInsUID);
            args.add("-f");
            args.add(folder);
            args.add("-v");
            try {
                // stderr is merged into stdout, so the one loop reads every line of the script's
                // output. Only the first NEWSTUDY: line is used.
                Process process = 
                    new ProcessBuilder((String[])args.toArray(new String[0])).redirectErrorStream(true).start();
                InputStream in = process.getInputStream();

                DEBUG("");
                BufferedReader bfs = new BufferedReader(new InputStreamReader(in));
                String line;
                for (line = bfs.readLine(); line != null; line = bfs.readLine()) {
                    line = line.trim();
                    if (line.startsWith("NEWSTUDY:") && newStudyInsUID == null) {
                        // The offset 9 is the length of "NEWSTUDY:"; the trimmed rest of the line
                        // is the UID of the copy.
                        newStudyInsUID = line.substring(9).trim();
                    }

                }
                DEBUG("");
                // A nonzero exit status discards a UID even if the script printed one, so callers
                // get null.
                if (process.waitFor() != 0) {
                    newStudyInsUID = null;
                }
            } catch (java.io.IOException e) {
                DEBUG("IOException: "+e.getMessage());
                newStudyInsUID = null;
            } catch (java.lang.InterruptedException e) {
                DEBUG("InterruptedException: "+e.getMessage());
                newStudyInsUID = null;
            }
            return newStudyInsUID;
        } else {
            //      ---------------------------------------------------
            //      Make a linked (non-static) version of the study
            //      ---------------------------------------------------
            try {
                // Linking a study that is already in the folder throws a RuntimeException. If the
                // listing fails, the check is skipped and the insert still runs.
                if (listFolder(folder).contains(studyInsUID)) {
                    String [] userFolder = decomposeFolderName(folder);
                    throw new RuntimeException("The folder "+userFolder[1]+" of user "+userFolder[0]+" already contains study "+studyInsUID+"!");
                }
            } catch (java.sql.SQLException e) {
            }

            //      Copy the STUDY database entry from another folder
            try {
                String query2="select * from "+IMEnv.getEnv("STUDYTBL")+" where STYIUID=?";
                DEBUG("addToFolder: "+query2);

                PreparedStatement ps2 = IMEnv.getDB().prepareStatement(query2);
                ps2.setString(1, studyInsUID);
                ResultSet rs2 = ps2.executeQuery();
                // Only the first row found for the UID is copied, whichever folder it belongs to.
                // No row at all means the study is unknown.
                if (!rs2.next()) {
                    DEBUG("addToFolder: study not found.");
                    throw new RuntimeException("The study "+studyInsUID+" not found!");
                }
                // The copied row gets the target folder as the first bound parameter and the
                // literal 'L' in FOLDERLF. isStudyStatic treats any FOLDERLF containing "L" as a
                // link, so this marks the entry as not static.
                String columns = "FOLDER,FOLDERLF", values = "?, 'L'";
                List params = new ArrayList();
                params.add(folder);
                ResultSetMetaData rsmd = rs2.getMetaData();
                for (int idx=1; idx<=rsmd.getColumnCount(); idx++) {
                    String colName = rsmd.getColumnName(idx);
                    // FOLDER and FOLDERLF are already in the column list. ID is left out so the
                    // new row does not carry the source row's ID.
                    if (colName.equals("FOLDER") ||
                        colName.equals("FOLDERLF") ||
                        colName.equals("ID")) {
                        continue;
                    }
                    String colVal = rs2.getString(colName);
                    columns += ","+colName;
                    // a null value is bound as SQL NULL
                    values += ", ?";
                    params.add(colVal);
                }
                query2 = "insert into "+IMEnv.getEnv("STUDYTBL")+" ("+columns+")"+
                        " values ("+values+")";
                DEBUG("addToFolder: "+query2);

                PreparedStatement insert = IMEnv.getDB().prepareStatement(query2);
                for (int idx=0; idx<params.size(); idx++) {
                    insert.setString(idx+1, (String)params.get(idx));
                }
                insert.executeUpdate();

                //      Add entry to the REFCOUNT table
                args.add(IMEnv.getEnv("UTILS_HOME")+"/bin/refcount");
                args.add("-E");
                args.add("-a");
                args.add(folder);
                args.add("-t");
                args.add("STUDYDB");
                args.add("-i");
                args.add(studyInsUID);
                try {
                    Process process = 
             		    Runtime.getRuntime().exec((String[])args.toArray(new String[0]));
	                InputStream err = process.getErrorStream();
                    process.waitFor();

	                DEBUG("");
            	    BufferedReader bfs = new BufferedReader(new InputStreamReader(err));
              	    String line;
                    for (line = bfs.readLine(); line != null; line = bfs.readLine()) {
                        DEBUG(line);
                    }
                    DEBUG("");

                } catch (IOException e) {
                    DEBUG("IOException: "+e.getMessage());
                } catch (InterruptedException e) {
                    DEBUG("InterruptedException: "+e.getMessage());
                }

                } catch (SQLException e) { 
                    DEBUG("addToFolder: SQLException: "+e.getMessage());
                    return null;
                }
        }

        // Only the linked branch reaches this point, because the static branch has already
        // returned with the copied UID.
        try {
            if (DotcomConfig.isParentDbOnly()) {
                StudySynchronizer.runTask(studyInsUID, true);
            }
        } catch(IMException e) {
            Helper.DEBUG("FolderToolbox.addToFolder", 
                Helper.throwable2String(e));
        }

        // For a link the folder entry shares the original UID, so that UID is returned.
        return studyInsUID;
    }

    /**
     * Removes a study from the specified folder. A static study is
     * deleted; otherwise its entry is removed from the STUDYTBL DB
     * table and from the REFCOUNT table.
     *
     * @param is the session of the current user
     * @param folder the folder (user_id/folder_name)
     * @param studyInsUID the study to remove
     **/
    public static void removeFromFolder(IMSession is, String folder, String studyInsUID, String groupID) {
        Helper.DEBUG("FolderToolbox.removeFromFolder", "called with is, " + folder + ", " + studyInsUID + ", " + groupID);
        try {
            // A DB-only device delegates the removal to the host holding the study and does no
            // local STUDYTBL or refcount work.
            if (IMEnv.getDotcomConfig().getSelfDevice().isDbOnly()) {
                /* proxy the call to the server that has the study */
                String host = Dotcom.getProxyIP(is, studyInsUID, false);

                String url = "/iface/folderOper.jsp";
                Properties prop = new Properties();
                String query = "cOper=removeFromFolder&cStudyUid=" +
                    Helper.URLEncode(studyInsUID) +
                    "&cFolder=" + Helper.URLEncode(folder);

                String buf = Proxy.proxyRepURL_(is, host, url, query, prop);
                // Success is judged only by the trimmed response ending in "OK". A failure is
                // logged and the call still returns normally.
                if (buf == null || !buf.trim().endsWith("OK")) {
                    Helper.DEBUG("FolderToolbox.removeFromFolder",
                            "Proxying to " + host + " failed: " + buf);
                }
                return;
            }
        } catch(Throwable e) {
            Helper.DEBUG("FolderToolbox.removeFolder", 
                Helper.throwable2String(e));
            return;
        }

        try {
            // Removing a study the folder does not list throws a RuntimeException. If the listing
            // itself fails, this check is skipped.
            if (!listFolder(folder).contains(studyInsUID)) {
                String [] userFolder = decomposeFolderName(folder);
                throw new RuntimeException("The folder "+userFolder[1]+" of user "+userFolder[0]+" doesn't contain study "+studyInsUID+"!");
            }
        } catch (java.sql.SQLException e) {
        }

        // A static study is handed to StudyToolbox.deleteStudy with the group and folder. A link
        // only loses its own STUDYTBL row and its refcount entry.
        if (isStudyStatic(studyInsUID, folder)) {
            StudyToolbox.deleteStudy(studyInsUID, groupID, folder);
        } else {
            //      remove entry from the STUDYTBL table
            try {
                String query2="delete from "+IMEnv.getEnv("STUDYTBL")+
                              " where FOLDER=?"+
                              " and STYIUID=?";
                DEBUG("removeFromFolder: "+query2);

                PreparedStatement ps2 = IMEnv.getDB().prepareStatement(query2);
                ps2.setString(1, folder);
                ps2.setString(2, studyInsUID);
                ps2.executeUpdate();

                //      remove entry from the REFCOUNT table
                List args = new ArrayList();
                args.add(IMEnv.getEnv("UTILS_HOME")+"/bin/refcount");
                // "-r" here is the counterpart of the "-a" used when the link was added in
                // addToFolder.
                args.add("-r");
                args.add(folder);
                args.add("-t");
                args.add("STUDYDB");
                args.add("-i");
                args.add(studyInsUID);
                try {
                    Process process = 
             		    Runtime.getRuntime().exec((String[])args.toArray(new String[0]));
	                InputStream err = process.getErrorStream();
                    process.waitFor();

	                DEBUG("");
            	    BufferedReader bfs = new BufferedReader(new InputStreamReader(err));
              	    String line;
                    for (line = bfs.readLine(); line != null; line = bfs.readLine()) {
                        DEBUG(line);
                    }
                    DEBUG("");

                } catch (IOException e) {
                    DEBUG("IOException: "+e.getMessage());
                } catch (InterruptedException e) {
                    DEBUG("InterruptedException: "+e.getMessage());
                }
            } catch (java.sql.SQLException e) {
            }
        }

        try {
            if (DotcomConfig.isParentDbOnly()) {
                StudySynchronizer.runTask(studyInsUID, true);
            }
        } catch(IMException e) {
            Helper.DEBUG("FolderToolbox.removeFolder", 
                Helper.throwable2String(e));
        }
    }

    /**
     * Creates a new working folder with the specified name, of the
     * given user. The new folder is created only if it does not
     * exist yet. An IMException is thrown if any of the following is true:
     * <UL>
     *  <LI> folder with this name already exists
     *  <LI> the folder name is empty
     *  <LI> the name starts with '.'
     *  <LI> the name contains illegal character(s)
     * </UL>
     *
     * @param is the session of the current user
     * @param folderName the full name of the folder to be created
     **/
    public static void createFolder(IMSession is, String folderName) throws IMException {
        Helper.DEBUG("FolderToolbox.createFolder", "called with is, " + folderName);

        // The full name must contain a '/', or decomposeFolderName throws before any check runs.
        String [] userFolder = decomposeFolderName(folderName);
        checkFolderName(userFolder[0], userFolder[1]);
        // mkdirs also creates the user's "folders" directory if it does not exist yet.
        new File(getFolder(folderName)).mkdirs();
        try {
            userFolder = decomposeFolderName(folderName);
            // The user's "default" list file seeds the folder's default.rec. Without it an empty
            // default.rec is created, so getFolderProps always has a file to read.
            File defaultFolderProp = new File(UserList.getListFileName(0, userFolder[0], "default"));
            File newFolderProp = new File(getFolder(folderName)+"/default.rec");
            if (defaultFolderProp.exists()) {
                Helper.runCommandEx(new String[]{"cp", defaultFolderProp.getAbsolutePath(), newFolderProp.getAbsolutePath()}, new String[]{});
            } else {
                newFolderProp.createNewFile();
            }
        } catch (java.io.IOException e) {
            throw new IMException(e.getMessage());
        }

        // A child of a DB-only parent also creates the folder on the parent, found as the Target
        // row with TYPE 'P'. A proxy failure is only logged, and the local folder stays.
        if (DotcomConfig.isParentDbOnly()) {
            try {
                /* proxy the call to the parent server */
                java.sql.ResultSet rs = IMEnv.getDB().createStatement().
                    executeQuery("select HOST from Target where TYPE='P'");
                rs.first();
                String host = rs.getString("HOST");


                String url = "/iface/folderOper.jsp";
                Properties prop = new Properties();
                String query = "cOper=createFolder" +
                    "&cFolder=" + Helper.URLEncode(folderName);

                String buf = Proxy.proxyRepURL_(is, host, url, query, prop);
                if (buf == null || !buf.trim().endsWith("OK")) {
                    Helper.DEBUG("FolderToolbox.createFolder", 
                        "Proxying to " + host + " failed: " + buf);
                }
            } catch(Throwable e) {
                Helper.DEBUG("FolderToolbox.createFolder", 
                    Helper.throwable2String(e));
            }
        }
    }

    /**
     * Deletes an existing working folder with the specified name, of the
     * given user. It removes all the studies of the folder (using removeFromFolder).
     *
     * @param is the session of the current user
     * @param folderName the full name of the folder to be deleted
     **/
    public static void deleteFolder(IMSession is, String folderName, String groupID) throws SQLException {
        Helper.DEBUG("FolderToolbox.deleteFolder", "called with is, " + folderName + ", " + groupID);
        String com = getFolder(folderName);

        // If the directory is missing, nothing is done: STUDYTBL rows stay and children are not
        // contacted.
        if (!(new File(com).exists())) return;

        //      Remove studies from the folder and then remove the folder itself
        List listFolder = listFolder(folderName);

        // Each study goes through removeFromFolder, so static copies are deleted, links are
        // unreferenced, and a DB-only device proxies each removal.
        for (int idxF=0; idxF<listFolder.size(); idxF++) {
            removeFromFolder(is, folderName, (String)listFolder.get(idxF), groupID);
        }

        //      Remove the folder itself
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"rm", "-rf", com});
            process.waitFor();
            // A nonzero exit from rm throws, using the first stderr line as the message.
            if (process.exitValue()!=0) {
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                throw new RuntimeException("Deleting folder failed: "+process.exitValue()+" "+in.readLine());
            }
        } catch (IOException | InterruptedException e) {
        }

        try {
            // A DB-only device repeats the deletion on every child server, that is, every Target
            // row with TYPE 'C'.
            if (IMEnv.getDotcomConfig().getSelfDevice().isDbOnly()) {
                /* proxy the call to the child servers */
                java.sql.ResultSet rs = IMEnv.getDB().createStatement().
                    executeQuery("select HOST from Target where TYPE='C'");
                while(rs.next()) {
                    String host = rs.getString("HOST");
    
                    String url = "/iface/folderOper.jsp";
                    Properties prop = new Properties();
                    String query = "cOper=deleteFolder" +
                        "&cFolder=" + Helper.URLEncode(folderName);
    
                    String buf = Proxy.proxyRepURL_(is, host, url, query, prop);
                    if (buf == null || !buf.trim().endsWith("OK")) {
                        Helper.DEBUG("FolderToolbox.deleteFolder", 
                            "Proxying to " + host + " failed: " + buf);
                    }
                }
            }
        } catch(Throwable e) {
            Helper.DEBUG("FolderToolbox.deleteFolder", 
                Helper.throwable2String(e));
        }
    }

    /**
     * Returns the list of studyUIDs in the specified folder, given as
     * the user_id/folder_name couple, read from the STUDYTBL table.
     *
     * @param folderName the full name of the folder
     *      (user_id/folder_name)
     * @return the list of study UIDs
     **/
    public static List<String> listFolder(String folderName) throws java.sql.SQLException {
        String query = "select STYIUID from "+IMEnv.getEnv("STUDYTBL")+" where FOLDER=?";
        PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
        ps.setString(1, folderName);
        ResultSet rs = ps.executeQuery();
        List list = new ArrayList<String>();
        while (rs.next()) {
            list.add(rs.getString("STYIUID"));
        }
        return list;
    }

    /**
     * Returns the number of studyUIDs in the specified folder, given as
     * the user_id/folder_name couple, read from the STUDYTBL table.
     *
     * @param folderName the full name of the folder
     *      (user_id/folder_name)
     * @return the number of studies, 0 if none
     **/
    public static long countFolder(String folderName) throws java.sql.SQLException {
        String query = "select count(STYIUID) from "+IMEnv.getEnv("STUDYTBL")+" where FOLDER=?";
        PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
        ps.setString(1, folderName);
        ResultSet rs = ps.executeQuery();
        // The column label must match the select expression "count(STYIUID)" exactly. A result
        // without rows gives 0.
        if (rs.next())
            return rs.getLong("count(STYIUID)");
        else
            return 0;
    }

    /**
     * Renames a folder.
     *
     * @param is the session of the current user
     * @param oldName the old name of the folder
     * @param newName the new name of the folder
     **/
    public static void renameFolder(IMSession is, String oldName, String newName) throws java.sql.SQLException, IMException {
        renameFolder(is, oldName, newName, false);
    }

    /**
     * Renames a folder. The folder name stored in the report objects
     * of its static studies is updated as well.
     *
     * @param is the session of the current user
     * @param oldName the old name of the folder
     * @param newName the new name of the folder
     * @param proxied true if the call was proxied from the parent server
     **/
    public static void renameFolder(IMSession is, String oldName, String newName, boolean proxied) throws java.sql.SQLException, IMException {
        Helper.DEBUG("FolderToolbox.renameFolder", "called with is, " + oldName + ", " + newName + ", " + proxied);
        String [] userFolder = decomposeFolderName(oldName);
        // oldName is the full "user/name" form, while newName is the bare folder name. The new
        // name is checked against the old folder's owner.
        checkFolderName(userFolder[0], newName);
        // A child of a DB-only parent does not rename anything itself: it forwards the call to the
        // parent and returns. The parent then sends the rename back down with cProxied=true, and
        // that flag stops the child from forwarding it up again.
        if (DotcomConfig.isParentDbOnly() && !proxied) {
            try {
                /* proxy the call to the parent server */
                java.sql.ResultSet rs = IMEnv.getDB().createStatement().
                    executeQuery("select HOST from Target where TYPE='P'");
                rs.first();
                String host = rs.getString("HOST");

                String url = "/iface/folderOper.jsp";
                Properties prop = new Properties();
                String query = "cOper=renameFolder" +
                    "&cFolder=" + Helper.URLEncode(oldName) +
                    "&cNewName=" + Helper.URLEncode(newName);

                String buf = Proxy.proxyRepURL_(is, host, url, query, prop);
                if (buf == null || !buf.trim().endsWith("OK")) {
                    Helper.DEBUG("FolderToolbox.renameFolder", 
                        "Proxying to " + host + " failed: " + buf);
                    if (buf != null) {
                        int pos = buf.indexOf("#ERROR: ");
                        if (pos > -1) {
                            // The offset 8 is the length of "#ERROR: "; the text up to the next
                            // newline becomes the IMException message shown to the caller.
                            String errmsg = buf.substring(pos + 8);
                            int nl = errmsg.indexOf('\n');
                            if (nl > -1) errmsg = errmsg.substring(0, nl);
                            throw new IMException(errmsg);
                        }
                    }
                }
            } catch(Throwable e) {
                // An IMException built from the parent's "#ERROR: " line goes back to the caller.
                // Any other failure is only logged, and the method still returns without renaming
                // locally.
                if (e instanceof IMException) throw (IMException) e;
                Helper.DEBUG("FolderToolbox.createFolder", 
                    Helper.throwable2String(e));
            }
            return;
        }

        if (IMEnv.getDotcomConfig().getSelfDevice().isDbOnly()) {
            /* proxy the call to the child servers */
            java.sql.ResultSet rs = IMEnv.getDB().createStatement().
                executeQuery("select HOST from Target where TYPE='C'");
            while(rs.next()) {
                String host = rs.getString("HOST");

                String url = "/iface/folderOper.jsp";
                Properties prop = new Properties();
                String query = "cOper=renameFolder" +
                    "&cFolder=" + Helper.URLEncode(oldName) +
                    "&cNewName=" + Helper.URLEncode(newName) +
                    "&cProxied=true";

                String buf = Proxy.proxyRepURL_(is, host, url, query, prop);
                if (buf == null || !buf.trim().endsWith("OK")) {
                    Helper.DEBUG("FolderToolbox.deleteFolder", 
                        "Proxying to " + host + " failed: " + buf);
                }
            }
        } else {
            // Only a device that is not DB-only edits the report objects, because a DB-only parent
            // has just handed that work to its children. Both paths go on to rename the STUDYTBL
            // rows and the directory.
            List listFolder = listFolder(oldName);

            //      Edit the DICOM header of the report objects of static studies,
            //      because these objects contain the name of the folder
            //      where the study is stored.
            for (int idxF=0; idxF<listFolder.size(); idxF++) {
                String studyInsUID = (String)listFolder.get(idxF);
                if (isStudyStatic(studyInsUID, oldName)) {
                    //  This study is static and needs to be modified.

                    String fUIDsListString = null;

                    PreparedStatement ps = IMEnv.getDB().prepareStatement(
                            "select FNAME from "+IMEnv.getEnv("OBJECTTBL")+
                            " where STYIUID=?"+
                            " and SOPCLUID=?"
                            );
                    ps.setString(1, studyInsUID);
                    // Only objects whose SOP class equals PBREPORT_SOPCLASS are rewritten.
                    ps.setString(2, IMEnv.getEnv("PBREPORT_SOPCLASS"));
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        String filename = rs.getString("FNAME");


                        // The stored state of the study gets the new full folder name
                        // "user/newName". This runs once for each matching report object.
                        StoreState state = new StoreState(studyInsUID);
                        state.load();

                        Vector v = new Vector();
                        v.add("--folder");
                        v.add(userFolder[0]+"/"+newName);
                        state.modify(v);


                        /* Rewrite the folder tag (f215,1061) of the object with dcmod */

                        String[] load = new String[8];

                        load[0] = IMEnv.getEnv("DCVIEWER_HOME") + "/dcmod";
                        load[1] = "-t";
                        load[2] = "(f215,1061)";
                        load[3] = "-r";
                        load[4] = "LO";
                        load[5] = "-v";
                        load[6] = userFolder[0]+"/"+newName;
                        // The object file is addressed inside the study's DATA repository
                        // location, using FNAME from OBJECTTBL.
                        load[7] = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyInsUID)+"/"+filename;

                        // dcmod runs with HOME as the only environment variable.
                        String[] envp = new String[1];
                        envp[0] = "HOME=" + IMEnv.getEnv("HOME");
                        Helper.runCommand(load, envp);
                    }
                }
                // Every study in the folder is synchronised, static or not, when the parent is
                // DB-only.
                if (DotcomConfig.isParentDbOnly()) {
                    StudySynchronizer.runTask(studyInsUID, true);
                }
            }
        }

        File fldr = new File(getFolder(oldName));

        // A missing directory aborts the rename before STUDYTBL is touched.
        if (!fldr.exists()) {
            throw new RuntimeException("The user "+userFolder[0]+" doesn't have a folder named "+userFolder[1]+"!");
        }

        //      Rename the entry in the STUDYTBL table
        String query = "update "+IMEnv.getEnv("STUDYTBL")+
                    " set FOLDER=?"+
                    " where FOLDER=?";
        PreparedStatement update = IMEnv.getDB().prepareStatement(query);
        // Rows move from oldName to "user/newName". The user part is always the old folder's user.
        update.setString(1, userFolder[0]+"/"+newName);
        update.setString(2, oldName);
        update.executeUpdate();

        //      Rename the folder itself
        fldr.renameTo(new File(getFolder(userFolder[0]+"/"+newName)));
    }

    /**
     * Returns the list of existing folders of the specified user, as a list.
     *
     * @param userID the id of the user whose folders you want to enumerate
     * @return the list of Strings containing folder names;
     **/
    public static List<String> getFolders(String userID) {
        // File.list returns null when the directory is missing or unreadable, and that yields an
        // empty list. Entries starting with "." are skipped, as checkFolderName forbids them.
        String [] folders = new File(IMEnv.getEnv("USERS_DATA")+"/"+userID+"/folders").list();
        List res = new ArrayList<>();
        if (folders==null) {
            return res;
        }
        for (int idx=0; idx<folders.length; idx++) {
            if (folders[idx].startsWith(".")) continue;
            res.add(userID+"/"+folders[idx]);
        }
        return res;
    }

    /**
     * This collects the folders of every user in the Access table, in user ID order, each entry as
     * "user/name".
     */
    public static List<String> getAllFolders() throws SQLException {
        List res = new ArrayList<>();
        ResultSet rs = IMEnv.getDB().prepareStatement(
                            "SELECT ID FROM Access ORDER BY ID").executeQuery();
        while(rs.next()) {
            res.addAll(getFolders(rs.getString("ID")));
        }
        return res;
    }

    /**
     * This returns only users who have at least one visible folder.
     */
    public static List<String> getFolderUsers() throws SQLException {
        List res = new ArrayList<String>();
        ResultSet rs = IMEnv.getDB().prepareStatement(
                            "SELECT ID FROM Access ORDER BY ID").executeQuery();
        while(rs.next()) {
            String name = rs.getString("ID");
            if (!getFolders(name).isEmpty()) {
                res.add(name);
            }
        }
        return res;
    }

    public static List<String> getAllUsers() throws SQLException {
        List res = new ArrayList<String>();
        ResultSet rs = IMEnv.getDB().prepareStatement(
                            "SELECT ID FROM Access ORDER BY ID").executeQuery();
        while(rs.next()) {
            res.add(rs.getString("ID"));
        }
        return res;
    }

    /**
     * Returns the full path of the specified folder
     *
     * @param folderNamewithUser the full name of the folder
     *      (user_id/folder_name)
     * @return the full path of the folder
     **/
    public static String getFolder(String folderNamewithUser) {
        String [] userFolder = decomposeFolderName(folderNamewithUser);
        return getFolder(userFolder[0], userFolder[1]);
    }

    public static String getFolder(String user, String folderName) {
        return IMEnv.getEnv("USERS_DATA")+"/"+user+"/folders/"+folderName;
    }

    /**
     * Sort fields are stored as one newline-joined value. A null or empty array removes the key
     * instead of storing an empty string.
     */
    public static void setFolderSorts(String folder, String[] sorts) {
        IMProperties props = getFolderProps(folder);
        if (sorts == null || sorts.length < 1) {
            props.remove("sorts");
        } else {
            String fieldsString = sorts[0];
            for (int i = 1; i < sorts.length; i++) {
                fieldsString += "\n" + sorts[i];
            }
            props.setProperty("sorts", fieldsString);
        }
        setFolderProps(folder, props);
    }

    /**
     * This returns null rather than an empty array when nothing is stored. StringTokenizer drops
     * empty tokens, so empty entries do not survive a set/get round trip.
     */
    public static String[] getFolderSorts(String folder) {
        IMProperties props = getFolderProps(folder);
        String fieldsString = (String)props.getProperty("sorts");
        if (fieldsString == null || fieldsString.length() <= 0) return null;
        List fields = new ArrayList();
        StringTokenizer st = new StringTokenizer(fieldsString, "\n");
        while (st.hasMoreTokens()) fields.add(st.nextToken());
        return (String[])(fields.toArray(new String[0]));
    }

    /**
     * Same storage rule as setFolderSorts, under the key "fields".
     */
    public static void setFolderFields(String folder, String[] fields) {
        IMProperties props = getFolderProps(folder);
        if (fields == null || fields.length < 1) {
            props.remove("fields");
        } else {
            String fieldsString = fields[0];
            for (int i = 1; i < fields.length; i++) {
                fieldsString += "\n" + fields[i];
            }
            props.setProperty("fields", fieldsString);
        }
        setFolderProps(folder, props);
    }

    public static String[] getFolderFields(String folder) {
        IMProperties props = getFolderProps(folder);
        String fieldsString = (String)props.getProperty("fields");
        if (fieldsString == null || fieldsString.length() <= 0) return null;
        List fields = new ArrayList();
        StringTokenizer st = new StringTokenizer(fieldsString, "\n");
        while (st.hasMoreTokens()) fields.add(st.nextToken());
        return (String[])(fields.toArray(new String[0]));
    }

    /**
     * The properties come from default.rec in the folder directory, the file createFolder seeds.
     */
    public static IMProperties getFolderProps(String folder) {
        IMProperties props = new IMProperties();
        props.recRead(getFolder(folder)+"/default.rec");
        return props;
    }

    public static void setFolderProps(String folder, IMProperties props) {
        props.recWrite(getFolder(folder)+"/default.rec");
    }

    /**
     * This throws unless the request's list descriptor is a folder state. The properties are saved
     * to the descriptor's own file.
     */
    public static void saveFolderProps(IMRequest request) {
        ListDescriptor ld = request.getListDescriptor();
        if (!ld.isStateFolder())
            throw new RuntimeException(
                "saveFolderProps called with non-folder-looking request");
        UserList.saveSimple(request, ld.getFileName());
    }

    public static void saveFolderProps(HttpServletRequest request) {
        saveFolderProps(new IMRequest(request));
    }

    /**
     * Return the user ID, and the folder name as two-element array of Strings.
     * The name must be user_id/folder_name
     *
     * @param folderNamewithUser the full name of the folder
     *      (user_id/folder_name)
     * @return the two-element array containing user ID and the folder name;
     *      the parsing is performed by seeking the first '/' character
     **/
    public static String [] decomposeFolderName(String folderNamewithUser) {
        // The split is at the first '/', so "u1/reports" gives ["u1","reports"] and "u1/a/b" gives
        // ["u1","a/b"]. A name without a slash throws a RuntimeException.
        int slash = folderNamewithUser.indexOf('/');
        if (slash < 0)
            throw new RuntimeException("Folder name " + folderNamewithUser +
            " cannot be decomposed!");
        String [] res = new String[2];
        res[0] = folderNamewithUser.substring(0, slash);
        res[1] = folderNamewithUser.substring(slash + 1);
        return res;
    }

    public static String getFolderFwdForm(
                String spc,
                IMSession is
            ) throws java.sql.SQLException {
        // Rights letter "A" enables choosing another user's folder, and "F" enables the forward
        // checkbox.
        boolean adminMode = is.regRights != null
                        && is.regRights.indexOf("A") != -1;
        boolean allowFwd = is.regRights != null
                        && is.regRights.indexOf("F") != -1;

        String res = "";
        List users = getAllUsers();
        List folderUsers = getFolderUsers();
        String toFolderUser = 
            is.request.getParameter("cToFolderUser");
        if (toFolderUser == null) toFolderUser = "";
    
        res += spc + "<TR>\n";
        String str=spc;
        // Without forward rights the field is still submitted, as a hidden input, so the form
        // always sends cToFolder.
        if (allowFwd) {
                res += str + "<TD align=\"center\" bgcolor=\""+Defs.colStudyRowBg+"\">\n";
                // The indentation string is pushed and popped in pairs so the emitted closing tags
                // line up with their openers.
                str = indent(str);
                res += str + "<INPUT type=checkbox name=cToFolder value=\"forward to folder\" "+
                        (toFolderUser.length()==0?"":"checked ")+
                        "onFocus=\"if (turnOffAll('cF') || turnOffAll('cBurn')) checked=true;\">\n";
            } else {
                res += str + "<TD align=\"center\" bgcolor=\""+Defs.colStudyRowShadow+"\">\n";
                str = indent(str);
                res += str + "<input type=hidden name=cToFolder value=\"forward to folder\"> &nbsp;\n";
            }
        str = unIndent(str);
        res += str + "</TD>\n";
        res += str + "<TD bgcolor=\""+Defs.colStudyRowShadow+"\" nowrap colspan=5 align=center>\n";
        str = indent(str);
        res += str + "<Table border=0 cellpadding=0 cellspacing=0 width=\"100%\">\n";

        str = indent(str);
        res += str + "<tr>\n";

        str = indent(str);
        res += str + "<td>\n";

            str = indent(str);
            res += str + "Add to folder";
            // A non-admin always targets their own regID, whatever cToFolderUser was sent. An
            // admin without a choice yet also gets their own.
            toFolderUser=(toFolderUser.length()==0 || !adminMode)?
                         is.regID:
                         toFolderUser;
            if (adminMode) {
                res+="&nbsp;of:\n";

                str = unIndent(str);
                res += str + "</td>\n";

                res += str + "<td>\n";
                str = indent(str);
                res += str + "<input type=hidden name=\"cInstr\" value=\"\">\n";
                res += str + "<select name=\"cToFolderUser\" onChange='refresh();'>\n";
                str = indent(str);
                
                String option;
                for (int i=0; i<users.size(); i++) {
                    option = (String)users.get(i);
                    if (option.equals(toFolderUser)) {
                        res += str + "<OPTION selected>" + option + "\n";
                    } else {
                        res += str + "<OPTION>" + option + "\n";
                    }
                }
                str = unIndent(str);
                res += str + "</select>\n";
            } else {
                str = unIndent(str);
                res += str + "</td>\n";
                res += str + "<td>\n";
                str = indent(str);
                res += "\n"+str + "<input type=hidden name=\"cToFolderUser\" value=\""+is.regID+"\">\n";
            }
        str = unIndent(str);
        res += str + "</td>\n";

        res += str + "<td>\n";

            str = indent(str);
            // Offer the existing folders only if the user already has some:
            if (folderUsers.contains(toFolderUser)) {
                res += str + '<' + "input type=\"radio\" name=\"cNewOrOld\" value=\"old\" checked=\"checked\" onClick=\"setToFolder()\">\n";
                res += str + "Existing:\n";
                res += str + "<select name=\"cToFolderName\" onChange=\"setToExistingFolder()\">\n";
                str = indent(str);
                List l1 = getFolders(toFolderUser);
                for (int i=0; i<l1.size(); i++) {
                    // Only the bare folder name, after the first '/', is shown, HTML-encoded.
                    res += str + "<option>" + Helper.htmlEncode(decomposeFolderName((String)l1.get(i))[1])+"\n";
                }
                str = unIndent(str);
                res += str + "</select>\n";
                res += str + "<br>\n";

                res += str + '<' + "input type=\"radio\" name=\"cNewOrOld\" value=\"new\" onClick=\"setToFolder()\">\n";
            } else {
                res += str + '<' + "input type=\"hidden\" name=\"cNewOrOld\" value=\"new\">\n";
            }
            res += str + "New:\n";
            res += str + '<' + "INPUT type=\"text\" name=\"cNewFolderName\" value=\"\" size=12 onFocus=\"setToNewFolder()\">\n";

        str = unIndent(str);
        res += str + "</td>\n";
        res += str + "<td>\n";

            str = indent(str);
            res += str + '<' + "input type=\"radio\" name=\"cStaticOrLink\" value=\"static\" onClick=\"setToFolder()\"> Make a copy <br>\n";
            // Linking ("shortcut") is the preselected option, matching statically=false in
            // addToFolder.
            res += str + '<' + "input type=\"radio\" name=\"cStaticOrLink\" value=\"link\" checked=\"checked\" onClick=\"setToFolder()\"> Make a shortcut"+"\n";
                        
        str = unIndent(str);
        res += str + "</td>\n";

        str = unIndent(str);
        res += str + "</table>\n";

        str = unIndent(str);
        res += str + "</TD>\n";

        str = unIndent(str);
        res += str + "</TR>\n";

        return res;
    }

    private static String indent(String str) {
        return LayoutPart.indent(str);
    }

    private static String unIndent(String str) {
        return LayoutPart.unIndent(str);
    }
}
