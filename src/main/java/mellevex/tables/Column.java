/*
 * Groups a header, a cell and an optional footer for one column. Header and footer span as many
 * table columns as the cell reports, so an ActionCell with three actions spans three.
 */
package mellevex.tables;

public class Column {
	Header m_header;
	Cell   m_cell;
	Footer m_footer;
	String m_field;
	
	public Column(Header header, Cell cell, String field) {
		m_header = header;
		m_cell = cell;
		m_field = field;
		m_footer = null;
		m_header.setColspan(m_cell.getColspan());
	}
	
	public Column(Header header, Cell cell, Footer footer, String field) {
		m_header = header;
		m_cell = cell;
		m_field = field;
		m_footer = footer;
		m_header.setColspan(m_cell.getColspan());
		// This constructor needs a non-null footer.
		m_footer.setColspan(m_cell.getColspan());
	}

	protected String getField() {
		return m_field;
	}	
	
	protected Header getHeader() {
		return m_header;
	}

	protected Cell getCell() {
		return m_cell;
	}

	protected Footer getFooter() {
		return m_footer;
	}
}
