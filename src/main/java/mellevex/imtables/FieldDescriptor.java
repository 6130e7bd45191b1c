/*
 * Holds the description of one table field: database name and type, UI name, VR, DICOM tag,
 * default sort, modification flag, the tables using it, a length string and a maximum length.
 * Values are set once by the constructor and read through package-private getters.
 */
package mellevex.imtables;

import java.util.Set;

/**
 * Class to abstract a Field-description.
 */

class FieldDescriptor {
    String m_dbname;
    String m_dbtype;
    String m_uiname;

    String m_vr;

    String m_dicomtag;
    String m_defsort;

    /**
     * The set is stored as passed in, and getTableNames returns that same reference, so changes
     * made by the caller or a reader show up here.
     */
    Set<String>   m_tableNames;

    /**
     * The length is kept as text alongside the numeric m_maxlen; the constructor does not check
     * that the two agree.
     */
    String m_length;
    String m_modflag;

    int    m_maxlen;

    protected FieldDescriptor(String dbname, String dbtype, String uiname, String vr, String dicomtag, String defsort,
                              String modflag, Set<String> tablename, String length, int maxlen) {
        this.m_dbname= dbname;
        this.m_dbtype= dbtype;
        this.m_uiname= uiname;
        this.m_vr= vr;
        this.m_dicomtag= dicomtag;
        this.m_defsort= defsort;
        this.m_modflag= modflag;

        this.m_tableNames= tablename;
        this.m_length= length;
        this.m_maxlen= maxlen;
    }

    String getDbName() {
        return m_dbname;
    }

    String getDbType() {
        return m_dbtype;
    }

    String getUiName() {
        return m_uiname;
    }

    String getVR() {
        return m_vr;
    }

    String getDicomTag() {
        return m_dicomtag;
    }
    String getDefSort() {
        return m_defsort;
    }
    String getModFlag() {
        return m_modflag;
    }

    Set<String> getTableNames() {
        return m_tableNames;
    }
    String getLength() {
        return m_length;
    }
    int getMaxLen() {
        return m_maxlen;
    }
    public String toString() {
        // Only the database and UI names are printed, quoted, e.g. (dbName="X", uiName="Y").
        StringBuffer buff= new StringBuffer();
        buff.append("(");
        buff.append("dbName=\""+m_dbname+"\", uiName=\""+m_uiname+"\"");
        buff.append(")");
        return buff.toString();
    }
} //class FieldDescriptor
