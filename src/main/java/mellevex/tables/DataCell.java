/*
 * Cell that shows one field's value, formatted by the descriptor's field manager, both as a full
 * TD and as an AJAX update. print picks the background from the sort order, then the high colors,
 * then a default, and shades it by row parity. A cell ID is added only for refreshing fields, and
 * only those fields get updates from printAJAX.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

public class DataCell extends Cell {
    public DataCell(String field) {
    	super(field);
    }
    
    public DataCell(TableDescriptor td, String field) {
    	super(td, field);
    }
    
    private String getTDColorName() {
		String name = null;

		String[] sort = m_descriptor.getSort();
		if (sort != null) {
			int i = 0;
			// Each sort entry is compared after dropping its first two characters, and the last
			// match sets a 1-based index. A match at sort[1] gives "StudySortColumn2", or
			// "StudySortColumn" when no such color exists.
			for (int j=0; j < sort.length; j++)
				if (m_field.equals(sort[j].substring(2)))
					i = j + 1;
			if (i != 0) {
			    name = "StudySortColumn" + i;
			    if (m_descriptor.getTableProperties().getColor(name) == null)
					name = "StudySortColumn";
			}
		}
		if (null == name) {
			// Any failure while reading the high colors is ignored, which leaves the "StudyRowBg"
			// default.
			try {
				name = m_descriptor.getTableProperties().getHighColors(m_descriptor)
					.getProperty("BGCOLOR");
			} catch (Throwable t) {} // ignore
		}
		return null == name ? "StudyRowBg" : name;    	
    }
    
    private String display(IMSession s, String[] value) {
    	return m_descriptor.getFieldManager().display(value, m_field, 
    	    m_descriptor.getResult(), 
    	    m_descriptor.getTableProperties().getExtraProperties(), s);
    }
    
	public void print(final IMSession s, final Result result1, final Result result2, 
		int style, int column, int row) throws IOException
	{
		boolean old2 = !s.isNetscape();
		TableProperties prop = m_descriptor.getTableProperties();
		String name = getTDColorName();
		// On Netscape, text is wrapped in a FONT tag, size 1 when a second result is given and
		// size 2 otherwise.
		s.out.println("<TD " + (old2 ? getStylePart(style) : "valign=middle ")
			+ "bgcolor=\"" + prop.getColor(name, (result1.getRowNum() & 1) == 1)
			+ "\"" + (result1.isRefreshing(m_field) ? getTDIDTag(column, row) : "")
			+ ">"
			+ (old2 ? "" : ("<FONT size=" + (result2 != null ? 1 : 2) + ">")));
		String text = display(s, result1.getValues(m_field));
		// An empty value becomes a non-breaking space, so the cell doesn't render empty.
		if(text.equals(""))
			s.out.println("&nbsp;");
		else
			s.out.print(text);
		s.out.print((old2 ? "" : "</FONT>") + "</TD>\n");
	}

	public void printAJAX(IMSession s, Result r1, Result r2, int column, int row)
		throws IOException
	{
		if ((r1 == null) || (!r1.isRefreshing(m_field))) return;
		String text = display(s, r1.getValues(m_field));
		if (text.equals("")) {
			text = "&nbsp;";
		}
		s.out.println(generateUpdateRow(colRow2ID(column, row), text));
	}
	
}
