package mellevex.util;

import mellevex.imsession.IMEnv;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

public class ReferenceCounter {

    static {
	System.load(IMEnv.getEnv("UTILS_HOME")+"/lib/libRefCount.so");
    }


    ////////////////////
    /*   ATTRIBUTES   */
    ////////////////////
    String m_type;
    String m_id;
    Hashtable<String, Integer> m_referrers; //<String, Int>
    String m_comment;

    public static final int REFERENCE_MODE_DEFAULT = 0;
    public static final int REFERENCE_MODE_CREATE_ONLY = 1;
    public static final int REFERENCE_MODE_EXISTING_ONLY = 2;
    public static final int REFERENCE_MODE_DONT_CHECK = 3;


    ////////////////////
    /*   NATIVE FUNS  */
    ////////////////////

    /**
     * Function used to read contents
     */
    public native boolean load();


    /**
     * Function used to save with comment
     */
    public static native boolean batch(String type,
				       String id,
				       String[] addRef,
				       String[] creRef,
				       String[] remRef,
				       String comment,
				       int mode);



    ////////////////////
    /*   BASE FUNS    */
    ////////////////////

    /**
     * Constructor
     */
    public ReferenceCounter(String type, String id) {
	m_type = type;
	m_id = id;
	m_comment = null;
	m_referrers = new Hashtable<String, Integer>();
    }

    public Hashtable<String, Integer> copyReferrers() {
	return new Hashtable<String, Integer>(m_referrers);
    }

    ////////////////////////////////
    /*   DATA ACCESS FUNCTIONS    */
    ////////////////////////////////

    /**
     * Return all referrers as Enumeration
     */
    public Enumeration<String> referrers() {
	return m_referrers.keys();
    }


    /**
     * Return the amount a referrer is registered
     */
    public int getMultiplicity(String refer) {
	Integer myInt = m_referrers.get(refer);
	if (myInt==null) {
	    return 0;
	}
	return myInt.intValue();
    }


    /**
     * Return if a referrer is in the references
     */
    public boolean containsReferrer(String refer) {
	return m_referrers.containsKey(refer);
    }


    /**
     * Add a new referrer.
     * works like batch(addRef,null,null) with
     * REFERENCE_MODE_DEFAULT set
     */
    public boolean addReferrer(String refer) {
	return addReference(m_type, m_id, refer);
    }


    /**
     * Create a new referrer.
     * works like batch(null,creRef,null) with
     * REFERENCE_MODE_DEFAULT set
     */
    public boolean createReferrer(String refer) {
	return createReference(m_type, m_id, refer);
    }

    /**
     * Remove a referrer.
     * works like batch(null,null,remRef) with
     * REFERENCE_MODE_DEFAULT set
     */
    public boolean removeReferrer(String refer) {
	return removeReference(m_type, m_id, refer);
    }

    /**
     * Adds the Collection of new references (optional).
     * Adds the Collection of literally new referrers.(optional)
     * Removes the Collection of refers from references(optional).
     * The reason String is optional too.
     */
    public boolean batch(Collection<String> addRef,
			 Collection<String> creRef,
			 Collection<String> remRef,
			 String comment) {
	return batch(m_type, m_id, addRef, creRef, remRef, comment, REFERENCE_MODE_DEFAULT);
    }


    /**
     * Get the attribute "m_comment" or empty string (NOT null) if not set
     */
    public String getComment() {
	return m_comment==null ? "" : m_comment;
    }


    /**
     * Function to add a reference directly.
     * mode: REFERENCE_MODE_DEFAULT
     *       REFERENCE_MODE_CREATE_ONLY
     *       REFERENCE_MODE_EXISTING_ONLY
     */
    public static boolean addReference(String m_type,
				       String m_id,
				       String refer,
				       int mode) {
	return batch(m_type, m_id, new String[] {refer}, null, null, null, mode);
    }



    public static boolean addReference(String m_type,
				       String m_id,
				       String refer) {
	return addReference(m_type, m_id, refer, REFERENCE_MODE_DEFAULT);
    }


    /**
     * Function to create a reference directly.
     * mode: REFERENCE_MODE_DEFAULT
     *       REFERENCE_MODE_CREATE_ONLY
     *       REFERENCE_MODE_EXISTING_ONLY
     */
    public static boolean createReference(String m_type,
					  String m_id,
					  String refer,
					  int mode) {
	return batch(m_type, m_id, null, new String[] {refer}, null, null, mode);
    }


    public static boolean createReference(String m_type,
					  String m_id,
					  String refer) {
	return createReference(m_type, m_id, refer, REFERENCE_MODE_DEFAULT);
    }


    /**
     * Function to remove a reference directly.
     */
    public static boolean removeReference( String m_type,
					   String m_id,
					   String refer) {
	return batch(m_type, m_id, null, null, new String[] {refer}, null, 0);
    }

    /**
     * Same as the array version of batch, but taking Collections.
     */
    public static boolean batch(String m_type,
				String m_id,
				Collection<String> addRef,
				Collection<String> creRef,
				Collection<String> remRef,
				String comment,
				int mode) {
	return batch(m_type,m_id,
		     addRef==null ? null:addRef.toArray(new String[0]),
		     creRef==null ? null:creRef.toArray(new String[0]),
		     remRef==null ? null:remRef.toArray(new String[0]),
		     comment,
		     mode);
    }
}
