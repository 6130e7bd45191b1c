/*
 * Names a field of a table by table and field ID, both non-null. This lets equals, hashCode and
 * toString use them without null checks. FieldInstancePointer extends it with a row.
 */
package mellevex.layout.datasource;

public class FieldPointer{

    //======= variables =========================
    public final String m_stable;
    public final String m_sfieldID;

    public FieldPointer(String stable, String sfieldID){
        if( stable == null ) throw new RuntimeException("invalid FieldInstancePointer initialization: table is NULL.");
        if( sfieldID == null ) throw new RuntimeException("invalid FieldInstancePointer initialization: fieldID is NULL.");
        m_stable = stable;
        m_sfieldID  = sfieldID;

    }

    public boolean equals(Object o){
        if( o != null && o instanceof FieldPointer ){
            FieldPointer fp = (FieldPointer)o;
            return m_stable.equals(fp.m_stable) && m_sfieldID.equals(fp.m_sfieldID);
        }else return false;
    }

    public int hashCode(){
        // Weighting the field hash by ten means swapped strings usually hash differently; for
        // example, table hash 7 and field hash 2 give 27.
        return m_stable.hashCode() + m_sfieldID.hashCode() * 10;
    }

    public String toString(){
        return m_stable + "/" + m_sfieldID;
    }
}
