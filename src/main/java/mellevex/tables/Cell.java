/*
 * Base for table cells: subclasses render full TDs through print and single-line partial updates
 * through printAJAX. The two are linked by IDs built from column and row in spreadsheet style, so
 * column 0, row 5 becomes "A5".
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;

public abstract class Cell {
	public static final int STYLE_EXTENDED = 1;
	public static final int STYLE_ACTION = 2;
	public static final int STYLE_GROUP_LAST = 4;
	
	String m_field;
	TableDescriptor m_descriptor;
	
	protected String generateUpdateRow(String cellID, String out) {
		// Content is sent as type 'T' unless it is exactly one SCRIPT block. In that case it is
		// sent as 'S' with the wrapper tags removed, so only the script body is URL-encoded after
		// "ID type ".
		char method = 'T';
		if (out.startsWith(Action.SCRIPT_HEAD) && out.endsWith(Action.SCRIPT_TAIL)) {
			method = 'S';
			out = out.substring(Action.SCRIPT_HEAD.length());
			out = out.substring(0, out.length() - Action.SCRIPT_TAIL.length());
		}
		return cellID + " " + method + " " + Helper.URLEncode(out);
	}
	
	protected Cell(String field) {
		m_descriptor = null;
		m_field = field;
	}
	
	protected Cell(TableDescriptor td, String field) {
		m_descriptor = td;
		m_field = field;
	}

	public void setTableDescriptor(TableDescriptor td) {
		m_descriptor = td;
	}

	public int getColspan() {
		return 1;
	}
	
	public void print(final IMSession s, final Result result, int column, int row)
		throws IOException
	{
		print(s, result, null, 0, column, row);
	}
	
	public abstract void print(final IMSession s, final Result result1,
		final Result result2, int style, int column, int row) throws IOException;
	
	public abstract void printAJAX(final IMSession s, final Result result1,
		final Result result2, int column, int row) throws IOException;

	protected static String getStylePart(int style) {
		return "class=\"X" + style + "\" ";
	}
	
    protected static int getStyle(boolean isGroupMax, boolean isExtended, boolean isAction, boolean shallMakeHref) {
    	// Style flags add up only for group-max cells: extended plus action gives 3, which
    	// getStylePart turns into class="X3".
    	if (!isGroupMax) return 0;
    	
    	int style = 0;
    	
		if (isExtended) style += STYLE_EXTENDED;
		if (isAction) style += STYLE_ACTION;
		if (shallMakeHref) style += STYLE_GROUP_LAST;
		
		return style;
    }
    
    /**
     * Converts column number to Excel-style letters
     */
    private static String int2Letters(int col) {
    	// Bijective base-26: 25 gives "Z", 26 gives int2Letters(0)+int2Letters(0) = "AA", and 27
    	// gives "AB".
    	if (col < 26)
    		return "" + (char) ('A' + col);
    	return int2Letters(col / 26 - 1) + int2Letters(col % 26);
    }
    
    /**
     * Creates distinct names for Cell's given their position in table
     */
    public static String colRow2ID(int col, int row) {
    	// A negative position yields null; getTDIDTag returns an empty string instead, so no id
    	// attribute is printed.
    	if ((col < 0) || (row < 0)) return null;
    	return int2Letters(col) + row;
    }
    
    
    /**
     * @param cellID
     * @return row number (parsed) from cell's ID name
     */
    public static int id2Row(String cellID) {
    	// Skips the leading letters and parses the rest, so "AB12" gives 12. A parse failure
    	// leaves -1, and the ID must contain at least one digit.
    	int row = -1, j = 0;
    	while (cellID.charAt(j) < '0' || cellID.charAt(j) > '9') j++;
    	try {
    		row = Integer.parseInt(cellID.substring(j));
    	} catch (NumberFormatException e) {
    		Helper.DEBUG("Cell.id2Row", "failed to get row number from cellID " + cellID);
    	}
    	return row;
    }
    
    public static String getTDIDTag(int col, int row) {
    	if ((col < 0) || (row < 0)) return "";
    	return " id=\"" + colRow2ID(col, row) + "\"";
    }
}
