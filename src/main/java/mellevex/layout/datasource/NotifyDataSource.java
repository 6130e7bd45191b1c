/*
 * Serves study rows and user rights to a layout as a read-only data source. The "study" section
 * repeats over a list of study identifiers; moving the repeat pointer queries the study table for
 * that identifier and keeps the open ResultSet for getValue to read. The "user" section exposes
 * only the rights string, which showReport combines with the study status.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class NotifyDataSource implements LayoutDataSource{
    public static final String USER = "user";

    private String m_slist;
    private List<String> m_lstudies;
    private int m_istudyPointer;
    private IMSession m_is;
    private ResultSet m_studyRS;
    private String m_suserRights;

    /**
     * A null list becomes empty; starting the pointer at -1 makes the later setRepeatPointer call
     * to 0 load the first study, while an empty list leaves the pointer at -1 and no row loaded.
     */
    public NotifyDataSource(IMSession is, String slist, List<String> lstudies, String suserRights){
        if( lstudies != null )
            m_lstudies = lstudies;
        else
            m_lstudies = new ArrayList<String>();
        m_slist = slist;
        m_istudyPointer = -1;

        m_is = is;
        m_suserRights = suserRights;
        setRepeatPointer("study", 0);
    }

    public String getList(){
        return m_slist;
    }

    public String getFormInputName(String section, String key){
        return null;
    }

    public int getRepeatCount(String section){
        return "study".equals(section) ? m_lstudies.size() : -1;
    }

    public int getRepeatPointer(String section){
        return m_istudyPointer;
    }

    public void setRepeatPointer(String section, int ipointer){
        if( "study".equals(section) ){
            // Unchanged or out-of-range indexes are ignored, keeping the current row; the previous
            // result set and its statement are closed before the new query.
            if( m_istudyPointer == ipointer || ipointer < 0 || ipointer > m_lstudies.size() - 1 ) return;
            m_istudyPointer = ipointer;
            if( m_studyRS != null )
                try{ Statement st = m_studyRS.getStatement(); m_studyRS.close(); if( st != null ) st.close(); }catch(SQLException s){}

            try{
                PreparedStatement ps = IMEnv.getDB().prepareStatement("Select * from "+IMEnv.getEnv("STUDYTBL")+" where STYIUID=?");
                ps.setString(1, m_lstudies.get(m_istudyPointer));
                m_studyRS = ps.executeQuery();
                m_studyRS.first();
            }catch(SQLException s){
                Helper.DEBUG("NotifyDataSource.setRepeatPointer", Helper.throwable2String(s));
            }
        }
    }
    public IMSession getSession(){
        return m_is;
    }
    public String getValue(String section, String key){
        if( "study".equals(section) ){
            try{
                // The key is mapped to a column name through IMFieldManager; an SQLException is
                // logged and yields null, which the three-argument overload turns into its
                // default.
                String sfield_name = IMFieldManager.staticGetDbName(key);
                return m_studyRS.getString(sfield_name);
            }catch(SQLException s){
                Helper.DEBUG("NotifyDataSource.setRepeatPointer", Helper.throwable2String(s));
            }
        }else if( "user".equals(section) && "rights".equals(key) ){
            return m_suserRights;
        }
        return null;
    }
    public String getValue(String section, String key, String def){
        String svalue = getValue(section, key);
        if( svalue == null ) return def;
        else return svalue;
    }

    public boolean isEditable(String section, String key){
        return false;
    }

    public boolean showReport(){
        // STAT 85 shows the report for any rights, STAT 50 only when the rights contain "R", STAT
        // 0 never; a missing or non-numeric STAT makes parseInt throw NumberFormatException.
        int istat = Integer.parseInt(getValue("study", "STAT"));
        return istat >= 80 ||
                (m_suserRights.indexOf("R") != -1 && istat > 0);

    }
}
