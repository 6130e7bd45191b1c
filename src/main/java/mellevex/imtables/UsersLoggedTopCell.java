package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.tables.TopCell;
import mellevex.util.JSHelper;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

/**
 * Provide a function to select shown users
 *
 * @see mellevex.tables.TopCell
 * @see mellevex.imtables.UsersResult
 */
public class UsersLoggedTopCell extends TopCell {
  /**
   * top cell without extra configuration
   * @param td descriptor
   * @param logged is the top cell for logged in list?
   */
  public UsersLoggedTopCell(TableDescriptor td, boolean logged){
    this(td,logged,null);
  }
  /**
   * top cell with configuration.
   * @param td descriptor
   * @param logged is the top cell for logged in list?
   * @param config configuration for this top cell
   */
  public UsersLoggedTopCell(TableDescriptor td, boolean logged, Properties config){
    super(td.getTableProperties(), config);
    m_descriptor=td;
    m_logged=logged;
  }
  /**
   * implements button and form for showing all/logged in
   * @param env session
   */
  public void printContent(IMSession env) throws IOException, IMException {
    JspWriter out=env.out;
    String idxPage=m_descriptor.getIndexPage();
    TableParams tp=m_descriptor.getTableParams();
    out.println("<FORM action=\""+idxPage+"\" name=\"loggedForm\">");
    out.print("<INPUT type=\"hidden\" name=\"cLogged\" value=\""+(!m_logged)+"\">");
    boolean displayImages=tp.printContextFormParam(env);
    if(!displayImages) {
      tp.printSortAsForm   (out);
      tp.printPageSizeAsForm(out);
      tp.printFiltersAsForm(out);
    } else
      out.print("<INPUT type=\"hidden\" name=\"cPage\" value=\""+1+"\">");

    out.println("</FORM>");
    printSeparatorTD(env);
      out.print(JSHelper.getJsButtonLink(env,"doSubmit(self.document.loggedForm, "+(!m_logged)+")","localOnly"+(m_logged?".p":""),0,0,"Show current users"));

        out.println("<SCRIPT language=\"JavaScript\">");
        if (m_logged)
          out.println("self.document.loggedForm.cLogged.checked = true;");
        else
          out.println("self.document.loggedForm.cLogged.checked = false;");
        out.println("</SCRIPT>");
      }
      TableDescriptor m_descriptor;
      boolean m_logged;
    }
