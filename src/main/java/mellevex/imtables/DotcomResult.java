/*
 * Collects query results from the local database and from remote query targets, merges them, and
 * caches the merged rows in a text file through TextFileResult. collect builds one
 * LimitedSQLResult for local data and one RemoteLimitedResult per remote target, skipping m_peer,
 * and wraps them in a LimitedMergeResult keyed on SYUI. createTextFile drains the merger into
 * m_content and writes completeness, fields, sorts and filters as metadata; readContent restores
 * completeness from that metadata. writeFor streams the merged rows directly as URL-encoded lines
 * without using the cache.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class implements a Result for the dotcom database.
 * It contacts the First n NON merged Ressources.
 */
@Deprecated
public class DotcomResult extends TextFileResult implements Limited {
    /**
     * Target ID excluded from the remote queries, so results are not requested back from that
     * peer.
     */
    String m_peer;
    int m_limit;
    boolean m_isComplete;
    /**
     * Key columns the merger uses to recognize the same record coming from several sources.
     */
    private static String[] m_uniqueFields = { "SYUI" };
    public DotcomResult(TableDescriptor descriptor, int limit) {
        super(descriptor);
        m_peer= null;
        m_isComplete= false;
        m_limit= limit;
        DEBUG("DotcomResult::DotcomResult(descriptor, " + limit + ")");
        objectInit();
    }
    public DotcomResult(TableDescriptor descriptor, int limit, String omit) {
        super(descriptor);
        m_peer= omit;
        m_isComplete= false;
        m_limit= limit;
        DEBUG("DotcomResult::DotcomResult(descriptor, " + limit + ", " + omit + ")");
    }
    public DotcomResult(FieldManager fieldManager, TableParams tableParams,
                        String[] requiredFields, int limit) {
        super(fieldManager, tableParams, requiredFields);
        m_peer= null;
        m_isComplete= false;
        m_limit= limit;
        DEBUG("DotcomResult::DotcomResult(fieldManager, tableParams, requiredFields, "
              + limit + ")");
        objectInit();
    }
    public boolean isPostLimit() {
        return false;
    }
    public boolean isComplete() {
        return m_isComplete;
    }
    public int getLimit() {
        return m_limit;
    }
    protected boolean checkTextFile() {
        // The cached file is reused only when the base check passes and the file also matches the
        // current filters and sort.
        return super.checkTextFile() && isFilteredCorrectly() && isSortedCorrectly();
    }
    protected boolean createTextFile() {
        // Reset first, so a failed collect leaves the result marked incomplete.
        m_isComplete= false;
        LimitedMergeResult collector= this.collect();

        if (collector == null)
            {
                return false;
            }
        Vector v= new Vector();
        while (collector.next()) {
            // Each row holds the values in m_fields order.
            String[] row= new String[m_fields.length];
            for (int c= 0; c < m_fields.length; c++) {
                row[c]= collector.getValue(m_fields[c]);
            }
            v.add(row);
        }
        m_isComplete= collector.isComplete();
        m_content= (String[][])v.toArray(new String[0][]);
        // Stored as the text "true" or "false", which readContent reads back.
        m_metaData.setMetaValue("IsComplete", "" + m_isComplete);
        m_metaData.setFields(m_fields);
        if (null != m_tableParams.getSort()) {
            m_metaData.setSorts(m_tableParams.getSort());
        }
        if (null != m_tableParams.getFilters()) {
            m_metaData.setFilters(m_tableParams.getFilters());
        }
        this.writeContent();
        return true;
    }
    protected void readContent() {
        super.readContent();
        if (m_metaData != null) {
            String isComplete= m_metaData.getMetaValue("IsComplete");
            // Any value other than "true" counts as incomplete; without metadata the current flag
            // is kept.
            m_isComplete= "true".equals(isComplete);
        }
    }
    public void writeFor(Writer out) throws IOException {
        LimitedMergeResult merger= this.collect();
        if (merger == null)
            return;
        String[] fields= getFields(m_tableParams.getFields());
        // The first row is fetched before the header is written, so the completeness flag reflects
        // the merger after that read.
        boolean valid= merger.next();
        out.write("&ISCOMPLETE=" + merger.isComplete() + "\n");
        while (valid) {
            for (int c= 0; c < fields.length; c++) {
                String fValue= merger.getValue(fields[c]);
                // Produces lines such as "&NAME=x&ID=y", one per row, following the
                // "&ISCOMPLETE=true" header line.
                out.write("&" + fields[c] + "=" + Helper.URLEncode(fValue));
            }
            out.write("\n");
            valid= merger.next();
        }
        DEBUG(merger.getDebug() + "");
    }
    LimitedMergeResult collect() {
        Vector delegates= new Vector();
        try {
            DotcomConfig dconf= IMEnv.getDotcomConfig();
            if (dconf == null) {
                // Without a dotcom configuration, local data comes first, followed by every Target
                // of type C or P.
                delegates.add(new LimitedSQLResult(m_fieldManager,
                                                   m_tableParams, m_requiredFields,
                                                   m_limit));
                // The peer exclusion is bound as a parameter at 599, not concatenated into the
                // SQL.
                String condp= (m_peer == null ? "" : " and ID != ?");
                String query= "select ID from Target where TYPE='C' or TYPE='P'"
                    + condp;
                PreparedStatement queryStmt= IMEnv.getDB().prepareStatement(query);
                try {
                    if (m_peer != null) {
                        queryStmt.setString(1, m_peer);
                    }
                    ResultSet queryRS= queryStmt.executeQuery();
                    try {
                        while (queryRS.next()) {
                            String target= queryRS.getString("ID");
                            // Each remote target gets its own limit from its device configuration,
                            // not m_limit.
                            int limit= (new DeviceConfig(target)).getQueryRetrieveLimit();
                            delegates.add(new RemoteLimitedResult(m_fieldManager,
                                                                  m_tableParams,
                                                                  m_requiredFields,
                                                                  target,
                                                                  limit));
                        }
                    }
                    finally {
                        queryRS.close();
                    }
                }
                finally {
                    queryStmt.close();
                }
            }
            else {
                // Several archive servers can route through the same target; the set keeps one
                // remote result per target.
                HashSet targets= new HashSet();
                String[] servers= dconf.getArchiveServers();
                for (int c= 0; c < servers.length; c++) {
                    // The server matching the own ID is served from the local database instead of
                    // a remote query.
                    if (servers[c].equals(dconf.getSelfId())) {
                        delegates.add(new LimitedSQLResult(m_fieldManager,
                                                           m_tableParams,
                                                           m_requiredFields,
                                                           m_limit));
                    }
                    else {
                        String target= dconf.getServerNameTowards(servers[c]);
                        if (m_peer == null || !m_peer.equals(target)) {
                            targets.add(target);
                        }
                    }
                }
                Iterator targIter= targets.iterator();
                while (targIter.hasNext()) {
                    String target= (String)targIter.next();
                    int limit= (new DeviceConfig(target)).getQueryRetrieveLimit();
                    delegates.add(new RemoteLimitedResult(m_fieldManager,
                                                          m_tableParams,
                                                          m_requiredFields,
                                                          target, limit));
                }
            }
        }
        catch (SQLException e) {
            // Every failure returns null, which makes createTextFile return false and writeFor
            // write nothing.
            return null;
        }
        catch (IMException e) {
            return null;
        }
        catch (Throwable e) {
            return null;
        }
        Result[] delArray= (Result[])delegates.toArray(new Result[0]);
        return new LimitedMergeResult(delArray, m_fieldManager, m_tableParams,
                                      m_uniqueFields);
    }
}
