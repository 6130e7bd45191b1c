package mellevex.jsputil;

import mellevex.util.IMProperties;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * A synchronized Properties-structure
 */
public class SynchronizedProperties {
	// Whether the data is currently locked
	private boolean m_locked = false;
	// The stored properties
	private IMProperties m_properties = new IMProperties();

	/**
	 * Constructor
	 */
	public SynchronizedProperties() {}

	/**
	 * Locks the data if it wasn't lock already
	 * @return if operation succeeded (fails if the data was already locked)
	 */
	public synchronized boolean lock() {
		if(!m_locked) {
			m_locked=true;
			return true;
		}
		else return false;
	}
	
	/**
	 * Unlocks the data; throws if it wasn't locked
	 */
	public synchronized void unLock() {
		if(!m_locked) {
			throw new RuntimeException("Trying to unlock while not locked at all!");
		}
		else m_locked=false;
	}
	
	/**
	 * Store a property
	 * @param key
	 * @param value
	 */
	public synchronized void setProperty(String key,String value) {
		m_properties.setProperty(key,value);
	}

	/**
	 * Returns a property for key
	 * @param key the key
	 * @return the value
	 */
	public String getProperty(String key) { return m_properties.getProperty(key); }

	/**
	 * @see java.util.Properties#isEmpty()
	 */
	public boolean isEmpty() { return m_properties.isEmpty(); }

	/**
	 * @see java.util.Properties#keys()
	 */
	public Enumeration<?> keys() { return m_properties.keys(); }
  
	/**
	 * @return a String representation of the structure (ready for transmission!)
	 */
	public String getString() {
		// Create the content
		String result="";
		for(Enumeration<?> en = m_properties.keys(); en.hasMoreElements();) {
			String key = (String)en.nextElement();
			String value = m_properties.getProperty(key);
			result+=key+"="+value+"\n";
		}
		
		// Remove the last \n if we have one
		if(result.length()>0) result=result.substring(0,result.length()-1);
		return result;
	}
	
	/**
	 * Parses a String into properties
	 * @param bdy the raw content
	 */
	public void parseString(String bdy) {
		// The String is seperated by new lines
		StringTokenizer tok = new StringTokenizer(bdy,"\n");
		while(tok.hasMoreTokens()) {
			String cur = tok.nextToken();
			int idx_eq = cur.indexOf("=");
			// Lines without a key are skipped
			if(idx_eq>0) setProperty(cur.substring(0,idx_eq),cur.substring(idx_eq+1));
		}
	}
}
