package mellevex.checkintegrity;

import mellevex.util.ReferenceCounter;

import java.util.Vector;

/**
 * Reference contains information about studies/objects references listed against a given study/object.
 *
 */
public class Reference extends CIObject implements Comparable<Reference>
{
    /** Type: STUDYDIR, STUDYDB, OBJECTFILE. */
    String m_type;
    /** E.g. StudyInstanceUID. */
    String m_id;
    /** The name of the reference, e.g. <i>database</i>, <i>archive</i> or a string in the form <i>name</i>_<i>value</i>. */
    String m_reference;
    /** Number of occurrences of the reference. */
    int m_multiplicity;

    /**
     * Constructor.
     *
     * @param type type of references: STUDYDIR, STUDYDB, OBJECTFILE
     * @param id e.g. StudyInstanceUID
     * @param reference e.g. <i>name</i>_<i>value</i>
     * @param multiplicity number of occurrences of related reference.
     */
    public Reference(String type, String id, String reference, int multiplicity)
    {
        m_type = type;
        m_id = id;
        m_reference = reference;
        m_multiplicity = multiplicity;
    }

    /**
     * Returns the type of this reference. Type can be STUDYDIR, STUDYDB, OBJECTFILE.
     *
     * @return reference type.
     */
    public String getType()
    {
        return m_type;
    }

    /**
     * Returns the ID of this reference.
     *
     * @return reference ID.
     */
    public String getId()
    {
        return m_id;
    }

    /**
     * Returns the reference of this reference. Reference string is a string in the form <i>name</i>_<i>value</i>.
     *
     * @return reference reference.
     */
    public String getReference()
    {
        return m_reference;
    }

    /**
     * Returns the multiplicity of this reference, the number of occurrences of the reference for the given study/object.
     *
     * @return reference multiplicity.
     */
    public int getMultiplicity()
    {
        return m_multiplicity;
    }

    /**
     * Returns the configuration prefix for the reference. 
     *
     * @return <i>Reference</i>.<i>type</i>.<i>reference</i> 
     */
    public String getConfigPrefix()
    {
        return "Reference." + m_type + "." + m_reference;
    }

    /**
     * Remove one reference.
     *
     * @return True iff the reference was been successfully removed.
     */
    public boolean removeOne()
    {
        return ReferenceCounter.removeReference(m_type, m_id, m_reference);
    }

    /**
     * Remove all the occurrences of the reference.
     *
     * @return True iff all the occurrences of the references have been removed.
     */
    public boolean removeAll()
    {
        return removeN(m_multiplicity);
    }

    /**
     * Remove N reference.
     *
     * @param n number of occurrences of the reference to be removed
     * @return True iff N references have been successfully removed. If n is <= 0, returns true.
     */
    public boolean removeN(int n)
    {
        if (n <= 0) {
            return true;
        }

        Vector refsToRemove = new Vector(n);

        for (int i = 0; i < n; i++) {
            refsToRemove.add(m_reference);
        }

        return ReferenceCounter.batch(m_type, m_id, null, null, refsToRemove, null, 0);
    }

    /**
     * Returns a description of the reference indicating its type, id, reference and multiplicity.
     * 
     * @return the reference as a string indicating type, ID, reference and multiplicity.
      */
    public String toString()
    {
        return "Reference " + m_type + " : " + m_id + " : " + m_reference + " (" + m_multiplicity + ")";
    }

    /**
     * Compares this object with the specified object for order.
     * It returns a negative integer if this object is less than the passed object; 0 if they are equal; or a positive integer, if this object is greater than the specified object.
     * <p> First it compares type, ID, reference of this reference, then multiplicity of this reference to the corresponding values of the specified object.
     *
     * @param object the reference to be compared.
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
     * @throws java.lang.ClassCastException if the specified object is not a Reference instance.  
     */
    public int compareTo(Reference object) throws ClassCastException
    {

        if (!m_type.equals(object.m_type)) {
            return m_type.compareTo(object.m_type);
        }

        if (!m_id.equals(object.m_id)) {
            return m_id.compareTo(object.m_id);
        }

        if (!m_reference.equals(object.m_reference)) {
            return m_reference.compareTo(object.m_reference);
        }

        return m_multiplicity - object.m_multiplicity;
    }

}
