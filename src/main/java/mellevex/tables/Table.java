/*
 * Renders a list result as HTML table markup, and also as tab-separated text for spreadsheet
 * export and the test-friendly mode, using the columns, result and settings held by a
 * TableDescriptor. The constructor builds two parallel column arrays once: m_column drives the
 * header and footer rows, and m_extColumns drives the data cells. The print methods then walk the
 * descriptor's Result with next() and emit markup to the session writer. Row IDs gathered while
 * rendering are written into an updateDataQuery script variable. printTableAJAXData parses those
 * same id_ parameters to refresh individual rows. handleExport must run before printPageNavigation
 * for the Export button to appear.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistTableParams;
import mellevex.lists.ListDescriptor;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.Lock;
import mellevex.util.Syslog;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

public class Table {

	public final static int SAFETY_LIMIT = 50;

	/**
	 * A page whose row count exceeds this value makes printTableWithoutPageNavigation write one
	 * informational syslog entry per rendering.
	 */
	public final static int WATCH_LIMIT = 30;

	/**
	 * Only the presence of cExport matters. Any value, even an empty one, counts as an export
	 * request.
	 */
	public static boolean isExporting(IMSession i_session) {
		return null != i_session.imRequest.getVal("cExport");
	}

	/**
	 * Marks the table exportable even when no export is requested, so a later printPageNavigation
	 * shows the Export button. On an export request it writes a spreadsheet content type, a header
	 * line of field titles and the current page's rows as tab-separated text. It returns true so
	 * the caller knows the response body has already been written.
	 */
	public boolean handleExport(IMSession i_session) throws IOException {
		m_bIsExportable = true;

		if (isExporting(i_session)) {

			i_session.response.setContentType("application/vnd.ms-excel");
			printTabSepHeaderRow(i_session.out);
			printTabSepPageContent(i_session.out, false);

			return true;
		}

		return false;
	}

	/**
	 * Builds one Column for each configured field, in field order, and adds each cell's colspan to
	 * m_iwidth. Extra columns from the descriptor's Hashtable come in that table's enumeration
	 * order, which Hashtable does not define. The one keyed "_FIRST" is moved to the front and the
	 * rest are appended.
	 */
	private void tableInit() {
		TableParams tparams = m_descriptor.getTableParams();
		String[] colnames = tparams.getFields();
		Hashtable hashtable = m_descriptor.getExtraColumns();
		Vector v = new Vector();

		for (int i = 0; i < colnames.length; i++) {
			DataHeader header = new DataHeader(m_descriptor, colnames[i]);
			DataCell cell = new DataCell(m_descriptor, colnames[i]);
			Column column = new Column(header, cell, colnames[i]);

			v.add(column);

			m_iwidth += cell.getColspan();
		}

		boolean firstSubsumed = false;

		if (null != hashtable) {

			for (Enumeration e = hashtable.keys(); e.hasMoreElements();) {
				String colname = (String) e.nextElement();
				Column column = (Column) hashtable.get(colname);

				// Extra columns count toward the total width too, including the one placed first.
				m_iwidth += column.m_cell.getColspan();

				if (colname.equals("_FIRST")) {
					firstSubsumed = true;
					v.add(0, column);
				} else {
					v.add(column);
				}
			}
		}

		// This snapshot is taken before the substitution below, so header and footer rows keep the
		// "_FIRST" extra column.
		m_column = (Column[]) v.toArray(new Column[0]);

		// Only the data-row array gets the descriptor's replacement first column. When
		// getExtFirstCol returns null, both arrays hold the same columns.
		if (firstSubsumed) {
			Column c = m_descriptor.getExtFirstCol();

			if (c != null) {
				v.set(0, c);
			}
		}

		m_extColumns = (Column[]) v.toArray(new Column[0]);
	}

	public Table(TableDescriptor tdescriptor) {
		m_descriptor = tdescriptor;
		m_column = null;

		tableInit();
	}

	protected void printHeader(IMSession i_session, TableProperties tprop) throws IOException {
		printHeader(i_session, tprop, true);
	}

	/**
	 * Always writes two header rows, one cell group per column. needTwoRows is passed to each
	 * header, which decides how to lay itself out across the pair.
	 */
	protected void printHeader(IMSession i_session, TableProperties tprop, boolean needTwoRows)
			throws IOException {
		i_session.out.println("<TR bgcolor=" + tprop.getColor("StudyRowShadow") + ">");

		for (int i = 0; i < m_column.length; i++) {
			m_column[i].getHeader().printFirstRow(i_session, needTwoRows);
		}

		i_session.out.println("</TR>");

		i_session.out.println("<TR bgcolor=" + tprop.getColor("StudyRowShadow") + ">");

		for (int i = 0; i < m_column.length; i++) {
			m_column[i].getHeader().printSecondRow(i_session, needTwoRows);
		}

		i_session.out.println("</TR>");
	}

	/**
	 * A footer row is written only when at least one column has its own footer. Columns without
	 * one share a single NormalFooter. Its colspan is reset before each print so it spans that
	 * column's cell width.
	 */
	protected void printFooter(JspWriter out, TableProperties tprop) throws IOException {
		boolean needRow = false;

		for (int i = 0; i < m_column.length; i++) {
			needRow = needRow || m_column[i].getFooter() != null;
		}

		if (needRow) {
			out.println("<TR bgcolor=" + tprop.getColor("StudyRowShadow") + ">");

			Footer footer = new NormalFooter(m_descriptor);

			for (int i = 0; i < m_column.length; i++) {
				Footer column_footer = m_column[i].getFooter();

				if (null == column_footer) {
					column_footer = footer;
					column_footer.setColspan(m_column[i].getCell().getColspan());
				}

				column_footer.print(out);
			}

			out.println("</TR>");
		}
	}

	/**
	 * Writes a script that defines rowId_<row> for the row's ID. When withScript is set it also
	 * records in expArray whether the row is a sub-row, which is true exactly when compResult is
	 * non-null. col accumulates the colspans, so each cell learns its starting grid column. For
	 * colspans 1, 2 and 1 the cells get col 0, 1 and 3.
	 */
	protected void printDataRow(IMSession i_session, Result result, Result compResult, int nStyle,
			int row, boolean withScript)
			throws IOException {
		i_session.out.println("<SCRIPT language=\"JavaScript\">");
		i_session.out.println(JSHelper.getPureJSVarDef("rowId_" + row, result.getRowID()));

		if (withScript) {
			i_session.out.println("expArray[" + row + "]=" + (compResult != null));
		}

		i_session.out.println("</SCRIPT>\n");
		i_session.out.println("<TR>");

		int col = 0;

		for (int i = 0; i < m_extColumns.length; i++) {
			Cell cell = m_extColumns[i].getCell();

			cell.print(i_session, result, compResult, nStyle, col, row);
			col += cell.getColspan();
		}

		i_session.out.println("</TR>");
	}

	/**
	 * Same column walk as printDataRow, but without the script and TR wrapper. result may be null,
	 * as the stale-row pass in printTableAJAXData calls it that way.
	 */
	protected void printAJAXRows(IMSession i_session, Result result, Result compResult, int row)
			throws IOException {
		int col = 0;

		for (int i = 0; i < m_extColumns.length; i++) {
			Cell cell = m_extColumns[i].getCell();

			cell.printAJAX(i_session, result, compResult, col, row);
			col += cell.getColspan();
		}
	}

	/**
	 * Renders the descriptor's current result as a single row numbered 0, without a footer or
	 * expansion. The probe of getRowID decides whether row-ID tracking is possible. A
	 * RuntimeException there just disables the updateDataQuery output.
	 */
	public void printOneRowTable(IMSession i_session) throws IOException {
		if (null == m_column) {
			return;
		}

		TableProperties tprop = m_descriptor.getTableProperties();
		Result result = m_descriptor.getResult();
		i_session.out.print("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"100%\">");

		printHeader(i_session, tprop, false);

		StringBuffer rowIds = null;

		try {
			result.getRowID();
			rowIds = new StringBuffer(1024);
		} catch (RuntimeException e) {
		}

		if (null != rowIds) {
			// Produces the same "&id_<rowID>=<row>" pairs as the full table, here with row 0 only.
			rowIds.append("&" + Helper.URLEncode("id_" + result.getRowID()) + "=" + 0);
		}

		printDataRow(i_session, result, null, 0, 0, false);

		i_session.out.print("</TABLE>");

		if ((null != rowIds) && (0 < rowIds.length())) {

			// A cQV request parameter adds the row ID as cQV to the update query.
			if (null != i_session.request.getParameter("cQV")) {
				rowIds.append("&cQV=" + result.getRowID());
			}

			i_session.out.println(JSHelper.getJSVarDef("updateDataQuery", rowIds.toString()));
		}
	}

	public void printTableWithoutPageNavigation(IMSession i_session) throws IOException {
		printTableWithoutPageNavigation(i_session, null, true);
	}

	/**
	 * Renders every remaining row of the result. formId, when given, wraps the table in a form of
	 * that name. withBatches is handed to printHeader as its two-row flag.
	 */
	public void printTableWithoutPageNavigation(IMSession i_session, String formId,
			boolean withBatches)
			throws IOException {

		StringBuffer rowIds = null;

		if (null == m_column) {
			return;
		}

		TableProperties tprop = m_descriptor.getTableProperties();
		Result result = m_descriptor.getResult();

		boolean batch = false;

		for (int i = 0; i < m_column.length; i++) {

			// Any batch header switches the table into batch mode: a zero-width first column group
			// and a form named Batch. The printScript Select_ function works on that form.
			if (m_column[i].getHeader() instanceof BatchHeader) {
				batch = true;
				break;
			}
		}

		i_session.out.print("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"100%\">");

		if (batch) {
			i_session.out.println("<colgroup><col width=0*></colgroup>");
			i_session.out.println("<colgroup span=" + (m_column.length - 1) + "></colgroup>");
			i_session.out.println("<form name=Batch" + m_descriptor.formParams + ">");

			// The request context is carried into the batch form as a hidden cContext field,
			// HTML-encoded, but only when it is non-empty.
			if ((null != i_session.imRequest) && (null != i_session.imRequest.m_context)
					&& (0 < i_session.imRequest.m_context.length())) {
				i_session.out.println("<input type=hidden name=\"cContext\" value=\""
						+ Helper.htmlEncode(i_session.imRequest.m_context) + "\">");
			}
		}

		if (null != formId) {
			i_session.out.println("<form name=" + formId + ">");
		}

		printHeader(i_session, tprop, withBatches);

		int rowCount = 0;

		boolean warnForLimit = false;

		// Sub-rows are produced only when the result is an ExpandableResult that reports itself
		// expanded.
		boolean expandable = ((result instanceof ExpandableResult)
				&& ((ExpandableResult) result)
						.isExpanded());

		if (expandable) {
			i_session.out.println("<SCRIPT language=\"JavaScript\">");
			i_session.out.println("var expArray = new Array();");
			i_session.out.println("</SCRIPT>\n");
		}

		while (result.next()) {

			// Row-ID tracking is probed on the first row only. If getRowID throws, rowIds stays
			// null and no ID pairs are collected for any row.
			if ((0 == rowCount) && (null == rowIds)) {

				try {
					result.getRowID();
					rowIds = new StringBuffer(1024);
				} catch (RuntimeException exc) {
				}
			}

			// getCurrentPageSize is the same for every row, so the warnForLimit guard keeps this
			// to at most one log entry per call.
			if (!warnForLimit && (WATCH_LIMIT < getCurrentPageSize())) {
				warnForLimit = true;

				String msg = "The user \"" + i_session.regID + "\" from the IP address "
						+ i_session.regIP + " requested a table with " + getCurrentPageSize()
						+ " rows at page " + i_session.getDescribingURLString();

				Syslog logger = new Syslog("Table.java", 0, IMEnv.getEnv("LOG_FACILITY"));
				logger.syslog(6, msg);
			}

			SingleRowResult[] compRow = null;

			if (expandable) {
				compRow = ((ExpandableResult) result).expandRow(i_session);
			}

			if (null != rowIds) {
				// rowCount is the running row number, including sub-rows. It is the same number
				// printDataRow uses for rowId_<row>.
				rowIds.append("&" + Helper.URLEncode("id_" + result.getRowID()) + "=" + rowCount);
			}

			// The last style flag marks a main row that has no sub-rows.
			printDataRow(i_session, result, null,
					Cell.getStyle(expandable, false, false, (compRow == null) || (compRow.length == 0)),
					rowCount++, expandable);

			if (expandable) {
				for (int i = 0; i < compRow.length; i++) {

					if (null != rowIds) {
						// Sub-rows whose record source is not "LOCAL" get an "_R" suffix on their
						// row number, for example "&id_X=4_R". printTableAJAXData uses that suffix
						// to tell them apart.
						rowIds.append("&"
								+ Helper.URLEncode("id_" + compRow[i].getRowID())
								+ "="
								+ rowCount
								+ ("LOCAL".equals(compRow[i].getRecordSource()) ? ""
										: ("_" + "R")));
					}

					// The main row is passed as compResult, which marks the sub-row in expArray.
					// The final style flag is true only for the last sub-row.
					printDataRow(i_session, compRow[i], result,
							Cell.getStyle(true, true, false, (i == compRow.length - 1)),
							rowCount++, expandable);
				}
			}
		}

		printFooter(i_session.out, tprop);

		if (batch || (null != formId)) {
			i_session.out.println("</FORM>");
		}

		i_session.out.print("</TABLE>");

		if ((null != rowIds) && (0 < rowIds.length())) {
			i_session.out.println(JSHelper.getJSVarDef("updateDataQuery", rowIds.toString()));
		}
	}

	/**
	 * Answers a row-refresh request. For each result row it looks up which displayed row numbers
	 * the request listed under id_<rowID> and reprints the cells for those numbers. Expanded
	 * sub-rows are handled the same way. Any number requested but not matched gets a reprint with
	 * a null result.
	 */
	public void printTableAJAXData(IMSession i_session) throws IOException {
		if (null == m_column) {
			return;
		}

		Result result = m_descriptor.getResult();
		Set updateIds = new HashSet();

		boolean expandable = ((result instanceof ExpandableResult) &&
				((ExpandableResult) result).isExpanded());

		while (result.next()) {
			Integer[] rows = getRowsForID(i_session, result.getRowID());
			updateIds.addAll(Arrays.asList(rows));

			SingleRowResult[] compRow = null;

			if (expandable) {
				compRow = ((ExpandableResult) result).expandRow(i_session);
			}

			for (int i = 0; i < rows.length; i++) {
				printAJAXRows(i_session, result, null, rows[i].intValue());
			}

			if (expandable) {
				for (int i = 0; i < compRow.length; i++) {
					rows = getRowsForID(i_session, compRow[i].getRowID());
					updateIds.addAll(Arrays.asList(rows));

					for (int j = 0; j < rows.length; j++) {
						printAJAXRows(i_session, compRow[i], result, rows[j].intValue());
					}
				}
			}
		}

		// Second pass over the raw request: collects the row numbers that the loop above did not
		// cover.
		Enumeration enumParams = i_session.request.getParameterNames();

		while (enumParams.hasMoreElements()) {
			String param = (String) enumParams.nextElement();

			if (!param.startsWith("id_")) {
				continue;
			}

			String[] values = i_session.request.getParameterValues(param);

			for (int i = 0; i < values.length; i++) {

				// A value containing "R" after its first character, such as "4_R", is a remote
				// sub-row number and is never blanked here.
				if (values[i].indexOf('R') > 0) {
					continue;
				}

				int indx = values[i].indexOf('_');
				Integer row = null;

				if (indx != -1) {
					row = Integer.decode(values[i].substring(0, indx));
				} else {
					row = Integer.decode(values[i]);
				}

				if (!updateIds.contains(row)) {
					printAJAXRows(i_session, null, null, row.intValue());
				}
			}
		}
	}

	/**
	 * Reads the id_<rowID> parameter values, drops everything from the first underscore, and
	 * decodes the rest with Integer.decode. For example, values "3" and "7_R" become 3 and 7.
	 */
	private Integer[] getRowsForID(IMSession i_session, String rowID) {
		String[] rows = i_session.request.getParameterValues("id_" + rowID);
		Integer[] newRows = new Integer[rows.length];

		for (int i = 0; i < rows.length; i++) {
			int indx = rows[i].indexOf('_');

			if (indx != -1) {
				rows[i] = rows[i].substring(0, indx);
			}

			newRows[i] = Integer.decode(rows[i]);
		}

		return newRows;
	}

	/**
	 * Counts the rows shown on the current page. Without paging, or with a page size below 1, that
	 * is the full count. Otherwise it is the rows left after earlier pages, capped at the page
	 * size. With 125 rows and a page size of 50, page 2 gives min(75, 50) = 50 and page 3 gives
	 * 25.
	 */
	private int getCurrentPageSize() {
		int result = m_descriptor.getResult().countAll();

		if (!m_descriptor.hasPageing()) {
			return result;
		}

		int pageSize = m_descriptor.getPageSize();

		if (pageSize < 1) {
			return result;
		}

		result -= pageSize * (m_descriptor.getPage() - 1);
		result = Math.min(result, pageSize);

		return result;
	}

	/**
	 * Writes the paging bar, the page-size form and the optional limit, refresh and export
	 * controls, but only when the descriptor has paging. A result implementing Limited that
	 * reports itself incomplete shows a warning above the bar when its last page is displayed, and
	 * that last page number is drawn in the warning color.
	 */
	public void printPageNavigation(IMSession i_session) throws IOException {
		JspWriter out = i_session.out;
		TableProperties tprop = m_descriptor.getTableProperties();
		Result result = m_descriptor.getResult();
		boolean isPartialList = false;

		if (result instanceof Limited) {
			isPartialList = !((Limited) result).isComplete();
		}

		TableParams tparam = m_descriptor.getTableParams();

		if (m_descriptor.hasPageing()) {
			int suMax = result.countAll();
			int pageSize = m_descriptor.getPageSize();
			int pageNo = m_descriptor.getPage();
			// Rounds up with integer division: 125 rows at 50 per page gives 124 / 50 + 1 = 3.
			// With 0 rows it gives -1 / 50 + 1 = 1, because Java division truncates toward zero.
			int pageMax = (pageSize < 1) ? 1 : (suMax - 1) / pageSize + 1;

			// Picks a window of up to 11 page numbers that trails the current page by about 5.
			// With pageMax 30 and pageNo 12, the window is 7 to 17. With pageNo 28 it shifts to 20
			// to 30, so it never runs past the last page.
			int pageFrom = Math.max(1, Math.min(pageMax, pageNo + 5) - 10);
			int pageTo = Math.min(pageMax, pageFrom + 10);

			int l = pageFrom;

			String black = tprop.getColor("BlackText");
			String red = tprop.getColor("WarnText");

			out.println("<TABLE border=1 cellpadding=0 cellspacing=0 width=100%>");

			// The result-limit input is shown only for a Limited result that applies its limit
			// after the query and has a limit other than -1.
			boolean hasLimitBox = ((result instanceof Limited)
					&& ((Limited) result).isPostLimit()
					&& (((Limited) result).getLimit() != -1));

			if (isPartialList && (pageNo == pageMax)) {
				out.println("<TR bgcolor=\"" + tprop.getColor("StudyRowShadow") + "\">");
				out.println("<TD valign=\"bottom\" align=\"center\" width=\"100%\"><BR>");
				out.println("<FONT size=\"+1\" color=\"" + red + "\"><B>Only partial results are displayed: "
						+ "use stricter filters" + (hasLimitBox ? " or modify the limit" : "") +
						"</b></font>");
				out.println("</BR></TD></TR>");
			}

			out.println("<TR bgcolor=\"" + tprop.getColor("StudyRowShadow") + "\">");
			out.println("<TD valign=\"bottom\">");
			out.println("<TABLE cellspacing=12 width=\"100%\">");

			out.println("<TR>");
			out.print("<TD width=\"1%\" align=\"left\">");
			out.println("<FONT size=4 color=\"" + black + "\"><B>Page</b></font></td>");
			out.print("<TD width=\"1%\" align=\"left\">");

			// "First" appears only when page 1 is outside the window, and "Last" only when pageMax
			// is outside it.
			if (pageFrom != 1) {
				out.print("<NOBR><FONT size=4 color=\"" + black + "\">");
				out.print("<B><A href=\"" + tparam.getPageLink(m_descriptor, 1)
						+ "\">First</a></b></font></nobr>");
			}

			out.println("</td>");

			for (; l <= pageTo; l++) {
				out.print("<TD width=\"8%\" align=\"center\"><B>");

				boolean gray = (l == pageMax) && isPartialList;

				if (pageNo == l) {
					out.print("<FONT size=4 color=\"" + (gray ? red : black) + "\">" + l + "</font>");
				} else if (gray) {
					out.print("<FONT size=2 color=\"" + black + "\">");
					out.print("<A href=\"" + tparam.getPageLink(m_descriptor, l) + "\">");
					out.print("<FONT color=\"" + red + "\">" + l + "</font></a></font>");
				} else {
					out.print("<FONT size=2 color=\"" + black + "\">");
					out.print("<A href=\"" + tparam.getPageLink(m_descriptor, l) + "\">");
					out.print("" + l + "</a></font>");
				}

				out.println("</b></td>");
			}

			out.print("<TD width=\"1%\" align=\"center\">");

			if (pageTo != pageMax) {

				if (isPartialList) {
					out.print("<NOBR><FONT size=4 color=\"" + black + "\"><B>");
					out.print("<A href=\"" + tparam.getPageLink(m_descriptor, pageMax)
							+ "\"><FONT color=\"" + red + "\">Last</font></a></b></font></nobr>");
				} else {
					out.print("<NOBR><FONT size=4 color=\"" + black + "\"><B>");
					out.print("<A href=\"" + tparam.getPageLink(m_descriptor, pageMax)
							+ "\">Last</a></b></font></nobr>");
				}
			}

			out.println("</td>");

			out.println("</tr>");

			out.println("<TR>");

			out.println("<FORM action=\"" + m_descriptor.getIndexPage() + "\">");

			// nCells is the colspan of the page-size cell. The refresh cell takes 3 columns and
			// the limit cell 2, so their spans are subtracted from 11 to keep the row's width.
			int nCells = 11;

			if (m_descriptor.hasRefresh()) {
				nCells -= 3;
			}

			if (hasLimitBox) {
				nCells -= 2;
			}

			out.println("<TD colspan=" + nCells + " align=\"right\" nowrap>");
			out.println("<FONT size=3 color=\"" + black + "\"><B>Page size:");
			out.println("<INPUT type=\"input\" name=\"cPageSize\" value=\"" + pageSize
					+ "\" size=4 maxlength=4>");
			out.println("</b></font></td>");

			if (hasLimitBox) {
				out.println("<TD colspan=2 align=\"right\" nowrap>");
				out.println("<FONT size=3 color=\"" + black + "\"><B>Result limit:");
				out.println("<INPUT type=\"input\" name=\"cResultLimit\" value=\""
						+ ((Limited) result).getLimit() + "\" size=5 maxlength=5>");
				out.println("</b></font></td>");
			}

			if (m_descriptor.hasRefresh()) {
				int refresh = m_descriptor.getRefresh();
				out.println("<TD colspan=3 align=\"center\" nowrap>");
				out.println("<FONT size=3 color=\"" + black + "\"><B>Refresh time:");

				out.println("<SELECT name=\"cRefr\">");

				// Each refresh setting has the form "value=label", with an integer value. An entry
				// without "=" or with a non-numeric value throws and is skipped, so its option is
				// missing from the list.
				String[] options = m_descriptor.getRefreshSettings();

				if (options != null) {
					for (int i = 0; i < options.length; i++) {
						try {
							int indx = options[i].indexOf("=");

							String value = options[i].substring(0, indx);
							String name = options[i].substring(indx + 1);

							printOption(out, Integer.parseInt(value.trim()), name.trim(), refresh);
						} catch (Throwable e) {
						}
					}
				}

				out.println("</select></b></font>");

				out.println("</td>");
			}

			out.print("<TD>");
			out.print("<FONT size=3 color=\"" + black + "\"><B>");
			out.print("<script lang=\"JavaScript\">getInputButton(\"Change\",\"\",\"Changed\")</script>");
			out.println("</b></font></td>");

			// Set by handleExport. The link repeats the current query string with cExport=true
			// appended, using "&" only when a query string exists.
			if (m_bIsExportable) {
				String currentQuery = m_descriptor.getTableParams()
						.getQueryString();
				String exportURL = ((currentQuery == null) || "".equals(currentQuery)) ? "cExport=true"
						: (currentQuery + "&cExport=true");

				out.print("<TD><FONT size=3 color=\"" + black + "\"><B>");
				out.print("<A HREF='" + m_descriptor.getIndexPage() + "?" + exportURL + "' "
						+ "onMouseOver=\"window.status="
						+ "'Export'; return true\">");
				out.print(Button.getJsButton(i_session, "Export", "") + "</a>");
				out.println("</b></font></td>");
			}

			tparam.printPageFormParams(i_session);
			// Any page-size change submitted through this form returns the user to page 1.
			out.println("<INPUT type=\"hidden\" name=\"cPage\" value=\"1\">");

			out.println("</form>");
			out.println("</tr></TABLE>");

			out.println("</TD></TR></TABLE>");
		}
	}

	// -----------------------------------------------------------------------
	//
	// printExtraPart
	//
	// Tables extra features
	//
	// Input: String, special data
	//
	// -----------------------------------------------------------------------

	public void printExtraPart(IMSession i_session, String data) throws IOException {
		// data is written exactly as given, without HTML encoding.
		JspWriter out = i_session.out;
		TableProperties tprop = m_descriptor.getTableProperties();

		out.println("<TABLE border=1 cellpadding=0 cellspacing=0 width=100%>");
		out.println("<TR bgcolor=\"" + tprop.getColor("StudyRowShadow") + "\">");
		out.println("<TD>");
		out.println(data);
		out.println("</TD></TR></TABLE>");
	}

	// -----------------------------------------------------------------------
	//
	// print
	//
	// Print the table and the navigation
	//
	// Input: IMSession
	//
	// -----------------------------------------------------------------------

	public void print(IMSession i_session) throws IOException {
		// The test-friendly mode is switched on by the text "cTestFriendly" appearing anywhere in
		// the query string. It replaces the HTML table and navigation with a tab-separated dump of
		// the whole result.
		boolean testFriendly = -1 != m_descriptor.getTableParams()
				.getQueryString().indexOf("cTestFriendly");

		if (testFriendly) {
			printTabSepTableContent(i_session.out);
		} else {
			printTableWithoutPageNavigation(i_session);
			printPageNavigation(i_session);
		}
	}

	private void printOption(JspWriter stream, int i_value, String i_name,
			int i_current) throws IOException {
		// Marks the option selected when its value equals the current refresh value.
		String selected = (i_value == i_current ? " selected" : "");
		stream.println("<OPTION value=\"" + i_value + "\"" + selected + ">" + i_name);
	}

	/**
	 * Opens a bordered table and, for worklist parameters with a non-empty compound-list set,
	 * first writes one link per list keyed "owner/name", with the keys joined by " + ". Then it
	 * writes the descriptor's top cells in a row of their own. With no top cells it writes only a
	 * non-breaking space and returns.
	 */
	public void printTableTop(IMSession i_session) throws IOException, IMException {
		JspWriter out = i_session.out;
		TableProperties tp = m_descriptor.getTableProperties();
		TableParams tparams = m_descriptor.getTableParams();
		List currentLists = null;

		out.println("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"100%\">");

		if (tparams instanceof WorklistTableParams
				&& (currentLists = ((WorklistTableParams) tparams).getCompoundLists()) != null) {

			if (currentLists.size() > 0) {
				out.println("<TR bgcolor=\"" + tp.getColor("StudyRowShadow") + "\">");

				out.println("<TD width=\"100%\"><BR><TABLE border=0 width=\"100%\" ><TR>");

				out.println("<TD>&nbsp;&nbsp;<font size=4>Current list is "
						+ ((currentLists.size() > 1) ? " a compound of " : "") + ": ");

				for (int i = 0; i < currentLists.size(); i++) {
					String key = (((ListDescriptor) currentLists.get(i)).getListOwner()
							+ "/" + ((ListDescriptor) currentLists.get(i))
									.getListName());

					String url = "<a href='/cases/index.jsp?cList_0=" + Helper.URLEncode(key) + "'>";
					url += Helper.htmlEncode(key) + "</a>";

					if (i < (currentLists.size() - 1)) {
						url += " + ";
					}

					out.println(url);
				}

				out.println("</font></td></tr></table></td></tr>");
			}
		}

		TopCell[] topcell = m_descriptor.getTopCells();

		if (topcell == null) {
			out.print("&nbsp;");
			return;
		}

		out.println("<TR bgcolor=\"" + tp.getColor("StudyRowShadow") + "\">");

		out.println("<TD width=\"100%\"><BR><TABLE border=0 width=\"100%\" ><TR>");

		for (int i = 0; i < topcell.length; i++) {
			topcell[i].print(i_session);
		}

		out.println("</tr></table><br></td></tr></table>");
	}

	/**
	 * Writes the shared table script include and the favicon link. The writer wraps the session
	 * output instead of writing to it directly.
	 */
	public static void printCommonScript(IMSession i_session) throws IOException {
		PrintWriter out = new PrintWriter(i_session.out);

		out.println("<script language=\"JavaScript\" src=\"/cases/TableScripts.js\"></script>");
		out.println("<link rel=\"shortcut icon\" href=\"/main/favicon.ico\" type=\"image/x-icon\">");
	}

	public static void printUpdateScript(IMSession i_session) throws IOException {

		// The xmlhttp script is included for every session except one reported as Netscape.
		if (!i_session.isNetscape()) {
			i_session.out.println("<script language=\"JavaScript\" src=\"/cases/xmlhttp.js\"></script>");
		}
	}

	/**
	 * Uses "cGr" as the single checkbox name that the generated Select_ function toggles.
	 */
	public void printScript(TableParams tparam, IMSession i_session) throws IOException {
		String[] bselect = { "cGr" };
		printScript(tparam, i_session, bselect);
	}

	// -----------------------------------------------------------------------
	//
	// printScript
	//
	// Print the javascripts
	//
	// Input: TableParams, IMSession, String[] for selection button's name's
	//
	// -----------------------------------------------------------------------

	public void printScript(TableParams tparam, IMSession i_session, String[] selectButtons)
			throws IOException {

		// Emits two script blocks with the common include between them. The first defines page
		// variables such as the lock ID, back, pass-through and filter parameters, plus an
		// auto-reload timer when one is set. The second defines popUpFilterWin when the table is
		// filterable, popUpSortWin when a sort top cell exists, and Select_ when the table has
		// batch headers and button names are given.
		boolean sortable = false;
		int numberRows = 0;
		boolean batches = false;
		boolean filterable = m_descriptor.isFilterable();
		TopCell[] topcells = m_descriptor.getTopCells();

		// Sorting is offered only if the descriptor is sortable and at least one top cell is a
		// SortsTopCell.
		if (m_descriptor.isSortable() && (null != topcells)) {

			for (int i = 0; i < topcells.length; i++) {

				if (topcells[i] instanceof SortsTopCell) {
					sortable = true;
					break;
				}
			}
		}

		for (int i = 0; i < m_column.length; i++) {

			if (m_column[i].getHeader() instanceof BatchHeader) {
				batches = true;
				break;
			}
		}

		i_session.out.println("<SCRIPT language=\"JavaScript\">\n");

		if (m_descriptor.getRefresh() > 0) {
			int refr = m_descriptor.getRefresh();
			String back = m_descriptor.getIndexPage();
			String nu = m_descriptor.getTableParams().getQueryString();

			if (nu.startsWith("?")) {
				nu = "&" + nu.substring(1);
			}

			if (!nu.startsWith("&")) {
				nu = "&" + nu;
			}

			if (nu.indexOf("&r_no_refresh=" + "true") == -1) {
				nu += ("&r_no_refresh=" + "true");
			}

			if (!"".equals(nu)) {
				nu = back + "?" + nu.substring(1);
			}

			// The refresh setting is in seconds and is converted to milliseconds, so 30 gives a
			// 30000 ms reload timer.
			i_session.out.println("setTimeout(\"location.reload(true)\", " + 1000 * refr + ");");
		}

		i_session.out.println("	var lockid = \"" + Lock.generateID() + "\";");
		i_session.out.println("	var backParam='" + TableParams.getBackParams(i_session) + "'");
		i_session.out.println("	var relevParam='" + tparam.getRelevParams() + "'");
		i_session.out.println("	var eQVParam=" + "'&cContext='+pageContext" + ";");
		i_session.out.println("	var ePParam='" + tparam.getPassParamsExcept(new String[] { "PAGE" })
				+ "'");

		String passParams = tparam.getPassParams();

		if (passParams == null) {
			passParams = "";
		}

		i_session.out.println("	var PBSParam='" + TableParams.getLoginBackParams(i_session)
				+ "&cPrevNext=true"
				+ passParams + "'");

		i_session.out.println("	var filterParams='&cIndexPage="
				+ Helper.URLEncode(m_descriptor.getIndexPage())
				+ "&cContext='+pageContext" + ";");

		i_session.out.println("	var sortParams='" + m_descriptor.getIndexPage()
				+ "?cPage=1" + "&cContext='+pageContext" + ";");

		i_session.out.println("	var expandParams='" + m_descriptor.getIndexPage()
				+ "?cContext='+pageContext" + ";");

		i_session.out.println("</script>");

		Table.printCommonScript(i_session);

		i_session.out.println("<SCRIPT language=\"JavaScript\">\n");

		// The current time in milliseconds names this window. Popups opened from it get names
		// derived from it, and the parentwindow parameter tells the popup which window that is.
		String temp = "" + System.currentTimeMillis();

		if (filterable) {
			i_session.out.println("function popUpFilterWin( url ) {");
			i_session.out.println("    selfName = '" + temp + "';");
			i_session.out.println("    self.name = selfName;");

			i_session.out.println("    url = '" + m_descriptor.getTableProperties().getPage("Filter")
					+ "?' + url + filterParams" + (i_session.isDedicatedWs() ? "" : " + '&parentwindow=' + selfName")
					+ ";");

			// Dedicated workstation sessions open the filter page in the top window instead of a
			// popup.
			if (i_session.isDedicatedWs()) {
				i_session.out.println("    top.location= url;");
			} else {
				i_session.out.println("    width = (1000*ratio);");
				i_session.out.println("    height = (250*ratio);");
				i_session.out.println("    w = open( url, selfName+'_popUp" + "Filter','resizable=yes,scrollbars=yes,width='+width+',height='+height);");
			}

			i_session.out.println("}");
			i_session.out.println();
		}

		if (sortable) {
			i_session.out.println("function popUpSortWin(url,rows) {");
			i_session.out.println("	selfName = '" + temp + "';");
			i_session.out.println("	self.name = selfName;");
			i_session.out.println("	url = url" + (i_session.isDedicatedWs() ? "" : " + '&parentwindow=' + selfName") + ";");

			if (i_session.isDedicatedWs()) {
				i_session.out.println("    top.location= url;");
			} else {
				// The sort popup grows by 40 pixels for each row beyond 3, before the ratio
				// scaling: 5 rows gives 220 + 80 = 300.
				i_session.out.println("	h = 220;");
				i_session.out.println("	if (rows > 3) {");
				i_session.out.println("		h = h + ((rows - 3) * 40);");
				i_session.out.println("	}");
				i_session.out.println("	width = (600*ratio);");
				i_session.out.println("	height = (h*ratio);");
				i_session.out.print("	w = open( url, selfName+'_popUp" + "Sort',");
				i_session.out.println("      'resizable=yes,scrollbars=no,width='+width+',height=' + height );");
			}

			i_session.out.println("}");
			i_session.out.println();
		}

		// The generated Select_ sets the checked state of every element in the Batch form whose
		// name matches any entry of selectButtons.
		if (batches && (selectButtons != null) && (selectButtons.length > 0)) {
			i_session.out.println("function Select_( pTF )");
			i_session.out.println("{");
			i_session.out.println("  var i;");
			i_session.out.println("  for ( i = 0; i < self.document.Batch.length; i++ )");
			i_session.out.print("    if ( self.document.Batch.elements[i].name == '" + selectButtons[0]
					+ "' ");

			for (int i = 1; i < selectButtons.length; i++) {
				i_session.out.print("\n        || self.document.Batch.elements[i].name == '"
						+ selectButtons[i] + "' ");
			}

			i_session.out.println(")");
			i_session.out.println("      self.document.Batch.elements[i].checked = pTF;");
			i_session.out.println("}");
			i_session.out.println();
		}

		i_session.out.println("</SCRIPT>");
	}

	/**
	 * Tab-joins the header titles of the configured fields. Each title gets a leading tab and the
	 * first one is removed. With no fields an empty line is written.
	 */
	public void printTabSepHeaderRow(JspWriter out) throws IOException {
		String fields[] = m_descriptor.getTableParams().getFields();
		FieldManager fm = m_descriptor.getFieldManager();
		StringBuffer answer = new StringBuffer();

		for (int i = 0; i < fields.length; i++) {
			answer.append('\t').append(fm.getHeaderName(fields[i]));
		}

		if (0 < answer.length()) {
			answer.deleteCharAt(0);
		}
	
		out.println(answer.toString());
	}

	public void printTabSepFieldsRow(JspWriter out) throws IOException {
		out.println( getTabSepFieldsRow() );
	}

	/**
	 * Same joining as printTabSepHeaderRow, but using the raw field names instead of header
	 * titles.
	 */
	public String getTabSepFieldsRow() {
		String fields[] = m_descriptor.getTableParams().getFields();
		StringBuffer answer = new StringBuffer();

		for (int i = 0; i < fields.length; i++) {
			answer.append('\t').append(fields[i]);
		}

		if (0 < answer.length()) {
			answer.deleteCharAt(0);
		}
		
		return answer.toString();
	}

	/**
	 * Writes one tab-separated line for each result row still remaining. Missing values read as
	 * "". Test-friendly output uses displayProcessable. Normal output uses displayText, sharing
	 * one shortCuts table across all rows. The cTestFriendly query flag turns test-friendly mode
	 * on even when the argument is false.
	 */
	public void printTabSepPageContent(JspWriter out, boolean testFriendly) throws IOException {
		testFriendly |= -1 != m_descriptor.getTableParams().getQueryString().indexOf("cTestFriendly");
		String fields[] = m_descriptor.getTableParams().getFields();
		Properties shortCuts = new Properties();
		FieldManager fm = m_descriptor.getFieldManager();
		Result result = m_descriptor.getResult();

		while (result.next()) {
			StringBuffer answer = new StringBuffer();

			for (int i = 0; i < fields.length; i++) {
				String val = result.getValue(fields[i], "");
				String disp = testFriendly ? fm.displayProcessable(val, fields[i]) :
						fm.displayText(val, fields[i], result, shortCuts);
				answer.append('\t').append(disp);
			}

			if (0 < answer.length()) {
				answer.deleteCharAt(0);
			}
	
			out.println(answer.toString());
		}
	}

	/**
	 * Forces the whole result into one page by resetting to page 1, setting the page size to the
	 * total count, and regenerating the result before writing the rows between fixed marker lines.
	 */
	public void printTabSepTableContent(JspWriter out) throws IOException {
		Result result = m_descriptor.getResult();
		result.m_tableParams.m_page = 1;
		int resultSize = result.countAll();
		
		if (resultSize == 0) {
			resultSize = Integer.MAX_VALUE; // avoid a zero page size
		}
		
		result.m_tableParams.m_pageSize = resultSize;
		result.generateResult();

		out.println("### Begin_Table's_Content ###");
		printTabSepPageContent(out, true);
		out.println("### End_Table's_Content ###");
	}

	/**
	 * Supplies the columns, result, properties and paging state used by every print method.
	 */
	TableDescriptor m_descriptor;

	/**
	 * Columns in header order, including any "_FIRST" extra column. Used for header and footer
	 * rows, batch detection and as the null check that guards the print methods.
	 */
	Column[] m_column;

	/**
	 * Same order as m_column, except the first entry may be the descriptor's replacement first
	 * column. Used only for data and AJAX cells.
	 */
	Column[] m_extColumns;

	/**
	 * Sum of the colspans of all field and extra columns, counted in tableInit.
	 */
	int m_iwidth = 0;

	protected boolean m_bIsExportable = false;
}
