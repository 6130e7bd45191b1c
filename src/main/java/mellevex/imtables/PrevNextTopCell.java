/*
 * Builds previous and next study links for a study page by repeating the worklist query saved
 * under requestID. The constructor does the work: it finds the rows next to studyUID in that
 * result. If the study is not in the result, it queries by study UID alone and then finds
 * neighbours from that row's sort values, and sets the out-of-context flag. If the study cannot be
 * found at all, it throws an error. printContent only writes the links and warning worked out
 * beforehand.
 */
package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.jsputil.WorklistToolbox;
import mellevex.tables.TableProperties;
import mellevex.tables.TopCell;
import mellevex.util.Button;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

public class PrevNextTopCell extends TopCell {

	/**
	 * Index 0 holds the value for the previous study and index 1 for the next, and null means no
	 * link is shown.
	 */
	private String[] neighbours = null;
	private String	 m_url;
	/**
	 * Set when the study is absent from the context query, which makes printContent show a
	 * warning.
	 */
	private boolean	 missing = false;

	public PrevNextTopCell(TableProperties tableProp, IMSession imSes, String url, String studyUID, String requestID) throws IMGeneralException {
		this(tableProp, imSes, url, studyUID, requestID, null);
	}

	public PrevNextTopCell(TableProperties tableProp, IMSession imSes, String url, String studyUID, String requestID, Properties props) throws IMGeneralException {
		super(tableProp, props);
		m_url = url;
		String transUrl = "cases/index.jsp";
		IMRequest rq = new IMRequest(imSes);
		// Restores the saved worklist request state so that the same query can be run again.
		rq.loadContext(requestID);
		rq.expandList("/cases/index.jsp");
		WorklistTableParams tp = new WorklistTableParams(rq, imSes.regID);
		tp.initParams(rq, true); // sets all parameters as from page
		IMSQLFieldManager fm = new IMSQLFieldManager("Dcfields",
		 								"Dctypes", WorklistToolbox.SQLTABLES);
		WorklistResult rs = new WorklistResult(fm, tp, true);

		// A null result means the study is not a row of the context result.
		neighbours = rs.findRow(studyUID);
		if(neighbours == null) { //Anomaly: study does not match the rq
			missing = true;
			Properties newFilters = new Properties();
			newFilters.setProperty("SYUI", studyUID);
			// Replaces the filters with a study UID filter only, and keeps the old ones so they
			// can be put back.
			Properties oldFilters = tp.setFiltersDirectly(newFilters);
			WorklistResult studyRs = new WorklistResult(fm, tp, true);
			if(studyRs.next()) {
				try {
					// Restores the filters on tp, which rs was built from, before looking up
					// neighbours by position in sort order.
					tp.setFiltersDirectly(oldFilters);
					neighbours = rs.getNeighbourRowsByValues(studyRs.getSortingValues());
				} catch(SQLException e) {
					Helper.DEBUG("PrevNextTopCell", Helper.throwable2String(e));
				}
			}
			else
				throw new IMGeneralException("The referred study has been removed.",
				 transUrl, "Study missing",
				 "javascript:self.history.go(-3);");
		}
	}

    public void printContent(IMSession imSes) throws IOException, IMException {
		JspWriter out = imSes.out;

		out.println("<nobr>");
		if(missing)
			out.println("<font color=red> Warning: this study is now out of your context.</font>");
		if(neighbours[0] != null) {
			// The neighbour value is appended to m_url as is, without encoding.
			out.println("<A href=\""+ m_url + neighbours[0] +"\">");
			Button.printJsButton(imSes, "PreviousStudy", "");
			out.println("</A>");
		}
		// spacer:
		out.println("&nbsp;");
		if(neighbours[1] != null) {
			out.println("<A href=\""+ m_url + neighbours[1] +"\">");
			Button.printJsButton(imSes, "NextStudy", "");
			out.println("</A>");
		}
		out.println("</nobr>");
    }

}
