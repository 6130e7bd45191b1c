/*
 * Produces the filter-list table as a text file. createTextFile reads every user ID from the
 * access table, keeps those matching the optional LUSR filter, sorts them case-insensitively and
 * lists the ".rec" files in each user's filters/userlists directory. Each output line holds the
 * URL-encoded user and list name, separated by a space, and the file goes under TMP, named by
 * m_resultID. The metadata then takes its field codes from the field manager and sorts on user,
 * then list; getIDFields names the same two columns as the row key.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.util.FilterNames;
import mellevex.util.Helper;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * Instances build up a table of the users' filter lists.
 *
 */
public class UserFilterListResult extends TextFileResult
{
    public UserFilterListResult(TableDescriptor t)
    {
        super(t);
        super.objectInit();
    }

    /**
     * Lists the sorted filter list files (".rec") of the user.
     *
     */
    private String [] sortedListFiles(String sUser)
    {
        // A missing directory is created, only its last level since mkdir makes no parents, and
        // treated as holding no lists.
        String sDir = IMEnv.getEnv("USERS_DATA") + "/" + sUser + "/filters/userlists";
        File d = new File(sDir);
        if(!d.exists()) { d.mkdir(); return new String[0]; }
        String [] list = d.list(new FilterNames(".rec", 2));
        Helper.sortCaseInSensitive(list);
        return list;
    }

    public String [] getIDFields() { return new String[]{"LUSR","LLST"}; }

    protected boolean createTextFile()
    {
        String sFilterUser =  m_descriptor.getFilters().getProperty("LUSR");
        LinkedList<String> l = new LinkedList<String>();
        StringBuffer sbOut = new StringBuffer();

        try
        {
            ResultSet rs = IMEnv.getDB().prepareStatement("SELECT ID, RIGHTS FROM " + IMEnv.getEnv("ACCESSTBL"))
                    .executeQuery();

            while(rs.next())
            {
                String sUser = rs.getString("ID");
                // With no LUSR filter every user is kept; otherwise the ID must match the filter
                // under the "PN" type's matching rule.
                if( (null != sFilterUser) && !IMType.getTypeFor("PN").isMatching(sFilterUser, sUser, false) ) continue;
                l.add(sUser);
            }
            rs.close();
        }
        catch(SQLException e)
        {
            // A database error stops the build and returns false before any file is written.
            DEBUG("Error: " + e.getClass() + " : " + e.getMessage());
            return false;
        }

        String [] a = Helper.sortCaseInSensitive(l.toArray(new String[0]));
        for(int i = 0; i < a.length; i++)
        {
            String [] a_lists = sortedListFiles(a[i]);
            for(int j = 0; j < a_lists.length; j++)
            {
                String s = a_lists[j];
                // Drops the four-character suffix, e.g. "open.rec" becomes "open"; a file named
                // just ".rec" leaves an empty name, replaced below so the second column is not
                // empty.
                s = s.substring(0, s.length() - 4); // remove ".rec"
                if("".equals(s)) s = "\t.\t";
                // One row per user and list, e.g. user "ann" with "open.rec" gives "ann open" when
                // neither name needs encoding.
                sbOut.append(Helper.URLEncode(a[i]))
                     .append(' ')
                     .append(Helper.URLEncode(s))
                     .append("\n");
            }
        }

        Helper.writeTextFile(IMEnv.getEnv("TMP") + "/txt." + m_resultID + ".content", sbOut.toString());
        // Column codes come from the table's field manager, cast to IMFieldManager.
        String [] fields = ((IMFieldManager)m_fieldManager).getFields();
        m_metaData.setFields(fields);
        m_metaData.setSorts(new String[]{"a_LUSR","a_LLST"});
        return true;
    }
}
