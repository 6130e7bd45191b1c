/*
 * Holds one subtab's title, link, rights string and selection flag. Access checks pass the stored
 * rights string to TabBean's static hasRight, and setLinkPer rewrites the link in place.
 */
package mellevex.http.tabs;

import java.util.List;

public class Subtab {

    /*---------------------------< Data Members >----------------------------*/
    String strTitle;    // title
    String strLink;     // relative URL
    String strRights;   // allowed user groups (null if no rights assigned)
    boolean bSelected;  // whether the tab is selected or not
    
    /*--------------------------< Constructor(s) >--------------------------*/
    
    public Subtab(String strTitle, 
                  String strLink, 
                  String strRights) {
        this.strTitle   = strTitle;
        this.strLink    = strLink;
        this.strRights  = strRights;
        // New subtabs start unselected until setSelected is called.
        this.bSelected  = false;
    }
    
    /*--------------------------< Public Methods >--------------------------*/
    
    public String getTitle() {
        return strTitle;
    }

    public String getLink() {
        return strLink;
    }

    public boolean isSelected() {
        return bSelected;
    }

    public void setSelected(boolean bSelected) {
        this.bSelected = bSelected;
    }
    
    public boolean hasRight(String strServiceID,
                            List<String> vNumUserGroups) {
        // The stored rights string goes through unchanged, including null when no rights were
        // assigned.
        return TabBean.hasRight(strRights, strServiceID, vNumUserGroups);
    }
    
    public void setLinkPer() {
        // Each call prepends another slash, so "a" becomes "/a" and then "//a"; call it once per
        // subtab.
        strLink = "/" + strLink;
    }

}
