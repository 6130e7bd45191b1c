/*
 * Renders the approve control for a report row, in one of two layouts. Outside batch mode it
 * emits, only for users holding the approve right and only on TRANSCRIBED rows, a hidden POST form
 * plus a link that submits it. In "batch approving" mode getBatchHtml builds a GET form to
 * batchReportSign.jsp instead, with navigation, select/unselect, finish and cancel links. That
 * form is emitted at most once per truncated interpretation id for each render key. A static
 * counter keeps the generated form names distinct.
 */
package mellevex.report.macro.button;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.RedirectToolbox;
import mellevex.jsputil.ReportToolbox;
import mellevex.report.ReportPart;
import mellevex.types.IMType;
import mellevex.util.Button;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ApproveButtonMacro extends ButtonMacro {
  /**
   * Static, so the number keeps rising across rows and requests. Joined with pIndex it gives each
   * form its name: row 3 with counter 7 yields approveForm3_7.
   */
  private static int counter = 0;
  private static int getCounter() {
    try {counter++;} catch (Throwable t) { counter = 0; }
    return counter;
  }
  
  public void init() throws IMException {
  }

  /**
   * The macro reads no attributes of its own, so any property set passes.
   */
  public void checkProperties() throws IMException {
  }
  
  /**
   * The only placement rule: isExternal, inherited from the ReportPart hierarchy, must be false.
   */
  public void check() throws IMException{
    if (isExternal()) throw new IMException("Approve button may not be added to externals!");
  }
  
  public String getHtml(String pPrefix,
                        String pMode,
                        IMSession pSession,
                        int pIndex,
                        Vector pData,
                        Vector pFields,
                        WorklistResult pDispatcher,
                        String pRenderKey) {
    
    // Get The current Row
    Properties tmpCurrentRow = (Properties) pData.get(pIndex);
    // A row without statid counts as CREATED. The approve-right check runs before the mode check,
    // so batch mode also renders nothing for users without bApproveRight.
    String tmpStatus = tmpCurrentRow.getProperty("statid", "CREATED");
    
    // Check if user has the right 
    if (!"true".equals(pSession.sessionVariables.getProperty("bApproveRight"))) return "";
    
    // if we are in batch-approving mode then use other generation method
    if ("batch approving".equals(pMode)) return getBatchHtml(pPrefix, pMode, pSession, pIndex, pData, pFields, pDispatcher, pRenderKey);
    
    // If the current report-status is not "Transcribed" then no button
    if (!"TRANSCRIBED".equals(tmpStatus)) return "";
    
    
    // Baut das <form>
    String tmpInstanceUID = tmpCurrentRow.getProperty("sopiuid");
    // These row values go unchanged into the hidden fields, which all use the int0_ prefix.
    String tmpTypeID = tmpCurrentRow.getProperty("typeid");
    String tmpUrl = pSession.sessionVariables.getProperty("urlName");
    String tmpFormName = "approveForm" + pIndex + "_" + getCounter();
    String tmpResult = "";
    tmpResult += pPrefix + "<FORM action=\"" + tmpUrl + "\" name=\"" + tmpFormName + "\" method=post>\n";
    String tmpPrefix = indent(pPrefix);
    tmpResult += tmpPrefix + "<INPUT type=\"hidden\" name=\"int0_sopiuid\" value=\"" + tmpInstanceUID + "\">\n";
    tmpResult += tmpPrefix + "<INPUT type=\"hidden\" name=\"int0_typeid\" value=\"" + tmpTypeID + "\">\n";
    // statid is posted as the fixed value 100 whatever the row's current status is.
    tmpResult += tmpPrefix + "<INPUT type=\"hidden\" name=\"int0_statid\" value=\"" + 100 + "\">\n";
    // The common hidden fields are placed inside the form so they are submitted together with the
    // row fields.
    tmpResult += ReportToolbox.getCommonHidden(pSession, tmpPrefix) + "\n";
    tmpPrefix = unIndent(tmpPrefix);
    tmpResult += tmpPrefix + "</FORM>\n"; 
    String tmpPrefix2 = tmpPrefix;
    // The link sits outside the form and submits it by name through the page's doSubmit function,
    // passing 'Approve'.
    tmpResult += tmpPrefix2 + "<A HREF=\"javascript:doSubmit(self.document." + tmpFormName + ",'Approve');\" ";
    tmpResult += "onMouseOver=\"window.status='Approve'; return true\">";
    tmpPrefix2 = indent(tmpPrefix2);
    tmpResult += tmpPrefix2 + Button.getJsButton(pSession ,"Approve","") + "\n";
    tmpPrefix2 = unIndent(tmpPrefix2);
    tmpResult += tmpPrefix2 + "</a>\n"; 
    return tmpResult;
  }
  
  // batchApprove
  public String getBatchHtml(String pPrefix,
                             String pMode,
                             IMSession pSession,
                             int pIndex,
                             Vector pData,
                             Vector pFields,
                             WorklistResult pDispatcher,
                             String pRenderKey) {
    // Intids already rendered are recorded in the map getRenderStuff returns for pRenderKey, and
    // looked up there before any rendering.
    Map tmpRenderSet = getRenderStuff(pRenderKey);

    
    // Get The current Row
    Properties tmpCurrentRow = (Properties) pData.get(pIndex);
    String tmpInstanceUID = tmpCurrentRow.getProperty("sopiuid");
    String tmpIntID = tmpCurrentRow.getProperty("intid");
    // Only the first 16 characters of intid identify a button. For example, "ABCDEFGHIJKLMNOPQRST"
    // is keyed as "ABCDEFGHIJKLMNOP", so rows sharing that prefix get one control.
    if (tmpIntID.length() > 16) tmpIntID = tmpIntID.substring(0, 16);
    String tmpStatus = tmpCurrentRow.getProperty("statid", "CREATED");
    // A missing statid defaults to CREATED and so takes the status-notice branch below, not the
    // select toggle.
    boolean bTranscribed = "TRANSCRIBED".equals(tmpStatus);  
    
    // we only want to render 1 button for each intid, so we mark them as rendered in the rendering set and
    // check for this for each button that we try to render...
    if (tmpRenderSet.containsKey("approveButtonMacro_" + tmpIntID)) return "";
    // The key is stored before the cIntID filter, so a row skipped by that filter still claims its
    // intid and later rows with the same intid render nothing.
    tmpRenderSet.put("approveButtonMacro_" + tmpIntID, "true");
    
    // When cIntID is given, only a row whose truncated intid is a prefix of it renders. An absent
    // or empty parameter lets the first row of each intid render.
    String tmpCurrentIntID = pSession.request.getParameter("cIntID");
    if ((tmpCurrentIntID != null) && (tmpCurrentIntID.length() > 0)) {
      if (!(tmpCurrentIntID.startsWith(tmpIntID))) {
        // not the one, dont return anything
        return "";
      }
    }
    
    String tmpCurrentInstanceUID = tmpInstanceUID;
    // Selection and position come from request parameters; any value other than the exact string
    // "true" counts as false.
    boolean bIsSelected = "true".equals(pSession.request.getParameter("cIsSelected"));
    boolean bIsFirst = "true".equals(pSession.request.getParameter("cIsFirst"));
    boolean bIsLast = "true".equals(pSession.request.getParameter("cIsLast"));
    
    String tmpResult = "";
    String tmpFormName = "batchApproveForm" + pIndex + "_" + getCounter();
    
    String tmpHost = null;

    // If the referring host can't be found, tmpHost is empty and the form action falls back to the
    // relative path /cases/batchReportSign.jsp.
    try {
      tmpHost = RedirectToolbox.getReferringHost(pSession);
    } catch (IMException | SQLException e) {
      tmpHost = "";
    }

    tmpResult += pPrefix + "<FORM action=\"" + tmpHost + "/cases/batchReportSign.jsp\" name=\"" + tmpFormName + "\" method=get>\n";
    String tmpPrefix = indent(pPrefix);
    // add the neccessary items (with values)
    tmpResult += tmpPrefix + "<input type=hidden name=\"cContext\" value=\"" + pSession.imRequest.m_context + "\">\n";
    // cOp is sent empty; each link below hands doSubmit its own action name: prev, next, approve,
    // unapprove, finish or cancel.
    tmpResult += tmpPrefix + "<input type=hidden name=\"cCurrentID\" value=\"" + tmpCurrentInstanceUID + "\">\n";
    tmpResult += tmpPrefix + "<input type=hidden name=\"cOp\" value=\"\">\n";
    // end form
    tmpPrefix = unIndent(tmpPrefix);
    tmpResult += tmpPrefix + "</FORM>\n"; 

    // Now we render the buttons
    
    // start the table
    tmpResult += tmpPrefix + "<table cellpadding=0 cellspacing=0 border=0>\n";
    // The table has up to three rows: navigation (left out when the item is both first and last),
    // then the select toggle or a status notice, then finish and cancel.
    tmpPrefix = indent(tmpPrefix);

    // row for next/previous, unless this is both the first and the last one
    if (!(bIsFirst && bIsLast)) {
      // start row
      tmpResult += tmpPrefix + "<tr>\n";
      tmpPrefix = indent(tmpPrefix);
      
      // render "previous buton"
      tmpResult += tmpPrefix + "<td>\n";
      tmpPrefix = indent(tmpPrefix);
      
      // On the first item the previous button is drawn disabled through the ".d" button name, with
      // no link; the next button does the same on the last item.
      if (!bIsFirst) {
        // LINK
        tmpResult += tmpPrefix + "<A HREF=\"javascript:doSubmit(self.document." + tmpFormName + ",'prev');\" ";
        tmpResult += "onMouseOver=\"window.status='Go to previous'; return true\">";
        tmpPrefix = indent(tmpPrefix);
        tmpResult += tmpPrefix + Button.getJsButton(pSession ,"Previous","") + "\n";
        tmpPrefix = unIndent(tmpPrefix);
        tmpResult += tmpPrefix + "</a>\n"; 
      } else {
        // Disabled button
        tmpResult += tmpPrefix + Button.getJsButton(pSession ,"Previous.d","") + "\n";
      }
      
      tmpPrefix = unIndent(tmpPrefix);
      tmpResult += tmpPrefix + "</td>\n";
    
      // render next button
      tmpResult += tmpPrefix + "<td>\n";
      tmpPrefix = indent(tmpPrefix);
      
      if (!bIsLast) {
        // LINK
        tmpResult += tmpPrefix + "<A HREF=\"javascript:doSubmit(self.document." + tmpFormName + ",'next');\" ";
        tmpResult += "onMouseOver=\"window.status='Go to next'; return true\">";
        tmpPrefix = indent(tmpPrefix);
        tmpResult += tmpPrefix + Button.getJsButton(pSession ,"Next","") + "\n";
        tmpPrefix = unIndent(tmpPrefix);
        tmpResult += tmpPrefix + "</a>\n";
      } else {
        // Disabled button
        tmpResult += tmpPrefix + Button.getJsButton(pSession ,"Next.d","") + "\n";
      }
        
      tmpPrefix = unIndent(tmpPrefix);
      tmpResult += tmpPrefix + "</td>\n";
      
      tmpPrefix = unIndent(tmpPrefix);
      tmpResult += tmpPrefix + "</tr>\n";
    }
    
    // Only TRANSCRIBED rows can be selected or unselected; every other status shows its display
    // text instead.
    if (bTranscribed) {
    
      // row for (un)select
      tmpResult += tmpPrefix + "<tr>\n";
      tmpPrefix = indent(tmpPrefix);
      
      // render (un)select button
      tmpResult += tmpPrefix + "<td colspan=2 align=center>\n";
      tmpPrefix = indent(tmpPrefix);
      
      // A selected row offers Unapprove. Otherwise only the Approve link carries the name and id
      // defaultButton.
      if (bIsSelected) {
        // LINK
        tmpResult += tmpPrefix + "<A HREF=\"javascript:doSubmit(self.document." + tmpFormName + ",'unapprove');\" ";
        tmpResult += "onMouseOver=\"window.status='Unselect for approval'; return true\">";
        tmpPrefix = indent(tmpPrefix);
        tmpResult += tmpPrefix + Button.getJsButton(pSession ,"Unapprove","") + "\n";
        tmpPrefix = unIndent(tmpPrefix);
        tmpResult += tmpPrefix + "</a>\n"; 
      } else {
        // LINK
        tmpResult += tmpPrefix + "<A name=\"defaultButton\" id=\"defaultButton\" HREF=\"javascript:doSubmit(self.document." + tmpFormName + ",'approve');\" ";
        tmpResult += "onMouseOver=\"window.status='Select for approval'; return true\">";
        tmpPrefix = indent(tmpPrefix);
        tmpResult += tmpPrefix + Button.getJsButton(pSession ,"Approve","") + "\n";
        tmpPrefix = unIndent(tmpPrefix);
        tmpResult += tmpPrefix + "</a>\n"; 
      }

      tmpPrefix = unIndent(tmpPrefix);
      tmpResult += tmpPrefix + "</td>\n";
      
      tmpPrefix = unIndent(tmpPrefix);
      tmpResult += tmpPrefix + "</tr>\n";
    
    } else {
      // not transcribed - provide additional information
      
      // row for the status information
      tmpResult += tmpPrefix + "<tr>\n";
      tmpPrefix = indent(tmpPrefix);
      
      // render the current status
      tmpResult += tmpPrefix + "<td colspan=2>\n";
      tmpPrefix = indent(tmpPrefix);
      
      // The raw status is turned into display text through the "si" type from IMType.
      tmpResult += tmpPrefix + "This interpretation has<br>been set to <font color=\"red\"><b>" + IMType.getTypeFor("si").displayText(tmpStatus) + "</b></font>\n" ;
      
      tmpPrefix = unIndent(tmpPrefix);
      tmpResult += tmpPrefix + "</td>\n";
      
      tmpPrefix = unIndent(tmpPrefix);
      tmpResult += tmpPrefix + "</tr>\n";
      
    }
    
    // last row
    
    // start row
    tmpResult += tmpPrefix + "<tr>\n";
    // Finish and cancel appear in every batch rendering, whatever the status or position.
    tmpPrefix = indent(tmpPrefix);
    
    // render "finish button"
    tmpResult += tmpPrefix + "<td>\n";
    tmpPrefix = indent(tmpPrefix);
    
    // LINK
    tmpResult += tmpPrefix + "<A HREF=\"javascript:doSubmit(self.document." + tmpFormName + ",'finish');\" ";
    tmpResult += "onMouseOver=\"window.status='Finish batch approval'; return true\">";
    tmpPrefix = indent(tmpPrefix);
    tmpResult += tmpPrefix + Button.getJsButton(pSession ,"Finish","") + "\n";
    tmpPrefix = unIndent(tmpPrefix);
    tmpResult += tmpPrefix + "</a>\n";
      
    tmpPrefix = unIndent(tmpPrefix);
    tmpResult += tmpPrefix + "</td>\n";

    // render "cancel button"
    tmpResult += tmpPrefix + "<td>\n";
    tmpPrefix = indent(tmpPrefix);
    
    // LINK
    tmpResult += tmpPrefix + "<A HREF=\"javascript:doSubmit(self.document." + tmpFormName + ",'cancel');\" ";
    tmpResult += "onMouseOver=\"window.status='cancel batch approval'; return true\">";
    tmpPrefix = indent(tmpPrefix);
    tmpResult += tmpPrefix + Button.getJsButton(pSession ,"Cancel","") + "\n";
    tmpPrefix = unIndent(tmpPrefix);
    tmpResult += tmpPrefix + "</a>\n";
      
    tmpPrefix = unIndent(tmpPrefix);
    tmpResult += tmpPrefix + "</td>\n";
  
    tmpPrefix = unIndent(tmpPrefix);
    tmpResult += tmpPrefix + "</tr>\n";

    
    // end the table
    tmpPrefix = unIndent(tmpPrefix);
    // Every indent above is paired with an unIndent, so the closing table tag lands back at
    // pPrefix's level.
    tmpResult += tmpPrefix + "</table>\n";

    
    return tmpResult;    
  }  
  
}
