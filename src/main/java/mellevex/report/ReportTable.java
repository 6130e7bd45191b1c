/*
 * Models a report table that lays out its child parts in a grid, row by row, using the colcount
 * property. parseXML reads the table's properties and expands the columnwidths list, and check
 * validates nesting, colcount and ID uniqueness. getHtml renders the table for the language mode
 * it is given, and in "xml editing" mode wraps it in a coloured editor frame. It skips columns
 * whose children are all invisible, and may render the cells without table markup when tableless
 * mode is on.
 */
package mellevex.report;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class ReportTable extends AreaGroup {
	
	protected static final String COLUMNWIDTHS = "columnwidths";
	/**
	 * Property name to allowed value: "parttype" maps to the set of allowed types, the others to a
	 * sample value of their kind. It is handed to parseXML and getPropertiesForm.
	 */
	private static final Map VALIDPROPS;
	/**
	 * Keeps the property names in insertion order for the properties form, since HashMap has no
	 * order.
	 */
	private static final List PROPSLIST = new ArrayList();
	static {
		VALIDPROPS = new HashMap();
		Set tmp = new HashSet();
		tmp.add("normal");
		tmp.add("editonly");
		tmp.add("viewonly");
		tmp.add("printfriendly");
		VALIDPROPS.put("parttype", tmp);
		PROPSLIST.add("parttype");
		VALIDPROPS.put("colcount", new Long(0));
		PROPSLIST.add("colcount");
		VALIDPROPS.put("columnwidths", "");
		PROPSLIST.add("columnwidths");
		VALIDPROPS.put("bgcolor", "");
		PROPSLIST.add("bgcolor");
		VALIDPROPS.put("border", new Long(0));
		PROPSLIST.add("border");
		VALIDPROPS.put("padding", new Long(0));
		PROPSLIST.add("padding");
		VALIDPROPS.put("spacing", new Long(0));
		PROPSLIST.add("spacing");
		VALIDPROPS.put("id", "");
		PROPSLIST.add("id");
	}
	
	/**
	 * One width per column, filled by parseXML only when columnwidths is set; null means no
	 * colgroup is rendered.
	 */
	private String[] columnWidths = null;
	
	public ReportTable() {
		className = "ReportTable";
	}
	
	/**
	 * Validates this table and its whole subtree and throws IMException on the first problem
	 * found.
	 */
	public void check() throws IMException{
		ReportPart parent = getParent();
		if(parent == null) {
			throw new IMException("ReportTable must be inside of another AreaGroup/ReportTable!");
		}
		if(!(parent instanceof AreaGroup)) {
			throw new IMException("ReportTable may be inside other AreaGroup/ReportTable ONLY! (not "+parent.getClass().getName()+")");
		}
		for(int i = 0; i < children.size(); i++) {
			ReportPart rp = (ReportPart)children.get(i);
			rp.check();
		}
		// A missing colcount falls back to 1, so only a value that is not a number reaches this
		// catch.
		try {
			getColCount();
		} catch (NumberFormatException e) {
			throw new IMException("ReportTable without colcount property!");
		}
		// The own ID is cleared during the lookup so getDescendant can only find another part that
		// uses the same ID; it is put back on both paths.
		String idBak = getID();
		setID(null);
		if(getRoot().getDescendant(idBak) != null) {
			setProperty(ID, idBak);
			throw new IMException("Duplicate ID: \""+idBak+"\"!");
		}
		setID(idBak);
	}
	
	public String generateXML(String pad) {
		return generateXML(pad, "reporttable");
	}
	
	/**
	 * Splits columnwidths on commas into exactly colcount entries, ignoring extra tokens and
	 * padding missing ones with "*", e.g. colcount 3 and "20%,80%" give {"20%","80%","*"}.
	 */
	public void parseXML(String pad, BufferedReader br) throws IMException {
		parseXML(pad, br, "reporttable", VALIDPROPS);
		String cw = getProperty(COLUMNWIDTHS);
		int colCount = -1;
		try {
			colCount = (int)getColCount();
		} catch (NumberFormatException e) {
			throw new IMException("ReportTable without colcount property!");
		}
		if(cw != null) {
			columnWidths = new String[colCount];
			StringTokenizer st = new StringTokenizer(cw, ",");
			int i = 0;
			while(i < colCount && st.hasMoreTokens()) {
				columnWidths[i] = st.nextToken();
				i++;
			}
			while(i < colCount) {
				columnWidths[i] = "*";
				i++;
			}
		}
	}
	
	/**
	 * Counts visible columns, e.g. visibility {true,false,true} gives 2.
	 */
	protected int getColCount(String lang, int elID, Vector v, Vector v1, WorklistResult wlr) {
		boolean[] visibility = checkColumnVisibility(lang, elID, v, v1, wlr);
		int ret = 0;
		for(int i = 0; i < visibility.length; i++) {
			ret += visibility[i]?1:0;
		}
		return ret;
	}
	
	public String getHtml(String pad, String lang, IMSession imSession, int elID, Vector v, Vector v1, WorklistResult wlr, String customTDStyle) {
		String tmp = getID() == null ? "":"<!--"+getID()+"-->";
		StringBuffer sb = new StringBuffer(300);
		// In tableless mode the cells are emitted without table, tr or td wrappers.
		boolean noTable = isTablelessMode(lang, imSession, elID, v, v1, wlr);
		if(lang.equals("xml editing")) {
			// The nesting level modulo 5 picks the frame colours, so nested tables alternate
			// across five colour sets.
			int index = getLevel()%5;
			sb.append(pad+"<table border=3 cellpadding=2 cellspacing=2 "+(getParent() == null ? "":"height=\"100%\" ")+"width=\"100%\""+
					" BORDERCOLOR=\"" + BORDERS[index] + "\" " +
					"BORDERCOLORDARK=\"" + DARKBORDERS[index] + "\" " +
					"BORDERCOLORLIGHT=\"" + LIGHTBORDERS[index] + "\"" + ">\n");
			pad = indent(pad);
			sb.append(pad+"<tr>\n");
			pad = indent(pad);
			sb.append(getEditorTD(pad, imSession, getBGColor()));
			pad = unIndent(pad);
			sb.append(pad+"</tr>\n");
			sb.append(pad+"<tr>\n");
			pad = indent(pad);
			sb.append(pad+"<td>\n");
			pad = indent(pad);
		} else if(getType().equals("printfriendly") && !lang.equals("printfriendly")) {
			return "";
		} else if(getType().equals("editonly") && !lang.equals("editonly")) {
			return "";
		} else if(getType().equals("viewonly") && !lang.equals("viewonly") && !lang.equals("batch approving")) {
			return "";
		} 
		String pad1 = getProperty("padding", "0");
		String sp = getProperty("spacing", "0");
		if(!noTable) {
			sb.append(pad+"<table cellpadding="+pad1+" cellspacing="+sp);
			pad = indent(pad);
			String border = getBorder();
			if(border != null && !lang.equals("printfriendly")) {
				sb.append(" border="+border);
			}
			sb.append(" width=\"100%\"");
			if(getParent() != null && !getParent().isTablelessMode(lang, imSession, elID, v, v1, wlr)) {
				sb.append(" height=\"100%\"");
			}
			String bg = getProperty("bgcolor");
			if(bg != null && !lang.equals("printfriendly")) {
				sb.append(" bgcolor=\""+bg+"\"");
			}
			sb.append(">"+tmp+"\n");
			sb.append(getColumnHTML(pad, lang, elID, v, v1, wlr));
		}
		// Children fill cells row-major, so child k belongs in column k % colcount. The counter
		// advances for hidden columns too, so later children keep their positions.
		boolean[] visibility = checkColumnVisibility(lang, elID, v, v1, wlr);
		int childCount = 0;
		for(int i = 0; i < getRowCount(lang, elID, v, v1); i++) {
			if(!noTable) {
				sb.append(pad+"<tr>\n");
			}
			String pad2 = indent(pad);
			for(int j = 0; j < getColCount(); j++) {
				if(!visibility[j]) {
					childCount++;
					continue;
				}
				if(childCount < children.size()) {
					ReportPart rp = (ReportPart)children.get(childCount);
					String col =  "";
					// Widths go on the first row's cells only, and only for Netscape sessions.
					if(i == 0 && imSession.isNetscape() && columnWidths != null) {
						col = "width="+columnWidths[j];
					}
					sb.append(getTD(pad2, rp, lang, imSession, elID, v, v1, wlr, col, customTDStyle, !noTable));
				} else if(childCount == children.size() && lang.equals("xml editing")) {
					sb.append(getNewChildTD(pad2, imSession));
				} else {
					if(!noTable) {
						sb.append(pad2+"<td>&nbsp;</td>\n");
					} else {
						sb.append(pad2+"&nbsp;\n");
					}
				}
				childCount++;
			}
			pad = unIndent(pad2);
			if(!noTable) {
				sb.append(pad+"</tr>\n");
			}
		}
		if(!noTable) {
			pad = unIndent(pad);
			sb.append(pad+"</table>"+tmp+"\n");
		}
		if(lang.equals("xml editing")) {
			pad = unIndent(pad);
			sb.append(pad+"</td>\n");
			pad = unIndent(pad);
			sb.append(pad+"</tr>\n");
			pad = unIndent(pad);
			sb.append(pad+"</table>\n");
		}
		return sb.toString();
	}
	
	/**
	 * Outside editing, a column is visible if any child in it is visible. Example: with 2 columns,
	 * children 0, 2 and 4 decide column 0. In editing mode every column is shown.
	 */
	private boolean[] checkColumnVisibility(String lang, int elID, Vector v, Vector v1, WorklistResult wlr) {
		int colCount = (int)getColCount();
		boolean[] ret = new boolean[colCount];
		boolean xmlEdit = lang.equals("xml editing");
		for(int i = 0; i < ret.length; i++) {
			ret[i] = xmlEdit;
		}
		if(xmlEdit) return ret;
		int counter = 0;
		for(int i = 0; i < children.size(); i++) {
			ret[counter] |= ((ReportPart)children.get(i)).isVisible(lang, elID, v, v1, wlr);
			counter++;
			if(counter == colCount) {
				counter = 0;
			}
		}
		
		return ret;
	}

	/**
	 * Returns "" when no widths are set or every column is hidden, so an empty colgroup is never
	 * written.
	 */
	private String getColumnHTML(String pad, String lang, int elID, Vector v, Vector v1, WorklistResult wlr) {
		if(columnWidths == null) return "";
		StringBuffer sb = new StringBuffer(100);
		sb.append(pad+"<colgroup>\n");
		pad = indent(pad);
		boolean done = false;
		boolean[] visibility = checkColumnVisibility(lang, elID, v, v1, wlr);
		for(int i = 0; i < getColCount(); i++) {
			if(!visibility[i]) continue;
			done = true;
			sb.append(pad+"<col width=\""+columnWidths[i]+"\">\n");
		}
		if(!done) return "";
		pad = unIndent(pad);
		sb.append(pad+"</colgroup>\n");
		return sb.toString();
	}
	
	/**
	 * Defaults to 1 when colcount is absent; a non-numeric value throws NumberFormatException to
	 * the caller.
	 */
	private long getColCount() {
		String tmp = getProperty("colcount");
		if(tmp == null) return 1;
		return Long.parseLong(tmp);
	}
	
	/**
	 * Outside editing this is ceil(n/cc), e.g. 5 children in 2 columns give 4/2+1 = 3 rows. In
	 * editing one extra slot is counted for the new-child cell, so 4 children give 4/2+1 = 3 rows.
	 * With no children the integer division truncates -1/2 to 0, which gives 1 row.
	 */
	private long getRowCount(String lang, int elID, Vector v, Vector v1) {
		long cc = getColCount();
		return (children.size() - (lang.equals("xml editing")? 0:1)) / cc + 1;
	}
	
	//---- service ----//
	public String getPropertiesForm(String lang, IMSession imSession) {
		return getPropertiesForm(lang, imSession, VALIDPROPS, PROPSLIST);
	}
	
}
