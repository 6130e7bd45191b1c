/*
 * Builds the user-folder table as a text file with one line per folder: the URL-encoded user, the
 * URL-encoded "user/folder" path and the item count. The constructor looks up the requesting
 * user's RIGHTS in the access table, marks the user as admin when the rights contain 'A', and
 * keeps the Statement for later use. createTextFile then lists folders for that user alone, or for
 * every user when admin. Folder names come from each user's folders directory under USERS_DATA and
 * counts from FolderToolbox. The file goes under TMP, with metadata fields LUSR, FLDR, LITM sorted
 * by user, then folder.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.jsputil.FolderToolbox;
import mellevex.tables.TableDescriptor;
import mellevex.util.FilterNames;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

/**
 * Instances build up a table of user folders and their item counts.
 *
 */

public class UserFolderResult extends TextFileResult {

    String     m_user;
    String     m_rights;
    boolean    m_admin;
    Statement  m_sql;
    /**
     * Computed once when the class is initialized; the trailing slash lets a user name be appended
     * directly.
     */
    static final String m_USERS_DATA = IMEnv.getEnv("USERS_DATA") + "/";

    public UserFolderResult(TableDescriptor d, String sUser) {
        super(d);
        m_user = sUser;
        try {
            // The Statement stays open and is reused by createTextFile for the admin-wide user
            // query.
            m_sql = IMEnv.getDB().createStatement();
            PreparedStatement ps = m_sql.getConnection().prepareStatement(
                "SELECT RIGHTS FROM " + IMEnv.getEnv("ACCESSTBL") + " WHERE ID=?"
            );
            ps.setString(1, m_user);
            ResultSet rs = ps.executeQuery();
            // For an unknown user or any error, the constructor returns early, so objectInit is
            // skipped and m_admin stays false.
            if (!rs.next()) {
                DEBUG("User not found!");
                return;
            }
            m_rights = rs.getString("RIGHTS");
        }
        catch (Throwable t) {
            DEBUG("Constructor SQL Error: " + t.getMessage());
            return;
        }
        // Any 'A' in the rights grants admin, e.g. "RA" does and "RW" does not.
        m_admin = m_rights.indexOf('A') != -1;
        super.objectInit();
    }

    private String [] sortedFolderFiles(String sUser) 
    {
        File d = new File(m_USERS_DATA + sUser + "/folders");
        if(!d.exists()) { d.mkdir(); return new String[0]; }
        String [] list = d.list(new FilterNames("", 3));
        Helper.sortCaseInSensitive(list);
        return list;
    }

    private String studyCounter(String sUser, String sFolder)
    {
        // A SQLException yields "-1" as the count, so a folder whose count fails still gets a row.
        try { return (FolderToolbox.countFolder(sUser + "/" + sFolder)) + ""; } catch(SQLException t) { }
        return "-1";
    }

    protected boolean createTextFile()
    {
        String sContent = "";
        
        LinkedList<String> l = new LinkedList<String>();
        // Non-admins see only their own folders; admins get every ID in the access table.
        if(!m_admin) l.add(m_user);
        else {
          try {
              ResultSet rs = m_sql.executeQuery("SELECT ID FROM " + IMEnv.getEnv("ACCESSTBL"));
              while(rs.next()) l.add(rs.getString("ID"));
          }
          catch(Throwable t){ DEBUG("Constructor Error: " + t.getMessage()); return false;}
        }

        // Users are processed in case-insensitive order, so rows are grouped by user before any
        // sort is applied.
        String [] a = Helper.sortCaseInSensitive(l.toArray((new String[0])));
        for(int i = 0; i < a.length; i++)
        {
            String [] a_folders = sortedFolderFiles(a[i]);
            for(int j = 0; j < a_folders.length; j++)
                sContent +=    Helper.URLEncode(a[i])
                             + ' ' + Helper.URLEncode(a[i] + "/" + a_folders[j])
                             + ' ' + studyCounter(a[i], a_folders[j])
                             + '\n';
        }
        Helper.writeTextFile(IMEnv.getEnv("TMP") + "/txt." + m_resultID + ".content", sContent);
        // The field codes are fixed here rather than read from the field manager, and their order
        // must match the three columns written above.
        m_metaData.setFields(new String[]{"LUSR","FLDR","LITM"});
        m_metaData.setSorts(new String[]{"a_LUSR","a_FLDR"});
        return true;
    }

    /**
     * User plus folder path identify a row; the count is not part of the key.
     */
    public String[] getIDFields() { return new String[]{"LUSR","FLDR"}; }
}
