package mellevex.http.tabs;

import java.util.Vector;

/**
 * Tab represents a tab (from the tab panel that is located at the top of the
 * window.
 * <B>Limitations</B>:
 * <LU>
 *     <LI> Only one Tab may have focus. Therefore, only one Tab may be 
 *          selected (Vector allSubtabs has only one vector which in turn has a 
 *          selected subtab). Establishing of the correct state is responsibility
 *          of the body that constructs those objects. The methods in this class 
 *          just add objects onto respective vectors.
 * </LU>
 */
public class Tab {
    
	// member data
    String m_title;			// tab title
    String m_color;			// color of background
    String m_link;			// URL of an bean. It identifies the Tab.
    String m_priv;
    boolean m_isSelected;  	// true if tab obtains focus
    Vector<Subtab> m_subtabs;    // array of subtabs

    /**
     * Instantiates Tab with no subtabs.
     * @param title Tab title
     * @param color Tab background color
     * @param priv  Tab privileges
     */
    public Tab(String title, String color, String priv) {
        m_title = new String(title);
        m_color = new String(color);
        m_link = null;
        m_priv = priv;
        m_isSelected = false;
        m_subtabs = new Vector<Subtab>();
    }
    
    public void addSubtab(Subtab stab) {
        m_subtabs.addElement(stab);
    }
    
    public void setSelected(boolean isSelected) {
        m_isSelected = isSelected;
    }
    
    public void setLink(String link) { 
    	m_link = link; }
    
    public String getLink() { 
    	return m_link; }
    
    public String getTitle() { 
    	return m_title; }
    
    public String getColor() { 
    	return m_color; }
    
    public String getPriv() { 
    	return m_priv; }
    
    public boolean isSelected() { 
    	return m_isSelected; 	}

    public Vector<Subtab> getSubtabs() { 
    	return m_subtabs; }

    public static String getInfo() {
        return "Tab v1.10 [2001.09.20 18:00] PopUp ";
    }
}
