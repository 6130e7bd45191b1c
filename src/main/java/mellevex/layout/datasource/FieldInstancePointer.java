/*
 * Identifies one field in one specific row of a table by adding a required row ID to
 * FieldPointer's table and field pair, for use as an equality or hash key.
 */
package mellevex.layout.datasource;

public class FieldInstancePointer extends FieldPointer{

    //======= variables =========================
    public final String m_srowID;

    public FieldInstancePointer(String stable, String srowID, String sfieldID){
        super(stable, sfieldID);
        // The superclass has already rejected a null table or field, so all three parts are
        // non-null here.
        if( srowID == null ) throw new RuntimeException("invalid FieldInstancePointer initialization: rowID is NULL.");
        m_srowID = srowID;
    }

    public boolean equals(Object o){
        if( o != null && o instanceof FieldInstancePointer ){
            FieldInstancePointer fip = (FieldInstancePointer)o;
            return m_stable.equals(fip.m_stable) && m_srowID.equals(fip.m_srowID) && m_sfieldID.equals(fip.m_sfieldID);
        }else return false;
    }

    public int hashCode(){
        // For example, row hash 3 and parent hash 50 give 350.
        return m_srowID.hashCode() * 100 + super.hashCode();
    }

    public String toString(){
        return m_srowID + "@" + super.toString();
    }

}
