/*
 * Identifies one table row by table name and row ID, both required non-null, as a serializable
 * value usable as a hash key.
 */
package mellevex.layout.datasource;

import java.io.Serializable;

public class RecordPointer implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String m_stable;
    public final String m_srowID;

    public RecordPointer(String stable, String srowID){
        if( stable == null ) throw new RuntimeException("invalid RecordPointer initialization: table is NULL.");
        if( srowID == null ) throw new RuntimeException("invalid RecordPointer initialization: rowID is NULL.");
        m_stable = stable;
        m_srowID = srowID;
    }

    public boolean equals(Object o){
        if( o != null && o instanceof RecordPointer ){
            RecordPointer rp = (RecordPointer)o;
            return m_stable.equals(rp.m_stable) && m_srowID.equals(rp.m_srowID);
        }else return false;
    }

    public int hashCode(){
        // For example, table hash 4 and row hash 3 give 34.
        return m_stable.hashCode() + m_srowID.hashCode() * 10;
    }

    public String toString(){
        // Prints in the row@table form that FieldInstancePointer also uses as its prefix.
        return m_srowID + "@" + m_stable;
    }
}
