package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.util.List;
import java.util.Properties;

/**
 * An Macro (for special use).
 * PopupInputMacro in AllInOne-Popup-Version: This is a basic ID-Popup-Selector
 * (inheritet form ForeignIDInputMacro) with a complet hidden additional field.
 * This field is only needed for the transfer of the actual DB entry of the
 * current selection to the foreground-popup. The wrapped fields should only
 * by a show field.
 * <li>no show of the real entries are implemented. The display of selected
 * entry is static.
 */
public class PopupIDSelectorInputMacro extends ForeignIDInputMacro
{
    /**
     * prefix for the form name of the hidden display value.
     * is adjusted in JS (valueSeletcorPopupTable.jsp) to the form name of
     * the requesting field (control var "cInputID").
     */
    private static final String FORMFIELDDISPPREFIX = "_FFDP_";

    
    public PopupIDSelectorInputMacro(LayoutPart parent )
    {
        super(parent);
    }
    
    /**
     * Creates the macro with the given properties and checks them at once.
     */
    public PopupIDSelectorInputMacro(LayoutPart parent, 
                                     Properties properties)
    throws IMException
    {
        super(parent);
        
        this.properties = properties;
        checkProperties();
    }
    
    
    /* (non-Javadoc)
     * @see mellevex.layout.macro.input.ForeignIDInputMacro#getHtml(java.lang.String, java.lang.String, mellevex.layout.datasource.LayoutDataSource, java.lang.String)
     */
    public String getHtml(String indent, String mode, LayoutDataSource data,
            String path)
    {
        // Only a DBLayoutDataSource can resolve display values through getDispVals, so any other
        // source fails at once with an unchecked exception.
        if (!(data instanceof DBLayoutDataSource)) {
            throw new RuntimeException(
                    "PopupIDSelectorInputMacro should be used with a DBLayoutDataSource.");
        }

        String curFormVal= data.getValue(m_sIDTableName, m_sIDColid);

        if (mode.equals("editonly") && data.isEditable(m_sIDTableName, m_sIDColid)) 
        {
            String inputName = data.getFormInputName(m_sIDTableName, m_sIDColid);
            // The form input name is expected to start with "_FFP_", and the rest becomes the
            // shared prefix. For example, "_FFP_x1" gives "x1". A name shorter than five
            // characters makes substring throw.
            String prefix = inputName.substring("_FFP_".length());

            //name and ID are set to the same value
            String formName = "qe_" + inputName;
            // The read-only display field gets id "_FFDP_" plus the prefix, e.g. "_FFDP_x1". The
            // popup derives it from cInputID.
            String displayInpID = FORMFIELDDISPPREFIX + prefix;
            String dispValueStr = "";
            
            // get all possible values and return as a link to a popup.
            if (curFormVal == null)
            {
                // A null value becomes "" so the hidden field gets an empty value attribute and no
                // lookup is done.
                curFormVal = "";
            } else if (curFormVal.length() > 0)
            {
                // create the display string for the current entry 
                List list = getDispVals(curFormVal, (DBLayoutDataSource)data);
                if (list.size()>0)
                {
                    // Only the first match is shown, using its second column as the display text.
                    dispValueStr = ((String[])list.get(0))[1];
                }
            }

            StringBuffer ret = new StringBuffer();
            ret.append("<table cellpadding=0 cellspacing=0><tr>\n");
            // add the read-only display field including the value
            ret.append("<td><input type=text id="+
                       displayInpID +
                       " readonly=true value=\""+
                       Helper.htmlEncode(dispValueStr)+
                       "\"></td>\n");
            // add the hidden input field including the current selected entry
            ret.append("<td>&nbsp;&nbsp;<input type=hidden name=\"" + formName
                          + "\" " + "id=\"" + formName + "\" " + "value=\""
                          + Helper.htmlEncode(curFormVal) + "\">\n");
            
            //create the script code for creating the selector
            StringBuffer scriptStr  = new StringBuffer(
            ("void IMpopup('/scheduler/valueSelectorPopupTable.jsp?cTable=" 
                                + m_sDispTableName + "&" + "cIDField=" 
                                + m_sDispIDColid + "&" + "cInputID="
                                + Helper.URLEncode(Helper.URLEncode(prefix))));

            // Each display column is passed as its own repeated cDispField parameter.
            for (int i = 0; i < m_lDispColids.size(); i++)
                scriptStr.append("&cDispField=" + m_lDispColids.get(i));

            if (m_bshouldRefresh)
                scriptStr.append("&cDoRefresh=true");

            if (m_lAdjustColids != null && m_lAdjustColids.size() > 0)
            {
                // The condition is URL-encoded twice, like cInputID, so it is still escaped after
                // one decode.
                String valCond = getqueryURL(data);
                scriptStr.append("&cAdjustQuery=" 
                                + Helper.URLEncode(Helper.URLEncode(valCond)));
            }
            // Width and height go into the script call unencoded. They default to 800 by 400.
            String widthStr = getProperty("width", "800");
            String heightStr = getProperty("height", "400");
            scriptStr.append("', 'Value_selector', " + widthStr + ", " 
                                                     + heightStr + ")");

            ret.append(JSHelper.getJsButtonLink(data.getSession(), scriptStr
                       .toString(), "dotdotButton", 0, 0, "select value"));
            ret.append("</td>\n");
            ret.append("</tr></table>\n");
            return ret.toString();
        } else
        {
            // In read-only mode a null value renders as a non-breaking space, which keeps the
            // table cell from collapsing. An empty string still goes through the lookup.
            if (curFormVal == null)
            {
                return "&nbsp;";
            } else
            {
                List list = getDispVals(curFormVal, (DBLayoutDataSource)data);

                // An empty or null lookup result also renders as a non-breaking space instead of
                // throwing on get(0).
                if (list == null || list.size() == 0)
                {
                    return "&nbsp;";
                }
                return Helper.htmlEncode(((String[])list.get(0))[1]);
            }
        }
    }
}
