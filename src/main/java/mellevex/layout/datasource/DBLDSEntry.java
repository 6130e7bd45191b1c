/*
 * Holds one editable tree of DBLDSRecord objects tied to a DBLayoutDataSource, with the root
 * record and a map indexing every record by table and row id. An entry can be serialized to a .rec
 * file in the session directory and read back; the data source is detached for writing and
 * attached again on reading. The tree is built with initFromDB or addRecord. initFromRequest,
 * saveToDB and resetIDs then work through the root record, so they need a root to exist first.
 */
package mellevex.layout.datasource;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DBLDSEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    public static String writeFile(
            IMSession p_session,
            DBLDSEntry p_entry) throws FileNotFoundException, IOException {
        DBLayoutDataSource dsTmp = p_entry.m_dataSource;
        // The data source is cleared so it is not written into the stream, and it is set back once
        // the stream is closed.
        p_entry.m_dataSource = null; //prepare for serialization
        String entryName = p_entry.getEntryName(p_session);
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(getEntryFileName(p_session, entryName)))) {
            out.writeObject(p_entry);
        }
        p_entry.m_dataSource = dsTmp;
        return entryName;
    }
    
    public static DBLDSEntry readFile(
            IMSession p_session,
            String p_entryName,
            DBLayoutDataSource p_dataSource) throws FileNotFoundException, IOException, ClassNotFoundException {
        return readFile(p_session, p_entryName, p_dataSource, false);
    }
    
    public static DBLDSEntry readFile(
            IMSession p_session,
            String p_entryName,
            DBLayoutDataSource p_dataSource,
            boolean p_keepFile) throws FileNotFoundException, IOException, ClassNotFoundException {
        DBLDSEntry retValue;
        String filename = getEntryFileName(p_session, p_entryName);
        try (ObjectInputStream in = new ObjectInputStream(
                new FileInputStream(filename))) {
            retValue = (DBLDSEntry)in.readObject();
        }
        // Unless p_keepFile is true, the file is deleted after a successful read, so by default
        // each saved entry is read once; the four-argument overload passes false.
        if (!p_keepFile) new File(filename).delete();
        retValue.m_dataSource = p_dataSource;
        return retValue;
    }
    
    private int keyPointer = 0;
    private String m_sFileName = null;
    /**
     * Static, so names keep advancing across all entries in the JVM.
     */
    private static int counter = 0;
    
    /**
     * Picks the first "entry_<counter>" whose .rec file does not exist yet and fixes it for this
     * entry, so later calls return the same name. The counter wraps from entry_2147483647 to
     * entry_-2147483648.
     */
    public synchronized String getEntryName(IMSession p_session) {
        if (null == m_sFileName) {
            while (new File(getEntryFileName(p_session, "entry_" + counter)).exists()) {
                if (counter < Integer.MAX_VALUE) {
                    ++counter;
                } else {
                    counter = Integer.MIN_VALUE;
                }
            }
            
            m_sFileName = "entry_" + counter;
        }
        return m_sFileName;
    }

    public String getEntryFileName(IMSession p_session) {
        return getEntryFileName(p_session, getEntryName(p_session));
    }
    
    /**
     * For example, entry_3 maps to USERS_DATA/<profile user>/Session_<sid>/entry_3.rec.
     */
    public static String getEntryFileName(IMSession p_session, String p_entryName) {
        return 
            IMEnv.getEnv("USERS_DATA") + "/" + p_session.getProfileUser() + "/Session_" + p_session._sid + "/" + p_entryName + ".rec";
    }
    
    /**
     * Not transient; writeFile nulls it before serializing and readFile sets it afterwards.
     */
    DBLayoutDataSource m_dataSource;
    private DBLDSRecord m_rootRecord;
    /**
     * addRecord, removeRecord and updateID keep this index in step with the tree.
     */
    private Map<RecordPointer, DBLDSRecord> m_recordMap = new HashMap<RecordPointer, DBLDSRecord>();
    
    public DBLDSEntry(DBLayoutDataSource p_dataSource) {
        m_dataSource = p_dataSource;
    }
    
    /**
     * Clears the index, creates a new root record for the data source's main table, loads it for
     * p_sPatID, then resets the repeat pointer to 0.
     */
    public void initFromDB(String p_sPatID) throws SQLException {
        m_recordMap.clear();
        DBLDSRecord newRecord = addRecord(m_dataSource.getTable(), null);
        newRecord.initFromDB(p_sPatID);
        m_dataSource.setRepeatPointer(0);
    }
        
    public void initFromRequest(IMRequest request) {
        m_rootRecord.initFromRequest(request);
    }
    
    public void saveToDB() throws SQLException {
        m_rootRecord.saveToDB(m_dataSource);
    }
    
    /**
     * Linear scan that matches on row id only, whatever the table.
     */
    private boolean existsKey(String key) {
        for (RecordPointer rec : m_recordMap.keySet()) {
            if (key.equals(rec.m_srowID)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns "new<n>" for the next n not used as a row id in any table; for example, with
     * keyPointer 2 and "new3" present it returns "new4". keyPointer wraps from Integer.MAX_VALUE
     * to Integer.MIN_VALUE, and coming back to the starting value throws.
     */
    public synchronized String generateUniqueID() {
        int firstPointer = ++keyPointer;
        while(existsKey("new" + keyPointer)) {
            if (keyPointer == Integer.MAX_VALUE) {
                keyPointer = Integer.MIN_VALUE;
            }else {
                ++keyPointer;
            }
            if (keyPointer == firstPointer) {
                throw new RuntimeException("There can't be so much new records in an entry!");
            }
        }
        return "new" + keyPointer;
    }

    /**
     * Detaches the record from its parent and unindexes every record returned by
     * getSubTreeRecs(true). The record must be indexed, because a missing key yields null.
     */
    public void removeRecord(String p_stable, String p_srowID) {
        DBLDSRecord recToRemove = (DBLDSRecord)m_recordMap.get(new RecordPointer(p_stable, p_srowID));
        if (null != recToRemove.m_parent) {
            recToRemove.m_parent.removeChild(recToRemove);
        }
        for (DBLDSRecord rec : recToRemove.getSubTreeRecs(true)) {
            m_recordMap.remove(new RecordPointer(rec.m_stable, rec.m_srowID));
        }
    }
    
    /**
     * A null parent makes the new record the root and is allowed only for the data source's own
     * table. Otherwise the table must be joined to the join data source of the parent's table. The
     * record is indexed under the row id it has right after construction.
     */
    public DBLDSRecord addRecord(String table, DBLDSRecord parent) {
        DBLDSRecord recToReturn = new DBLDSRecord(table, this);
        
        if (null == parent) { //populate root record
            // This is a reference comparison: only the data source itself counts as the owner of a
            // root table.
            if (m_dataSource.getJoinDataSource(table) != m_dataSource) {
                throw new RuntimeException("Adding a record into a joined table without defining a \"parent\" record.");
            }
            m_rootRecord = recToReturn;
        } else {
            if (!m_dataSource.getJoinDataSource(parent.m_stable).getJoinedTableNames().contains(table)) {
                throw new RuntimeException("Adding a record into a table that is not joined to the specified \"parent\" record's table.");
            }
            parent.addChild(recToReturn);
        }
        m_recordMap.put(new RecordPointer(table, recToReturn.m_srowID), recToReturn);
        return recToReturn;
    }
    
    public DBLDSRecord getRootRecord() {
        return m_rootRecord;
    }

    public DBLDSRecord getRecord(String p_stable, String p_srowID) {
        return m_recordMap.get(new RecordPointer(p_stable, p_srowID));
    }
    
    /**
     * Re-keys a record after its row id changes, for example from "new4" to a database id; it does
     * nothing if no record has the old id.
     */
    void updateID(String p_stable, String p_oldID, String p_newID) {
        RecordPointer ptr = new RecordPointer(p_stable, p_oldID);
        DBLDSRecord rec = m_recordMap.get(ptr);
        if (null != rec) {
            m_recordMap.remove(ptr);
            ptr = new RecordPointer(p_stable, p_newID);
            m_recordMap.put(ptr, rec);
        }
    }

    public void resetIDs() {
        m_rootRecord.resetIDs();
    }
}
