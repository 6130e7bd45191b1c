/*
 * Renders an Unfinal link for an approved report row shown read-only, using a GET query to
 * /cases/unfinal.jsp that carries the row's sopiuid. check forbids placing it on externals.
 */
package mellevex.report.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

import java.util.Properties;
import java.util.Vector;

public class UnfinalButtonMacro extends ButtonMacro
{

	public void checkProperties() throws IMException { }
    public void init() throws IMException { }
    public void check() throws IMException { if (isExternal()) throw new IMException("Unfinal button may not be added to externals!"); }
    
    public String getHtml
    (
        String prefix,
        String mode,
        IMSession sess,
        int row,
        Vector properties,
        Vector assProperties,
        WorklistResult assignments,
        String beforeText
    )
    {
        Properties pr = (Properties)properties.get(row);
        
        String stat = pr.getProperty("statid","CREATED");
        
        // All conditions must hold: regRights exists and contains '@', the row is APPROVED (a
        // missing statid counts as CREATED and fails), and the mode is viewonly; otherwise the
        // empty string adds nothing to the page.
        if ((sess.regRights != null) && (sess.regRights.indexOf('@')>-1) && ("APPROVED".equals(stat) && "viewonly".equals(mode)))
        {           
            StringBuffer sb = new StringBuffer(512);
            String sopiuid = pr.getProperty("sopiuid"),
            	   indent  = "";

            sb.append(
                    prefix + 
                    "<A HREF=\"/cases/unfinal.jsp?cSOPIUID=" + sopiuid + "\" " +
                    "onMouseOver=\"window.status='Unfinal'\">\n" 
            );
            
            // The label is indented one level from prefix, and unIndent brings the closing tag
            // back to the prefix level.
            indent = indent(prefix);
            sb.append(
            	indent + "Unfinal\n" 
        	);
            indent = unIndent(indent);
            
            sb.append(indent + "</a>\n");
            
            return sb.toString();           
        }
        else
            return "";
    }

}
