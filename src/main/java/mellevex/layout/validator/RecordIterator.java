/*
 * Walks the child records of one table under a DBLDSRecord, returning each field's current value
 * or, when that is null, the value read through the owning DBValidator. next must be called before
 * getValue or getIterator, and getIterator opens a nested iterator over the current record's
 * children.
 */
package mellevex.layout.validator;

import mellevex.layout.datasource.DBLDSRecord;
import mellevex.util.Helper;

import java.util.List;

public class RecordIterator extends IMIterator {
    private List m_recList;

    private int m_index;

    private DBValidator m_validator;

    protected RecordIterator(DBValidator validator, DBLDSRecord rec, String tableName) {
        m_recList = rec.getChildList(tableName);
        // Starts before the first record, so the first next() moves to index 0.
        m_index = -1;
        m_validator = validator;
    }

    public boolean isEmpty() {
        return ((m_recList == null) || (m_recList.size() == 0));
    }

    public boolean next() {
        // The index keeps growing past the end, so each call after the last record returns false.
        m_index++;

        if ((m_recList != null) && (m_index < m_recList.size()))
            return true;

        return false;
    }

    public String getValue(String fieldName) {
        String out = null;

        if ((m_index >= 0) && (m_index < m_recList.size())) {
            out = ((DBLDSRecord) m_recList.get(m_index)).getCurrentValue(fieldName, null);

            // Fall back to the stored database value when the record has no current value
            if (out == null) {
                // A SQLException is only logged, leaving the returned value null.
                try {
                    out = m_validator.getDBValue(((DBLDSRecord) m_recList.get(m_index)), fieldName);
                } catch (java.sql.SQLException e) {
                    Helper.DEBUG("DBValidator.getValue", Helper.toString(e));
                }
            }
        } else {
            // Reached before the first next() or after next() has returned false.
            throw new RuntimeException("Invalid getValue call in validator, colid: " + fieldName);
        }

        return out;
    }

    public RecordIterator getIterator(String tableName) {
        if ((m_index >= 0) && (m_index < m_recList.size())) {
            return new RecordIterator(m_validator, ((DBLDSRecord) m_recList.get(m_index)), tableName);
        } else {
            throw new RuntimeException("Invalid getIterator call in validator, table name: " + tableName);
        }
    }
}
